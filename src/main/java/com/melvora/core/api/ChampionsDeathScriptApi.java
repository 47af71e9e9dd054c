/*
 * Exposes static, string-based entry points for scripts onto ChampionsDeathApi, turning player
 * names, switch words and id text into the player objects, Boolean states and UUIDs that API
 * takes. Every player lookup goes through the running ChampionsCoreServer, so nothing resolves
 * while it is not running. When a name does not resolve, most name-based methods return false,
 * zero or "[]" or do nothing, but revive and returnCorpse pass the null player on. The class holds
 * no state of its own.
 */
package com.melvora.core.api;

import com.melvora.core.server.ChampionsCoreServer;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class ChampionsDeathScriptApi {
    private ChampionsDeathScriptApi() {
    }

    public static void setEnabled(boolean enabled) {
        ChampionsDeathApi.setEnabled(enabled);
    }

    public static boolean isEnabled() {
        return ChampionsDeathApi.enabled();
    }

    /**
     * Only a colon is checked, so "minecraft:the_nether" is accepted and "nether" returns false; a
     * value that state does not recognise is still applied, as null.
     */
    public static boolean setDimension(String dimensionId, String value) {
        if (dimensionId == null || !dimensionId.contains(":")) {
            return false;
        }
        ChampionsDeathApi.setDimension(dimensionId, state(value));
        return true;
    }

    public static boolean setPlayer(String playerName, String value) {
        ServerPlayer player = player(playerName);
        if (player == null) {
            return false;
        }
        ChampionsDeathApi.setPlayer(player.m_20148_(), state(value));
        return true;
    }

    public static String set(String key, String value) {
        return ChampionsDeathApi.set(key, value);
    }

    public static String settings() {
        return ChampionsDeathApi.settings().toString();
    }

    public static boolean isGhost(String playerName) {
        ServerPlayer player = player(playerName);
        return player != null && ChampionsDeathApi.isGhost(player.m_20148_());
    }

    public static boolean isActive(String playerName) {
        ServerPlayer player = player(playerName);
        return player != null && ChampionsDeathApi.activeFor(player);
    }

    /**
     * An unknown player yields the literal "[]" text rather than calling through.
     */
    public static String corpses(String playerName) {
        ServerPlayer player = player(playerName);
        return player == null ? "[]" : ChampionsDeathApi.corpses(player.m_20148_()).toString();
    }

    public static int corpseCount(String playerName) {
        ServerPlayer player = player(playerName);
        return player == null ? 0 : ChampionsDeathApi.corpses(player.m_20148_()).size();
    }

    /**
     * A null mode defaults to "HERE"; any other mode is uppercased with Locale.ROOT, so "here" and
     * "HERE" are treated alike.
     */
    public static boolean revive(String targetPlayerName, String mode, boolean applyPenalty) {
        return ChampionsDeathApi.revive(
                player(targetPlayerName),
                mode == null ? "HERE" : mode.toUpperCase(Locale.ROOT),
                applyPenalty);
    }

    public static boolean removeCorpse(String corpseId, boolean dropInventory) {
        UUID uuid = uuid(corpseId);
        return uuid != null && ChampionsDeathApi.removeCorpse(uuid, dropInventory);
    }

    public static boolean returnCorpse(String corpseId, String targetPlayerName) {
        UUID uuid = uuid(corpseId);
        return uuid != null && ChampionsDeathApi.returnCorpse(uuid, player(targetPlayerName));
    }

    public static void clearPenalty(String playerName) {
        ServerPlayer player = player(playerName);
        if (player != null) {
            ChampionsDeathApi.clearPenalty(player.m_20148_());
        }
    }

    /**
     * Maps switch words to three states: " On " trims and lowercases to TRUE, "off" or "0" gives
     * FALSE, and null or any other word gives null, which setDimension and setPlayer forward
     * unchanged.
     */
    private static Boolean state(String value) {
        if (value == null) {
            return null;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true", "on", "1" -> Boolean.TRUE;
            case "false", "off", "0" -> Boolean.FALSE;
            default -> null;
        };
    }

    /**
     * Yields null when the core is not running or the name is null, before core.server() is
     * touched.
     */
    private static ServerPlayer player(String playerName) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        return core == null || playerName == null ? null : core.server().m_6846_().m_11255_(playerName);
    }

    /**
     * Malformed or null id text becomes null instead of an exception, so removeCorpse and
     * returnCorpse return false without calling through.
     */
    private static UUID uuid(String value) {
        try {
            return value == null ? null : UUID.fromString(value.trim());
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}
