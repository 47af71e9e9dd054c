/*
 * Owns the single Forge SimpleChannel for Builder traffic and carries every message as an
 * operation id plus a byte payload. register must run first, because clientPresent returns false
 * and sendToServer returns early while the channel is null. Outgoing data is written by a callback
 * into a byte array through encode, size-checked and then sent. Serverbound messages reach
 * BuilderBridge.serverReceive on the main thread, and clientbound ones reach
 * BuilderClientNetwork.receive only on the client distribution.
 */
package com.melvora.core.builder;

import com.melvora.core.builder.client.BuilderClientNetwork;

import io.netty.buffer.Unpooled;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Single Builder channel; serverbound messages only hand their bytes to the registered backend. */
public final class BuilderNetwork {
    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsBuilder/Net");
    private static SimpleChannel channel;

    private BuilderNetwork() {}

    public static void register() {
        // Repeat calls return early, so the channel and its two message types are registered only
        // once.
        if (channel != null) return;
        channel = NetworkRegistry.ChannelBuilder
                .named(new ResourceLocation("championscore", "builder"))
                .networkProtocolVersion(() -> BuilderProtocol.CHANNEL_VERSION)
                .clientAcceptedVersions(BuilderNetwork::accepts)
                .serverAcceptedVersions(BuilderNetwork::accepts).simpleChannel();
        // Index 0 is serverbound and 1 is clientbound, and both sides register the same indices;
        // handlers run on the main thread.
        channel.messageBuilder(Serverbound.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .decoder(Serverbound::decode).encoder(Serverbound::encode)
                .consumerMainThread(Serverbound::handle).add();
        channel.messageBuilder(Clientbound.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Clientbound::decode).encoder(Clientbound::encode)
                .consumerMainThread(Clientbound::handle).add();
    }

    /**
     * A peer is accepted with the matching version, and also when it reports the channel as absent
     * or vanilla; sends to such clients are then skipped by clientPresent.
     */
    private static boolean accepts(String version) {
        return BuilderProtocol.CHANNEL_VERSION.equals(version)
                || NetworkRegistry.ABSENT.equals(version)
                || NetworkRegistry.ACCEPTVANILLA.equals(version);
    }

    /**
     * Runs the writer on a fresh 256-byte buffer and copies out the readable bytes. The buffer is
     * released in finally even if the writer throws.
     */
    public static byte[] encode(Consumer<FriendlyByteBuf> writer) {
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer(256));
        try { writer.accept(out); byte[] data = new byte[out.readableBytes()]; out.readBytes(data); return data; }
        finally { out.release(); }
    }

    public static boolean clientPresent(ServerPlayer player) {
        return channel != null && player != null && player.f_8906_ != null
                && channel.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void send(ServerPlayer player, int op, Consumer<FriendlyByteBuf> writer) {
        // Nothing is encoded or sent unless this player's connection has the channel.
        if (!clientPresent(player)) return;
        byte[] payload = encode(writer);
        // Payloads above 525312 bytes are logged and dropped instead of sent.
        if (payload.length > 525312) {
            LOGGER.warn("Dropping oversized Builder packet op={} size={} for {}", op, payload.length,
                    player.m_36316_().getName());
            return;
        }
        channel.send(PacketDistributor.PLAYER.with(() -> player), new Clientbound(op, payload));
    }

    public static void sendToServer(int op, Consumer<FriendlyByteBuf> writer) {
        // Requests larger than MAX_C2S_PAYLOAD (30,000 bytes) are logged and dropped below, so
        // this side never exceeds the limit the serverbound decoder enforces.
        if (channel == null || !serverPresent()) return;
        byte[] payload = encode(writer);
        if (payload.length > BuilderProtocol.MAX_C2S_PAYLOAD) {
            LOGGER.warn("Builder request op={} exceeds the serverbound limit ({} bytes)", op, payload.length);
            return;
        }
        channel.sendToServer(new Serverbound(op, payload));
    }

    /** Isolates client-only handling from the common class graph on dedicated servers. */
    public static boolean serverPresent() {
        // On a dedicated server the supplier never runs and the call yields null, so this returns
        // false; on the client it is true only when BuilderClientNetwork.serverPresent gives
        // Boolean.TRUE.
        return DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> BuilderClientNetwork::serverPresent) == Boolean.TRUE;
    }

    public static SimpleChannel channel() { return channel; }

    public record Serverbound(int op, byte[] payload) {
        static Serverbound decode(FriendlyByteBuf in) {
            int op = in.m_130242_();
            // The payload read is capped at MAX_C2S_PAYLOAD, the same limit sendToServer applies.
            return new Serverbound(op, in.m_130101_(BuilderProtocol.MAX_C2S_PAYLOAD));
        }

        void encode(FriendlyByteBuf out) { out.m_130130_(op); out.m_130087_(payload); }

        static void handle(Serverbound message, Supplier<NetworkEvent.Context> context) {
            ServerPlayer player = context.get().getSender();
            // Messages without a sending player are ignored.
            if (player != null) BuilderBridge.serverReceive(player, message.op, message.payload);
        }
    }

    public record Clientbound(int op, byte[] payload) {
        static Clientbound decode(FriendlyByteBuf in) {
            int op = in.m_130242_();
            // Capped at the same 525312 bytes that send allows.
            return new Clientbound(op, in.m_130101_(525312));
        }

        void encode(FriendlyByteBuf out) { out.m_130130_(op); out.m_130087_(payload); }

        static void handle(Clientbound message, Supplier<NetworkEvent.Context> context) {
            // The nested supplier keeps BuilderClientNetwork from loading unless this runs on the
            // client.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    BuilderClientNetwork.receive(
                            message.op, message.payload));
        }
    }
}
