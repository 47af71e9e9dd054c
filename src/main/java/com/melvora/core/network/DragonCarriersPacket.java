/*
 * Sends a map of carrier ids to capability masks to DragonCarrierPresentation on the client. The
 * constructor copies the map and checks its bounds. decode checks the count and duplicate ids
 * before constructing. encode writes the size, then each id and its mask as a single byte.
 */
package com.melvora.core.network;

import com.melvora.core.client.DragonCarrierPresentation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Snapshot of dragon carrier capability masks by id. At most 256 carriers are allowed, each with a
 * mask in 1..127, and duplicate ids are rejected while decoding.
 */
public record DragonCarriersPacket(Map<UUID, Integer> masks) {

    public DragonCarriersPacket(Map<UUID, Integer> masks) {
        // Map.copyOf gives an unmodifiable copy and throws NullPointerException on a null map, key
        // or value.
        masks = Map.copyOf(masks);
        // Masks must be 1..127, so 0 and 128 are rejected; 127 fits in the single byte that encode
        // writes.
        if (masks.size() > 256
                || masks.values().stream().anyMatch(value -> value < 1 || value > 0x7F)) {
            throw new IllegalArgumentException("dragon_carrier_bounds");
        }
        this.masks = masks;
    }

    static DragonCarriersPacket decode(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // A count outside 0..256 throws before any entry is read.
        if (count < 0 || count > 256) throw new IllegalArgumentException("dragon_carrier_count");
        Map<UUID, Integer> decoded = new HashMap<>();
        for (int index = 0; index < count; index++) {
            UUID id = buffer.m_130259_();
            // Reads 0..255, and the constructor rejects 0 and anything above 127.
            int mask = buffer.readUnsignedByte();
            // put returns the previous value, so a non-null result means the id already appeared.
            if (decoded.put(id, mask) != null) throw new IllegalArgumentException("duplicate_carrier");
        }
        return new DragonCarriersPacket(decoded);
    }

    void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(masks.size());
        // Iteration order of the copied map is unspecified, and decode does not depend on entry
        // order.
        masks.forEach((id, mask) -> {
            buffer.m_130077_(id);
            buffer.writeByte(mask);
        });
    }

    static void handle(DragonCarriersPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> DragonCarrierPresentation.accept(packet)));
        context.setPacketHandled(true);
    }
}
