/*
 * Carries a character-management request from client to server as a raw action ordinal, a slot and
 * a text of at most 64 characters. decode and encode mirror each other field by field. handle
 * defers the work to the main thread, where the sender is resolved and the three raw values are
 * passed unchanged to CharacterRosterService.actionBy.
 */
package com.melvora.core.network;

import com.melvora.core.server.character.CharacterRosterService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Character management action sent from the client and handled by the server roster service. */
public record CharacterActionC2S(int action, int slot, String text) {

    /**
     * Shared bound on text, used by the constructor check, both buffer calls and the truncation in
     * CharacterNetwork.
     */
    public static final int MAX_TEXT = 64;

    public enum Action {
        OPEN, REFRESH, SWITCH, CREATE, DELETE_ARM, DELETE, RENAME;

        private static final Action[] VALUES = values();
        /**
         * Maps a wire ordinal back to a constant; any value outside 0..6, such as -1 or 7, yields
         * null instead of throwing.
         */
        public static Action of(int ordinal) {
            return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : null;
        }
    }

    /**
     * Null text becomes empty, but text over 64 characters throws, so callers must trim before
     * constructing.
     */
    public CharacterActionC2S {
        if (text == null) text = "";
        if (text.length() > MAX_TEXT) {
            throw new IllegalArgumentException("character_action");
        }
    }

    public CharacterActionC2S(Action action, int slot, String text) {
        this(action.ordinal(), slot, text);
    }

    public static CharacterActionC2S decode(FriendlyByteBuf buf) {
        // Reads must follow the write order in encode: action, slot, then text.
        return new CharacterActionC2S(buf.m_130242_(), buf.m_130242_(), buf.m_130136_(MAX_TEXT));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.m_130130_(slot);
        buf.m_130072_(text, MAX_TEXT);
    }

    public static void handle(CharacterActionC2S msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // A packet without a sender is dropped, and the action ordinal is not checked against
            // Action at this point.
            if (player != null) CharacterRosterService.actionBy(player, msg.action(), msg.slot(), msg.text());
        });
        ctx.setPacketHandled(true);
    }
}
