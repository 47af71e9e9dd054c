/*
 * Server-thread entry points that resolve a player by UUID, or by name for the core menu. They
 * then open, update, act on or close that player's single active UI session, or show and hide HUD
 * slots, through the running server's uiSessions(). Menu definitions are registered in two places
 * that must stay paired: DeclarativeUiRegistry holds the validated document and actions, and
 * UiSessionRegistry holds the session definition. Closing the returned registration removes the
 * session definition and closes open sessions of that type. Each public method checks the server
 * thread first, and a missing player mostly yields null or NOT_FOUND.
 */
package com.melvora.core.api;

import com.melvora.core.api.ui.CoreMenuProtocol;
import com.melvora.core.api.ui.DeclarativeUiDocument;
import com.melvora.core.api.ui.DeclarativeUiRegistry;
import com.melvora.core.api.ui.UiRegistration;
import com.melvora.core.api.ui.UiSession;
import com.melvora.core.api.ui.UiSessionDefinition;
import com.melvora.core.api.ui.UiSessionHandle;
import com.melvora.core.api.ui.UiSessionHandler;
import com.melvora.core.api.ui.UiSessionRegistry;
import com.melvora.core.api.ui.UiTypedSessionHandler;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.ui.CoreUiSessions;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Server-side UI facade for menu sessions and HUD slots. */
public final class ChampionsUiApi {
    private ChampionsUiApi() {}

    public static UiSessionHandle openCoreMenu(UUID playerId) {
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer player = player(playerId);
        if (player == null) return null;
        // The core menu's initial state is the projection encoded with ResultCode.SUCCESS; a null
        // from open gives a null handle, just as an offline player does.
        UiSession session = ChampionsCoreServer.get().uiSessions().open(
                player, CoreMenuProtocol.OVERVIEW,
                CoreUiSessions.encodeProjection(
                        ChampionsCoreServer.get(), player, ResultCode.SUCCESS));
        return session == null ? null : session.handle();
    }

    public static UiSessionHandle openCoreMenuByName(String playerName) {
        ChampionsCoreServer.requireServerThreadStatic();
        // Null or blank names return null before any lookup; a resolved player re-enters
        // openCoreMenu by UUID, which repeats the thread check.
        if (playerName == null || playerName.isBlank()) return null;
        ServerPlayer player = ChampionsCoreServer.get().server().m_6846_().m_11255_(playerName);
        return player == null ? null : openCoreMenu(player.m_20148_());
    }

    /** Registers a validated menu definition together with its session definition. */
    public static UiRegistration registerDefinition(ResourceLocation id, String guiJson,
            Set<ResourceLocation> actions, UiSessionHandler handler) {
        ChampionsCoreServer.requireServerThreadStatic();
        // A one-element array lets the removal callback, built before the session definition
        // exists, see the definition assigned later. The callback removes exactly that definition
        // for this id and, only while a server is running, closes every open session of this type
        // with reason definition_removed.
        UiSessionDefinition[] sessionDefinition = new UiSessionDefinition[1];
        UiRegistration registration = DeclarativeUiRegistry.register(id, guiJson, actions, handler,
                () -> {
                    UiSessionRegistry.remove(id, sessionDefinition[0]);
                    ChampionsCoreServer running = ChampionsCoreServer.getIfRunning();
                    if (running != null) running.uiSessions().closeType(id, "definition_removed");
                });
        try {
            sessionDefinition[0] = new UiSessionDefinition(
                    id, 61440,
                    12000, actions, handler);
            UiSessionRegistry.register(sessionDefinition[0]);
            return registration;
        } catch (RuntimeException failure) {
            // If building or registering the session definition throws, the declarative
            // registration already made is closed and the original failure is rethrown, so the
            // caller never receives a half-paired registration.
            registration.close();
            throw failure;
        }
    }
    /** Registers a typed menu definition; its session definition ignores raw actions. */
    public static UiRegistration registerTypedDefinition(ResourceLocation id, String guiJson,
            Set<ResourceLocation> actions, UiTypedSessionHandler handler) {
        ChampionsCoreServer.requireServerThreadStatic();
        UiSessionDefinition[] sessionDefinition = new UiSessionDefinition[1];
        UiRegistration registration = DeclarativeUiRegistry.registerTyped(id, guiJson, actions,
                handler, () -> {
                    UiSessionRegistry.remove(id, sessionDefinition[0]);
                    ChampionsCoreServer running = ChampionsCoreServer.getIfRunning();
                    if (running != null) running.uiSessions().closeType(id, "definition_removed");
                });
        try {
            sessionDefinition[0] = new UiSessionDefinition(
                    id, 61440, 12000, actions,
                    (player, session, action, payload) -> { });
            UiSessionRegistry.register(sessionDefinition[0]);
            return registration;
        } catch (RuntimeException failure) {
            registration.close();
            throw failure;
        }
    }

    /** Opens a previously registered menu definition for the player. */
    public static UiSessionHandle openMenu(UUID playerId, ResourceLocation definitionId) {
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer player = player(playerId);
        DeclarativeUiRegistry.Definition definition = DeclarativeUiRegistry.find(definitionId).orElse(null);
        if (player == null || definition == null) return null;
        // The registered document's JSON, as UTF-8 bytes, becomes the session's initial state; an
        // unknown definition id or an offline player returns null.
        UiSession session = ChampionsCoreServer.get().uiSessions().open(
                player, definitionId, definition.document().json().getBytes(StandardCharsets.UTF_8));
        return session == null ? null : session.handle();
    }

    /** Revalidates and commits a replacement document for the caller's active session. */
    public static ResultCode updateDocument(UUID playerId, UUID sessionId, String guiJson) {
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer player = player(playerId);
        UiSession active = player == null ? null
                : ChampionsCoreServer.get().uiSessions().active(player);
        DeclarativeUiRegistry.Definition definition = active == null ? null
                : DeclarativeUiRegistry.find(active.type()).orElse(null);
        // An offline player, no active session, an active type with no registered definition and a
        // session id mismatch all return INVALID_STATE rather than NOT_FOUND.
        if (definition == null || !active.id().equals(sessionId)) return ResultCode.INVALID_STATE;
        // The replacement is parsed against the active definition's action set, and the parsed
        // document's json(), not the caller's string, is what gets committed.
        DeclarativeUiDocument next = DeclarativeUiDocument.parse(guiJson, definition.actions());
        return ChampionsCoreServer.get().uiSessions().update(player, sessionId,
                next.json().getBytes(StandardCharsets.UTF_8))
                ? ResultCode.SUCCESS : ResultCode.INVALID_STATE;
    }

    /** Closes only a matching active session. */
    public static ResultCode close(UUID playerId, UUID sessionId) {
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer player = player(playerId);
        UiSession active = player == null ? null
                : ChampionsCoreServer.get().uiSessions().active(player);
        // Unlike close(UUID), this closes only when the given id matches the active session, so a
        // stale handle cannot close a newer session; a mismatch or missing session reports
        // NOT_FOUND.
        if (active == null || !active.id().equals(sessionId)) return ResultCode.NOT_FOUND;
        ChampionsCoreServer.get().uiSessions().close(player, "api_close_by_id");
        return ResultCode.SUCCESS;
    }
    public static ResultCode showHud(UUID playerId, int slot, ResourceLocation definitionId, String guiJson) {
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer player = player(playerId);
        if (player == null) return ResultCode.NOT_FOUND;
        return ChampionsCoreServer.get().uiSessions().showHud(player, slot, definitionId, guiJson)
                ? ResultCode.SUCCESS : ResultCode.INVALID_STATE;
    }
    public static ResultCode updateHud(UUID playerId, int slot, ResourceLocation definitionId, String guiJson) {
        // Delegates to showHud, so updating a slot has exactly the same validation and results as
        // showing it.
        return showHud(playerId, slot, definitionId, guiJson);
    }
    public static ResultCode hideHud(UUID playerId, int slot) {
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer player = player(playerId);
        if (player == null) return ResultCode.NOT_FOUND;
        // A false result from hideHud is reported as NOT_FOUND, not INVALID_STATE.
        return ChampionsCoreServer.get().uiSessions().hideHud(player, slot)
                ? ResultCode.SUCCESS : ResultCode.NOT_FOUND;
    }

    public static UiSessionHandle current(UUID playerId) {
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer player = player(playerId);
        UiSession session = player == null ? null
                : ChampionsCoreServer.get().uiSessions().active(player);
        return session == null ? null : session.handle();
    }

    public static ResultCode update(UUID playerId, UUID sessionId, byte[] encodedState) {
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer player = player(playerId);
        if (player == null) return ResultCode.NOT_FOUND;
        return ChampionsCoreServer.get().uiSessions().update(player, sessionId, encodedState)
                ? ResultCode.SUCCESS : ResultCode.INVALID_STATE;
    }

    public static ResultCode action(UUID playerId, UUID sessionId, ResourceLocation action,
            long sequence, byte[] encodedPayload) {
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer player = player(playerId);
        if (player == null) return ResultCode.NOT_FOUND;
        // Sequence and payload pass through unchanged; any rejection by the session layer is
        // reported as DENIED.
        return ChampionsCoreServer.get().uiSessions().action(
                player, sessionId, action, sequence, encodedPayload)
                ? ResultCode.SUCCESS : ResultCode.DENIED;
    }

    public static ResultCode close(UUID playerId) {
        // Closes whatever session is active, with no id check, and returns SUCCESS even when no
        // session was open.
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer player = player(playerId);
        if (player == null) return ResultCode.NOT_FOUND;
        ChampionsCoreServer.get().uiSessions().close(player, "api_close");
        return ResultCode.SUCCESS;
    }

    private static ServerPlayer player(UUID id) {
        // A null id returns null without touching the server, and callers treat that the same as
        // an offline player.
        return id == null ? null : ChampionsCoreServer.get().server().m_6846_().m_11259_(id);
    }
}
