/*
 * Static send helpers that wrap character messages for NetworkHandler. The client-side action path
 * normalizes its text before building the packet, and the two server-side methods silently skip a
 * null player.
 */
package com.melvora.core.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Character manager channel boundary. It does not touch server character services. */
public final class CharacterNetwork {
    private CharacterNetwork() {}

    public static void action(CharacterActionC2S.Action action, int slot, String text) {
        // A null action would fail in the Action-based constructor, so it is dropped here.
        if (action == null) return;
        String safeText = text == null ? "" : text;
        // Trimming keeps the record constructor from throwing; a 70-character name is sent as its
        // first 64 characters.
        if (safeText.length() > CharacterActionC2S.MAX_TEXT) {
            safeText = safeText.substring(0, CharacterActionC2S.MAX_TEXT);
        }
        NetworkHandler.sendToServer(new CharacterActionC2S(action, slot, safeText));
    }

    public static void roster(ServerPlayer player, CompoundTag data) {
        if (player == null || data == null) return;
        NetworkHandler.sendTo(player, new CharacterRosterS2C(data));
    }

    /**
     * The name is not trimmed here because CharacterSwitchFxS2C truncates it itself.
     */
    public static void fx(ServerPlayer player, int from, int to, boolean created, String name, boolean cancelled) {
        if (player == null) return;
        NetworkHandler.sendTo(player, new CharacterSwitchFxS2C(from, to, created, name, cancelled));
    }
}
