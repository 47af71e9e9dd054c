// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ForgeRegistries {
    /** Every registry by name ("minecraft:block", ...); registries named only by a ResourceKey are added on first use. */
    private static final Map<String, ForgeRegistry<?>> BY_NAME = new ConcurrentHashMap<>();

    public static final IForgeRegistry<Block> BLOCKS = byKey(Registries.f_256747_);
    public static final IForgeRegistry<Item> ITEMS = byKey(ResourceKey.m_135788_(new ResourceLocation("item")));
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = byKey(ResourceKey.m_135788_(new ResourceLocation("entity_type")));
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = byKey(Keys.BLOCK_ENTITY_TYPES);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = byKey(ResourceKey.m_135788_(new ResourceLocation("menu")));
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = byKey(ResourceKey.m_135788_(new ResourceLocation("sound_event")));

    public static final class Keys {
        public static final ResourceKey<Registry<Block>> BLOCKS = ResourceKey.m_135788_(new ResourceLocation("block"));
        public static final ResourceKey<Registry<Item>> ITEMS = ResourceKey.m_135788_(new ResourceLocation("item"));
        public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPES =
                ResourceKey.m_135788_(new ResourceLocation("block_entity_type"));
    }

    /**
     * The registry a ResourceKey names: the BuiltInRegistries one of that name, or (for one the stand-in's
     * BuiltInRegistries lacks, such as block_entity_type) a new one added to the registry of registries.
     */
    @SuppressWarnings("unchecked")
    static <V> ForgeRegistry<V> byKey(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) BY_NAME.computeIfAbsent(key.m_135782_().toString(), name -> {
            Registry<Registry<?>> root = BuiltInRegistries.f_257047_;
            if (!root.m_7804_(key.m_135782_())) Registry.m_122961_(root, key.m_135782_(), new MappedRegistry<>(key, null));
            return new ForgeRegistry<>((Registry<V>) root.m_7745_(key.m_135782_()));
        });
    }
}
