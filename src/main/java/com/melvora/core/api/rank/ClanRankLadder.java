/*
 * Turns a point total into a rank tier, a division within it, a numeral and progress, using an
 * immutable tier list. The constructor normalizes any input into ascending, distinct minimums
 * starting at zero; defaults and both parse methods feed it. position holds the core math, floor
 * builds on it, and toConfigJson writes a form that parse reads back.
 */
package com.melvora.core.api.rank;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ClanRankLadder {
    /**
     * Indexed from the top division down; five entries cover the five-division cap that
     * ClanRankTier enforces.
     */
    private static final String[] NUMERALS = new String[]{"I", "II", "III", "IV", "V"};
    private final List<ClanRankTier> tiers;

    public ClanRankLadder(List<ClanRankTier> source) {
        if (source == null || source.isEmpty()) throw new IllegalArgumentException("empty ladder");
        List<ClanRankTier> sorted = new ArrayList<>(source);
        sorted.sort(Comparator.comparingLong(ClanRankTier::min));
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < sorted.size(); index++) {
            ClanRankTier tier = sorted.get(index);
            // ClanRankTier already lower-cases ids, so ids that differ only in case count as
            // duplicates.
            if (!ids.add(tier.id())) throw new IllegalArgumentException("duplicate tier " + tier.id());
            if (index > 0 && tier.min() == sorted.get(index - 1).min()) throw new IllegalArgumentException("tiers share a minimum");
            // The lowest tier is forced to start at zero so every non-negative total lands in some
            // tier; a lowest min of 50 becomes 0.
            if (index == 0 && tier.min() != 0L) sorted.set(0, new ClanRankTier(tier.id(), tier.name(), tier.icon(), tier.color(), 0L, tier.divisions()));
            if (index > 0) {
                ClanRankTier below = sorted.get(index - 1);
                long span = tier.min() - below.min();
                // A tier cannot have more divisions than points in its range: a tier at 0 with 3
                // divisions below a tier at 2 drops to 2 divisions. The top tier is never clamped
                // because nothing bounds it.
                if (span < below.divisions()) sorted.set(index - 1, new ClanRankTier(below.id(), below.name(), below.icon(), below.color(), below.min(), (int)Math.max(1L, span)));
            }
        }
        this.tiers = List.copyOf(sorted);
    }

    public static ClanRankLadder defaults() {
        return new ClanRankLadder(List.of(
                new ClanRankTier("bronze", "", "", 13470293, 0L, 3),
                new ClanRankTier("prata", "", "", 13226972, 300L, 3),
                new ClanRankTier("ouro", "", "", 15779674, 750L, 3),
                new ClanRankTier("platina", "", "", 7329462, 1350L, 3),
                new ClanRankTier("diamante", "", "", 8176882, 2100L, 3),
                new ClanRankTier("astral", "", "", 11894000, 3000L, 3),
                new ClanRankTier("celestial", "", "", 10479871, 4200L, 1)));
    }

    public List<ClanRankTier> tiers() { return tiers; }

    public int size() { return tiers.size(); }

    public ClanRankTier tier(int index) { return tiers.get(Math.max(0, Math.min(tiers.size() - 1, index))); }

    public ClanRankTier find(String id) {
        for (ClanRankTier tier : tiers) if (tier.id().equalsIgnoreCase(id)) return tier;
        return null;
    }

    public int indexOf(String id) {
        for (int index = 0; index < tiers.size(); index++) if (tiers.get(index).id().equalsIgnoreCase(id)) return index;
        return -1;
    }

    /**
     * Inclusive upper bound, one below the next tier's min, or -1 for the open top tier; tier 0 of
     * the defaults gives 299.
     */
    public long max(int tier) { return tier + 1 >= tiers.size() ? -1L : tiers.get(tier + 1).min() - 1L; }

    public ClanRankPosition position(long points) {
        long value = Math.max(0L, points);
        int tier = 0;
        // Keeps the last tier whose min is reached, which is the highest because tiers ascend;
        // negative totals were already clamped to zero.
        for (int index = 0; index < tiers.size(); index++) if (value >= tiers.get(index).min()) tier = index;
        ClanRankTier data = tiers.get(tier);
        long min = data.min();
        long max = max(tier);
        // The open top tier has one division, no numeral, full progress and nothing left to the
        // next rank.
        if (max < 0L) return new ClanRankPosition(tier, data, 0, "", value, min, -1L, min, -1L, 1D, 0L, true);
        long span = max - min + 1L;
        int count = data.divisions();
        // With the defaults and 150 points: span 300, count 3, division 150*3/300 = 1, bounds 100
        // to 199, progress 0.5, numeral II, toNext 50. Integer division places the division ranges
        // end to end with no gaps.
        int division = (int)Math.min(count - 1, (value - min) * count / span);
        long divisionMin = min + span * division / count;
        long divisionMax = min + span * (division + 1) / count - 1L;
        double progress = Math.max(0D, Math.min(1D, (double)(value - divisionMin) / Math.max(1L, divisionMax - divisionMin + 1L)));
        String numeral = count <= 1 ? "" : NUMERALS[count - 1 - division];
        return new ClanRankPosition(tier, data, division, numeral, value, min, max, divisionMin, divisionMax, progress, divisionMax + 1L - value, false);
    }

    public long floor(long points) { return position(points).tierMin(); }

    public static ClanRankLadder parse(String json) { return parse(JsonParser.parseString(json).getAsJsonArray()); }

    /**
     * Missing name and icon become empty, min defaults to 0 and divisions to 1; the constructor
     * then sorts and validates.
     */
    public static ClanRankLadder parse(JsonArray array) {
        List<ClanRankTier> list = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject item = element.getAsJsonObject();
            list.add(new ClanRankTier(item.get("id").getAsString(), item.has("name") ? item.get("name").getAsString() : "",
                    item.has("icon") ? item.get("icon").getAsString() : "", color(item.get("color")),
                    item.has("min") ? item.get("min").getAsLong() : 0L, item.has("divisions") ? item.get("divisions").getAsInt() : 1));
        }
        return new ClanRankLadder(list);
    }

    /**
     * Accepts a JSON number, or a hex string with an optional # or 0x prefix, so "#FFAA00" gives
     * 0xFFAA00; absent or null gives 0xFFFFFF.
     */
    private static int color(JsonElement value) {
        if (value == null || value.isJsonNull()) return 0xFFFFFF;
        if (value.getAsJsonPrimitive().isNumber()) return value.getAsInt();
        String text = value.getAsString().strip();
        if (text.startsWith("#")) text = text.substring(1);
        if (text.startsWith("0x") || text.startsWith("0X")) text = text.substring(2);
        return (int)Long.parseLong(text, 16);
    }

    public JsonArray toConfigJson() {
        JsonArray array = new JsonArray();
        for (ClanRankTier tier : tiers) {
            JsonObject item = new JsonObject();
            item.addProperty("id", tier.id());
            item.addProperty("min", tier.min());
            item.addProperty("divisions", tier.divisions());
            // The mask drops the alpha byte that ClanRankTier forces on, leaving six hex digits
            // for parse.
            item.addProperty("color", String.format("#%06X", tier.color() & 0xFFFFFF));
            item.addProperty("icon", tier.icon());
            if (!tier.name().isBlank()) item.addProperty("name", tier.name());
            array.add(item);
        }
        return array;
    }

    /**
     * Adds a translation key and each tier's upper bound, -1 for the top tier.
     */
    public JsonArray toJson() {
        JsonArray array = new JsonArray();
        for (int index = 0; index < tiers.size(); index++) {
            ClanRankTier tier = tiers.get(index);
            JsonObject item = new JsonObject();
            item.addProperty("id", tier.id());
            if (!tier.name().isBlank()) item.addProperty("name", tier.name());
            item.addProperty("nameKey", tier.translationKey());
            item.addProperty("icon", tier.icon());
            item.addProperty("color", String.format("#%06X", tier.color() & 0xFFFFFF));
            item.addProperty("min", tier.min());
            item.addProperty("max", max(index));
            item.addProperty("divisions", tier.divisions());
            array.add(item);
        }
        return array;
    }
}
