/*
 * Holds the stats and upgrade cost for one core level.
 */
package com.melvora.core.api.model;

public record CoreLevelDefinition(int level, int radius, long integrity, int layers,
		int overloadTicks, int siegeLimitTicks, String upgradeResource,
		long upgradeCost, int upgradeTicks) {
	public CoreLevelDefinition {
		// Only these six sizing and timing values must be at least 1; the upgrade resource, cost
		// and ticks are accepted as given.
		if (level < 1 || radius < 1 || integrity < 1 || layers < 1
				|| overloadTicks < 1 || siegeLimitTicks < 1) {
			throw new IllegalArgumentException("Invalid Core level definition");
		}
	}
}
