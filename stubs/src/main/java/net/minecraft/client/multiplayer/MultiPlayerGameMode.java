// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;

/**
 * The client's game mode handler: block breaking progress and container clicks (sent to the
 * server's open menu in-process).
 */
public class MultiPlayerGameMode {
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private float destroyProgress;
    private boolean isDestroying;

    /** isDestroying */
    public boolean m_105296_() {
        return isDestroying;
    }

    /** handleInventoryButtonClick(containerId, buttonId): the server menu's clickMenuButton */
    public void m_105208_(int containerId, int buttonId) {
        net.minecraft.server.level.ServerPlayer player = host.Host.localPlayer;
        if (player != null && player.f_36096_.f_38840_ == containerId) {
            player.f_36096_.m_6366_(player, buttonId);
        }
    }
}
