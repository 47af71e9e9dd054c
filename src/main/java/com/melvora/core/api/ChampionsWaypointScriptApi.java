/*
 * Turns JSON strings from scripts into waypoint calls on ChampionsWaypointApi for a player named
 * by string. Each public method first resolves the online player through player(), which also runs
 * the server-thread check. show and update then parse a payload of at most 8192 characters and
 * read fields with typed helpers that fall back to a default when a key is absent. Bad input
 * surfaces as an exception: IllegalArgumentException with a short code message, or whatever Gson
 * or UUID parsing throws.
 */
package com.melvora.core.api;

import com.melvora.core.api.waypoint.Waypoint;
import com.melvora.core.api.waypoint.WaypointOptions;
import com.melvora.core.api.waypoint.WaypointPresentation;
import com.melvora.core.server.ChampionsCoreServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** JSON facade over the waypoint API for scripts. */
public final class ChampionsWaypointScriptApi {
    private ChampionsWaypointScriptApi() {
    }

    private static ServerPlayer player(String name) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        // The thread check runs before the lookup, so every public method goes through it before
        // touching any player or waypoint state.
        core.requireServerThread();
        ServerPlayer player = core.server().m_6846_().m_11255_(name);
        // A name with no matching online player fails here, before any JSON is read.
        if (player == null) throw new IllegalArgumentException("online_player_required");
        return player;
    }

    /**
     * Only a missing key takes the fallback; a present key of the wrong JSON kind makes the Gson
     * getter throw instead.
     */
    private static String text(JsonObject object, String key, String fallback) {
        return object.has(key) ? object.get(key).getAsString() : fallback;
    }

    private static int integer(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    private static float number(JsonObject object, String key, float fallback) {
        return object.has(key) ? object.get(key).getAsFloat() : fallback;
    }

    private static boolean flag(JsonObject object, String key, boolean fallback) {
        return object.has(key) ? object.get(key).getAsBoolean() : fallback;
    }

    private static ResourceLocation id(String value) {
        ResourceLocation result = ResourceLocation.m_135820_(value);
        // A null result from parsing is turned into the invalid_identifier error, so callers never
        // receive a null identifier.
        if (result == null) throw new IllegalArgumentException("invalid_identifier");
        return result;
    }

    private static JsonObject parse(String json) {
        // The limit counts characters and is checked before parsing; a top-level value that is not
        // a JSON object makes getAsJsonObject throw.
        if (json == null || json.length() > 8192) throw new IllegalArgumentException("waypoint_payload_limit");
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /**
     * The case is chosen in order: with "titleLiteral": true the raw text goes to the first
     * factory even when it is empty; otherwise an empty or missing value takes the second factory
     * and any other string the third.
     */
    private static Component label(JsonObject object, String key) {
        String raw = text(object, key, "");
        boolean literal = flag(object, key + "Literal", false);
        return literal ? Component.m_237113_(raw) : raw.isEmpty() ? Component.m_237119_() : Component.m_237115_(raw);
    }

    /** Displays a waypoint for an online player. The dimension defaults to the player's current level. */
    public static String show(String name, String json) {
        ServerPlayer player = player(name);
        JsonObject payload = parse(json);
        ResourceLocation waypointId = id(text(payload, "id", ""));
        // The default is the identifier string of the player's current level, so a payload without
        // "dimension" places the waypoint where the player is.
        String dimensionText = text(payload, "dimension",
                player.m_9236_().m_46472_().m_135782_().toString());
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, id(dimensionText));
        // The two fixed true arguments cannot be changed from JSON. The other fields default when
        // absent, for example colour 0xFFEB9B7D, opacity 0.85 and arrival radius 2.
        WaypointOptions options = new WaypointOptions(integer(payload, "color", 0xFFEB9B7D),
                number(payload, "opacity", 0.85F), number(payload, "beamHeight", 0f),
                number(payload, "arrivalRadius", 2f), number(payload, "maxDistance", 100_000f),
                flag(payload, "pulse", true), true, true, flag(payload, "throughWalls", false));
        // A malformed "entity" string makes UUID.fromString throw. The default lifetime of 200
        // ticks becomes 200 × 50 ms = 10 seconds in ChampionsWaypointApi.
        WaypointPresentation presentation = new WaypointPresentation(label(payload, "subtitle"),
                text(payload, "icon", ""), number(payload, "areaRadius", 0f),
                payload.has("entity") ? UUID.fromString(payload.get("entity").getAsString()) : null,
                integer(payload, "priority", 0), flag(payload, "focused", false),
                integer(payload, "lifetimeTicks", 200));
        // Missing coordinates default to (0, 64, 0).
        Waypoint waypoint = new Waypoint(dimension, new BlockPos(integer(payload, "x", 0),
                integer(payload, "y", 64), integer(payload, "z", 0)), label(payload, "title"), options, presentation);
        ChampionsWaypointApi.show(player, waypointId, waypoint);
        // "success" is returned whenever nothing threw. ChampionsWaypointApi.show can still return
        // without sending when the player already tracks 64 other live entries.
        return "success";
    }

    /** Updates only a waypoint currently tracked for the same player. */
    public static boolean update(String name, String json) {
        ServerPlayer player = player(name);
        JsonObject payload = parse(json);
        // Only position, dimension and title can change; options and presentation come from the
        // tracked waypoint. Coordinates absent from the payload fall back to (0, 64, 0) rather
        // than to the old position, and an absent title keeps the old label. The call returns
        // false when the id is not tracked or has expired.
        return ChampionsWaypointApi.update(player, id(text(payload, "id", "")),
                ResourceKey.m_135785_(Registries.f_256858_,
                        id(text(payload, "dimension", player.m_9236_().m_46472_().m_135782_().toString()))),
                new BlockPos(integer(payload, "x", 0), integer(payload, "y", 64), integer(payload, "z", 0)),
                payload.has("title") ? label(payload, "title") : null);
    }

    /** Removes one waypoint from a player. */
    public static void remove(String name, String id) {
        // An invalid id throws before anything is removed or sent.
        ChampionsWaypointApi.remove(player(name), id(id));
    }

    /** Clears one namespace for a player. */
    public static void clear(String name, String namespace) {
        // The namespace is passed through as given; ChampionsWaypointApi.clear sends the clear
        // packet only when the namespace passes its own check.
        ChampionsWaypointApi.clear(player(name), namespace);
    }
}
