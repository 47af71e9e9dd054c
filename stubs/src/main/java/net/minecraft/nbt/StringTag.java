// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.nbt;

/**
 * quote always wraps in double quotes; Minecraft may choose single quotes to avoid escaping.
 */
public class StringTag implements Tag {
    final String v;
    private StringTag(String v) { this.v = v; }
    public static StringTag m_129297_(String v) {
        if (v == null) throw new NullPointerException("Null string not allowed");
        return new StringTag(v);
    }
    public byte m_7060_() { return 8; }
    public Tag m_6426_() { return this; }
    public boolean equals(Object o) { return o instanceof StringTag s && s.v.equals(v); }
    public int hashCode() { return v.hashCode(); }
    public String toString() { return quote(v); }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) { if (c == '"' || c == '\\') b.append('\\'); b.append(c); }
        return b.append('"').toString();
    }
}
