// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Values registered under locations. */
public interface Registry<T> extends Iterable<T> {
    /** key(): this registry's own key. */
    ResourceKey<? extends Registry<T>> m_123023_();

    /** getKey(T): null when not registered. */
    ResourceLocation m_7981_(T value);

    /** get(ResourceLocation): the default value (or null) when absent. */
    T m_7745_(ResourceLocation id);

    /** containsKey(ResourceLocation). */
    boolean m_7804_(ResourceLocation id);

    /** keySet(). */
    Set<ResourceLocation> m_6566_();

    /** getOrThrow(ResourceKey). */
    default T m_123013_(ResourceKey<T> key) {
        T value = m_7804_(key.m_135782_()) ? m_7745_(key.m_135782_()) : null;
        if (value == null) throw new IllegalStateException("Missing key in " + m_123023_() + ": " + key);
        return value;
    }

    /** asLookup(). */
    default HolderLookup<T> m_255303_() { return id -> m_7804_(id) ? java.util.Optional.ofNullable(m_7745_(id)) : java.util.Optional.empty(); }

    /** register(registry, location, value): the way content (vanilla and Forge's) gets into a registry. */
    @SuppressWarnings("unchecked")
    static <V, T extends V> T m_122961_(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
