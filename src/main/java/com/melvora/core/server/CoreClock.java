/*
 * Keeps a logical tick count that advances with the server's tick supplier except while paused,
 * and saves it as a single JSON document. load reads any saved tick, rejects bad payloads, prunes
 * old audit rows, then builds the clock and writes an immediate checkpoint. now adds server ticks
 * elapsed since the session start to the persisted base. checkpoint and setPaused both move that
 * base forward so ticks are never counted twice. checkpointIfDue is for periodic calls and spaces
 * writes by the interval, backing off after failures.
 */
package com.melvora.core.server;

import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.function.LongSupplier;

import net.minecraft.server.MinecraftServer;

/** Logical tick counter persisted to SQLite; it stands still while paused. */
public final class CoreClock {
    private static final String DOC = "core_clock";
    static final long CHECKPOINT_INTERVAL_TICKS = 1200L;
    static final long RETRY_BASE_TICKS = 100L;
    private final SqliteStore store;
    private final LongSupplier ticks;
    private long persistedTick;
    private long sessionStartServerTick;
    private long lastCheckpoint;
    private boolean paused;
    private long retryAt;
    private long retryDelay = RETRY_BASE_TICKS;
    private int failures;

    public void setPaused(boolean value) {
        if (paused == value) return;
        // now() runs under the old paused state, so pausing freezes the current value. Resuming
        // restarts elapsed counting from the current server tick, so paused ticks are skipped.
        persistedTick = now(); sessionStartServerTick = ticks.getAsLong(); paused = value;
    }

    private CoreClock(SqliteStore store, MinecraftServer server, long persistedTick) { this(store, server::m_129921_, persistedTick); }
    /**
     * A negative stored tick is clamped to zero, and the first due check is measured from the
     * loaded value.
     */
    CoreClock(SqliteStore store, LongSupplier ticks, long persistedTick) { this.store=store; this.ticks=ticks; this.persistedTick=Math.max(0,persistedTick); sessionStartServerTick=ticks.getAsLong(); lastCheckpoint=this.persistedTick; }
    /**
     * Only the first document is read. A malformed payload aborts startup, while a failed audit
     * prune is only logged.
     */
    public static CoreClock load(SqliteStore store, MinecraftServer server) throws SQLException { long tick = 0; Iterator<SqliteStore.Document> iterator = store.load(DOC).iterator(); if (iterator.hasNext()) { SqliteStore.Document document = iterator.next(); try { tick = Math.max(0, document.payload().getAsJsonObject().get("tick").getAsLong()); } catch (RuntimeException failure) { throw new SQLException("Invalid Core clock; restore checkpoint before resuming timers", failure); } } if (!store.invalidDocuments(DOC).isEmpty()) throw new SQLException("Invalid Core clock JSON; checkpoint retained for review"); try { int pruned = store.pruneAudit("core.clock.checkpoint"); if (pruned > 0) System.out.println("[ChampionsCore] Removed " + pruned + " per-second clock audit rows"); } catch (SQLException failure) { System.err.println("[ChampionsCore] Clock audit prune skipped: " + failure.getMessage()); } CoreClock clock=new CoreClock(store, server, tick); clock.checkpoint(); return clock; }
    /**
     * Example: base 500, session start 1000, server 1300 gives 800. If the server tick falls below
     * the start, elapsed is clamped to zero.
     */
    public long now() { if (paused) return persistedTick; long elapsed=Math.max(0, ticks.getAsLong()-sessionStartServerTick); return persistedTick+elapsed; }
    /**
     * The base fields change only after the transaction returns, so a failed save leaves now()
     * counting from the old base.
     */
    public void checkpoint() throws SQLException { long current=now(); JsonObject payload=new JsonObject(); payload.addProperty("version",1); payload.addProperty("tick",current); payload.addProperty("checkpointServerTick",ticks.getAsLong()); store.transaction(tx -> { tx.save(DOC,"global",payload); return null; }); persistedTick=current; sessionStartServerTick=ticks.getAsLong(); lastCheckpoint=current; }

    /**
     * Retry waits double from 100 to 200, 400, 800, then stay capped at 1200 logical ticks. Errors
     * are logged on the first failure and every tenth after it.
     */
    public void checkpointIfDue() { long current=now(); if (retryAt != 0) { if (current < retryAt) return; } else if (current - lastCheckpoint < CHECKPOINT_INTERVAL_TICKS) return; try { checkpoint(); if (failures > 0) System.err.println("[ChampionsCore] Logical clock checkpoint recovered after " + failures + " failed attempt(s)"); failures=0; retryAt=0; retryDelay=RETRY_BASE_TICKS; } catch (SQLException | RuntimeException exception) { failures++; if (failures == 1 || failures % 10 == 0) System.err.println("[ChampionsCore] Could not persist the logical clock (attempt "+failures+"): "+exception); retryAt=current+retryDelay; retryDelay=Math.min(CHECKPOINT_INTERVAL_TICKS, retryDelay*2); } }
}
