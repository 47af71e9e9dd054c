/*
 * Where a total sits on a ladder. step scales the tier by eight, above the five-division cap, so
 * any higher tier outranks.
 */
package com.melvora.core.api.rank;

public record ClanRankPosition(int tierIndex, ClanRankTier tier, int division, String numeral, long points, long tierMin, long tierMax, long divisionMin, long divisionMax, double progress, long toNext, boolean top) {
    public int step() { return tierIndex * 8 + division; }
    public boolean above(ClanRankPosition other) { return other == null || step() > other.step(); }
}
