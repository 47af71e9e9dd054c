package com.melvora.core.server.clan;

import com.melvora.core.api.rank.ClanRankLadder;
import com.melvora.core.api.rank.ClanRankPosition;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory rank ledger keyed by clan UUID. No Forge or Minecraft types:
 * timestamps, ladders and rules are passed in by the caller.
 *
 * Holds points, peak, win/loss counters, the last seasonal settlement and a
 * short change history per clan; {@link ClanRankLadder} derives tier, numeral
 * and step from the points on demand.
 *
 * <p>Point changes run through {@link #apply} so tier floors, caps,
 * saturation and history stay consistent.
 */
public final class ClanRankBook {

    /** Maximum number of history entries kept per clan, newest first. */
    public static final int HISTORY = 20;

    /** One recorded point change. */
    public record Change(long at, long delta, String reason, String label,
                         String opponent, String opponentLabel, long points) {}

    /**
     * Global rules applied to rank changes.
     * {@code scalingSpan <= 0} disables scaling; {@code repeatWindowMillis <=
     * 0} or {@code repeatFactor >= 1} disables repeated-opponent dampening;
     * {@code maxPoints <= 0} disables the points cap.
     */
    public record Rules(boolean tierFloor, boolean opponentScaling, long scalingSpan,
                        double repeatFactor, long repeatWindowMillis, long maxPoints) {
        /**
         * Scaling spans 2000 points, repeat gains within one day are halved per earlier gain, and
         * the points cap is off.
         */
        public static Rules defaults() {
            return new Rules(true, true, 2_000L, 0.5D, 86_400_000L, 0L);
        }
    }

    /**
     * Positions are taken before and after one change, so promotion and demotion compare steps
     * while tierUp compares tier indexes only.
     */
    public record Result(ClanRankPosition before, ClanRankPosition after, long delta) {
        public boolean promoted() { return after.step() > before.step(); }
        public boolean demoted() { return after.step() < before.step(); }
        public boolean tierUp() { return after.tierIndex() > before.tierIndex(); }
    }

    /**
     * Fields are package-visible so the book and its codec can mutate them; outside callers get
     * read-only accessors.
     */
    public static final class Entry {
        long points;
        long peak;
        int siegeWins;
        int siegeLosses;
        int duelWins;
        int duelLosses;
        String lastSeason = "";
        final ArrayDeque<Change> history = new ArrayDeque<>();

        public long points() { return points; }
        public long peak() { return peak; }
        public int siegeWins() { return siegeWins; }
        public int siegeLosses() { return siegeLosses; }
        public int duelWins() { return duelWins; }
        public int duelLosses() { return duelLosses; }
        public String lastSeason() { return lastSeason; }
        /**
         * Returns a copy, so callers can't change the stored history through it.
         */
        public List<Change> history() { return List.copyOf(history); }
    }

    private final Map<UUID, Entry> entries = new HashMap<>();

    public Entry entry(UUID clan) {
        // A null id is treated as an unknown clan rather than passed to the map.
        return clan == null ? null : entries.get(clan);
    }

    public long points(UUID clan) {
        Entry e = entry(clan);
        // Unknown clans count as zero points, which also makes them neutral opponents in scale.
        return e == null ? 0L : e.points;
    }

    /** Live view for persistence encoding; do not mutate. */
    public Map<UUID, Entry> entries() { return entries; }

    public boolean remove(UUID clan) {
        // Only reports true when an entry was actually present and dropped.
        return clan != null && entries.remove(clan) != null;
    }

    public void clear() { entries.clear(); }

    /**
     * Scales a base amount by the point gap to the opponent (clamped to
     * 0.5..1.75) and, for gains, dampens repeated gains against the same
     * opponent within the repeat window. A positive base never scales to
     * zero unless the factor itself is zero.
     */
    public long scale(UUID clan, long base, UUID opponent, long now, Rules rules) {
        // A zero base stays zero, so the minimum-one rule below only ever lifts positive amounts.
        if (base == 0L) return 0L;
        double factor = 1.0D;

        if (opponent != null && rules.opponentScaling() && rules.scalingSpan() > 0L) {
            // Example: a span of 2000 with the opponent 1000 points ahead gives diff 0.5, so a
            // gain scales by 1.5 and a loss by 0.5.
            double diff = (points(opponent) - points(clan)) / (double) rules.scalingSpan();
            // Gains grow and losses shrink against stronger opponents; both are clamped to
            // 0.5..1.75.
            double exposure = Math.max(0.5D, Math.min(1.75D, base > 0L ? 1.0D + diff : 1.0D - diff));
            factor *= exposure;
        }

        if (base > 0L && opponent != null && rules.repeatWindowMillis() > 0L
                && rules.repeatFactor() < 1.0D) {
            Entry e = entry(clan);
            int repeats = 0;
            if (e != null) {
                for (Change c : e.history) {
                    // Only earlier gains against the same opponent inside the window count;
                    // history holds at most HISTORY entries, so older repeats are invisible.
                    if (c.delta() > 0L && opponent.toString().equals(c.opponent())
                            && now - c.at() < rules.repeatWindowMillis()) {
                        repeats++;
                    }
                }
            }
            // Example: factor 0.5 with two prior gains gives 0.25, so a base of 10 becomes 3 after
            // rounding.
            factor *= Math.pow(Math.max(0D, rules.repeatFactor()), repeats);
        }

        long scaled = Math.round(base * factor);
        // A positive base that rounds to zero still yields one point unless the factor itself is
        // zero.
        return base > 0L && scaled <= 0L && factor > 0D ? 1L : scaled;
    }

    /**
     * Apply an already accepted change. With {@code protect} and the tier
     * floor rule, negative changes never drop below the minimum of the clan's
     * current tier. Points saturate instead of overflowing, never go below
     * zero and respect the optional cap.
     */
    public Result apply(UUID clan, long amount, String reason, String label,
                        UUID opponent, String opponentLabel, long now,
                        ClanRankLadder ladder, Rules rules, boolean protect) {
        if (clan == null) return null;
        // The first change for a clan creates its entry, even when the amount is zero.
        Entry e = entries.computeIfAbsent(clan, id -> new Entry());

        ClanRankPosition before = ladder.position(e.points);
        // Saturating keeps extreme amounts from wrapping around before the clamps below run.
        long target = saturatedAdd(e.points, amount);
        if (amount < 0L && protect && rules.tierFloor()) {
            // The floor is the current tier's minimum, taken before the change, so a single loss
            // can never cross a tier boundary.
            target = Math.max(target, before.tierMin());
        }
        // Clamping to zero runs after the floor, and the cap runs last, so the cap wins over both.
        target = Math.max(0L, target);
        if (rules.maxPoints() > 0L) target = Math.min(rules.maxPoints(), target);

        // The recorded delta is the applied change after all clamps, which may differ from the
        // amount asked for.
        long delta = target - e.points;
        e.points = target;
        // Peak only rises; lowering points never lowers it.
        e.peak = Math.max(e.peak, target);
        count(e, reason);

        // Zero-amount changes are not recorded in the history; the counters
        // above still advance.
        if (amount != 0L) {
            // Newest entries go first; null texts become empty strings so the codec can skip them.
            e.history.addFirst(new Change(now, delta, reason == null ? "" : reason,
                    label == null ? "" : label, opponent == null ? "" : opponent.toString(),
                    opponentLabel == null ? "" : opponentLabel, target));
            while (e.history.size() > HISTORY) e.history.removeLast();
        }
        // The after position comes from the clamped target, not from the requested amount.
        return new Result(before, ladder.position(target), delta);
    }

    /** Admin override; ignores the tier floor and the points cap. */
    public Result set(UUID clan, long points, String reason, long now, ClanRankLadder ladder) {
        // Unlike apply, this always writes a history entry, even when the points do not change.
        if (clan == null) return null;
        Entry e = entries.computeIfAbsent(clan, id -> new Entry());
        ClanRankPosition before = ladder.position(e.points);
        // Negative values are clamped to zero; no upper bound applies here.
        long target = Math.max(0L, points);
        long delta = target - e.points;
        e.points = target;
        e.peak = Math.max(e.peak, target);
        e.history.addFirst(new Change(now, delta, reason == null ? "admin" : reason,
                "", "", "", target));
        while (e.history.size() > HISTORY) e.history.removeLast();
        return new Result(before, ladder.position(target), delta);
    }

    /**
     * Only the listed reason strings move the win/loss counters; any other reason leaves them
     * unchanged.
     */
    private static void count(Entry e, String reason) {
        if (reason == null) return;
        switch (reason) {
            case "siege_win", "siege_defended" -> e.siegeWins++;
            case "siege_lost", "siege_failed" -> e.siegeLosses++;
            case "duel_win" -> e.duelWins++;
            case "duel_loss" -> e.duelLosses++;
            default -> { }
        }
    }

    /**
     * Seasonal settlement: keep a {@code keep} fraction of every score
     * (rounded down), record the season tag, and reset counters, peak and
     * history. Returns results for the clans whose points changed.
     */
    public Map<UUID, Result> season(double keep, ClanRankLadder ladder, long now) {
        // Non-finite keep values count as zero, which wipes every score.
        double k = Double.isFinite(keep) ? Math.max(0D, Math.min(1D, keep)) : 0D;
        Map<UUID, Result> out = new HashMap<>();
        for (Map.Entry<UUID, Entry> entry : entries.entrySet()) {
            Entry e = entry.getValue();
            ClanRankPosition before = ladder.position(e.points);
            // The season tag records the tier reached before the reset, with the numeral only when
            // it is not blank.
            e.lastSeason = before.tier().id()
                    + (before.numeral().isBlank() ? "" : ":" + before.numeral());
            // Example: 1234 points with keep 0.5 gives 617 points.
            long target = (long) Math.floor(e.points * k);
            long delta = target - e.points;
            e.points = target;
            // Peak is reset to the new score instead of kept as the maximum.
            e.peak = target;
            e.duelLosses = 0;
            e.duelWins = 0;
            e.siegeLosses = 0;
            e.siegeWins = 0;
            e.history.clear();
            // Clans whose points did not change still get their counters and history reset, but
            // are left out of the result.
            if (delta != 0L) {
                out.put(entry.getKey(), new Result(before, ladder.position(target), delta));
            }
        }
        return out;
    }

    /** Leaderboard order: points desc, then peak desc, then clan id asc. */
    public List<UUID> leaderboard() {
        List<UUID> ids = new ArrayList<>(entries.keySet());
        // Negating points and peak sorts descending; the id string breaks ties so the order stays
        // stable.
        ids.sort(Comparator.comparingLong((UUID id) -> -entries.get(id).points)
                .thenComparingLong(id -> -entries.get(id).peak)
                .thenComparing(UUID::toString));
        return ids;
    }

    /** 1-based place among ranked clans; 0 when the clan has no points. */
    public int place(UUID clan) {
        // Clans with zero points are unranked; tied clans share the same place.
        if (points(clan) <= 0L) return 0;
        int place = 1;
        long own = points(clan);
        // Example: with scores 50, 30, 30 and 10, either clan with 30 is in place 2.
        for (Entry e : entries.values()) if (e.points > own) place++;
        return place;
    }

    public int ranked() {
        int n = 0;
        // Counts the clans a place can be given to, which excludes zero-point entries.
        for (Entry e : entries.values()) if (e.points > 0L) n++;
        return n;
    }

    // ----- persistence codec (pure) ---------------------------------------

    public static JsonObject toJson(Entry e) {
        // Short keys keep saved files compact; read must use the same keys.
        JsonObject o = new JsonObject();
        o.addProperty("points", e.points);
        o.addProperty("peak", e.peak);
        o.addProperty("sw", e.siegeWins);
        o.addProperty("sl", e.siegeLosses);
        o.addProperty("dw", e.duelWins);
        o.addProperty("dl", e.duelLosses);
        o.addProperty("last", e.lastSeason);
        JsonArray history = new JsonArray();
        for (Change c : e.history) {
            JsonObject h = new JsonObject();
            h.addProperty("t", c.at());
            h.addProperty("d", c.delta());
            h.addProperty("r", c.reason());
            // Empty label and opponent texts are omitted; read restores them as empty strings.
            if (!c.label().isEmpty()) h.addProperty("l", c.label());
            if (!c.opponent().isEmpty()) h.addProperty("o", c.opponent());
            if (!c.opponentLabel().isEmpty()) h.addProperty("ol", c.opponentLabel());
            h.addProperty("p", c.points());
            history.add(h);
        }
        o.add("history", history);
        return o;
    }

    /** Missing members default to zero or empty; at most HISTORY history entries are read. */
    public void read(UUID clan, JsonObject o) {
        Entry e = new Entry();
        // Points are clamped to zero or more, and peak to at least the points, so bad data cannot
        // break apply.
        e.points = Math.max(0L, get(o, "points"));
        e.peak = Math.max(e.points, get(o, "peak"));
        // Counters are narrowed to int, so stored values beyond the int range are truncated.
        e.siegeWins = (int) get(o, "sw");
        e.siegeLosses = (int) get(o, "sl");
        e.duelWins = (int) get(o, "dw");
        e.duelLosses = (int) get(o, "dl");
        e.lastSeason = o.has("last") ? o.get("last").getAsString() : "";
        if (o.has("history")) {
            for (JsonElement element : o.getAsJsonArray("history")) {
                JsonObject h = element.getAsJsonObject();
                // Entries stay in stored order, newest first, matching what toJson wrote.
                e.history.addLast(new Change(get(h, "t"), get(h, "d"),
                        str(h, "r"), str(h, "l"), str(h, "o"), str(h, "ol"), get(h, "p")));
                if (e.history.size() >= HISTORY) break;
            }
        }
        // Replaces any existing entry for the clan.
        entries.put(clan, e);
    }

    private static long get(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsLong() : 0L;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static long saturatedAdd(long a, long b) {
        long r = a + b;
        // Overflow happened exactly when both operands share a sign that differs from the result's
        // sign.
        if (((a ^ r) & (b ^ r)) < 0) return b > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
        return r;
    }
}
