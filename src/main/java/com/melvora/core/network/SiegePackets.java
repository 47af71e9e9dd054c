/*
 * Defines the wire messages for two siege interactions, destroying a breach block and disarming a
 * device, each as a record with a static decode, an encode and a static handle. Client-to-server
 * records are decoded on the server. Their handle then queues work on the main thread that passes
 * the fields, plus the sending player, to ChampionsSiegeApi. Server-to-client records carry
 * progress, prompts and stop notices back, and hand them to ClientPacketHandlers on the physical
 * client only. Each decode reads fields in exactly the order the matching encode writes them, so
 * the two must always change together.
 */
package com.melvora.core.network;

import com.melvora.core.api.ChampionsSiegeApi;
import com.melvora.core.api.model.DisarmPrompt;
import com.melvora.core.api.model.PromptDirection;
import com.melvora.core.client.ClientPacketHandlers;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

public final class SiegePackets {
    private SiegePackets() {}

    /**
     * Sent by ordinal in BreachDestroyProgressS2C, so reordering or inserting constants changes
     * what already-encoded values mean on the other side.
     */
    public enum BreachDestroyStatus { STARTED, PROGRESS, CANCELLED, COMPLETED }

    /**
     * Asks the server to start destroying the breach block at position for the given siege;
     * whether the attempt is allowed is decided by ChampionsSiegeApi, not by this record.
     */
    public record BreachDestroyStartC2S(UUID siegeId, BlockPos position) {
        public static BreachDestroyStartC2S decode(FriendlyByteBuf buffer) {
            // Java evaluates constructor arguments left to right, so the buffer reads happen in
            // the same order encode writes siegeId and then position.
            return new BreachDestroyStartC2S(buffer.m_130259_(), buffer.m_130135_());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(siegeId);
            buffer.m_130064_(position);
        }

        public static void handle(BreachDestroyStartC2S message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context value = context.get();
            // The network thread only queues the work; the API call runs later on the main thread,
            // while setPacketHandled is set at once so the packet counts as consumed.
            value.enqueueWork(() -> {
                ServerPlayer player = value.getSender();
                // getSender is null when the packet did not come from a server player, and such
                // packets are dropped without reaching the API.
                if (player != null) {
                    ChampionsSiegeApi.beginBreachDestroy(player, message.siegeId(), message.position());
                }
            });
            value.setPacketHandled(true);
        }
    }

    /**
     * Sent repeatedly while the client keeps destroying, naming the attempt by attemptId;
     * attemptId precedes siegeId on the wire and both must keep that order in encode and decode.
     */
    public record BreachDestroyHeartbeatC2S(UUID attemptId, UUID siegeId, BlockPos position) {
        public static BreachDestroyHeartbeatC2S decode(FriendlyByteBuf buffer) {
            return new BreachDestroyHeartbeatC2S(buffer.m_130259_(), buffer.m_130259_(), buffer.m_130135_());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(attemptId);
            buffer.m_130077_(siegeId);
            buffer.m_130064_(position);
        }

        public static void handle(BreachDestroyHeartbeatC2S message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context value = context.get();
            value.enqueueWork(() -> {
                ServerPlayer player = value.getSender();
                if (player != null) {
                    ChampionsSiegeApi.heartbeatBreachDestroy(player, message.attemptId(),
                            message.siegeId(), message.position());
                }
            });
            value.setPacketHandled(true);
        }
    }

    /**
     * Ends the attempt named by attemptId; it carries no position, so the server can match the
     * attempt only by its two ids.
     */
    public record BreachDestroyCancelC2S(UUID attemptId, UUID siegeId) {
        public static BreachDestroyCancelC2S decode(FriendlyByteBuf buffer) {
            return new BreachDestroyCancelC2S(buffer.m_130259_(), buffer.m_130259_());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(attemptId);
            buffer.m_130077_(siegeId);
        }

        public static void handle(BreachDestroyCancelC2S message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context value = context.get();
            value.enqueueWork(() -> {
                ServerPlayer player = value.getSender();
                if (player != null) {
                    ChampionsSiegeApi.cancelBreachDestroy(player, message.attemptId(), message.siegeId());
                }
            });
            value.setPacketHandled(true);
        }
    }

    /**
     * Server report on one breach-destroy attempt, giving progress out of durationTicks, a status
     * and an optional machine-readable reason.
     */
    public record BreachDestroyProgressS2C(UUID attemptId, UUID siegeId, BlockPos position,
                                           int progressTicks, int durationTicks,
                                           BreachDestroyStatus status, String reason) {
        /**
         * Form for reports without a reason, storing the empty string so the reason field is never
         * null.
         */
        public BreachDestroyProgressS2C(UUID attemptId, UUID siegeId, BlockPos position,
                                        int progressTicks, int durationTicks,
                                        BreachDestroyStatus status) {
            this(attemptId, siegeId, position, progressTicks, durationTicks, status, "");
        }

        /**
         * Runs for every instance, including those built by decode, so a malformed incoming packet
         * throws here instead of reaching the client handler.
         */
        public BreachDestroyProgressS2C {
            if (attemptId == null || siegeId == null || position == null || status == null) {
                throw new IllegalArgumentException("Incomplete breach destroy progress");
            }
            // Both tick counts are capped at 40, progress is floored at 0 and duration at 1, so
            // duration is never zero; e.g. progress 55 becomes 40, progress -3 becomes 0 and
            // duration 0 becomes 1.
            progressTicks = Math.max(0, Math.min(40, progressTicks));
            durationTicks = Math.max(1, Math.min(40, durationTicks));
            // A null reason becomes empty and any other is trimmed and lower-cased, so " Timed_Out
            // " is stored as "timed_out"; over 64 characters or any character outside lowercase
            // letters, digits, underscore, dot and dash then throws.
            reason = reason == null ? "" : reason.trim().toLowerCase(Locale.ROOT);
            if (reason.length() > 64 || !reason.matches("[a-z0-9_.-]*")) {
                throw new IllegalArgumentException("Invalid breach destroy reason");
            }
        }

        public static BreachDestroyProgressS2C decode(FriendlyByteBuf buffer) {
            // The status ordinal is written first so it can be range-checked before any other
            // field is read; an out-of-range value throws rather than indexing past the enum.
            int index = buffer.m_130242_();
            BreachDestroyStatus[] values = BreachDestroyStatus.values();
            if (index < 0 || index >= values.length) {
                throw new IllegalArgumentException("Invalid breach destroy status");
            }
            return new BreachDestroyProgressS2C(buffer.m_130259_(), buffer.m_130259_(),
                    buffer.m_130135_(), buffer.m_130242_(), buffer.m_130242_(), values[index],
                    buffer.m_130136_(64));
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130130_(status.ordinal());
            buffer.m_130077_(attemptId);
            buffer.m_130077_(siegeId);
            buffer.m_130064_(position);
            buffer.m_130130_(progressTicks);
            buffer.m_130130_(durationTicks);
            // Uses the same limit of 64 that decode passes, matching the length cap the
            // constructor already enforces.
            buffer.m_130072_(reason, 64);
        }

        public static void handle(BreachDestroyProgressS2C message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context value = context.get();
            // DistExecutor runs the callback only on the physical client, so ClientPacketHandlers
            // is never invoked on a dedicated server.
            value.enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT, () -> () -> ClientPacketHandlers.receiveBreachDestroy(message)));
            value.setPacketHandled(true);
        }
    }

    /**
     * Starts disarming at position; no siege or attempt id is sent, so the server resolves those
     * itself.
     */
    public record DisarmBeginC2S(BlockPos position) {
        public static DisarmBeginC2S decode(FriendlyByteBuf buffer) {
            return new DisarmBeginC2S(buffer.m_130135_());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130064_(position);
        }

        public static void handle(DisarmBeginC2S message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context value = context.get();
            value.enqueueWork(() -> {
                ServerPlayer player = value.getSender();
                if (player != null) {
                    // The string passed with the position is derived from the sending player's
                    // server-side state through this call chain, not from anything in the packet.
                    ChampionsSiegeApi.beginDisarm(player, player.m_9236_().m_46472_()
                            .m_135782_().toString(), message.position());
                }
            });
            value.setPacketHandled(true);
        }
    }

    /**
     * Reports one directional input during a disarm attempt; checkpoint and index say which prompt
     * the client is answering and revision which prompt revision it saw.
     */
    public record DisarmInputC2S(UUID attemptId, UUID siegeId, int checkpoint, int index,
                                 int direction, int revision) {
        public static DisarmInputC2S decode(FriendlyByteBuf buffer) {
            return new DisarmInputC2S(buffer.m_130259_(), buffer.m_130259_(), buffer.m_130242_(),
                    buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(attemptId); buffer.m_130077_(siegeId);
            buffer.m_130130_(checkpoint); buffer.m_130130_(index);
            buffer.m_130130_(direction); buffer.m_130130_(revision);
        }

        public static void handle(DisarmInputC2S message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context value = context.get();
            value.enqueueWork(() -> {
                ServerPlayer player = value.getSender();
                // direction travels as an integer id that fromId maps back; inputs whose id it
                // returns null for, or that carry a negative revision, are dropped without
                // reaching the API.
                PromptDirection direction = PromptDirection.fromId(message.direction);
                if (player != null && direction != null && message.revision >= 0) {
                    // The API takes revision before direction, unlike the record's field order, so
                    // the arguments are deliberately not in declaration order.
                    ChampionsSiegeApi.input(player, message.attemptId, message.siegeId,
                            message.checkpoint, message.index, message.revision, direction);
                }
            });
            value.setPacketHandled(true);
        }
    }

    /**
     * Has no payload: the server identifies what to cancel from the sender alone.
     */
    public record DisarmCancelC2S() {
        public static DisarmCancelC2S decode(FriendlyByteBuf buffer) { return new DisarmCancelC2S(); }
        public void encode(FriendlyByteBuf buffer) {}
        public static void handle(DisarmCancelC2S message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context value = context.get();
            value.enqueueWork(() -> { if (value.getSender() != null) ChampionsSiegeApi.cancelDisarm(value.getSender()); });
            value.setPacketHandled(true);
        }
    }

    /**
     * Sends the current disarm prompt to the client together with up to three upcoming directions
     * as lookahead.
     */
    public record DisarmPromptS2C(DisarmPrompt prompt) {
        public static DisarmPromptS2C decode(FriendlyByteBuf buffer) {
            UUID siege = buffer.m_130259_(), device = buffer.m_130259_(), attempt = buffer.m_130259_();
            int checkpoint = buffer.m_130242_(), index = buffer.m_130242_();
            PromptDirection current = PromptDirection.fromId(buffer.m_130242_());
            int encodedCount = buffer.m_130242_();
            // Counts outside 0..16 throw before any lookahead entry is read or the array is
            // allocated.
            if (encodedCount < 0 || encodedCount > 16) {
                throw new IllegalArgumentException("Invalid disarm prompt lookahead count: " + encodedCount);
            }
            // At most three entries are kept, but the loop still reads all encodedCount ids so the
            // buffer stays aligned for the four integers after the list; e.g. a count of 5 reads
            // five ids, stores the first three and discards two.
            int count = Math.min(3, encodedCount);
            PromptDirection[] next = new PromptDirection[count];
            for (int i = 0; i < encodedCount; i++) {
                PromptDirection direction = PromptDirection.fromId(buffer.m_130242_());
                if (i < count) next[i] = direction;
            }
            // The last four reads happen left to right inside this call, matching the order encode
            // writes remainingTicks, burst, revision and durationTicks.
            return new DisarmPromptS2C(new DisarmPrompt(siege, device, attempt, checkpoint, index,
                    current, next, buffer.m_130242_(), buffer.m_130242_(),
                    buffer.m_130242_(), buffer.m_130242_()));
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(prompt.siegeId()); buffer.m_130077_(prompt.deviceId());
            buffer.m_130077_(prompt.attemptId()); buffer.m_130130_(prompt.checkpoint());
            buffer.m_130130_(prompt.promptIndex());
            buffer.m_130130_(prompt.current().id());
            // Writes at most three lookahead entries, so this encoder never produces a count that
            // the decoder rejects.
            int count = Math.min(3, prompt.next().length);
            buffer.m_130130_(count);
            for (int i = 0; i < count; i++) buffer.m_130130_(prompt.next()[i].id());
            buffer.m_130130_(prompt.remainingTicks()); buffer.m_130130_(prompt.burst());
            buffer.m_130130_(prompt.revision()); buffer.m_130130_(prompt.durationTicks());
        }

        public static void handle(DisarmPromptS2C message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context value = context.get();
            value.enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT, () -> () -> ClientPacketHandlers.receivePrompt(message.prompt)));
            value.setPacketHandled(true);
        }
    }

    /**
     * Tells the client, through ClientPacketHandlers.stop, that disarming for siegeId has stopped.
     */
    public record DisarmStoppedS2C(UUID siegeId) {
        public static DisarmStoppedS2C decode(FriendlyByteBuf buffer) {
            return new DisarmStoppedS2C(buffer.m_130259_());
        }
        public void encode(FriendlyByteBuf buffer) { buffer.m_130077_(siegeId); }
        public static void handle(DisarmStoppedS2C message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context value = context.get();
            value.enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT, () -> () -> ClientPacketHandlers.stop(message.siegeId)));
            value.setPacketHandled(true);
        }
    }
}
