/*
 * Lets scripts drive named HUDs through opaque string tokens instead of Java handles. show stores
 * each returned handle under a token "player/instanceId/generation", and update and hide look
 * handles up by token. clearOwned drops tokens by their "player/namespace:" prefix. The token map
 * is concurrent and lives until unloadAll clears it.
 */
package com.melvora.core.api;

import com.melvora.core.api.hud.HudInstanceHandle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** UUID/string ABI for script HUD bundles. */
public final class ChampionsHudScriptApi {
    /**
     * Token to handle; at most one entry per player and instance id after each show.
     */
    private static final Map<String,HudInstanceHandle> HANDLES=
            new ConcurrentHashMap<>();

    private ChampionsHudScriptApi(){}

    public static String show(String player,String definition,String instance,String json){
        try{HudInstanceHandle handle=ChampionsHudApi.show(UUID.fromString(player),
                ResourceLocation.m_135820_(definition),ResourceLocation.m_135820_(instance),json);
            if(handle==null)return "";
            String token=handle.player()+"/"+handle.id()+"/"+handle.generation();
            // Older tokens for the same player and instance are dropped, so only the newest
            // generation stays addressable.
            HANDLES.values().removeIf(old->old.player().equals(handle.player())&&old.id().equals(handle.id()));
            HANDLES.put(token,handle);
            return token;
        }catch(RuntimeException invalid){return "";}
    }

    /** Returns SUCCESS or INVALID_STATE without exposing Java handles. */
    public static String update(String token,String json){
        // An unknown token passes a null handle, which reports INVALID_STATE.
        return ChampionsHudApi.update(HANDLES.get(token),json).name();
    }

    public static String hide(String token){
        // The token is forgotten before hiding, even if the hide itself then reports NOT_FOUND.
        HudInstanceHandle handle=HANDLES.remove(token);
        return ChampionsHudApi.hide(handle).name();
    }

    public static int clearOwned(String player,String namespace){
        try{UUID owner=UUID.fromString(player);
            int cleared=ChampionsHudApi.clearOwned(owner,namespace);
            // Instance ids print as namespace:path, so a token such as "<uuid>/mymod:bar/3"
            // matches the prefix "<uuid>/mymod:".
            String prefix=owner+"/"+namespace+":";
            HANDLES.keySet().removeIf(token->token.startsWith(prefix));
            return cleared;}
        catch(RuntimeException invalid){return 0;}
    }

    /** Forgets all script-held HUD handles. */
    public static void unloadAll(){HANDLES.clear();}
}
