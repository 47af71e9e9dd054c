package com.melvora.core.client.ui;

/** Size bounds handed to {@link UiNode#measure}: minimum and maximum width and height. */
public record UiConstraints(int minWidth, int maxWidth, int minHeight, int maxHeight) {
	/** No minimum, the given maximum on each axis. */
	public static UiConstraints loose(int maxWidth, int maxHeight) {
		return new UiConstraints(0, maxWidth, 0, maxHeight);
	}

	public int clampWidth(int width) { return Math.max(minWidth, Math.min(maxWidth, width)); }

	public int clampHeight(int height) { return Math.max(minHeight, Math.min(maxHeight, height)); }
}
