package com.melvora.core.api.portal;

/** Deadline arithmetic for a time-limited master lease. */
public final class MasterLease {
    private MasterLease() {
    }

    /** Returns nowMillis plus the duration in milliseconds; the duration must be 1..604800 seconds. */
    public static long deadline(long nowMillis, int durationSeconds) {
        // The upper bound of 604800 seconds is seven days.
        if (durationSeconds < 1 || durationSeconds > 604_800) {
            throw new IllegalArgumentException("Duration must be 1..604800 seconds");
        }
        // Multiplying in long avoids int overflow, and addExact throws rather than wrapping near
        // Long.MAX_VALUE.
        return Math.addExact(nowMillis, durationSeconds * 1000L);
    }

    /** True once the deadline has been reached. */
    public static boolean expired(long deadline, long nowMillis) {
        return deadline <= nowMillis;
    }
}
