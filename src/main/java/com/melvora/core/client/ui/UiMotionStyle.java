/*
 * Holds animation timings and effect flags. The compact constructor clamps every duration to 0
 * through 2 seconds and pressedScale to 0.90 through 1.0. A static reducedMotion flag makes
 * accessible() return reduced() instead of subtle(), and makes effective() replace any style with
 * reduced(). UiModal reads accessible() on each open or close to choose between an instant change
 * and a fade.
 */
package com.melvora.core.client.ui;

/** Deterministic time cues. Reduced motion preserves the same state without continuous animation. */
public record UiMotionStyle(float hoverSeconds, float pressSeconds, float fadeSeconds,
                            float slideSeconds, float pressedScale, boolean shine, boolean glow) {
    // Global preference; volatile so a change is seen by every thread that reads it.
    private static volatile boolean reducedMotion;

    public UiMotionStyle {
        hoverSeconds = bounded(hoverSeconds);
        pressSeconds = bounded(pressSeconds);
        fadeSeconds = bounded(fadeSeconds);
        slideSeconds = bounded(slideSeconds);
        // For example, a pressedScale of 0.5 becomes 0.90 and 1.2 becomes 1.0.
        pressedScale = Math.max(0.90F, Math.min(1.0F, pressedScale));
    }

    public static UiMotionStyle subtle() {
        return new UiMotionStyle(0.12F, 0.07F, 0.16F, 0.18F, 0.98F, true, true);
    }

    public static UiMotionStyle reduced() {
        // All durations are zero, so callers such as UiModal reset their tweens at once instead of
        // animating.
        return new UiMotionStyle(0.0F, 0.0F, 0.0F, 0.0F, 1.0F, false, false);
    }

    public static UiMotionStyle accessible() {
        return reducedMotion ? reduced() : subtle();
    }

    public static boolean reducedMotion() { return reducedMotion; }

    public static void reducedMotion(boolean value) { reducedMotion = value; }

    public UiMotionStyle effective() {
        return reducedMotion ? reduced() : this;
    }

    private static float bounded(float value) {
        return Math.max(0.0F, Math.min(2.0F, value));
    }
}
