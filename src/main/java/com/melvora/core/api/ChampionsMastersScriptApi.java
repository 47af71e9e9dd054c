/*
 * Wraps ChampionsMastersApi for scripts using only strings, booleans and ints. Players are
 * resolved by name on the server thread and dimensions come as a comma-separated list of resource
 * ids turned into a set. UI methods build a masters portal document and forward it to
 * ChampionsUiScriptApi.
 */
package com.melvora.core.api;

import com.melvora.core.server.ChampionsCoreServer;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Scalar wrapper for scripts; dimensions are supplied as a comma-separated registry-id list. */
public final class ChampionsMastersScriptApi {
    private ChampionsMastersScriptApi(){}
    /**
     * The sorted master ids joined with commas.
     */
    public static String masters(){return String.join(",",ChampionsMastersApi.masters());}
    /** Boundary-only validation; malformed script input is an explicit false, not a Java fault. */
    public static boolean validDimensions(String worlds){
        // Blank input gives an empty set and therefore false; an unparsable id also gives false.
        try{return !dimensions(worlds).isEmpty();}
        catch(IllegalArgumentException invalid){return false;}
    }
    /**
     * Name lookup on the server thread; null when the player is not online.
     */
    private static UUID player(String name){ChampionsCoreServer.requireServerThreadStatic();ServerPlayer p=ChampionsCoreServer.get().server().m_6846_().m_11255_(name);return p==null?null:p.m_20148_();}
    /**
     * Each entry is trimmed and normalised to its full id; an unparsable entry throws, and
     * duplicates collapse in the set.
     */
    private static Set<String> dimensions(String csv){if(csv==null||csv.isBlank())return Set.of();HashSet<String> out=new HashSet<>();for(String id:csv.split(",")){ResourceLocation rl=ResourceLocation.m_135820_(id.trim());if(rl==null)throw new IllegalArgumentException("Invalid dimension");out.add(rl.toString());}return Set.copyOf(out);}
    /**
     * Unlike validDimensions, an invalid dimension list throws out of this method.
     */
    public static boolean canSummon(String name,String entity,String worlds){UUID id=player(name);return id!=null&&ChampionsMastersApi.canSummon(id,entity,dimensions(worlds));}
    public static String summon(String name,String entity,int seconds,String worlds,boolean shared){UUID id=player(name);return id==null?"":ChampionsMastersApi.summon(id,entity,seconds,dimensions(worlds),shared);}
    /**
     * The single action is passed as the action list when registering the generated document.
     */
    public static String document(String model,String action){return ChampionsMastersApi.document(model,action);}    public static String register(String id,String model,String action,ChampionsUiScriptApi.Callback callback){return ChampionsUiScriptApi.register(id,document(model,action),action,callback);}
    public static String open(String player,String definition){return ChampionsUiScriptApi.open(player,definition);}
    /**
     * The document is rebuilt from the model on every update.
     */
    public static String update(String player,String session,String model,String action){return ChampionsUiScriptApi.update(player,session,document(model,action));}
    public static String unregister(String token){return ChampionsUiScriptApi.unregister(token);}
}
