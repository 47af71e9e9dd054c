package com.melvora.core.network;

import com.melvora.core.api.model.SiegeState;

import java.util.Set;
import java.util.UUID;

/** Decide quais territórios um jogador pode conhecer. */
public final class TerritoryInterestPolicy {
    private TerritoryInterestPolicy() {}

    /** O atacante conhece apenas a sua própria fase live atual. */
    public static boolean attackerEligible(UUID player, UUID playerClan, UUID attackerClan,
            Set<UUID> roster, SiegeState state) {
        // Any missing input yields false, so an incomplete lookup never grants visibility.
        if (player == null || playerClan == null || attackerClan == null || roster == null
                || state == null) {
            return false;
        }
        // Only deployment, arming and active count as live; any other siege state hides the
        // territory.
        boolean live = state == SiegeState.DEPLOYMENT || state == SiegeState.ARMING
                || state == SiegeState.ACTIVE;
        return live && playerClan.equals(attackerClan) && roster.contains(player);
    }
}
