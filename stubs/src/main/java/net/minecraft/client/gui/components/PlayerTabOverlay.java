// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;

/** The player list (Tab): its header, footer and players (no drawing). */
public class PlayerTabOverlay {
    private final Minecraft minecraft;
    private Component header;
    private Component footer;
    private final Map<UUID, Object> healthStates = new HashMap<>();
    private boolean visible;

    public PlayerTabOverlay(Minecraft minecraft, Gui gui) {
        this.minecraft = minecraft;
    }

    /** setVisible */
    public void m_94556_(boolean visible) {
        this.visible = visible;
    }

    /** getNameForDisplay */
    public Component m_94549_(PlayerInfo info) {
        // This gives the bare profile name, while the game prefers the player's tab-list display
        // name and applies team formatting.
        return Component.m_237113_(info.m_105312_().getName());
    }

    private List<PlayerInfo> getPlayerInfos() {
        ClientPacketListener connection = minecraft.m_91403_();
        return connection == null ? List.of() : new ArrayList<>(connection.m_105142_());
    }

    private void renderPingIcon(GuiGraphics graphics, int width, int x, int y, PlayerInfo player) {
    }

    private void renderTablistScore(Objective objective, int y, String username, int x, int columnWidth, UUID userId,
            GuiGraphics graphics) {
    }
}
