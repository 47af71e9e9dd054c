/*
 * Keeps floating texts in string-keyed scopes ("g" for everyone, "p/" plus a player UUID, "i/"
 * plus an instance UUID), each an insertion-ordered map from text id to an entry holding its
 * timing, generation and optional proximity rule. The show, update, remove and clear methods
 * change these maps on the server. At the end of each server tick, expired entries and dead
 * instance scopes are pruned, and each online player is synchronized. Synchronizing compares what
 * the player should see against the per-player SENT and CONTENT records, then sends add, change or
 * removal packets. Persistent entries live only in "g", are written to saved data whenever one
 * changes, and are reloaded on server start.
 */
package com.melvora.core.server.visual;

import com.melvora.core.api.FloatingTextAudienceProvider;
import com.melvora.core.api.model.FloatingText;
import com.melvora.core.network.FloatingTextPacket;
import com.melvora.core.network.NetworkHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Authoritative server store for transient and persistent floating texts. Each scope is capped
 * to a fixed number of entries, and changes are synchronized to players every server tick.
 */
@Mod.EventBusSubscriber(modid = "championscore")
public final class FloatingTextService {
    /**
     * Checked only when an id is not already present; an expired entry that has not been pruned
     * yet still counts toward the size.
     */
    private static final int LIMIT = 256;
    /**
     * Insertion order decides the order of synchronization, and so which entries fall under the
     * per-player cap of 768.
     */
    private static final Map<String, LinkedHashMap<String, Entry>> SCOPES = new LinkedHashMap<>();
    /**
     * Per player UUID, each entry key mapped to the generation last sent to that player.
     */
    private static final Map<UUID, Map<String, UUID>> SENT = new HashMap<>();
    /**
     * Per player UUID, the value last sent for each key, so a changed value with an unchanged
     * generation is still resent.
     */
    private static final Map<UUID, Map<String, FloatingText>> CONTENT = new HashMap<>();
    /**
     * While null, instance scopes are dropped every tick, instanceScope returns null, and the
     * entity-visibility checks pass.
     */
    private static FloatingTextAudienceProvider audience;
    /**
     * Advanced once per server tick end; entry creation and expiry times are measured against it.
     */
    private static long tick;

    private FloatingTextService() {
    }

    /**
     * The generation is a fresh random UUID on every restart, expires 0 means never, and key is
     * scope plus "/" plus id, fixed at first show.
     */
    private record Entry(FloatingText value, UUID generation, long created, long expires,
                         boolean persistent, Proximity proximity, String key) {
    }

    private record ScopeView(String key, UUID instance, LinkedHashMap<String, Entry> entries) {
        /**
         * Because && binds tighter than ||, the instance test is a single clause that needs an
         * instance scope and an audience that allows the player.
         */
        boolean visibleTo(ServerPlayer player, String privateScope) {
            return key.equals("g") || key.equals(privateScope)
                    || instance != null && audience != null
                    && audience.canView(player, instance);
        }
    }

    private record Proximity(Entity target, Entity source, double radius) {
        boolean visible(ServerPlayer viewer, FloatingText value) {
            // Passes when the viewer's value for the text's position is within radius squared
            // (radius 16 gives 256) and, if an audience exists, it allows both the target and any
            // source.
            return viewer.m_20275_(value.x(), value.y(), value.z()) <= radius * radius
                    && (audience == null || audience.canViewEntity(viewer, target)
                    && (source == null || audience.canViewEntity(viewer, source)));
        }
    }

    public static boolean showNearby(FloatingText value, Entity target, Entity source,
                                     double radius) {
        // Duration must be 1 to 1200 ticks and radius 1 to 128; the text is first stored in "g"
        // with restart, which clears any older proximity rule.
        if (!ready() || target == null || value == null || value.durationTicks() <= 0
                || value.durationTicks() > 1200
                || !Double.isFinite(radius) || radius < 1.0D || radius > 128.0D
                || !show("g", value, true, false)) {
            return false;
        }
        // show has just stored this id, so next is not null; the entry is rebuilt with the
        // proximity rule and persistent forced off.
        LinkedHashMap<String, Entry> values = SCOPES.get("g");
        Entry next = values.get(value.id());
        values.put(value.id(), new Entry(next.value, next.generation, next.created,
                next.expires, false, new Proximity(target, source, radius), next.key));
        return true;
    }

    public static void registerAudience(FloatingTextAudienceProvider provider) {
        if (!ready()) {
            throw new IllegalStateException("floating_server_thread_required");
        }
        // A null provider throws instead of clearing the audience.
        audience = Objects.requireNonNull(provider);
    }

    public static boolean canViewEntity(ServerPlayer viewer, Entity target) {
        return ready() && viewer != null && target != null
                && (audience == null || audience.canViewEntity(viewer, target));
    }

    public static MinecraftServer server() { return ServerLifecycleHooks.getCurrentServer(); }
    public static ServerPlayer player(String name) {
        MinecraftServer server = server();
        return server == null || name == null ? null : server.m_6846_().m_11255_(name);
    }
    /**
     * Every public read and change returns null, false or nothing unless this holds.
     */
    private static boolean ready() { return server() != null && server().m_18695_(); }

    public static String privateScope(ServerPlayer player) {
        // Gives "p/" plus a 36-character UUID, 38 characters in all, which is the form validScope
        // accepts.
        return player == null ? null : "p/" + player.m_20148_();
    }

    public static String instanceScope(String id) {
        UUID generation = audience == null ? null : audience.generation(id);
        return generation == null ? null : "i/" + generation;
    }

    public static FloatingText get(String scope, String id) {
        if (!ready() || scope == null || id == null) return null;
        // A missing scope reads as empty, and an entry that has expired but has not yet been
        // pruned reads as absent.
        Entry entry = SCOPES.getOrDefault(scope, new LinkedHashMap<>()).get(id);
        return entry == null || expired(entry) ? null : entry.value;
    }

    public static boolean show(String scope, FloatingText value, boolean restart, boolean persistent) {
        if (!ready() || !validScope(scope) || value == null
                || persistent && (!scope.equals("g") || value.durationTicks() != 0)) return false;
        // At most 1024 scopes may exist; existing scopes can still take new entries.
        if (!SCOPES.containsKey(scope) && SCOPES.size() >= 1024) return false;
        LinkedHashMap<String, Entry> values = SCOPES.computeIfAbsent(scope, ignored -> new LinkedHashMap<>());
        Entry previous = values.get(value.id());
        // An expired entry is treated as absent, so replacing it starts a fresh generation and
        // timing.
        if (previous != null && expired(previous)) previous = null;
        if (previous == null && values.size() >= LIMIT) return false;
        boolean fresh = restart || previous == null;
        // Example at tick 100 with duration 40 and restart: new generation, created 100, expires
        // 140. A later call without restart keeps the generation, times, persistence and
        // proximity, so clients see only a content change.
        Entry next = new Entry(value, fresh ? UUID.randomUUID() : previous.generation,
                fresh ? tick : previous.created,
                fresh ? value.durationTicks() == 0 ? 0 : tick + value.durationTicks() : previous.expires,
                persistent || !restart && previous != null && previous.persistent,
                !restart && previous != null ? previous.proximity : null,
                previous != null ? previous.key : scope + "/" + value.id());
        values.put(value.id(), next);
        // Saved data is rewritten when the entry is or was persistent.
        if (next.persistent || previous != null && previous.persistent) save();
        return true;
    }

    public static boolean update(String scope, String id, UnaryOperator<FloatingText> operation) {
        FloatingText old = get(scope, id);
        // A null result fails in show; a result with a different id is stored as a new entry, and
        // the old one stays.
        return old != null && show(scope, operation.apply(old), false, false);
    }

    public static boolean remove(String scope, String id) {
        if (!ready() || scope == null || id == null) return false;
        LinkedHashMap<String, Entry> values = SCOPES.get(scope);
        Entry removed = values == null ? null : values.remove(id);
        // Only persistent removals touch saved data.
        if (removed != null && removed.persistent) save();
        return removed != null;
    }

    public static void clear(String scope) {
        if (!ready() || scope == null) return;
        LinkedHashMap<String, Entry> removed = SCOPES.remove(scope);
        // Dropping a whole scope saves only when it held a persistent entry.
        if (removed != null && removed.values().stream().anyMatch(Entry::persistent)) save();
    }

    /**
     * With expires 140, the entry counts as expired from tick 140 on.
     */
    private static boolean expired(Entry value) { return value.expires != 0 && tick >= value.expires; }

    private static boolean validScope(String scope) {
        if ("g".equals(scope)) return true;
        // Accepts only "g", or a 38-character key with a "p/" or "i/" prefix followed by a
        // parseable UUID.
        if (scope == null || scope.length() != 38
                || !scope.startsWith("p/") && !scope.startsWith("i/")) return false;
        try {
            UUID.fromString(scope.substring(2));
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        FloatingTextSavedData data = FloatingTextSavedData.get(event.getServer());
        // Each restored text gets a new generation and a creation time of the current tick, and
        // each call rewrites saved data.
        for (FloatingText value : data.values()) {
            show("g", value, true, true);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END || !ready()) return;
        tick++;
        List<ScopeView> views = new ArrayList<>(SCOPES.size());
        Iterator<Map.Entry<String, LinkedHashMap<String, Entry>>> iterator = SCOPES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LinkedHashMap<String, Entry>> scope = iterator.next();
            // show accepts a key only after validScope has parsed it, so this parse succeeds.
            UUID instance = scope.getKey().startsWith("i/")
                    ? UUID.fromString(scope.getKey().substring(2)) : null;
            // An instance scope survives only while an audience exists and reports that the
            // instance exists.
            if (instance != null && (audience == null || !audience.exists(instance))) {
                iterator.remove();
                continue;
            }
            // Prunes expired entries first, so a scope left empty is removed instead of viewed.
            scope.getValue().values().removeIf(FloatingTextService::expired);
            if (scope.getValue().isEmpty()) iterator.remove();
            else views.add(new ScopeView(scope.getKey(), instance, scope.getValue()));
        }
        for (ServerPlayer player : server().m_6846_().m_11314_()) {
            synchronize(player, views);
        }
    }

    /**
     * Entries already sent have their proximity checked only on ticks where tick plus the player's
     * m_19879_ value is divisible by this.
     */
    private static final int PROXIMITY_RECHECK_TICKS = 5;
    /**
     * Shared scratch set reused for each player, so it is cleared before and after each use.
     */
    private static final Set<String> PRESENT = new HashSet<>();

    private static void synchronize(ServerPlayer player, List<ScopeView> views) {
        Map<String, UUID> previous = SENT.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
        // Nothing to send and nothing to remove for this player.
        if (views.isEmpty() && previous.isEmpty()) return;
        Map<String, FloatingText> content = CONTENT.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
        String privateScope = privateScope(player);
        // An entry with an empty dimension is shown in every dimension; otherwise it must equal
        // this string.
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        // Proximity of already-sent entries is only rechecked every few ticks, staggered per player.
        boolean recheckProximity = Math.floorMod(tick + player.m_19879_(), PROXIMITY_RECHECK_TICKS) == 0;
        Set<String> present = PRESENT;
        present.clear();
        try {
            for (ScopeView scope : views) {
                if (!scope.visibleTo(player, privateScope)) continue;
                for (Entry entry : scope.entries().values()) {
                    // Once 768 keys are present, each remaining scope's loop breaks at once;
                    // over-cap entries sent earlier are removed below.
                    if (present.size() >= 768) break;
                    if (!entry.value.dimension().isEmpty() && !entry.value.dimension().equals(dimension)) continue;
                    UUID sentGeneration = previous.get(entry.key);
                    boolean onClient = entry.generation.equals(sentGeneration);
                    // Proximity is tested on first send and on recheck ticks; between rechecks an
                    // entry already on the client stays present.
                    if (entry.proximity != null && (!onClient || recheckProximity)
                            && !entry.proximity.visible(player, entry.value)) continue;
                    present.add(entry.key);
                    FloatingText sentValue = content.get(entry.key);
                    // An identical or equal value with the same generation is not resent.
                    if (onClient && (sentValue == entry.value || entry.value.equals(sentValue))) continue;
                    // Sends the age capped at 72000 ticks and the remaining ticks, with 0 for no
                    // expiry; created 100, expires 140, tick 110 gives 10 and 30.
                    NetworkHandler.sendTo(player, new FloatingTextPacket(entry.key, entry.generation,
                            entry.value, (int) Math.min(72_000L, tick - entry.created),
                            entry.expires == 0 ? 0 : (int) (entry.expires - tick)));
                    previous.put(entry.key, entry.generation);
                    content.put(entry.key, entry.value);
                }
            }
            // Each present key was put into previous, so a larger previous means some sent keys
            // are no longer present.
            if (previous.size() > present.size()) {
                Iterator<Map.Entry<String, UUID>> iterator = previous.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, UUID> sent = iterator.next();
                    if (present.contains(sent.getKey())) continue;
                    // A null value with the last sent generation tells the client to drop that
                    // key.
                    NetworkHandler.sendTo(player, new FloatingTextPacket(sent.getKey(), sent.getValue(), null, 0, 0));
                    iterator.remove();
                    content.remove(sent.getKey());
                }
            }
        } finally {
            // Clears the shared set even if sending throws.
            present.clear();
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        // A player's private scope lives only for the session; the player's tracking maps go with
        // it.
        SCOPES.remove("p/" + id);
        SENT.remove(id);
        CONTENT.remove(id);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Forgetting what was sent makes the next tick resend every visible entry; no removal
        // packets are sent for the old ones.
        SENT.remove(event.getEntity().m_20148_());
        CONTENT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        SENT.remove(event.getEntity().m_20148_());
        CONTENT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Resets all state, including the tick counter, so the next server starts empty.
        SCOPES.clear();
        SENT.clear();
        CONTENT.clear();
        audience = null;
        tick = 0;
    }

    private static void save() {
        // Replaces the saved list with the persistent values in "g", in insertion order.
        FloatingTextSavedData.get(server()).replace(SCOPES.getOrDefault("g", new LinkedHashMap<>()).values()
                .stream().filter(Entry::persistent).map(Entry::value).toList());
    }
}
