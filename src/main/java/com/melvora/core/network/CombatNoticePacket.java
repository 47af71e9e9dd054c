/*
 * Carries a combat notice as JSON text. Building the record runs CombatNotice.parse, so a packet
 * exists only if parsing returns without throwing. handle forwards the raw JSON, not the parsed
 * result, to CombatNoticeOverlay.
 */
package com.melvora.core.network;

import com.melvora.core.api.combat.CombatNotice;
import com.melvora.core.client.ui.CombatNoticeOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Combat notice JSON payload. The JSON is validated by parsing before it is enqueued. */
public record CombatNoticePacket(String json) {
    public CombatNoticePacket {
        // The result is discarded; the call serves only as a check, and if it throws then
        // construction, and with it decode, fails.
        CombatNotice.parse(json);
    }
    static CombatNoticePacket decode(FriendlyByteBuf buf) {
        // The 16384 bound must match the one used in encode.
        return new CombatNoticePacket(buf.m_130136_(16384));
    }
    void encode(FriendlyByteBuf buf) {
        buf.m_130072_(json, 16384);
    }
    static void handle(CombatNoticePacket message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> CombatNoticeOverlay.accept(message.json()));
        context.setPacketHandled(true);
    }
}
