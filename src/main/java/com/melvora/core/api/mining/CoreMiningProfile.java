/*
 * Describes what a core can mine: a named, themed profile with a richness from 0 to 100 and a list
 * of ores, each normalized when it is constructed.
 */
package com.melvora.core.api.mining;

import java.util.List;

public record CoreMiningProfile(String name, String themeKey, int richness, List<Ore> ores) {
	public record Ore(String item, long amount, int cycleTicks, long capacity) {
		/**
		 * Raises amount to at least 1, cycleTicks to at least 20, and capacity to at least amount.
		 */
		public Ore { if (item == null || item.isBlank()) throw new IllegalArgumentException("item"); amount = Math.max(1L, amount); cycleTicks = Math.max(20, cycleTicks); capacity = Math.max(amount, capacity); }
		/**
		 * 72,000 ticks is one hour at 20 ticks per second, so 4 items every 1200 ticks gives 240.
		 */
		public double perHour() { return amount * 72_000D / cycleTicks; }
	}

	/**
	 * A richness of 150 becomes 100, and List.copyOf makes ores unmodifiable.
	 */
	public CoreMiningProfile { name = name == null ? "" : name; themeKey = themeKey == null ? "" : themeKey; richness = Math.max(0, Math.min(100, richness)); ores = ores == null ? List.of() : List.copyOf(ores); }
}
