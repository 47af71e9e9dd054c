package com.melvora.core.server.core;

import com.melvora.core.api.model.CoreState;

/**
 * Pure decision rules for core upkeep, kept apart from server state.
 */
public final class CoreUpkeepPolicy {
    /**
     * 72,000 ticks is one hour at 20 ticks per second (60 × 60 × 20).
     */
    public static final long TICKS_PER_HOUR = 72_000L;

    private CoreUpkeepPolicy() {
    }

    /**
     * States in which the unpowered counter runs.
     */
    public static boolean counts(CoreState state) {
        return state == CoreState.NO_ENERGY || state == CoreState.DISABLED;
    }

    /** The counter edge: start, hold or close the unpowered run. */
    public static long nextUnpoweredSince(CoreState state, boolean energyAvailable, long sinceTick, long nowTick,
            int graceHours) {
        // A disabled grace period or restored energy closes the run; 0 means no run is open.
        if (graceHours <= 0 || energyAvailable) {
            return 0L;
        }
        if (counts(state)) {
            // An open run keeps its start tick. A new run starting at tick 0 is stored as 1,
            // because 0 already means no run.
            return sinceTick > 0 ? sinceTick : Math.max(1L, nowTick);
        }
        // Outside the counting states an open run is held rather than cleared. Only energy or a
        // zero grace resets it.
        return sinceTick > 0 ? sinceTick : 0L;
    }

    public static long windowTicks(int graceHours) {
        if (graceHours <= 0) {
            // With no grace period the window never elapses, so the remaining time is reported as
            // -1 upstream rather than computed from this value.
            return Long.MAX_VALUE;
        }
        return (long) graceHours * TICKS_PER_HOUR;
    }

    /** Ticks until the core has been unpowered long enough to be attackable, or -1 when not counting. */
    public static long ticksUntilSiegeable(CoreState state, long sinceTick, long nowTick, int graceHours) {
        if (graceHours <= 0 || !counts(state) || sinceTick <= 0) {
            return -1L;
        }
        // Clamped so a tick clock behind the stored start counts as 0 elapsed, never as negative.
        long elapsed = Math.max(0L, nowTick - sinceTick);
        long window = windowTicks(graceHours);
        return elapsed >= window ? 0L : window - elapsed;
    }

    public static boolean unpoweredSiegeable(CoreState state, long sinceTick, long nowTick, int graceHours) {
        return ticksUntilSiegeable(state, sinceTick, nowTick, graceHours) == 0L;
    }

    /**
     * Siege admission rule: an unpowered core may be targeted once its grace window
     * elapsed. UNDER_SIEGE, RECOVERY, BREACHED and PROVIDER_PAUSED are never targets.
     */
    public static boolean siegeTargetAllowed(CoreState state, boolean unpoweredSiegeable) {
        if (state == null) {
            return false;
        }
        return switch (state) {
            case UNDER_SIEGE, RECOVERY, BREACHED, PROVIDER_PAUSED -> false;
            case DISABLED, NO_ENERGY -> unpoweredSiegeable;
            default -> true;
        };
    }

    /**
     * Single regen decision: health grows only in ACTIVE with the grid available,
     * below max, and after the last damage tick. Non-positive rates disable
     * regeneration.
     */
    public static boolean regenApplies(CoreState state, boolean gridAvailable, long health, long maxHealth,
            long nowTick, long lastDamageTick, int ticksPerMille) {
        if (ticksPerMille <= 0) {
            return false;
        }
        return state == CoreState.ACTIVE
                && gridAvailable
                && maxHealth > 0
                && health < maxHealth
                && lastDamageTick >= 0
                && nowTick > lastDamageTick;
    }

    /**
     * Regeneration step (rate in ten-thousandths of max, at least 1), clamped so
     * health never exceeds max.
     */
    public static long regenAmount(long health, long maxHealth, int ticksPerMille) {
        if (maxHealth <= 0 || ticksPerMille <= 0 || health >= maxHealth) {
            return 0;
        }
        // The rate is capped at 10,000, so a single step is never more than the full maximum.
        long rate = Math.min(10_000, ticksPerMille);
        // This is split into quotient and remainder so maxHealth × rate cannot overflow. For
        // example, max 1,000,000 at rate 50 gives 100 × 50 + 0 = 5,000, and max 5,000 at rate 3
        // gives 0 + 15,000 / 10,000 = 1.
        long each = Math.max(1L, maxHealth / 10_000 * rate + (maxHealth % 10_000) * rate / 10_000);
        // Negative health counts as 0, so the step never pushes health past the maximum.
        return Math.min(each, maxHealth - Math.max(0L, health));
    }
}
