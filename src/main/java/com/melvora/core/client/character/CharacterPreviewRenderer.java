package com.melvora.core.client.character;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;

/**
 * Draws a character figure from its stored appearance, standing at ({@code x}, {@code y}) (the
 * feet) with the given size and yaw. Supplied by the mod that owns the appearance (see
 * {@link ChampionsCharacterClientApi#preview()}); an empty tag draws a nameless body.
 */
@FunctionalInterface
public interface CharacterPreviewRenderer {
	void render(GuiGraphics graphics, int x, int y, int size, float yaw, CompoundTag appearance, float partialTick);
}
