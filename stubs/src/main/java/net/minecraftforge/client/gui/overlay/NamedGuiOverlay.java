// Stand-in for Forge (client), written from this project's calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** One HUD layer by id. */
public record NamedGuiOverlay(ResourceLocation id) {}
