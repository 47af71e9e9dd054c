// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The title screen (shown when no world is open). */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.m_237115_("narrator.screen.title"));
    }
}
