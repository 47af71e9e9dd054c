/*
 * Extends a core snapshot with grace and upgrade timers, the pending level, raid windows, energy
 * and protection flags.
 */
package com.melvora.core.api.model;

import java.util.List;

public record BaseCoreDetails(BaseCoreSnapshot snapshot, long energyGraceUntilTick,
		long upgradeCompleteTick, int pendingLevel, List<RaidWindow> raidWindows,
		boolean legacyTimers, long energy, long maxEnergy, boolean powerIntent,
		boolean protectionActive) {
	/**
	 * Sets energy and maxEnergy to 0, and powerIntent and protectionActive to false.
	 */
	public BaseCoreDetails(BaseCoreSnapshot snapshot, long energyGraceUntilTick,
			long upgradeCompleteTick, int pendingLevel, List<RaidWindow> raidWindows,
			boolean legacyTimers) {
		this(snapshot, energyGraceUntilTick, upgradeCompleteTick, pendingLevel,
				raidWindows, legacyTimers, 0L, 0L, false, false);
	}

	public BaseCoreDetails {
		// A null list becomes empty; any other list is stored as an unmodifiable copy, so later
		// changes to the caller's list do not show.
		raidWindows = raidWindows == null ? List.of() : List.copyOf(raidWindows);
	}
}
