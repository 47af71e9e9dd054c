package com.melvora.core.client.ui;

/** Immutable pixel rectangle: left, top, width and height. */
public record UiRect(int x, int y, int width, int height) {
	public int right() { return x + width; }

	public int bottom() { return y + height; }

	/** Half-open test: the right and bottom edges are outside. */
	public boolean contains(double px, double py) {
		return px >= x && py >= y && px < right() && py < bottom();
	}

	/** Overlap of both rectangles; empty (zero size, clamped position) when they do not meet. */
	public UiRect intersect(UiRect other) {
		int left = Math.max(x, other.x);
		int top = Math.max(y, other.y);
		int r = Math.min(right(), other.right());
		int b = Math.min(bottom(), other.bottom());
		return new UiRect(left, top, Math.max(0, r - left), Math.max(0, b - top));
	}
}
