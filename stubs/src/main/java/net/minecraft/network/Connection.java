// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/** A player's connection: a Netty handler that remembers the channel it sits on. */
public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private final PacketFlow receiving;
    private Channel channel;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        this.channel = ctx.channel();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        this.channel = ctx.channel();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
        // Packets are handed over in-process by the stand-ins; nothing arrives on the wire.
    }

    /** isMemoryConnection(): true unless the channel is a real socket (everything runs in one process here). */
    public boolean m_129535_() { return !(channel instanceof io.netty.channel.socket.SocketChannel); }

    /** setProtocol: the in-process connection has no codec to swap; the switch itself is what the mod's mixin follows. */
    public void m_129498_(ConnectionProtocol protocol) { }

    /** channel() (Forge). */
    public Channel channel() { return channel; }
}
