/*
 * Gives scripts a string-only interface to clans and the core menu. Player names are turned into
 * UUIDs by playerId, the work is passed to ChampionsClanApi or ChampionsUiApi, and each result
 * comes back as text. The ID queries return an empty string when nothing matches. Action methods
 * return a ResultCode name, and use NOT_FOUND when a name matches no player or clan.
 */
package com.melvora.core.api;

import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.api.ui.UiSessionHandle;
import com.melvora.core.server.ChampionsCoreServer;

import java.util.UUID;

public final class ChampionsCoreScriptApi {
    private ChampionsCoreScriptApi() {}

    /**
     * Returns an empty string both when the name matches no player and when that player has no
     * clan.
     */
    public static String clanIdByName(String playerName) {
        UUID player = playerId(playerName);
        if (player == null) return "";
        UUID clan = ChampionsClanApi.clanIdOfPlayer(player);
        return clan == null ? "" : clan.toString();
    }

    public static String clanIdByTag(String tag) {
        ClanSnapshot snapshot = ChampionsClanApi.findByTag(tag);
        return snapshot == null ? "" : snapshot.id().toString();
    }

    public static String inviteClanMember(
            String actorName,
            String targetName,
            long durationTicks
    ) {
        UUID actor = playerId(actorName);
        UUID target = playerId(targetName);
        // Both names must resolve before anything else happens.
        if (actor == null || target == null) return ResultCode.NOT_FOUND.name();
        // The invite always targets the actor's own clan, so an actor without a clan gets
        // NOT_FOUND.
        UUID clan = ChampionsClanApi.clanIdOfPlayer(actor);
        return clan == null
                ? ResultCode.NOT_FOUND.name()
                : ChampionsClanApi.inviteForTicks(
                        actor,
                        clan,
                        target,
                        durationTicks
                ).name();
    }

    public static String createClan(String playerName, String name, String tag) {
        UUID player = playerId(playerName);
        return player == null
                ? ResultCode.NOT_FOUND.name()
                : ChampionsClanApi.create(player, name, tag).name();
    }

    public static String openCoreMenu(String playerName) {
        UiSessionHandle handle = ChampionsUiApi.openCoreMenuByName(playerName);
        // Callers must tell a handle UUID string apart from the literal "NOT_FOUND".
        return handle == null ? ResultCode.NOT_FOUND.name() : handle.id().toString();
    }

    /**
     * Blank or null names and a stopped server all yield null, so the server is never queried
     * while it is not running.
     */
    private static UUID playerId(String name) {
        if (name == null || name.isBlank()) return null;
        var running = ChampionsCoreServer.getIfRunning();
        if (running == null) return null;
        var server = running.server();
        var player = server.m_6846_().m_11255_(name);
        return player == null ? null : player.m_20148_();
    }
}
