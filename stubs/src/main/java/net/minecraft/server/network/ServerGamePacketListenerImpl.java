// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.server.network;

import java.lang.reflect.Field;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection: every packet sent to the client is printed (titles with their text). */
public class ServerGamePacketListenerImpl {
    public final Connection f_9742_;
    public ServerPlayer f_9743_;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.f_9743_ = player;
        player.f_8906_ = this;
    }

    public void m_9829_(Packet<?> packet) {
        String name = f_9743_.m_36316_().getName();
        if (packet instanceof ClientboundSetTitleTextPacket || packet instanceof ClientboundSetSubtitleTextPacket) {
            Component text = text(packet);
            if (text != null) {
                f_9743_.received.add(text);
                host.Host.print(name, packet instanceof ClientboundSetTitleTextPacket ? "title" : "subtitle", text.getString());
                return;
            }
        }
        host.Host.print(name, "packet", packet.getClass().getSimpleName());
    }

    /** The text a title packet carries (its one Component field). */
    private static Component text(Object packet) {
        for (Field field : packet.getClass().getDeclaredFields()) {
            if (!Component.class.isAssignableFrom(field.getType())) continue;
            try {
                field.setAccessible(true);
                return (Component) field.get(packet);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }
}
