/*
 * Scales HUDs authored at GUI scale 2 down for larger scales, and shrinks them further on small
 * viewports.
 */
package com.melvora.core.api.hud;

/** Converts an authored reference scale into a viewport-adaptive render factor. */
public final class HudDensity {
    private HudDensity() {}

    public static float factor(double guiScale) {
        return Double.isFinite(guiScale) && guiScale > 2 ? (float) (2 / guiScale) : 1f;
    }

    public static float factor(double guiScale, int pixelWidth, int pixelHeight) {
        // A 1280x720 viewport gives 0.8, with a floor of 0.65.
        double viewport = Math.min(pixelWidth / 1600.0, pixelHeight / 900.0);
        return factor(guiScale) * (float) Math.max(0.65, Math.min(1.0, viewport));
    }
}
