// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** A block position; packs into a long as Minecraft does (26 bits x, 26 bits z, 12 bits y). */
public class BlockPos extends Vec3i {
    /** ZERO. */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long X_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1, Z_MASK = (1L << XZ_BITS) - 1;
    private static final int X_OFFSET = Y_BITS + XZ_BITS, Z_OFFSET = Y_BITS;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public BlockPos(Vec3i v) { this(v.m_123341_(), v.m_123342_(), v.m_123343_()); }

    /** containing(x, y, z). */
    public static BlockPos m_274561_(double x, double y, double z) { return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z)); }

    /** containing(Position). */
    public static BlockPos m_274446_(Vec3 p) { return m_274561_(p.f_82479_, p.f_82480_, p.f_82481_); }

    /** asLong(x, y, z). */
    public static long m_121882_(int x, int y, int z) {
        return ((long) x & X_MASK) << X_OFFSET | ((long) y & Y_MASK) | ((long) z & Z_MASK) << Z_OFFSET;
    }

    /** asLong(). */
    public long m_121878_() { return m_121882_(m_123341_(), m_123342_(), m_123343_()); }

    /** getX(long). */
    public static int m_121983_(long p) { return (int) (p << 64 - X_OFFSET - XZ_BITS >> 64 - XZ_BITS); }
    /** getY(long). */
    public static int m_122008_(long p) { return (int) (p << 64 - Y_BITS >> 64 - Y_BITS); }
    /** getZ(long). */
    public static int m_122015_(long p) { return (int) (p << 64 - Z_OFFSET - XZ_BITS >> 64 - XZ_BITS); }
    /** of(long). */
    public static BlockPos m_122022_(long p) { return new BlockPos(m_121983_(p), m_122008_(p), m_122015_(p)); }

    /** getCenter(). */
    public Vec3 m_252807_() { return new Vec3(m_123341_() + 0.5D, m_123342_() + 0.5D, m_123343_() + 0.5D); }

    /** offset(dx, dy, dz). */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    /** offset(Vec3i). */
    public BlockPos m_121955_(Vec3i v) { return m_7918_(v.m_123341_(), v.m_123342_(), v.m_123343_()); }

    /** subtract(Vec3i). */
    public BlockPos m_121996_(Vec3i v) { return m_7918_(-v.m_123341_(), -v.m_123342_(), -v.m_123343_()); }

    /** above(). */
    public BlockPos m_7494_() { return m_6630_(1); }
    /** above(n). */
    public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); }
    /** below(). */
    public BlockPos m_7495_() { return m_6625_(1); }
    /** below(n). */
    public BlockPos m_6625_(int n) { return m_7918_(0, -n, 0); }
    /** east(). */
    public BlockPos m_122029_() { return m_122030_(1); }
    /** east(n). */
    public BlockPos m_122030_(int n) { return m_7918_(n, 0, 0); }

    /** relative(Direction). */
    public BlockPos m_121945_(Direction d) { return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_()); }

    /** relative(Direction, n). */
    public BlockPos m_5484_(Direction d, int n) {
        return n == 0 ? this : m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
    }

    /** immutable(). */
    public BlockPos m_7949_() { return this; }

    /** mutable(). */
    public MutableBlockPos m_122032_() { return new MutableBlockPos(m_123341_(), m_123342_(), m_123343_()); }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }

        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        /** set(x, y, z). */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            m_142451_(x);
            m_142448_(y);
            m_142443_(z);
            return this;
        }

        /** move(dx, dy, dz). */
        public MutableBlockPos m_122184_(int dx, int dy, int dz) {
            return m_122178_(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
        }

        @Override public BlockPos m_7918_(int dx, int dy, int dz) { return super.m_7918_(dx, dy, dz).m_7949_(); }

        @Override public BlockPos m_7949_() { return new BlockPos(this); }
    }
}
