// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** Integer x, y, z. */
public class Vec3i implements Comparable<Vec3i> {
    private int x, y, z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() { return x; }
    public int m_123342_() { return y; }
    public int m_123343_() { return z; }

    protected Vec3i m_142451_(int v) { x = v; return this; }
    protected Vec3i m_142448_(int v) { y = v; return this; }
    protected Vec3i m_142443_(int v) { z = v; return this; }

    /** distSqr(Vec3i). */
    public double m_123331_(Vec3i o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distToCenterSqr(x, y, z). */
    public double m_203198_(double px, double py, double pz) {
        double dx = x + 0.5D - px, dy = y + 0.5D - py, dz = z + 0.5D - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distToCenterSqr(Position). */
    public double m_203193_(Vec3 p) { return m_203198_(p.f_82479_, p.f_82480_, p.f_82481_); }

    /** closerThan(Vec3i, double). */
    public boolean m_123314_(Vec3i o, double distance) { return m_123331_(o) < distance * distance; }

    @Override public int compareTo(Vec3i o) {
        if (y != o.y) return Integer.compare(y, o.y);
        if (z != o.z) return Integer.compare(z, o.z);
        return Integer.compare(x, o.x);
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
