// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.nbt;

final class ByteTag extends NumericValue {
    final byte v; ByteTag(byte v) { this.v = v; }
    Number number() { return v; }
    public byte m_7060_() { return 1; }
    public Tag m_6426_() { return this; }
    public String toString() { return v + "b"; }
}
