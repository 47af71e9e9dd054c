package com.melvora.core.server.dragon;

import com.melvora.core.api.ChampionsAdminApi;
import com.melvora.core.api.ChampionsDragonApi;
import com.melvora.core.api.ChampionsDragonShowApi;
import com.melvora.core.api.ChampionsWaypointApi;
import com.melvora.core.api.waypoint.Waypoint;
import com.melvora.core.api.waypoint.WaypointOptions;
import com.melvora.core.api.waypoint.WaypointPresentation;
import com.melvora.core.common.block.DragonAltarBlock;
import com.melvora.core.common.blockentity.DragonAltarBlockEntity;
import com.melvora.core.common.blockentity.DragonPedestalBlockEntity;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.LoggerFactory;

/** Server-authoritative service for the dragon ball cycles of every configured set. */
public final class DragonCycleService {
    /**
     * Key of the compound stored in each ball item's tag; item() writes cycle, token, star and set
     * under it, and every identity check (tagged, ball, belongsTo, validGroundBall) reads from
     * this key, so renaming it orphans every ball already in the world.
     */
    public static final String TAG = "ChampionsDragonBall";
    private final ChampionsCoreServer core;
    private final SqliteStore store;
    /**
     * Built over the same store as the other tables; states are replaced rather than mutated, so
     * code that saved a state re-reads it with repo.get before the next step.
     */
    private final DragonCycleRepository repo;
    /**
     * Main shrine per set id, loaded from the dragon_shrine table and replaced by setShrine; it is
     * the recovery target, the last fallback of releasePosition and safePosition, and the anchor
     * the search keeps ball spots more than 256 blocks away from.
     */
    private final Map<String, DragonCycle.Position> shrines = new HashMap<>();
    /** Additional shrines, such as altar blocks, registered for a set. */
    public record Shrine(String id, String set, DragonCycle.Position position, UUID owner) {}
    /**
     * Keyed by shrine id (altars use altarShrineId); registerShrine caps it at 256 entries, and
     * every change is written to dragon_registered_shrine before the map is touched.
     */
    private final Map<String, Shrine> additionalShrines = new HashMap<>();
    /**
     * One entry per set from prepare until the cycle starts, the search is exhausted, the border
     * is too small or the cycle is cancelled; while present, prepare answers cycle_not_ready.
     */
    private final Map<String, Search> searches = new HashMap<>();
    /**
     * State ids whose wish selection menu was opened, so the per-set pass opens it once; entries
     * are dropped whenever a ritual starts, is interrupted or is cancelled, letting the next
     * ritual open it again.
     */
    private final Set<UUID> opened = new HashSet<>();
    /**
     * Set ids whose sphere provider failed, plus keys of the form border:set:star for balls
     * outside the border; membership only stops the same error from being logged on every pass.
     */
    private final Set<String> unavailableAssets = new HashSet<>();
    /**
     * Last container position each player opened, keyed by player UUID; menuAllowed and
     * menuChanged bind chest menus to this one block.
     */
    private final Map<UUID, DragonCycle.Position> containers = new HashMap<>();
    /**
     * Staged config overrides per set: schedule and restMillis read them directly, while the cycle
     * state takes them only when prepare freezes them into a new state.
     */
    private final Map<String, DragonCycle.Config> configurations = new HashMap<>();
    /**
     * Wait radius overrides per set, loaded from dragon_wait_radius; waitRadius never lets them go
     * below the config's ritual radius.
     */
    private final Map<String, Double> waitRadii = new HashMap<>();
    /** Wish choices per ritual and set. Default 1; Namek 2. */
    private final Map<String, Integer> wishSlots = new HashMap<>();
    /** Operator overrides of message text per key and locale. */
    private final Map<String, Map<String, String>> configuredMessages = new HashMap<>();
    /**
     * Cleared when boot loading fails or tick meets a fatal persistence failure; nothing here sets
     * it back to true, so cycles stay paused until the service is rebuilt.
     */
    private boolean healthy = true;
    /**
     * Set once by stopping(); from then on tickInternal, release, refuseTravel and cancel do
     * nothing or refuse.
     */
    private boolean stopping;
    /** Boot timestamp: a scheduled hour that passed before boot never starts a cycle. */
    private final long bootedAt = System.currentTimeMillis();
    /**
     * Assigned inside the constructor's try block after repo.load, so a failure before that point
     * leaves it null; tickInternal checks it before ticking.
     */
    private DragonTreasures treasures;

    /** Ticks a search waits for its chunk ticket before dropping the candidate. */
    private static final long SEARCH_CHUNK_TIMEOUT_TICKS = 600L;

    /**
     * Progress of one position search, advanced by prepareTick one probe at a time: positions
     * holds accepted spots, attempts and sinceFound feed the exhaustion and spacing rules,
     * candidate is the column waiting for its chunk, ticket holds that chunk, and warnedAt stays 0
     * until the fall warning is broadcast.
     */
    private static final class Search {
        String actor = "system";
        List<DragonCycle.Position> positions = new ArrayList<>();
        int attempts;
        int sinceFound;
        BlockPos candidate;
        long warnedAt;
        DragonChunkTicket ticket;

        /**
         * Safe to call repeatedly: the ticket is nulled after release, so later calls from
         * stopping, cancel or exhaustion do nothing.
         */
        void release() {
            if (ticket != null) {
                ticket.release();
                ticket = null;
            }
        }
    }
    /** Fall effect end per set: until then the balls are not materialized and send no signals. */
    private final Map<String, Long> fallUntil = new HashMap<>();
    /**
     * Attempt budget handed to DragonCustodyRules.exhausted and spacing; every probe issued by
     * prepareTick counts as one attempt, even when its chunk times out.
     */
    private static final int SEARCH_MAX_ATTEMPTS = 200;
    /** Fall warning window in milliseconds; 0 disables it. Default 60 seconds, max 10 minutes. */
    static long fallWarnMillis() {
        // Seconds from the property, clamped, then scaled: "900" becomes 600 s and returns 600000;
        // "0" returns 0, which prepareTick treats as no warning; "abc" falls back to 60000.
        return propSeconds("championscore.dragon.fallWarnSeconds", 60L, 0L, 600L) * 1000L;
    }
    /** Fall duration in milliseconds after the balls are placed (3-60 seconds, default 12). */
    static long fallMillis() {
        // Example: a property of "2" clamps up to 3 s and returns 3000; an absent property gives
        // 12000, the span during which materialize and the radar treat the set as falling.
        return propSeconds("championscore.dragon.fallSeconds", 12L, 3L, 60L) * 1000L;
    }
    /** Whether balls inside containers glow for nearby players (on by default). */
    static boolean containerGlow() {
        // Only the exact word false (trimmed, any case) turns the glow off; values such as "no" or
        // "0" keep it on.
        return !"false".equalsIgnoreCase(System.getProperty("championscore.dragon.containerGlow", "true").trim());
    }
    /**
     * A parsable value is clamped into [min, max], so "-5" with min 3 gives 3; a blank, absent or
     * unparsable value returns the default unclamped.
     */
    private static long propSeconds(String key, long defaultSeconds, long min, long max) {
        try {
            String raw = System.getProperty(key);
            if (raw == null || raw.isBlank()) return defaultSeconds;
            return Math.max(min, Math.min(max, Long.parseLong(raw.trim())));
        } catch (NumberFormatException ignored) {
            return defaultSeconds;
        }
    }
    /** True while the fall effect of the set plays. */
    public boolean falling(String cycle, long nowMillis) {
        // Purely time based: fallUntil entries are never removed and are not persisted, so a set
        // with no cycle started since boot, or a past end time, reads as not falling.
        Long until = fallUntil.get(cycle);
        return until != null && nowMillis < until;
    }
    /** Shrine position per cycle (same value used by recover). */
    public DragonCycle.Position shrine(String cycle) { return shrines.get(cycle); }
    /** Player name for a UUID text, from the online list or the profile cache. */
    public String playerName(String uuidText) {
        // Any runtime failure, including a text that is not a UUID, yields "?"; a player found
        // neither online nor in the profile cache is shown as the first 8 characters of the given
        // text.
        try {
            UUID id = UUID.fromString(uuidText);
            ServerPlayer online = core.server().m_6846_().m_11259_(id);
            if (online != null) return online.m_36316_().getName();
            GameProfileCache cache = core.server().m_129927_();
            GameProfile profile = cache == null ? null : cache.m_11002_(id).orElse(null);
            return profile == null ? uuidText.substring(0, 8) : profile.getName();
        } catch (RuntimeException ignored) {
            return "?";
        }
    }
    /** Remaining rest time in milliseconds; 0 when not dormant or not scheduled (manual cycle). */
    public long restMillis(DragonCycle.State state, long now) {
        // Only a dormant, scheduled set has a rest time; every other phase, and manual cycles,
        // report 0 so the radar views show no countdown.
        if (state.phase() != DragonCycle.Phase.DORMANT) return 0L;
        // The staged override wins over the state's frozen config, so an operator hour change
        // shows in the countdown before the next prepare.
        DragonCycle.Config c = configurations.getOrDefault(state.config().id(), state.config());
        if (!c.scheduled()) return 0L;
        ZoneId zone = ZoneId.of(c.zone());
        // Counting from the later of now and dormantUntil means the next scheduled hour is never
        // placed before dormancy ends.
        ZonedDateTime noon =
                Instant.ofEpochMilli(Math.max(now, state.dormantUntil())).atZone(zone);
        ZonedDateTime next = noon.toLocalDate().atTime(c.hour(), 0).atZone(zone);
        // Example with hour 12: at 10:00 local with dormancy over, next is 12:00 the same day and
        // the result is 7200000; at 13:00 it moves to 12:00 the next day, 23 hours away; exactly
        // 12:00 also moves a day because the check is not-after.
        if (!next.toInstant().isAfter(noon.toInstant())) next = next.plusDays(1);
        return Math.max(0L, next.toInstant().toEpochMilli() - now);
    }

    /** Active visual/audio show, or null when the optional add-on is not installed. */
    private ChampionsDragonShowApi.Show show() {
        return ChampionsDragonShowApi.show();
    }

    /**
     * Cosmetic Dragon phases must never interrupt gameplay. Run external visual hooks behind an
     * isolation boundary and keep the authoritative cycle on its normal deterministic timeline.
     */
    private void showSafely(String operation, Runnable action) {
        // Only RuntimeException is absorbed and logged with the operation name; the authoritative
        // state has already been saved by the caller, so a show failure costs only the visual.
        try {
            action.run();
        } catch (RuntimeException failure) {
            LoggerFactory.getLogger("ChampionsDragon")
                    .warn("Dragon show '{}' failed", operation, failure);
        }
    }

    /** Snaps a ball position to the centre of its 48-block cell for the fall effect. */
    static DragonCycle.Position fallSpot(DragonCycle.Position ball) {
        // Example: x 100 gives floorDiv 2, so 96 + 24 = 120; x -5 gives floorDiv -1, so -48 + 24 =
        // -24. Using floorDiv keeps negative coordinates in the cell below zero instead of
        // rounding toward it; y and dimension are unchanged.
        int cell = 48;
        int x = Math.floorDiv(ball.x(), cell) * cell + cell / 2;
        int z = Math.floorDiv(ball.z(), cell) * cell + cell / 2;
        return new DragonCycle.Position(ball.dimension(), x, ball.y(), z);
    }

    /** A ball may rest here: dry floor that passes the block check and two clear (or plant-only) cells above. */
    public static boolean groundOk(ServerLevel level, BlockPos pos) {
        // Checks run in order and stop at the first failure: the floor cell must hold no fluid and
        // pass the block check, then pos and the cell above it must each be empty or a removable
        // plant.
        BlockPos floor = pos.m_7495_();
        if (!level.m_6425_(floor).m_76178_()) return false;
        if (!level.m_8055_(floor).m_60804_(level, floor)) return false;
        if (!clearOrPlant(level, pos)) return false;
        return clearOrPlant(level, pos.m_7494_());
    }

    /** A candidate cell either exists cleanly or contains a plant that may be cleared. */
    static boolean clearOrPlant(ServerLevel level, BlockPos pos) {
        // Either condition is enough; a plant here is later removed without drops by materialize
        // before the ball entity is spawned.
        return level.m_46859_(pos) || plant(level, pos);
    }

    /** Only collision-free bushes and tagged plants count; two excluded block tags never do. */
    public static boolean plant(ServerLevel level, BlockPos pos) {
        // The state must fail m_60795_ and hold no fluid, carry neither excluded tag and have an
        // empty shape from m_60812_; only then does a BushBlock or the f_278411_ tag make it a
        // plant.
        BlockState s = level.m_8055_(pos);
        if (s.m_60795_() || !s.m_60819_().m_76178_()) return false;
        if (s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13104_)) return false;
        if (!s.m_60812_(level, pos).m_83281_()) return false;
        return s.m_60734_() instanceof BushBlock
                || s.m_204336_(BlockTags.f_278411_);
    }
    /** Sets whose last search found no room for the seven balls (time of the warning). */
    private final Map<String, Long> noRoom = new ConcurrentHashMap<>();

    /**
     * tickInternal runs its sweep when the server tick count modulo 20 equals this value, for
     * example on ticks 13, 33 and 53, so the sweep runs once per 20 ticks.
     */
    private static final int TICK_PHASE = 13;
    /**
     * Carried-position updates are staged in the repository and written once the staged copy is
     * older than 30 s, both in reconcilePlayers and at the end of each per-set pass.
     */
    private static final long CARRIED_POSITION_SAVE_MILLIS = 30_000L;
    /** Maximum interval between radar refreshes of an unchanged signal set. */
    private static final long RADAR_REFRESH_MILLIS = 5_000L;

    /**
     * A null set lists every set with a pending warning; the result is sorted by set id and
     * unmodifiable.
     */
    public java.util.List<String> noRoom(String set) {
        return noRoom.keySet().stream().filter(key -> set == null || key.equals(set)).sorted().toList();
    }

    /**
     * The time is recorded first so the listing shows the set even if no operator is online; only
     * players passing m_20310_(2) receive the red message.
     */
    private void noRoomWarning(String set) {
        this.noRoom.put(set, System.currentTimeMillis());
        for (ServerPlayer online : core.server().m_6846_().m_11314_()) {
            if (online.m_20310_(2)) {
                online.m_213846_(ChampionsDragonApi.message(
                        online, "championscore.dragon.no_room_admin", set).m_6881_().m_130940_(ChatFormatting.RED));
            }
        }
    }
    /** Radar snapshot already sent per player: unchanged signals are not resent every pass. */
    private final Map<ServerPlayer, RadarSent> radarSent = new WeakHashMap<>();

    /** Keep-alive interval for the ritual presentation. */
    private static final long PRESENTATION_KEEPALIVE_MILLIS = 1500L;
    /** Last presentation refresh per set. */
    private final Map<String, Long> presentationSent = new HashMap<>();
    /**
     * Version written to the dragon_defaults row by mergeDefaultWishes; a stored value below it
     * makes the merge run again at the next boot.
     */
    private static final int DEFAULT_WISHES_VERSION = 3;

    /** Last radar signals and show views sent to a player. */
    private record RadarSent(Map<String, List<DragonCycle.Position>> sets,
                             Map<String, ChampionsDragonShowApi.View> views, long at) {}
    /** Real-time presentation is on unless the shenlong or shared property is "false". */
    static boolean realTimePresentation() {
        // The set-specific property wins when not blank: shenlong "true" with shared "false" keeps
        // real time on; shenlong absent with shared "false" turns it off; both absent keeps it on.
        String shenlong = System.getProperty("dragonminez.champions.cutsceneRealTime.shenlong");
        String shared = System.getProperty("dragonminez.champions.cutsceneRealTime");
        String raw = shenlong == null || shenlong.isBlank() ? shared : shenlong;
        return raw == null || raw.isBlank() || !"false".equalsIgnoreCase(raw.trim());
    }

    /**
     * Re-sends presentation to every online player near the shrine at bounded cadence,
     * keeping the UI alive across ritual phases.
     */
    private void presentationKeepAlive(long now) {
        // Without an integration there is nobody to present to, so nothing is sent and no cadence
        // entry is touched.
        ChampionsDragonApi.Integration externalShow = ChampionsDragonApi.integration();
        if (externalShow == null) return;
        for (DragonCycle.State state : this.repo.all()) {
            // Re-reads the current state so a ritual ended earlier in this tick drops its cadence
            // entry instead of receiving one more keep-alive.
            DragonCycle.State current = this.repo.get(state.config().id());
            if (current == null || current.ritual() == null) {
                presentationSent.remove(state.config().id());
                continue;
            }
            // Cadence: sends only every PRESENTATION_KEEPALIVE_MILLIS.
            long last = presentationSent.getOrDefault(current.config().id(),
                    current.ritual().started());
            // With no entry yet the cadence counts from ritual start: a ritual started at t gets
            // its first keep-alive at t + 1500 or later; the per-set pass also writes this entry
            // when it sends, pushing the next keep-alive back.
            if (now - last < PRESENTATION_KEEPALIVE_MILLIS) continue;
            presentationSent.put(current.config().id(), now);
            for (ServerPlayer online : core.server().m_6846_().m_11314_()) {
                // Squared distance against 256 * 256 = 65536, so only players within 256 blocks of
                // the ritual shrine receive the presentation; a failure for one player is logged
                // and the loop continues.
                if (position(online).distanceSquared(current.ritual().shrine()) < 256 * 256) {
                    try {
                        externalShow.presentation(
                                online, current.phase().name(), current.ritual(), now);
                    } catch (RuntimeException failure) {
                        LoggerFactory.getLogger("ChampionsDragon").warn("Dragon presentation failed", failure);
                    }
                }
            }
        }
    }

    public DragonCycleService(ChampionsCoreServer core, SqliteStore store) {
        this.core = core;
        this.store = store;
        this.repo = new DragonCycleRepository(store);
        // Loading runs inside one try: any failure, from repo.load to the Namek merge, leaves
        // healthy false and keeps whatever maps were filled before it.
        try {
            this.repo.load();
            this.treasures = new DragonTreasures(core, store);
            for (SqliteStore.Document document : store.load("dragon_config")) {
                // Each table's document id is the set id (or message key) and its JSON payload is
                // parsed with a fresh Gson; a malformed row aborts the whole boot load.
                configurations.put(document.id(), new Gson().fromJson(document.payload(), DragonCycle.Config.class));
            }
            for (SqliteStore.Document document : store.load("dragon_wait_radius")) {
                waitRadii.put(document.id(), document.payload().getAsDouble());
            }
            for (SqliteStore.Document document : store.load("dragon_wish_slots")) {
                wishSlots.put(document.id(), document.payload().getAsInt());
            }
            for (SqliteStore.Document document : store.load("dragon_message")) {
                Type values = new TypeToken<Map<String, String>>() {}.getType();
                Map<String, String> values1 = new Gson().fromJson(document.payload(), values);
                // The message is registered with the API before the local copy is kept; Map.copyOf
                // makes the stored copy immutable, so later edits always build a new map.
                ChampionsDragonApi.registerPersistentMessage(document.id(), values1);
                configuredMessages.put(document.id(), Map.copyOf(values1));
            }
            for (SqliteStore.Document document : store.load("dragon_shrine")) {
                shrines.put(document.id(), new Gson().fromJson(document.payload(), DragonCycle.Position.class));
            }
            for (SqliteStore.Document document : store.load("dragon_registered_shrine")) {
                Shrine shrine = new Gson().fromJson(document.payload(), Shrine.class);
                additionalShrines.put(shrine.id(), shrine);
            }
            // No ritual survives a restart: every stored ritual is interrupted and saved with
            // operation restart_interrupted before the wish merges run.
            for (DragonCycle.State state : repo.all()) if (state.ritual() != null)
                save(DragonCycle.interrupt(state, System.currentTimeMillis()), "system", "restart_interrupted");
            mergeDefaultWishes();
            mergeNamekExtras();
        } catch (Exception failure) {
            healthy = false;
            LoggerFactory.getLogger("ChampionsDragon").error(
                    "Dragon cycles disabled: persistent recovery required", failure);
        }
    }

    public DragonCycleRepository repository() { return repo; }

    /**
     * Star mask (bit star - 1) per online player carrying balls of any set, capped at 256 carriers.
     * Empty while the cycles are paused or stopping.
     */
    public java.util.Map<java.util.UUID, Integer> carrierMasks() {
        // The thread check comes before the health check, so a call off the server thread fails
        // even while cycles are paused.
        core.requireServerThread();
        Map<UUID, Integer> masks = new HashMap<>();
        if (!healthy || stopping) return Map.of();
        for (DragonCycle.State state : repo.all()) {
            for (DragonCycle.Ball ball : state.balls()) {
                if (!ball.holder().startsWith("player:")) continue;
                try {
                    UUID id = UUID.fromString(ball.holder().substring("player:".length()));
                    if (core.server().m_6846_().m_11259_(id) == null) continue;
                    // The cap counts carriers, not balls: a carrier already in the map keeps
                    // gaining bits, a new one is skipped once 256 are present.
                    if (!masks.containsKey(id) && masks.size() >= 256) continue;
                    // Bits are OR-ed per carrier: stars 1 and 7 give 1 | 64 = 65. A holder suffix
                    // that is not a UUID is skipped by the IllegalArgumentException catch.
                    masks.merge(id, 1 << (ball.star() - 1), (a, b) -> a | b);
                } catch (IllegalArgumentException ignored) {}
            }
        }
        return Map.copyOf(masks);
    }

    /** Registers this subsystem with the generic administration command. */
    public void registerAdmin() {
        // The module answers with plain status strings; describe lists the keys get and set accept
        // and the actions execute dispatches.
        ChampionsAdminApi.register("dragon", new ChampionsAdminApi.Module() {
            /** Options and safe operator actions of this module. */
            @Override public String describe() {
                return new Gson().toJson(java.util.Map.of(
                        "settings", java.util.List.of("wait_radius.<set>",
                                "wish_slots.<set>", "message.<key>.<pt_br|en_us|es_es|fr_fr>",
                                "treasure.spacing", "treasure.max_radius",
                                "treasure.activation_delay", "treasure.public_delay"),
                        "actions", java.util.List.of("diagnose", "delivery <grant_uuid>",
                                "cancel_delivery <grant_uuid>", "cancel_cycle <set>",
                                "reset_message <key> <locale>")));
            }

            /** Reads the exact setting requested by the operator. */
            @Override public String get(String key) {
                // An unknown set answers unknown_set; a known set with no override reports the
                // fallback from wishSlots, e.g. 2 for namek.
                if (key.startsWith("wish_slots.")) {
                    String set = key.substring("wish_slots.".length());
                    return repo.get(set) == null ? "unknown_set" : Integer.toString(wishSlots(set));
                }
                if (key.startsWith("wait_radius.")) {
                    DragonCycle.State state = repo.get(key.substring("wait_radius.".length()));
                    return state == null ? "unknown_set" : Double.toString(waitRadius(state));
                }
                if (key.startsWith("message.")) {
                    String rest = key.substring("message.".length());
                    // Example: message.altar.taken.en_us gives rest altar.taken.en_us, split at
                    // the last dot into key championscore.dragon.altar.taken and locale en_us; a
                    // rest with no dot (-1) or a leading dot (0) is invalid_key.
                    int locale = rest.lastIndexOf('.');
                    if (locale < 1) return "invalid_key";
                    return ChampionsDragonApi.messageTemplates(
                            "championscore.dragon." + rest.substring(0, locale)).getOrDefault(
                            rest.substring(locale + 1), "not_configured");
                }
                if (key.startsWith("treasure."))
                    return treasures.settings().getOrDefault(key.substring("treasure.".length()),
                            "unknown_setting");
                return "unknown_setting";
            }

            /** Applies a durable setting and returns the canonical storage outcome. */
            @Override public String set(String key, String value, String actor) {
                // Parse failures map to a status instead of throwing; range and set checks happen
                // inside setWishSlots.
                if (key.startsWith("wish_slots.")) try {
                    return setWishSlots(key.substring("wish_slots.".length()),
                            Integer.parseInt(value.trim()), actor);
                } catch (NumberFormatException invalid) {
                    return "invalid_value";
                }
                // Double.parseDouble accepts values such as NaN or Infinity; setWaitRadius rejects
                // them through its isFinite check.
                if (key.startsWith("wait_radius.")) try {
                    return setWaitRadius(key.substring("wait_radius.".length()),
                            Double.parseDouble(value), actor);
                } catch (NumberFormatException invalid) {
                    return "invalid_radius";
                }
                if (key.startsWith("message.")) {
                    String rest = key.substring("message.".length());
                    int locale = rest.lastIndexOf('.');
                    if (locale < 1) return "invalid_key";
                    return setMessage(rest.substring(0, locale), rest.substring(locale + 1), value, actor);
                }
                if (key.startsWith("treasure."))
                    return treasures.setSetting(key.substring("treasure.".length()), value, actor);
                return "unknown_setting";
            }

            /** Dispatches one operational action. */
            @Override public String execute(String action, String argument, String actor) {
                // NumberFormatException is a subclass of IllegalArgumentException, so a bad UUID
                // or any such failure in an action becomes invalid_argument.
                try { return switch (action) {
                    case "diagnose" -> argument.isBlank() ? treasures.diagnosis()
                            : treasures.diagnosis(UUID.fromString(argument));
                    case "delivery" -> {
                        DragonTreasures.Hunt hunt = treasures.find(UUID.fromString(argument));
                        yield hunt == null ? "unknown_grant" : new Gson().toJson(hunt);
                    }
                    case "cancel_delivery" -> treasures.cancel(UUID.fromString(argument), actor);
                    case "cancel_cycle" -> cancel(argument, actor);
                    case "reset_message" -> {
                        // Example: "altar.taken en_us" splits into key altar.taken and locale
                        // en_us; a missing space leaves one part and returns invalid_argument.
                        String[] parts = argument.split(" ", 2);
                        yield parts.length < 2 ? "invalid_argument"
                                : resetMessage(parts[0], parts[1], actor);
                    }
                    default -> "unknown_action";
                }; } catch (IllegalArgumentException invalidId) { return "invalid_argument"; }
            }
        });
    }

    /** Immutable snapshot of all durable message overrides (key -> locale -> text). */
    public Map<String, Map<String, String>> configuredMessages() { return Map.copyOf(configuredMessages); }

    /** Validates, persists and applies one operator-provided message text for a specific locale. */
    public String setMessage(String set, String locale, String text, String actor) {
        core.requireServerThread();
        // Keys may use only lowercase letters, digits, underscore, dot and dash (1 to 64 chars);
        // the locale must be one of the four listed and the text 1 to 512 chars and not blank.
        if (set == null || !set.matches("[a-z0-9_.-]{1,64}")
                || !Set.of("pt_br", "en_us", "es_es", "fr_fr").contains(locale)
                || text == null || text.isBlank() || text.length() > 512) return "invalid_translation";
        String id = "championscore.dragon." + set;
        // At most 128 message keys may be overridden; adding a locale to an existing key is still
        // allowed at the limit.
        if (configuredMessages.size() >= 128 && !configuredMessages.containsKey(id)) return "translation_limit";
        Map<String, String> values = new HashMap<>(configuredMessages.getOrDefault(id, Map.of()));
        values.put(locale, text);
        // The row and its audit entry are written in one transaction; memory and the API
        // registration change only after it returns, so a failed write leaves everything as
        // before.
        try {
            store.transaction(write -> {
                write.save("dragon_message", id, new Gson().toJsonTree(values));
                write.audit(actor, "dragon.message_set", id, locale);
                return null;
            });
            configuredMessages.put(id, Map.copyOf(values));
            ChampionsDragonApi.registerPersistentMessage(id, values);
            return "success";
        } catch (Exception failure) { return "persistence_failed"; }
    }

    /**
     * Removes one locale override; removing the last locale deletes the durable row and
     * unregisters the message. Other locales remain untouched.
     */
    public String resetMessage(String set, String locale, String actor) {
        // Same key and locale rules as setMessage; the text is not needed to remove an override.
        core.requireServerThread();
        if (set == null || !set.matches("[a-z0-9_.-]{1,64}")
                || !Set.of("pt_br", "en_us", "es_es", "fr_fr").contains(locale)) {
            return "invalid_translation";
        }
        String id = "championscore.dragon." + set;
        Map<String, String> values = configuredMessages.get(id);
        if (values == null || !values.containsKey(locale)) return "not_configured";
        Map<String, String> next = new HashMap<>(values);
        next.remove(locale);
        try {
            store.transaction(write -> {
                // Removing the last locale deletes the row instead of saving an empty map, and the
                // message is then unregistered rather than re-registered.
                if (next.isEmpty()) write.delete("dragon_message", id);
                else write.save("dragon_message", id, new Gson().toJsonTree(next));
                write.audit(actor, "dragon.message_reset", id, locale);
                return null;
            });
            if (next.isEmpty()) {
                configuredMessages.remove(id);
                ChampionsDragonApi.unregisterPersistentMessage(id);
            } else {
                configuredMessages.put(id, Map.copyOf(next));
                ChampionsDragonApi.registerPersistentMessage(id, next);
            }
            return "success";
        } catch (Exception failure) { return "persistence_failed"; }
    }

    /** Sets how far the summoner may stand from the shrine during the ritual (never below ritualRadius). */
    public String setWaitRadius(String set, double radius) { return setWaitRadius(set, radius, "api"); }
    /**
     * Accepted range is 8 to 128 blocks; a value below the config's ritual radius is stored but
     * has no effect, since waitRadius takes the larger of the two.
     */
    public String setWaitRadius(String set, double radius, String actor) {
        core.requireServerThread();
        DragonCycle.State state = repo.get(set);
        if (state == null) return "unknown_set";
        if (!Double.isFinite(radius) || radius < 8 || radius > 128) return "invalid_radius";
        try {
            store.transaction(write -> {
                write.save("dragon_wait_radius", set, new Gson().toJsonTree(radius));
                write.audit(actor, "dragon.wait_radius", set, Double.toString(radius));
                return null;
            });
            waitRadii.put(set, radius);
            return "success";
        } catch (Exception failure) { return "persistence_failed"; }
    }

    /** Wishes a player may choose per ritual in this set (1-3). Default 1; Namek 2. */
    public int wishSlots(String set) {
        // Stored values are clamped again on read: namek with no override gives 2, other sets 1,
        // and a row holding 5 reads as 3.
        int fallback = "namek".equals(set) ? 2 : 1;
        return Math.max(1, Math.min(3, wishSlots.getOrDefault(set, fallback)));
    }

    /** Changes the wish slots of a set (1-3). */
    public String setWishSlots(String set, int slots, String actor) {
        // The set must already exist in the repository; the row and audit are written together
        // before the map changes.
        core.requireServerThread();
        DragonCycle.State state = repo.get(set);
        if (state == null) return "unknown_set";
        if (slots < 1 || slots > 3) return "invalid_value";
        try {
            store.transaction(write -> {
                write.save("dragon_wish_slots", set, new Gson().toJsonTree(slots));
                write.audit(actor, "dragon.wish_slots", set, Integer.toString(slots));
                return null;
            });
            wishSlots.put(set, slots);
            return "success";
        } catch (Exception failure) { return "persistence_failed"; }
    }

    /**
     * Example: ritual radius 30 with no override gives 30; an override of 64 gives 64; an override
     * of 16 still gives 30.
     */
    private double waitRadius(DragonCycle.State state) {
        // The configured ritual radius is always the minimum; the default wait radius is 24.
        return Math.max(state.config().ritualRadius(),
                waitRadii.getOrDefault(state.config().id(), 24D));
    }

    /** Treasure hunt deliveries. */
    public DragonTreasures treasures() { return treasures; }

    /**
     * One-shot merge of the default wish additions into the Earth set, guarded by a version
     * marker. A store already at version 2 only receives the additions after the first three.
     * Existing wishes are kept (dedup by id) and the list never grows past 32 entries.
     */
    private void mergeDefaultWishes() throws SQLException {
        // Only the row with id earth is read; a missing row counts as version 0, so the merge runs
        // on a fresh store.
        int version = 0;
        for (SqliteStore.Document document : store.load("dragon_defaults")) {
            if (document.id().equals("earth")) version = document.payload().getAsInt();
        }
        if (version >= DEFAULT_WISHES_VERSION) return;
        DragonCycle.State state = repo.get("earth");
        // The staged override wins over the boot config; with neither, nothing is merged but the
        // version marker is still written below.
        DragonCycle.Config current = configurations.getOrDefault("earth",
                state == null ? null : state.config());
        if (current != null) {
            Set<String> existing = new HashSet<>();
            current.wishes().forEach(wish -> existing.add(wish.id()));
            List<DragonCycle.Wish> wishes = new ArrayList<>(current.wishes());
            // A store at version 2 skips the first three additions; a lower version takes the
            // whole list.
            List<DragonCycle.Wish> controlled = DragonCycle.Config.additions()
                    .subList(version >= 2 ? 3 : 0, DragonCycle.Config.additions().size());
            for (DragonCycle.Wish addition : controlled) {
                // Wishes already present by id are kept as they are, and additions stop once the
                // list holds 32 entries.
                if (!existing.contains(addition.id()) && wishes.size() < 32) wishes.add(addition);
            }
            // The config is saved only when the list grew, so a store already holding every
            // addition is left untouched.
            if (wishes.size() != current.wishes().size()) {
                DragonCycle.Config updated = withWishes(current, wishes);
                store.save("dragon_config", updated.id(), new Gson().toJsonTree(updated));
                configurations.put(updated.id(), updated);
            }
        }
        // Written even when no earth config exists, so later boots skip the merge until
        // DEFAULT_WISHES_VERSION rises.
        store.save("dragon_defaults", "earth", new JsonPrimitive(DEFAULT_WISHES_VERSION));
    }

    /** Merges the staged Namek extras into the Namek configuration. */
    private void mergeNamekExtras() throws SQLException {
        DragonCycle.Config namek = configurations.get("namek");
        DragonCycle.Config merged = DragonNamekExtras.mergeStaged(store, namek);
        // The override is replaced only when mergeStaged returns a non-null object other than the
        // one it was given.
        if (merged != null && merged != namek) configurations.put(merged.id(), merged);
    }

    /** Writes the staged Namek extras for the current Namek configuration. */
    public String writeNamekExtras(String actor) {
        core.requireServerThread();
        return DragonNamekExtras.writeStaged(store, configurations.get("namek"));
    }

    /**
     * Copies every Config component except wishes; setConfigField repeats the same constructor per
     * field, so a new Config component must be added in both places.
     */
    static DragonCycle.Config withWishes(DragonCycle.Config c, List<DragonCycle.Wish> wishes) {
        return new DragonCycle.Config(c.id(), c.dimension(), c.zone(), c.hour(), c.dormancyMillis(),
                c.surgeMillis(), c.ritualMillis(), c.selectionMillis(), c.ritualRadius(), c.scheduled(),
                c.playerShrines(), wishes);
    }

    /** Effective staged configuration (override over boot config). */
    public DragonCycle.Config stagedConfig(String set) {
        // Null when the set is unknown both to the overrides and to the repository; the wish and
        // field editors turn that into unknown_set.
        DragonCycle.State state = repo.get(set);
        return configurations.getOrDefault(set, state == null ? null : state.config());
    }

    /** Adds a wish or replaces (same id) the entry staged in persistent configuration. */
    public String upsertWish(String set, DragonCycle.Wish wish, String actor) {
        // Order is kept: a wish with a matching id is replaced in place, otherwise the new wish
        // goes to the end; the result is stored through configure.
        core.requireServerThread();
        DragonCycle.Config current = stagedConfig(set);
        if (current == null) return "unknown_set";
        List<DragonCycle.Wish> wishes = new ArrayList<>();
        boolean replaced = false;
        for (DragonCycle.Wish existing : current.wishes()) {
            if (existing.id().equals(wish.id())) { wishes.add(wish); replaced = true; }
            else wishes.add(existing);
        }
        if (!replaced) wishes.add(wish);
        // configure handles its own storage failures, so this catch returns the message of a
        // failure raised while building the new Config.
        try { return configure(withWishes(current, wishes), actor); }
        catch (IllegalArgumentException incomplete) { return incomplete.getMessage(); }
    }

    /** Removes a wish from the staged configuration. */
    public String removeWish(String set, String id, String actor) {
        core.requireServerThread();
        DragonCycle.Config current = stagedConfig(set);
        if (current == null) return "unknown_set";
        // A filter that removed nothing means the id was not staged, reported as unknown_wish
        // without writing anything.
        List<DragonCycle.Wish> wishes = current.wishes().stream()
                .filter(wish -> !wish.id().equals(id)).toList();
        if (wishes.size() == current.wishes().size()) return "unknown_wish";
        try { return configure(withWishes(current, wishes), actor); }
        catch (IllegalArgumentException incomplete) { return incomplete.getMessage(); }
    }

    /** Sets a top-level staged configuration field (hour/times/flags/zone/dimension), with validation. */
    public String setConfigField(String set, String field, String value, String actor) {
        // Time fields take seconds and are stored as milliseconds: dormancy "3600" becomes
        // 3600000. Boolean fields read any text other than true (any case) as false.
        core.requireServerThread();
        DragonCycle.Config c = stagedConfig(set);
        if (c == null) return "unknown_set";
        try {
            DragonCycle.Config updated = switch (field) {
                case "hour" -> new DragonCycle.Config(c.id(), c.dimension(), c.zone(), Integer.parseInt(value),
                        c.dormancyMillis(), c.surgeMillis(), c.ritualMillis(), c.selectionMillis(),
                        c.ritualRadius(), c.scheduled(), c.playerShrines(), c.wishes());
                case "dormancy" -> new DragonCycle.Config(c.id(), c.dimension(), c.zone(), c.hour(),
                        Long.parseLong(value) * 1000L, c.surgeMillis(), c.ritualMillis(), c.selectionMillis(),
                        c.ritualRadius(), c.scheduled(), c.playerShrines(), c.wishes());
                case "surge" -> new DragonCycle.Config(c.id(), c.dimension(), c.zone(), c.hour(),
                        c.dormancyMillis(), Long.parseLong(value) * 1000L, c.ritualMillis(), c.selectionMillis(),
                        c.ritualRadius(), c.scheduled(), c.playerShrines(), c.wishes());
                case "ritual" -> new DragonCycle.Config(c.id(), c.dimension(), c.zone(), c.hour(),
                        c.dormancyMillis(), c.surgeMillis(), Long.parseLong(value) * 1000L, c.selectionMillis(),
                        c.ritualRadius(), c.scheduled(), c.playerShrines(), c.wishes());
                case "selection" -> new DragonCycle.Config(c.id(), c.dimension(), c.zone(), c.hour(),
                        c.dormancyMillis(), c.surgeMillis(), c.ritualMillis(), Long.parseLong(value) * 1000L,
                        c.ritualRadius(), c.scheduled(), c.playerShrines(), c.wishes());
                case "ritual_radius" -> new DragonCycle.Config(c.id(), c.dimension(), c.zone(), c.hour(),
                        c.dormancyMillis(), c.surgeMillis(), c.ritualMillis(), c.selectionMillis(),
                        Double.parseDouble(value), c.scheduled(), c.playerShrines(), c.wishes());
                case "scheduled" -> new DragonCycle.Config(c.id(), c.dimension(), c.zone(), c.hour(),
                        c.dormancyMillis(), c.surgeMillis(), c.ritualMillis(), c.selectionMillis(),
                        c.ritualRadius(), Boolean.parseBoolean(value), c.playerShrines(), c.wishes());
                case "player_shrines" -> new DragonCycle.Config(c.id(), c.dimension(), c.zone(), c.hour(),
                        c.dormancyMillis(), c.surgeMillis(), c.ritualMillis(), c.selectionMillis(),
                        c.ritualRadius(), c.scheduled(), Boolean.parseBoolean(value), c.wishes());
                case "zone" -> new DragonCycle.Config(c.id(), c.dimension(), value, c.hour(),
                        c.dormancyMillis(), c.surgeMillis(), c.ritualMillis(), c.selectionMillis(),
                        c.ritualRadius(), c.scheduled(), c.playerShrines(), c.wishes());
                case "dimension" -> new DragonCycle.Config(c.id(), value, c.zone(), c.hour(),
                        c.dormancyMillis(), c.surgeMillis(), c.ritualMillis(), c.selectionMillis(),
                        c.ritualRadius(), c.scheduled(), c.playerShrines(), c.wishes());
                default -> null;
            };
            if (updated == null) return "unknown_field";
            return configure(updated, actor);
        } catch (RuntimeException invalid) { return "invalid_value"; }
    }

    /** Stores a complete staged configuration; an unknown set is registered with an empty state. */
    public String configure(DragonCycle.Config config, String actor) {
        // Order: row write, override map, Namek staging marker, then registration of an empty
        // state for a set the repository does not know yet.
        core.requireServerThread();
        try {
            store.save("dragon_config", config.id(), new Gson().toJsonTree(config));
            configurations.put(config.id(), config);
            if ("namek".equals(config.id())) DragonNamekExtras.markStaged(store);
            if (repo.get(config.id()) == null) save(DragonCycle.State.empty(config), actor, "set_registered");
            return "success";
        } catch (Exception failure) { return "persistence_failed"; }
    }

    /**
     * Confirms an operator's final provider result for an uncertain or dispatching grant:
     * applied, or back to pending for another delivery.
     */
    public String reconcileGrant(String set, java.util.UUID grant, boolean applied, String actor) {
        // Only grants in uncertain or dispatching state can be reconciled: applied marks them
        // done, otherwise they return to pending and deliver retries them.
        core.requireServerThread();
        DragonCycle.State state = repo.get(set);
        if (state == null) return "unknown_set";
        DragonCycle.Grant found = state.grants().stream()
                .filter(entry -> entry.id().equals(grant)).findFirst().orElse(null);
        if (found == null || (!found.status().equals("uncertain") && !found.status().equals("dispatching")))
            return "invalid_grant";
        // updateGrant saves the new status before the audit; if the audit write fails, storeAudit
        // throws while the status change is already stored.
        updateGrant(state, found, applied ? "applied" : "pending");
        storeAudit(actor, "grant_reconciled", grant.toString(),
                applied ? "confirmed_applied" : "confirmed_not_applied");
        return "success";
    }

    /**
     * Any storage failure is rethrown as IllegalStateException with message persistence_failed,
     * which callers such as prepare let propagate.
     */
    private void storeAudit(String player, String operation, String target, String value) {
        try {
            store.transaction(write -> {
                write.audit(player, "dragon." + operation, target, value);
                return null;
            });
        } catch (Exception cause) {
            throw new IllegalStateException("persistence_failed", cause);
        }
    }

    /** Releases carried balls, flushes staged positions and stops the searches at server stop. */
    public void stopping() {
        // Balls carried by online players go back to the ground before the server stops.
        if (healthy && !stopping) for (ServerPlayer online
                : java.util.List.copyOf(core.server().m_6846_().m_11314_())) {
            // releaseNow is called directly because release() returns early once stopping is set;
            // passing true as expired skips the release announcement to players who are about to
            // be disconnected.
            if (carrying(online)) {
                try {
                    releaseNow(online, true);
                } catch (RuntimeException failure) {
                    LoggerFactory.getLogger("ChampionsDragon")
                            .warn("Could not release the balls of {} at stop", online.m_36316_().getName(), failure);
                }
            }
        }
        // Staged carrier positions are written once here so positions moved within the last 30 s
        // are not lost at shutdown; failures are only logged.
        if (healthy && !stopping) {
            try {
                repo.flushStaged("system", "custody_reconciled");
            } catch (RuntimeException failure) {
                LoggerFactory.getLogger("ChampionsDragon")
                        .warn("Could not write carried Dragon Ball positions at stop", failure);
            }
        }
        // The flag is set after the release and flush so those steps still run; the searches then
        // give back their chunk tickets.
        stopping = true;
        for (Search search : searches.values()) search.release();
    }

    /** Admin: moves a lost ball of a set to its shrine.
     *  With the recover guard, live custody is refused unless forced; forced recovery removes the held copy. */
    public String recoverBall(String set, int star, String actor) { return recoverBall(set, star, actor, false); }
    public String recoverBall(String set, int star, String actor, boolean force) {
        core.requireServerThread();
        DragonCycle.State state = repo.get(set);
        if (!healthy || state == null) return "unknown_set";
        DragonCycle.Position shrine = shrines.get(set);
        if (shrine == null) return "shrine_or_dimension_missing";
        ServerLevel level = level(shrine.dimension());
        // A missing dimension and a shrine outside the world border both yield
        // shrine_outside_border, checked before any custody is touched.
        if (level == null || !level.m_6857_().m_61937_(block(shrine)))
            return "shrine_outside_border";
        DragonCycle.Ball old = state.balls().stream()
                .filter(ball -> ball.star() == star).findFirst().orElse(null);
        if (old == null) return "invalid_ball";
        DragonCustodyRules.Recovery action = DragonCustodyRules.Recovery.MOVE;
        ServerPlayer holder = null;
        Container source = null;
        // Without the guard the ball is always moved and no held copy is removed; with it,
        // DragonCustodyRules.recovery picks the action from the holder, whether that player is
        // online and force.
        if (DragonCustodyRules.recoverGuard()) {
            UUID carrier = DragonCustodyRules.carrier(old.holder());
            holder = carrier == null ? null : core.server().m_6846_().m_11259_(carrier);
            action = DragonCustodyRules.recovery(old.holder(), holder != null, force);
            if (action == DragonCustodyRules.Recovery.REFUSE_IN_CONTAINER)
                return "ball_in_container " + old.holder().substring("container:".length());
            if (action == DragonCustodyRules.Recovery.REFUSE_ONLINE_HOLDER)
                return "ball_with_online_player " + holder.m_36316_().getName();
            if (action == DragonCustodyRules.Recovery.CLEAR_CONTAINER_THEN_MOVE) {
                // An unloaded container may still hold the old copy; it cannot be cleared there.
                source = container(old.position());
                if (source == null)
                    return "container_unloaded " + old.holder().substring("container:".length());
            }
        }
        try {
            // DragonCycle.move throws IllegalStateException when the ball cannot move, which is
            // reported as ball_reserved before any item is removed.
            save(DragonCycle.move(state, old.token(), old.holder(), "ground",
                    shrine, System.currentTimeMillis()), actor, "admin_recovery");
        } catch (IllegalStateException locked) {
            return "ball_reserved";
        }
        Set<UUID> one = Set.of(old.token());
        // Only stacks whose cycle and token both match this ball are cleared; other items in the
        // container stay.
        if (source != null) {
            for (int slot = 0; slot < source.m_6643_(); slot++)
                if (belongsTo(state, one, source.m_8020_(slot))) source.m_6836_(slot, ItemStack.f_41583_);
            source.m_6596_();
        }
        // Copies are taken from the player only when the action chose to; the stack read by
        // f_36096_.m_142621_ is checked as well as every inventory slot.
        if (holder != null && action == DragonCustodyRules.Recovery.TAKE_FROM_PLAYER_THEN_MOVE) {
            for (int slot = 0; slot < holder.m_150109_().m_6643_(); slot++)
                if (belongsTo(state, one, holder.m_150109_().m_8020_(slot)))
                    holder.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            if (belongsTo(state, one, holder.f_36096_.m_142621_()))
                holder.f_36096_.m_142503_(ItemStack.f_41583_);
            holder.m_150109_().m_6596_();
            holder.f_36096_.m_182423_();
        }
        return "success";
    }

    /**
     * Periodic sweep of the set's loaded altars: a pedestal item whose stored custody no longer
     * points at that altar is a phantom and is removed.
     */
    private void sweepAltars(DragonCycle.State state) {
        // The sweep is switched off unless DragonCustodyRules.altarSweep allows it; the loop reads
        // a snapshot of the shrines.
        if (!DragonCustodyRules.altarSweep()) return;
        for (Shrine shrine : java.util.List.copyOf(additionalShrines.values())) {
            if (!shrine.id().startsWith("altar:") || !shrine.set().equals(state.config().id())) continue;
            DragonCycle.Position at = shrine.position();
            ServerLevel level = level(at.dimension());
            // Altars in unloaded chunks or missing dimensions are skipped this pass rather than
            // touched.
            if (level == null || !level.m_46805_(block(at))) continue;
            if (!(level.m_7702_(block(at)) instanceof DragonAltarBlockEntity altar)) continue;
            String here = containerId(at);
            // Pedestal slot index is star minus one, which is why the log reports slot + 1.
            for (int slot = 0; slot < 7; slot++) {
                ItemStack pedestalStack = altar.m_8020_(slot);
                if (pedestalStack.m_41619_()) continue;
                DragonCycle.Ball occupant = ball(state, pedestalStack);
                // A stack that matches no ball of the current cycle passes null star and holder;
                // DragonCustodyRules.altarSlotStale decides whether the slot is a phantom.
                if (!DragonCustodyRules.altarSlotStale(slot,
                        occupant == null ? null : occupant.star(),
                        occupant == null ? null : occupant.holder(), here)) continue;
                altar.m_6836_(slot, ItemStack.f_41583_);
                LoggerFactory.getLogger("ChampionsDragon").info(
                        "Altar {} {} {}: phantom ball removed from pedestal {} (custody {})",
                        at.x(), at.y(), at.z(), slot + 1,
                        occupant == null ? "stale cycle" : occupant.holder());
            }
        }
    }

    /** Every other registered altar of the set; registrations whose loaded altar is gone are removed. */
    private java.util.List<DragonCycle.Position> otherAltars(String set, String except) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (Shrine shrine : java.util.List.copyOf(additionalShrines.values())) {
            if (!shrine.id().startsWith("altar:") || !shrine.set().equals(set)) continue;
            DragonCycle.Position at = shrine.position();
            ServerLevel level = level(at.dimension());
            // A registration is dropped only when its dimension exists, its block is loaded and no
            // altar entity stands there; unloaded or missing-dimension altars are kept.
            boolean gone = level != null && level.m_46805_(block(at))
                    && !(level.m_7702_(block(at)) instanceof DragonAltarBlockEntity);
            if (gone) { removeShrine(shrine.id()); continue; }   // self-heals the dangling registration
            ids.add(shrine.id());
        }
        java.util.List<DragonCycle.Position> out = new java.util.ArrayList<>();
        // DragonCustodyRules.otherAltars filters the ids against except; a null except, as
        // setShrine passes, is handed on as is.
        for (String id : DragonCustodyRules.otherAltars(ids, except)) {
            out.add(additionalShrines.get(id).position());
        }
        return out;
    }

    /**
     * Snapshot of the additional shrines only; the main shrine of a set is read with shrine(set).
     */
    public java.util.List<Shrine> shrines() { return java.util.List.copyOf(additionalShrines.values()); }

    /** Altar position built from the block entity. */
    private static DragonCycle.Position position(DragonAltarBlockEntity altar) {
        BlockPos pos = altar.m_58899_();
        return new DragonCycle.Position(altar.m_58904_().m_46472_().m_135782_().toString(),
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /**
     * Example: dimension minecraft:overworld at 10, 64, -5 gives
     * altar:minecraft:overworld:10:64:-5, lowercased so it matches the id pattern registerShrine
     * enforces.
     */
    private static String altarShrineId(DragonCycle.Position at) {
        return ("altar:" + at.dimension() + ':' + at.x() + ':' + at.y() + ':' + at.z())
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Binds the altar to the set owning its dimension and registers it as a shrine.
     * Any refusal returns a non-success code.
     */
    public String registerAltar(ServerPlayer placer, DragonAltarBlockEntity altar) {
        core.requireServerThread();
        DragonCycle.Position at = position(altar);
        // An altar requires a cycle owning its dimension.
        DragonCycle.State state = repo.all().stream()
                .filter(current -> current.config().dimension().equals(at.dimension()))
                .findFirst().orElse(null);
        if (state == null) return "no_set";
        if (altar.m_58900_().m_60734_() instanceof DragonAltarBlock block
                && !block.accepts(state.config().id())) return "wrong_planet";
        // Unless multiple altars are allowed, a set has only one altar.
        if (!DragonCustodyRules.multiAltar()) {
            java.util.List<DragonCycle.Position> others =
                    otherAltars(state.config().id(), altarShrineId(at));
            if (!others.isEmpty()) {
                DragonCycle.Position where = others.get(0);
                return "duplicate_altar " + where.x() + " " + where.y() + " " + where.z();
            }
        }
        // The altar is bound before registration, so a refused registration returns failed with
        // the binding already in place.
        altar.bind(state.config().id());
        // Registering re-runs the contestability policy of this spot.
        String registered = registerShrine(new Shrine(altarShrineId(at), state.config().id(), at, null));
        if ("success".equals(registered)) return "success";
        LoggerFactory.getLogger("ChampionsDragon").warn(
                "Altar at {} was not registered as a shrine by {}: {}", at, placer.m_36316_().getName(), registered);
        return "failed";
    }

    /** Deregisters the altar and puts the balls it held back on the ground at its position. */
    public void removeAltar(DragonAltarBlockEntity altar) {
        // Deregistration happens first and regardless of health; when the set is unknown or cycles
        // are paused the altar is only cleared, with no custody change.
        DragonCycle.Position at = position(altar);
        removeShrine(altarShrineId(at));
        DragonCycle.State state = repo.get(altar.set());
        if (state == null || !healthy) { altar.clearForRemoval(); return; }
        // Every ball still held by this altar's container returns to the ground.
        String here = containerId(at);
        long now = System.currentTimeMillis();
        boolean released = false;
        // Each move builds on the state from the previous one; a ball that cannot move is skipped
        // and the rest still return to the ground.
        for (DragonCycle.Ball ball : java.util.List.copyOf(state.balls())) {
            if (!ball.holder().equals(here)) continue;
            try {
                state = DragonCycle.move(state, ball.token(), here, "ground",
                        at, now);
                released = true;
            } catch (RuntimeException ignored) { /* ball reserved elsewhere */ }
        }
        // All returned balls are saved in one write, and only when at least one move succeeded.
        if (released) save(state, "system", "altar_removed");
        altar.clearForRemoval();
    }

    /**
     * Altar use: sneaking takes balls out (or starts a steal), otherwise balls are deposited or the
     * dragon is summoned. The result is shown on the action bar.
     */
    public void useAltar(ServerPlayer user, DragonAltarBlockEntity altar, boolean sneak) {
        // Any runtime failure in the take or deposit path is logged and shown to the player as
        // unavailable.
        core.requireServerThread();
        String result;
        try {
            result = sneak ? takeFromAltar(user, altar) : depositOrSummon(user, altar);
        } catch (RuntimeException failure) {
            LoggerFactory.getLogger("ChampionsDragon").warn("Altar interaction failed for " + user.m_36316_().getName(), failure);
            result = "unavailable";
        }
        MutableComponent message;
        // The prefix lengths are exact: deposited: is 10 chars, so deposited:3 yields 3; a full
        // altar shows the settling text instead of the count.
        if (result.startsWith("deposited:")) message = altar.full()
                ? Component.m_237115_("championscore.dragon.altar.settling")
                : Component.m_237110_("championscore.dragon.altar.deposited",
                        result.substring(10), altar.count());
        else if (result.startsWith("taken:")) message = Component.m_237110_(
                "championscore.dragon.altar.taken", result.substring(6));
        else if (result.startsWith("stolen:")) message = Component.m_237110_(
                "championscore.dragon.altar.stolen", result.substring(7));
        else if (result.equals("stealing")) return;
        else switch (result) {
            case "status" -> message = Component.m_237110_(
                    "championscore.dragon.altar.status", altar.count());
            case "ritual_started" -> { return; }
            // These codes map to set-specific message keys through ChampionsDragonApi.setKey.
            case "settling", "empty", "inventory_full", "creative", "unbound", "unavailable",
                    "busy", "not_contestable", "enter_shrine", "repeat_summoner" ->
                message = Component.m_237115_(
                        ChampionsDragonApi.setKey(altar.set(), "championscore.dragon.altar." + result));
            // Any other code, such as a status from a summon refusal not listed above, is logged
            // and shown as the generic unavailable text.
            default -> {
                LoggerFactory.getLogger("ChampionsDragon").warn(
                        "Altar summon refused for {}: {}", user.m_36316_().getName(), result);
                message = Component.m_237115_(
                        "championscore.dragon.altar.unavailable");
            }
        }
        if (message != null) user.m_5661_(message, true);
    }

    /** Shared gate of every altar action; null when the action may proceed. */
    private String altarGate(ServerPlayer user, DragonCycle.State state) {
        // Checks run in this order, so an unbound altar reports unbound even while cycles are
        // paused.
        if (state == null) return "unbound";
        if (!healthy || ChampionsDragonApi.integration() == null) return "unavailable";
        if (user.m_7500_() || user.m_5833_()) return "creative";
        // A running ritual blocks every altar action.
        if (state.ritual() != null) return "busy";
        // Altars work only during the surge and hunt phases.
        if (state.phase() == DragonCycle.Phase.SURGE || state.phase() == DragonCycle.Phase.HUNT) {
            return null;
        }
        return "unavailable";
    }

    /**
     * Deposits the player's carried balls into their empty pedestal slots; with nothing to deposit,
     * a full and settled altar summons the dragon.
     */
    private String depositOrSummon(ServerPlayer user, DragonAltarBlockEntity altar) {
        // Deposits come first; only when nothing could be deposited does a full altar try to
        // summon.
        DragonCycle.State state = repo.get(altar.set());
        String gate = altarGate(user, state);
        if (gate != null) return gate;
        DragonCycle.Position at = position(altar);
        String here = containerId(at);
        String carrier = "player:" + user.m_20148_();
        long now = System.currentTimeMillis();
        long tick = altar.m_58904_().m_46467_();
        record Deposit(int slot, int star) {}
        java.util.List<Deposit> deposits = new java.util.ArrayList<>();
        // Every inventory slot is scanned; a ball is deposited only when the player holds its
        // custody and the pedestal for its star, slot star - 1, is empty.
        for (int slot = 0; slot < user.m_150109_().m_6643_(); slot++) {
            DragonCycle.Ball ball = ball(state, user.m_150109_().m_8020_(slot));
            if (ball == null || !ball.holder().equals(carrier)) continue;
            if (!altar.m_8020_(ball.star() - 1).m_41619_()) continue;
            state = DragonCycle.move(state, ball.token(), carrier, here, at, now);
            deposits.add(new Deposit(slot, ball.star()));
        }
        if (!deposits.isEmpty()) {
            // The custody is saved before any item moves, so a storage failure throws with
            // inventory and altar still unchanged.
            save(state, user.m_20148_().toString(), "altar_deposit");
            int spaced = 0;
            for (Deposit deposit : deposits) {
                user.m_150109_().m_6836_(deposit.slot(), ItemStack.f_41583_);
                // Balls placed in one use are staggered by 6 ticks: three deposits at tick T
                // settle at T, T + 6 and T + 12. The new stack is built from the balls list at
                // star - 1.
                altar.deposit(deposit.star(), item(state, state.balls().get(deposit.star() - 1)),
                        tick + (spaced++ * 6L));
                altar.depositedBy(deposit.star(), user.m_20148_(), user.m_36316_().getName(),
                        core.clans().clanOf(user.m_20148_()), now);
            }
            user.m_150109_().m_6596_();
            return "deposited:" + deposits.size();
        }
        // Nothing deposited: a partly filled altar shows its count, and a full one must be ready
        // at this tick before summoning.
        if (!altar.full()) return "status";
        if (!altar.ready(tick)) return "settling";
        return summonAtAltar(user, altar, state);
    }

    /**
     * Summon from a full altar: the player must stand within the ritual radius, the world policy
     * must allow a ritual there and the player must not be a repeated summoner.
     */
    private String summonAtAltar(ServerPlayer user, DragonAltarBlockEntity altar, DragonCycle.State state) {
        DragonCycle.Position at = position(altar);
        String here = containerId(at);
        String carrier = "player:" + user.m_20148_();
        DragonCycle.Position here_ = position(user);
        // Squared distance to the altar against the squared ritual radius: a radius of 10 allows
        // up to 100.
        if (here_.distanceSquared(at) > state.config().ritualRadius() * state.config().ritualRadius())
            return "enter_shrine";
        ChampionsDragonApi.WorldPolicy policy = ChampionsDragonApi.worldPolicy();
        if (policy == null || !policy.ritualAllowed(user.m_284548_(), altar.m_58899_())) return "not_contestable";
        if (core.dragonBoons() != null
                && core.dragonBoons().repeatedSummoner(state.config().id(), user.m_20148_()))
            return "repeat_summoner";
        long now = System.currentTimeMillis();
        DragonCycle.State prepared = state;
        // All seven pedestals must hold the ball of their own star in this altar's custody; any
        // mismatch returns status before anything is saved.
        for (int star = 1; star <= 7; star++) {
            DragonCycle.Ball ball = ball(prepared, altar.m_8020_(star - 1));
            if (ball == null || !ball.holder().equals(here) || ball.star() != star)
                return "status";
            // The balls move from the altar to the summoner, then begin starts the ritual on that
            // prepared state; the whole chain is stored by one save.
            prepared = DragonCycle.move(prepared, ball.token(), here, carrier,
                    position(user), now);
        }
        DragonCycle.State ritual = DragonCycle.begin(prepared, user.m_20148_(),
                core.clans().clanOf(user.m_20148_()), at, now,
                DragonCycle.facingYaw(at, user.m_20185_(), user.m_20189_(), user.m_146908_()));
        save(ritual, user.m_20148_().toString(), "ritual_started");
        // Dropping the state id lets the per-set pass open the wish selection for this ritual.
        opened.remove(ritual.id());
        if (core.dragonBoons() != null)
            core.dragonBoons().recordSummoner(state.config().id(), user.m_20148_());
        altar.activate(altar.m_58904_().m_46467_());
        ChampionsDragonApi.broadcast(core.server(), ChampionsDragonApi.setKey(ritual.config().id(),
                "championscore.dragon.ritual"), user.m_5446_());
        openRitualPresentation(user, ritual);
        return "ritual_started";
    }

    // ---- Altar stealing ----
    private DragonAltarSteal altarSteal;
    /**
     * Counts tick calls; the crystal ticks each time it reaches 20, then it starts again from 0.
     */
    private int crystalTicks;

    /** Lazily created altar steal flow; a completed steal takes the balls like a normal take. */
    public DragonAltarSteal altarSteal() {
        // Created on first use; tirarDoAltar is passed as the callback, so a completed steal takes
        // the balls the same way a direct take does.
        if (altarSteal == null) altarSteal = new DragonAltarSteal(core, this::tirarDoAltar);
        return altarSteal;
    }

    /** Takes the balls directly when every deposit may be taken by the player, otherwise starts a steal. */
    private String takeFromAltar(ServerPlayer user, DragonAltarBlockEntity altar) {
        String gate = altarGate(user, repo.get(altar.set()));
        if (gate != null) return gate;
        // The operator bypass needs both m_20310_(2) and DragonAltarCustody.adminBypass.
        boolean bypass = user.m_20310_(2) && DragonAltarCustody.adminBypass();
        UUID clan = core.clans().clanOf(user.m_20148_());
        boolean allowed = true;
        // One present deposit that naHora refuses for this player or clan is enough to turn the
        // take into a steal.
        for (int star = 1; star <= 7; star++) {
            if (altar.present(star) && !DragonAltarCustody.naHora(altar.depositor(star), altar.depositorClan(star),
                    user.m_20148_(), clan, bypass)) {
                allowed = false;
            }
        }
        return allowed ? tirarDoAltar(user, altar) : altarSteal().usar(user, altar);
    }

    /** Moves the altar's balls into the player's empty main inventory slots. */
    private String tirarDoAltar(ServerPlayer user, DragonAltarBlockEntity altar) {
        // The gate is checked again because a steal may complete ticks after it started, when the
        // phase or a ritual may have changed.
        DragonCycle.State state = repo.get(altar.set());
        String gate = altarGate(user, state);
        if (gate != null) return gate;
        String here = containerId(position(altar));
        String carrier = "player:" + user.m_20148_();
        long now = System.currentTimeMillis();
        long tick = altar.m_58904_().m_46467_();
        java.util.List<Integer> free = new java.util.ArrayList<>();
        // Free slots are collected in slot order from f_35974_ and handed out in that order.
        for (int slot = 0; slot < user.m_150109_().f_35974_.size(); slot++) {
            if (user.m_150109_().f_35974_.get(slot).m_41619_()) free.add(slot);
        }
        record Take(int star, int slot) {}
        java.util.List<Take> takes = new java.util.ArrayList<>();
        DragonCycle.State updated = state;
        boolean occupied = false;
        for (int star = 1; star <= 7; star++) {
            if (altar.m_8020_(star - 1).m_41619_()) continue;
            occupied = true;
            DragonCycle.Ball ball = ball(updated, altar.m_8020_(star - 1));
            // Stars are taken in order 1 to 7 until free slots run out: with seven balls and three
            // free slots, stars 1 to 3 are taken and the rest stay.
            if (ball != null && ball.holder().equals(here) && takes.size() < free.size()) {
                updated = DragonCycle.move(updated, ball.token(), here, carrier, position(user), now);
                takes.add(new Take(star, free.get(takes.size())));
            }
        }
        // A pedestal holding items but yielding no take reports inventory_full; an altar with
        // nothing on it reports empty.
        if (takes.isEmpty()) return occupied ? "inventory_full" : "empty";
        // Custody is saved before the pedestals and inventory change, so a storage failure leaves
        // both untouched.
        save(updated, user.m_20148_().toString(), "altar_taken");
        for (Take take : takes) {
            altar.take(take.star(), tick);
            user.m_150109_().m_6836_(take.slot(), item(updated, updated.balls().get(take.star() - 1)));
        }
        user.m_150109_().m_6596_();
        return "taken:" + takes.size();
    }

    /** Registers an additional shrine after validating its id, set, dimension and world policy. */
    public String registerShrine(Shrine shrine) {
        core.requireServerThread();
        // Ids may contain lowercase letters, digits, underscore, dot, colon and dash, 1 to 96
        // chars.
        if (shrine == null || shrine.id() == null || !shrine.id().matches("[a-z0-9_.:-]{1,96}"))
            return "invalid_shrine";
        DragonCycle.State state = repo.get(shrine.set());
        if (state == null) return "unknown_set";
        // A shrine with an owner counts as a player shrine and needs the set's playerShrines flag.
        if (shrine.owner() != null && !state.config().playerShrines()) return "player_shrines_disabled";
        DragonCycle.Position at = shrine.position();
        ServerLevel level = level(at.dimension());
        ChampionsDragonApi.WorldPolicy policy = ChampionsDragonApi.worldPolicy();
        // The shrine must lie in the set's own dimension, and the world policy must allow a ritual
        // at that block.
        if (level == null || !state.config().dimension().equals(at.dimension()) || policy == null
                || !policy.ritualAllowed(level, block(at))) return "shrine_not_contestable";
        // At most 256 additional shrines; re-registering an existing id is still allowed at the
        // limit.
        if (additionalShrines.size() >= 256 && !additionalShrines.containsKey(shrine.id())) return "shrine_limit";
        try {
            store.save("dragon_registered_shrine", shrine.id(), new Gson().toJsonTree(shrine));
            additionalShrines.put(shrine.id(), shrine);
            return "success";
        } catch (Exception failure) {
            return "persistence_failed";
        }
    }

    /**
     * Deleting an id that is not registered still reports success; the map changes only after the
     * store delete returns.
     */
    public String removeShrine(String id) {
        core.requireServerThread();
        try {
            store.delete("dragon_registered_shrine", id);
            additionalShrines.remove(id);
            return "success";
        } catch (Exception failure) {
            return "persistence_failed";
        }
    }

    /** Player block position, clamped to world coordinate limits. */
    public static DragonCycle.Position position(ServerPlayer player) {
        // Clamped coordinates: x and z stay within 30000000 either way, y within -2048 to 4096, so
        // a y of 5000 is stored as 4096.
        BlockPos pos = player.m_20183_();
        return new DragonCycle.Position(player.m_9236_().m_46472_().m_135782_().toString(),
                Math.max(-30000000, Math.min(30000000, pos.m_123341_())),
                Math.max(-2048, Math.min(4096, pos.m_123342_())),
                Math.max(-30000000, Math.min(30000000, pos.m_123343_())));
    }

    private static BlockPos block(DragonCycle.Position position) {
        return new BlockPos(position.x(), position.y(), position.z());
    }

    /**
     * Callers treat a null result as a dimension that is not available.
     */
    private ServerLevel level(String dimension) {
        return core.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimension)));
    }

    /** Clamps a clue inside the world border (2 blocks margin). */
    private DragonCycle.Position borderClue(DragonCycle.Position clue) {
        // Example: a border of size 1000 centred at 0 gives half 498, so a clue at x 700 is pulled
        // to 498; a border of size 2 gives max(1, -1) = 1. Clues in an unknown dimension are
        // returned unchanged.
        ServerLevel level = level(clue.dimension());
        if (level == null) return clue;
        WorldBorder border = level.m_6857_();
        double half = Math.max(1.0, border.m_61959_() / 2.0 - 2.0);
        int x = (int) Math.floor(Math.max(border.m_6347_() - half, Math.min(border.m_6347_() + half, clue.x())));
        int z = (int) Math.floor(Math.max(border.m_6345_() - half, Math.min(border.m_6345_() + half, clue.z())));
        return new DragonCycle.Position(clue.dimension(), x, clue.y(), z);
    }

    /** Per-flow failure log throttle: each flow logs a failure at most once a minute. */
    private final Map<String, Long> failureLogged = new HashMap<>();

    /** Cached sphere item identities of the providers. */
    private volatile Set<Item> sphereItems;

    /** Server tick: altar steals, crystal (once a second) and the cycle pass, each in its own fault boundary. */
    public void tick() {
        // Three separate fault boundaries: a failing steal or crystal tick is logged and does not
        // stop the cycle pass.
        try {
            if (altarSteal != null) altarSteal.tick();
        } catch (RuntimeException failure) {
            passFailure("altar_steal", failure);
        }
        // Once every 20 calls the crystal of the boons ticks, when boons exist.
        if (++crystalTicks >= 20) {
            crystalTicks = 0;
            try {
                DragonBoons boons = core.dragonBoons();
                if (boons != null) boons.crystal().tick();
            } catch (RuntimeException failure) {
                passFailure("crystal", failure);
            }
        }
        try {
            tickInternal();
        } catch (RuntimeException failure) {
            // A fatal failure pauses every set by clearing healthy; any other failure is throttled
            // and the next tick runs again.
            if (DragonCustodyRules.fatal(failure)) {
                healthy = false;
                LoggerFactory.getLogger("ChampionsDragon").error(
                        "Dragon cycles paused after a persistence failure; reconcile before restarting", failure);
            } else {
                passFailure("cycle", failure);
            }
        }
    }

    /**
     * Throttled per flow key, a set id or a flow name: failures at 0, 30 s and 61 s log at 0 and
     * 61 s only.
     */
    private void passFailure(String flow, RuntimeException failure) {
        long now = System.currentTimeMillis();
        Long last = failureLogged.get(flow);
        if (last == null || now - last > 60_000L) {
            failureLogged.put(flow, now);
            LoggerFactory.getLogger("ChampionsDragon").error(
                    "Dragon pass of set {} failed; the set skips this pass, the others keep running",
                    flow, failure);
        }
    }

    /** Offline tracking per set: token -> time the carrier was first seen offline. */
    private final Map<String, Map<UUID, Long>> offlineSince = new HashMap<>();

    /**
     * During surge and hunt, balls held by a player offline longer than the grace period go back to
     * the ground (or a pending release when no ground position is found).
     */
    private void releaseOrphans(DragonCycle.State state, long now) {
        // Online UUIDs are collected so DragonCustodyRules.orphans can compare them with the
        // tracked offline times for this set.
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : core.server().m_6846_().m_11314_())
            online.add(player.m_20148_());
        Map<UUID, Long> tracked = offlineSince.computeIfAbsent(
                state.config().id(), set -> new HashMap<>());
        java.util.List<Integer> orphans = DragonCustodyRules.orphans(state, online, tracked, now,
                DragonCustodyRules.offlineGraceMillis());
        // Orphans are computed in every phase, but balls are released only during surge and hunt.
        if (orphans.isEmpty()
                || (state.phase() != DragonCycle.Phase.SURGE && state.phase() != DragonCycle.Phase.HUNT))
            return;

        DragonCycle.State updated = state;
        for (int star : orphans) {
            DragonCycle.Ball current = updated.balls().stream()
                    .filter(ball -> ball.star() == star)
                    .findFirst().orElse(null);
            if (current == null) continue;
            // The ball's stored position is tried first, then the set's shrine, with no altitude
            // limit.
            DragonCycle.Position ground = releasePosition(updated,
                    current.position(), shrines.get(updated.config().id()),
                    Double.POSITIVE_INFINITY);
            // When no ground spot is found the ball moves to the pending holder and keeps its
            // position; materialize resolves it on a later pass.
            updated = DragonCycle.move(updated, current.token(), current.holder(),
                    ground == null
                            ? DragonReleasePosition.pendingHolder(Double.POSITIVE_INFINITY) : "ground",
                    ground == null ? current.position() : ground, now);
            // A recovered ball is no longer tracked as offline.
            tracked.remove(current.token());
        }
        // Identity comparison: updated differs from state only if at least one ball moved, so a
        // pass with no move saves nothing.
        if (updated != state) {
            save(updated, "system", "offline_carrier_released");
            LoggerFactory.getLogger("ChampionsDragon").info(
                    "Set {}: balls {} were with an offline carrier and are back on the ground",
                    state.config().id(), orphans);
        }
    }

    /** Tells the player where released balls were put; a message failure changes nothing. */
    private void announceRelease(ServerPlayer player, int released, DragonCycle.Position ground) {
        // Nothing is said when nothing was released or no position is known.
        if (released <= 0 || ground == null) return;
        try {
            Component message = ChampionsDragonApi.message(player,
                    "championscore.dragon.released_here",
                    released, ground.x(), ground.z());
            player.m_213846_(message);
            player.m_5661_(message, true);
        } catch (RuntimeException ignored) {
            // A cosmetic failure must not influence the stored custody.
        }
    }

    /** Searches and presentation run every tick; the cycle sweep runs once every 20 ticks. */
    private void tickInternal() {
        // Paused, stopping or without an integration, nothing runs at all, including searches and
        // keep-alives.
        if (!healthy || stopping || ChampionsDragonApi.integration() == null) return;
        long now = System.currentTimeMillis();
        // Searches advance every tick, one probe at a time, independent of the 20-tick sweep
        // below.
        prepareTick(now);
        // Keep-alive runs every tick so the cutscene stays in real time.
        if (realTimePresentation()) {
            presentationKeepAlive(now);
        }
        // Example: with TICK_PHASE 13 the sweep runs on tick 33 but not on tick 34.
        if (core.server().m_129921_() % 20 != TICK_PHASE) return;
        if (treasures != null) treasures.tick(now);
        // Radar signals and views of all sets are gathered per player during the pass and sent
        // once at the end by sendRadar.
        Map<ServerPlayer, Map<String, java.util.List<DragonCycle.Position>>> nextRadar = new LinkedHashMap<>();
        Map<ServerPlayer, Map<String, ChampionsDragonShowApi.View>> nextViews = new LinkedHashMap<>();
        for (DragonCycle.State original : repo.all()) {
            try {   // each set gets its own fault boundary; the others keep running
            // Each step re-reads the state stored by the previous one.
            DragonCycle.State starting = repo.get(original.config().id());
            releaseOrphans(starting, now);
            DragonCycle.State retainedHolder = repo.get(starting.config().id());
            schedule(retainedHolder, now);
            DragonCycle.State holderAware = repo.get(retainedHolder.config().id());
            sweepAltars(holderAware);
            // ritualValid decides whether a running ritual may continue; a result differing from
            // the input means the phase or ritual changed.
            DragonCycle.State updated = DragonCycle.tick(holderAware, now, ritualValid(holderAware));
            if (updated != holderAware) {
                // The ritual vanished in this step, so its presentation ends and the summoner's
                // menu is closed.
                if (holderAware.ritual() != null && updated.ritual() == null) {
                    endPresentation(holderAware, "INTERRUPTED", now);
                    ServerPlayer player = core.server().m_6846_()
                            .m_11259_(holderAware.ritual().player());
                    if (player != null) {
                        DragonCycleMenu.forgetAndClose(player);
                        // Selection that ran past selectUntil is reported as expired; any other
                        // loss of the ritual is an interruption.
                        String message = holderAware.phase() == DragonCycle.Phase.SELECTION
                                && now >= holderAware.ritual().selectUntil()
                                ? "selection_expired" : "ritual_interrupted";
                        player.m_213846_(ChampionsDragonApi.message(player, "championscore.dragon." + message));
                        player.m_5661_(ChampionsDragonApi.message(player, "championscore.dragon." + message), true);
                    }
                    opened.remove(holderAware.id());
                }
                save(updated, "system", holderAware.ritual() != null && updated.ritual() == null
                        ? "ritual_interrupted" : "phase");
                holderAware = updated;
            }
            // The selection menu opens once per state id; if the summoner is offline or the open
            // fails, the next pass tries again.
            if (holderAware.phase() == DragonCycle.Phase.SELECTION && !opened.contains(holderAware.id())) {
                ServerPlayer player = core.server().m_6846_().m_11259_(holderAware.ritual().player());
                if (player != null) {
                    // Failure will be retried on the next pass and does not affect persistent custody.
                    try {
                        DragonCycleMenu.open(this, player, holderAware);
                        opened.add(holderAware.id());
                    } catch (RuntimeException failure) {
                        LoggerFactory.getLogger("ChampionsDragon").warn("Could not open wish selection", failure);
                    }
                }
            }
            // Balls are only materialized while all seven sphere assets are available.
            if (!holderAware.balls().isEmpty() && !assetsAvailable(holderAware)) continue;
            // The state is re-read per ball because materialize and reconcileContainer may save.
            for (DragonCycle.Ball scheduled : java.util.List.copyOf(holderAware.balls())) {
                holderAware = repo.get(holderAware.config().id());
                DragonCycle.Ball current = holderAware.balls().stream()
                        .filter(ball -> ball.star() == scheduled.star())
                        .findFirst().orElse(null);
                if (current != null) {
                    materialize(holderAware, current);
                    reconcileContainer(holderAware, current);
                }
            }
            // A ball materialized, moved or recovered during this pass updates every signal.
            DragonCycle.State active = repo.get(holderAware.config().id());
            reconcilePlayers(active, now);
            DragonCycle.State resolved = repo.get(active.config().id());
            boolean falling = falling(resolved.config().id(), now);
            long rest = this.restMillis(resolved, now);
            for (ServerPlayer current : core.server().m_6846_().m_11314_()) {
                java.util.List<DragonCycle.Position> positions = new java.util.ArrayList<>();
                DragonCycle.Position self = position(current);
                // Glow marks of in-container balls within 192 blocks.
                java.util.List<DragonCycle.Position> contained = new java.util.ArrayList<>();
                java.util.List<ChampionsDragonShowApi.Mark> marks = new java.util.ArrayList<>();
                for (DragonCycle.Ball current_ball : resolved.balls()) {
                    if (falling) continue;   // balls do not exist during the fall effect
                    // Glow marks need the config flag, a container holder and the player within
                    // 192 blocks (squared 36864).
                    if (containerGlow() && current_ball.holder().startsWith("container:")
                            && self.distanceSquared(current_ball.position()) <= 192.0 * 192) {
                        contained.add(current_ball.position());
                    }
                    // The heat tier and the surge-undiscovered flag decide how precise the signal
                    // from DragonCycle.signal is; a null signal adds no radar entry or mark.
                    int tier = DragonCycle.heat(resolved, current_ball.position());
                    boolean partial = resolved.phase() == DragonCycle.Phase.SURGE
                            && !current_ball.discovered();
                    DragonCycle.Position position = DragonCycle.signal(
                            current_ball, self, partial, now, tier);
                    // Signals are approximate clues, clamped inside the world border.
                    if (position != null) position = borderClue(position);
                    if (position != null) positions.add(position);
                    if (position != null) {
                        marks.add(new ChampionsDragonShowApi.Mark(current_ball.star(), position,
                                current_ball.holder().startsWith("player:") ? "carried"
                                        : current_ball.holder().startsWith("container:") ? "container" : "ground"));
                    }
                    // One waypoint id per set and star, e.g. champions_dragon:earth_3, so each
                    // star has its own waypoint per player.
                    ResourceLocation id = new ResourceLocation("champions_dragon", resolved.config().id() + "_" + current_ball.star());
                    // Waypoint for hidden surge balls, high heat, or balls unmoved for six hours.
                    boolean beam = partial || tier >= 5 || now - current_ball.movedAt() >= 21600000L;
                    if (position != null && beam) {
                        WaypointOptions options = new WaypointOptions(
                                "namek".equals(resolved.config().id()) ? -10493760 : -1325720,
                                0.7F, 0.0F, 1.0F, 100000D, true, true, true, true);
                        // Icon: the set's first sphere item.
                        String target = BuiltInRegistries.f_257033_.m_7981_(ChampionsDragonApi.integration()
                                .sphere(resolved.config().id(), 1).m_41720_()).toString();
                        WaypointPresentation presentation = new WaypointPresentation(
                                ChampionsDragonApi.message(current, "championscore.dragon.heat", tier),
                                target, 362.0,
                                null, 20, false, 45);
                        ChampionsWaypointApi.show(current, id, new Waypoint(current.m_9236_().m_46472_(),
                                block(position), ChampionsDragonApi.message(current, "championscore.dragon.signal"),
                                options, presentation));
                    } else ChampionsWaypointApi.removeIfShown(current, id);
                }
                // With no balls in the set, all seven waypoint ids are removed for the player.
                if (resolved.balls().isEmpty()) {
                    for (int star = 1; star <= 7; star++) ChampionsWaypointApi.removeIfShown(
                            current, new ResourceLocation("champions_dragon", resolved.config().id() + "_" + star));
                }
                // Positions are added per player even when empty, so sendRadar can send an empty
                // list that clears the set's radar.
                nextRadar.computeIfAbsent(current, ignored -> new LinkedHashMap<>())
                        .put(resolved.config().id(), java.util.List.copyOf(positions));
                // The player's crystal mark, when it is in the same dimension.
                try {
                    DragonBoons boons = core.dragonBoons();
                    DragonCycle.Position shown = boons == null ? null
                            : boons.crystal().marca(current.m_20148_());
                    if (shown != null && shown.dimension().equals(self.dimension())) {
                        marks.add(new ChampionsDragonShowApi.Mark(0, shown, "crystal"));
                    }
                } catch (RuntimeException ignored) {
                    // A cosmetic mark must never disturb the cycle scan
                }
                nextViews.computeIfAbsent(current, ignored -> new LinkedHashMap<>()).put(
                        resolved.config().id(), new ChampionsDragonShowApi.View(
                                java.util.List.copyOf(marks), java.util.List.copyOf(contained),
                                rest, falling));
                // Only the summoner sees the countdown: (hold - now + 999) / 1000 rounds up, so
                // 1500 ms left shows 2, 1000 shows 1, and a past hold shows 0.
                if (resolved.ritual() != null && current.m_20148_().equals(resolved.ritual().player())) {
                    long hold = resolved.phase() == DragonCycle.Phase.SELECTION
                            ? resolved.ritual().selectUntil()
                            : resolved.ritual().started() + resolved.config().ritualMillis();
                    current.m_5661_(ChampionsDragonApi.message(current,
                            ChampionsDragonApi.setKey(resolved.config().id(),
                                    resolved.phase() == DragonCycle.Phase.SELECTION
                                            ? "championscore.dragon.selection_countdown"
                                            : "championscore.dragon.ritual_countdown"),
                            Math.max(0L, (hold - now + 999L) / 1000L),
                            (int) Math.ceil(waitRadius(resolved))), true);
                }
                // Players within 256 blocks of the ritual shrine get the presentation of the
                // current phase on every sweep.
                if (resolved.ritual() != null
                        && self.distanceSquared(resolved.ritual().shrine()) < 256 * 256) {
                    try {
                        ChampionsDragonApi.integration().presentation(current, resolved.phase().name(),
                                resolved.ritual(), now);
                    } catch (RuntimeException failure) {
                        LoggerFactory.getLogger("ChampionsDragon").warn("Dragon presentation failed", failure);
                    }
                }
            }
            // The keep-alive cadence restarts from this refresh.
            if (resolved.ritual() != null) {
                presentationSent.put(resolved.config().id(), now);
            } else {
                presentationSent.remove(resolved.config().id());
            }
            // At most one pending grant is delivered per set per sweep.
            deliver(resolved);
            // Staged carrier positions older than 30 s are written with the current repository
            // state.
            if (repo.stagedOlderThan(resolved.config().id(), now, CARRIED_POSITION_SAVE_MILLIS)) {
                repo.save(repo.get(resolved.config().id()), "system", "custody_reconciled");
            }
            } catch (RuntimeException failure) {
                // Persistence failures pause every set; other failures only skip this set.
                if (DragonCustodyRules.fatal(failure)) throw failure;
                passFailure(original.config().id(), failure);
            }
        }
        // Sent after all sets, so a player gets one radar update per changed set rather than one
        // per pass step.
        sendRadar(nextRadar, nextViews, now);
    }

    /** Sends radar signals and show views to a player only when they changed or the refresh interval passed. */
    private void sendRadar(Map<ServerPlayer, Map<String, java.util.List<DragonCycle.Position>>> byPlayer,
                           Map<ServerPlayer, Map<String, ChampionsDragonShowApi.View>> views, long now) {
        // Only players collected in this pass are handled; radarSent keeps entries for others
        // until they are collected.
        ChampionsDragonApi.Integration externalShow = ChampionsDragonApi.integration();
        if (externalShow == null) return;
        // The show views follow the same cadence as the radar signals.
        ChampionsDragonShowApi.Show show = show();
        for (Map.Entry<ServerPlayer, Map<String, java.util.List<DragonCycle.Position>>> entry : byPlayer.entrySet()) {
            ServerPlayer player = entry.getKey();
            Map<String, java.util.List<DragonCycle.Position>> signals = entry.getValue();
            RadarSent sent = radarSent.get(player);
            Map<String, ChampionsDragonShowApi.View> shown = views.getOrDefault(player, Map.of());
            // Unchanged means the same signals and equal views under sameViews; unchanged data is
            // resent once 5000 ms have passed since the last send.
            boolean unchanged = sent != null && sent.sets().equals(signals) && sameViews(sent.views(), shown);
            if (unchanged && now - sent.at() < RADAR_REFRESH_MILLIS) continue;
            for (Map.Entry<String, java.util.List<DragonCycle.Position>> signalsPerSet : signals.entrySet()) {
                externalShow.radar(player, signalsPerSet.getKey(), signalsPerSet.getValue());
            }
            if (show != null) {
                for (Map.Entry<String, ChampionsDragonShowApi.View> view : shown.entrySet()) {
                    showSafely("radar", () -> show.radar(player, view.getKey(), view.getValue()));
                }
            }
            radarSent.put(player, new RadarSent(signals, shown, now));
        }
    }

    /** Compares views; of the rest time only whether the set is resting counts. */
    private static boolean sameViews(Map<String, ChampionsDragonShowApi.View> previous,
                                     Map<String, ChampionsDragonShowApi.View> current) {
        // Of the rest time only whether it is above zero counts, so a countdown shrinking by the
        // second does not force a resend.
        if (previous == null || !previous.keySet().equals(current.keySet())) return false;
        for (String set : previous.keySet()) {
            ChampionsDragonShowApi.View a = previous.get(set);
            ChampionsDragonShowApi.View b = current.get(set);
            if (!a.marks().equals(b.marks())
                    || !a.glows().equals(b.glows())
                    || a.falling() != b.falling()
                    || (a.restMillis() > 0L) != (b.restMillis() > 0L)) return false;
        }
        return true;
    }

    /** Checks assets every pass and avoids repeating the warning for an unchanged failure. */
    private boolean assetsAvailable(DragonCycle.State state) {
        // All seven spheres must be non-empty; an empty sphere or a provider exception marks the
        // set unavailable.
        try {
            for (int star = 1; star <= 7; star++) if (ChampionsDragonApi.integration()
                    .sphere(state.config().id(), star).m_41619_()) throw new IllegalStateException("empty_sphere");
            unavailableAssets.remove(state.config().id());
            return true;
        } catch (RuntimeException failure) {
            // Set.add returns true only the first time, so the error is logged once until a later
            // success removes the set.
            if (unavailableAssets.add(state.config().id())) LoggerFactory.getLogger("ChampionsDragon").error(
                    "Set {} retained in storage: sphere provider unavailable", state.config().id(), failure);
            return false;
        }
    }

    /** Records each local day once after the configured hour and starts the scheduled preparation. */
    private void schedule(DragonCycle.State state, long now) {
        // Example with hour 12: at 12:00:30 on day D the day is recorded and, if the hour began
        // after boot and minute is 0, prepare runs; first seen at 12:05, the day is recorded and
        // no start happens; before 12:00 nothing is done.
        DragonCycle.Config configuration = configurations.getOrDefault(state.config().id(), state.config());
        ZonedDateTime local = Instant.ofEpochMilli(now).atZone(ZoneId.of(configuration.zone()));
        String day = local.toLocalDate().toString();
        if (local.getHour() < configuration.hour() || day.equals(state.lastScheduleDay())) return;
        // The day is saved before preparing, so each local day is handled once even if prepare
        // refuses.
        save(new DragonCycle.State(state.id(), state.config(), state.phase(), state.started(),
                state.dormantUntil(), day, state.balls(), state.ritual(), state.grants(),
                state.revision() + 1), "scheduler", "schedule_seen");
        long hour = local.toLocalDate().atTime(configuration.hour(), 0).atZone(ZoneId.of(configuration.zone()))
                .toInstant().toEpochMilli();
        // Starts only if the hour arrived during this process life and it is still the first
        // minute of that hour: missed schedules are never caught up.
        if (configuration.scheduled() && hour >= bootedAt
                && local.getHour() == configuration.hour() && local.getMinute() == 0) {
            // The result of prepare is not checked; a refused start (for example cycle_not_ready)
            // just means no search for that day.
            prepare(state.config().id(), "scheduler");
        }
    }

    // ---- Search for seven valid ball positions ----------

    private void prepareTick(long now) {
        // Only one new probe is issued per call; searches waiting on chunks or warnings do not
        // block the others.
        long currentTick = core.server().m_129921_();
        for (Iterator<Map.Entry<String, Search>> iterator = searches.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Search> entry = iterator.next();
            DragonCycle.State state = repo.get(entry.getKey());
            Search search = entry.getValue();
            ServerLevel level = level(state.config().dimension());
            // A missing dimension or an exhausted budget ends the search with an audit and, when
            // the level exists, the operator no-room warning.
            if (level == null || DragonCustodyRules.exhausted(search.attempts, search.sinceFound, SEARCH_MAX_ATTEMPTS)) {
                LoggerFactory.getLogger("ChampionsDragon").warn(
                        "Set {}: no room for seven balls after {} attempts ({} found); the cycle did not start. Use /admesferasforcar after fixing the world/regions.",
                        entry.getKey(), search.attempts, search.positions.size());
                // A failed audit write is ignored so the search is still removed.
                try { storeAudit(search.actor, "start_failed", entry.getKey(), "found=" + search.positions.size()); }
                catch (RuntimeException ignored) {}
                if (level != null) noRoomWarning(entry.getKey());
                search.release();
                iterator.remove();
                continue;
            }

            // A chunk that is not ready within 600 ticks drops the candidate; its attempt has
            // already been counted.
            if (search.ticket != null && !search.ticket.ready()) {
                if (search.ticket.olderThan(currentTick, SEARCH_CHUNK_TIMEOUT_TICKS)) {
                    search.release();
                    search.candidate = null;
                }
                continue;
            }
            if (search.candidate != null) {
                // The candidate holds only x and z; the surface height from the heightmap gives
                // the real spot.
                BlockPos surface = level.m_5452_(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, search.candidate);
                ChampionsDragonApi.WorldPolicy policy = ChampionsDragonApi.worldPolicy();
                DragonCycle.Position position = new DragonCycle.Position(state.config().dimension(),
                        surface.m_123341_(), surface.m_123342_(), surface.m_123343_());
                // A candidate must be inside the border, on valid ground, outside any core region,
                // allowed by the spawn policy, more than 256 blocks from the main shrine and
                // farther than the current spacing from every accepted spot.
                boolean valid = level.m_6857_().m_61937_(surface)
                        && groundOk(level, surface)
                        && core.cores().findContaining(position.dimension(), position.x(),
                        position.y(), position.z()) == null
                        && policy != null && policy.spawnAllowed(level, surface)
                        && position.distanceSquared(shrines.get(entry.getKey())) > 256L * 256
                        && search.positions.stream().allMatch(existing -> existing.distanceSquared(position)
                        > Math.pow(DragonCustodyRules.spacing(search.attempts, SEARCH_MAX_ATTEMPTS), 2));
                if (valid) {
                    search.positions.add(position);
                    search.sinceFound = 0;
                }
                // The candidate and its ticket are dropped whether accepted or not, so a new probe
                // can follow in this same call.
                search.candidate = null;
                search.release();
            }
            if (search.positions.size() == 7) {
                long warnMillis = fallWarnMillis();
                // Optional warning window before the cycle starts.
                if (warnMillis > 0L && search.warnedAt == 0L) {
                    search.warnedAt = now;
                    ChampionsDragonApi.broadcast(core.server(),
                            ChampionsDragonApi.setKey(entry.getKey(), "championscore.dragon.fall_warning"),
                            warnMillis / 1000L);
                    ChampionsDragonShowApi.Show show = show();
                    DragonCycle.Position spawn = shrines.get(entry.getKey());
                    if (show != null && spawn != null) {
                        showSafely("fallWarning", () -> show.fallWarning(entry.getKey(), spawn, warnMillis));
                    }
                    continue;
                }
                // Example: a 60000 ms window started at t starts the cycle at t + 60000 or later.
                if (warnMillis > 0L && now < search.warnedAt + warnMillis) continue;
                // start stores all seven positions at once; the search ends and the fall window
                // begins here.
                DragonCycle.State started = DragonCycle.start(state, search.positions, now);
                save(started, search.actor, "cycle_started");
                iterator.remove();
                // Silence the radar during the fall, not during the warning.
                fallUntil.put(entry.getKey(), now + fallMillis());
                // The fall effect only receives coordinates, snapped to their cells.
                ChampionsDragonShowApi.Show show = show();
                DragonCycle.Position spawn = shrines.get(entry.getKey());
                if (show != null && spawn != null) {
                    // The show receives only positions snapped by fallSpot, not the exact ball
                    // spots.
                    java.util.List<DragonCycle.Position> projected = started.balls().stream()
                            .map(ball -> fallSpot(ball.position())).toList();
                    showSafely("fall", () -> show.fall(entry.getKey(), spawn, projected, fallMillis()));
                }
                ChampionsDragonApi.broadcast(core.server(), ChampionsDragonApi.setKey(entry.getKey(),
                        "championscore.dragon.started"));
                continue;
            }

            WorldBorder border = level.m_6857_();
            // The search radius follows the border, capped at 8192 blocks.
            double radius = Math.min(8192D, Math.max(0D, border.m_61959_() / 2D - 32D));
            // A border too small for the search ends it without starting the cycle.
            if (radius < 64D) {
                search.release();
                iterator.remove();
                continue;
            }
            // The angle comes from DragonCustodyRules.sectorAngle using how many spots are found,
            // how long since the last find and a random value.
            double angle = DragonCustodyRules.sectorAngle(search.positions.size(),
                    search.sinceFound, level.f_46441_.m_188500_());
            // The distance is scaled to between 25% and 95% of the radius, so no probe lands at
            // the border's centre or edge.
            radius *= 0.25D + 0.7D * level.f_46441_.m_188500_();
            // y is 0 here because only the column matters; the surface is found once the chunk is
            // ready.
            search.candidate = new BlockPos((int) (border.m_6347_() + Math.cos(angle) * radius), 0,
                    (int) (border.m_6345_() + Math.sin(angle) * radius));
            search.attempts++;
            search.sinceFound++;
            search.ticket = DragonChunkTicket.request(level,
                    search.candidate.m_123341_(), search.candidate.m_123343_(), currentTick);
            // At most one search probes per tick.
            break;
        }
    }

    private boolean ritualValid(DragonCycle.State state) {
        // No ritual is valid by default; otherwise the summoner must be online, pass m_6084_, fail
        // both m_5833_ and m_7500_, and stand within the wait radius of the shrine.
        if (state.ritual() == null) return true;
        ServerPlayer player = core.server().m_6846_().m_11259_(state.ritual().player());
        return player != null && player.m_6084_() && !player.m_5833_() && !player.m_7500_()
                && position(player).distanceSquared(state.ritual().shrine())
                <= waitRadius(state) * waitRadius(state);
    }

    // ---- Identity and custody of the physical balls ------

    public static boolean tagged(ItemStack stack) {
        // Any non-empty stack with a tag holding the TAG key counts, whatever its item.
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128441_(TAG);
    }

    /** A Dragon Sphere in any form: a tagged ball or an untagged item of a sphere provider. */
    public static boolean sphereLike(ItemStack stack) {
        // Reads the running core because it is static; without a running core only tagged stacks
        // count.
        if (stack == null || stack.m_41619_()) return false;
        if (tagged(stack)) return true;
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        return core != null && core.dragons() != null
                && core.dragons().sphereItems().contains(stack.m_41720_());
    }

    /** Item identities of the sphere providers; cached once any is known. */
    public java.util.Set<Item> sphereItems() {
        // Caching happens only once a non-empty set is found, so an early call with no providers
        // returns an empty set and later calls retry.
        java.util.Set<Item> cached = sphereItems;
        if (cached != null) return cached;
        if (ChampionsDragonApi.integration() == null) return java.util.Set.of();
        Set<Item> items = new HashSet<>();
        // A failing star or set is skipped; the rest still contribute.
        for (DragonCycle.State state : repo.all()) for (int star = 1; star <= 7; star++) try {
            ItemStack sphere = ChampionsDragonApi.integration().sphere(state.config().id(), star);
            if (!sphere.m_41619_()) items.add(sphere.m_41720_());
        } catch (RuntimeException ignored) { /* other cycles still contribute */ }
        if (!items.isEmpty()) sphereItems = java.util.Set.copyOf(items);
        return items;
    }

    /**
     * Both the cycle id and the token must match, so an item from an earlier cycle of the same set
     * never counts.
     */
    private static boolean belongsTo(DragonCycle.State state, Set<UUID> tokens, ItemStack stack) {
        if (!tagged(stack)) return false;
        CompoundTag custody = stack.m_41783_().m_128469_(TAG);
        return custody.m_128403_("cycle") && custody.m_128342_("cycle").equals(state.id())
                && custody.m_128403_("token") && tokens.contains(custody.m_128342_("token"));
    }

    /** Removes only identity-confirmed copies of this state, preserving every other item. */
    private void removePhysical(DragonCycle.State state) {
        Set<UUID> tokens = new HashSet<>();
        for (DragonCycle.Ball ball : state.balls()) tokens.add(ball.token());
        // A state with no balls has nothing physical to remove.
        if (tokens.isEmpty()) return;
        for (DragonCycle.Ball ball : state.balls()) {
            ServerLevel level = level(ball.position().dimension());
            if (level != null) {
                // Ground balls are spawned with their token as entity UUID (see materialize),
                // which makes this lookup possible.
                Entity entity = level.m_8791_(ball.token());
                if (entity instanceof ItemEntity item
                        && belongsTo(state, tokens, item.m_32055_())) entity.m_146870_();
            }
            // Container copies are cleared only when the container resolves; otherwise that ball's
            // copy stays.
            if (ball.holder().startsWith("container:")) {
                Container container = container(ball.position());
                if (container == null) continue;
                for (int slot = 0; slot < container.m_6643_(); slot++) {
                    if (belongsTo(state, tokens, container.m_8020_(slot))) {
                        container.m_6836_(slot, ItemStack.f_41583_);
                    }
                }
                container.m_6596_();
            }
        }
        // Online players are scanned across their inventory and the stack read by
        // f_36096_.m_142621_, whatever custody the state records for them.
        for (ServerPlayer player : core.server().m_6846_().m_11314_()) {
            boolean changed = false;
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                if (belongsTo(state, tokens, player.m_150109_().m_8020_(slot))) {
                    player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                    changed = true;
                }
            }
            if (belongsTo(state, tokens, player.f_36096_.m_142621_())) {
                player.f_36096_.m_142503_(ItemStack.f_41583_);
                changed = true;
            }
            if (changed) {
                player.m_150109_().m_6596_();
                player.f_36096_.m_182423_();
            }
        }
    }

    /** A tagged item entity is valid only as the ground custody of its ball, with the ball's token as UUID. */
    public boolean validGroundBall(ItemEntity entity) {
        // Untagged entities are always valid; a tagged one of an unknown set is not.
        if (!tagged(entity.m_32055_())) return true;
        CompoundTag tag = entity.m_32055_().m_41783_().m_128469_(TAG);
        DragonCycle.State state = repo.get(tag.m_128461_("set"));
        if (state == null) return false;
        DragonCycle.Ball ball = ball(state, entity.m_32055_());
        // Example: a ball whose custody is ground is valid only as the entity whose UUID equals
        // its token; any other copy is invalid.
        return ball != null && ball.holder().equals("ground") && entity.m_20148_().equals(ball.token());
    }

    /** Remembers the container a player opened; other blocks clear the memory. */
    public void rememberContainer(ServerPlayer player, BlockPos pos) {
        // A double chest may be opened from either half; the lower half is the canonical key.
        BlockEntity block = player.m_284548_().m_7702_(pos);
        if (block instanceof ChestBlockEntity) {
            BlockState state = player.m_284548_().m_8055_(pos);
            if (state.m_61138_(ChestBlock.f_51479_)
                    && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
                BlockPos other = pos.m_121945_(ChestBlock.m_51584_(state));
                // Picking the half that compares lower gives both halves the same key, so
                // menuAllowed recognizes the chest opened from either side.
                if (other.compareTo(pos) < 0) pos = other;   // deterministic canonical half
            }
        }
        if (block instanceof ChestBlockEntity
                || block instanceof BarrelBlockEntity
                || block instanceof DragonPedestalBlockEntity) {
            // Chests, barrels and pedestals are remembered; any other block clears the memory, so
            // a later chest menu is refused.
            containers.put(player.m_20148_(),
                    new DragonCycle.Position(player.m_9236_().m_46472_().m_135782_().toString(),
                            pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        } else {
            containers.remove(player.m_20148_());
        }
    }

    /**
     * Example: container:minecraft:overworld:10:64:-5; unlike altarShrineId it is not lowercased.
     */
    private static String containerId(DragonCycle.Position position) {
        return "container:" + position.dimension() + ':' + position.x() + ':' + position.y() + ':' + position.z();
    }

    private Container container(DragonCycle.Position position) {
        ServerLevel level = level(position.dimension());
        // Unloaded or missing dimensions return null; callers treat that as not reachable this
        // pass.
        if (level == null || !level.m_46805_(block(position))) return null;
        // A chest resolves to both halves of a double chest.
        BlockState state = level.m_8055_(block(position));
        if (state.m_60734_() instanceof ChestBlock chestBlock) {
            // A chest resolves through ChestBlock.m_51511_ so a double chest is seen as one
            // container covering both halves.
            return ChestBlock.m_51511_(
                    chestBlock, state, level, block(position), true);
        }
        BlockEntity block = level.m_7702_(block(position));
        if (block instanceof BarrelBlockEntity barrel) return barrel;
        if (block instanceof DragonAltarBlockEntity altar) return altar;
        return block instanceof DragonPedestalBlockEntity pedestal ? pedestal : null;
    }

    /**
     * Decides whether a click may touch a menu while balls are involved: never in creative or as a
     * clone, only outside slots 0-8 of the inventory menu, and in chest menus only on the nearby
     * remembered container.
     */
    public boolean menuAllowed(ServerPlayer player, AbstractContainerMenu menu,
                               int slot, int button, ClickType type) {
        // Menus with no balls involved, neither carried by the player nor in any slot nor on the
        // cursor, are allowed with no further check.
        if (!carrying(player) && !tagged(menu.m_142621_())
                && !menu.f_38839_.stream().anyMatch(s -> tagged(s.m_7993_()))) {
            return true;
        }
        if (!healthy || ChampionsDragonApi.integration() == null) return false;
        if (player.m_7500_() || type == ClickType.CLONE) return false;
        // In the inventory menu slots 0 to 8 are refused and negative slots allowed: slot 5 is
        // refused, slot 20 allowed.
        if (menu instanceof InventoryMenu) return slot < 0 || slot >= 9;
        if (!(menu instanceof ChestMenu chest)) return false;
        DragonCycle.Position position = containers.get(player.m_20148_());
        // The remembered container must be within 8 blocks (squared 64) of the player.
        if (position == null || position(player).distanceSquared(position) > 8 * 8) return false;
        Container gui = chest.m_39261_();
        ServerLevel level = level(position.dimension());
        if (level == null) return false;
        // The menu must show the remembered container itself or a compound container holding it.
        return level.m_7702_(block(position)) instanceof Container remembered
                && (gui == remembered
                || gui instanceof CompoundContainer compound && compound.m_18927_(remembered));
    }

    /** Reconciles custody when a click moved a tagged item between the inventory and the remembered container. */
    public void menuChanged(ServerPlayer player, AbstractContainerMenu menu) {
        // Paused or without integration, nothing is reconciled, so menu edits stay as they are
        // until the next checks.
        if (!healthy || ChampionsDragonApi.integration() == null) return;
        DragonCycle.Position source = containers.get(player.m_20148_());
        String container = source == null ? "" : containerId(source);
        String inventory = "player:" + player.m_20148_();
        record Found(ItemStack stack, String holder, DragonCycle.Position position,
                     java.util.function.Consumer<ItemStack> replace) {}
        java.util.List<Found> found = new java.util.ArrayList<>();
        Set<String> slots = new HashSet<>();
        for (Slot menuSlot : menu.f_38839_) {
            // Slots are deduplicated by container identity and m_150661_, so a container shown
            // twice is read once.
            if (!slots.add(System.identityHashCode(menuSlot.f_40218_) + ":" + menuSlot.m_150661_())) continue;
            ItemStack item = menuSlot.m_7993_();
            if (!tagged(item)) continue;
            boolean playerInventory = menuSlot.f_40218_ == player.m_150109_();
            // Container slots count only with a remembered source; otherwise the item has no
            // position to record.
            if (!playerInventory && source == null) continue;
            found.add(new Found(item, playerInventory ? inventory : container,
                    playerInventory ? position(player) : source, replacement -> menuSlot.m_5852_(replacement)));
        }
        ItemStack carried = menu.m_142621_();
        if (tagged(carried)) found.add(new Found(carried, inventory, position(player), menu::m_142503_));
        for (DragonCycle.State state : repo.all()) {
            Set<UUID> handled = new HashSet<>();
            for (Found move : found) {
                // Balls are matched set by set; items of other sets wait for their own state.
                if (!move.stack.m_41783_().m_128469_(TAG).m_128461_("set").equals(state.config().id())) continue;
                DragonCycle.Ball ball = ball(state, move.stack);
                // An item of no ball, a duplicate token or a ball held by neither this inventory
                // nor this container is cleared from its slot.
                if (ball == null || !handled.add(ball.token())
                        || (!ball.holder().equals(inventory) && !ball.holder().equals(container))) {
                    move.replace.accept(ItemStack.f_41583_);
                    continue;
                }
                // A ball that changed side moves custody to the new holder and is saved before its
                // item is rebuilt with the new state.
                if (!ball.holder().equals(move.holder)) {
                    state = DragonCycle.move(state, ball.token(), ball.holder(), move.holder,
                            move.position, System.currentTimeMillis());
                    save(state, player.m_20148_().toString(), "transferred");
                    move.replace.accept(item(state, state.balls().get(ball.star() - 1)));
                }
            }
        }
    }

    /** A tossed ball goes to ground custody near the player; the dropped entity is discarded. */
    public void toss(ServerPlayer player, ItemEntity entity) {
        // Untagged tosses are left as normal drops.
        if (!tagged(entity.m_32055_())) return;
        for (DragonCycle.State state : repo.all()) {
            DragonCycle.Ball ball = ball(state, entity.m_32055_());
            if (ball != null && ball.holder().equals("player:" + player.m_20148_())) {
                // While paused, a ball the player holds goes back into the inventory and no
                // custody changes.
                if (!healthy) {   // paused: the ball goes back into the inventory
                    entity.m_146870_();
                    player.m_150109_().m_36054_(entity.m_32055_().m_41777_());
                    return;
                }
                // Outside the set's dimension the ball's stored position is used as the drop
                // point.
                DragonCycle.Position dropped = position(player).dimension().equals(state.config().dimension())
                        ? position(player) : ball.position();
                DragonCycle.Position collectible = releasePosition(state, dropped,
                        ball.position(), DragonCosmosDropBridge.exitAltitude(
                                player, state.config().dimension()));
                // With no ground spot found the ball moves to the pending holder at the drop
                // point, resolved later by materialize.
                save(DragonCycle.move(state, ball.token(), ball.holder(),
                        collectible == null
                                ? DragonReleasePosition.pendingHolder(Double.POSITIVE_INFINITY) : "ground",
                        collectible == null ? dropped : collectible, System.currentTimeMillis()),
                        player.m_20148_().toString(), "dropped");
                entity.m_146870_();
                return;
            }
        }
        // A tagged item that belongs to no ball held by this player is discarded.
        entity.m_146870_();
    }

    /** Keeps one copy of a container-held ball; a missing ball returns to the ground. */
    private void reconcileContainer(DragonCycle.State state, DragonCycle.Ball ball) {
        if (!ball.holder().startsWith("container:")) return;
        ServerLevel level = level(ball.position().dimension());
        // Only loaded containers are reconciled; others keep their stored custody until loaded.
        if (level == null || !level.m_46805_(block(ball.position()))) return;
        Container chest = container(ball.position());
        boolean present = false;
        if (chest != null) for (int slot = 0; slot < chest.m_6643_(); slot++) {
            DragonCycle.Ball mark = ball(state, chest.m_8020_(slot));
            if (mark == null || !mark.token().equals(ball.token())) continue;
            // The first copy is kept and its count set to 1; every later copy of the same token is
            // cleared.
            if (present) chest.m_6836_(slot, ItemStack.f_41583_);
            else { present = true; chest.m_8020_(slot).m_41764_(1); }
        }
        // With no copy found, the ball returns to the ground at the reachable spot near the
        // container.
        if (!present) save(DragonCycle.move(state, ball.token(), ball.holder(), "ground",
                reachable(state, ball.position()), System.currentTimeMillis()), "system", "container_recovery");
    }

    private DragonCycle.Ball ball(DragonCycle.State state, ItemStack stack) {
        if (!tagged(stack)) return null;
        CompoundTag custody = stack.m_41783_().m_128469_(TAG);
        // The stack must carry this state's cycle id and a token; the result is the ball with that
        // token, or null.
        if (!custody.m_128403_("cycle") || !custody.m_128342_("cycle").equals(state.id())
                || !custody.m_128403_("token")) return null;
        return state.balls().stream().filter(ball -> ball.token().equals(custody.m_128342_("token")))
                .findFirst().orElse(null);
    }

    private ItemStack item(DragonCycle.State state, DragonCycle.Ball ball) {
        // A copy of the sphere with count 1, carrying the custody tag read by ball(); the cycle id
        // changes with each cycle, so older items stop matching.
        ItemStack stack = ChampionsDragonApi.integration().sphere(state.config().id(), ball.star()).m_41777_();
        stack.m_41764_(1);
        CompoundTag custody = new CompoundTag();
        custody.m_128362_("cycle", state.id());
        custody.m_128362_("token", ball.token());
        custody.m_128405_("star", ball.star());
        custody.m_128359_("set", state.config().id());
        stack.m_41784_().m_128365_(TAG, custody);
        return stack;
    }

    /** Resolves pending releases and keeps exactly one still item entity for each ground ball. */
    private void materialize(DragonCycle.State state, DragonCycle.Ball ball) {
        // A pending ball is only resolved here, never spawned; it keeps its movedAt so the
        // six-hour beam clock is not reset.
        if (DragonReleasePosition.pending(ball.holder())) {
            DragonCycle.Position resolved = releasePosition(state, ball.position(), null,
                    DragonReleasePosition.pendingAltitude(ball.holder()));
            if (resolved != null) save(DragonCycle.move(
                        state, ball.token(), ball.holder(), "ground", resolved, ball.movedAt()),
                        "system", "release_resolved");
            return;
        }
        // Only ground balls get an entity; held and container balls are handled elsewhere.
        if (!ball.holder().equals("ground")) return;
        // The balls do not exist in the world during the fall effect.
        if (falling(state.config().id(), System.currentTimeMillis())) return;
        ServerLevel level = level(ball.position().dimension());
        if (level == null) return;
        // A ball outside the border moves to the main shrine only when that spot is inside the
        // border, loaded and allowed by the spawn policy.
        if (!level.m_6857_().m_61937_(block(ball.position()))) {
            // A ball outside the world border moves to the set's shrine when that spot is valid.
            DragonCycle.Position safe = shrines.get(state.config().id());
            ChampionsDragonApi.WorldPolicy policy = ChampionsDragonApi.worldPolicy();
            if (safe != null && level.m_6857_().m_61937_(block(safe))
                    && level.m_46805_(block(safe)) && policy != null
                    && policy.spawnAllowed(level, block(safe))) {
                Entity stale = level.m_8791_(ball.token());
                if (stale instanceof ItemEntity item
                        && belongsTo(state, Set.of(ball.token()), item.m_32055_())) stale.m_146870_();
                save(DragonCycle.move(state, ball.token(), "ground", "ground", safe,
                        System.currentTimeMillis()), "system", "border_relocated");
            } else if (unavailableAssets.add("border:" + state.config().id() + ':' + ball.star())) {
                LoggerFactory.getLogger("ChampionsDragon").warn(
                        "Ball {} of {} lies outside world border and no loaded shrine is valid; use recover after setting a safe shrine",
                        ball.star(), state.config().id());
            }
            return;
        }
        // Both the block and the chunk at x >> 4, z >> 4 must pass; x -17 gives chunk -2.
        if (!level.m_46805_(block(ball.position()))) return;
        if (!level.m_143319_(ChunkPos.m_45589_(
                ball.position().x() >> 4, ball.position().z() >> 4))) return;
        // A relocated ball returns here; its entity appears at the new spot on a later pass.
        if (exposeGround(state, ball, level)) return;
        // An entity already exists for the ball: it is pulled back only outside the drift margin,
        // otherwise any motion is stopped.
        Entity current = level.m_8791_(ball.token());
        if (current != null) {
            // Reset position only outside the drift margin; otherwise just stop any motion.
            if (DragonCustodyRules.drifted(current.m_20185_(), current.m_20186_(),
                    current.m_20189_(), ball.position())) {
                double[] place = DragonCustodyRules.anchor(ball.position());
                current.m_20256_(Vec3.f_82478_);
                current.m_6021_(place[0], place[1], place[2]);
            } else if (current.m_20184_().m_82556_() > 0.0D) {
                current.m_20256_(Vec3.f_82478_);
            }
            return;
        }
        // A plant in the ball's cell is removed without drops.
        if (plant(level, block(ball.position())))
            level.m_7471_(block(ball.position()), false);
        // Spawned at the block centre, 0.35 above the floor, with zero motion.
        ItemEntity entity = new ItemEntity(level, ball.position().x() + .5, ball.position().y() + .35,
                ball.position().z() + .5, item(state, ball));
        // The entity UUID equals the ball token, which removePhysical, validGroundBall and pickup
        // rely on.
        entity.m_20084_(ball.token());
        entity.m_20242_(true);
        entity.m_20331_(true);
        entity.m_149678_();
        entity.m_20256_(Vec3.f_82478_);
        level.m_7967_(entity);
    }

    /** Last relocation per ball (key set:star). Within 30 seconds a ball is not relocated again.
     *  Not persisted. */
    private final Map<String, Long> exposedAt = new HashMap<>();

    /**
     * Moves a ground ball that is not reachable to the projected reachable position, unless it lies
     * beside a shrine of its set or was relocated within the last 30 seconds.
     */
    private boolean exposeGround(DragonCycle.State state, DragonCycle.Ball ball, ServerLevel level) {
        // Relocation is skipped when exposure is off or the ball lies beside any shrine of its
        // set.
        if (!DragonReleasePosition.exposed()) return false;
        DragonCycle.Position position = ball.position();
        DragonCycle.Position shrine = shrines.get(state.config().id());
        if (shrine != null && DragonCustodyRules.besideShrine(position, shrine)) return false;
        for (Shrine registered : additionalShrines.values()) {
            if (registered.set().equals(state.config().id())
                    && DragonCustodyRules.besideShrine(position, registered.position())) return false;
        }
        DragonCycle.Position corrected = projected(state, position,
                DragonCosmosDropBridge.exitAltitude(state.config().dimension()));
        // No projection, or a projection equal to the current spot, means the ball already stands
        // where it should.
        if (corrected == null || corrected.equals(position)) return false;
        String key = state.config().id() + ':' + ball.star();
        long now = System.currentTimeMillis();
        Long last = exposedAt.get(key);
        // A ball relocated within the last 30000 ms is left alone; the times are lost at restart.
        if (last != null && now - last < 30_000L) return false;
        exposedAt.put(key, now);
        // Removes the old entity; the ball is recreated at the new spot on a later pass.
        Entity stale = level.m_8791_(ball.token());
        if (stale instanceof ItemEntity item
                && belongsTo(state, Set.of(ball.token()), item.m_32055_())) stale.m_146870_();
        // movedAt is kept so a relocation does not reset the six-hour beam clock.
        save(DragonCycle.move(state, ball.token(), "ground", "ground", corrected, ball.movedAt()),
                "system", "exposed_relocated");
        LoggerFactory.getLogger("ChampionsDragon").info(
                "Set {}: ball {} was not reachable at {} {} {} and moved to {} {} {}",
                state.config().id(), ball.star(), position.x(), position.y(), position.z(), corrected.x(), corrected.y(), corrected.z());
        return true;
    }

    /**
     * Returning true means the service handled the item and the default pickup must not run; false
     * leaves untagged items to it.
     */
    public boolean pickup(ServerPlayer player, ItemEntity item) {
        // Untagged items keep vanilla pickup; a tagged item never reaches the vanilla inventory.
        if (!tagged(item.m_32055_())) return false;
        // While paused, tagged items are never picked up but stay on the ground.
        if (!healthy || ChampionsDragonApi.integration() == null) return true;
        for (DragonCycle.State state : repo.all()) {
            DragonCycle.Ball ball = ball(state, item.m_32055_());
            if (ball == null) continue;
            // Only the entity whose UUID is the ground ball's token can be picked up, by a player
            // who fails m_7500_ and m_5833_ and stands in the ball's dimension.
            if (!ball.holder().equals("ground") || !item.m_20148_().equals(ball.token())
                    || player.m_7500_() || player.m_5833_()
                    || !position(player).dimension().equals(ball.position().dimension())) return true;
            // With a full inventory the ball stays on the ground.
            int free = player.m_150109_().m_36062_();
            // A negative slot index means no free slot; the message repeats only when f_19797_ is
            // a multiple of 40.
            if (free < 0) {
                if (player.f_19797_ % 40 == 0) try {   // throttling: roughly every 2s
                    player.m_5661_(ChampionsDragonApi.message(player, "championscore.dragon.pickup_full"), true);
                } catch (RuntimeException ignored) {}
                return true;
            }
            // Custody is saved before the item enters the inventory and the entity is removed.
            DragonCycle.State updated = DragonCycle.move(state, ball.token(), "ground",
                    "player:" + player.m_20148_(), position(player), System.currentTimeMillis());
            save(updated, player.m_20148_().toString(), "discovered");
            player.m_150109_().m_6836_(free,
                    item(updated, updated.balls().get(ball.star() - 1)));
            player.m_150109_().m_6596_();
            item.m_146870_();
            ChampionsDragonShowApi.Show show = show();
            if (show != null) {
                String carrierId = "player:" + player.m_20148_();
                // held counts all balls this player now carries in the set, passed to the show
                // with the picked star.
                int held = (int) updated.balls().stream()
                        .filter(current -> current.holder().equals(carrierId)).count();
                int star = ball.star();
                showSafely("picked", () -> show.picked(player, star, held));
            }
            return true;
        }
        // A tagged entity matching no current ball is discarded.
        item.m_146870_();
        return true;
    }

    /**
     * True for a summoner of any running ritual and for the custody holder of any ball, in any
     * set.
     */
    public boolean carrying(ServerPlayer player) {
        // A running ritual of the player counts as carrying.
        return repo.all().stream().anyMatch(state -> (state.ritual() != null
                && state.ritual().player().equals(player.m_20148_()))
                || state.balls().stream().anyMatch(ball -> ball.holder().equals("player:" + player.m_20148_())));
    }

    /** Reconciles the balls in each player's inventory with stored custody and tracks carrier positions. */
    private void reconcilePlayers(DragonCycle.State state, long now) {
        for (ServerPlayer player : core.server().m_6846_().m_11314_()) {
            Set<UUID> present = new HashSet<>();
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                // Untagged items and balls of other sets are left alone here.
                ItemStack current = player.m_150109_().m_8020_(slot);
                // ball() is looked up before the set check, but balls of other sets are skipped
                // untouched.
                if (!tagged(current)) continue;
                DragonCycle.Ball ball = ball(state, current);
                if (!current.m_41783_().m_128469_(TAG).m_128461_("set").equals(state.config().id())) continue;
                // An item of no ball, of a ball held by someone else, or a second copy of a token
                // is removed from the slot.
                if (ball == null || !ball.holder().equals("player:" + player.m_20148_())
                        || !present.add(ball.token())) {
                    player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                    continue;
                }
                current.m_41764_(1);
                // A carrier outside the set's dimension has all balls released and the scan stops.
                if (!position(player).dimension().equals(state.config().dimension())) {
                    release(player, false);
                    break;
                }
            }
            DragonCycle.Ball carried = ball(state, player.f_36096_.m_142621_());
            if (carried != null && carried.holder().equals("player:" + player.m_20148_())) {
                // A cursor copy of a ball already found in a slot is removed so only one copy
                // stays.
                if (!present.add(carried.token())) player.f_36096_.m_142503_(ItemStack.f_41583_);
            }
            // Re-read because release may have saved a new state.
            state = repo.get(state.config().id());
            java.util.List<DragonCycle.Ball> updated = new java.util.ArrayList<>(state.balls());
            boolean changed = false;
            boolean staged = false;
            for (int index = 0; index < updated.size(); index++) {
                DragonCycle.Ball ball = updated.get(index);
                if (!ball.holder().equals("player:" + player.m_20148_())) continue;
                if (!position(player).dimension().equals(state.config().dimension())) {
                    release(player, false);
                    break;
                }
                // A ball recorded as carried but missing from the inventory goes to the ground
                // near the player.
                if (!present.contains(ball.token())) {
                    updated.set(index, ball.move("ground",
                            reachable(state, safePosition(state, position(player), ball.position())), now));
                    changed = true;
                } else if (!position(player).equals(ball.position())) {
                    updated.set(index, new DragonCycle.Ball(ball.star(), ball.token(), ball.holder(),
                            safePosition(state, position(player), ball.position()), ball.discovered(), now));
                    staged = true;
                }
            }
            // A custody change is saved at once; a position-only change is staged and an event is
            // published without a store write.
            if (changed) {
                state = state.change(state.phase(), updated, state.ritual(), state.grants(), state.dormantUntil());
                save(state, player.m_20148_().toString(), "custody_reconciled");
            } else if (staged) {
                state = state.change(state.phase(), updated, state.ritual(), state.grants(), state.dormantUntil());
                if (repo.stagedOlderThan(state.config().id(), now, CARRIED_POSITION_SAVE_MILLIS)) {
                    save(state, player.m_20148_().toString(), "custody_reconciled");
                } else {
                    repo.stage(state);
                    ChampionsDragonApi.publish(new ChampionsDragonApi.Event("custody_reconciled",
                            state.config().id(), state.id(), state.revision()));
                }
            }
        }
    }

    /** The current position if it is loaded, inside the border and height limits and dry;
     *  else the previous position in the set's dimension, else the shrine. */
    private DragonCycle.Position safePosition(DragonCycle.State state, DragonCycle.Position current,
                                              DragonCycle.Position previous) {
        // The current spot must be loaded, inside the border, strictly inside the height limits
        // (leaving room above) and free of fluid in its cell and the one below.
        ServerLevel level = level(current.dimension());
        if (level != null && level.m_46805_(block(current))
                && level.m_6857_().m_61937_(block(current))
                && current.y() > level.m_141937_() && current.y() < level.m_151558_() - 1
                && level.m_6425_(block(current)).m_76178_()
                && level.m_6425_(block(current).m_7495_()).m_76178_()) return current;
        // Fallback order: the previous position if it lies in the set's dimension, then the main
        // shrine, then the current spot itself.
        if (previous != null && previous.dimension().equals(state.config().dimension())) return previous;
        return shrines.getOrDefault(state.config().id(), current);
    }

    /** Blocks that are never a release spawn. */
    private static boolean dangerousReleaseBlock(BlockState state) {
        return state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_)
                || state.m_60713_(Blocks.f_50685_) || state.m_60713_(Blocks.f_50070_)
                || state.m_60713_(Blocks.f_152499_);
    }

    /** First projectable position among the two candidates and the set's shrine. */
    private DragonCycle.Position releasePosition(DragonCycle.State state,
                                                 DragonCycle.Position first,
                                                 DragonCycle.Position second,
                                                 double altitude) {
        // Candidates are tried in order (first, second, main shrine); a null candidate simply
        // projects to null.
        for (DragonCycle.Position candidate : new DragonCycle.Position[]{
                first, second, shrines.get(state.config().id())}) {
            DragonCycle.Position result = projected(state, candidate, altitude);
            if (result != null) return result;
        }
        return null;
    }

    /** Projects a position to reachable ground when exposure is enabled. */
    private DragonCycle.Position reachable(DragonCycle.State state, DragonCycle.Position position) {
        // With exposure off the position is returned as is; a failed projection also keeps the
        // input.
        if (!DragonReleasePosition.exposed()) return position;
        DragonCycle.Position projected = projected(state, position, Double.POSITIVE_INFINITY);
        return projected == null ? position : projected;
    }

    private DragonCycle.Position projected(DragonCycle.State state,
                                           DragonCycle.Position position,
                                           double altitude) {
        // Positions outside the set's dimension or with no level cannot be projected.
        if (position == null || !position.dimension().equals(state.config().dimension())) return null;
        ServerLevel level = level(position.dimension());
        if (level == null) return null;
        return DragonReleasePosition.find(position, altitude, new DragonReleasePosition.Terrain() {
            @Override public int minY() { return level.m_141937_(); }
            @Override public int maxY() { return level.m_151558_(); }
            @Override public boolean available(DragonCycle.Position candidate) {
                return level.m_46805_(block(candidate))
                        && level.m_6857_().m_61937_(block(candidate));
            }
            @Override public int surfaceY(DragonCycle.Position candidate) {
                return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        candidate.x(), candidate.z());
            }
            @Override public boolean clear(DragonCycle.Position candidate) {
                BlockPos block = block(candidate);
                // The spot needs no collision in an item-sized box at the block, both cells free
                // of fluid and neither cell one of the refused blocks.
                AABB item = EntityType.f_20532_.m_20680_().m_20393_(Vec3.m_82539_(block));
                for (VoxelShape shape : level.m_186434_(null, item)) {
                    if (!shape.m_83281_()) return false;
                }
                return level.m_6425_(block).m_76178_()
                        && level.m_6425_(block.m_7494_()).m_76178_()
                        && !dangerousReleaseBlock(level.m_8055_(block))
                        && !dangerousReleaseBlock(level.m_8055_(block.m_7494_()));
            }
            @Override public boolean safeFloor(DragonCycle.Position candidate) {
                // The floor must pass m_60783_ facing up, hold no fluid and be none of the four
                // listed blocks.
                BlockPos floor = block(candidate).m_7495_();
                BlockState state = level.m_8055_(floor);
                return state.m_60783_(level, floor, Direction.UP)
                        && level.m_6425_(floor).m_76178_()
                        && !state.m_60713_(Blocks.f_50450_)
                        && !state.m_60713_(Blocks.f_50128_)
                        && !state.m_60713_(Blocks.f_50683_)
                        && !state.m_60713_(Blocks.f_50684_);
            }
        });
    }

    /** Refuses travel while the player carries balls or runs a ritual, and tells the player why. */
    public boolean refuseTravel(ServerPlayer player) {
        // Only carriers and summoners are refused; a paused or stopping service lets every travel
        // through.
        if (player == null || !healthy || stopping || !carrying(player)) return false;
        try {
            Component message = ChampionsDragonApi.message(
                    player, "championscore.dragon.teleport_refused");
            player.m_213846_(message);
            player.m_5661_(message, true);
        } catch (RuntimeException ignored) {
            // The movement has already been refused; a message failure changes nothing.
        }
        return true;
    }

    /** Releases the balls a player carries back to the ground near the player. */
    public void release(ServerPlayer player, boolean expired) {
        // Nothing is released while stopping; an expiry release needs the server still up.
        if (stopping || (expired && !core.server().m_130010_())) return;
        // Release runs only while not stopping, and an expiry release also requires m_130010_ to
        // be true.
        releaseNow(player, expired);
    }

    private void releaseNow(ServerPlayer player, boolean expired) {
        // Paused service releases nothing; the balls stay carried.
        if (!healthy) return;
        for (DragonCycle.State state : repo.all()) {
            long now = System.currentTimeMillis();
            double altitude = DragonCosmosDropBridge.exitAltitude(player, state.config().dimension());
            // A ritual of this player is interrupted and saved before balls are released, then its
            // presentation ends.
            if (state.ritual() != null && state.ritual().player().equals(player.m_20148_())) {
                DragonCycle.State interrupted = state;
                state = DragonCycle.interrupt(state, now);
                save(state, player.m_20148_().toString(), "ritual_interrupted");
                endPresentation(interrupted, "INTERRUPTED", now);
            }
            // Outside the set's dimension the ball's last stored position is used.
            int announced = 0;
            DragonCycle.Position released = null;
            for (DragonCycle.Ball ball : java.util.List.copyOf(state.balls())) {
                if (!ball.holder().equals("player:" + player.m_20148_())) continue;
                // Outside the set's dimension the ball's last stored position is the drop point.
                DragonCycle.Position dropped = position(player).dimension().equals(state.config().dimension())
                        ? position(player) : ball.position();
                DragonCycle.Position safe = releasePosition(
                        state, dropped, ball.position(), altitude);
                // Without a safe spot the ball becomes pending with the exit altitude and keeps
                // the drop point.
                String holder = safe == null
                        ? DragonReleasePosition.pendingHolder(altitude) : "ground";
                state = DragonCycle.move(state, ball.token(), ball.holder(),
                        holder, safe == null ? dropped : safe, now);
                // Each ball is saved as it moves, so a failure keeps the balls already released.
                save(state, player.m_20148_().toString(), "released");
                announced++;
                released = safe == null ? dropped : safe;
            }
            if (!expired) announceRelease(player, announced, released);
            // Every tagged item of this set is removed from the inventory and cursor after custody
            // moved, including copies that matched no ball.
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                ItemStack current = player.m_150109_().m_8020_(slot);
                if (!tagged(current)) continue;
                if (current.m_41783_().m_128469_(TAG).m_128461_("set").equals(state.config().id())) {
                    player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                }
            }
            if (tagged(player.f_36096_.m_142621_())
                    && player.f_36096_.m_142621_().m_41783_().m_128469_(TAG)
                    .m_128461_("set").equals(state.config().id())) {
                player.f_36096_.m_142503_(ItemStack.f_41583_);
            }
        }
    }

    // ---- Manual invocation ---------------------------------

    /** Starts a ritual at the nearest shrine for a player holding all seven balls. */
    public String invoke(ServerPlayer player, String set) {
        // Manual invocation checks health only; this method does not call requireServerThread.
        if (!healthy) return "providers_unavailable";
        DragonCycle.State state = repo.get(set);
        if (state == null) return "unknown_set";
        // Candidates are the main shrine and every registered shrine of the set, owned ones only
        // when player shrines are enabled.
        java.util.List<DragonCycle.Position> shrines = new java.util.ArrayList<>();
        if (this.shrines.containsKey(set)) shrines.add(this.shrines.get(set));
        for (Shrine added : additionalShrines.values()) {
            if (added.set().equals(set) && (added.owner() == null || state.config().playerShrines()))
                shrines.add(added.position());
        }
        DragonCycle.Position shrine = shrines.stream()
                .min(Comparator.comparingDouble(position -> position(player).distanceSquared(position)))
                .orElse(null);
        if (shrine == null) return "shrine_missing";
        // The player must stand within the ritual radius of the nearest shrine and fail both
        // m_7500_ and m_5833_.
        if (position(player).distanceSquared(shrine) > state.config().ritualRadius() * state.config().ritualRadius()
                || player.m_7500_() || player.m_5833_()) return "enter_shrine";
        ChampionsDragonApi.WorldPolicy policy = ChampionsDragonApi.worldPolicy();
        if (policy == null || !policy.ritualAllowed(player.m_284548_(), block(shrine))) return "shrine_not_contestable";
        try {
            Set<UUID> invoked = new HashSet<>();
            // Only the slots of f_35974_ and the stack from m_21206_ are counted; exactly seven
            // distinct ball tokens are required.
            for (ItemStack stack : player.m_150109_().f_35974_) {
                DragonCycle.Ball ball = ball(state, stack);
                if (ball != null) invoked.add(ball.token());
            }
            DragonCycle.Ball carriedBall = ball(state, player.m_21206_());
            if (carriedBall != null) invoked.add(carriedBall.token());
            if (invoked.size() != 7) return "seven_balls_required";
            if (core.dragonBoons() != null
                    && core.dragonBoons().repeatedSummoner(set, player.m_20148_())) return "repeat_summoner";
            // begin may throw IllegalStateException, whose message is returned as the status.
            DragonCycle.State ritual = DragonCycle.begin(state, player.m_20148_(), core.clans().clanOf(player.m_20148_()),
                    shrine, System.currentTimeMillis(),
                    DragonCycle.facingYaw(shrine, player.m_20185_(), player.m_20189_(), player.m_146908_()));
            save(ritual, player.m_20148_().toString(), "ritual_started");
            if (core.dragonBoons() != null)
                core.dragonBoons().recordSummoner(set, player.m_20148_());
            opened.remove(ritual.id());
            // The inventory is cleared only after the ritual is saved, using the pre-ritual state
            // to match items.
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++)
                if (ball(state, player.m_150109_().m_8020_(slot)) != null) player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            ChampionsDragonApi.broadcast(core.server(), ChampionsDragonApi.setKey(ritual.config().id(),
                    "championscore.dragon.ritual"), player.m_5446_());
            openRitualPresentation(player, ritual);
            return "ritual_started";
        } catch (IllegalStateException failure) {
            return failure.getMessage();
        }
    }

    /** The ritual is already saved; a presentation failure must never roll it back. */
    private void openRitualPresentation(ServerPlayer player, DragonCycle.State ritual) {
        // The ritual is already saved; a menu failure is logged and the ritual continues.
        try { DragonCycleMenu.open(this, player, ritual); }
        catch (RuntimeException failure) {
            LoggerFactory.getLogger("ChampionsDragon")
                    .warn("Could not open ritual presentation", failure);
        }
    }

    /** Erases all Dragon Ball markers of a set immediately after authoritative state changes. */
    private void clearSignals(String set) {
        // Clearing radarSent for every player forces the next sendRadar to resend all sets.
        radarSent.clear();
        for (ServerPlayer online : core.server().m_6846_().m_11314_()) {
            for (int star = 1; star <= 7; star++)
                ChampionsWaypointApi.remove(online, new ResourceLocation("champions_dragon", set + "_" + star));
            // An empty list clears the radar of the set.
            if (ChampionsDragonApi.integration() != null)
                ChampionsDragonApi.integration().radar(online, set, java.util.List.of());
        }
    }

    /** Admin cancel: ends the cycle, removes its physical balls and closes a running ritual. */
    public String cancel(String set, String actor) {
        core.requireServerThread();
        if (!healthy || stopping) return "cycles_unavailable";
        DragonCycle.State state = repo.get(set);
        if (state == null) return "unknown_set";
        // A dormant set with no running search has nothing to cancel.
        if (state.phase() == DragonCycle.Phase.DORMANT && !searches.containsKey(set)) return "cycle_not_active";
        // The cancelled state is saved first; if that fails nothing physical is touched.
        try { save(DragonCycle.cancel(state), actor, "cycle_cancelled"); }
        catch (RuntimeException locked) { return "persistence_failed"; }
        Search search = searches.remove(set);
        if (search != null) search.release();
        opened.remove(state.id());
        // Items are removed using the pre-cancel state so the tokens are those of the balls being
        // taken away.
        removePhysical(state);
        if (state.ritual() != null) {
            // Close the ritual menu and end the presentation.
            DragonCycleMenu.forgetAndClose(
                    core.server().m_6846_().m_11259_(state.ritual().player()));
            endPresentation(state, "INTERRUPTED", System.currentTimeMillis());
        }
        clearSignals(set);
        return "success";
    }

    /**
     * Forces a ritual at the nearest shrine of the set during surge or hunt, without the seven balls;
     * every physical ball of the cycle is removed.
     */
    public String forceInvoke(ServerPlayer player, String set) {
        core.requireServerThread();
        if (!healthy || stopping || ChampionsDragonApi.integration() == null) return "providers_unavailable";
        DragonCycle.State state = repo.get(set);
        if (state == null) return "unknown_set";
        // Only during surge or hunt.
        if (state.phase() != DragonCycle.Phase.SURGE && state.phase() != DragonCycle.Phase.HUNT) return "ritual_unavailable";
        if (player.m_7500_() || player.m_5833_()) return "survival_required";
        java.util.List<DragonCycle.Position> shrines = new java.util.ArrayList<>();
        if (this.shrines.containsKey(set)) shrines.add(this.shrines.get(set));
        for (Shrine added : additionalShrines.values()) {
            if (added.set().equals(set) && (added.owner() == null || state.config().playerShrines()))
                shrines.add(added.position());
        }
        DragonCycle.Position shrine = shrines.stream()
                .min(Comparator.comparingDouble(position -> position(player).distanceSquared(position))).orElse(null);
        if (shrine == null) return "shrine_missing";
        if (position(player).distanceSquared(shrine) > state.config().ritualRadius() * state.config().ritualRadius())
            return "enter_shrine";
        ChampionsDragonApi.WorldPolicy policy = ChampionsDragonApi.worldPolicy();
        if (policy == null || !policy.ritualAllowed(player.m_284548_(), block(shrine))) return "shrine_not_contestable";
        // beginForced starts the ritual without the seven balls; the pre-ritual state is kept for
        // the item removal below.
        DragonCycle.State ritual = DragonCycle.beginForced(state, player.m_20148_(),
                core.clans().clanOf(player.m_20148_()), shrine, System.currentTimeMillis(),
                DragonCycle.facingYaw(shrine, player.m_20185_(), player.m_20189_(), player.m_146908_()));
        try {
            save(ritual, player.m_20148_().toString(), "ritual_forced");
        } catch (RuntimeException persistence) {
            return "persistence_failed";
        }
        // Every physical copy of the pre-ritual balls is removed, and signals are cleared at once.
        removePhysical(state);
        opened.remove(state.id());
        clearSignals(set);
        ChampionsDragonApi.broadcast(core.server(), ChampionsDragonApi.setKey(ritual.config().id(),
                "championscore.dragon.ritual"), player.m_5446_());
        openRitualPresentation(player, ritual);
        return "ritual_started";
    }

    public String wish(ServerPlayer player, String set, String wish, String country) {
        DragonCycle.State state = repo.get(set);
        // A state whose ritual fails ritualValid refuses the wish as interrupted.
        if (state == null || !ritualValid(state)) return "ritual_interrupted";
        try {
            UUID clan = core.clans().clanOf(player.m_20148_());
            DragonCycle.State confirmed = DragonCycle.confirm(state, player.m_20148_(),
                    clan, wish, country, System.currentTimeMillis());
            // The newest grant is the one just confirmed; clan and eligibility checks run on it
            // before anything is saved.
            DragonCycle.Grant grant = confirmed.grants().get(confirmed.grants().size() - 1);
            if (grant.wish().category().equals("clan") && !core.clans().can(clan, player.m_20148_(), "core.refuel"))
                return "clan_permission_required";
            String eligibility = ChampionsDragonApi.eligible(grant);
            if (!"success".equals(eligibility)) return eligibility;
            // Only after every check passes is the confirmed state saved and the presentation
            // ended.
            save(confirmed, player.m_20148_().toString(), "wish_confirmed");
            endPresentation(state, "CONFIRMED", System.currentTimeMillis());
            // The wish is confirmed: close the ritual menu.
            DragonCycleMenu.forgetAndClose(player);
            ChampionsDragonShowApi.Show show = show();
            DragonCycle.Position shrine = state.ritual().shrine();
            long rest = this.restMillis(confirmed, System.currentTimeMillis());
            if (show != null) showSafely("ended", () -> show.ended(set, shrine, rest));
            // Clearing radarSent makes the next pass resend every radar view.
            radarSent.clear();   // forces the next radar refresh
            return "success";
        } catch (IllegalStateException | IllegalArgumentException failure) {
            return failure.getMessage();
        }
    }

    /**
     * Confirms several wishes at once; nothing is saved unless every new grant passes the clan,
     * target and eligibility checks. A single wish uses {@link #wish}.
     */
    public String wishAll(ServerPlayer player, String set, java.util.List<String> wishes, String country) {
        // An empty list is unknown_wish; a single wish goes through wish().
        if (wishes == null || wishes.isEmpty()) return "unknown_wish";
        if (wishes.size() == 1) return wish(player, set, wishes.get(0), country);
        DragonCycle.State state = repo.get(set);
        if (state == null || !ritualValid(state)) return "ritual_interrupted";
        try {
            UUID clan = core.clans().clanOf(player.m_20148_());
            long now = System.currentTimeMillis();
            DragonCycle.State confirmed = DragonCycle.confirmAll(state, player.m_20148_(),
                    clan, wishes, country, now, wishSlots(set));
            // Only grants added by confirmAll are checked; any refusal returns before the save, so
            // nothing is stored.
            for (DragonCycle.Grant grant : confirmed.grants()
                    .subList(state.grants().size(), confirmed.grants().size())) {
                if (grant.wish().category().equals("clan")
                        && !core.clans().can(clan, player.m_20148_(), "core.refuel")) {
                    return "clan_permission_required";
                }
                if (DragonCycle.needsTarget(grant.wish())) return "target_required";
                String eligibility = ChampionsDragonApi.eligible(grant);
                if (!"success".equals(eligibility)) return eligibility;   // nothing saved yet
            }
            save(confirmed, player.m_20148_().toString(), "wish_confirmed");
            endPresentation(state, "CONFIRMED", now);
            DragonCycleMenu.forgetAndClose(player);
            ChampionsDragonShowApi.Show show = show();
            DragonCycle.Position shrine = state.ritual().shrine();
            long rest = this.restMillis(confirmed, now);
            if (show != null) showSafely("ended", () -> show.ended(set, shrine, rest));
            radarSent.clear();
            return "success";
        } catch (IllegalStateException | IllegalArgumentException failure) {
            return failure.getMessage();
        }
    }

    /** Delivers the first pending grant; a provider failure leaves it uncertain for reconciliation. */
    private void deliver(DragonCycle.State state) {
        for (DragonCycle.Grant grant : state.grants()) {
            // Only the first pending grant is delivered; the break below ends the loop after it.
            if (!grant.status().equals("pending")) continue;
            // The grant is stored as dispatching before the provider call, so a stop during the
            // call leaves a state reconcileGrant accepts.
            updateGrant(state, grant, "dispatching");
            ChampionsDragonApi.Delivery result;
            try {
                result = ChampionsDragonApi.deliver(grant);
            } catch (RuntimeException failure) {
                result = ChampionsDragonApi.Delivery.UNCERTAIN;
                LoggerFactory.getLogger("ChampionsDragon").error(
                        "Wish provider failed; operation retained for reconciliation: " + grant.id(), failure);
            }
            // Re-read because updateGrant saved a new state; APPLIED becomes applied, RETRY
            // pending and anything else uncertain.
            updateGrant(repo.get(state.config().id()), grant,
                    result == ChampionsDragonApi.Delivery.APPLIED ? "applied"
                            : result == ChampionsDragonApi.Delivery.RETRY ? "pending" : "uncertain");
            if (result == ChampionsDragonApi.Delivery.APPLIED) ChampionsDragonApi.publish(
                    new ChampionsDragonApi.Event("wish_delivered:" + grant.wish().id(),
                            state.config().id(), grant.id(), 0L));
            // Only a confirmed delivery triggers the ceremony.
            if (result == ChampionsDragonApi.Delivery.APPLIED && show() != null) {
                ServerPlayer online = core.server().m_6846_().m_11259_(grant.player());
                ChampionsDragonShowApi.Show finalShow = show();
                if (online != null) showSafely("granted", () -> finalShow.granted(
                        online, grant.wish().id(), DragonCycleMenu.title(online, grant.wish().id()),
                        grant.wish().category()));
            }
            // A failed notification never replays a delivery that was already applied.
            if (result == ChampionsDragonApi.Delivery.APPLIED) {
                try { ChampionsDragonApi.integration().delivered(grant); }
                catch (RuntimeException failure) {
                    LoggerFactory.getLogger("ChampionsDragon").warn(
                            "Delivery confirmed but notification failed: {}", grant.id(), failure);
                }
            }
            break;
        }
    }

    /** Sends the final presentation phase to players near the ritual shrine. */
    private void endPresentation(DragonCycle.State state, String phase, long now) {
        // Nothing to end without a ritual or integration.
        if (state.ritual() == null || ChampionsDragonApi.integration() == null) return;
        for (ServerPlayer online : core.server().m_6846_().m_11314_()) {
            if (position(online).distanceSquared(state.ritual().shrine()) < 256 * 256) {
                try {
                    ChampionsDragonApi.integration().presentation(online, phase, state.ritual(), now);
                } catch (RuntimeException failure) {
                    LoggerFactory.getLogger("ChampionsDragon").warn("Dragon presentation failed", failure);
                }
            }
        }
    }

    /**
     * Only the matching grant's status changes; the state is saved with operation grant_ plus the
     * status.
     */
    private void updateGrant(DragonCycle.State state, DragonCycle.Grant grant, String status) {
        java.util.List<DragonCycle.Grant> grants = state.grants().stream().map(current -> current.id().equals(grant.id())
                ? new DragonCycle.Grant(current.id(), current.player(), current.clan(), current.wish(),
                current.target(), status, current.created()) : current).toList();
        save(state.change(state.phase(), state.balls(), state.ritual(), grants, state.dormantUntil()),
                "system", "grant_" + status);
    }

    /**
     * Every save publishes an event with the operation, set, state id and revision.
     */
    private void save(DragonCycle.State state, String actor, String operation) {
        repo.save(state, actor, operation);
        ChampionsDragonApi.publish(new ChampionsDragonApi.Event(operation, state.config().id(),
                state.id(), state.revision()));
    }

    // ---- Shrine configuration and preparation -------------------------------------

    /** Registers/replaces the shrine of a set at the player's position for subsequent cycles. */
    public String setShrine(ServerPlayer player, String set) {
        core.requireServerThread();
        DragonCycle.State state = repo.get(set);
        if (state == null) return "unknown_set";
        DragonCycle.Position position = position(player);
        ChampionsDragonApi.WorldPolicy policy = ChampionsDragonApi.worldPolicy();
        // The player must stand in the set's dimension, m_129799_ must be true and the ritual
        // policy must allow the spot.
        if (!state.config().dimension().equals(position.dimension()) || policy == null
                || !core.server().m_129799_()
                || !policy.ritualAllowed(player.m_284548_(), block(position))) {
            return "shrine_not_contestable";
        }
        // Unless multiple altars are allowed, the shrine must be within reach of an existing altar of the set.
        if (!DragonCustodyRules.multiAltar()) {
            // The limit is at least 8 blocks: a ritual radius of 5 gives 8, of 20 gives 20.
            double limit = Math.max(8, state.config().ritualRadius());
            java.util.List<DragonCycle.Position> neighbours = otherAltars(set, null);
            // With no other altars the shrine may be anywhere; otherwise one altar must be within
            // the limit.
            if (!neighbours.isEmpty() && neighbours.stream().noneMatch(
                        foreign -> foreign.distanceSquared(position) <= limit * limit)) {
                DragonCycle.Position where = neighbours.get(0);
                return "altar_elsewhere " + where.x() + " " + where.y() + " " + where.z()
                        + " (stand within " + (int) limit + " blocks of it)";
            }
        }
        try {
            store.save("dragon_shrine", set, new Gson().toJsonTree(position));
            // The map changes only after the row is stored.
            shrines.put(set, position);   // only visible after the store commits
            return "success";
        } catch (Exception failure) {
            return "persistence_failed";
        }
    }

    /** Starts the search for the seven ball positions of a set. */
    public String prepare(String set) { return prepare(set, "api"); }

    /**
     * Validates providers, shrine and all seven sphere assets before the search for ball positions
     * starts, so a cycle never starts without its assets.
     */
    public String prepare(String set, String actor) {
        core.requireServerThread();
        DragonCycle.State state = repo.get(set);
        long now = System.currentTimeMillis();
        // Providers are checked before the set exists check, so a paused service answers
        // providers_unavailable for any set.
        if (!healthy || ChampionsDragonApi.integration() == null || ChampionsDragonApi.rewards() == null
                || ChampionsDragonApi.worldPolicy() == null) return "providers_unavailable";
        if (state == null) return "unknown_set";
        // Only a dormant set past dormantUntil and without a running search may prepare.
        if (state.phase() != DragonCycle.Phase.DORMANT || now < state.dormantUntil()
                || searches.containsKey(set)) return "cycle_not_ready";
        // The staged config, filtered by DragonNamekExtras, is frozen into the state when it
        // differs from the stored one.
        DragonCycle.Config frozen = DragonNamekExtras.filter(
                configurations.getOrDefault(set, state.config()));
        if (!frozen.equals(state.config())) {
            state = new DragonCycle.State(state.id(), frozen, state.phase(), state.started(),
                    state.dormantUntil(), state.lastScheduleDay(), state.balls(), state.ritual(),
                    state.grants(), state.revision() + 1);
            save(state, "system", "catalog_frozen");
        }
        // A missing main shrine or dimension stops the start before any asset check.
        if (!shrines.containsKey(set) || level(state.config().dimension()) == null)
            return "shrine_or_dimension_missing";
        // Each staged wish effect must be supported by a reward provider.
        if (state.config().wishes().stream().anyMatch(
                wish -> !ChampionsDragonApi.supportsEffect(wish.effect())))
            return "reward_provider_missing";

        DragonCycle.Position shrine = shrines.get(set);
        ChampionsDragonApi.WorldPolicy policy = ChampionsDragonApi.worldPolicy();
        if (!shrine.dimension().equals(state.config().dimension()) || policy == null
                || !policy.ritualAllowed(level(state.config().dimension()), block(shrine)))
            return "shrine_not_contestable";
        try {
            // All seven spheres must exist; a provider exception also counts as missing.
            for (int star = 1; star <= 7; star++)
                if (ChampionsDragonApi.integration().sphere(set, star).m_41619_())
                    return "sphere_asset_missing";
        } catch (RuntimeException ignored) { return "sphere_asset_missing"; }
        // A failed audit write throws IllegalStateException out of prepare, and no search is
        // created.
        storeAudit(actor, "extraordinary_requested", set, "validated_start");
        // A new validated start clears the set's no-room warning.
        noRoom.remove(set);   // a new validated start clears the no-room warning
        Search search = new Search();
        search.actor = actor;
        // The search starts empty; prepareTick probes it from the next tick.
        searches.put(set, search);
        return "preparing";
    }

}
