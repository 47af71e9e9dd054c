// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Named tags, kept in insertion order. */
public class CompoundTag implements Tag {
    /**
     * Minecraft's compound keeps its tags in an unordered hash map and its text form sorts keys,
     * so the key order seen through m_128431_, toString or a written file can differ from
     * Minecraft's.
     */
    final Map<String, Tag> tags;

    public CompoundTag() { this(new LinkedHashMap<>()); }
    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    public byte m_7060_() { return 10; }

    public CompoundTag m_6426_() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.m_6426_()));
        return new CompoundTag(copy);
    }


    public Set<String> m_128431_() { return tags.keySet(); }
    public int m_128440_() { return tags.size(); }
    public boolean m_128456_() { return tags.isEmpty(); }

    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    public void m_128359_(String key, String value) { m_128365_(key, StringTag.m_129297_(value)); }
    public void m_128405_(String key, int value) { tags.put(key, new IntTag(value)); }
    public void m_128356_(String key, long value) { tags.put(key, new LongTag(value)); }
    public void m_128350_(String key, float value) { tags.put(key, FloatTag.m_128566_(value)); }
    public void m_128347_(String key, double value) { tags.put(key, new DoubleTag(value)); }
    public void m_128379_(String key, boolean value) { tags.put(key, new ByteTag((byte) (value ? 1 : 0))); }
    public void m_128388_(String key, long[] value) { tags.put(key, new LongArrayTag(value)); }
    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo}));
    }

    public Tag m_128423_(String key) { return tags.get(key); }
    public void m_128473_(String key) { tags.remove(key); }
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /** contains(key, type); type 99 matches any number. */
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        int id = t.m_7060_();
        return id == type || (type == 99 && t instanceof NumericValue);
    }

    public boolean m_128403_(String key) {
        Tag t = tags.get(key);
        return t instanceof IntArrayTag a && a.v.length == 4;
    }

    public UUID m_128342_(String key) {
        Tag t = tags.get(key);
        if (!(t instanceof IntArrayTag a) || a.v.length != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of length 4, but found " + (t == null ? "nothing" : t));
        int[] v = a.v;
        return new UUID((long) v[0] << 32 | (v[1] & 0xFFFFFFFFL), (long) v[2] << 32 | (v[3] & 0xFFFFFFFFL));
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericValue n ? n.number() : null;
    }
    /**
     * A float or double value is truncated toward zero here, so -1.5 gives -1, while Minecraft
     * floors it and -1.5 gives -2.
     */
    public int m_128451_(String key) { Number n = number(key); return n == null ? 0 : n.intValue(); }
    public long m_128454_(String key) { Number n = number(key); return n == null ? 0L : n.longValue(); }
    public double m_128459_(String key) { Number n = number(key); return n == null ? 0.0 : n.doubleValue(); }
    public boolean m_128471_(String key) { Number n = number(key); return n != null && n.byteValue() != 0; }

    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.v : ""; }
    public long[] m_128467_(String key) { return tags.get(key) instanceof LongArrayTag a ? a.v : new long[0]; }

    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l) {
            if (l.isEmpty() || l.type == type) return l;
        }
        return new ListTag();
    }

    public boolean equals(Object o) { return o == this || o instanceof CompoundTag c && c.tags.equals(tags); }
    public int hashCode() { return tags.hashCode(); }

    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
