package com.melvora.core.builder;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registration point for the Builder backend. Without a registered backend, serverbound Builder
 * operations are ignored and a hello is answered with a capability denial.
 */
public final class BuilderBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsBuilder/Bridge");
    /**
     * Volatile so the network thread reading the backend sees a registration made on another
     * thread without locking.
     */
    private static volatile Backend backend;

    private BuilderBridge() {}

    public interface Backend {
        /** Handles one Builder operation sent by the player. */
        void receive(ServerPlayer player, int op, FriendlyByteBuf payload);
        String version();
    }

    public static synchronized void register(Backend value) {
        if (value == null) throw new IllegalArgumentException("backend");
        // Re-registering the same instance is silent; only a different backend logs a replacement.
        if (backend != null && backend != value) LOGGER.warn("Replacing Champions Builder backend {}", backend.version());
        backend = value;
        LOGGER.info("Champions Builder backend {} registered", value.version());
    }

    public static boolean available() { return backend != null; }

    static void serverReceive(ServerPlayer player, int op, byte[] payload) {
        // Read once into a local so a concurrent registration cannot swap the backend between the
        // null check and the call.
        Backend current = backend;
        if (current == null) {
            // Without a backend only a hello gets an answer, letting the client learn the feature
            // is off; every other op is dropped silently.
            if (op == BuilderProtocol.C_HELLO) {
                BuilderNetwork.send(player, BuilderProtocol.S_CAPABILITY,
                        o -> BuilderMessages.Capability.denied("no_backend").write(o));
            }
            return;
        }
        // The buffer wraps the payload array without copying and is released in the finally block
        // whether the backend succeeds or throws.
        FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload));
        try {
            current.receive(player, op, in);
        } catch (RuntimeException failure) {
            // The failure text stays in the log; the client only receives a generic notice.
            LOGGER.warn("Champions Builder rejected op {} from {}: {}", op, player.m_36316_().getName(),
                    failure.toString());
            BuilderNetwork.send(player, BuilderProtocol.S_NOTICE, o -> new BuilderMessages.Notice(
                    BuilderProtocol.NoticeLevel.ERROR, "championsbuilder.notice.rejected",
                    List.of(String.valueOf(op))).write(o));
        } finally { in.release(); }
    }
}
