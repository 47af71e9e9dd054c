// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.nbt;

/** The numeric tags (byte, short, int, long, float, double) share one plain holder. */
abstract class NumericValue implements Tag {
    abstract Number number();
    public String m_7916_() { return toString(); }
    public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericValue) o).number().equals(number()); }
    public int hashCode() { return number().hashCode(); }
}

final class ByteTag extends NumericValue {
    final byte v; ByteTag(byte v) { this.v = v; }
    Number number() { return v; }
    public byte m_7060_() { return 1; }
    public Tag m_6426_() { return this; }
    public String toString() { return v + "b"; }
}

final class ShortTag extends NumericValue {
    final short v; ShortTag(short v) { this.v = v; }
    Number number() { return v; }
    public byte m_7060_() { return 2; }
    public Tag m_6426_() { return this; }
    public String toString() { return v + "s"; }
}

final class IntTag extends NumericValue {
    final int v; IntTag(int v) { this.v = v; }
    Number number() { return v; }
    public byte m_7060_() { return 3; }
    public Tag m_6426_() { return this; }
    public String toString() { return Integer.toString(v); }
}

final class LongTag extends NumericValue {
    final long v; LongTag(long v) { this.v = v; }
    Number number() { return v; }
    public byte m_7060_() { return 4; }
    public Tag m_6426_() { return this; }
    public String toString() { return v + "L"; }
}

final class DoubleTag extends NumericValue {
    final double v; DoubleTag(double v) { this.v = v; }
    Number number() { return v; }
    public byte m_7060_() { return 6; }
    public Tag m_6426_() { return this; }
    public String toString() { return v + "d"; }
}
