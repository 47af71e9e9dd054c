// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.item;

import java.util.function.Consumer;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class Item implements ItemLike {
    /** The block item of each block. */
    public static final java.util.Map<net.minecraft.world.level.block.Block, Item> f_41373_ = new java.util.HashMap<>();

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean edible;

        /**
         * No check against durability here; Minecraft throws when a damageable item is given a
         * stack size.
         */
        public Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** durability (used for the vanilla tools below). */
        Properties m_41503_(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }
    }

    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final boolean edible;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.edible = properties.edible;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    public int m_41459_() { return maxStackSize; }
    public int m_41462_() { return maxDamage; }
    public boolean m_41465_() { return maxDamage > 0; }
    public boolean m_41472_() { return edible; }
    /**
     * An enchanted RARE item stays RARE in this stub, whereas Minecraft raises it to EPIC.
     */
    public Rarity m_41460_(ItemStack stack) { return stack.m_41793_() && rarity.ordinal() < Rarity.RARE.ordinal() ? Rarity.RARE : rarity; }

    /** "item.namespace.path" (or "block..." for block items) from the registry id. */
    public String m_5524_() {
        // Unlike Minecraft, block items take their key from the item's own id rather than from the
        // block. Slashes in the path are not turned into dots. An unregistered item gets this
        // fallback text instead of Minecraft's.
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
            descriptionId = (this instanceof BlockItem ? "block." : "item.") + (id == null ? "minecraft.unknown" : id.m_135827_() + "." + id.m_135815_());
        }
        return descriptionId;
    }

    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5524_());
    }

    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public boolean m_8096_(BlockState state) {
        return false;
    }

    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return ImmutableMultimap.of();
    }

    /** Forge: client extensions (renderers); none by default. */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? super.toString() : id.m_135815_();
    }
}
