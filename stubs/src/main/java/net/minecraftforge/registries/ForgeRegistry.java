// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * One registry: what this mod registered through its DeferredRegisters, and (for items and blocks) the vanilla
 * entries of the matching BuiltInRegistries registry, read through. Missing keys give the default (air) where
 * Forge's registry is a defaulted one.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final String name;
    private final Map<String, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();
    private final Function<ResourceLocation, V> vanillaValue;
    private final Function<V, ResourceLocation> vanillaKey;
    private final Supplier<V> defaultValue;

    ForgeRegistry(String name, Function<ResourceLocation, V> vanillaValue, Function<V, ResourceLocation> vanillaKey,
            Supplier<V> defaultValue) {
        this.name = name;
        this.vanillaValue = vanillaValue;
        this.vanillaKey = vanillaKey;
        this.defaultValue = defaultValue;
    }

    @Override
    public ResourceLocation getKey(V value) {
        ResourceLocation key = keys.get(value);
        if (key == null && vanillaKey != null && value != null) key = vanillaKey.apply(value);
        return key;
    }

    @Override
    public V getValue(ResourceLocation key) {
        V value = key == null ? null : byKey.get(key.toString());
        if (value == null && vanillaValue != null && key != null) value = vanillaValue.apply(key);
        if (value == null && defaultValue != null) value = defaultValue.get();
        return value;
    }

    /** Adds one entry (what a RegisterEvent does for each DeferredRegister entry). */
    void register(ResourceLocation key, V value) {
        if (byKey.containsKey(key.toString())) throw new IllegalStateException("Duplicate registration " + key + " in " + name);
        byKey.put(key.toString(), value);
        keys.put(value, key);
    }
}
