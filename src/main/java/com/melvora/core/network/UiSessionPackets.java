/*
 * Defines the Forge message records for UI sessions: three client-to-server requests (open,
 * action, close) and four server-to-client messages (open, update, ack, close). Each record's
 * encode and decode share one field order, and each handle queues its work on the main thread.
 * Server-bound handlers look up the sender and the running ChampionsCoreServer and drop the
 * message if either is missing. Client-bound handlers reach client code only on the CLIENT dist.
 * Byte payloads are capped at MAX_PAYLOAD on both sides.
 */
package com.melvora.core.network;

import com.melvora.core.api.ui.UiSession;
import com.melvora.core.client.ClientPacketHandlers;
import com.melvora.core.client.ui.ClientUiSessions;
import com.melvora.core.server.ChampionsCoreServer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Fixed Forge packet bodies for bounded UiSession traffic. */
public final class UiSessionPackets {
    /**
     * Shared cap for every byte payload: decode passes it as the read limit, and the encode-side
     * checks throw when a payload is longer than 65,536 bytes.
     */
    public static final int MAX_PAYLOAD = 65_536;

    private UiSessionPackets() {}

    public record OpenRequestC2S(ResourceLocation type) {
        public static OpenRequestC2S decode(FriendlyByteBuf buffer) {
            return new OpenRequestC2S(buffer.m_130281_());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130085_(type);
        }

        public static void handle(OpenRequestC2S message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
                // Both lookups run inside the queued work, so the request does nothing when the
                // sender is gone or getIfRunning yields null.
                if (player != null && server != null) server.uiSessions().requestOpen(player, message.type());
            });
            ctx.setPacketHandled(true);
        }
    }

    public record ActionC2S(UUID sessionId, ResourceLocation action, long sequence,
                            long expectedRevision, byte[] payload) {
        /** Convenience constructor without an expected revision. */
        public ActionC2S(UUID sessionId, ResourceLocation action, long sequence, byte[] payload) {
            // Callers that have no revision to compare send -1L in its place.
            this(sessionId, action, sequence, -1L, payload);
        }

        public ActionC2S {
            // A null payload becomes an empty array. Non-null arrays are cloned on the way in and
            // cloned again by payload(), so neither the sender nor a reader can change the stored
            // bytes.
            payload = payload == null ? new byte[0] : payload.clone();
        }

        @Override public byte[] payload() {
            return payload.clone();
        }

        public static ActionC2S decode(FriendlyByteBuf buffer) {
            // Reads sessionId, action, sequence, expectedRevision, then the payload capped at
            // MAX_PAYLOAD, the same order encode writes.
            return new ActionC2S(buffer.m_130259_(), buffer.m_130281_(),
                    buffer.m_130258_(), buffer.m_130258_(), buffer.m_130101_(MAX_PAYLOAD));
        }

        public void encode(FriendlyByteBuf buffer) {
            // An oversized payload throws before anything is written, so the buffer never holds a
            // partial action.
            if (payload == null || payload.length > MAX_PAYLOAD) {
                throw new IllegalArgumentException("UiSession payload exceeds limit");
            }
            buffer.m_130077_(sessionId);
            buffer.m_130085_(action);
            buffer.m_130103_(sequence);
            buffer.m_130103_(expectedRevision);
            buffer.m_130087_(payload);
        }

        public static void handle(ActionC2S message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
                if (player != null && server != null) {
                    server.uiSessions().action(player, message.sessionId(), message.action(),
                            message.sequence(), message.expectedRevision(), message.payload());
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    public record CloseC2S(UUID sessionId) {
        public static CloseC2S decode(FriendlyByteBuf buffer) {
            return new CloseC2S(buffer.m_130259_());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(sessionId);
        }

        public static void handle(CloseC2S message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
                // Only the sender's currently active session may be closed; a stale or foreign
                // session id is ignored.
                UiSession active = player == null || server == null ? null : server.uiSessions().active(player);
                if (active == null || !active.id().equals(message.sessionId())) return;
                // Every client-initiated close reports the fixed reason client_closed.
                server.uiSessions().close(player, "client_closed");
            });
            ctx.setPacketHandled(true);
        }
    }

    public record OpenS2C(UUID sessionId, ResourceLocation type, byte[] payload, long expiresTick) {
        public OpenS2C {
            payload = payload == null ? new byte[0] : payload.clone();
        }

        @Override public byte[] payload() {
            return payload.clone();
        }

        public static OpenS2C from(UiSession session) {
            // Builds from the session's id, type, payload and expiry tick; the payload passes
            // through the cloning constructor.
            return new OpenS2C(session.id(), session.type(), session.payload(), session.expiresTick());
        }

        public static OpenS2C decode(FriendlyByteBuf buffer) {
            return new OpenS2C(buffer.m_130259_(), buffer.m_130281_(),
                    buffer.m_130101_(MAX_PAYLOAD), buffer.m_130258_());
        }

        public void encode(FriendlyByteBuf buffer) {
            // The size check runs before the first write, so an oversized payload leaves the
            // buffer untouched.
            bounded(buffer, payload);
            buffer.m_130077_(sessionId);
            buffer.m_130085_(type);
            buffer.m_130087_(payload);
            buffer.m_130103_(expiresTick);
        }

        public static void handle(OpenS2C message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            // The nested supplier defers touching ClientPacketHandlers until the CLIENT dist is
            // confirmed, so a dedicated server never runs it.
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandlers.openSession(message)));
            ctx.setPacketHandled(true);
        }
    }

    public record UpdateS2C(UUID sessionId, long revision, byte[] payload) {
        /** Convenience constructor without a revision. */
        public UpdateS2C(UUID sessionId, byte[] payload) { this(sessionId, -1L, payload); }

        public UpdateS2C {
            payload = payload == null ? new byte[0] : payload.clone();
        }

        @Override public byte[] payload() {
            return payload.clone();
        }

        public static UpdateS2C from(UiSession session) {
            // Carries the session's current revision along with a cloned payload.
            return new UpdateS2C(session.id(), session.revision(), session.payload());
        }

        public static UpdateS2C decode(FriendlyByteBuf buffer) {
            return new UpdateS2C(buffer.m_130259_(), buffer.m_130258_(), buffer.m_130101_(MAX_PAYLOAD));
        }

        public void encode(FriendlyByteBuf buffer) {
            bounded(buffer, payload);
            buffer.m_130077_(sessionId);
            buffer.m_130103_(revision);
            buffer.m_130087_(payload);
        }

        public static void handle(UpdateS2C message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandlers.updateSession(message)));
            ctx.setPacketHandled(true);
        }
    }

    public record AckS2C(UUID sessionId, long sequence, ResourceLocation action, String status,
                         long revision) {
        public static AckS2C decode(FriendlyByteBuf buffer) {
            return new AckS2C(buffer.m_130259_(), buffer.m_130258_(), buffer.m_130281_(),
                    buffer.m_130136_(32), buffer.m_130258_());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(sessionId);
            buffer.m_130103_(sequence);
            buffer.m_130085_(action);
            // A null status is sent as failed; the decoder reads statuses of at most 32 chars, the
            // same cap used here.
            buffer.m_130072_(status == null ? "failed" : status, 32);
            buffer.m_130103_(revision);
        }

        public static void handle(AckS2C message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            // Acknowledgements go to ClientUiSessions.acknowledge directly rather than through
            // ClientPacketHandlers, still only on the CLIENT dist.
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientUiSessions.acknowledge(message)));
            ctx.setPacketHandled(true);
        }
    }

    public record CloseS2C(UUID sessionId, String reason) {
        public static CloseS2C decode(FriendlyByteBuf buffer) {
            return new CloseS2C(buffer.m_130259_(), buffer.m_130136_(64));
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(sessionId);
            // A null reason is sent as closed, within the 64-char cap that decode also applies.
            buffer.m_130072_(reason == null ? "closed" : reason, 64);
        }

        public static void handle(CloseS2C message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandlers.closeSession(message)));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Shared by the OpenS2C and UpdateS2C encoders; ActionC2S repeats the same check inline.
     */
    private static void bounded(FriendlyByteBuf buffer, byte[] payload) {
        if (payload == null || payload.length > MAX_PAYLOAD) {
            throw new IllegalArgumentException("UiSession payload exceeds limit");
        }
    }
}
