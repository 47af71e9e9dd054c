package com.melvora.core.server.clan;

import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Account-derived clan power: a clan's power is the sum of its members'
 * power levels.
 *
 * Members who leave a clan keep counting toward its power for a
 * configurable number of days (the power memory).
 */
public final class ClanPowerService {
    private static final String DOC = "player_power";
    private static final String ROSTER_DOC = "clan_power_roster";

    private final SqliteStore store;
    private final Map<UUID, Long> power = new HashMap<>();
    /** Last known roster per clan. Diffed against the current membership
        on every sync so departures are detected. */
    private final Map<UUID, Set<UUID>> seen = new HashMap<>();
    /** Members who left, remembered for {@link #memoryMillis} after
        they go — payload is the departure timestamp. */
    private final Map<UUID, Map<UUID, Long>> departed = new HashMap<>();
    /** Optional read-through to the account power lookup. When bound,
        refresh() and refreshAll() pull live numbers from here before
        falling back to the stored copy. */
    private Function<UUID, Long> account = id -> null;
    /** How long a departed member keeps counting toward the clan's
        power. 0 disables the memory (leaving instantly reduces power). */
    private long memoryMillis = 7L * 24 * 3600 * 1000L;

    public ClanPowerService(SqliteStore store) {
        this.store = store;
    }

    /** Binds the account-power lookup. Unbind sets an always-null lookup,
        which silently falls back to the stored records. */
    public void bindAccountPower(Function<UUID, Long> reader) {
        this.account = reader == null ? id -> null : reader;
    }

    /** How many days a departed member keeps counting toward the
        clan's power. 0 disables the memory (leaving instantly
        reduces power). */
    public void memoryDays(int days) {
        // Negative days clamp to 0; the long factor keeps the product from overflowing int, e.g. 7
        // days gives 604800000 ms.
        this.memoryMillis = Math.max(0, days) * 24L * 3600L * 1000L;
    }

    public void load() throws SQLException {
        power.clear();
        seen.clear();
        departed.clear();
        // Corrupt records are logged and skipped so one bad row cannot stop the whole load.
        for (SqliteStore.Document document : store.load(DOC)) {
            try {
                power.put(UUID.fromString(document.id()),
                        document.payload().getAsJsonObject().get("power").getAsLong());
            } catch (RuntimeException corrupt) {
                System.err.println("[ChampionsCore][POWER] record " + document.id()
                        + " ignored: " + corrupt.getMessage());
            }
        }
        for (SqliteStore.Document document : store.load(ROSTER_DOC)) {
            try {
                UUID clan = UUID.fromString(document.id());
                JsonObject roster = document.payload().getAsJsonObject();
                Set<UUID> members = new HashSet<>();
                for (JsonElement id : roster.getAsJsonArray("members")) {
                    members.add(UUID.fromString(id.getAsString()));
                }
                Map<UUID, Long> exited = new HashMap<>();
                for (Map.Entry<String, JsonElement> entry
                        : roster.getAsJsonObject("departed").entrySet()) {
                    exited.put(UUID.fromString(entry.getKey()),
                            entry.getValue().getAsLong());
                }
                // A roster is applied only after both members and departed parse, so a half-read
                // roster never enters memory.
                seen.put(clan, members);
                departed.put(clan, exited);
            } catch (RuntimeException corrupt) {
                System.err.println("[ChampionsCore][POWER] roster " + document.id()
                        + " ignored: " + corrupt.getMessage());
            }
        }
    }

    /** Records {@code player}'s current power level from the account
        lookup when available. Returns the live or stored value. */
    public long refresh(UUID player) {
        if (player == null) return 0;
        Long live = null;
        try {
            live = this.account.apply(player);
        } catch (RuntimeException ignored) {
        }
        // Zero, negative, null or throwing lookups fall back to the stored value, so a missing
        // account never overwrites a recorded power.
        if (live != null && live > 0) {
            // The in-memory value is updated before the write, so a failed save still leaves the
            // live number in use until restart.
            Long old = power.put(player, live);
            // write only on change
            if (old == null || old.longValue() != live.longValue()) {
                JsonObject payload = new JsonObject();
                payload.addProperty("power", live);
                payload.addProperty("at", System.currentTimeMillis());
                try {
                    store.transaction(tx -> {
                        tx.save(DOC, player.toString(), payload);
                        return null;
                    });
                } catch (SQLException | RuntimeException failure) {
                    // a failed disk write must not break the caller
                    System.err.println("[ChampionsCore][POWER] " + player
                            + " not saved: " + failure.getMessage());
                }
            }
            return live;
        }
        return power.getOrDefault(player, 0L);
    }

    /** Bulk refresh, saved in ONE transaction instead of one write per player. */
    public void refreshAll(Collection<UUID> players) {
        if (players == null || players.isEmpty()) return;
        Map<UUID, JsonObject> changed = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        for (UUID player : players) {
            if (player == null) continue;
            Long live = null;
            try {
                live = this.account.apply(player);
            } catch (RuntimeException ignored) {
            }
            // Same rule as refresh: only positive live values replace stored power.
            if (live == null || live <= 0) continue;
            Long old = power.put(player, live);
            // The map is updated even when unchanged; only changed players are queued for the
            // single transaction.
            if (old != null && old.longValue() == live.longValue()) continue; // unchanged — no write
            JsonObject payload = new JsonObject();
            payload.addProperty("power", live);
            payload.addProperty("at", now);
            changed.put(player, payload);
        }
        if (changed.isEmpty()) return;
        try {
            store.transaction(tx -> {
                for (Map.Entry<UUID, JsonObject> entry : changed.entrySet()) {
                    tx.save(DOC, entry.getKey().toString(), entry.getValue());
                }
                return null;
            });
        } catch (SQLException | RuntimeException failure) {
            System.err.println("[ChampionsCore][POWER] " + changed.size()
                    + " power record(s) not saved: " + failure.getMessage());
        }
    }

    /** Stored power for a player (0 when never recorded). */
    public long playerPower(UUID player) {
        return player == null ? 0 : power.getOrDefault(player, 0L);
    }

    /** Sum of the given members' power — the clan power number. */
    public long clanPower(Collection<UUID> members) {
        long total = 0;
        if (members != null) {
            // Saturating addition keeps a huge sum at Long.MAX_VALUE instead of wrapping negative.
            for (UUID member : members) total = saturatedAdd(total, playerPower(member));
        }
        return total;
    }

    /** The clan's EFFECTIVE power: current members plus departed
        members still inside the memory window. Syncs the roster first. */
    public long effectivePower(UUID clan, Set<UUID> currentMembers) {
        if (clan == null) return 0;
        sync(clan, currentMembers);
        // Current and departed members go into one set, so an id in both is summed only once.
        Set<UUID> counted = new HashSet<>(currentMembers == null ? Set.of() : currentMembers);
        counted.addAll(departed.getOrDefault(clan, Map.of()).keySet());
        return clanPower(counted);
    }

    /** Members who left but still count toward the clan's power. */
    public Set<UUID> departedMembers(UUID clan) {
        return Set.copyOf(departed.getOrDefault(clan, Map.of()).keySet());
    }

    /**
     * Diffs the current members against what we have seen for this
     * clan: departures start counting as "departed" (remembered for
     * the window), returnees stop counting as departed. Only writes
     * when something actually changed.
     */
    public void sync(UUID clan, Set<UUID> currentMembers) {
        if (clan == null) return;
        Set<UUID> current = currentMembers == null ? Set.of() : currentMembers;
        long now = System.currentTimeMillis();
        Set<UUID> before = seen.get(clan);
        Map<UUID, Long> exited = departed.computeIfAbsent(clan, key -> new HashMap<>());
        // A clan seen for the first time is always written, even with no members, so its roster
        // exists on disk before any departure can be diffed.
        boolean dirty = before == null || !before.equals(current);
        // With memory disabled, departures are never recorded, so a leaver stops counting on the
        // next sync.
        if (before != null && this.memoryMillis > 0) {
            for (UUID member : before) {
                if (!current.contains(member)) {
                    exited.put(member, now);
                }
            }
        }
        for (UUID member : current) {
            // A returning member is removed from the departed map, so they are counted once as a
            // current member instead of twice.
            if (exited.remove(member) != null) {
                dirty = true;  // returned within the window
            }
        }
        // prune expired memory
        if (exited.values().removeIf(at -> now - at > this.memoryMillis)) {
            dirty = true;
        }
        if (!dirty) return;
        // The roster is stored as an immutable copy, so later changes to the caller's set cannot
        // alter the next diff.
        seen.put(clan, Set.copyOf(current));
        JsonObject payload = new JsonObject();
        JsonArray membersJson = new JsonArray();
        // Members are sorted so the same roster always serialises to the same JSON.
        current.stream().sorted().forEach(member -> membersJson.add(member.toString()));
        JsonObject departedJson = new JsonObject();
        exited.forEach((member, at) -> departedJson.addProperty(member.toString(), at));
        payload.add("members", membersJson);
        payload.add("departed", departedJson);
        try {
            store.transaction(tx -> {
                tx.save(ROSTER_DOC, clan.toString(), payload);
                return null;
            });
        } catch (SQLException | RuntimeException failure) {
            // the in-memory diff still holds — only the persisted copy
            // of this change is lost
            System.err.println("[ChampionsCore][POWER] roster " + clan
                    + " not saved: " + failure.getMessage());
        }
    }

    /**
     * Is a match between these two effective powers allowed at this
     * ratio? A ratio of 0 or less, or a non-positive power, disables
     * the rule; otherwise the defender must reach attacker * ratio.
     */
    public static boolean allowed(long power1, long power2, double ratio) {
        // power1 is the attacker and power2 the defender; with ratio 0.5, attacker 1000 needs
        // defender at least 500.
        if (ratio <= 0 || power1 <= 0 || power2 <= 0) return true;
        // defender >= attacker * ratio
        return power2 >= power1 * ratio;
    }

    /** Compact power label for displays, e.g. 12345 → "12.3K". */
    public static String label(long power) {
        if (power < 1000) return Long.toString(Math.max(0, power));
        String[] units = {"K", "M", "B", "T", "Qa", "Qi"};
        double value = power;
        int unit = -1;
        // Division stops at the largest unit, so values beyond it show as large "Qi" numbers.
        while (value >= 1000.0 && unit < units.length - 1) {
            value /= 1000.0;
            unit++;
        }
        // Rounding can carry a value into the next unit, e.g. 999950 gives "1.00M" rather than "1000K".
        if (Math.round(value) >= 1000 && unit < units.length - 1) {
            value /= 1000.0;
            unit++;
        }
        // Precision shrinks as digits grow: 12345 gives "12.3K", 1234 gives "1.23K", 123456 gives
        // "123K".
        String format = Math.round(value) >= 100 ? "%.0f%s"
                : Math.round(value * 10) >= 100 ? "%.1f%s" : "%.2f%s";
        return String.format(Locale.ROOT, format, value, units[unit]);
    }

    /** Addition that returns Long.MAX_VALUE on overflow. */
    private static long saturatedAdd(long a, long b) {
        long sum = a + b;
        // Overflow happened exactly when both operands differ in sign from the sum, e.g. MAX_VALUE
        // + 1.
        return (((a ^ sum) & (b ^ sum)) < 0) ? Long.MAX_VALUE : sum;
    }
}
