/*
 * Decides whether a soul engages: null or PASSIVE never does, a siege attacker triggers every
 * other behavior, AGGRESSIVE answers hostile mobs or outsider players, and the rest answer only an
 * attacked clan.
 */
package com.melvora.core.server.soul;

public final class SoulBehaviorPolicy {
    private SoulBehaviorPolicy() {}
    public static boolean engages(SoulPlacement.Behavior behavior,
            boolean hostileMob, boolean outsiderPlayer, boolean attackedClan,
            boolean siegeAttacker) {
        if (behavior == null || behavior == SoulPlacement.Behavior.PASSIVE) return false;
        if (siegeAttacker) return true;
        return behavior == SoulPlacement.Behavior.AGGRESSIVE
                ? hostileMob || outsiderPlayer : attackedClan;
    }
}
