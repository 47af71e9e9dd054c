// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.nbt;

/** A value in a compound or list. Ids are the standard NBT type ids. */
public interface Tag {
    byte m_7060_();
    Tag m_6426_();
}
