/*
 * Keeps each Soul's life record and the list of applied life grants in memory maps, mirrored in
 * the `soul_life` and `soul_life_grant` store tables. `load` fills both maps from the store.
 * `death` and `ferir` are pure functions that compute a new Life. `stageDeath` writes inside a
 * transaction the caller owns and hands back the in-memory update to run afterwards. `grant` and
 * `respawnDelay` persist first and only update the maps once the write succeeds, so a failed write
 * leaves memory as it was.
 */
package com.melvora.core.server.soul;

import com.melvora.core.api.ResultCode;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Soul death/life rules with persisted extra lives, respawn delays and life grants. */
public final class SoulLifecycleService {
    private static final Gson JSON = new Gson();
    private final SqliteStore store;
    /**
     * Souls with no entry here are not stored; `snapshot` treats them as `Life.initial()`.
     */
    private final Map<UUID, Life> lives = new HashMap<>();
    /**
     * Keyed by the caller's operation string, so a replayed grant operation can be recognised.
     */
    private final Map<String, Grant> grants = new HashMap<>();

    /** feridaAteMs: wall-clock ms until which the soul stays wounded; 0 when never wounded. */
    public record Life(int version, int extraLives, long respawnTicks, long readyAt, UUID lastDeath,
                       long feridaAteMs) {
        public Life {
            // respawnTicks must lie between 20 and 30*24*60*60*20 = 51,840,000; lastDeath and
            // feridaAteMs are not checked.
            if (version != 1 || extraLives < 0 || extraLives > 1000
                    || respawnTicks < 20 || respawnTicks > 30 * 24 * 60 * 60 * 20L || readyAt < 0) {
                throw new IllegalArgumentException("Invalid Soul life");
            }
        }
        /**
         * A fresh life has no extra lives, a 6000-tick respawn delay and readyAt 0; since
         * lastDeath is null, the first death is never seen as a repeat.
         */
        public static Life initial() { return new Life(1, 0, 6000, 0, null, 0); }
    }

    private record Grant(UUID soul, int count) { }
    public record Death(Life life, boolean consumed) { }

    public SoulLifecycleService(SqliteStore store) { this.store = store; }

    public void load() throws SQLException {
        for (SqliteStore.Document document : store.load("soul_life")) {
            lives.put(UUID.fromString(document.id()), JSON.fromJson(document.payload(), Life.class));
        }
        for (SqliteStore.Document document : store.load("soul_life_grant")) {
            grants.put(document.id(), JSON.fromJson(document.payload(), Grant.class));
        }
        // Invalid documents are checked only after both maps are filled, so the maps may already
        // hold entries when this throws.
        if (!store.invalidDocuments("soul_life").isEmpty()
                || !store.invalidDocuments("soul_life_grant").isEmpty()) {
            throw new SQLException("Invalid Soul life document");
        }
    }

    public Life snapshot(UUID id) { return lives.getOrDefault(id, Life.initial()); }
    /**
     * Life.initial and consumed lives have readyAt 0, so they are never waiting for any now of
     * zero or more.
     */
    public boolean waiting(UUID id, long now) { return snapshot(id).readyAt() > now; }

    /** Consumption is represented by readyAt == 0; a repeated death of the same entity is not counted again. */
    public static Death death(Life before, UUID entity, long now, boolean dangerous) {
        if (entity == null || now < 0) throw new IllegalArgumentException("Invalid death");
        // The same `before` instance is returned here, which `ferir` detects by comparing
        // references.
        if (entity.equals(before.lastDeath())) return new Death(before, before.readyAt() == 0);
        // Example with now 1000 and respawnTicks 6000: with 2 extra lives and dangerous, the
        // result has 1 life and readyAt 7000. With 0 lives and dangerous, the life is consumed
        // with readyAt 0. When not dangerous, the lives stay the same and readyAt is 7000.
        boolean consumed = dangerous && before.extraLives() == 0;
        return new Death(new Life(1, before.extraLives() - (dangerous && !consumed ? 1 : 0),
                before.respawnTicks(), consumed ? 0 : Math.addExact(now, before.respawnTicks()), entity,
                before.feridaAteMs()), consumed);
    }

    /**
     * Death with the rework and without permanent death: never consumes. A death in dangerous
     * combat wounds the soul, which respawns after woundTicks and stays wounded until
     * woundUntilMs; any other death is an ordinary respawn.
     */
    public static Death ferir(Life before, UUID entity, long now, boolean dangerous,
                              long woundTicks, long woundUntilMs) {
        // Passing false means a life is never used up or consumed here.
        Death ordinary = death(before, entity, now, false);
        // A repeated death of the same entity returns the stored life unchanged.
        if (!dangerous || ordinary.life() == before) return ordinary;
        // Example: with now 1000 and woundTicks 12000, readyAt becomes 13000 and the stored
        // respawnTicks is left alone. A negative sum fails the Life check, and overflow throws
        // ArithmeticException.
        return new Death(new Life(1, before.extraLives(), before.respawnTicks(),
                Math.addExact(now, woundTicks), entity, woundUntilMs), false);
    }

    public long feridaAteMs(UUID id) { return snapshot(id).feridaAteMs(); }

    Runnable stageDeath(SqliteStore.Transaction tx, UUID id, Death death) throws SQLException {
        // The life and an audit of the whole Death go into the caller's transaction, and the map
        // changes only when the returned Runnable runs. If the caller never runs it, memory keeps
        // the old life.
        tx.save("soul_life", id.toString(), JSON.toJsonTree(death.life()));
        tx.audit("system", "soul.death", id.toString(), JSON.toJson(death));
        return () -> lives.put(id, death.life());
    }

    ResultCode grant(SoulRecord soul, int count, String operation) {
        if (soul == null) return ResultCode.NOT_FOUND;
        if (soul.state() == SoulRecord.State.CONSUMED) return ResultCode.INVALID_STATE;
        // A count of 0 is accepted; the operation must be 1 to 128 characters of letters, digits
        // or `_.:-`.
        if (count < 0 || count > 1000 || operation == null || !operation.matches("[a-zA-Z0-9_.:-]{1,128}")) return ResultCode.INVALID;
        Grant request = new Grant(soul.id(), count);
        Grant previous = grants.get(operation);
        // A replayed operation is checked before the limit below. The same soul and count return
        // SUCCESS without adding lives again, while a different soul or count returns CONFLICT.
        if (previous != null) return previous.equals(request) ? ResultCode.SUCCESS : ResultCode.CONFLICT;
        Life before = snapshot(soul.id());
        // Example: 995 lives plus 10 gives LIMIT_REACHED here, instead of an exception from the
        // Life constructor.
        if (before.extraLives() + count > 1000) return ResultCode.LIMIT_REACHED;
        Life after = new Life(1, before.extraLives() + count, before.respawnTicks(),
                before.readyAt(), before.lastDeath(), before.feridaAteMs());
        // The life, the grant and the audit line are written in one transaction, and memory is
        // updated only after it returns.
        try { store.transaction(tx -> {
            tx.save("soul_life", soul.id().toString(), JSON.toJsonTree(after));
            tx.save("soul_life_grant", operation, JSON.toJsonTree(request));
            tx.audit("system", "soul.lives.grant", soul.id().toString(), operation);
            return null;
        }); } catch (SQLException failure) { return ResultCode.PERSISTENCE_FAILURE; }
        lives.put(soul.id(), after);
        grants.put(operation, request);
        return ResultCode.SUCCESS;
    }

    ResultCode respawnDelay(SoulRecord soul, long ticks) {
        if (soul == null) return ResultCode.NOT_FOUND;
        if (soul.state() == SoulRecord.State.CONSUMED) return ResultCode.INVALID_STATE;
        Life before = snapshot(soul.id()), after;
        // A ticks value outside 20 to 51,840,000 makes the constructor throw, which is reported as
        // INVALID.
        try { after = new Life(1, before.extraLives(), ticks, before.readyAt(), before.lastDeath(), before.feridaAteMs()); }
        catch (IllegalArgumentException failure) { return ResultCode.INVALID; }
        // Unlike grant, this writes with a single save and no audit entry.
        try { store.save("soul_life", soul.id().toString(), JSON.toJsonTree(after)); }
        catch (SQLException failure) { return ResultCode.PERSISTENCE_FAILURE; }
        lives.put(soul.id(), after);
        return ResultCode.SUCCESS;
    }
}
