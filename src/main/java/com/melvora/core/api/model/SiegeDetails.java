/*
 * A siege snapshot plus the attacker and defender rosters and a reserved transaction id.
 */
package com.melvora.core.api.model;

import java.util.Set;
import java.util.UUID;

public record SiegeDetails(
    SiegeSnapshot snapshot,
    Set<UUID> attackerRoster,
    Set<UUID> defenderRoster,
    UUID reservedTransaction
) {
    public SiegeDetails {
        // Both rosters become unmodifiable copies, and a null roster becomes an empty set.
        attackerRoster = attackerRoster == null ? Set.of() : Set.copyOf(attackerRoster);
        defenderRoster = defenderRoster == null ? Set.of() : Set.copyOf(defenderRoster);
    }
}
