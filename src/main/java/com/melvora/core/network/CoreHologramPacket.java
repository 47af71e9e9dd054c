/*
 * Sends a list of core hologram entries to CoreHologramRenderer. Each Entry writes and reads its
 * nine fields in one fixed order. The packet writes a count followed by the entries, decode reads
 * back at most 16 of them, and handle queues the whole packet for the renderer.
 */
package com.melvora.core.network;

import com.melvora.core.client.visual.CoreHologramRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Snapshot of core hologram entries; decoding reads at most 16 entries. */
public record CoreHologramPacket(List<Entry> entries) {

    /**
     * State of one core: id, dimension name of up to 256 characters, position, stored energy and
     * capacity, a state code, two flags and a level.
     */
    public record Entry(UUID id, String dimension, BlockPos position, long energy, long capacity,
                        int state, boolean powerIntent, boolean operational, int level) {
        void write(FriendlyByteBuf buf) {
            buf.m_130077_(id);
            buf.m_130072_(dimension, 256);
            buf.m_130064_(position);
            // Negative energy or capacity is written as 0; for example, -5 goes out as 0.
            buf.m_130103_(Math.max(0, energy));
            buf.m_130103_(Math.max(0, capacity));
            buf.m_130130_(state);
            buf.writeBoolean(powerIntent);
            buf.writeBoolean(operational);
            buf.m_130130_(level);
        }

        static Entry read(FriendlyByteBuf buf) {
            // Reads must keep write's order, since the fields carry no tags.
            return new Entry(buf.m_130259_(), buf.m_130136_(256), buf.m_130135_(),
                    buf.m_130258_(), buf.m_130258_(), buf.m_130242_(),
                    buf.readBoolean(), buf.readBoolean(), buf.m_130242_());
        }
    }

    public static void encode(CoreHologramPacket message, FriendlyByteBuf buf) {
        // The full size is written with no cap, so only the reading side limits the count.
        buf.m_130130_(message.entries.size());
        for (Entry entry : message.entries) entry.write(buf);
    }

    public static CoreHologramPacket decode(FriendlyByteBuf buf) {
        // With 20 entries written, only 16 are read and the remaining bytes stay in the buffer; a
        // negative count makes the ArrayList constructor throw.
        int count = Math.min(buf.m_130242_(), 16);
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) entries.add(Entry.read(buf));
        return new CoreHologramPacket(entries);
    }

    public static void handle(CoreHologramPacket message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> CoreHologramRenderer.accept(message));
        ctx.setPacketHandled(true);
    }
}
