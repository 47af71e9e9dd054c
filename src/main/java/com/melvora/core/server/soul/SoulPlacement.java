package com.melvora.core.server.soul;

import java.util.List;
import java.util.Objects;

/** Soul placement: mode, waypoints, detection and pursuit ranges, behaviour, speed and flight. */
public record SoulPlacement(Mode mode, List<Point> points, boolean pingPong,
        double detectionRange, double pursuitRange,
        Behavior behavior, double movementSpeed, Flight flight) {
    public SoulPlacement {
        Objects.requireNonNull(mode, "mode");
        if (flight == null) flight = Flight.AUTO;
        if (behavior == null) behavior = Behavior.AGGRESSIVE;
        // A zero speed means unset and becomes 1.0; other out-of-range speeds are rejected below.
        if (movementSpeed == 0) movementSpeed = 1.0D;
        points = List.copyOf(points);
        // Only PATROL may have several points; pursuit range must be at least the detection range.
        if (points.isEmpty() || points.size() > MAX_POINTS || (mode != Mode.PATROL && points.size() != 1)
                || !bounded(detectionRange, 0, MAX_RANGE) || !bounded(pursuitRange, detectionRange, MAX_RANGE)
                || !bounded(movementSpeed, MIN_SPEED, MAX_SPEED)) throw new IllegalArgumentException("soul_placement_invalid");
    }

    public static final int MAX_POINTS = 16;
    public static final double MAX_OFFSET = 1024D;
    public static final double MAX_RANGE = 1024D;
    public static final double MIN_SPEED = 0.1D;
    public static final double MAX_SPEED = 2.0D;

    public enum Mode { GUARD, FIXED, PATROL }
    public enum Behavior { PASSIVE, AGGRESSIVE, DEFENDER }
    public enum Flight { AUTO, YES, NO }

    public SoulPlacement(Mode mode, List<Point> points, boolean pingPong,
            double detectionRange, double pursuitRange) {
        this(mode, points, pingPong, detectionRange, pursuitRange, Behavior.AGGRESSIVE, 1.0D);
    }

    /** Without an explicit flight mode the placement uses AUTO. */
    public SoulPlacement(Mode mode, List<Point> points, boolean pingPong, double detectionRange,
            double pursuitRange, Behavior behavior, double movementSpeed) {
        this(mode, points, pingPong, detectionRange, pursuitRange, behavior, movementSpeed, Flight.AUTO);
    }

    /** `NO` stays grounded; `YES` flies whenever capable; `AUTO` flies only when capable and
     * the ground is not reachable. A Soul that cannot fly is never forced airborne. */
    public static boolean useFlight(Flight mode, boolean capable, boolean groundReachable) {
        return capable && mode != Flight.NO && (mode == Flight.YES || !groundReachable);
    }

    /**
     * A waypoint without its own flight mode inherits the placement-wide one.
     */
    public Flight flightAt(int index) {
        Flight waypoint = points.get(index).flight();
        return waypoint == null ? flight : waypoint;
    }

    /**
     * A patrol leg uses the flight mode of its starting waypoint (the lower index when ping-ponging);
     * otherwise the target waypoint's mode applies.
     */
    public Flight flightForLeg(int from, int to) {
        // A negative from index means no previous waypoint, so the target's mode is used.
        return from < 0 || mode != Mode.PATROL ? flightAt(to) : flightAt(pingPong ? Math.min(from, to) : from);
    }

    /** Whether a NO leg reaches or leaves the waypoint. */
    public boolean groundRequired(int index) {
        if (mode != Mode.PATROL || points.size() == 1) return flightAt(index) == Flight.NO;
        int count = points.size();
        // When ping-ponging, the last point starts no leg of its own, so its mode counts only as
        // incoming.
        boolean outgoing = (!pingPong || index < count - 1) && flightAt(index) == Flight.NO;
        // With ping-pong, index 0 has no incoming leg; without it, the route wraps from the last
        // point.
        boolean incoming = index > 0 ? flightAt(index - 1) == Flight.NO : !pingPong && flightAt(count - 1) == Flight.NO;
        return outgoing || incoming;
    }

    private static boolean bounded(double value, double min, double max) {
        return Double.isFinite(value) && value >= min && value <= max;
    }

    public record Point(double x, double y, double z, float yaw, int waitTicks, Flight flight) {
        public Point(double x, double y, double z, float yaw, int waitTicks) { this(x,y,z,yaw,waitTicks,null); }
        public Point {
            // Coordinates are offsets limited to 1024 in each axis; waits are at most 1200 ticks.
            if (!bounded(x, -MAX_OFFSET, MAX_OFFSET) || !bounded(y, -MAX_OFFSET, MAX_OFFSET)
                    || !bounded(z, -MAX_OFFSET, MAX_OFFSET) || !bounded(yaw, -180, 180)
                    || waitTicks < 0 || waitTicks > 1200) throw new IllegalArgumentException("soul_point_invalid");
        }
    }

    /**
     * Waypoint traversal. Ping-pong turns around at either end; without ping-pong the route wraps.
     * A single-point route stays at index 0.
     */
    public record Route(int index, int direction) {
        public Route { if (index < 0 || index >= MAX_POINTS || direction != 1 && direction != -1) throw new IllegalArgumentException("soul_route_invalid"); }
        public Route next(int count, boolean pingPong) {
            // The index must be valid for the current count, so shrinking the route needs a new
            // Route.
            if (count < 1 || count > MAX_POINTS || index >= count) throw new IllegalArgumentException("route_count");
            if (count == 1) return new Route(0, 1);
            if (!pingPong) return new Route((index + 1) % count, 1);
            int next = index + direction;
            // Example with count 4: index 3 going +1 turns to 2 with direction -1; index 0 going
            // -1 turns to 1.
            return next < 0 ? new Route(1, 1) : next >= count ? new Route(count - 2, -1) : new Route(next, direction);
        }
    }
}
