/*
 * Bridges the builder channel to BuilderClient: serverPresent reports whether the connected server
 * has the channel, and receive wraps each inbound payload in a buffer and passes it to
 * BuilderClient.handle.
 */
package com.melvora.core.builder.client;

import com.melvora.core.builder.BuilderNetwork;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client-side network entry points for the builder channel. */
public final class BuilderClientNetwork {
    private static final Logger LOGGER =
        LoggerFactory.getLogger("ChampionsBuilder/ClientNet");

    private BuilderClientNetwork() {}

    /** Whether the connected server has the builder channel. */
    public static Boolean serverPresent() {
        SimpleChannel channel = BuilderNetwork.channel();
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // False whenever the channel is unset or no connection exists yet.
        return channel != null && connection != null && channel.isRemotePresent(connection.m_104910_());
    }

    /** Handles one inbound packet; malformed packets are logged and ignored. */
    public static void receive(int op, byte[] payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload));
        try {
            BuilderClient.handle(op, buf);
        } catch (RuntimeException failure) {
            // A packet whose read throws is logged with its op and skipped.
            LOGGER.warn("Champions Builder packet {} ignored: {}", op, failure.toString());
        } finally {
            // Released in finally so the buffer is freed whether handling succeeded or failed.
            buf.release();
        }
    }
}
