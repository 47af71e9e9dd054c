/*
 * Carries a canto id and JSON text to the client. The compact constructor rejects an invalid id,
 * null JSON, or JSON over 4096 characters, so decoded packets and locally built ones are checked
 * the same way. handle queues delivery to ChampionsCantoClient through enqueueWork and marks the
 * packet handled.
 */
package com.melvora.core.network;

import com.melvora.core.api.ChampionsCantoChip;
import com.melvora.core.api.ChampionsCantoClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record CantoPacket(String id, String json) {
    public CantoPacket {
        if (!ChampionsCantoChip.validId(id) || json == null || json.length() > 4096)
            throw new IllegalArgumentException("canto_packet");
    }

    static CantoPacket decode(FriendlyByteBuf buffer) {
        // Fields are read in the same order and with the same 32 and 4096 limits that encode
        // writes.
        return new CantoPacket(buffer.m_130136_(32), buffer.m_130136_(4096));
    }

    void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(this.id, 32);
        buffer.m_130072_(this.json, 4096);
    }

    static void handle(CantoPacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        context.enqueueWork(() -> ChampionsCantoClient.accept(packet.id(), packet.json()));
        context.setPacketHandled(true);
    }
}
