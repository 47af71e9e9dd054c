/*
 * Defines bounded wire contracts for state sync. Header and Page describe reset, upsert or remove
 * pages capped at 32 entries. Envelope frames one projection record from StatePackets with an
 * epoch and a sequence. Envelope.encode writes the two longs, a one-byte tag and the projection
 * body, and decode reads that layout back, so the tag numbers in both must stay in step. handle
 * passes each decoded envelope to CoreClientState.apply through the main-thread work queue.
 */
package com.melvora.core.network;

import com.melvora.core.client.CoreClientState;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Bounded state synchronization contracts.
 *
 * <p>State is delivered as explicit reset/upsert/remove pages of bounded size.
 */
public final class StateSyncPackets {
    public static final int PROTOCOL = 6;

    /**
     * Checked against the whole readable size before decode reads anything, so a buffer holding
     * 65,537 readable bytes is rejected outright.
     */
    public static final int MAX_MESSAGE_BYTES = 65_536;

    /**
     * Page rejects lists longer than this, so 33 entries throw while 32 pass.
     */
    public static final int MAX_PAGE_ENTRIES = 32;

    private StateSyncPackets() {}

    public enum Operation { RESET, UPSERT, REMOVE }

    /**
     * Zero is an allowed epoch or sequence; any negative value, or a missing operation, throws.
     */
    public record Header(long epoch, long sequence, Operation operation) {
        public Header {
            if (epoch < 0 || sequence < 0 || operation == null) {
                throw new IllegalArgumentException("invalid state sync header");
            }
        }
    }

    public record Page<T>(Header header, List<T> entries, boolean last) {
        public Page {
            Objects.requireNonNull(header, "header");
            // A null list becomes empty and any other list goes through List.copyOf, so the size
            // check below cannot be bypassed by later changes to the caller's list.
            entries = entries == null ? List.of() : List.copyOf(entries);
            if (entries.size() > MAX_PAGE_ENTRIES) {
                throw new IllegalArgumentException("state page exceeds limit");
            }
        }
    }

    public record Envelope(long epoch, long sequence, Object value) {
        public Envelope {
            if (epoch < 0 || sequence < 0) {
                throw new IllegalArgumentException("Invalid state sequence");
            }
        }

        /**
         * The tag byte written before each body must match the case numbers in decode. A value of
         * any other type throws, but by then epoch and sequence are already in the buffer.
         */
        void encode(net.minecraft.network.FriendlyByteBuf buffer) {
            buffer.writeLong(epoch);
            buffer.writeLong(sequence);
            if (value == null) {
                buffer.writeByte(0);
            } else if (value instanceof StatePackets.ClanSnapshotS2C clan) {
                buffer.writeByte(1);
                clan.encode(buffer);
            } else if (value instanceof StatePackets.CoreSnapshotS2C core) {
                buffer.writeByte(2);
                core.encode(buffer);
            } else if (value instanceof StatePackets.SiegeSnapshotS2C siege) {
                buffer.writeByte(3);
                siege.encode(buffer);
            } else if (value instanceof StatePackets.ClanClearedS2C clanCleared) {
                buffer.writeByte(4);
                clanCleared.encode(buffer);
            } else if (value instanceof StatePackets.CoreRemovedS2C coreRemoved) {
                buffer.writeByte(5);
                coreRemoved.encode(buffer);
            } else if (value instanceof StatePackets.SiegeRemovedS2C siegeRemoved) {
                buffer.writeByte(6);
                siegeRemoved.encode(buffer);
            } else {
                throw new IllegalArgumentException("Unsupported state projection");
            }
        }

        static Envelope decode(net.minecraft.network.FriendlyByteBuf buffer) {
            if (buffer.readableBytes() > MAX_MESSAGE_BYTES) {
                throw new IllegalArgumentException("State payload too large");
            }
            long epoch = buffer.readLong();
            long sequence = buffer.readLong();
            // The unsigned tag picks the decoder. Tag 0 yields a null projection, mirroring
            // encode, and any tag above 6 throws.
            Object projection = switch (buffer.readUnsignedByte()) {
                case 0 -> null;
                case 1 -> StatePackets.ClanSnapshotS2C.decode(buffer);
                case 2 -> StatePackets.CoreSnapshotS2C.decode(buffer);
                case 3 -> StatePackets.SiegeSnapshotS2C.decode(buffer);
                case 4 -> StatePackets.ClanClearedS2C.decode(buffer);
                case 5 -> StatePackets.CoreRemovedS2C.decode(buffer);
                case 6 -> StatePackets.SiegeRemovedS2C.decode(buffer);
                default -> throw new IllegalArgumentException("Unknown state projection");
            };
            // The chosen decoder must consume every byte; leftover bytes mean the layout differs
            // from encode, so the envelope is rejected.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing state payload");
            }
            return new Envelope(epoch, sequence, projection);
        }

        static void handle(Envelope envelope, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            // enqueueWork defers CoreClientState.apply to the main thread, and the packet is
            // marked handled immediately, before the queued work runs.
            ctx.enqueueWork(() -> com.melvora.core.client.CoreClientState.apply(envelope));
            ctx.setPacketHandled(true);
        }
    }
}
