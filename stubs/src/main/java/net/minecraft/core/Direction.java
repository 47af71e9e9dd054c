// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core;

import java.util.Locale;

public enum Direction {
    DOWN(1, -1, "down", Axis.Y, new Vec3i(0, -1, 0)),
    UP(0, -1, "up", Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(3, 2, "north", Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(2, 0, "south", Axis.Z, new Vec3i(0, 0, 1)),
    WEST(5, 1, "west", Axis.X, new Vec3i(-1, 0, 0)),
    EAST(4, 3, "east", Axis.X, new Vec3i(1, 0, 0));

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int oppositeIndex;
    private final int data2d;
    private final String name;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int oppositeIndex, int data2d, String name, Axis axis, Vec3i normal) {
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.name = name;
        this.axis = axis;
        this.normal = normal;
    }

    /** get3DDataValue(). */
    public int m_122411_() { return ordinal(); }

    /** from3DDataValue(int). */
    public static Direction m_122376_(int i) { return values()[Math.abs(i % 6)]; }

    /** from2DDataValue(int). */
    public static Direction m_122407_(int i) { return BY_2D[Math.abs(i % 4)]; }

    /** getStepX/Y/Z(). */
    public int m_122429_() { return normal.m_123341_(); }
    public int m_122430_() { return normal.m_123342_(); }
    public int m_122431_() { return normal.m_123343_(); }

    /** getNormal(). */
    public Vec3i m_122436_() { return normal; }

    /** getAxis(). */
    public Axis m_122434_() { return axis; }

    /** getName(). */
    public String m_122433_() { return name; }

    /** getOpposite(). */
    public Direction m_122424_() { return values()[oppositeIndex]; }

    /** getClockWise() around Y. */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** getCounterClockWise() around Y. */
    public Direction m_122428_() {
        return switch (this) {
            case NORTH -> WEST;
            case EAST -> NORTH;
            case SOUTH -> EAST;
            case WEST -> SOUTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    /** byName(String): null when unknown. */
    public static Direction m_122402_(String name) {
        if (name == null) return null;
        for (Direction d : values()) if (d.name.equals(name.toLowerCase(Locale.ROOT))) return d;
        return null;
    }

    /** fromYRot(double). */
    public static Direction m_122364_(double yRot) { return m_122407_((int) Math.floor(yRot / 90.0D + 0.5D) & 3); }

    /** getNearest(x, y, z). */
    public static Direction m_122366_(double x, double y, double z) {
        Direction best = NORTH;
        // Minecraft starts this maximum at Float.MIN_VALUE, a tiny positive number, so a zero
        // vector gives NORTH there; starting from negative infinity here, a zero vector gives
        // DOWN, the first direction checked.
        double max = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.normal.m_123341_() + y * d.normal.m_123342_() + z * d.normal.m_123343_();
            if (dot > max) { max = dot; best = d; }
        }
        return best;
    }

    /** fromDelta(dx, dy, dz): null unless a unit step. */
    public static Direction m_122372_(int dx, int dy, int dz) {
        for (Direction d : values())
            if (d.m_122429_() == dx && d.m_122430_() == dy && d.m_122431_() == dz) return d;
        return null;
    }

    public String toString() { return name; }

    public enum Axis {
        X, Y, Z;

        /** isHorizontal(). */
        public boolean m_122479_() { return this != Y; }

        /** isVertical(). */    }
}
