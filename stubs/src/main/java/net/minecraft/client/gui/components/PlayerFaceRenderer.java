// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Draws a player's face from a skin (nothing is drawn). */
public class PlayerFaceRenderer {
    /** draw(graphics, skin, x, y, size) */
    public static void m_280354_(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size) {
    }

    /** draw(graphics, skin, x, y, size, hat, upsideDown) */
    public static void m_280029_(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size, boolean hat,
            boolean upsideDown) {
    }
}
