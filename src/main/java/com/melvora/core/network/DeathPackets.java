/*
 * Death and resurrection messages. Four server-to-client records feed DeathClientState: the full
 * state with a corpse list, ghost presence, death details and resurrection progress. One
 * client-to-server record passes a raw action to DeathService.input for the sender. Each record's
 * encode and decode mirror one field order, and each handle queues its work on the main thread.
 * Decoders cap list counts at 32 corpses and 512 ghosts, while encoders write the full size.
 */
package com.melvora.core.network;

import com.melvora.core.client.death.DeathClientState;
import com.melvora.core.server.death.DeathService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Death and resurrection payloads; decoding caps list sizes. */
public final class DeathPackets {
    private DeathPackets() {}

    /**
     * Summary of one corpse: id, dimension of up to 256 characters, coordinates, two long timers
     * and an item count. It is serialized only inside StateS2C.
     */
    public record CorpseView(UUID id, String dimension, double x, double y, double z,
                              long expiresIn, long publicIn, int items) {
        /**
         * The order must match read exactly: id, dimension, x, y, z, expiresIn, publicIn, items.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130077_(id); buf.m_130072_(dimension, 256); buf.writeDouble(x); buf.writeDouble(y);
            buf.writeDouble(z); buf.writeLong(expiresIn); buf.writeLong(publicIn); buf.m_130130_(items);
        }
        static CorpseView read(FriendlyByteBuf buf) {
            return new CorpseView(buf.m_130259_(), buf.m_130136_(256), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readLong(), buf.readLong(), buf.m_130242_());
        }
    }

    /**
     * Complete death state for one player: ghost and pending flags, timers, respawn settings,
     * penalty figures, effect toggles and the visible corpses.
     */
    public record StateS2C(boolean ghost, boolean pending, long spiritReadyIn, int respawnMode,
                            double radius, int holdTicks, int penaltyPercent, int penaltySeconds,
                            long penaltyEndsIn, boolean screenEffects, boolean soundEffects,
                            List<CorpseView> corpses) {
        public static void encode(StateS2C message, FriendlyByteBuf buf) {
            buf.writeBoolean(message.ghost); buf.writeBoolean(message.pending); buf.writeLong(message.spiritReadyIn);
            buf.m_130130_(message.respawnMode); buf.writeDouble(message.radius); buf.m_130130_(message.holdTicks);
            buf.m_130130_(message.penaltyPercent); buf.m_130130_(message.penaltySeconds);
            buf.writeLong(message.penaltyEndsIn); buf.writeBoolean(message.screenEffects);
            // The corpse count is written uncapped, followed by each corpse in list order.
            buf.writeBoolean(message.soundEffects); buf.m_130130_(message.corpses.size());
            message.corpses.forEach(corpse -> corpse.write(buf));
        }

        public static StateS2C decode(FriendlyByteBuf buf) {
            // Locals are read one by one in encode's order because the fields are purely
            // positional.
            boolean ghost = buf.readBoolean(); boolean pending = buf.readBoolean(); long spirit = buf.readLong();
            int mode = buf.m_130242_(); double radius = buf.readDouble(); int hold = buf.m_130242_();
            int percent = buf.m_130242_(); int seconds = buf.m_130242_(); long penalty = buf.readLong();
            boolean screen = buf.readBoolean(); boolean sound = buf.readBoolean();
            // If 40 corpses were written, only the first 32 are read and the rest stay in the
            // buffer; a negative count makes the ArrayList constructor throw.
            int count = Math.min(buf.m_130242_(), 32); List<CorpseView> corpses = new ArrayList<>(count);
            for (int i = 0; i < count; i++) corpses.add(CorpseView.read(buf));
            return new StateS2C(ghost, pending, spirit, mode, radius, hold, percent, seconds, penalty,
                    screen, sound, corpses);
        }

        public static void handle(StateS2C message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> DeathClientState.accept(message));
            context.setPacketHandled(true);
        }
    }

    /**
     * Ids of the players currently shown as ghosts.
     */
    public record PresenceS2C(List<UUID> ghosts) {
        public static void encode(PresenceS2C message, FriendlyByteBuf buf) {
            // Writes the size, then each id in list order.
            buf.m_130130_(message.ghosts.size()); message.ghosts.forEach(buf::m_130077_);
        }
        public static PresenceS2C decode(FriendlyByteBuf buf) {
            // At most 512 ids are read; the same remaining-bytes and negative-count behaviour
            // applies as for corpses.
            int count = Math.min(buf.m_130242_(), 512); List<UUID> ghosts = new ArrayList<>(count);
            for (int i = 0; i < count; i++) ghosts.add(buf.m_130259_());
            return new PresenceS2C(ghosts);
        }
        public static void handle(PresenceS2C message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The capped id list is handed to DeathClientState.presence.
            context.enqueueWork(() ->
                    DeathClientState.presence(message.ghosts));
            context.setPacketHandled(true);
        }
    }

    /**
     * Details shown after a death: killer name of up to 128 characters, corpse flag, dimension of
     * up to 256 characters, block position, expiry, release delay, item count and respawn mode.
     */
    public record DeathInfoS2C(String killer, boolean corpse, String dimension, int x, int y, int z,
                                 long expiresIn, int releaseDelay, int items, int respawnMode) {
        public static void encode(DeathInfoS2C message, FriendlyByteBuf buf) {
            buf.m_130072_(message.killer, 128); buf.writeBoolean(message.corpse); buf.m_130072_(message.dimension, 256);
            buf.m_130130_(message.x); buf.m_130130_(message.y); buf.m_130130_(message.z);
            buf.writeLong(message.expiresIn); buf.m_130130_(message.releaseDelay);
            buf.m_130130_(message.items); buf.m_130130_(message.respawnMode);
        }
        public static DeathInfoS2C decode(FriendlyByteBuf buf) {
            // Constructor arguments are read in the same order that encode writes them.
            return new DeathInfoS2C(buf.m_130136_(128), buf.readBoolean(), buf.m_130136_(256),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readLong(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }
        public static void handle(DeathInfoS2C message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() ->
                    DeathClientState.death(message));
            context.setPacketHandled(true);
        }
    }

    /**
     * A single integer action sent from the client to drive resurrection.
     */
    public record ResurrectC2S(int action) {
        public static void encode(ResurrectC2S message, FriendlyByteBuf buf) {
            buf.m_130130_(message.action);
        }
        public static ResurrectC2S decode(FriendlyByteBuf buf) {
            return new ResurrectC2S(buf.m_130242_());
        }
        public static void handle(ResurrectC2S message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // The action is not range-checked here and goes to DeathService.input as is;
                // without a sender the message is dropped.
                if (player != null) DeathService.input(player, message.action);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Resurrection progress: a state code, a tick count and a mode.
     */
    public record ResurrectS2C(int state, int ticks, int mode) {
        public static void encode(ResurrectS2C message, FriendlyByteBuf buf) {
            buf.m_130130_(message.state); buf.m_130130_(message.ticks); buf.m_130130_(message.mode);
        }
        public static ResurrectS2C decode(FriendlyByteBuf buf) {
            return new ResurrectS2C(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }
        public static void handle(ResurrectS2C message, Supplier<NetworkEvent.Context> supplier) {
            // The decoded record is queued for DeathClientState.resurrect.
            NetworkEvent.Context context = supplier.get(); context.enqueueWork(() ->
                    DeathClientState.resurrect(message));
            context.setPacketHandled(true);
        }
    }
}
