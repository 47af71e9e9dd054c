// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.nbt;

final class IntTag extends NumericValue {
    final int v; IntTag(int v) { this.v = v; }
    Number number() { return v; }
    public byte m_7060_() { return 3; }
    public Tag m_6426_() { return this; }
    public String toString() { return Integer.toString(v); }
}
