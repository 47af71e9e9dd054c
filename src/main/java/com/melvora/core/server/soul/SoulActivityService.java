/*
 * Tracks which soul is committed to an offensive siege activity and in which phase, as a map keyed
 * by soul UUID that mirrors the "soul_activity" documents. load must run first to fill the map
 * from the store. stage and stageReturn write the row and an audit entry inside the caller's
 * transaction and return a Runnable that changes the map. Callers run that Runnable once the
 * transaction has committed, so the map follows what was stored. dangerous is a standalone check
 * on siege state.
 */
package com.melvora.core.server.soul;

import com.melvora.core.api.model.SiegeState;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class SoulActivityService {
    private static final Gson JSON = new Gson();
    public enum Kind { OFFENSIVE_SIEGE }
    public enum Phase { PLANNED, RESERVED, DEPLOYED }
    private final SqliteStore store;
    private final Map<UUID, Activity> activities = new HashMap<>();

    public SoulActivityService(SqliteStore store) { this.store = store; }

    /**
     * A row whose id differs from its payload's soul fails the load. The invalid-document check
     * runs after the loop, so the map may already hold the good rows when that check throws.
     */
    public void load() throws SQLException {
        for (var row : store.load("soul_activity")) {
            var activity = JSON.fromJson(row.payload(), Activity.class);
            if (!row.id().equals(activity.soul().toString())) throw new SQLException("Soul activity identity mismatch");
            activities.put(activity.soul(), activity);
        }
        if (!store.invalidDocuments("soul_activity").isEmpty()) throw new SQLException("Invalid Soul activity");
    }

    public Activity find(UUID soul) { return activities.get(soul); }
    /**
     * Matches on the activity's team and returns an unmodifiable list, in HashMap iteration order.
     */
    public List<Activity> team(UUID id) {
        return activities.values().stream().filter(a -> a.team().equals(id)).toList();
    }
    /**
     * The LinkedHashSet keeps a team once even when several of its souls are PLANNED; the order
     * follows HashMap iteration.
     */
    public Set<UUID> plannedTeams() {
        Set<UUID> teams = new LinkedHashSet<>();
        for (var activity : activities.values()) {
            if (activity.phase() == Phase.PLANNED) teams.add(activity.team());
        }
        return teams;
    }
    /**
     * ARMING and ACTIVE always count; BREACHED counts only while liveBreach is true; every other
     * state is false.
     */
    public static boolean dangerous(SiegeState state, boolean liveBreach) {
        return state == SiegeState.ARMING || state == SiegeState.ACTIVE
                || (state == SiegeState.BREACHED && liveBreach);
    }

    /**
     * The same soul may be staged again, for example to move from PLANNED to DEPLOYED, only if
     * team, origin and commander all match; a new soul has no previous entry and always passes.
     */
    public Runnable stage(SqliteStore.Transaction tx, Activity value) throws SQLException {
        var previous = activities.get(value.soul());
        if (previous != null && (!previous.team().equals(value.team())
                || !previous.origin().equals(value.origin())
                || !previous.commander().equals(value.commander()))) {
            throw new SQLException("Soul already in another activity");
        }
        // The audit action carries the phase name, for example "soul.activity.DEPLOYED".
        tx.save("soul_activity", value.soul().toString(), JSON.toJsonTree(value));
        tx.audit(value.commander().toString(), "soul.activity." + value.phase().name(),
                value.soul().toString(), value.team().toString());
        return () -> activities.put(value.soul(), value);
    }

    /**
     * Deletes the row whether or not one exists and records "system" as the actor; the map entry
     * goes only when the returned Runnable runs.
     */
    public Runnable stageReturn(SqliteStore.Transaction tx, UUID soul) throws SQLException {
        tx.delete("soul_activity", soul.toString());
        tx.audit("system", "soul.activity.return", soul.toString(), "");
        return () -> activities.remove(soul);
    }

    /**
     * The compact constructor rejects any version other than 1, any null field, and any non-finite
     * coordinate, as well as x or z beyond 30,000,000 and y beyond 4,096 in either direction.
     */
    public record Activity(int version, UUID soul, Kind kind, UUID team,
            UUID origin, UUID commander, Phase phase,
            double x, double y, double z) {
        public Activity {
            if (version != 1 || soul == null || kind == null || team == null
                    || origin == null || commander == null || phase == null
                    || !Double.isFinite(x) || !Double.isFinite(y)
                    || !Double.isFinite(z) || Math.abs(x) > 30_000_000
                    || Math.abs(z) > 30_000_000 || Math.abs(y) > 4_096) {
                throw new IllegalArgumentException("invalid_soul_activity");
            }
        }

        /**
         * Keeps the soul, team, origin and commander, so the result passes the identity check in
         * stage.
         */
        public Activity deployed(double x, double y, double z) {
            return new Activity(1, soul, kind, team, origin, commander,
                    Phase.DEPLOYED, x, y, z);
        }
        /**
         * Zero coordinates pass the range check, so a reserved activity has no position.
         */
        public Activity reserved() {
            return new Activity(1, soul, kind, team, origin, commander,
                    Phase.RESERVED, 0, 0, 0);
        }
    }
}
