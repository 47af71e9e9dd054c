// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.util;

public interface StringRepresentable {
    /** getSerializedName(). */
    String m_7912_();
}
