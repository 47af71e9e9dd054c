/*
 * Runs treasure hunts for dragon wish grants: each hunt searches random spots around its
 * dimension's border centre, waits an activation delay, then lets players claim caches by
 * interacting and staying put for five seconds, and credits the winner. tick drives each active
 * hunt by its readyAt value (0 searching, positive ready time, -1 cancelled), calling prepare,
 * ensurePlaced, markers and deliver. Every hunt change is written through save or a store
 * transaction before the in-memory maps change, and the constructor reloads hunts and settings.
 * The other maps hold only transient throttles, chunk tickets and openings keyed by cache, player
 * or grant id.
 */
package com.melvora.core.server.dragon;

import com.melvora.core.api.ChampionsDragonApi;
import com.melvora.core.api.ChampionsDragonApi.Delivery;
import com.melvora.core.api.ChampionsDragonApi.Event;
import com.melvora.core.api.ChampionsDragonApi.Rewards;
import com.melvora.core.api.ChampionsDragonApi.WorldPolicy;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.dragon.DragonCycle.Grant;
import com.melvora.core.server.dragon.DragonCycle.Position;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import static com.melvora.core.api.ChampionsDragonApi.configuredResources;
import static com.melvora.core.api.ChampionsDragonApi.publish;
import static com.melvora.core.api.ChampionsDragonApi.rewards;
import static com.melvora.core.api.ChampionsDragonApi.validateWishParameters;
import static com.melvora.core.api.ChampionsDragonApi.worldPolicy;

public final class DragonTreasures {
    /**
     * Key in a cache block entity's persistent data that holds the cache id; owned compares it
     * with the cache to recognise the cache's own block.
     */
    public static final String CACHE_TAG = "ChampionsDragonCache";
    /**
     * Age after which an unready chunk ticket is given up, used both for search candidates in
     * prepare and for placement tickets.
     */
    private static final long CHUNK_TIMEOUT_MILLIS = 30_000L;

    /**
     * delivery starts as available, becomes pending once claimed, dispatching while deliver
     * credits, then applied, pending or uncertain; cancelled and expired end unclaimed caches.
     * placed records that ensurePlaced committed to writing the block.
     */
    public record Cache(UUID id, Position position, UUID winner, String delivery, boolean placed) {}
    /**
     * readyAt is 0 while searching, the time the last cache was found once ready, and -1 after
     * cancellation; announced opens markers, hints and clues to all players instead of only the
     * owner.
     */
    public record Hunt(Grant grant, String dimension, long readyAt, boolean announced, List<Cache> caches) {}
    /**
     * origin is where the player stood when the opening began; tick drops the opening once they
     * move more than one block from it.
     */
    private record Opening(UUID player, long started, Position origin) {}

    /**
     * Per-hunt state of prepare's position search: the candidate column waiting on its chunk
     * ticket, the attempt counter and the found count last shown to the owner.
     */
    private static final class Search {
        BlockPos candidate;
        int attempts;
        /**
         * Starts at -1 so tick reports the first found count to the owner, even zero.
         */
        int displayedProgress = -1;
        DragonChunkTicket ticket;

        /**
         * Clears the ticket after releasing it, so a second call releases nothing.
         */
        void release() {
            if (ticket != null) {
                ticket.release();
                ticket = null;
            }
        }
    }

    private final ChampionsCoreServer core;
    private final SqliteStore store;
    private final Gson gson = new Gson();
    /**
     * Every known hunt by grant id, kept after it settles so find, diagnosis and snapshot still
     * see it; insertion order fixes diagnosis order.
     */
    private final Map<UUID, Hunt> hunts = new LinkedHashMap<>();
    /**
     * Grant ids that tick still processes; an id is only added right after its hunts entry is
     * stored, so lookups through hunts never miss.
     */
    private final Set<UUID> activeHunts = new LinkedHashSet<>();
    /**
     * Claims in progress keyed by cache id; never persisted, so a restart forgets them.
     */
    private final Map<UUID, Opening> openings = new HashMap<>();
    /**
     * Search state per grant id, created on demand by prepare and dropped by releaseSearch once
     * the hunt is ready or cancelled.
     */
    private final Map<UUID, Search> searches = new HashMap<>();
    /**
     * Last countdown second shown to each owner, so a second is announced once although tick runs
     * many times within it.
     */
    private final Map<UUID, Long> lastWaitNotice = new HashMap<>();
    /**
     * Time before which ensurePlaced skips a cache, set five seconds ahead after each placement
     * failure.
     */
    private final Map<UUID, Long> placementRetryAt = new HashMap<>();
    /**
     * Chunk tickets requested so a cache's chunk can be placed into; loaded treats the chunk as
     * unloaded until its ticket is ready.
     */
    private final Map<UUID, DragonChunkTicket> placementTickets = new HashMap<>();
    /**
     * Per-cache time of the last placement warning, limiting the log to one line a minute per
     * cache.
     */
    private final Map<UUID, Long> lastPlacementWarning = new HashMap<>();
    /**
     * Shared by all caches, so at most one new placement chunk request is made per second across
     * every hunt.
     */
    private long lastChunkRequestAt;
    /**
     * These defaults are replaced by stored dragon_treasure_setting documents at load and by
     * setSetting, and are passed as fallbacks when wish parameters are read.
     */
    private int minSpacing = 256;
    private double maxSearchRadius = 8192.0;
    private long activationDelayMillis = 90_000L;
    private long publicDelayMillis = 30_000L;

    /**
     * Fails construction on any malformed hunt, more than 24 caches, an invalid setting, a public
     * delay not below activation, or invalid hunt documents, instead of running on partial state.
     * Every loaded hunt starts active because cleanedCaches is empty after a restart; tick settles
     * finished ones once their caches are cleaned again.
     */
    public DragonTreasures(ChampionsCoreServer core, SqliteStore store) throws SQLException {
        this.core = core;
        this.store = store;
        for (SqliteStore.Document document : store.load("dragon_treasures")) {
            Hunt hunt = gson.fromJson(document.payload(), Hunt.class);
            if (hunt == null || hunt.grant() == null || hunt.caches() == null || hunt.caches().size() > 24) {
                throw new IllegalStateException("corrupt_treasure_hunt");
            }
            hunts.put(hunt.grant().id(), hunt);
            activeHunts.add(hunt.grant().id());
        }
        for (SqliteStore.Document setting : store.load("dragon_treasure_setting")) applySetting(setting.id(), setting.payload().getAsString());
        if (publicDelayMillis >= activationDelayMillis) throw new IllegalStateException("invalid_treasure_timing");
        if (!store.invalidDocuments("dragon_treasures").isEmpty()) throw new IllegalStateException("corrupt_treasure_hunt");
    }

    /**
     * Wish parameters read with the server settings as fallback; spacing and the delays use the
     * same bounds applySetting enforces, count uses 1 to 24, and the delays are given in seconds
     * and returned in milliseconds.
     */
    private int count(Hunt hunt) { return hunt.grant().wish().intParam("count", 6, 1, 24); }
    private int spacing(Hunt hunt) { return hunt.grant().wish().intParam("spacing", minSpacing, 32, 1024); }
    private long activation(Hunt hunt) { return hunt.grant().wish().secondsParam("activation_delay", activationDelayMillis / 1000L, 10L, 3600L) * 1000L; }
    /**
     * Capped one second below activation so the announcement always precedes it: public_delay 3600
     * with activation_delay 10 yields 9000 ms.
     */
    private long publicDelay(Hunt hunt) { long value = hunt.grant().wish().secondsParam("public_delay", publicDelayMillis / 1000L, 0L, 3600L) * 1000L; return Math.min(value, activation(hunt) - 1000L); }

    /**
     * Configured resources win; otherwise the classic zeni and essence amounts are used, each
     * skipped when it is the string "0", so a wish with neither gives an empty map, which deliver
     * treats as uncertain.
     */
    private java.util.Map<String, String> rewardsOf(Hunt hunt) {
        java.util.Map<String, String> configured = configuredResources(hunt.grant().wish());
        if (!configured.isEmpty()) return configured;
        LinkedHashMap<String, String> classic = new LinkedHashMap<>();
        if (!"0".equals(hunt.grant().wish().zeni())) classic.put("zeni", hunt.grant().wish().zeni());
        if (!"0".equals(hunt.grant().wish().essences())) classic.put("essencias", hunt.grant().wish().essences());
        return classic;
    }

    /**
     * Time of each cache's last visual check; ensureVisuals runs at most every five seconds per
     * cache.
     */
    private final java.util.Map<UUID, Long> lastVisualCheck = new java.util.HashMap<>();
    /**
     * Per-player time of the last hint, pruned of offline players at the start of every tick.
     */
    private final java.util.Map<UUID, Long> lastHint = new java.util.HashMap<>();
    private record ShownMarker(com.melvora.core.api.waypoint.Waypoint value, long sentAt) {}
    /**
     * Markers last sent to each player with their send time; weak keys let an entry go once
     * nothing else holds that player object.
     */
    private final java.util.Map<net.minecraft.server.level.ServerPlayer, java.util.Map<UUID, ShownMarker>> shownMarkers = new java.util.WeakHashMap<>();
    /**
     * Caches whose block and displays are gone; settled needs every cache here, and ensurePlaced
     * removes a cache again before placing it.
     */
    private final java.util.Set<UUID> cleanedCaches = new java.util.HashSet<>();
    /**
     * Next time a terminal hunt may be swept; tick also uses its absence to clear markers only on
     * the first terminal tick.
     */
    private final java.util.Map<UUID, Long> terminalSweepAt = new java.util.HashMap<>();
    private static final String VISUAL_TAG = "champions_dragon_cache";

    /**
     * Per-cache entity tag built from the UUID without hyphens, so displays of different caches
     * are told apart.
     */
    private String visualTag(UUID cache) { return "champions_cache_" + cache.toString().replace("-", ""); }

    /**
     * Keeps one item display and one text display tagged for the cache near its block, spawning
     * only the missing kind. The check time is stored before spawning, so after a logged failure
     * the next try waits out the five-second throttle. The search box here is grown by 2.0, while
     * removeVisuals uses 3.0.
     */
    private void ensureVisuals(ServerLevel world, Cache cache, long now) {
        if (now - lastVisualCheck.getOrDefault(cache.id(), 0L) < 5000L) return;
        lastVisualCheck.put(cache.id(), now);
        BlockPos pos = block(cache.position());
        String tag = visualTag(cache.id());
        AABB box = new AABB(pos).m_82400_(2.0);
        java.util.List<Display> existing = world.m_6443_(Display.class, box, entity -> entity.m_19880_().contains(tag));
        boolean hasItem = existing.stream().anyMatch(entity -> entity instanceof Display.ItemDisplay);
        boolean hasLabel = existing.stream().anyMatch(entity -> entity instanceof Display.TextDisplay);
        if (hasItem && hasLabel) return;
        try {
            if (!hasItem) {
                CompoundTag item = new CompoundTag();
                item.m_128359_("id", "minecraft:item_display");
                ItemStack stack = ItemStack.f_41583_;
                ChampionsDragonApi.Integration integration = com.melvora.core.api.ChampionsDragonApi.integration();
                // An absent or failing integration, or a null or m_41619_ stack, falls back to the
                // fixed item below.
                if (integration != null) try { stack = integration.sphere("earth", 4); } catch (RuntimeException unavailable) { }
                if (stack == null || stack.m_41619_()) stack = new ItemStack(Items.f_42686_);
                item.m_128365_("item", stack.m_41739_(new CompoundTag()));
                item.m_128359_("item_display", "ground");
                item.m_128359_("billboard", "vertical");
                item.m_128379_("Glowing", true);
                item.m_128405_("glow_color_override", 0xFFD24A);
                CompoundTag brightness = new CompoundTag(); brightness.m_128405_("sky", 15); brightness.m_128405_("block", 15);
                item.m_128365_("brightness", brightness);
                item.m_128365_("transformation", transformation(0.0F, 0.0F, 0.0F, 1.4F));
                item.m_128350_("view_range", 3.0F);
                tags(item, tag);
                // The item sits at the block centre and the label 1.65 blocks above the block's
                // base.
                spawn(world, item, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
            }
            if (!hasLabel) {
                CompoundTag label = new CompoundTag();
                label.m_128359_("id", "minecraft:text_display");
                String text = com.melvora.core.api.ChampionsDragonApi.messageTemplates("championscore.dragon.cache_label").getOrDefault("pt_br", "\u2726 Tesouro de Shenlong \u2726");
                label.m_128359_("text", Component.Serializer.m_130703_(net.minecraft.network.chat.Component.m_237113_(text).m_130938_(style -> style.m_178520_(0xFFD24A).m_131136_(true))));
                label.m_128359_("billboard", "center");
                label.m_128405_("background", 0x70101B27);
                label.m_128379_("shadow", true);
                CompoundTag brightness = new CompoundTag(); brightness.m_128405_("sky", 15); brightness.m_128405_("block", 15);
                label.m_128365_("brightness", brightness);
                label.m_128350_("view_range", 1.5F);
                label.m_128365_("transformation", transformation(0.0F, 0.0F, 0.0F, 1.0F));
                tags(label, tag);
                spawn(world, label, pos.m_123341_() + 0.5, pos.m_123342_() + 1.65, pos.m_123343_() + 0.5);
            }
        } catch (RuntimeException failure) {
            org.slf4j.LoggerFactory.getLogger("ChampionsDragon").warn("Treasure visuals failed for {}: {}", cache.id(), failure.toString());
        }
    }

    /**
     * Identity rotations (quaternion 0, 0, 0, 1) with the given translation and a uniform scale on
     * all three axes.
     */
    private static CompoundTag transformation(float tx, float ty, float tz, float scale) {
        CompoundTag t = new CompoundTag();
        t.m_128365_("left_rotation", floats(0f, 0f, 0f, 1f));
        t.m_128365_("right_rotation", floats(0f, 0f, 0f, 1f));
        t.m_128365_("translation", floats(tx, ty, tz));
        t.m_128365_("scale", floats(scale, scale, scale));
        return t;
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float value : values) list.add(FloatTag.m_128566_(value));
        return list;
    }

    /**
     * Every display carries the shared VISUAL_TAG plus the per-cache tag that ensureVisuals and
     * removeVisuals filter on.
     */
    private static void tags(CompoundTag entity, String tag) {
        ListTag list = new ListTag();
        list.add(StringTag.m_129297_(VISUAL_TAG));
        list.add(StringTag.m_129297_(tag));
        entity.m_128365_("Tags", list);
    }

    /**
     * The callback passes the coordinates with zero angles to each created entity; a null result
     * is never handed to m_7967_.
     */
    private static void spawn(ServerLevel world, CompoundTag data, double x, double y, double z) {
        Entity entity = EntityType.m_20645_(data, world, created -> { created.m_7678_(x, y, z, 0f, 0f); return created; });
        if (entity != null) world.m_7967_(entity);
    }

    /**
     * Resets the visual throttle so a re-placed cache gets displays on its next check; with the
     * chunk not loaded it returns without touching entities, and cleanup leaves the cache unmarked
     * to retry.
     */
    private void removeVisuals(ServerLevel world, Cache cache) {
        lastVisualCheck.remove(cache.id());
        BlockPos pos = block(cache.position());
        if (!loaded(world, cache)) return;
        String tag = visualTag(cache.id());
        for (Display display : world.m_6443_(Display.class, new AABB(pos).m_82400_(3.0), entity -> entity.m_19880_().contains(tag))) display.m_146870_();
    }

    /**
     * Shows particles only during even wall-clock seconds: now 4500 gives second 4 and pulses,
     * 5500 gives second 5 and skips.
     */
    private static void pulse(ServerLevel world, Cache cache, long now) {
        if ((now / 1000L) % 2 != 0) return;
        Position p = cache.position();
        double x = p.x() + 0.5, y = p.y() + 0.5, z = p.z() + 0.5;
        world.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_, x, y + 0.6, z, 6, 0.25, 0.9, 0.25, 0.01);
        world.m_8767_(net.minecraft.core.particles.ParticleTypes.f_175830_, x, y, z, 4, 0.4, 0.4, 0.4, 0.05);
    }

    /**
     * Sends each player in the level an action-bar hint about the nearest claimable cache;
     * non-owners get hints only after the announcement.
     */
    private void hints(Hunt hunt, ServerLevel world, long now) {
        for (net.minecraft.server.level.ServerPlayer player : world.m_6907_()) {
            boolean owner = player.m_20148_().equals(hunt.grant().player());
            if (!hunt.announced() && !owner) continue;
            if (now - lastHint.getOrDefault(player.m_20148_(), 0L) < 2000L) continue;
            Position here = DragonCycleService.position(player);
            double best = Double.MAX_VALUE;
            for (Cache cache : hunt.caches()) {
                if (cache.winner() != null || !"available".equals(cache.delivery())) continue;
                Position p = cache.position();
                // Only caches in the player's 512-block grid region or within 256 blocks count:
                // cache x 1000 and player x 600 share cell 1, so with matching z cells a 400-block
                // distance still yields the cold hint.
                boolean sameRegion = Math.floorDiv(p.x(), 512) == Math.floorDiv(here.x(), 512) && Math.floorDiv(p.z(), 512) == Math.floorDiv(here.z(), 512);
                double d = Math.sqrt(p.distanceSquared(here));
                if (sameRegion || d < 256.0) best = Math.min(best, d);
            }
            if (best == Double.MAX_VALUE) continue;
            // The two-second throttle advances only when a hint is sent, so a player with no
            // nearby cache is checked again next tick.
            lastHint.put(player.m_20148_(), now);
            // Distance bands in blocks: under 24 burning, under 64 hot, under 160 warm, otherwise
            // cold.
            String key = best < 24 ? "cache_hint_burning" : best < 64 ? "cache_hint_hot" : best < 160 ? "cache_hint_warm" : "cache_hint_cold";
            player.m_5661_(com.melvora.core.api.ChampionsDragonApi.message(player, "championscore.dragon." + key), true);
        }
    }

    /**
     * Builds a JSON notice with title and body localised for the player and passes it to
     * ChampionsNoticeApi under the player's profile name; runtime failures are swallowed so one
     * player's notice cannot abort a tick.
     */
    private void notice(net.minecraft.server.level.ServerPlayer player, String id, String titleKey, String bodyKey, String severity, double seconds, Object... args) {
        try {
            com.google.gson.JsonObject json = new com.google.gson.JsonObject();
            json.addProperty("id", id);
            json.addProperty("title", com.melvora.core.api.ChampionsDragonApi.message(player, "championscore.dragon." + titleKey).getString());
            json.addProperty("body", com.melvora.core.api.ChampionsDragonApi.message(player, "championscore.dragon." + bodyKey, args).getString());
            json.addProperty("severity", severity);
            json.addProperty("seconds", seconds);
            com.melvora.core.api.ChampionsNoticeApi.show(player.m_36316_().getName(), json.toString());
        } catch (RuntimeException ignored) { }
    }

    /**
     * Only players whose current dimension id string equals the hunt's dimension get the notice.
     */
    private void noticeAll(Hunt hunt, String id, String titleKey, String bodyKey, String severity, double seconds, Object... args) {
        for (net.minecraft.server.level.ServerPlayer player : core.server().m_6846_().m_11314_()) {
            if (hunt.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString())) notice(player, id, titleKey, bodyKey, severity, seconds, args);
        }
    }

    /**
     * Unclaimed available caches only, so pending, expired and cancelled ones are excluded.
     */
    private long remaining(Hunt hunt) { return hunt.caches().stream().filter(cache -> cache.winner() == null && "available".equals(cache.delivery())).count(); }

    /**
     * Reports current values, with the delays in whole seconds as setSetting accepts them.
     */
    public java.util.Map<String, String> settings() {
        return java.util.Map.of("spacing", Integer.toString(minSpacing), "max_radius", Double.toString(maxSearchRadius), "activation_delay", Long.toString(activationDelayMillis / 1000L), "public_delay", Long.toString(publicDelayMillis / 1000L));
    }

    /**
     * Throws IllegalArgumentException for unknown keys and out-of-range values, and
     * NumberFormatException, also an IllegalArgumentException, for malformed numbers. The delay
     * ordering is not checked here, so callers check it and restore the fields.
     */
    private void applySetting(String key, String value) {
        switch (key) {
            case "spacing" -> {
                int number = Integer.parseInt(value);
                if (number < 32 || number > 1024) throw new IllegalArgumentException("invalid_setting");
                minSpacing = number;
            }
            case "max_radius" -> {
                double number = Double.parseDouble(value);
                if (!Double.isFinite(number) || number < 128 || number > 30_000) throw new IllegalArgumentException("invalid_setting");
                maxSearchRadius = number;
            }
            case "activation_delay" -> {
                long seconds = Long.parseLong(value);
                if (seconds < 10L || seconds > 3600L) throw new IllegalArgumentException("invalid_setting");
                activationDelayMillis = seconds * 1000L;
            }
            case "public_delay" -> {
                long seconds = Long.parseLong(value);
                if (seconds < 0L || seconds > 3600L) throw new IllegalArgumentException("invalid_setting");
                publicDelayMillis = seconds * 1000L;
            }
            default -> throw new IllegalArgumentException("unknown_setting");
        }
    }

    /**
     * The first apply only validates, including that the public delay stays below activation, and
     * all four fields are restored either way. The change is applied for real only after the
     * transaction stores the setting and its audit entry, so a persistence failure leaves memory
     * unchanged.
     */
    public String setSetting(String key, String value, String actor) {
        core.requireServerThread();
        int oldSpacing = minSpacing; double oldRadius = maxSearchRadius; long oldActivation = activationDelayMillis; long oldPublic = publicDelayMillis;
        try { applySetting(key, value); if (publicDelayMillis >= activationDelayMillis) throw new IllegalArgumentException("invalid_timing"); }
        catch (RuntimeException invalid) { minSpacing = oldSpacing; maxSearchRadius = oldRadius; activationDelayMillis = oldActivation; publicDelayMillis = oldPublic; return "invalid_setting"; }
        minSpacing = oldSpacing; maxSearchRadius = oldRadius; activationDelayMillis = oldActivation; publicDelayMillis = oldPublic;
        try { store.transaction(tx -> { tx.save("dragon_treasure_setting", key, gson.toJsonTree(value)); tx.audit(actor, "dragon.treasure_setting", key, value); return null; }); applySetting(key, value); return "success"; }
        catch (Exception failure) { return "persistence_failed"; }
    }

    /**
     * Persists first and updates hunts and activeHunts only on success; a failure becomes
     * IllegalStateException, which tick does not catch. Saving also puts a settled hunt back into
     * activeHunts.
     */
    private void save(Hunt hunt) {
        try {
            store.save("dragon_treasures", hunt.grant.id().toString(), gson.toJsonTree(hunt));
            hunts.put(hunt.grant.id(), hunt);
            activeHunts.add(hunt.grant().id());
        } catch (Exception failure) { throw new IllegalStateException("treasure_persistence_failed", failure); }
    }

    /**
     * Idempotent per grant id: a known grant reports APPLIED unchanged. Invalid wish parameters,
     * an unparsable dimension id or a failed save report UNCERTAIN; otherwise the hunt starts
     * searching with readyAt 0 and no caches.
     */
    public Delivery begin(Grant grant, String dimension) {
        if (hunts.containsKey(grant.id())) return Delivery.APPLIED;
        if (!"success".equals(validateWishParameters(grant.wish()))) return Delivery.UNCERTAIN;
        // Only the dimension string's syntax is checked here; world handles a level that does not
        // exist.
        try { new ResourceLocation(dimension); } catch (RuntimeException invalid) { return Delivery.UNCERTAIN; }
        try { save(new Hunt(grant, dimension, 0L, false, List.of())); return Delivery.APPLIED; }
        catch (RuntimeException failure) { return Delivery.UNCERTAIN; }
    }

    /**
     * Pure transform: readyAt becomes -1 and each unclaimed cache becomes cancelled, while claimed
     * caches keep winner and delivery so tick still delivers them.
     */
    static Hunt cancelled(Hunt hunt) {
        return new Hunt(hunt.grant(), hunt.dimension(), -1L, hunt.announced(), hunt.caches().stream()
                .map(cache -> cache.winner() == null ? new Cache(cache.id(), cache.position(), null, "cancelled", cache.placed()) : cache).toList());
    }

    /**
     * Persists the cancelled hunt with an audit entry counting claimed caches before touching
     * memory, so a failure changes nothing. Then it stops the search, drops openings and placement
     * state of the hunt's caches, removes unclaimed blocks in a loaded level and hides markers,
     * since a negative readyAt makes none visible. Returns partial_cancelled when some cache was
     * already claimed.
     */
    public String cancel(UUID grantId, String actor) {
        core.requireServerThread();
        Hunt current = hunts.get(grantId);
        if (current == null) return "unknown_grant";
        if (current.readyAt() < 0L) return "already_cancelled";
        Hunt next = cancelled(current);
        try { store.transaction(tx -> { tx.save("dragon_treasures", grantId.toString(), gson.toJsonTree(next)); tx.audit(actor, "dragon.treasure_cancelled", grantId.toString(), "claimed=" + current.caches().stream().filter(c -> c.winner() != null).count()); return null; }); }
        catch (Exception failure) { return "persistence_failed"; }
        hunts.put(grantId, next); releaseSearch(grantId); lastWaitNotice.remove(grantId);
        // Openings are keyed by cache id, so this drops those belonging to this hunt's caches.
        openings.keySet().removeIf(id -> current.caches().stream().anyMatch(c -> c.id().equals(id)));
        current.caches().forEach(cache -> forgetPlacement(cache.id()));
        ServerLevel level = world(current);
        // Caches in unloaded chunks stay uncleaned here; tick retries cleanup while the cancelled
        // hunt stays active.
        if (level != null) for (Cache cache : current.caches()) if (cache.winner() == null) cleanup(level, cache);
        markers(next, System.currentTimeMillis());
        publish(new Event("treasure_cancelled", "earth", grantId, 0L));
        return current.caches().stream().anyMatch(cache -> cache.winner() != null) ? "partial_cancelled" : "success";
    }

    public Hunt find(UUID grantId) { return hunts.get(grantId); }
    public String diagnosis() { return diagnosis(null); }
    /**
     * Serialises one HuntEntry per hunt, or only the given grant, each with a CacheEntry per
     * cache. The status takes the first matching case in the order cancelled, expired, claimed,
     * dimension_unloaded, chunk_unloaded, anchor_owned, then the two m_46859_ outcomes.
     */
    public String diagnosis(UUID grantId) {
        java.util.List<HuntEntry> entries = new java.util.ArrayList<>();
        for (Hunt hunt : hunts.values()) {
            if (grantId != null && !hunt.grant().id().equals(grantId)) continue;
            Search search = searches.get(hunt.grant().id());
            ServerLevel level = world(hunt);
            // Phase follows readyAt alone, so an expired hunt still reports active.
            String phase = hunt.readyAt() < 0 ? "cancelled" : hunt.readyAt() == 0 ? "searching" : "active";
            var cacheEntries = new java.util.ArrayList<CacheEntry>();
            for (Cache cache : hunt.caches()) {
                BlockPos pos = block(cache.position());
                boolean loaded = level != null && loaded(level, cache);
                boolean inBorder = level != null && level.m_6857_().m_61937_(pos);
                boolean owns = loaded && owned(level, cache);
                String state = loaded ? level.m_8055_(pos).toString() : "unloaded";
                String status = cache.delivery().equals("cancelled") ? "cancelled" : cache.delivery().equals("expired") ? "expired" : cache.winner() != null ? "claimed" : level == null ? "dimension_unloaded" : !loaded ? "chunk_unloaded" : owns ? "anchor_owned" : level.m_46859_(pos) ? "air_not_placed" : "blocked_or_unowned_block";
                DragonChunkTicket load = placementTickets.get(cache.id());
                cacheEntries.add(new CacheEntry(cache.id(), cache.position(), cache.winner(), cache.delivery(), cache.placed(), loaded, load != null && !load.ready(), System.currentTimeMillis() < placementRetryAt.getOrDefault(cache.id(), 0L), inBorder, owns, state, status));
            }
            entries.add(new HuntEntry(hunt.grant().id(), hunt.grant().player(), hunt.dimension(), phase, hunt.caches().size(), search == null ? 0 : search.attempts, search != null && search.ticket != null && !search.ticket.ready(), level == null ? 0.0 : level.m_6857_().m_61959_(), cacheEntries));
        }
        return gson.toJson(entries);
    }

    /**
     * Resolves the hunt's dimension string to a level; callers treat null as an unloaded
     * dimension.
     */
    private ServerLevel world(Hunt hunt) { return core.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(hunt.dimension))); }
    private static BlockPos block(Position p) { return new BlockPos(p.x(), p.y(), p.z()); }
    /**
     * Swaps the cache with the same id and stores through save; the hunt passed in is stale
     * afterwards, so callers re-read hunts.
     */
    private void replace(Hunt hunt, Cache updated) {
        List<Cache> list = hunt.caches.stream().map(c -> c.id.equals(updated.id) ? updated : c).toList();
        save(new Hunt(hunt.grant, hunt.dimension, hunt.readyAt, hunt.announced, list));
    }

    /**
     * A cache owns its block when placed is set and the block is f_50375_, or when the block is
     * f_50618_ and its block entity holds this cache's id under CACHE_TAG.
     */
    private boolean owned(ServerLevel world, Cache cache) {
        BlockPos pos = block(cache.position);
        if (cache.placed && world.m_8055_(pos).m_60713_(Blocks.f_50375_)) return true;
        BlockEntity entity = world.m_7702_(pos);
        return world.m_8055_(pos).m_60713_(Blocks.f_50618_) && entity != null && cache.id.toString().equals(entity.getPersistentData().m_128461_(CACHE_TAG));
    }

    /**
     * Marks the cache cleaned only when its block is not owned or m_7471_ reports the removal; an
     * owned block that stays, or an unloaded chunk, leaves it unmarked so later ticks retry.
     */
    private void cleanup(ServerLevel world, Cache cache) {
        if (cleanedCaches.contains(cache.id())) return;
        if (loaded(world, cache)) {
            removeVisuals(world, cache);
            if (!owned(world, cache) || world.m_7471_(block(cache.position()), false)) cleanedCaches.add(cache.id());
        }
    }

    /**
     * Drops every transient placement record of a cache, releasing its chunk ticket and resetting
     * its warning and visual throttles.
     */
    private void forgetPlacement(UUID cache) {
        placementRetryAt.remove(cache);
        releasePlacementTicket(cache);
        lastPlacementWarning.remove(cache);
        lastVisualCheck.remove(cache);
    }

    private void releasePlacementTicket(UUID cache) {
        DragonChunkTicket ticket = placementTickets.remove(cache);
        if (ticket != null) ticket.release();
    }

    private void releaseSearch(UUID grant) {
        Search search = searches.remove(grant);
        if (search != null) search.release();
    }

    /**
     * An unready placement ticket makes the chunk count as unloaded even when m_46805_ would pass.
     */
    private boolean loaded(ServerLevel world, Cache cache) {
        DragonChunkTicket ticket = placementTickets.get(cache.id());
        if (ticket != null && !ticket.ready()) return false;
        return world.m_46805_(block(cache.position()));
    }

    /**
     * Requires the world checks on the spot and the blocks above and below it, the border and
     * height limits, a non-null world policy that allows spawning and no containing core. Spacing
     * is tested only against other live caches and strictly: with spacing 256 a cache exactly 256
     * blocks away (65536 squared) is rejected.
     */
    private boolean safeCacheSurface(Hunt hunt, Cache cache, ServerLevel world, BlockPos pos) {
        if (!world.m_46805_(pos) || !world.m_6857_().m_61937_(pos) || pos.m_123342_() <= world.m_141937_() || pos.m_123342_() >= world.m_151558_() - 1 || !world.m_46859_(pos) || !world.m_46859_(pos.m_7494_()) || !world.m_6425_(pos).m_76178_() || !world.m_6425_(pos.m_7495_()).m_76178_() || !world.m_8055_(pos.m_7495_()).m_60804_(world, pos.m_7495_())) return false;
        WorldPolicy policy = worldPolicy();
        if (policy == null || !policy.spawnAllowed(world, pos) || core.cores().findContaining(hunt.dimension(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_()) != null) return false;
        Position candidate = new Position(hunt.dimension(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        return hunt.caches().stream().filter(other -> !other.id().equals(cache.id()) && other.winner() == null && !other.delivery().equals("expired") && !other.delivery().equals("cancelled"))
                .allMatch(other -> other.position().distanceSquared(candidate) > (double) spacing(hunt) * spacing(hunt));
    }

    /**
     * Scans square rings of radius 0 to 32 around origin, visiting only each ring's edge (8
     * columns at radius 1, 16 at radius 2), so nearer columns come first and at most 65 by 65 are
     * tried. Columns failing m_46805_ are skipped, each surface comes from the
     * MOTION_BLOCKING_NO_LEAVES heightmap, and the first spot passing safeCacheSurface is
     * returned.
     */
    private BlockPos nearbyCacheSurface(Hunt hunt, Cache cache, ServerLevel world, BlockPos origin) {
        for (int radius = 0; radius <= 32; radius++) for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            if (radius > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
            int x = origin.m_123341_() + dx, z = origin.m_123343_() + dz;
            BlockPos column = new BlockPos(x, 0, z);
            if (!world.m_46805_(column)) continue;
            BlockPos surface = world.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            if (safeCacheSurface(hunt, cache, world, surface)) return surface;
        }
        return null;
    }

    /**
     * At most one warning per cache per minute.
     */
    private void placementWarning(Cache cache, String reason, long now) {
        if (now - lastPlacementWarning.getOrDefault(cache.id(), 0L) < 60_000L) return;
        lastPlacementWarning.put(cache.id(), now);
        org.slf4j.LoggerFactory.getLogger("ChampionsDragon").warn("Treasure cache {} could not be placed at {}: {}; it will be retried", cache.id(), cache.position(), reason);
    }

    /**
     * Moves the cache with placed reset, persists it, clears its backoff and chunk ticket,
     * refreshes markers and resends clues to the owner, or to every online player once announced.
     * Returns the stored hunt, which callers must use instead of the one passed in.
     */
    private Hunt relocateCache(Hunt hunt, Cache cache, BlockPos destination, long now) {
        Position relocated = new Position(hunt.dimension(), destination.m_123341_(), destination.m_123342_(), destination.m_123343_());
        Cache moved = new Cache(cache.id(), relocated, null, cache.delivery(), false);
        replace(hunt, moved); hunt = hunts.get(hunt.grant().id()); placementRetryAt.remove(cache.id()); releasePlacementTicket(cache.id());
        markers(hunt, now);
        for (net.minecraft.server.level.ServerPlayer player : core.server().m_6846_().m_11314_()) {
            if (hunt.announced() || player.m_20148_().equals(hunt.grant().player())) clues(player, hunt);
        }
        return hunt;
    }

    /**
     * Returns false only when an existing ticket is ready; every other path means keep waiting,
     * and ensurePlaced ignores the result. A ticket older than CHUNK_TIMEOUT_MILLIS is dropped
     * with a five-second backoff, and new requests share the once-per-second limit, whose time is
     * stored before the request so a failing one also counts.
     */
    private boolean waitForPlacementChunk(Cache cache, ServerLevel world, long now) {
        DragonChunkTicket pending = placementTickets.get(cache.id());
        if (pending != null) {
            if (pending.ready()) return false;
            if (pending.olderThan(now, CHUNK_TIMEOUT_MILLIS)) {
                releasePlacementTicket(cache.id()); placementRetryAt.put(cache.id(), now + 5000L);
                placementWarning(cache, "target_chunk_load_failed", now);
                return true;
            }
            return true;
        }
        if (now - lastChunkRequestAt < 1000L) return true;
        try { lastChunkRequestAt = now; placementTickets.put(cache.id(), DragonChunkTicket.request(world, block(cache.position()).m_123341_(), block(cache.position()).m_123343_(), now)); }
        catch (RuntimeException failure) { placementRetryAt.put(cache.id(), now + 5000L); placementWarning(cache, "target_chunk_request_failed", now); }
        return true;
    }

    /**
     * Returns true only when the cache's block is owned at the end, so tick goes on to openings
     * only for placed caches. Border and chunk checks come first, placed is persisted before the
     * block is written, and ownership is checked after writing, resetting placed with a
     * five-second backoff if it fails. Each relocation is persisted before placement continues.
     */
    private boolean ensurePlaced(Hunt hunt, Cache cache, ServerLevel world, long now) {
        if (cache.winner() != null || cache.delivery().equals("expired") || cache.delivery().equals("cancelled")) return false;
        // The backoff covers every path, including relocation out of the border.
        if (now < placementRetryAt.getOrDefault(cache.id(), 0L)) return false;
        // A cache being placed is no longer cleaned, so settled waits for a later cleanup.
        cleanedCaches.remove(cache.id());
        BlockPos pos = block(cache.position());
        if (!world.m_6857_().m_61937_(pos)) {
            UUID cacheId = cache.id();
            // Clamps into the border shrunk by two blocks per side and into the height range: a
            // border centred at 0 with size 1000 gives inset 498, so x 700 becomes 498.
            var border = world.m_6857_(); double inset = Math.max(0.0, border.m_61959_() / 2.0 - 2.0);
            int x = (int) Math.floor(Math.max(border.m_6347_() - inset, Math.min(border.m_6347_() + inset, pos.m_123341_())));
            int z = (int) Math.floor(Math.max(border.m_6345_() - inset, Math.min(border.m_6345_() + inset, pos.m_123343_())));
            int y = Math.max(world.m_141937_() + 1, Math.min(world.m_151558_() - 2, pos.m_123342_()));
            hunt = relocateCache(hunt, cache, new BlockPos(x, y, z), now);
            cache = hunt.caches().stream().filter(c -> c.id().equals(cacheId)).findFirst().orElseThrow(); pos = block(cache.position());
        }
        if (!loaded(world, cache) || !world.m_46805_(pos)) { waitForPlacementChunk(cache, world, now); return false; }
        // Once the chunk counts as loaded the placement ticket is no longer needed.
        releasePlacementTicket(cache.id());
        // An already-owned block only needs its displays checked.
        if (owned(world, cache)) { placementRetryAt.remove(cache.id()); ensureVisuals(world, cache, now); return true; }
        if (!safeCacheSurface(hunt, cache, world, pos)) {
            BlockPos replacement = nearbyCacheSurface(hunt, cache, world, pos);
            // When nearbyCacheSurface finds nothing, the cache keeps its position and retries
            // after five seconds.
            if (replacement == null) { placementRetryAt.put(cache.id(), now + 5000L); placementWarning(cache, "no_safe_loaded_surface_near_target", now); return false; }
            UUID cacheId = cache.id();
            hunt = relocateCache(hunt, cache, replacement, now);
            cache = hunt.caches().stream().filter(c -> c.id().equals(cacheId)).findFirst().orElseThrow(); pos = replacement;
        }
        // placed must be stored before the write, because owned accepts an f_50375_ block only for
        // a placed cache.
        if (!cache.placed()) { cache = new Cache(cache.id(), cache.position(), null, cache.delivery(), true); replace(hunt, cache); hunt = hunts.get(hunt.grant().id()); }
        if (!world.m_46859_(pos)) { placementRetryAt.put(cache.id(), now + 5000L); placementWarning(cache, "target_became_occupied", now); return false; }
        world.m_7731_(pos, Blocks.f_50375_.m_49966_(), 3);
        BlockEntity entity = world.m_7702_(pos);
        if (entity != null) { entity.getPersistentData().m_128359_(CACHE_TAG, cache.id().toString()); entity.m_6596_(); }
        if (!owned(world, cache)) {
            Cache retry = new Cache(cache.id(), cache.position(), null, cache.delivery(), false);
            replace(hunt, retry); placementRetryAt.put(cache.id(), now + 5000L); placementWarning(cache, "anchor_not_placed", now); return false;
        }
        placementRetryAt.remove(cache.id()); lastPlacementWarning.remove(cache.id()); ensureVisuals(world, cache, now); return true;
    }

    /** Whether the viewer is within the horizontal radius that reveals the exact cache block. */
    static boolean revealExact(Position treasure, Position viewer, int radius) {
        if (!treasure.dimension().equals(viewer.dimension())) return false;
        // Longs keep the squares from overflowing int; the radius is inclusive: dx 60 and dz 80
        // give 10000, revealed at radius 100 but not at 96 (9216).
        long dx = (long) treasure.x() - viewer.x();
        long dz = (long) treasure.z() - viewer.z();
        return dx * dx + dz * dz <= (long) radius * radius;
    }

    /** A hunt is terminal once cancelled, past its active window, or when every cache has been claimed. */
    static boolean terminal(Hunt hunt, long now, long activationMillis) {
        // A searching hunt (readyAt 0) never expires by time, and a hunt with no caches never
        // counts as all claimed.
        return hunt.readyAt() < 0L || hunt.readyAt() > 0L && now >= hunt.readyAt() + activationMillis + hunt.grant().wish().durationMillis()
                || !hunt.caches().isEmpty() && hunt.caches().stream().allMatch(cache -> cache.winner() != null);
    }

    /** A hunt may leave activeHunts only once every cache is finished and cleaned up. */
    static boolean settled(Hunt hunt, Set<UUID> cleaned) {
        // A hunt without caches settles only when cancelled; a cache still pending, dispatching or
        // uncertain keeps the hunt active so deliver or reconcile can finish it.
        if (hunt.caches().isEmpty()) return hunt.readyAt() < 0L;
        return hunt.caches().stream().allMatch(cache -> (cache.delivery().equals("applied")
                || cache.delivery().equals("expired") || cache.delivery().equals("cancelled")) && cleaned.contains(cache.id()));
    }

    /**
     * Sends a removal only for markers this instance recorded as shown, so repeated calls send
     * nothing.
     */
    private void removeMarker(net.minecraft.server.level.ServerPlayer player, UUID cache) {
        Map<UUID, ShownMarker> shown = shownMarkers.get(player);
        if (shown != null && shown.remove(cache) != null)
            com.melvora.core.api.ChampionsWaypointApi.remove(player, new ResourceLocation("champions_treasure", cache.toString()));
    }

    private void clearMarkers(Hunt hunt) {
        for (net.minecraft.server.level.ServerPlayer player : core.server().m_6846_().m_11314_())
            for (Cache cache : hunt.caches()) removeMarker(player, cache.id());
    }

    /**
     * Takes the hunt out of activeHunts but keeps it in hunts, clearing its markers, sweep timer
     * and the openings of its caches.
     */
    private void settleIfClean(Hunt hunt) {
        if (settled(hunt, cleanedCaches)) {
            clearMarkers(hunt); activeHunts.remove(hunt.grant().id()); terminalSweepAt.remove(hunt.grant().id());
            openings.keySet().removeIf(id -> hunt.caches().stream().anyMatch(c -> c.id().equals(id)));
        }
    }

    /**
     * For every online player and cache, shows a waypoint while the hunt is not cancelled, the
     * player is owner or the hunt is announced, the cache is unclaimed and live, the window has
     * not ended and the player is in the hunt's dimension; otherwise the marker is removed. Within
     * the reveal radius it points at the block, else at the cache's 512-block region centre
     * clamped inside the border.
     */
    private void markers(Hunt hunt, long now) {
        for (net.minecraft.server.level.ServerPlayer player : core.server().m_6846_().m_11314_()) {
            for (int index = 0; index < hunt.caches.size(); index++) {
                Cache cache = hunt.caches.get(index);
                ResourceLocation id = new ResourceLocation("champions_treasure", cache.id.toString());
                boolean owner = player.m_20148_().equals(hunt.grant.player());
                boolean visible = hunt.readyAt() >= 0L && (owner || hunt.announced) && cache.winner == null && !cache.delivery.equals("expired") && !cache.delivery.equals("cancelled")
                        && (hunt.readyAt == 0L || now < hunt.readyAt + activation(hunt) + hunt.grant.wish().durationMillis())
                        && hunt.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString());
                if (!visible) { removeMarker(player, cache.id()); continue; }
                Map<UUID, ShownMarker> shown = shownMarkers.computeIfAbsent(player, ignored -> new HashMap<>());
                Position pos = cache.position;
                // reveal_radius is read like the other wish parameters, with 96 as fallback and
                // bounds 16 and 256.
                boolean exact = revealExact(pos, DragonCycleService.position(player), hunt.grant().wish().intParam("reveal_radius", 96, 16, 256));
                var border = player.m_284548_().m_6857_(); double inset = Math.max(1.0, border.m_61959_() / 2.0 - 2.0);
                // floorDiv keeps negative coordinates in the right cell: x -10 falls in cell -1
                // and maps to -256, x 700 maps to 768.
                int centerX = Math.floorDiv(pos.x(), 512) * 512 + 256, centerZ = Math.floorDiv(pos.z(), 512) * 512 + 256;
                BlockPos center = new BlockPos((int) Math.floor(Math.max(border.m_6347_() - inset, Math.min(border.m_6347_() + inset, centerX))), 64, (int) Math.floor(Math.max(border.m_6345_() - inset, Math.min(border.m_6345_() + inset, centerZ))));
                if (exact) center = block(pos);
                com.melvora.core.api.waypoint.WaypointOptions options = new com.melvora.core.api.waypoint.WaypointOptions(0xFFEBC568, 0.70f, 0.0f, 1.0f, 100000.0, true, true, true, true);
                com.melvora.core.api.waypoint.WaypointPresentation presentation = new com.melvora.core.api.waypoint.WaypointPresentation(Component.m_237119_(), "dragonminez:dball4", exact ? 0.0 : 362.0, null, exact ? 40 : 30, false, 100);
                com.melvora.core.api.waypoint.Waypoint waypoint = new com.melvora.core.api.waypoint.Waypoint(player.m_9236_().m_46472_(), center, ChampionsDragonApi.message(player, exact ? "championscore.dragon.cache_label" : "championscore.dragon.cache_region", index + 1), options, presentation);
                ShownMarker current = shown.get(cache.id());
                // Resends only when the waypoint differs from the last one sent or four seconds
                // have passed, which relies on Waypoint equality.
                if (current == null || !current.value().equals(waypoint) || now - current.sentAt() >= 4000L) {
                    com.melvora.core.api.ChampionsWaypointApi.show(player, id, waypoint);
                    shown.put(cache.id(), new ShownMarker(waypoint, now));
                }
            }
        }
    }

    /**
     * Advances each active hunt one step: settle finished hunts, limit terminal ones to a sweep
     * every five seconds, refresh markers, then run the cancelled, searching or active branch.
     * Each branch re-reads the hunt from hunts after any call that may save, because save replaces
     * the stored record.
     */
    public void tick(long now) {
        lastHint.keySet().removeIf(id -> core.server().m_6846_().m_11259_(id) == null);
        // Iterates a copy because settleIfClean removes ids from activeHunts during the loop.
        for (UUID huntId : List.copyOf(activeHunts)) {
            Hunt hunt = hunts.get(huntId);
            if (settled(hunt, cleanedCaches)) { settleIfClean(hunt); continue; }
            boolean terminal = terminal(hunt, now, activation(hunt));
            if (terminal) {
                // Markers are cleared once when the hunt turns terminal; later sweeps only clean
                // up and deliver.
                if (!terminalSweepAt.containsKey(hunt.grant().id())) clearMarkers(hunt);
                // The first terminal tick passes because no sweep time is stored yet.
                if (now < terminalSweepAt.getOrDefault(hunt.grant().id(), 0L)) continue;
                terminalSweepAt.put(hunt.grant().id(), now + 5000L);
            }
            ServerLevel world = world(hunt);
            if (!terminal) markers(hunt, now);
            // Without a loaded level nothing else happens this tick; markers were already
            // refreshed.
            if (world == null) continue;
            // Cancelled: every cache is cleaned up and its placement state dropped, and claimed
            // ones also go through deliver.
            if (hunt.readyAt() < 0L) {
                for (Cache originalCache : hunt.caches()) {
                    Hunt current = hunts.get(hunt.grant().id());
                    Cache cache = current.caches().stream().filter(c -> c.id().equals(originalCache.id())).findFirst().orElseThrow();
                    if (cache.winner() == null) { cleanup(world, cache); forgetPlacement(cache.id()); continue; }
                    // Caches claimed before the cancellation still get their reward delivered.
                    cleanup(world, cache); forgetPlacement(cache.id());
                    deliver(current, cache);
                }
                // Settles once every cache is cleaned and in a final delivery state.
                settleIfClean(hunts.get(hunt.grant().id())); continue;
            }
            // Searching: place the caches found so far, let prepare look for the next, and tell
            // the owner the found count when it changes.
            if (hunt.readyAt == 0L) {
                for (Cache originalCache : hunt.caches()) { hunt = hunts.get(hunt.grant().id()); Cache cache = hunt.caches().stream().filter(c -> c.id().equals(originalCache.id())).findFirst().orElse(null); if (cache != null) ensurePlaced(hunt, cache, world, now); }
                hunt = hunts.get(hunt.grant().id()); prepare(hunt, world, now); ServerPlayer owner = core.server().m_6846_().m_11259_(hunt.grant.player());
                if (owner != null) { Hunt current = hunts.get(hunt.grant.id()); Search search = searches.get(hunt.grant.id()); if (current != null && current.readyAt() == 0L && search != null && search.displayedProgress != current.caches().size()) { search.displayedProgress = current.caches().size(); owner.m_5661_(com.melvora.core.api.ChampionsDragonApi.message(owner, "championscore.dragon.caches_searching", current.caches().size()), true); } }
                continue;
            }
            ServerPlayer owner = core.server().m_6846_().m_11259_(hunt.grant.player());
            // Before activation the caches are placed and the owner gets countdowns at 90, 60, 30
            // and 10 seconds and each second from 5; lastWaitNotice stops a second from repeating.
            if (now < hunt.readyAt + activation(hunt)) {
                for (Cache originalCache : hunt.caches()) { hunt = hunts.get(hunt.grant.id()); Cache cache = hunt.caches().stream().filter(c -> c.id().equals(originalCache.id())).findFirst().orElse(null); if (cache != null) ensurePlaced(hunt, cache, world, now); }
                hunt = hunts.get(hunt.grant.id());
                // Rounds up: 29001 ms left gives (29001 + 999) / 1000 = 30 seconds.
                long seconds = Math.max(0L, (hunt.readyAt + activation(hunt) - now + 999L) / 1000L);
                if (owner != null && (seconds == 90 || seconds == 60 || seconds == 30 || seconds == 10 || seconds <= 5) && !Objects.equals(lastWaitNotice.get(hunt.grant.id()), seconds)) { lastWaitNotice.put(hunt.grant.id(), seconds); owner.m_5661_(com.melvora.core.api.ChampionsDragonApi.message(owner, "championscore.dragon.caches_waiting", seconds), true); }
            } else lastWaitNotice.remove(hunt.grant.id());
            // The announcement is persisted first; then every online player gets clues and players
            // in the dimension a notice with the remaining count and seconds to activation.
            if (!hunt.announced && now >= hunt.readyAt + publicDelay(hunt)) {
                save(new Hunt(hunt.grant, hunt.dimension, hunt.readyAt, true, hunt.caches)); hunt = hunts.get(hunt.grant.id());
                for (ServerPlayer p : core.server().m_6846_().m_11314_()) clues(p, hunt);
                noticeAll(hunt, "dragon_treasure", "notice_hunt_title", "notice_hunt_body", "warning", 9.0, remaining(hunt), Math.max(0L, (hunt.readyAt + activation(hunt) - now + 999L) / 1000L));
            }
            // Caches become claimable only after activation, so the rest is skipped until then.
            if (now < hunt.readyAt + activation(hunt)) continue;
            boolean expired = now >= hunt.readyAt + activation(hunt) + hunt.grant.wish().durationMillis();
            // The end notice goes out only on the first expired pass, because the loop below marks
            // every remaining cache expired and remaining then returns 0.
            if (expired && remaining(hunt) > 0) noticeAll(hunt, "dragon_treasure", "notice_end_title", "notice_end_body", "info", 6.0, remaining(hunt));
            else if (!expired) { hints(hunt, world, now); for (Cache cache : hunt.caches()) if (cache.winner() == null && "available".equals(cache.delivery()) && world.m_46805_(block(cache.position()))) pulse(world, cache, now); }
            // Deliver claimed caches, expire stale ones and advance pending openings.
            for (Cache originalCache : hunt.caches) {
                hunt = hunts.get(hunt.grant.id());
                Cache cache = hunt.caches.stream().filter(c -> c.id.equals(originalCache.id)).findFirst().orElseThrow();
                BlockPos pos = block(cache.position);
                // A claim made on an earlier tick is delivered here; deliver returns at once for
                // caches not pending.
                if (cache.winner != null) { cleanup(world, cache); forgetPlacement(cache.id); deliver(hunt, cache); continue; }
                if (cache.delivery.equals("expired")) { cleanup(world, cache); forgetPlacement(cache.id); continue; }
                if (expired) {
                    // Expiry also drops any opening on the cache.
                    replace(hunt, new Cache(cache.id, cache.position, null, "expired", cache.placed)); openings.remove(cache.id); cleanup(world, cache); forgetPlacement(cache.id); continue;
                }
                if (!ensurePlaced(hunt, cache, world, now)) continue;
                hunt = hunts.get(hunt.grant.id());
                cache = hunt.caches.stream().filter(c -> c.id.equals(originalCache.id)).findFirst().orElseThrow();
                pos = block(cache.position);
                if (!owned(world, cache)) continue;
                Opening opening = openings.get(cache.id);
                if (opening == null) continue;
                ServerPlayer player = core.server().m_6846_().m_11259_(opening.player);
                // The opening is abandoned when the player is offline, fails m_6084_, is more than
                // 3 blocks from the cache (distance squared 9) or more than 1 block from where it
                // began.
                if (player == null || !player.m_6084_() || DragonCycleService.position(player).distanceSquared(cache.position) > 9.0 || DragonCycleService.position(player).distanceSquared(opening.origin) > 1.0) { openings.remove(cache.id); continue; }
                // Counts down whole seconds: 2000 ms after the start it shows 3.
                player.m_5661_(com.melvora.core.api.ChampionsDragonApi.message(player, "championscore.dragon.cache_opening", Math.max(0L, 5L - (now - opening.started) / 1000L)), true);
                if (now - opening.started < 5000L) continue;
                // After five seconds the cache is claimed as pending; delivery follows on a later
                // tick through the winner branch above.
                replace(hunt, new Cache(cache.id, cache.position, player.m_20148_(), "pending", true)); openings.remove(cache.id);
                Position claimed = cache.position(); world.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123767_, claimed.x() + 0.5, claimed.y() + 0.8, claimed.z() + 0.5, 40, 0.5, 0.8, 0.5, 0.35);
                cleanup(world, cache);
                forgetPlacement(cache.id());
                hunt = hunts.get(hunt.grant.id());
                noticeAll(hunt, "dragon_treasure", "notice_claim_title", "notice_claim_body", "success", 6.0, player.m_36316_().getName(), remaining(hunt));
                publish(new Event("cache_claimed", "earth", hunt.grant.id(), 0L));
            }
            settleIfClean(hunts.get(hunt.grant().id()));
        }
    }

    /**
     * Advances the position search one step per call: while a candidate's ticket is pending it
     * waits, dropping the candidate after CHUNK_TIMEOUT_MILLIS; a ready candidate is tested and
     * stored as a new cache if it passes; then the search ends if the hunt is ready, or a new
     * random candidate is picked and its chunk requested.
     */
    private void prepare(Hunt hunt, ServerLevel world, long now) {
        Search search = searches.computeIfAbsent(hunt.grant.id(), ignored -> new Search());
        if (search.ticket != null && !search.ticket.ready()) {
            if (search.ticket.olderThan(now, CHUNK_TIMEOUT_MILLIS)) { search.release(); search.candidate = null; }
            return;
        }
        if (search.candidate != null) {
            // Candidates are stored at y 0 and lifted to the surface only here, once their chunk
            // ticket is ready.
            BlockPos at = world.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, search.candidate);
            WorldPolicy policy = worldPolicy(); Position pos = new Position(hunt.dimension, at.m_123341_(), at.m_123342_(), at.m_123343_());
            // Spacing here is checked against every cache of the hunt, claimed ones included.
            double huntSpacingSq = (double) spacing(hunt) * spacing(hunt);
            if (world.m_6857_().m_61937_(at) && world.m_46859_(at) && world.m_46859_(at.m_7494_()) && world.m_8055_(at.m_7495_()).m_60804_(world, at.m_7495_()) && world.m_6425_(at.m_7495_()).m_76178_()
                    && policy != null && policy.spawnAllowed(world, at) && core.cores().findContaining(hunt.dimension, at.m_123341_(), at.m_123342_(), at.m_123343_()) == null
                    && hunt.caches.stream().allMatch(c -> c.position.distanceSquared(pos) > huntSpacingSq)) {
                List<Cache> caches = new ArrayList<>(hunt.caches);
                caches.add(new Cache(UUID.randomUUID(), pos, null, "available", false));
                // Reaching the wished count stamps readyAt with now, which ends the search; each
                // new cache is placed at once.
                save(new Hunt(hunt.grant, hunt.dimension, caches.size() >= count(hunt) ? now : 0L, false, List.copyOf(caches))); hunt = hunts.get(hunt.grant.id());
                Cache cache = hunt.caches().get(hunt.caches().size() - 1); ensurePlaced(hunt, cache, world, now); hunt = hunts.get(hunt.grant.id());
            }
            // Pass or fail, the candidate and its ticket are dropped, so a new candidate is picked
            // below in the same call.
            search.candidate = null;
            search.release();
        }
        if (hunt.readyAt != 0) {
            // Once ready, the search state is dropped and the online owner receives the region
            // clues.
            releaseSearch(hunt.grant.id()); ServerPlayer player = core.server().m_6846_().m_11259_(hunt.grant.player()); if (player != null) clues(player, hunt); return;
        }
        // After 300 attempts the counter resets to 0 and this call picks no candidate.
        if (++search.attempts > 300) { search.attempts = 0; return; }
        // The radius is the configured maximum limited to half the border size minus 32; below 64
        // no candidate is picked.
        var border = world.m_6857_(); double r = Math.min(maxSearchRadius, border.m_61959_() / 2 - 32);
        if (r < 64) return;
        // Pick a random point in a ring around the border centre.
        double angle = world.f_46441_.m_188500_() * Math.PI * 2.0, radius = r * (0.2 + 0.7 * world.f_46441_.m_188500_());
        search.candidate = new BlockPos((int) (border.m_6347_() + Math.cos(angle) * radius), 0, (int) (border.m_6345_() + Math.sin(angle) * radius));
        search.ticket = DragonChunkTicket.request(world, search.candidate.m_123341_(), search.candidate.m_123343_(), now);
    }

    /**
     * Sends the seconds until activation, clamped at zero while readyAt is still 0, and each
     * cache's 512-block region centre, not clamped to the border as in markers.
     */
    private void clues(ServerPlayer player, Hunt hunt) {
        player.m_213846_(com.melvora.core.api.ChampionsDragonApi.message(player, "championscore.dragon.cache_clues", Math.max(0L, (hunt.readyAt + activation(hunt) - System.currentTimeMillis() + 999L) / 1000L)));
        for (Cache cache : hunt.caches) { Position pos = cache.position; int x = Math.floorDiv(pos.x(), 512) * 512 + 256, z = Math.floorDiv(pos.z(), 512) * 512 + 256; player.m_213846_(com.melvora.core.api.ChampionsDragonApi.message(player, "championscore.dragon.region", x, z)); }
    }

    /**
     * Returns true to consume the interaction when the block is a live cache of an active hunt in
     * the player's dimension, false for no cache or a claimed, expired or unowned cancelled one. A
     * cancelled cache whose block is still owned is cleaned up on contact. An opening starts only
     * in the active window, for a placed and owned cache, a player passing the m_7500_ and m_5833_
     * checks and within 3 blocks; putIfAbsent keeps the first opener.
     */
    public boolean interact(ServerPlayer player, BlockPos pos) {
        long now = System.currentTimeMillis();
        for (UUID huntId : activeHunts) for (Cache cache : hunts.get(huntId).caches) {
            Hunt hunt = hunts.get(huntId);
            if (!hunt.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString()) || !block(cache.position).equals(pos)) continue;
            if (cache.delivery.equals("cancelled")) {
                ServerLevel level = world(hunt);
                if (level != null && owned(level, cache)) { cleanup(level, cache); return true; }
                return false;
            }
            if (cache.winner != null || cache.delivery.equals("expired")) return false;
            if (hunt.readyAt <= 0L || now < hunt.readyAt + activation(hunt) || now >= hunt.readyAt + activation(hunt) + hunt.grant.wish().durationMillis() || !cache.placed || player.m_7500_() || player.m_5833_() || !owned(player.m_284548_(), cache))
                return true;
            if (DragonCycleService.position(player).distanceSquared(cache.position) > 9.0) return true;
            openings.putIfAbsent(cache.id, new Opening(player.m_20148_(), now, DragonCycleService.position(player)));
            return true;
        }
        return false;
    }
    /**
     * A block is protected while its cache is placed, unclaimed and neither expired nor cancelled.
     */
    public boolean protectedBlock(String dimension, BlockPos pos) { return activeHunts.stream().map(hunts::get).filter(h -> h.dimension.equals(dimension)).flatMap(h -> h.caches.stream()).anyMatch(c -> c.placed && c.winner == null && !c.delivery.equals("expired") && !c.delivery.equals("cancelled") && block(c.position).equals(pos)); }
    /**
     * Same rule as protectedBlock gathered for a dimension; the set is allocated lazily and an
     * immutable empty set is returned when nothing matches.
     */
    public Set<BlockPos> protectedBlocks(String dimension) { Set<BlockPos> result = null; for (UUID huntId : activeHunts) { Hunt hunt = hunts.get(huntId); if (hunt != null && hunt.dimension.equals(dimension)) for (Cache c : hunt.caches) if (c.placed && c.winner == null && !c.delivery.equals("expired") && !c.delivery.equals("cancelled")) { if (result == null) result = new HashSet<>(); result.add(block(c.position)); } } return result == null ? Set.of() : result; }
    /**
     * Cancels every opening held by the player.
     */
    public void damage(UUID player) { openings.entrySet().removeIf(entry -> entry.getValue().player.equals(player)); }

    /**
     * Only pending caches are handled, and a missing Rewards service leaves them pending for a
     * later tick. The cache is persisted as dispatching before any credit, so an interrupted
     * delivery stays visible to reconcile and is not retried by tick.
     */
    private void deliver(Hunt hunt, Cache cache) {
        if (!cache.delivery.equals("pending")) return;
        Rewards rewards = rewards(); if (rewards == null) return;
        replace(hunt, new Cache(cache.id, cache.position, cache.winner, "dispatching", true));
        Delivery outcome = Delivery.APPLIED;
        try {
            java.util.Map<String, String> resources = rewardsOf(hunt);
            if (resources.isEmpty()) outcome = Delivery.UNCERTAIN;
            for (java.util.Map.Entry<String, String> resource : resources.entrySet()) {
                // Name-based UUIDs from cache id and resource key, so a retried delivery passes
                // the same operation id for each resource.
                UUID operation = UUID.nameUUIDFromBytes((cache.id + ":" + resource.getKey()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                outcome = rewards.credit(operation, cache.winner, resource.getKey(), resource.getValue());
                if (outcome != Delivery.APPLIED) break;
            }
        } catch (RuntimeException failure) { outcome = Delivery.UNCERTAIN; }
        // RETRY puts the cache back to pending for another tick; any other non-applied outcome, an
        // exception or an empty reward map leaves it uncertain for reconcile. The hunt is re-read
        // because the dispatching save replaced it.
        replace(hunts.get(hunt.grant.id()), new Cache(cache.id, cache.position, cache.winner, outcome == Delivery.APPLIED ? "applied" : outcome == Delivery.RETRY ? "pending" : "uncertain", true));
    }

    public List<Hunt> snapshot() { return List.copyOf(hunts.values()); }

    /** Lets an operator resolve a claimed cache whose delivery is uncertain or still dispatching. */
    public String reconcile(UUID cacheId, boolean confirmedApplied, String actor) {
        // Confirming marks the cache applied; otherwise it returns to pending and tick redelivers
        // it with the same operation ids. The hunt is made active again with its sweep time
        // cleared so the next tick handles it at once; invalid_grant means the cache is unclaimed
        // or in another state.
        core.requireServerThread();
        for (Hunt hunt : List.copyOf(hunts.values())) for (Cache cache : hunt.caches) {
            if (!cache.id.equals(cacheId)) continue;
            if (cache.winner == null || !(cache.delivery.equals("uncertain") || cache.delivery.equals("dispatching"))) return "invalid_grant";
            Cache updated = new Cache(cache.id, cache.position, cache.winner, confirmedApplied ? "applied" : "pending", cache.placed);
            Hunt next = new Hunt(hunt.grant, hunt.dimension, hunt.readyAt, hunt.announced, hunt.caches.stream().map(c -> c.id.equals(cacheId) ? updated : c).toList());
            try { store.transaction(tx -> { tx.save("dragon_treasures", hunt.grant.id().toString(), gson.toJsonTree(next)); tx.audit(actor, "dragon.cache_reconciled", cacheId.toString(), confirmedApplied ? "confirmed_applied" : "confirmed_not_applied"); return null; }); }
            catch (Exception failure) { return "persistence_failed"; }
            hunts.put(hunt.grant.id(), next); activeHunts.add(hunt.grant.id()); terminalSweepAt.remove(hunt.grant.id());
            return "success";
        }
        return "unknown_cache";
    }
}
