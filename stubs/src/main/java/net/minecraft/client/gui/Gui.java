// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;

/** The in-game HUD: its chat and player list. */
public class Gui {
    private final ChatComponent chat;
    private final PlayerTabOverlay tabList;

    public Gui(Minecraft minecraft) {
        this.chat = new ChatComponent(minecraft);
        this.tabList = new PlayerTabOverlay(minecraft, this);
    }

    /** getChat */
    public ChatComponent m_93076_() {
        return chat;
    }

    /** getTabList */
    public PlayerTabOverlay m_93088_() {
        return tabList;
    }
}
