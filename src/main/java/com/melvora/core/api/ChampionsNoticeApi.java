/*
 * Sends screen notices to a player found by name. show parses the JSON only to read the notice id,
 * then sends that id with the raw JSON; clear sends the id with an empty payload. Both return
 * false for an offline player, and show also for unparsable JSON, clear for an invalid id.
 */
package com.melvora.core.api;

import com.melvora.core.api.hud.ScreenNotice;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.network.ScreenNoticePacket;

import net.minecraft.server.level.ServerPlayer;

public final class ChampionsNoticeApi {
    private ChampionsNoticeApi(){}
    public static boolean show(String playerName,String json){ServerPlayer p=ChampionsCombatPresentationApi.player(playerName);if(p==null)return false;try{ScreenNotice n=ScreenNotice.parse(json);NetworkHandler.sendTo(p,new ScreenNoticePacket(n.id(),json));return true;}catch(RuntimeException ex){return false;}}
    public static boolean clear(String playerName,String id){ServerPlayer p=ChampionsCombatPresentationApi.player(playerName);if(p==null||!ScreenNotice.validId(id))return false;NetworkHandler.sendTo(p,new ScreenNoticePacket(id,""));return true;}
}
