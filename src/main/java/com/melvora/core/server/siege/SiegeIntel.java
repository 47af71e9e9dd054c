/*
 * Tracks which enemy base cores each clan has discovered, and decides whether a clan may target a
 * core when scouting is required. tick scans players every CHECK_TICKS. Time spent inside a core's
 * radius, or with a clear view of it within sight range, is banked in per-player streaks, and
 * crossing siegeScoutDwellTicks calls discover; touchedProtection calls discover immediately.
 * discover saves the clan's whole set to the store before notifying the scout, online clanmates
 * and the listener. load rebuilds the in-memory intel from the store, and prune periodically
 * removes clans and cores that no longer resolve.
 */
package com.melvora.core.server.siege;

import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.api.model.CoreLevelDefinition;
import com.melvora.core.server.CoreConfiguration;
import com.melvora.core.server.Diagnostics;
import com.melvora.core.server.clan.ClanService;
import com.melvora.core.server.core.BaseCoreService;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * How an attacker earns the right to assault: by <em>finding</em> a base. When
 * scouting is required, an attacking clan may only target cores it has
 * discovered — by walking into the defended sphere, or loitering just outside
 * within scouting sight. Discovered intel is shared with the whole attacking
 * clan and kept until the clan or the core disappears.
 *
 * <p>Outside the sphere, discovery is modelled as direct line of sight to the
 * core within {@code siegeScoutSightRange}. Nothing can be found through
 * terrain.
 */
public final class SiegeIntel {
    /**
     * Store collection name; each document in it is one attacking clan, keyed by the clan id
     * string, holding that clan's discovered core ids.
     */
    private static final String DOC = "siege_intel";

    /** Scan cadence. Streaks survive short gaps between scans. */
    private static final int CHECK_TICKS = 10;
    /**
     * 30 ticks: a streak last banked at tick 100 still continues at a scan on tick 130, but
     * restarts from zero if the next scan lands on tick 140.
     */
    private static final int STREAK_GAP_TICKS = CHECK_TICKS * 3;

    /** Notified once, on first discovery of a base by its attacking clan. */
    @FunctionalInterface
    public interface Listener {
        void discovered(ServerPlayer scout, UUID attackerClan, BaseCoreService.BaseCore core);
    }

    /**
     * ticks is the dwell banked so far, in game ticks; lastTick is the scan tick that last added
     * to it.
     */
    private record Streak(int ticks, long lastTick) {
    }

    private final MinecraftServer server;
    private final SqliteStore store;
    private final CoreConfiguration config;
    private final ClanService clans;
    private final BaseCoreService cores;

    /** attacker clan -> discovered cores. A clan's intel outlives its members. */
    private final Map<UUID, Set<UUID>> known = new ConcurrentHashMap<>();
    /**
     * Player key -> core id -> streak, kept per scout rather than per clan, so two clanmates
     * watching the same core do not pool their dwell time.
     */
    private final Map<UUID, Map<UUID, Streak>> streaks = new HashMap<>();

    /**
     * No-op default so discover can call the listener without a null check.
     */
    private Listener listener = (scout, clan, core) -> {
    };
    /** A hidden clan's base cannot be discovered. */
    private Predicate<UUID> hidden = clan -> false;

    public SiegeIntel(MinecraftServer server, SqliteStore store, CoreConfiguration config,
                      ClanService clans, BaseCoreService cores) {
        this.server = server;
        this.store = store;
        this.config = config;
        this.clans = clans;
        this.cores = cores;
    }

    /**
     * Passing null restores the no-op listener.
     */
    public void onDiscovered(Listener value) {
        this.listener = value == null ? (scout, clan, core) -> {
        } : value;
    }

    /**
     * Passing null makes no clan hidden.
     */
    public void hideClans(Predicate<UUID> value) {
        this.hidden = value == null ? clan -> false : value;
    }

    /**
     * Both maps are cleared first, so a repeat call replaces state instead of merging with it. A
     * record whose id or "cores" array fails to parse is skipped with a message, while a database
     * failure aborts the whole load.
     */
    public void load() {
        known.clear();
        streaks.clear();
        try {
            for (SqliteStore.Document doc : store.load(DOC)) {
                try {
                    UUID clan = UUID.fromString(doc.id());
                    // Same concurrent set type that discover creates, so prune and later additions
                    // behave the same on loaded and new entries.
                    Set<UUID> cores = ConcurrentHashMap.newKeySet();
                    for (JsonElement el : doc.payload().getAsJsonObject().getAsJsonArray("cores")) {
                        cores.add(UUID.fromString(el.getAsString()));
                    }
                    known.put(clan, cores);
                } catch (RuntimeException e) {
                    System.err.println("[ChampionsCore] Ignoring invalid siege intel record: " + doc.id());
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not load siege intel", e);
        }
    }

    // ---- queries ----------------------------------------------------------

    public boolean required() {
        return config.siegeRequireScouting;
    }

    /**
     * A null clan or null core id yields false.
     */
    public boolean hasSeen(UUID attackerClan, UUID coreId) {
        Set<UUID> seen = attackerClan == null ? null : known.get(attackerClan);
        return seen != null && coreId != null && seen.contains(coreId);
    }

    /** True when {@code attackerClan} may target or attack {@code coreId}. */
    public boolean knows(UUID attackerClan, UUID coreId) {
        // With scouting turned off this is true for every pair, including a null clan.
        return !required() || hasSeen(attackerClan, coreId);
    }

    /** Discovered core ids for a clan (empty when none). */
    public Set<UUID> knownBy(UUID attackerClan) {
        Set<UUID> seen = attackerClan == null ? null : known.get(attackerClan);
        // Returns a copy, so callers see a fixed set that later discoveries or pruning do not
        // change.
        return seen == null ? Set.of() : Set.copyOf(seen);
    }

    /**
     * Clears only this player's dwell progress; the clan's discovered cores are kept.
     */
    public void forget(UUID playerId) {
        if (playerId != null) {
            streaks.remove(playerId);
        }
    }

    // ---- observation ------------------------------------------------------

    public void tick(long now) {
        // Scans run only on ticks divisible by 10.
        if (now % CHECK_TICKS != 0) {
            return;
        }
        // 1200 is a multiple of 10, so pruning happens on every 120th scan.
        if (now % 1200 == 0) {
            prune();
        }
        Collection<BaseCoreService.BaseCore> live = cores.live();
        // With no live cores nothing can be observed, so all partial progress is dropped.
        if (live.isEmpty()) {
            streaks.clear();
            return;
        }
        double sight = config.siegeScoutSightRange;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Removing the streak means an ineligible or clanless player starts from zero when
            // they next qualify.
            if (!eligibleScout(player)) {
                streaks.remove(player.m_20148_());
                continue;
            }
            UUID clanId = clans.clanOf(player.m_20148_());
            if (clanId == null) {
                streaks.remove(player.m_20148_());
                continue;
            }
            String dimension = player.m_9236_().m_46472_().m_135782_().toString();
            for (BaseCoreService.BaseCore core : live) {
                // Own-clan cores, cores without a position or in another dimension, and
                // already-known cores are skipped before any distance math or ray cast.
                if (clanId.equals(core.clanId) || core.position == null
                        || !dimension.equals(core.dimension)
                        || hasSeen(clanId, core.id)) {
                    continue;
                }
                // A core whose level has no definition cannot be discovered by scanning.
                CoreLevelDefinition levelDef = config.level(core.level);
                if (levelDef == null) {
                    continue;
                }
                int radius = levelDef.radius();
                Vec3 center = Vec3.m_82512_(core.position);
                double distanceSq = player.m_20182_().m_82557_(center);
                // Cheap prefilter on the larger reach; with radius 32 and sight 48 anything beyond
                // 48 blocks (squared 2304) is skipped.
                if (distanceSq > Math.max(radius, sight) * Math.max(radius, sight)) {
                    continue;
                }
                // Same example: inside 32 blocks (squared 1024) counts without any sight check.
                boolean within = distanceSq <= (double) radius * radius;
                // Outside the radius, the eye position must be within sight range and the ray must
                // be clear; a sight of 0 leaves only the radius as a way to discover.
                boolean shell = !within && sight > 0
                        && player.m_146892_().m_82557_(center) <= sight * sight
                        && lineOfSight(player, core.position, center);
                if (!within && !shell) {
                    continue;
                }
                observe(player, clanId, core, now);
            }
        }
        // Expire streaks of scouts that walked away, and drop empty maps.
        streaks.values().forEach(m -> m.values().removeIf(s -> now - s.lastTick() > STREAK_GAP_TICKS));
        // Removes players whose streaks all expired so the outer map does not grow.
        streaks.values().removeIf(Map::isEmpty);
    }

    /** A player touched protection at {@code pos}; discovers the base containing it. */
    public void touchedProtection(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !eligibleScout(player)) {
            return;
        }
        UUID clanId = clans.clanOf(player.m_20148_());
        if (clanId == null) {
            return;
        }
        BaseCoreService.BaseCore core = cores.findContaining(
                player.m_9236_().m_46472_().m_135782_().toString(),
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        // Touching your own clan's base, or one already known, does nothing.
        if (core != null && !clanId.equals(core.clanId) && !hasSeen(clanId, core.id)) {
            discover(player, clanId, core);
        }
    }

    private boolean eligibleScout(ServerPlayer player) {
        // Excludes creative-mode players, along with the two other player checks.
        return player.m_6084_()
                && !player.m_5833_()
                && player.f_8941_.m_9290_() != GameType.CREATIVE;
    }

    /** Banks dwell time; {@code discover} fires once the threshold is crossed. */
    private void observe(ServerPlayer player, UUID clanId, BaseCoreService.BaseCore core, long now) {
        // With siegeScoutDwellTicks 40, consecutive scans bank 10, 20, 30, then reach 40 and
        // discover on the fourth; a threshold of 10 or less discovers on the first scan.
        Map<UUID, Streak> perScout = streaks.computeIfAbsent(player.m_20148_(), id -> new HashMap<>());
        Streak streak = perScout.get(core.id);
        // A gap longer than STREAK_GAP_TICKS since the last bank restarts the count.
        int ticks = (streak != null && now - streak.lastTick() <= STREAK_GAP_TICKS) ? streak.ticks() : 0;
        ticks += CHECK_TICKS;
        if (ticks < config.siegeScoutDwellTicks) {
            perScout.put(core.id, new Streak(ticks, now));
            return;
        }
        // The streak is cleared even if discover declines, so a hidden base needs another full
        // dwell before it is retried.
        perScout.remove(core.id);
        discover(player, clanId, core);
    }

    /** Unobstructed view of the shell: nothing breaks the ray to the core. */
    private static boolean lineOfSight(ServerPlayer player, BlockPos core, Vec3 center) {
        if (!player.m_9236_().m_46805_(core)) {
            return false;
        }
        // Ray from the player's eye to the core block's centre, using visual block shapes and
        // ignoring fluids.
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                player.m_146892_(), center,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
        // The view counts as clear when nothing is hit or the first block hit is the core block
        // itself.
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82425_().equals(core);
    }

    private void discover(ServerPlayer scout, UUID clanId, BaseCoreService.BaseCore core) {
        // Hidden owners produce no intel, message or listener call.
        if (hidden.test(core.clanId)) {
            return;
        }
        Set<UUID> cores = known.computeIfAbsent(clanId, id -> ConcurrentHashMap.newKeySet());
        // A duplicate add means another path already recorded it, so nothing is repeated.
        if (!cores.add(core.id)) {
            return;
        }
        try {
            // Saving comes before any announcement; on failure the id is taken back out so memory
            // matches the store and a later scan can retry.
            save(clanId, cores);
        } catch (RuntimeException | SQLException e) {
            cores.remove(core.id);
            Diagnostics.transition("SIEGE", "intel_persist_failed cause="
                    + e.getClass().getSimpleName());
            return;
        }
        Diagnostics.transition("SIEGE", "intel_discovered clan=" + clanId
                + " core=" + core.id + " scout=" + scout.m_20148_());
        ClanSnapshot owner = clans.snapshot(core.clanId);
        // Falls back to "?" when the owner clan has no snapshot.
        String ownerName = owner == null ? "?" : "[" + owner.tag() + "] " + owner.name();
        scout.m_5661_(Component.m_237110_("championscore.siege.intel_found", ownerName)
                .m_130940_(ChatFormatting.GOLD), true);
        Component shared = Component.m_237110_("championscore.siege.intel_shared",
                scout.m_36316_().getName(), ownerName).m_130940_(ChatFormatting.GRAY);
        // Offline members resolve to null and are skipped; the scout got the action-bar message
        // instead.
        for (UUID memberId : clans.memberIds(clanId)) {
            ServerPlayer member = server.m_6846_().m_11259_(memberId);
            if (member != null && member != scout) {
                member.m_213846_(shared);
            }
        }
        try {
            // A failing listener is logged only, so the discovery stays recorded and announced.
            listener.discovered(scout, clanId, core);
        } catch (RuntimeException e) {
            Diagnostics.transition("SIEGE", "intel_listener_failed=" + e.getClass().getSimpleName());
        }
    }

    // ---- persistence housekeeping ----------------------------------------

    private void prune() {
        // A clan with no snapshot is dropped from memory and the store, with delete failures
        // ignored; otherwise cores that find no longer resolves are removed and the set is saved
        // again, and a failed save is ignored.
        for (Map.Entry<UUID, Set<UUID>> entry : known.entrySet()) {
            UUID clanId = entry.getKey();
            if (clans.snapshot(clanId) == null) {
                known.remove(clanId);
                try {
                    store.delete(DOC, clanId.toString());
                } catch (SQLException ignored) {
                }
                continue;
            }
            Set<UUID> cores = entry.getValue();
            // Drop intel for cores that no longer exist anywhere.
            if (cores.removeIf(coreId -> this.cores.find(coreId) == null)) {
                try {
                    save(clanId, cores);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Overwrites the clan's whole record with {"cores": [...]} built from a copy of the set.
     */
    private void save(UUID clanId, Set<UUID> cores) throws SQLException {
        JsonObject payload = new JsonObject();
        JsonArray array = new JsonArray();
        new LinkedHashSet<>(cores).forEach(id -> array.add(id.toString()));
        payload.add("cores", array);
        store.save(DOC, clanId.toString(), payload);
    }
}
