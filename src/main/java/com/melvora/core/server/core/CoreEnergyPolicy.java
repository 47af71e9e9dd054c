/*
 * Clamped energy arithmetic and correction of stored core state from the enabled flag and energy.
 */
package com.melvora.core.server.core;

import com.melvora.core.api.model.CoreState;

public final class CoreEnergyPolicy {
    private CoreEnergyPolicy() {}

    /**
     * For example, stored 90, capacity 100 and input 25 give 100; a negative capacity or input
     * acts as 0.
     */
    public static long refill(long stored, long capacity, long input) {
        long positiveCapacity = Math.max(0, capacity); long current = Math.max(0, Math.min(stored, positiveCapacity));
        return current + Math.min(Math.max(0, input), positiveCapacity - current);
    }

    public static CoreState reconcile(CoreState stored, boolean enabled, long energy) {
        return switch (stored) {
        // Energy-related states collapse to DISABLED, ACTIVE or NO_ENERGY; others, such as
        // UNDER_SIEGE, are returned unchanged.
        case ACTIVE, LOW_ENERGY, GRACE, VULNERABLE, NO_ENERGY -> !enabled ? CoreState.DISABLED : energy > 0 ? CoreState.ACTIVE : CoreState.NO_ENERGY;
        default -> stored;
    };
    }
}
