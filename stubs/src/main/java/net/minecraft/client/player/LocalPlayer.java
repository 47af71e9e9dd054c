// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The client's own player. The launcher creates it with the server player's profile (same UUID
 * and name); creative/spectator follow that server player.
 */
public class LocalPlayer extends Player {
    /** input */
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
        m_20084_(profile.getId());
    }

    private ServerPlayer serverSide() {
        ServerPlayer player = host.Host.localPlayer;
        return player != null && player.m_20148_().equals(m_20148_()) ? player : null;
    }

    @Override
    public boolean m_7500_() {
        ServerPlayer player = serverSide();
        return player != null && player.m_7500_();
    }

    @Override
    public boolean m_5833_() {
        ServerPlayer player = serverSide();
        return player != null && player.m_5833_();
    }
}
