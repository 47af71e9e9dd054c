/*
 * Computes ticks left in the current siege phase: the four pre-battle phases count down to
 * phaseUntilTick, ARMING to armUntilTick, ACTIVE returns battleRemaining, other states 0;
 * negatives become 0.
 */
package com.melvora.core.server.siege;

import com.melvora.core.api.model.SiegeState;

/** Pure phase arithmetic for the siege state machine. */
final class SiegePhaseClock {
    private SiegePhaseClock() {
    }

    static long remaining(SiegeState state, long now,
                          long phaseUntilTick, long armUntilTick, long battleRemaining) {
        long remaining = switch (state) {
            case DECLARED, NOTICE, READY_CHECK, DEPLOYMENT -> phaseUntilTick - now;
            case ARMING -> armUntilTick - now;
            case ACTIVE -> battleRemaining;
            default -> 0L;
        };
        return Math.max(0L, remaining);
    }
}
