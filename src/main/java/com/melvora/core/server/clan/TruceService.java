/*
 * Keeps the truces between pairs of clans in memory, keyed by an order-independent pair key, and
 * mirrors each change to clan_truce documents in the SQLite store, each with an audit entry. Each
 * truce also holds a player roster per side: sync adds current clan members from the bound lookup,
 * and release drops a player who is no longer listed by either clan. blocking and opposed answer
 * whether two clans or two players are covered, and they run sync first. Until bindMembers is
 * called, the lookup returns no members, so a sync before that adds nobody.
 */
package com.melvora.core.server.clan;

import com.melvora.core.api.ResultCode;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

public final class TruceService {
    /**
     * Document type under which each truce is stored, with the pair key as its id.
     */
    private static final String DOC = "clan_truce";
    private final SqliteStore store;

    /**
     * One truce between clans first and second. add stores the clans in key order. createdAt is
     * epoch milliseconds set by add, or 0 for a stored record that lacks it.
     */
    public record Truce(UUID first, UUID second, long createdAt, String createdBy, String reason,
            Set<UUID> firstMembers, Set<UUID> secondMembers) {
        /** The two rosters are copied into immutable sets. */
        public Truce {
            // Set.copyOf throws on a null set or a null id and drops duplicates.
            firstMembers = Set.copyOf(firstMembers);
            secondMembers = Set.copyOf(secondMembers);
        }

        public boolean involves(UUID clan) {
            return first.equals(clan) || second.equals(clan);
        }

        public UUID other(UUID clan) {
            return first.equals(clan) ? second : second.equals(clan) ? first : null;
        }

        /** 1 or 2 when the player is on that side of the truce, 0 when the truce does not reach them. */
        public int side(UUID player) {
            // A player on both rosters reports 1, because the first roster is checked first.
            return firstMembers.contains(player) ? 1 : secondMembers.contains(player) ? 2 : 0;
        }

        /**
         * Builds a new truce with the same clans and metadata. The constructor copies the rosters,
         * so callers may keep editing their own sets.
         */
        Truce withMembers(Set<UUID> firstSide, Set<UUID> secondSide) {
            return new Truce(first, second, createdAt, createdBy, reason, firstSide, secondSide);
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("first", first.toString());
            json.addProperty("second", second.toString());
            json.addProperty("createdAt", createdAt);
            json.addProperty("createdBy", createdBy);
            json.addProperty("reason", reason);
            json.add("firstMembers", ids(firstMembers));
            json.add("secondMembers", ids(secondMembers));
            return json;
        }

        /**
         * A missing createdAt, createdBy or reason falls back to 0 or an empty string, and missing
         * member arrays become empty rosters. A missing or malformed first or second id throws,
         * which load catches and logs.
         */
        static Truce fromJson(JsonObject json) {
            return new Truce(UUID.fromString(json.get("first").getAsString()),
                    UUID.fromString(json.get("second").getAsString()),
                    json.has("createdAt") ? json.get("createdAt").getAsLong() : 0L,
                    json.has("createdBy") ? json.get("createdBy").getAsString() : "",
                    json.has("reason") ? json.get("reason").getAsString() : "",
                    ids(json.get("firstMembers")), ids(json.get("secondMembers")));
        }

        private static JsonArray ids(Set<UUID> players) {
            JsonArray array = new JsonArray();
            // Ids are written in sorted order, so the same roster always serializes to the same
            // array.
            players.stream().sorted().forEach(id -> array.add(id.toString()));
            return array;
        }

        private static Set<UUID> ids(JsonElement value) {
            Set<UUID> players = new HashSet<>();
            if (value != null && value.isJsonArray()) {
                for (JsonElement entry : value.getAsJsonArray()) {
                    // A non-string or malformed entry throws and fails the whole record.
                    players.add(UUID.fromString(entry.getAsString()));
                }
            }
            return players;
        }
    }

    /**
     * Truces by pair key, in load order followed by add order. Rewriting an existing key keeps its
     * position.
     */
    private final Map<String, Truce> truces = new LinkedHashMap<>();
    /** Clan roster lookup; returns no members until one is bound. */
    private Function<UUID, Set<UUID>> members = clan -> Set.of();

    public TruceService(SqliteStore store) { this.store = store; }

    public void bindMembers(Function<UUID, Set<UUID>> lookup) {
        // A null lookup restores the default, which returns no members.
        members = lookup == null ? clan -> Set.of() : lookup;
    }

    public void load() throws SQLException {
        // Clears the map first, so a reload drops truces that are no longer stored. A record that
        // fails to parse is logged and skipped rather than aborting the load.
        truces.clear();
        for (SqliteStore.Document document : store.load(DOC)) {
            try {
                Truce truce = Truce.fromJson(document.payload().getAsJsonObject());
                truces.put(key(truce.first(), truce.second()), truce);
            } catch (RuntimeException invalid) {
                System.err.println("[ChampionsCore][TRUCE] record " + document.id()
                        + " ignored: " + invalid.getMessage());
            }
        }
        // Brings the loaded rosters up to date with the bound lookup, which may save some truces
        // right away.
        sync();
    }

    /**
     * Orders the two ids by UUID.compareTo, so key(a, b) equals key(b, a). When a orders before b,
     * both calls give "a:b".
     */
    static String key(UUID a, UUID b) {
        return a.compareTo(b) <= 0 ? a + ":" + b : b + ":" + a;
    }

    public boolean between(UUID a, UUID b) {
        return blocking(a, b) != null;
    }

    /** Returns the truce between the two clans, or else a truce whose opposite sides hold members
     * of each of the two clans. */
    public Truce blocking(UUID a, UUID b) {
        if (a == null || b == null || a.equals(b)) {
            return null;
        }
        Truce direct = truces.get(key(a, b));
        // A direct truce is returned without checking rosters. With no truces at all nothing can
        // match, so sync and the roster lookups are skipped.
        if (direct != null || truces.isEmpty()) {
            return direct;
        }
        // Syncs first so that players who joined either clan since the last sync count on a side.
        // A query can therefore save truces.
        sync();
        Set<UUID> left = members.apply(a);
        Set<UUID> right = members.apply(b);
        if (left.isEmpty() || right.isEmpty()) {
            return null;
        }
        for (Truce truce : truces.values()) {
            boolean leftFirst = intersects(left, truce.firstMembers());
            boolean leftSecond = intersects(left, truce.secondMembers());
            boolean rightFirst = intersects(right, truce.firstMembers());
            boolean rightSecond = intersects(right, truce.secondMembers());
            // Matches when one clan has a member on one side and the other clan has a member on
            // the opposite side. For example, if truce A–B lists player x on A's side and x is now
            // in clan C, blocking(C, B) returns that truce when any current member of B is on B's
            // side.
            if ((leftFirst && rightSecond) || (leftSecond && rightFirst)) {
                return truce;
            }
        }
        return null;
    }

    /** True when the two players stand on opposite sides of some truce. */
    public boolean opposed(UUID playerA, UUID playerB) {
        if (playerA == null || playerB == null || playerA.equals(playerB)) {
            return false;
        }
        sync();
        for (Truce truce : truces.values()) {
            int a = truce.side(playerA);
            int b = truce.side(playerB);
            // Side 0 means the truce does not list the player. Both players must be listed, and on
            // different sides.
            if (a != 0 && b != 0 && a != b) {
                return true;
            }
        }
        return false;
    }

    /** Adds current clan members who are not on the other side yet to their clan's side of each
     * truce, and saves every truce whose rosters grew. */
    public void sync() {
        // Iterates over a copy, because persist writes the updated truce back into the map.
        for (Truce truce : new ArrayList<>(truces.values())) {
            Set<UUID> firstSide = new HashSet<>(truce.firstMembers());
            Set<UUID> secondSide = new HashSet<>(truce.secondMembers());
            boolean changed = false;
            for (UUID player : members.apply(truce.first())) {
                // A player already on the second side is not added to the first. Someone who moved
                // from the second clan to the first therefore keeps their original side.
                if (!secondSide.contains(player)) {
                    changed |= firstSide.add(player);
                }
            }
            for (UUID player : members.apply(truce.second())) {
                // Checks against the first side as just updated, so a player whom the lookup
                // reports in both clans ends up only on the first side.
                if (!firstSide.contains(player)) {
                    changed |= secondSide.add(player);
                }
            }
            // Saves only truces that changed, each in its own transaction. A failed save is only
            // logged.
            if (changed) {
                persist(truce.withMembers(firstSide, secondSide), "system", "clan.truce.roster");
            }
        }
    }

    public ResultCode add(UUID a, UUID b, String createdBy, String reason) {
        if (a == null || b == null || a.equals(b)) {
            return ResultCode.INVALID;
        }
        String key = key(a, b);
        // The key does not depend on argument order, so a truce for the pair given either way
        // counts as existing.
        if (truces.containsKey(key)) {
            return ResultCode.ALREADY_EXISTS;
        }
        // Canonical order mirrors the key; players already on the first side are left out of the second.
        UUID first = a.compareTo(b) <= 0 ? a : b;
        UUID second = first.equals(a) ? b : a;
        Set<UUID> firstSide = new HashSet<>(members.apply(first));
        Set<UUID> secondSide = new HashSet<>(members.apply(second));
        secondSide.removeAll(firstSide);
        // Reasons longer than 120 characters are cut to their first 120, and a null createdBy or
        // reason becomes an empty string.
        Truce truce = new Truce(first, second, System.currentTimeMillis(),
                createdBy == null ? "" : createdBy,
                reason == null ? "" : reason.length() > 120 ? reason.substring(0, 120) : reason,
                firstSide, secondSide);
        try {
            // Saves the document and its audit row in one transaction, and updates the map only
            // after that succeeds, so a failed add leaves no truce in memory.
            store.transaction(tx -> {
                tx.save(DOC, key, truce.toJson());
                tx.audit(truce.createdBy(), "clan.truce.add", key, truce.reason());
                return null;
            });
        } catch (SQLException | RuntimeException failure) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
        truces.put(key, truce);
        return ResultCode.SUCCESS;
    }

    public ResultCode remove(UUID a, UUID b, String actor) {
        if (a == null || b == null || a.equals(b)) {
            return ResultCode.INVALID;
        }
        String key = key(a, b);
        if (!truces.containsKey(key)) {
            return ResultCode.NOT_FOUND;
        }
        // As with add, the map changes only after the transaction succeeds; if saving fails, the
        // truce stays in force.
        try {
            store.transaction(tx -> {
                tx.delete(DOC, key);
                tx.audit(actor == null ? "" : actor, "clan.truce.remove", key, "");
                return null;
            });
        } catch (SQLException | RuntimeException failure) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
        truces.remove(key);
        return ResultCode.SUCCESS;
    }

    /** Strips one player from every truce whose two clans no longer list them. Truces the player
     * is not on are left untouched. Returns how many updated truces were saved. */
    public int release(UUID player, String actor) {
        if (player == null) {
            return 0;
        }
        int released = 0;
        for (Truce truce : new ArrayList<>(truces.values())) {
            // Truces that do not list the player are left alone.
            if (truce.side(player) == 0) {
                continue;
            }
            // A player still in either clan keeps their place, even after moving from one side's
            // clan to the other.
            boolean stillMember = members.apply(truce.first()).contains(player)
                    || members.apply(truce.second()).contains(player);
            if (stillMember) {
                continue;
            }
            Set<UUID> firstSide = new HashSet<>(truce.firstMembers());
            Set<UUID> secondSide = new HashSet<>(truce.secondMembers());
            // Removes the player from both rosters, which also covers a record that lists them on
            // each side.
            firstSide.remove(player);
            secondSide.remove(player);
            // Counts only truces whose save succeeded. A player who later rejoins either clan is
            // added back by the next sync.
            if (persist(truce.withMembers(firstSide, secondSide), actor, "clan.truce.release")) {
                released++;
            }
        }
        return released;
    }

    /**
     * Returns a copy, so callers cannot change the service's map through the list.
     */
    public List<Truce> list() {
        return new ArrayList<>(truces.values());
    }

    /**
     * A null clan yields an empty list.
     */
    public List<Truce> of(UUID clan) {
        List<Truce> result = new ArrayList<>();
        if (clan != null) {
            for (Truce truce : truces.values()) {
                if (truce.involves(clan)) {
                    result.add(truce);
                }
            }
        }
        return result;
    }

    public boolean knows(UUID clan) {
        return clan != null && truces.values().stream().anyMatch(truce -> truce.involves(clan));
    }

    private boolean persist(Truce truce, String actor, String action) {
        // Recomputes the key from the truce's own clans, so the saved document replaces the one
        // stored under that pair.
        String key = key(truce.first(), truce.second());
        try {
            store.transaction(tx -> {
                tx.save(DOC, key, truce.toJson());
                // The audit detail records the two roster sizes; for example, "3+2" means three
                // players on the first side and two on the second.
                tx.audit(actor == null ? "" : actor, action, key,
                        truce.firstMembers().size() + "+" + truce.secondMembers().size());
                return null;
            });
        } catch (SQLException | RuntimeException failure) {
            System.err.println("[ChampionsCore][TRUCE] " + action + " " + key + " not saved: "
                    + failure.getMessage());
            truces.put(key, truce); // the in-memory state is updated even when saving fails
            return false;
        }
        truces.put(key, truce);
        return true;
    }

    private static boolean intersects(Set<UUID> players, Set<UUID> side) {
        // An empty side can never intersect, so the loop over players is skipped.
        if (side.isEmpty()) {
            return false;
        }
        for (UUID player : players) {
            if (side.contains(player)) {
                return true;
            }
        }
        return false;
    }
}
