/*
 * Exposes the UI facade to scripts using only strings. Player names, definition ids,
 * comma-separated action lists and Base64 payloads are converted to ChampionsUiApi's types.
 * Results come back as ResultCode names, a token or a session id string. Registrations are kept
 * under random UUID tokens so scripts can unregister one at a time, and unloadAll closes all of
 * them.
 */
package com.melvora.core.api;

import com.melvora.core.api.ui.UiRegistration;
import com.melvora.core.api.ui.UiSession;
import com.melvora.core.api.ui.UiSessionHandle;
import com.melvora.core.server.ChampionsCoreServer;

import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** String-based UI entry points for scripts; callback values are passed as strings. */
public final class ChampionsUiScriptApi {
    @FunctionalInterface public interface Callback {
        void handle(String playerId, String sessionId, String action, String base64Payload);
    }
    /**
     * Concurrent map from token to registration; entries leave it only through unregister or
     * unloadAll.
     */
    private static final Map<String, UiRegistration> REGISTRATIONS = new ConcurrentHashMap<>();
    private ChampionsUiScriptApi() {}

    /** Validates the complete document and retains a registration token for explicit unloading. */
    public static String register(String definitionId, String guiJson, String actions,
            Callback listener) {
        ResourceLocation id = ResourceLocation.m_135820_(definitionId == null ? "" : definitionId);
        // A null definitionId is parsed as an empty string; a null parse result or a missing
        // listener returns INVALID before anything is registered.
        if (id == null || listener == null) return "INVALID";
        Set<ResourceLocation> actionSet = new LinkedHashSet<>();
        // Each comma-separated action is trimmed and parsed, so "a:open, a:close" gives two
        // actions. One bad action aborts with INVALID, and the LinkedHashSet drops duplicates
        // while keeping order. A null actions string means no actions.
        if (actions != null) for (String value : actions.split(",")) {
            ResourceLocation parsed = ResourceLocation.m_135820_(value.trim());
            if (parsed == null) return "INVALID";
            actionSet.add(parsed);
        }
        String token = UUID.randomUUID().toString();
        // The handler converts the player and session UUIDs and the action to strings and
        // Base64-encodes the raw payload before calling the script. A failure from
        // registerDefinition propagates, and no token is stored.
        UiRegistration registration = ChampionsUiApi.registerDefinition(
                id, guiJson, actionSet,
                (player, session, action, payload) -> listener.handle(
                        player.m_20148_().toString(), session.id().toString(), action.toString(),
                        Base64.getEncoder().encodeToString(payload)));
        REGISTRATIONS.put(token, registration); return token;
    }
    public static String unregister(String token) {
        UiRegistration registration = token == null ? null : REGISTRATIONS.remove(token);
        if (registration == null) return ResultCode.NOT_FOUND.name();
        // The token is removed before closing, so a second unregister with the same token reports
        // NOT_FOUND.
        registration.close(); return ResultCode.SUCCESS.name();
    }
    public static void unloadAll() { REGISTRATIONS.values().forEach(UiRegistration::close); REGISTRATIONS.clear(); }

    public static String open(String playerName, String definitionId) {
        ServerPlayer player = player(playerName);
        ResourceLocation id = ResourceLocation.m_135820_(definitionId == null ? "" : definitionId);
        // Failures return an empty string rather than a ResultCode name; success returns the new
        // session's UUID.
        if (player == null || id == null) return "";
        UiSessionHandle handle = ChampionsUiApi.openMenu(player.m_20148_(), id);
        return handle == null ? "" : handle.id().toString();
    }
    public static String update(String playerName, String openedId, String guiJson) {
        ServerPlayer player = player(playerName);
        try {
            // A null or malformed openedId makes UUID.fromString throw, and that is reported as
            // INVALID, like any other runtime failure from updateDocument.
            return player == null ? ResultCode.NOT_FOUND.name()
                    : ChampionsUiApi.updateDocument(player.m_20148_(),
                            UUID.fromString(openedId), guiJson).name();
        } catch (RuntimeException e) { return ResultCode.INVALID.name(); }
    }
    public static String showHud(String playerName, int slot, String definitionId, String guiJson) {
        ServerPlayer player = player(playerName);
        ResourceLocation id = ResourceLocation.m_135820_(definitionId == null ? "" : definitionId);
        // An unparsable definition id reports NOT_FOUND, the same as an unknown player.
        return player == null || id == null ? ResultCode.NOT_FOUND.name()
                : ChampionsUiApi.showHud(player.m_20148_(), slot, id, guiJson).name();
    }
    public static String hideHud(String playerName, int slot) {
        ServerPlayer player = player(playerName);
        return player == null ? ResultCode.NOT_FOUND.name()
                : ChampionsUiApi.hideHud(player.m_20148_(), slot).name();
    }

    private static ServerPlayer player(String name) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        // Returns null when no core server is running, so the player-based calls report failure
        // instead of reaching ChampionsUiApi.
        return core == null || name == null ? null : core.server().m_6846_().m_11255_(name);
    }
}
