/*
 * Delivers one structured chat packet to a single online player. The string overload parses the
 * UUID text, wraps the raw line as a Component and delegates to the typed overload. That overload
 * requires a running core server on which m_18695_ holds and an online recipient before sending
 * through NetworkHandler. Each failure path returns false instead of throwing.
 */
package com.melvora.core.api;

import com.melvora.core.network.NetworkHandler;
import com.melvora.core.network.StructuredChatPacket;
import com.melvora.core.server.ChampionsCoreServer;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ChampionsChatApi {
    private ChampionsChatApi() {
    }

    public static boolean send(String playerUuid, String messageId, String sender, String authorName,
                               String channel, String message, String originalLine) {
        // Malformed or null UUID text makes fromString throw, which is caught and returned as
        // false.
        try {
            return send(UUID.fromString(playerUuid), UUID.fromString(messageId),
                UUID.fromString(sender), authorName, channel, message,
                net.minecraft.network.chat.Component.m_237113_(originalLine));
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return false;
        }
    }

    public static boolean send(UUID playerUuid, UUID messageId, UUID sender, String authorName,
                               String channel, String message, Component originalText) {
        ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
        // Returns false before any lookup when the server is missing, m_18695_ fails, or no player
        // UUID is given.
        if (server == null || !server.server().m_18695_() || playerUuid == null) {
            return false;
        }
        ServerPlayer recipient = server.server().m_6846_().m_11259_(playerUuid);
        if (recipient == null) {
            return false;
        }
        try {
            NetworkHandler.sendTo(recipient, new StructuredChatPacket(messageId, sender, authorName,
                    channel, message, originalText));
            return true;
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return false;
        }
    }
}
