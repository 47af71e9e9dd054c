// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ForgeRegistries {
    /** Every registry by name ("block", "item", ...); registries named only by a ResourceKey are added on first use. */
    private static final Map<String, ForgeRegistry<?>> BY_NAME = new ConcurrentHashMap<>();

    public static final IForgeRegistry<Block> BLOCKS = make("block",
            key -> BuiltInRegistries.f_256975_.m_7804_(key) ? BuiltInRegistries.f_256975_.m_7745_(key) : null,
            block -> BuiltInRegistries.f_256975_.m_7981_(block), () -> Blocks.f_50016_);
    public static final IForgeRegistry<Item> ITEMS = make("item",
            key -> BuiltInRegistries.f_257033_.m_7804_(key) ? BuiltInRegistries.f_257033_.m_7745_(key) : null,
            item -> BuiltInRegistries.f_257033_.m_7981_(item), () -> Items.f_41852_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = make("entity_type", null, null, null);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = make("block_entity_type", null, null, null);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = make("menu", null, null, null);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make("sound_event", null, null, null);

    public static final class Keys {
        public static final ResourceKey<Registry<Block>> BLOCKS = ResourceKey.m_135788_(new ResourceLocation("block"));
        public static final ResourceKey<Registry<Item>> ITEMS = ResourceKey.m_135788_(new ResourceLocation("item"));
        public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPES =
                ResourceKey.m_135788_(new ResourceLocation("block_entity_type"));
    }

    private static <V> ForgeRegistry<V> make(String name, java.util.function.Function<ResourceLocation, V> vanillaValue,
            java.util.function.Function<V, ResourceLocation> vanillaKey, java.util.function.Supplier<V> defaultValue) {
        ForgeRegistry<V> registry = new ForgeRegistry<>(name, vanillaValue, vanillaKey, defaultValue);
        BY_NAME.put(new ResourceLocation(name).toString(), registry);
        return registry;
    }

    /** The registry a ResourceKey names (one of the above, or a new one such as creative_mode_tab). */
    @SuppressWarnings("unchecked")
    static <V> ForgeRegistry<V> byKey(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) BY_NAME.computeIfAbsent(key.m_135782_().toString(),
                name -> new ForgeRegistry<V>(name, null, null, null));
    }
}
