// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;


import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;

/** The online players; each one's data is kept in {@code world/playerdata/<uuid>.dat}. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Logs the player in: loads its saved data, gives it a connection and puts it in its level. */
    public void m_11261_(Connection connection, ServerPlayer player) {
        server.m_129927_().m_10991_(player.m_36316_());
        File file = dataFile(player).toFile();
        if (file.isFile()) {
            try {
                player.m_20258_(NbtIo.m_128937_(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        player.m_284548_().m_7967_(player);
        // Every client is told of the new player (the player-info packet); in-process, that is this process's client.
        ClientPacketListener client = client();
        if (client != null) client.addPlayer(new PlayerInfo(player.m_36316_(), false));
    }

    /** Logs the player out: saves it and takes it out of its level. */
    public void m_11286_(ServerPlayer player) {
        save(player);
        players.remove(player);
        ClientPacketListener client = client();
        if (client != null) client.removePlayer(player.m_20148_());
        player.m_9230_();
        player.m_142467_(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /** The connection of this process's client, when it is in a world. */
    private static ClientPacketListener client() {
        net.minecraft.client.Minecraft minecraft = host.Host.client ? net.minecraft.client.Minecraft.m_91087_() : null;
        return minecraft == null ? null : minecraft.m_91403_();
    }

    /** Host side: log a player in (no network connection). */
    public void add(ServerPlayer player) {
        m_11261_(null, player);
    }

    /** Host side: log a player out. */
    public void remove(ServerPlayer player) {
        m_11286_(player);
    }

    public List<ServerPlayer> m_11314_() { return players; }
    public int m_11309_() { return players.size(); }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public void m_240416_(Component message, boolean actionBar) {
        host.Host.print("Server", "message", message.getString());
        for (ServerPlayer player : players) player.m_5661_(message, actionBar);
    }

    /** Writes the player's data (written to a temporary file first, then moved into place). */
    protected void save(ServerPlayer player) {
        try {
            Path file = dataFile(player);
            Files.createDirectories(file.getParent());
            Path temp = Files.createTempFile(file.getParent(), player.m_20149_() + "-", ".dat");
            NbtIo.m_128944_(player.m_20240_(new CompoundTag()), temp.toFile());
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path dataFile(ServerPlayer player) {
        return server.m_129843_(LevelResource.f_78176_).resolve(player.m_20149_() + ".dat");
    }
}
