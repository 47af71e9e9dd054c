/*
 * Keeps an in-memory list of siege declarations, backed by one store document per siege, and
 * answers counting and lookup queries over it. load rebuilds the list from storage and purges old
 * or unreadable rows; record appends new declarations; the query methods scan the list linearly. A
 * side matches either by clan id or by any overlap between the recorded player snapshot and the
 * members passed in. So a clan whose members appear in an earlier snapshot matches that entry even
 * under another clan id.
 */
package com.melvora.core.server.siege;

import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Persistent ledger of recent siege declarations.
 *
 * <p>Each entry keeps the attacking and defending clan and a snapshot of the
 * players on each side, so a clan is also matched through shared members.</p>
 */
public final class SiegeHistory {

    /**
     * Document collection name. The siege id is the document id, and the payload holds the other
     * fields.
     */
    private static final String DOC = "siege_history";

    /** Retention of history entries: 192 hours. */
    static final long KEEP_MILLIS = 192L * 3600L * 1000L;

    /** One declaration's identity and frozen participation snapshot. */
    public record Entry(UUID siege, UUID attacker, UUID defender, long at,
                        Set<UUID> attackers, Set<UUID> defenders) {
        public Entry {
            // Set.copyOf makes the snapshots unmodifiable and throws on a null set or a null
            // member, which is why record substitutes empty sets for null.
            attackers = Set.copyOf(attackers);
            defenders = Set.copyOf(defenders);
        }

        /** The clan itself or any shared member counts as that side. */
        boolean attackerSide(UUID clan, Set<UUID> members) {
            return attacker.equals(clan) || shares(attackers, members);
        }

        boolean defenderSide(UUID clan, Set<UUID> members) {
            return defender.equals(clan) || shares(defenders, members);
        }
    }

    private final SqliteStore store;
    /**
     * Holds the loaded entries plus those added by record since. Retention is applied only in
     * load, so later additions stay here until the next load.
     */
    private final List<Entry> entries = new ArrayList<>();

    public SiegeHistory(SqliteStore store) {
        this.store = store;
    }

    public void load() throws SQLException {
        // Clearing first makes load a full reload rather than a merge.
        entries.clear();
        long horizon = System.currentTimeMillis() - KEEP_MILLIS;
        List<String> expired = new ArrayList<>();
        for (SqliteStore.Document document : store.load(DOC)) {
            try {
                JsonObject object = document.payload().getAsJsonObject();
                // A missing field, a bad UUID or a non-object payload throws a RuntimeException
                // here, which sends the document to the delete list.
                Entry entry = new Entry(
                        UUID.fromString(document.id()),
                        UUID.fromString(object.get("attacker").getAsString()),
                        UUID.fromString(object.get("defender").getAsString()),
                        object.get("at").getAsLong(),
                        ids(object.get("attackers")),
                        ids(object.get("defenders")));
                // Entries older than the horizon are deleted from storage as well, not just
                // skipped.
                if (entry.at() < horizon) {
                    expired.add(document.id());
                    continue;
                }
                entries.add(entry);
            } catch (RuntimeException unreadable) {
                // Unreadable entries are dropped and deleted.
                expired.add(document.id());
            }
        }
        if (!expired.isEmpty()) {
            try {
                // All deletions run in one transaction. If it fails, the rows stay and are found
                // expired again on the next load.
                store.transaction(tx -> {
                    for (String id : expired) {
                        tx.delete(DOC, id);
                    }
                    return null;
                });
            } catch (SQLException | RuntimeException ignored) {
                // Deletion is retried on the next load.
            }
        }
    }

    /** Saves a declaration and adds it to the in-memory ledger, even if saving failed. */
    public void record(UUID siege, UUID attacker, UUID defender, long at,
                       Set<UUID> attackers, Set<UUID> defenders) {
        // Declarations missing any of the three ids are silently ignored.
        if (siege == null || attacker == null || defender == null) {
            return;
        }
        Entry entry = new Entry(siege, attacker, defender, at,
                attackers == null ? Set.of() : attackers,
                defenders == null ? Set.of() : defenders);
        JsonObject object = new JsonObject();
        object.addProperty("attacker", attacker.toString());
        object.addProperty("defender", defender.toString());
        object.addProperty("at", at);
        object.add("attackers", array(entry.attackers()));
        object.add("defenders", array(entry.defenders()));
        try {
            store.transaction(tx -> {
                tx.save(DOC, siege.toString(), object);
                return null;
            });
        } catch (SQLException | RuntimeException failure) {
            System.err.println("[ChampionsCore][SIEGE] history " + siege
                    + " not saved: " + failure.getMessage());
        }
        // Added even when saving failed, so checks in this session still see the declaration,
        // though it will be gone after the next load.
        entries.add(entry);
    }

    /** Count of declarations the attacker started at/after the instant. */
    public int declaredSince(UUID attacker, Set<UUID> attackerMembers, long since) {
        int count = 0;
        for (Entry entry : entries) {
            // since is inclusive: an entry recorded exactly at since is counted.
            if (entry.at() >= since && entry.attackerSide(attacker, attackerMembers)) {
                count++;
            }
        }
        return count;
    }

    /** Latest instant this attacker declared against this defender; 0 when never. */
    public long lastAgainst(UUID attacker, Set<UUID> attackerMembers,
                            UUID defender, Set<UUID> defenderMembers) {
        long last = 0L;
        for (Entry entry : entries) {
            if (entry.attackerSide(attacker, attackerMembers)
                    && entry.defenderSide(defender, defenderMembers)) {
                // Staying at 0 means no entry matched.
                last = Math.max(last, entry.at());
            }
        }
        return last;
    }

    /**
     * Declarations of this pair at/after the instant, not counting the siege
     * given as {@code exclude}.
     */
    public int pairSince(UUID attacker, Set<UUID> attackerMembers,
                         UUID defender, Set<UUID> defenderMembers,
                         long since, UUID exclude) {
        int count = 0;
        for (Entry entry : entries) {
            // A null exclude excludes nothing, since no stored siege id equals null.
            if (entry.at() >= since && !entry.siege().equals(exclude)
                    && entry.attackerSide(attacker, attackerMembers)
                    && entry.defenderSide(defender, defenderMembers)) {
                count++;
            }
        }
        return count;
    }

    /** The declaration with this id, or null. */
    public Entry find(UUID siege) {
        for (Entry entry : entries) {
            // Returns the first match; a null id finds nothing.
            if (entry.siege().equals(siege)) {
                return entry;
            }
        }
        return null;
    }

    private static boolean shares(Set<UUID> recorded, Set<UUID> members) {
        // With an empty snapshot or no members given, only the clan id can match.
        if (recorded.isEmpty() || members == null || members.isEmpty()) {
            return false;
        }
        for (UUID member : members) {
            if (recorded.contains(member)) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray array(Set<UUID> players) {
        JsonArray array = new JsonArray();
        // Sorted so the stored array order stays the same across saves.
        players.stream().sorted().forEach(id -> array.add(id.toString()));
        return array;
    }

    private static Set<UUID> ids(JsonElement element) {
        Set<UUID> players = new HashSet<>();
        // A missing or non-array field yields an empty set, but a malformed id inside an array
        // throws.
        if (element == null || !element.isJsonArray()) {
            return players;
        }
        for (JsonElement id : element.getAsJsonArray()) {
            players.add(UUID.fromString(id.getAsString()));
        }
        return players;
    }
}
