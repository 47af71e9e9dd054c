/*
 * Static rules for dragon-ball custody. They read JVM system-property switches, decide whether a
 * carried ball is released on teleport, pick how a recovery proceeds from where the ball is held,
 * and detect stale altar slots and balls that drifted from their altar. They also find stars whose
 * carrier stayed offline too long, and choose search angles, spacing and give-up points for
 * placement attempts. The class keeps no state; the only mutable data is the offlineSince map a
 * caller passes to orphans, which must survive between calls for grace periods to build up.
 * Property-backed methods reread the property on every call.
 */
package com.melvora.core.server.dragon;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class DragonCustodyRules {
    public static final long DEFAULT_OFFLINE_GRACE_MILLIS = 300_000L;
    /**
     * Thresholds on the running attempt total: sectorAngle shifts to a neighbouring sector from
     * OWN_SECTOR and to a full circle from NEIGHBOURS, and exhausted needs at least ANYWHERE_MIN.
     */
    public static final int OWN_SECTOR = 12;
    public static final int NEIGHBOURS = 30;
    public static final int ANYWHERE_MIN = 150;

    private DragonCustodyRules() { }

    public enum SameWorldTeleport { KEEP, DROP }

    /**
     * Only "keep", ignoring case and surrounding spaces, selects KEEP; an unset or any other value
     * gives DROP.
     */
    public static SameWorldTeleport sameWorldTeleport() {
        String raw = System.getProperty("championscore.dragon.sameWorldTeleport");
        return raw != null && raw.trim().equalsIgnoreCase("keep")
                ? SameWorldTeleport.KEEP : SameWorldTeleport.DROP;
    }

    /**
     * A missing world name or a change of world always releases; only a move inside one world
     * consults the policy, so "a" to "a" under KEEP returns false.
     */
    public static boolean releaseOnTeleport(String from, String to, SameWorldTeleport policy) {
        if (from == null || to == null) return true;
        if (!from.equals(to)) return true;
        return policy == SameWorldTeleport.DROP;
    }

    public static boolean recoverGuard() {
        // On unless the property reads "false" in any case; altarSweep follows the same rule.
        return !"false".equalsIgnoreCase(String.valueOf(
                System.getProperty("championscore.dragon.recoverGuard", "true")).trim());
    }

    public static boolean altarSweep() {
        return !"false".equalsIgnoreCase(String.valueOf(
                System.getProperty("championscore.dragon.altarSweep", "true")).trim());
    }

    public static boolean multiAltar() {
        // Unlike the two switches above, this one is off unless the value is exactly "true",
        // ignoring case and spaces.
        return "true".equalsIgnoreCase(String.valueOf(
                System.getProperty("championscore.dragon.multiAltar", "false")).trim());
    }

    public enum Recovery { MOVE, CLEAR_CONTAINER_THEN_MOVE, TAKE_FROM_PLAYER_THEN_MOVE,
        REFUSE_IN_CONTAINER, REFUSE_ONLINE_HOLDER }

    /**
     * A container holder is checked before a player holder, and a player holder counts only while
     * online; a null holder, an offline or unparseable carrier, or any other holder gets plain
     * MOVE.
     */
    public static Recovery recovery(String holder, boolean carrierOnline, boolean mayMove) {
        if (holder != null && holder.startsWith("container:")) {
            return mayMove ? Recovery.CLEAR_CONTAINER_THEN_MOVE : Recovery.REFUSE_IN_CONTAINER;
        }
        if (carrier(holder) != null && carrierOnline) {
            return mayMove ? Recovery.TAKE_FROM_PLAYER_THEN_MOVE : Recovery.REFUSE_ONLINE_HOLDER;
        }
        return Recovery.MOVE;
    }

    public static boolean altarSlotStale(int slot, Integer stored, String storedToken, String altarAt) {
        // The stored slot is one-based, so slot 2 matches stored 3; the null check runs first, so
        // unboxing stored in the comparison cannot throw.
        return stored == null || stored != slot + 1 || storedToken == null || !storedToken.equals(altarAt);
    }

    /**
     * Null and non-altar holders are skipped, and sorting gives callers a stable order whatever
     * the collection's iteration order.
     */
    public static List<String> otherAltars(Collection<String> altars, String exclude) {
        List<String> found = new ArrayList<>();
        for (String holder : altars) {
            if (holder != null && holder.startsWith("altar:") && !holder.equals(exclude)) found.add(holder);
        }
        Collections.sort(found);
        return found;
    }

    public static boolean besideShrine(DragonCycle.Position origin, DragonCycle.Position shrine) {
        // Same dimension and at most 6 blocks apart on each axis, a 13-block cube; an x of 10
        // against a shrine x of 4 still counts.
        return origin != null && shrine != null && origin.dimension().equals(shrine.dimension())
                && Math.abs(origin.x() - shrine.x()) <= 6
                && Math.abs(origin.y() - shrine.y()) <= 6
                && Math.abs(origin.z() - shrine.z()) <= 6;
    }

    public static long offlineGraceMillis() {
        try {
            String raw = System.getProperty("championscore.dragon.offlineGraceSeconds");
            if (raw == null || raw.isBlank()) return DEFAULT_OFFLINE_GRACE_MILLIS;
            // Seconds become milliseconds clamped to 1 s through 24 h: "0" or a negative gives
            // 1000, "90000" gives 86,400,000, and text that is not a number falls back to the
            // default.
            return Math.max(1000L, Math.min(86_400_000L, Long.parseLong(raw.trim()) * 1000L));
        } catch (NumberFormatException ignored) {
            return DEFAULT_OFFLINE_GRACE_MILLIS;
        }
    }

    public static UUID carrier(String holder) {
        if (holder == null || !holder.startsWith("player:")) return null;
        // "player:" is seven characters, so the UUID starts at index 7; a malformed UUID yields
        // null instead of an exception.
        try { return UUID.fromString(holder.substring(7)); } catch (IllegalArgumentException ignored) { return null; }
    }

    // Stars whose carrier has been offline for at least the grace period; offlineSince tracks when that began.
    public static List<Integer> orphans(DragonCycle.State state, Set<UUID> online,
                                        Map<UUID, Long> offlineSince, long now, long graceMillis) {
        List<Integer> expired = new ArrayList<>();
        Set<UUID> live = new HashSet<>();
        for (DragonCycle.Ball ball : state.balls()) {
            live.add(ball.token());
            UUID holder = carrier(ball.holder());
            // Balls with no player carrier or an online carrier lose their timer, so a later
            // absence starts counting from zero.
            if (holder == null || online.contains(holder)) {
                offlineSince.remove(ball.token());
                continue;
            }
            // The timer is keyed by ball token and starts at the first call that sees the carrier
            // offline: with a 300,000 ms grace, a ball first seen offline at now 1000 is reported
            // from now 301,000 on.
            long since = offlineSince.computeIfAbsent(ball.token(), token -> now);
            if (now - since >= graceMillis) expired.add(ball.star());
        }
        // Timers for tokens no longer in the state are dropped so the shared map cannot grow
        // without bound.
        offlineSince.keySet().retainAll(live);
        return expired;
    }

    public static double[] anchor(DragonCycle.Position altar) {
        // Horizontal centre of the altar block, 0.35 above its base.
        return new double[] { altar.x() + 0.5D, altar.y() + 0.35D, altar.z() + 0.5D };
    }

    public static boolean drifted(double x, double y, double z, DragonCycle.Position altar) {
        double[] home = anchor(altar);
        double dx = x - home[0];
        double dy = y - home[1];
        double dz = z - home[2];
        // Non-finite coordinates always count as drifted; otherwise the squared distance is
        // compared against 0.5625, so an offset of 0.6 and 0.5 (0.61) drifts.
        return !Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)
                || dx * dx + dy * dy + dz * dz > 0.75D * 0.75D;
    }

    // Angle in radians: a full circle once enough attempts were made, otherwise within the star's (or a neighbouring) seventh.
    public static double sectorAngle(int star, int total, double t) {
        if (total >= NEIGHBOURS) return t * Math.PI * 2D;
        // An even total shifts to the next sector and an odd one to the previous: star 3 uses
        // sector 4 at total 12 and sector 2 at total 13; t moves the angle across 0.6 of a seventh
        // from the sector start.
        int sector = total >= OWN_SECTOR ? star + ((total & 1) == 0 ? 1 : -1) : star;
        return (sector + t * 0.6D) * Math.PI * 2D / 7D;
    }

    public static boolean exhausted(int attempts, int total, int zones) {
        // Both are required: more attempts than zones and a total of at least ANYWHERE_MIN.
        return attempts > zones && total >= ANYWHERE_MIN;
    }

    public static int spacing(int index, int total) {
        // Integer division sets the bands; for total 5 the cut points are 2 and 3, so index 0 and
        // 1 get 384, index 2 gets 256, and indexes 3 and 4 get 160.
        if (index < total / 2) return 384;
        if (index < total * 3 / 4) return 256;
        return 160;
    }

    public static boolean fatal(Throwable error) {
        // Walks the whole cause chain, so an SQLException or a matching message anywhere counts,
        // including the "dragon_persistence_failed" that DragonCycleRepository.save wraps around
        // SQL errors.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof SQLException) return true;
            String message = t.getMessage();
            if ("dragon_persistence_failed".equals(message) || "persistence_failed".equals(message)) return true;
        }
        return false;
    }
}
