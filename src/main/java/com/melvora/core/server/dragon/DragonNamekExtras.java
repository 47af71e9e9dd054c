/*
 * Manages an optional group of extra wishes for the "namek" config, switched on unless a system
 * property reads "false". withMissing appends absent extras up to a 32-wish cap, filter strips
 * them when disabled, and missing lists the absent ids. A second path works on the stored
 * "dragon_config" entry and a version mark in "dragon_defaults": writeStaged backs up and replaces
 * a stored config that lacks extras, and mergeStaged merges extras into a seed until the mark
 * reaches VERSION. Methods that change a config return the same object when nothing changes, which
 * lets callers compare by identity.
 */
package com.melvora.core.server.dragon;

import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;

public final class DragonNamekExtras {
    public static final String SET = "namek";
    public static final String PROPERTY = "championscore.dragon.namek_extras";
    public static final int VERSION = 1;
    /**
     * STATE_MARK is the document id used in "dragon_wish_migration"; STAGED_MARK is the id in
     * "dragon_defaults".
     */
    public static final String STATE_MARK = SET + ":extras_v" + VERSION;
    public static final String STAGED_MARK = "namek_extras";

    /**
     * Upper bound on a config's wish count after merging extras.
     */
    private static final int CAP = 32;

    private DragonNamekExtras() { }

    public static boolean enabled() {
        return !"false".equalsIgnoreCase(System.getProperty(PROPERTY, "true").trim());
    }

    public static Set<String> ids() {
        Set<String> out = new LinkedHashSet<>();
        for (DragonCycle.Wish wish : DragonCycle.Config.namekExtras()) out.add(wish.id());
        return Set.copyOf(out);
    }

    static DragonCycle.Config with(DragonCycle.Config config, List<DragonCycle.Wish> wishes) {
        return new DragonCycle.Config(config.id(), config.dimension(), config.zone(), config.hour(),
                config.dormancyMillis(), config.surgeMillis(), config.ritualMillis(),
                config.selectionMillis(), config.ritualRadius(), config.scheduled(),
                config.playerShrines(), wishes);
    }

    /**
     * Extras already present by id are skipped, and merging stops once the list reaches CAP: 30
     * wishes with four extras missing gains only two.
     */
    public static DragonCycle.Config withMissing(DragonCycle.Config config) {
        List<DragonCycle.Wish> wishes = new ArrayList<>(config.wishes());
        boolean changed = false;
        for (DragonCycle.Wish wish : DragonCycle.Config.namekExtras()) {
            if (wishes.stream().anyMatch(existing -> existing.id().equals(wish.id()))) continue;
            if (wishes.size() >= CAP) break;
            wishes.add(wish);
            changed = true;
        }
        return changed ? with(config, wishes) : config;
    }

    public static List<String> missing(DragonCycle.Config config) {
        Set<String> present = new HashSet<>();
        for (DragonCycle.Wish wish : config.wishes()) present.add(wish.id());
        List<String> absent = new ArrayList<>();
        for (DragonCycle.Wish wish : DragonCycle.Config.namekExtras()) {
            if (!present.contains(wish.id())) absent.add(wish.id());
        }
        return absent;
    }

    public static DragonCycle.Config filter(DragonCycle.Config config) {
        // A no-op while extras are enabled, for a null config or for any other config id.
        if (config == null || enabled() || !SET.equals(config.id())) return config;
        Set<String> keep = ids();
        List<DragonCycle.Wish> wishes = new ArrayList<>();
        for (DragonCycle.Wish wish : config.wishes()) {
            if (!keep.contains(wish.id())) wishes.add(wish);
        }
        // Returns the original when nothing was removed or when removal would leave no wishes.
        if (wishes.size() == config.wishes().size() || wishes.isEmpty()) return config;
        return with(config, wishes);
    }

    public static int stagedApplied(SqliteStore store) throws SQLException {
        // Zero when no mark exists; the last matching document's payload otherwise.
        int applied = 0;
        for (var doc : store.load("dragon_defaults")) {
            if (doc.id().equals(STAGED_MARK)) applied = doc.payload().getAsInt();
        }
        return applied;
    }

    public static void markStaged(SqliteStore store) throws SQLException {
        if (enabled()) store.save("dragon_defaults", STAGED_MARK, new JsonPrimitive(VERSION));
    }

    public static String writeStaged(SqliteStore store, DragonCycle.Config config) {
        if (config == null || !enabled() || !SET.equals(config.id())) return "nothing_to_write";
        try {
            JsonElement file = store.loadOne("dragon_config", SET);
            // True when a stored config lacks at least one extra.
            boolean short_ = file != null && !missing(new Gson()
                    .fromJson(file, DragonCycle.Config.class)).isEmpty();
            boolean applied = stagedApplied(store) >= VERSION;
            // With no stored config, or a complete one already marked, nothing is written; a
            // complete but unmarked config only gets the mark.
            if (!short_ && (file == null || applied)) return "nothing_to_write";
            if (short_) {
                // The old entry is kept under a timestamped id before being overwritten with the
                // given config.
                store.save("dragon_config_backup", SET + "-" + System.currentTimeMillis(), file);
                store.save("dragon_config", SET, new Gson().toJsonTree(config));
            }
            markStaged(store);
            return "success";
        } catch (Exception exception) {
            return "persistence_failed";
        }
    }

    public static DragonCycle.Config mergeStaged(SqliteStore store, DragonCycle.Config seed)
            throws SQLException {
        if (!enabled() || seed == null || !SET.equals(seed.id())) return seed;
        // Once the stored mark reaches VERSION the seed is returned untouched.
        if (stagedApplied(store) >= VERSION) return seed;
        // A merge that throws is logged and the unmerged seed is returned.
        try { return withMissing(seed); } catch (RuntimeException invalid) {
            LoggerFactory.getLogger("ChampionsDragon")
                    .warn("Porunga extras not merged into the staged config", invalid);
            return seed;
        }
    }
}
