// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The client's own player. The launcher creates it with the server player's profile (same UUID
 * and name); creative/spectator follow that server player.
 */
public class LocalPlayer extends Player {
    /** connection */
    public ClientPacketListener f_108617_;
    /** input */
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
        m_20084_(profile.getId());
    }

    /** displayClientMessage: the action bar, or a chat line */
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) {
            host.Host.print(m_36316_().getName(), "actionbar", message.getString());
        } else {
            Minecraft.m_91087_().f_91065_.m_93076_().m_93785_(message);
        }
    }

    /** respawn: asks the server to respawn this player (the request is printed; the integrated server respawns it as the host does) */
    public void m_7583_() {
        host.Host.print(m_36316_().getName(), "packet", "ServerboundClientCommandPacket(PERFORM_RESPAWN)");
        ServerPlayer player = serverSide();
        if (player != null) {
            host.WorldActions.respawn(player);
        }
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
