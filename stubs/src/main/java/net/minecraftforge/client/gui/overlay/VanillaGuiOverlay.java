// Stand-in for Forge (client), written from this project's calls.
package net.minecraftforge.client.gui.overlay;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/** The vanilla HUD layers, each with its id (minecraft:<name>). */
public enum VanillaGuiOverlay {
    VIGNETTE, SPYGLASS, HELMET, FROSTBITE, PORTAL, HOTBAR, SLEEP_FADE, DEBUG_TEXT, FPS_GRAPH, CHAT_PANEL, PLAYER_LIST,
    TITLE_TEXT, SUBTITLES;

    private final NamedGuiOverlay type = new NamedGuiOverlay(new ResourceLocation("minecraft", name().toLowerCase(Locale.ROOT)));

    public ResourceLocation id() {
        return type.id();
    }

    public NamedGuiOverlay type() {
        return type;
    }
}
