/*
 * Holds a width and height in pixels, with ZERO as the shared empty size.
 */
package com.melvora.core.client.ui;

/** Immutable pixel size. */
public record UiSize(int width, int height) {
	public static final UiSize ZERO = new UiSize(0, 0);
}
