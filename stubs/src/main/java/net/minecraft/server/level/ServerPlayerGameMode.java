// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType m_9290_() {
        return gameModeForPlayer;
    }

    /** Sets the mode; false when it already was that mode. */
    public boolean m_143473_(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        gameModeForPlayer = mode;
        player.m_150110_().f_35937_ = mode == GameType.CREATIVE;
        player.m_150110_().f_35936_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        player.m_150110_().f_35938_ = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
        return true;
    }
}
