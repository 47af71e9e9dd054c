// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Looks values up by location (what the block-state parser needs). */
@FunctionalInterface
public interface HolderLookup<T> {
    Optional<T> get(ResourceLocation id);
}
