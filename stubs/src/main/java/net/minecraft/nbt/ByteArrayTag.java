// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Package-private here, while Minecraft's class is public.
 */
final class ByteArrayTag implements Tag {
    final byte[] v; ByteArrayTag(byte[] v) { this.v = v; }
    public byte m_7060_() { return 7; }
    public Tag m_6426_() { return new ByteArrayTag(v.clone()); }
    public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.v, v); }
    public int hashCode() { return Arrays.hashCode(v); }
    public String toString() { StringBuilder b = new StringBuilder("[B;"); for (int i = 0; i < v.length; i++) b.append(i == 0 ? "" : ",").append(v[i]).append('B'); return b.append(']').toString(); }
}
