// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.nbt;

public class FloatTag extends NumericValue {
    final float v;
    private FloatTag(float v) { this.v = v; }
    public static FloatTag m_128566_(float v) { return new FloatTag(v); }
    Number number() { return v; }
    public byte m_7060_() { return 5; }
    public Tag m_6426_() { return this; }
    public String toString() { return v + "f"; }
}
