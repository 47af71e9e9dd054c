// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

/** One entry of the player list: the profile, game mode and skin. */
public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;

    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) {
        this.profile = profile;
    }

    /** For the launcher: sets the listed game mode. */
    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    /** getProfile */
    public GameProfile m_105312_() {
        return profile;
    }

    /** getGameMode */
    public GameType m_105325_() {
        return gameMode;
    }

    /** getSkinLocation (the default skin for the UUID) */
    public ResourceLocation m_105337_() {
        return DefaultPlayerSkin.m_118627_(profile.getId());
    }
}
