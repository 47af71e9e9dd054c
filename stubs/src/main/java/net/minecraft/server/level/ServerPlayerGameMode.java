// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Always SURVIVAL in this stub, unlike Minecraft, where it follows the player's game mode.
     */
    public GameType m_9290_() {
        return gameModeForPlayer;
    }

}
