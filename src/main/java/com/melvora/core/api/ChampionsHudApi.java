/*
 * Exposes HUD definitions and named per-player HUD instances to Java callers. Registration
 * delegates to ChampionsUiApi, while show, update, hide, dismiss, current and clearOwned each
 * require the server thread, resolve the player by UUID and call the server's UI session manager.
 * A HudInstanceHandle carries player, definition, instance id and generation, and an offline
 * player yields null, 0 or a failure code instead of an exception.
 */
package com.melvora.core.api;

import com.melvora.core.api.hud.HudInstanceHandle;
import com.melvora.core.api.ui.UiRegistration;
import com.melvora.core.api.ui.UiSessionHandler;
import com.melvora.core.api.ui.UiTypedSessionHandler;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.ui.UiSessionManager;

import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Versioned HUD catalogue and per-instance lifecycle API. */
public final class ChampionsHudApi {
    /**
     * Version number of this HUD API surface.
     */
    public static final int API_VERSION = 5;
    private ChampionsHudApi(){}

    public static UiRegistration register(ResourceLocation definition,String previewDocument,
            Set<ResourceLocation> actions,UiSessionHandler handler){
        return ChampionsUiApi.registerDefinition(definition,previewDocument,actions,handler);
    }

    public static UiRegistration registerTyped(ResourceLocation definition,String previewDocument,
            Set<ResourceLocation> actions,UiTypedSessionHandler handler){
        return ChampionsUiApi.registerTypedDefinition(definition,previewDocument,actions,handler);
    }

    public static @Nullable HudInstanceHandle show(UUID playerId,ResourceLocation definition,
            ResourceLocation instanceId,String document){
        // Enforced before any session lookup, so off-thread calls never touch the session manager.
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer online=player(playerId);
        // Returns null when the player is not online; otherwise the session manager's handle.
        return online==null?null:ChampionsCoreServer.get().uiSessions().showNamedHud(
                online,definition,instanceId,document);
    }

    public static ResultCode update(@Nullable HudInstanceHandle handle,String document){
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer online=handle==null?null:player(handle.player());
        // A null handle, an offline player, or a refusal by the session manager all collapse to
        // INVALID_STATE.
        return online!=null&&ChampionsCoreServer.get().uiSessions()
                .updateNamedHud(online,handle,document)?ResultCode.SUCCESS:ResultCode.INVALID_STATE;
    }

    public static ResultCode hide(@Nullable HudInstanceHandle handle){
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer online=handle==null?null:player(handle.player());
        // Failures here report NOT_FOUND rather than INVALID_STATE.
        return online!=null&&ChampionsCoreServer.get().uiSessions()
                .hideNamedHud(online,handle)?ResultCode.SUCCESS:ResultCode.NOT_FOUND;
    }

    public static ResultCode dismiss(UUID playerId,ResourceLocation instanceId){
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer online=player(playerId);
        return online!=null&&ChampionsCoreServer.get().uiSessions()
                .dismissNamedHud(online,instanceId)?ResultCode.SUCCESS:ResultCode.NOT_FOUND;
    }

    public static @Nullable HudInstanceHandle current(UUID playerId,ResourceLocation id){
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer online=player(playerId);
        // A null instance id returns null instead of reaching the session manager.
        if(online==null||id==null)return null;
        UiSessionManager.NamedHudSession session=ChampionsCoreServer.get().uiSessions().named(online,id);
        // The handle is rebuilt from the live session, so its generation reflects the current
        // instance.
        return session==null?null:new HudInstanceHandle(playerId,session.definitionId(),
                session.id(),session.generation());
    }

    public static int clearOwned(UUID playerId,String namespace){
        ChampionsCoreServer.requireServerThreadStatic();
        ServerPlayer online=player(playerId);
        // Returns the number of HUDs the session manager reports cleared, or 0 when the player is
        // offline.
        return online==null?0:ChampionsCoreServer.get().uiSessions()
                .clearNamedHuds(online,namespace);
    }

    private static @Nullable ServerPlayer player(UUID id){
        // A null UUID returns null; otherwise the player list lookup returns null for players not
        // online.
        return id==null?null:ChampionsCoreServer.get().server().m_6846_().m_11259_(id);
    }
}
