package com.melvora.core.client.character;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;

/**
 * A character figure drawn into a screen rectangle by the add-on's {@link CharacterPreviewRenderer}:
 * either the real model from an appearance tag or a masked silhouette (outline, aura, scan lines)
 * for a hidden or unknown character. Used by screens outside the character menu (the clan finder).
 */
public final class CharacterPortrait {
	private static final CompoundTag NOBODY = new CompoundTag();

	private CharacterPortrait() {
	}

	/** True when a preview renderer is present, so figures can be drawn. */
	public static boolean available() {
		return ChampionsCharacterClientApi.preview() != null;
	}

	/**
	 * A nameless figure as a tinted silhouette. {@code sweep} is the screen y of the moving scan
	 * glow, NaN for none (reduced motion).
	 */
	public static void silhouette(GuiGraphics graphics, int left, int top, int right, int bottom, int centerX,
			int floorY, int scale, float yaw, float partial, int tint, float alpha, float sweep) {
		CharacterPreviewRenderer renderer = ChampionsCharacterClientApi.preview();
		if (renderer == null || alpha <= 0.02F) {
			return;
		}
		graphics.m_280588_(left, top, right, bottom);
		try {
			SilhouetteMask.draw(graphics, left, top, right, bottom,
					() -> CharacterSelectScreen.portrait(() -> renderer.render(graphics, centerX, floorY, scale, yaw, NOBODY, partial)),
					tint, 0.9F * alpha, tint, 0.6F * alpha,
					0xFF18263A, 0xFF0A121B, alpha,
					tint, 0.05F * alpha,
					sweep, 0.14F * alpha);
		} finally {
			graphics.m_280618_();
		}
	}

	/** The character's own model from its appearance tag, clipped to the rectangle. */
	public static void model(GuiGraphics graphics, int left, int top, int right, int bottom, int centerX,
			int floorY, int scale, float yaw, CompoundTag appearance, float partial) {
		CharacterPreviewRenderer renderer = ChampionsCharacterClientApi.preview();
		if (renderer == null) {
			return;
		}
		CompoundTag tag = appearance == null ? NOBODY : appearance;
		graphics.m_280588_(left, top, right, bottom);
		graphics.m_280168_().m_85836_();
		try {
			CharacterSelectScreen.portrait(() -> renderer.render(graphics, centerX, floorY, scale, yaw, tag, partial));
		} finally {
			graphics.m_280168_().m_85849_();
			graphics.m_280618_();
		}
	}

	/** Frees the silhouette mask's render resources. */
	public static void release() {
		SilhouetteMask.release();
	}
}
