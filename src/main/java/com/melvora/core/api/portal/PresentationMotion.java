/*
 * Reads a portal's optional motionStyle object into four presentation settings, each passed with a
 * fallback and bounds to GachaPresentation, and supplies a cubic ease-out curve for animation
 * progress.
 */
package com.melvora.core.api.portal;

import com.melvora.core.api.gacha.GachaPresentation;
import com.google.gson.JsonObject;

/** Presentation speed and magnitude read from a portal's motion style. */
public record PresentationMotion(double durationScale, double movement, double effects, boolean ambient) {
    public static final PresentationMotion DEFAULT = new PresentationMotion(1.0, 1.0, 1.0, true);

    public static PresentationMotion parse(JsonObject root) {
        // A missing motionStyle is replaced by an empty object, so each field is read from nothing
        // and takes its fallback.
        var presentation = root.has("motionStyle") ? root.getAsJsonObject("motionStyle") : new JsonObject();
        return new PresentationMotion(
                GachaPresentation.number(presentation, "durationScale", 1.0, 0.5, 1.5),
                GachaPresentation.number(presentation, "movement", 1.0, 0.0, 1.0),
                GachaPresentation.number(presentation, "effects", 1.0, 0.0, 1.5),
                GachaPresentation.bool(presentation, "ambient", true));
    }

    public static double ease(double progress) {
        double t = Math.max(0.0, Math.min(1.0, progress));
        // Cubic ease-out with input clamped to 0..1 first: progress 0.5 gives 1 - 0.5^3 = 0.875,
        // so motion starts fast and settles slowly.
        return 1.0 - Math.pow(1.0 - t, 3.0);
    }
}
