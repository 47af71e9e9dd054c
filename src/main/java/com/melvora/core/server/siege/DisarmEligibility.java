package com.melvora.core.server.siege;

/** Pure eligibility decision for disarming devices. */
final class DisarmEligibility {

    private DisarmEligibility() {
        // Static policy.
    }

    /**
     * Every condition must hold; any single false input, such as a spectator or a player out of
     * range, refuses the disarm.
     */
    static boolean allows(boolean alive, boolean spectator, boolean onRoster,
                          boolean member, boolean near) {
        return alive && !spectator && onRoster && member && near;
    }
}
