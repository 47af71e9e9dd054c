// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.item;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTabs {
    /** building_blocks */
    public static final ResourceKey<CreativeModeTab> f_256788_ = key("building_blocks");
    /** colored_blocks */
    public static final ResourceKey<CreativeModeTab> f_256725_ = key("colored_blocks");
    /** natural_blocks */
    public static final ResourceKey<CreativeModeTab> f_256776_ = key("natural_blocks");
    /** functional_blocks */
    public static final ResourceKey<CreativeModeTab> f_256791_ = key("functional_blocks");
    /** redstone_blocks */
    public static final ResourceKey<CreativeModeTab> f_257028_ = key("redstone_blocks");

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation(name));
    }

    /** Builds the contents of every registered tab; true when something was built. */
    public static boolean m_269226_(FeatureFlagSet features, boolean hasPermissions, RegistryAccess registries) {
        // Rebuilds every time and always returns true. Minecraft keeps the last parameters and
        // rebuilds, returning true, only when they change.
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(features, hasPermissions, registries);
        for (CreativeModeTab tab : BuiltInRegistries.f_279662_) tab.m_269498_(parameters);
        return true;
    }
}
