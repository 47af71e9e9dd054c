// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.nbt;

final class LongTag extends NumericValue {
    final long v; LongTag(long v) { this.v = v; }
    Number number() { return v; }
    public byte m_7060_() { return 4; }
    public Tag m_6426_() { return this; }
    public String toString() { return v + "L"; }
}
