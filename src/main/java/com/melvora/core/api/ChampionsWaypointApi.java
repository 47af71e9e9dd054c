package com.melvora.core.api;

import com.melvora.core.api.waypoint.Waypoint;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.network.WaypointPacket;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Server API that sends waypoints to a single player and remembers which ones are shown.
 */
public final class ChampionsWaypointApi {
    private ChampionsWaypointApi() {
    }

    /**
     * The expiry is a System.nanoTime deadline, so it only compares within one running server;
     * Long.MAX_VALUE marks a waypoint that never expires.
     */
    private record Remembered(Waypoint value, long until) {
    }

    /**
     * Weak keys let a player object that is no longer referenced drop out with its waypoints; a
     * WeakHashMap is not synchronized, so all calls must come from one thread.
     */
    private static final Map<ServerPlayer, Map<ResourceLocation, Remembered>> known = new WeakHashMap<>();

    /** Creates or replaces the waypoint and tracks it for later updates and removal; at most 64 per player. */
    public static void show(ServerPlayer player, ResourceLocation id, Waypoint waypoint) {
        if (player == null || id == null || waypoint == null)
            throw new IllegalArgumentException("player, id and waypoint are required");
        // LinkedHashMap keeps the per-player waypoints in first-shown order; replacing an existing
        // id keeps its place.
        var map = known.computeIfAbsent(player, ignored -> new LinkedHashMap<>());
        long now = System.nanoTime();
        // Expired entries are purged before the limit check so stale waypoints never count toward
        // the 64 cap.
        map.values().removeIf(value -> value.until() < now);
        // At the cap a new id is dropped silently with no packet sent, while an id already tracked
        // can still be replaced.
        if (!map.containsKey(id) && map.size() >= 64) return;
        int lifetimeTicks = waypoint.presentation().lifetimeTicks();
        // A lifetime of 0 never expires; otherwise one tick is 50 ms.
        long expiry = lifetimeTicks == 0 ? Long.MAX_VALUE : now + lifetimeTicks * 50_000_000L;
        map.put(id, new Remembered(waypoint, expiry));
        NetworkHandler.sendTo(player, WaypointPacket.upsert(id, waypoint));
    }

    /** Moves or relabels a previously shown waypoint after verifying that it is still tracked. */
    public static boolean update(ServerPlayer player, ResourceLocation id, ResourceKey<Level> dimension,
                                 BlockPos position, Component label) {
        // An unknown player or id and an expired entry all return false without sending anything.
        var old = known.getOrDefault(player, Map.of()).get(id);
        if (old == null || old.until() < System.nanoTime()) return false;
        var previous = old.value();
        // Options and presentation are kept, so the update restarts the full lifetime from now.
        show(player, id, new Waypoint(dimension, position,
                label == null ? previous.label() : label, previous.options(), previous.presentation()));
        return true;
    }

    /** Removes a waypoint from the client and forgets it if the server still lists it. */
    public static void remove(ServerPlayer player, ResourceLocation id) {
        var map = known.get(player);
        if (map != null) map.remove(id);
        // The remove packet is sent even when the server no longer tracks the id, so the client is
        // cleared either way.
        if (player != null && id != null) NetworkHandler.sendTo(player, WaypointPacket.remove(id));
    }

    /** Removes the waypoint only if it is tracked and not yet expired. */
    public static boolean removeIfShown(ServerPlayer player, ResourceLocation id) {
        if (player == null || id == null) return false;
        var map = known.get(player);
        // The entry is removed before the expiry check, so an expired entry is forgotten but no
        // packet is sent.
        var remembered = map == null ? null : map.remove(id);
        if (remembered == null || remembered.until() < System.nanoTime()) return false;
        NetworkHandler.sendTo(player, WaypointPacket.remove(id));
        return true;
    }

    /** Clears one namespace from server tracking and from the player's waypoint storage. */
    public static void clear(ServerPlayer player, String namespace) {
        var map = known.get(player);
        if (map != null) map.keySet().removeIf(id -> id.m_135827_().equals(namespace));
        // The clear packet only goes out for a namespace that passes the ResourceLocation check;
        // server tracking is cleared regardless.
        if (player != null && namespace != null && ResourceLocation.m_135843_(namespace))
            NetworkHandler.sendTo(player, WaypointPacket.clear(namespace));
    }
}
