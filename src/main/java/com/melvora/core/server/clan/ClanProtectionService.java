/*
 * Keeps two in-memory maps of expiry times per clan, one for siege protection and one for siege
 * shields, which load() fills from the store and the time queries compare against the current
 * clock. Protection is extended or cleared only after its store transaction and audit entry
 * succeed, so memory follows the disk. Shields can only be extended, and a shield is granted in
 * memory even when its write fails. load() clears both maps first, so queries reflect stored state
 * only after it has run.
 */
package com.melvora.core.server.clan;

import com.melvora.core.api.ResultCode;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Siege protection and temporary siege shields for clans. */
public final class ClanProtectionService {
    private static final String DOC = "clan_protection";
    private final SqliteStore store;
    /**
     * Maps each clan id to its protection expiry in epoch milliseconds. Insertion order is kept,
     * so activeClans() lists clans in the order they were loaded or first extended.
     */
    private final Map<UUID, Long> until = new LinkedHashMap<>();
    /**
     * Maps each clan id to its shield expiry in epoch milliseconds.
     */
    private final Map<UUID, Long> shields = new LinkedHashMap<>();

    public ClanProtectionService(SqliteStore store) {
        this.store = store;
    }

    public void load() throws SQLException {
        until.clear();
        shields.clear();
        // The literal collection name here is the same as SHIELD_DOC. A record without a numeric
        // until is logged and skipped, so one bad row does not stop the load.
        for (SqliteStore.Document shield : store.load("clan_siege_shield")) {
            try {
                shields.put(UUID.fromString(shield.id()),
                        shield.payload().getAsJsonObject().get("until").getAsLong());
            } catch (RuntimeException corrupt) {
                System.err.println("[ChampionsCore][PROTECTION] shield " + shield.id()
                        + " ignored: " + corrupt.getMessage());
            }
        }
        for (SqliteStore.Document document : store.load(DOC)) {
            try {
                JsonObject payload = document.payload().getAsJsonObject();
                until.put(UUID.fromString(document.id()), payload.get("until").getAsLong());
            } catch (RuntimeException corrupt) {
                System.err.println("[ChampionsCore][PROTECTION] record " + document.id()
                        + " ignored: " + corrupt.getMessage());
            }
        }
    }

    public boolean active(UUID clan) { return remainingMillis(clan) > 0; }

    public long remainingMillis(UUID clan) {
        Long expires = clan == null ? null : until.get(clan);
        // Expired entries stay in the map. Math.max turns an expiry that has already passed into 0
        // rather than a negative value.
        return expires == null ? 0 : Math.max(0, expires - System.currentTimeMillis());
    }

    /** Every clan whose protection is running right now, with the
        remaining milliseconds. Cheap — map is in memory. */
    public Map<UUID, Long> activeClans() {
        Map<UUID, Long> active = new LinkedHashMap<>();
        for (UUID clan : until.keySet()) {
            long left = remainingMillis(clan);
            if (left > 0) active.put(clan, left);
        }
        return active;
    }

    public ResultCode check(UUID clan, long seconds, long maxTotalSeconds) {
        if (clan == null) return ResultCode.NOT_FOUND;
        if (seconds <= 0) return ResultCode.INVALID;
        // The cap covers the time already left plus the request. With 600 s left, a 300 s request
        // and an 800 s cap, 600000 + 300000 exceeds 800000, so the result is LIMIT_REACHED. A cap
        // of 0 or less means no limit.
        if (maxTotalSeconds > 0 && (remainingMillis(clan) + seconds * 1000L) > maxTotalSeconds * 1000L) {
            return ResultCode.LIMIT_REACHED;
        }
        return ResultCode.SUCCESS;
    }

    public ResultCode extend(UUID clan, long seconds, long maxTotalSeconds, String actor) {
        ResultCode allowed = check(clan, seconds, maxTotalSeconds);
        if (allowed != ResultCode.SUCCESS) return allowed;
        long now = System.currentTimeMillis();
        // The new time is added to an expiry that has not yet passed, or to now if it has. An
        // expiry 10 minutes away plus 60 s gives now plus 11 minutes, and an expired one gives now
        // plus 60 s.
        long ends = Math.max(now, until.getOrDefault(clan, 0L)) + seconds * 1000L;
        JsonObject payload = new JsonObject();
        payload.addProperty("until", ends);
        payload.addProperty("updatedBy", actor == null ? "" : actor);
        try {
            store.transaction(tx -> {
                tx.save(DOC, clan.toString(), payload);
                tx.audit(actor == null ? "" : actor, "clan.protection.extend",
                        clan.toString(), seconds + "s until " + ends);
                return null;
            });
        } catch (SQLException | RuntimeException failure) { return ResultCode.PERSISTENCE_FAILURE; }
        // The map is updated only after the commit, so a failed write leaves the previous expiry
        // in place.
        until.put(clan, ends);
        return ResultCode.SUCCESS;
    }

    public ResultCode clear(UUID clan, String actor) {
        // Any stored entry can be cleared, including an expired one.
        if (clan == null || !until.containsKey(clan)) return ResultCode.NOT_FOUND;
        try {
            store.transaction(tx -> {
                tx.delete(DOC, clan.toString());
                tx.audit(actor == null ? "" : actor, "clan.protection.clear", clan.toString(), "");
                return null;
            });
        } catch (SQLException | RuntimeException failure) { return ResultCode.PERSISTENCE_FAILURE; }
        until.remove(clan);
        return ResultCode.SUCCESS;
    }

    // ---- siege shields (temporary) --------

    private static final String SHIELD_DOC = "clan_siege_shield";

    public boolean shielded(UUID clan) { return shieldMillis(clan) > 0; }

    public long shieldMillis(UUID clan) {
        Long expires = clan == null ? null : shields.get(clan);
        return expires == null ? 0 : Math.max(0, expires - System.currentTimeMillis());
    }

    /**
     * Issues a siege shield. Idempotent and extend-only: an existing
     * shield that already lasts past the new expiry wins, so re-issues
     * never shorten a defender's protection.
     */
    public ResultCode shield(UUID clan, long seconds, String reason) {
        if (clan == null) return ResultCode.NOT_FOUND;
        if (seconds <= 0) return ResultCode.INVALID;
        long expires = System.currentTimeMillis() + seconds * 1000L;
        // A shield ending in 2 hours beats a 1 hour request, which returns SUCCESS with no write
        // and no audit.
        if (shields.getOrDefault(clan, 0L) >= expires) return ResultCode.SUCCESS;
        JsonObject payload = new JsonObject();
        payload.addProperty("until", expires);
        payload.addProperty("reason", reason == null ? "" : reason);
        try {
            store.transaction(tx -> {
                tx.save(SHIELD_DOC, clan.toString(), payload);
                tx.audit("system", "clan.siege_shield", clan.toString(),
                        seconds + "s " + (reason == null ? "" : reason));
                return null;
            });
        } catch (SQLException | RuntimeException failure) {
            // a failed disk write still grants the shield in memory
            System.err.println("[ChampionsCore][PROTECTION] shield " + clan
                    + " not saved: " + failure.getMessage());
        }
        // This runs even if the write above failed, and such a shield is then lost at the next
        // load.
        shields.put(clan, expires);
        return ResultCode.SUCCESS;
    }

    public ResultCode clearShield(UUID clan, String actor) {
        if (clan == null || !shields.containsKey(clan)) return ResultCode.NOT_FOUND;
        try {
            store.transaction(tx -> {
                tx.delete(SHIELD_DOC, clan.toString());
                tx.audit(actor == null ? "" : actor, "clan.siege_shield.clear",
                        clan.toString(), "");
                return null;
            });
        } catch (SQLException | RuntimeException failure) { return ResultCode.PERSISTENCE_FAILURE; }
        shields.remove(clan);
        return ResultCode.SUCCESS;
    }
}
