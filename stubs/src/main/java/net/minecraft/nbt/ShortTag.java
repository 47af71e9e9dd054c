// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.nbt;

final class ShortTag extends NumericValue {
    final short v; ShortTag(short v) { this.v = v; }
    Number number() { return v; }
    public byte m_7060_() { return 2; }
    public Tag m_6426_() { return this; }
    public String toString() { return v + "s"; }
}
