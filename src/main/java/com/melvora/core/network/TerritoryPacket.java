/*
 * Sends up to 128 territory entries to TerritoryRenderer, each with an id, dimension name, center,
 * radius, and hostile and search-area flags. The compact constructors enforce the count and
 * per-entry bounds, and decode rebuilds through them, so the same limits hold on send and on
 * receive. encode writes the count, then each entry's fields in the order decode reads them.
 */
package com.melvora.core.network;

import com.melvora.core.client.TerritoryRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record TerritoryPacket(List<TerritoryPacket.Entry> entries) {
    public TerritoryPacket {
        entries = List.copyOf(entries);
        // List.copyOf fixes the contents, so the 128 cap checked here cannot be bypassed by later
        // changes to the caller's list.
        if (entries.size() > 128) throw new IllegalArgumentException("territory_count");
    }

    public record Entry(UUID id, String dimension, BlockPos center, int radius,
            boolean hostile, boolean searchArea) {
        /**
         * Five-argument form; searchArea is always false.
         */
        public Entry(UUID id, String dimension, BlockPos center, int radius, boolean hostile) {
            this(id, dimension, center, radius, hostile, false);
        }

        public Entry {
            Objects.requireNonNull(id);
            Objects.requireNonNull(dimension);
            center = Objects.requireNonNull(center).m_7949_();
            // Radius must be 1 to 4096 inclusive, so 0 or 4097 throws. Dimension names are capped
            // at 256 chars, matching the string limit used in encode and decode.
            if (dimension.length() > 256 || radius < 1 || radius > 4096) {
                throw new IllegalArgumentException("territory_bounds");
            }
        }
    }

    static TerritoryPacket decode(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // The count is range-checked before it sizes the ArrayList, so a bogus count cannot
        // request a huge allocation.
        if (count < 0 || count > 128) throw new IllegalArgumentException("territory_count");
        ArrayList<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(buffer.m_130259_(), buffer.m_130136_(256),
                    buffer.m_130135_(), buffer.m_130242_(), buffer.readBoolean(),
                    buffer.readBoolean()));
        }
        return new TerritoryPacket(entries);
    }

    void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entries.size());
        for (Entry entry : entries) {
            buffer.m_130077_(entry.id());
            buffer.m_130072_(entry.dimension(), 256);
            buffer.m_130064_(entry.center());
            buffer.m_130130_(entry.radius());
            buffer.writeBoolean(entry.hostile());
            buffer.writeBoolean(entry.searchArea());
        }
    }

    static void handle(TerritoryPacket packet, Supplier<NetworkEvent.Context> c) {
        NetworkEvent.Context context = c.get();
        context.enqueueWork(() -> TerritoryRenderer.accept(packet));
        context.setPacketHandled(true);
    }
}
