/*
 * Carries clan ranking text to ClanRankOverlay without parsing it. The constructor rejects null or
 * overlong text, and decode reads with the same 8192 bound.
 */
package com.melvora.core.network;

import com.melvora.core.client.ui.ClanRankOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Clan ranking JSON payload sent to the client, limited to 8192 characters. */
public record ClanRankPacket(String json) {
    public static final int MAX = 8192;
    public ClanRankPacket {
        // Unlike the character packets, overlong text throws instead of being truncated, so
        // senders must stay within 8192 characters.
        if (json == null || json.length() > MAX) throw new IllegalArgumentException("clan_rank_packet");
    }
    static ClanRankPacket decode(FriendlyByteBuf b) {
        return new ClanRankPacket(b.m_130136_(MAX));
    }
    void encode(FriendlyByteBuf b) {
        b.m_130072_(json, MAX);
    }
    static void handle(ClanRankPacket m, Supplier<NetworkEvent.Context> s) {
        NetworkEvent.Context c = s.get();
        // The raw string is queued for the main thread and handed over as is.
        c.enqueueWork(() -> ClanRankOverlay.accept(m.json()));
        c.setPacketHandled(true);
    }
}
