// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** The vanilla types this stand-in knows, by id, for loading entities from NBT. */
    private static final Map<String, EntityType<?>> VANILLA = new HashMap<>();

    /** armor_stand */
    public static final EntityType<ArmorStand> f_20529_ = vanilla("minecraft:armor_stand", ArmorStand::new, 0.5F, 1.975F);
    /** player */
    public static final EntityType<Player> f_20532_ = vanilla("minecraft:player", (type, level) -> null, 0.6F, 1.8F);
    /** villager */
    public static final EntityType<Villager> f_20492_ = vanilla("minecraft:villager", Villager::new, 0.6F, 1.95F);
    static {
        vanilla("minecraft:item_display", Display.ItemDisplay::new, 0.0F, 0.0F);
        vanilla("minecraft:text_display", Display.TextDisplay::new, 0.0F, 0.0F);
    }

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final String id;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, String id) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.id = id;
    }

    private static <T extends Entity> EntityType<T> vanilla(String id, EntityFactory<T> factory, float width, float height) {
        EntityType<T> type = new EntityType<>(factory, MobCategory.MISC, EntityDimensions.m_20398_(width, height), id);
        VANILLA.put(id, type);
        return type;
    }

    public T m_20615_(Level level) {
        return factory.m_20721_(this, level);
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    /** Creates the entity the tag's "id" names, loads the tag into it and hands it to {@code after}. */
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> after) {
        // Only the types registered through vanilla() are found here, so types from Builder and
        // any other id give null, and passengers in the tag are not loaded as they are in
        // Minecraft.
        EntityType<?> type = VANILLA.get(tag.m_128461_("id"));
        if (type == null) return null;
        Entity entity = type.m_20615_(level);
        if (entity == null) return null;
        entity.m_20258_(tag);
        return after.apply(entity);
    }

    @Override
    public String toString() {
        return id;
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20398_(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20398_(width, height);
            return this;
        }

        /**
         * This call and the next three record nothing in this stub, unlike Minecraft's builder.
         */
        public Builder<T> m_20702_(int range) {
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            return this;
        }

        public Builder<T> m_20719_() {
            return this;
        }

        public Builder<T> m_20698_() {
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, dimensions, id);
        }
    }
}
