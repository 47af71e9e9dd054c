/*
 * Moves a HUD document as raw bytes, together with a show, update or hide operation and a target
 * slot. The constructor and the accessor both clone the array, so neither the caller's array nor a
 * returned one can alter the record's bytes. decode reads operation and slot as single unsigned
 * bytes, then the document with a 60 KiB bound. handle passes the packet to ClientDeclarativeHuds
 * on the client.
 */
package com.melvora.core.network;

import com.melvora.core.client.ui.ClientDeclarativeHuds;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Network transport for HUD documents, limited to slots 0..3 and 60 KiB per document. */
public record DeclarativeHudPacket(Operation operation, int slot, byte[] document) {

    /**
     * Sent as its ordinal byte, so reordering the constants changes what existing values mean.
     */
    public enum Operation { SHOW, UPDATE, HIDE }

    public DeclarativeHudPacket {
        // For example, slot 4 or -1 is rejected.
        if (slot < 0 || slot >= 4) throw new IllegalArgumentException("HUD slot must be 0..3");
        // A null document becomes an empty array; the clone detaches the record from later writes
        // to the caller's array.
        document = document == null ? new byte[0] : document.clone();
        // The limit is 61440 bytes, so 61441 is rejected.
        if (document.length > 60 * 1024) throw new IllegalArgumentException("HUD document exceeds 60 KiB");
    }

    public byte[] document() { return document.clone(); }

    public static DeclarativeHudPacket decode(FriendlyByteBuf buffer) {
        // Reads 0..255; values 3..255 are rejected before values() is indexed.
        int operation = buffer.readUnsignedByte();
        if (operation >= Operation.values().length) {
            throw new IllegalArgumentException("Unknown HUD operation");
        }
        // The slot byte can be up to 255, and anything from 4 upward is rejected by the
        // constructor.
        return new DeclarativeHudPacket(Operation.values()[operation],
                buffer.readUnsignedByte(), buffer.m_130101_(60 * 1024));
    }

    public void encode(FriendlyByteBuf buffer) {
        // Only the low 8 bits are written, which fits the ordinals 0..2 and slots 0..3 that the
        // constructor allows.
        buffer.writeByte(operation.ordinal());
        buffer.writeByte(slot);
        buffer.m_130087_(document);
    }

    public static void handle(DeclarativeHudPacket message,
                              Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientDeclarativeHuds.accept(message)));
        context.setPacketHandled(true);
    }
}
