/*
 * Wraps a JSON snapshot of the clan finder sent by the server and exposes its fields through typed
 * accessors built on ClanHubModel helpers. The mode field decides whether the player accessors
 * (card, offers, clans) or the recruiter accessors (clan, board, sent, declined) apply. A
 * ClanFinderState drives local filtering and sorting of the board and clan lists, and count and
 * pageSize feed that state's paging. The server clock and the rejoin cooldown are moved forward by
 * the local time elapsed since receipt.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.ui.ClanFinderProtocol;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Defensive copy of the server-sent clan finder state.  BP values are read as
 * long and must not be narrowed to int or double.
 */
public final class ClanFinderModel {
    /**
     * Every accessor reads from this copy, and data() hands out the same object, so a caller that
     * mutates it changes what later accessors return.
     */
    private final JsonObject data;
    /**
     * Local wall-clock milliseconds at construction; now and rejoinWait measure elapsed time from
     * it.
     */
    private final long receivedAt;

    public ClanFinderModel(JsonObject data) {
        this(data, System.currentTimeMillis());
    }

    /** The receipt time lets the server instant advance locally between packets. */
    public ClanFinderModel(JsonObject data, long receivedAt) {
        // A null snapshot becomes an empty object, so accessors never start from a null root.
        this.data = data == null ? new JsonObject() : data.deepCopy();
        this.receivedAt = receivedAt;
    }

    public JsonObject data() { return data; }

    // --- Finder facts. -----------------------------------------------------

    public String mode() { return ClanHubModel.string(data, "mode"); }
    public boolean player() { return "player".equals(mode()); }
    public boolean recruiter() { return "recruiter".equals(mode()); }

    public JsonObject limits() { return ClanHubModel.object(data, "limits"); }

    /** Falls back when the limit is absent or not positive. */
    public int limit(String key, int fallback) {
        long value = ClanHubModel.number(limits(), key);
        // A value of 0 or below gives the fallback, so 200 gives 200 and -5 gives the fallback; a
        // positive long is cast straight to int.
        return value > 0 ? (int) value : fallback;
    }

    public long declineMinutes() { return ClanHubModel.number(limits(), "declineMinutes"); }

    /** The rejoin wait the server sent, less the local time since receipt. */
    public long rejoinWait(long clientNow) {
        long left = ClanHubModel.number(ClanHubModel.object(data, "cooldown"), "rejoinMs");
        // Example: rejoinMs 60000 with 15000 ms elapsed gives 45000, and with 70000 ms elapsed
        // gives 0; if the local clock has gone back, elapsed time counts as zero.
        return Math.max(0L, left - Math.max(0L, clientNow - receivedAt));
    }

    public JsonObject ack() { return ClanHubModel.object(data, "ack"); }
    public String startTab() { return ClanHubModel.string(data, "startTab"); }
    public boolean truncated() { return ClanHubModel.flag(data, "truncated"); }

    /** Advances the server instant contained in this snapshot by the local time since receipt. */
    public long now(long clientNow) {
        long server = ClanHubModel.number(data, "now");
        // A non-positive server time means the local clock is returned unchanged.
        if (server <= 0) return clientNow;
        return server + Math.max(0, clientNow - receivedAt);
    }

    // --- Player side. ------------------------------------------------------

    public JsonObject card() { return ClanHubModel.object(data, "card"); }

    public boolean hasCard() { return ClanHubModel.flag(card(), "exists"); }

    public JsonObject ownStats() { return ClanHubModel.object(card(), "stats"); }

    public List<JsonObject> offers() { return ClanHubModel.objects(data, "offers"); }

    public List<JsonObject> clans() { return ClanHubModel.objects(data, "clans"); }

    public Set<String> interests() {
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement element : ClanHubModel.list(card(), "interests"))
            out.add(element.getAsString());
        return out;
    }

    // --- Recruiter side. ---------------------------------------------------

    public JsonObject clan() { return ClanHubModel.object(data, "clan"); }
    public List<JsonObject> board() { return ClanHubModel.objects(data, "board"); }
    public long boardTotal() { return ClanHubModel.number(data, "boardTotal"); }
    public List<JsonObject> sent() { return ClanHubModel.objects(data, "sent"); }
    public List<JsonObject> declined() { return ClanHubModel.objects(data, "declined"); }
    public JsonObject detail() { return ClanHubModel.object(data, "detail"); }

    public JsonObject boardCard(String id) {
        // Returns the first board card whose id matches, or an empty object; load tests size() > 0
        // to see whether the card still exists.
        return board().stream()
            .filter(card -> ClanHubModel.string(card, "id").equals(id)).findFirst()
            .orElse(new JsonObject());
    }

    /** A clan that made an offer may not be in the public list. */
    public JsonObject clanEntry(String id) {
        // The public clan list is searched first, then the clan nested in each offer, so the
        // public entry wins when both exist.
        for (JsonObject clan : clans())
            if (ClanHubModel.string(clan, "id").equals(id)) return clan;
        for (JsonObject offer : offers()) {
            JsonObject clan = ClanHubModel.object(offer, "clan");
            if (ClanHubModel.string(clan, "id").equals(id)) return clan;
        }
        return new JsonObject();
    }

    public int quotaLeft() {
        // quotaMax defaults to 10 through limit; the result never goes below 0, so quotaMax 10
        // with 12 used gives 0.
        return (int) Math.max(0, limit("quotaMax", 10)
            - ClanHubModel.number(clan(), "quotaUsed"));
    }

    public boolean clanFull() {
        // A maxMembers of 0 or below counts as 1, so members 1 with maxMembers 0 reads as full.
        return ClanHubModel.number(clan(), "members")
            >= Math.max(1, ClanHubModel.number(clan(), "maxMembers"));
    }

    // --- Page-size-independent local refinement. ---------------------------

    public List<JsonObject> board(ClanFinderState state) {
        // The query is lowercased under the root locale and stripped; an empty query skips the
        // text test.
        String query = state.query.toLowerCase(Locale.ROOT).strip();
        // bpFloor is clamped into the array bounds, so 7 reads index 4 and -1 reads index 0.
        long floor = ClanFinderState.BP_FLOORS[Math.max(0,
            Math.min(ClanFinderState.BP_FLOORS.length - 1, state.bpFloor))];
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject card : board()) {
            JsonObject stats = ClanHubModel.object(card, "stats");
            // Name and motivation are joined with a space, so the query can match either one or
            // text that spans the join.
            if (!query.isEmpty() && !(ClanHubModel.string(card, "name") + ' '
                    + ClanHubModel.string(card, "motivation")).toLowerCase(Locale.ROOT)
                    .contains(query)) continue;
            if (!state.role.isEmpty() && !strings(card, "roles").contains(state.role)) continue;
            // While a floor is set, cards with no power stat are dropped rather than treated as
            // zero.
            if (floor > 0 && (!stats.has("power")
                    || ClanHubModel.number(stats, "power") < floor)) continue;
            if (!state.race.isEmpty() && !state.race.equals(ClanHubModel.string(stats, "raceKey")))
                continue;
            if (state.onlineOnly && !ClanHubModel.flag(card, "online")) continue;
            out.add(card);
        }
        // Sort 1 orders by power, highest first, and sort 2 by newest update; any other value puts
        // interested cards first, then online ones, then the newest, because false orders before
        // true.
        Comparator<JsonObject> order = switch (state.sort) {
            case 1 -> Comparator.comparingLong(card ->
                -ClanHubModel.number(ClanHubModel.object(card, "stats"), "power"));
            case 2 -> Comparator.comparingLong(card -> -ClanHubModel.number(card, "updated"));
            default -> Comparator.<JsonObject, Boolean>comparing(card -> !ClanHubModel.flag(card,
                "interested")).thenComparing(card -> !ClanHubModel.flag(card, "online"))
                .thenComparingLong(card -> -ClanHubModel.number(card, "updated"));
        };
        out.sort(order);
        return out;
    }

    /** Race facet options: races on the board in encounter order. */
    public List<String[]> races() {
        // The first label seen for each race key is kept, and insertion order gives the encounter
        // order.
        Map<String, String> seen = new LinkedHashMap<>();
        for (JsonObject card : board()) {
            JsonObject stats = ClanHubModel.object(card, "stats");
            String key = ClanHubModel.string(stats, "raceKey");
            if (!key.isBlank() && !seen.containsKey(key))
                seen.put(key, ClanHubModel.string(stats, "raceLabel"));
        }
        List<String[]> out = new ArrayList<>();
        seen.forEach((key, label) -> out.add(new String[] {key, label}));
        return out;
    }

    public List<JsonObject> clans(ClanFinderState state) {
        String query = state.query.toLowerCase(Locale.ROOT).strip();
        // The player's card interests feed the default sort, which lists clans whose id is among
        // them first.
        Set<String> mine = interests();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject clan : clans()) {
            if (!query.isEmpty() && !(ClanHubModel.string(clan, "name") + ' '
                    + ClanHubModel.string(clan, "tag")).toLowerCase(Locale.ROOT)
                    .contains(query)) continue;
            if (!state.role.isEmpty() && !strings(ClanHubModel.object(clan, "notice"), "roles")
                    .contains(state.role)) continue;
            // The same full test as clanFull: with openOnly on, any clan at or above its cap,
            // floored at 1, is skipped.
            if (state.openOnly && ClanHubModel.number(clan, "members")
                >= Math.max(1, ClanHubModel.number(clan, "maxMembers"))) continue;
            out.add(clan);
        }
        Comparator<JsonObject> order = switch (state.sort) {
            case 1 -> Comparator.comparingLong(card -> -ClanHubModel.number(card, "power"));
            case 2 -> Comparator.comparingLong(card -> -ClanHubModel.number(card, "members"));
            default -> Comparator.comparing(card -> !mine.contains(
                ClanHubModel.string(card, "id")));
        };
        out.sort(order);
        return out;
    }

    public int count(int tab, ClanFinderState state) {
        // Tab 1 in both modes, and any unknown tab, counts as 1 so it fills a single page; a
        // snapshot with no known mode also counts 1.
        if (player()) return switch (tab) {
            case 0 -> clans(state).size();
            case 1 -> 1;
            case 2 -> offers().size();
            default -> 1;
        };
        if (recruiter()) return switch (tab) {
            case 0 -> board(state).size();
            case 1 -> 1;
            case 2 -> sent().size();
            default -> 1;
        };
        return 1;
    }

    /**
     * Items per page for each mode and tab; ClanFinderState.pages divides count by this, rounding
     * up.
     */
    public static int pageSize(boolean player, int tab) {
        if (player) return switch (tab) { case 0 -> 6; case 2 -> 4; default -> 1; };
        return switch (tab) { case 0 -> 6; case 2 -> 5; default -> 1; };
    }

    public static List<String> strings(JsonObject object, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement element : ClanHubModel.list(object, key)) {
            // Each element is read on its own, so one that throws is skipped and the rest are
            // still returned.
            try {
                out.add(element.getAsString());
            } catch (RuntimeException invalid) {
                // A malformed id must not make its neighbours disappear.
            }
        }
        return out;
    }

    /** Whether the id names a known role. */
    public static boolean known(String id) { return ClanFinderProtocol.role(id); }
}
