// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.nbt;

final class DoubleTag extends NumericValue {
    final double v; DoubleTag(double v) { this.v = v; }
    Number number() { return v; }
    public byte m_7060_() { return 6; }
    public Tag m_6426_() { return this; }
    public String toString() { return v + "d"; }
}
