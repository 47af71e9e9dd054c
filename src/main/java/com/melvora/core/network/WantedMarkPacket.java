/*
 * Carries a wanted-mark target, a generation id and JSON text of up to 8192 chars to
 * WantedMarkOverlay, queued on the main thread.
 */
package com.melvora.core.network;

import com.melvora.core.api.combat.WantedMark;
import com.melvora.core.client.ui.WantedMarkOverlay;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Wanted state with bounded JSON; empty JSON is allowed and not parsed. */
public record WantedMarkPacket(UUID target, UUID generation, String json) {
    public WantedMarkPacket {
        // Non-empty JSON is run through WantedMark.parse and the result is not kept, so any
        // exception from parse aborts construction, both when sending and when decode rebuilds the
        // record.
        if (!json.isEmpty()) WantedMark.parse(json);
    }

    static WantedMarkPacket decode(FriendlyByteBuf buffer) {
        return new WantedMarkPacket(buffer.m_130259_(), buffer.m_130259_(), buffer.m_130136_(8192));
    }

    void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(target);
        buffer.m_130077_(generation);
        buffer.m_130072_(json, 8192);
    }

    static void handle(WantedMarkPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> WantedMarkOverlay.accept(packet));
        ctx.setPacketHandled(true);
    }
}
