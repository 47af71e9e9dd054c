/*
 * Keeps each dragon world's cycle state in memory, keyed by config id, and persists it through the
 * SQL store. load must run first: it reads every saved state, stops on any corrupt document,
 * creates earth when absent, then runs three catalogue migrations in a fixed order. Each migration
 * writes one-time marks into "dragon_wish_migration" so a later load skips work already done. save
 * writes the state and an audit record in one transaction before updating the cache, while stage
 * changes only the cache and records when unsaved changes began so flushStaged can write them
 * later.
 */
package com.melvora.core.server.dragon;

import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public final class DragonCycleRepository {
    private final SqliteStore store;
    private final Gson gson = new Gson();
    /**
     * Keyed by config id, which save and stage also use as the stored document id.
     */
    private final Map<String, DragonCycle.State> states = new HashMap<>();

    public DragonCycleRepository(SqliteStore store) { this.store = store; }

    public void load() throws SQLException {
        for (var doc : store.load("dragon_cycle")) {
            DragonCycle.State state = gson.fromJson(doc.payload(), DragonCycle.State.class);
            // A state that fails validation aborts the load rather than being skipped.
            DragonCycle.validate(state);
            states.put(doc.id(), state);
        }
        // Runs after the valid documents are cached, so even one unreadable document stops startup
        // instead of silently losing a world.
        if (!store.invalidDocuments("dragon_cycle").isEmpty()) {
            throw new IllegalStateException("Corrupt dragon cycle; recovery required");
        }
        if (!states.containsKey("earth")) {
            save(DragonCycle.State.empty(DragonCycle.Config.earth()), "system", "initialize");
        }
        // Order matters: registrarNamek may create the namek state that migrarExtrasNamek then
        // reads.
        migrarDesejosNovos();
        registrarNamek();
        migrarExtrasNamek();
    }

    /**
     * Applies only to the earth state and only to the three listed addition ids. Each id gets an
     * "earth:<id>" mark even when the wish was already present, so a wish later removed from the
     * saved catalogue is never added back.
     */
    private void migrarDesejosNovos() throws SQLException {
        HashSet<String> done = new HashSet<>();
        for (var doc : store.load("dragon_wish_migration")) done.add(doc.id());
        // Iterates a snapshot because save writes back into states inside the loop.
        for (DragonCycle.State state : List.copyOf(states.values())) {
            if (!"earth".equals(state.config().id())) continue;
            List<DragonCycle.Wish> adicionar = new ArrayList<>();
            for (DragonCycle.Wish wish : DragonCycle.Config.additions()) {
                if (!wish.id().equals("clan_fury")
                        && !wish.id().equals("shenlong_hunt")
                        && !wish.id().equals("soul_keys")) {
                    continue;
                }
                String marca = state.config().id() + ":" + wish.id();
                if (done.contains(marca)) continue;
                if (state.config().wishes().stream().noneMatch(w -> w.id().equals(wish.id()))) {
                    adicionar.add(wish);
                }
                store.save("dragon_wish_migration", marca, new JsonPrimitive(true));
            }
            if (adicionar.isEmpty()) continue;
            var c = state.config();
            var fundidos = new ArrayList<>(c.wishes());
            fundidos.addAll(adicionar);
            // Rebuilds the config with every field unchanged except the merged wish list; the
            // state keeps its revision.
            var nova = new DragonCycle.Config(c.id(), c.dimension(), c.zone(), c.hour(),
                    c.dormancyMillis(), c.surgeMillis(), c.ritualMillis(), c.selectionMillis(),
                    c.ritualRadius(), c.scheduled(), c.playerShrines(), fundidos);
            save(new DragonCycle.State(state.id(), nova, state.phase(), state.started(),
                    state.dormantUntil(), state.lastScheduleDay(), state.balls(), state.ritual(),
                    state.grants(), state.revision()), "system", "wish_migration");
        }
    }

    private void registrarNamek() throws SQLException {
        if (!namekLigado()) return;
        DragonCycle.State state = states.get("namek");
        // A fresh namek state already carries the extras when they are enabled, so their mark is
        // written at once and migrarExtrasNamek leaves it alone.
        if (state == null) {
            save(DragonCycle.State.empty(DragonNamekExtras.filter(DragonCycle.Config.namek())),
                    "system", "initialize");
            if (DragonNamekExtras.enabled()) {
                store.save("dragon_wish_migration", DragonNamekExtras.STATE_MARK, new JsonPrimitive(true));
            }
            return;
        }
        HashSet<String> anexos = new HashSet<>();
        for (DragonCycle.Wish wish : DragonCycle.Config.namek().wishes()) anexos.add(wish.id());
        // Addition ids absent from namek's own catalogue are stripped from the saved namek wishes;
        // if "clan_fury" is an addition but not a namek wish, a saved namek "clan_fury" is
        // removed.
        HashSet<String> adicionaisComando = new HashSet<>();
        for (DragonCycle.Wish wish : DragonCycle.Config.additions()) {
            if (!anexos.contains(wish.id())) adicionaisComando.add(wish.id());
        }
        var atual = state.config();
        var fundidos = new ArrayList<DragonCycle.Wish>();
        for (DragonCycle.Wish wish : atual.wishes()) {
            if (!adicionaisComando.contains(wish.id())) fundidos.add(wish);
        }
        var already = new HashSet<String>();
        for (var doc : store.load("dragon_wish_migration")) already.add(doc.id());
        boolean mudou = false;
        // Missing base wishes are appended once each under a "namek:<id>" mark, which is written
        // even when nothing was added.
        for (DragonCycle.Wish wish : DragonCycle.Config.namekBase()) {
            String marca = "namek:" + wish.id();
            if (already.contains(marca)) continue;
            if (fundidos.stream().noneMatch(w -> w.id().equals(wish.id()))) {
                fundidos.add(wish);
                mudou = true;
            }
            store.save("dragon_wish_migration", marca, new JsonPrimitive(true));
        }
        String zeniMarca = "namek:zeni_v2";
        if (!already.contains(zeniMarca)) {
            // One-time reset of zeni-related parameters to the base catalogue values.
            Map<String, DragonCycle.Wish> base = new HashMap<>();
            for (DragonCycle.Wish wish : DragonCycle.Config.namekBase()) base.put(wish.id(), wish);
            // Only wishes also in the base catalogue are touched, and only params matching the key
            // patterns are reset. Saved {zeni_cost: 500, color: red} against base {zeni_cost: 800}
            // becomes {zeni_cost: 800, color: red}; resources and clan_age_hours reset only when
            // the base defines pool_zeni_min.
            for (int i = 0; i < fundidos.size(); i++) {
                DragonCycle.Wish atualWish = fundidos.get(i);
                DragonCycle.Wish padrao = base.get(atualWish.id());
                if (padrao == null) continue;
                var params = new HashMap<>(atualWish.params());
                boolean alterou = false;
                for (var campo : padrao.params().entrySet()) {
                    String k = campo.getKey();
                    boolean indenizacao = k.startsWith("zeni_") || k.startsWith("pool_zeni_")
                            || k.equals("member_cap") || k.equals("min_online") || k.endsWith("_zeni_pct")
                            || (k.equals("resources") && padrao.params().containsKey("pool_zeni_min"))
                            || (k.equals("clan_age_hours") && padrao.params().containsKey("pool_zeni_min"));
                    // A key absent from the saved params reads as null, so it is added with the
                    // base value.
                    if (indenizacao && !campo.getValue().equals(params.get(k))) {
                        params.put(k, campo.getValue());
                        alterou = true;
                    }
                }
                if (alterou) {
                    fundidos.set(i, new DragonCycle.Wish(atualWish.id(), atualWish.category(),
                            atualWish.effect(), atualWish.zeni(), atualWish.essences(),
                            atualWish.durationMillis(), atualWish.multiplier(), params));
                    mudou = true;
                }
            }
            store.save("dragon_wish_migration", zeniMarca, new JsonPrimitive(true));
        }
        // A shorter list from stripping still saves even when nothing was appended or reset, but
        // an empty list is never saved.
        if (!mudou && fundidos.size() == atual.wishes().size()) return;
        if (fundidos.isEmpty()) return;
        DragonCycle.Config novaConfig = new DragonCycle.Config(atual.id(), atual.dimension(),
                atual.zone(), atual.hour(), atual.dormancyMillis(), atual.surgeMillis(),
                atual.ritualMillis(), atual.selectionMillis(), atual.ritualRadius(), atual.scheduled(),
                atual.playerShrines(), fundidos);
        save(new DragonCycle.State(state.id(), novaConfig, state.phase(), state.started(),
                state.dormantUntil(), state.lastScheduleDay(), state.balls(), state.ritual(),
                state.grants(), state.revision()), "system", "namek_catalogue");
    }

    private void migrarExtrasNamek() throws SQLException {
        if (!namekLigado()) return;
        DragonCycle.State state = states.get("namek");
        if (state == null) return;
        // Disabled extras are filtered out and their mark deleted, so turning them back on merges
        // them again; enabled extras merge once and are then marked.
        boolean aplicado = false;
        for (var doc : store.load("dragon_wish_migration")) {
            if (doc.id().equals(DragonNamekExtras.STATE_MARK)) aplicado = true;
        }
        try {
            if (!DragonNamekExtras.enabled()) {
                DragonCycle.Config limpo = DragonNamekExtras.filter(state.config());
                // Identity comparison works because filter and withMissing return the same object
                // when nothing changes.
                if (limpo != state.config()) {
                    save(new DragonCycle.State(state.id(), limpo, state.phase(), state.started(),
                            state.dormantUntil(), state.lastScheduleDay(), state.balls(), state.ritual(),
                            state.grants(), state.revision()), "system", "namek_extras_off");
                }
                if (aplicado) store.delete("dragon_wish_migration", DragonNamekExtras.STATE_MARK);
                return;
            }
            if (aplicado) return;
            DragonCycle.Config fundido = DragonNamekExtras.withMissing(state.config());
            if (fundido != state.config()) {
                save(new DragonCycle.State(state.id(), fundido, state.phase(), state.started(),
                        state.dormantUntil(), state.lastScheduleDay(), state.balls(), state.ritual(),
                        state.grants(), state.revision()), "system", "namek_extras");
            }
            store.save("dragon_wish_migration", DragonNamekExtras.STATE_MARK, new JsonPrimitive(true));
        } catch (IllegalStateException | IllegalArgumentException e) {
            LoggerFactory.getLogger("ChampionsDragon").warn(
                    "Porunga 1.4.1 wishes not merged into the saved set; it keeps its catalogue", e);
        }
    }

    static boolean namekLigado() {
        // On by default; only "false" turns the namek world off.
        return !"false".equalsIgnoreCase(System.getProperty("championscore.dragon.namek", "true").trim());
    }

    public DragonCycle.State get(String dimension) { return states.get(dimension); }
    /**
     * get returns null for an unknown id; all returns a snapshot.
     */
    public List<DragonCycle.State> all() { return List.copyOf(states.values()); }

    public void save(DragonCycle.State state, String actor, String action) {
        // Validation runs before the transaction, and the cache is updated only after commit, so a
        // failed write leaves this call's state out of the cache.
        DragonCycle.validate(state);
        try {
            store.transaction(tx -> {
                tx.save("dragon_cycle", state.config().id(), gson.toJsonTree(state));
                JsonObject audit = new JsonObject();
                audit.addProperty("revision", state.revision());
                audit.addProperty("phase", state.phase().name());
                audit.add("custody", gson.toJsonTree(state.balls()));
                audit.add("ritual", gson.toJsonTree(state.ritual()));
                tx.audit(actor, "dragon." + action, state.id().toString(), audit.toString());
                return null;
            });
            states.put(state.config().id(), state);
            // The state is now persisted, so any pending staged timestamp no longer applies.
            stagedAt.remove(state.config().id());
        } catch (SQLException exception) {
            throw new IllegalStateException("dragon_persistence_failed", exception);
        }
    }

    /**
     * Maps a dimension to the time of its first unsaved stage.
     */
    private final Map<String, Long> stagedAt = new HashMap<>();

    public void stage(DragonCycle.State state) {
        DragonCycle.validate(state);
        states.put(state.config().id(), state);
        // putIfAbsent keeps the earliest time, so repeated stages cannot push the flush deadline
        // back.
        stagedAt.putIfAbsent(state.config().id(), System.currentTimeMillis());
    }

    public boolean stagedOlderThan(String dimension, long now, long graceMillis) {
        Long since = stagedAt.get(dimension);
        // False when nothing is staged; staged at 1000 with a 5000 grace, it becomes true at now
        // 6000.
        return since != null && now - since >= graceMillis;
    }

    public void flushStaged(String actor, String action) {
        // Iterates a copy because save removes entries from stagedAt. An exception from save stops
        // the loop, leaving later dimensions staged while earlier ones stay saved and cleared.
        for (String dimension : List.copyOf(stagedAt.keySet())) {
            DragonCycle.State state = states.get(dimension);
            if (state == null) { stagedAt.remove(dimension); continue; }
            save(state, actor, action);
        }
    }
}
