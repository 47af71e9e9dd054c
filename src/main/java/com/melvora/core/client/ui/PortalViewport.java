/*
 * Fits a 960x540 design area centered in a rectangle at one uniform scale, and maps screen points
 * back into it.
 */
package com.melvora.core.client.ui;

/** Center-fit, undistorted 960x540 projection. */
public record PortalViewport(double x, double y, double scale) {
    public static PortalViewport fit(double x, double y, double width, double height) {
        // Small rectangles use 94%, others 78%: 1280x720 gives a scale of 1.04, capped at 1.35.
        double fraction = width < 480 || height < 300 ? 0.94 : 0.78;
        double scale = Math.max(0, Math.min(width * fraction / 960, height * fraction / 540));
        scale = Math.min(scale, 1.35);
        return new PortalViewport(x + (width - 960 * scale) / 2,
                y + (height - 540 * scale) / 2, scale);
    }

    public double localX(double screenX) { return (screenX - x) / scale; }

    public double localY(double screenY) { return (screenY - y) / scale; }

    public boolean contains(double px, double py) {
        return scale > 0 && px >= x && py >= y && px < x + 960 * scale && py < y + 540 * scale;
    }
}
