// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/**
 * One Forge registry, read and written through the vanilla registry of the same name in BuiltInRegistries
 * (so mod content sits beside the vanilla entries, as under Forge). Missing keys give the default (air) where the
 * vanilla registry is a defaulted one.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> registry;

    ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
    }

    @Override
    public ResourceLocation getKey(V value) {
        return value == null ? null : registry.m_7981_(value);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return registry.m_7745_(key);
    }

    /** Adds one entry (what a RegisterEvent does for each DeferredRegister entry). */
    void register(ResourceLocation key, V value) {
        Registry.m_122961_(registry, key, value);
    }
}
