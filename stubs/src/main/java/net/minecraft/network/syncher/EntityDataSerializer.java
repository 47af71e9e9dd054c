// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.syncher;

/** A kind of synced value; copy() keeps mutable values (tags, stacks) from being shared. */
public interface EntityDataSerializer<T> {
    default T m_7020_(T value) { return value; }
}
