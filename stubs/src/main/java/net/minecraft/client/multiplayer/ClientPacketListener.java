// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

/** The client's side of the connection: the server connection and the listed players. */
public class ClientPacketListener {
    private final Connection connection;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    /** For the host (the launcher and the server's player list): lists a player (as a player-info packet would). */
    public void addPlayer(PlayerInfo info) {
        playerInfoMap.put(info.m_105312_().getId(), info);
    }

    /** For the host (the server's player list): unlists a player (as a player-info-remove packet would). */
    public void removePlayer(UUID id) {
        playerInfoMap.remove(id);
    }

    /** getConnection */
    public Connection m_104910_() {
        return connection;
    }

    /** getOnlinePlayers */
    public Collection<PlayerInfo> m_105142_() {
        return Collections.unmodifiableCollection(playerInfoMap.values());
    }

    /** getPlayerInfo(name) */
    public PlayerInfo m_104938_(String name) {
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.m_105312_().getName().equals(name)) return info;
        }
        return null;
    }

    /** enabledFeatures */
    public FeatureFlagSet m_247016_() {
        return FeatureFlags.f_244377_;
    }

    /** sendCommand: the server runs it as the local player (in-process) */
    public void m_246623_(String command) {
        ServerPlayer player = host.Host.localPlayer;
        if (player == null || host.Host.server == null) return;
        host.Host.server.m_129892_().m_230957_(player.m_20203_(), command);
    }

    /** sendChat: the server takes the line as the local player's chat (in-process) */
    public void m_246175_(String message) {
        ServerPlayer player = host.Host.localPlayer;
        if (player == null || host.Host.server == null) return;
        host.WorldActions.chat(player, message);
    }
}
