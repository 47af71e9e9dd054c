package com.melvora.core.network;

import com.melvora.core.client.visual.SiegeDeviceHologram;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Ticks until each Siege Device's final hit, for the sieges an eligible attacker sees. At most 8
 * entries; -1 means no forecast for that siege.
 */
public record SiegeForecastPacket(List<Entry> entries) {
    private static final int MAX = 8;

    public record Entry(UUID siegeId, long ticks) {
    }

    /** The list is copied so the packet cannot change after it is compared or sent. */
    public SiegeForecastPacket {
        entries = List.copyOf(entries);
        if (entries.size() > MAX) throw new IllegalArgumentException("siege_forecast_bounds");
    }

    static SiegeForecastPacket decode(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // The count is checked before the loop so a large value cannot drive a long read.
        if (count < 0 || count > MAX) throw new IllegalArgumentException("siege_forecast_count");
        List<Entry> decoded = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            decoded.add(new Entry(buffer.m_130259_(), buffer.readLong()));
        }
        return new SiegeForecastPacket(decoded);
    }

    void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entries.size());
        for (Entry entry : entries) {
            buffer.m_130077_(entry.siegeId());
            buffer.writeLong(entry.ticks());
        }
    }

    static void handle(SiegeForecastPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> SiegeDeviceHologram.accept(packet)));
        context.setPacketHandled(true);
    }
}
