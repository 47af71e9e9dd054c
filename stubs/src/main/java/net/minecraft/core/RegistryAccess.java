// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** Finds registries by key (a level's registry access). */
public interface RegistryAccess {
    /** registryOrThrow(key). */
    <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key);

    /** fromRegistryOfRegistries(root): access over the registries held in a root registry (BuiltInRegistries.f_257047_). */
    @SuppressWarnings("unchecked")
    static RegistryAccess m_206197_(Registry<? extends Registry<?>> root) {
        return new RegistryAccess() {
            public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
                Registry<?> found = root.m_7804_(key.m_135782_()) ? root.m_7745_(key.m_135782_()) : null;
                if (found == null) throw new IllegalStateException("Missing registry: " + key);
                return (Registry<E>) found;
            }
        };
    }
}
