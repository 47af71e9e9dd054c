/*
 * Maps animation progress through a fixed set of easing curves; SMOOTHSTEP and SMOOTH_STEP, like
 * CUBIC and CUBIC_OUT, give identical curves.
 */
package com.melvora.core.client.ui;

/** Deterministic easing curves used by the UI runtime. */
public enum UiEasing {
    LINEAR,
    EASE_IN,
    EASE_OUT,
    EASE_IN_OUT,
    SMOOTHSTEP,
    SMOOTH_STEP,
    CUBIC,
    CUBIC_IN,
    CUBIC_OUT,
    CUBIC_IN_OUT;

    public float apply(float value) {
        // Clamped first, so progress outside 0..1 holds at the end values.
        float t = Math.max(0F, Math.min(1F, value));
        return switch (this) {
            case LINEAR -> t;
            case EASE_IN -> t * t;
            case CUBIC_IN -> t * t * t;
            case EASE_OUT -> 1F - (1F - t) * (1F - t);
            // Two mirrored halves; at 0.75 this gives 1 - 0.5 squared / 2 = 0.875.
            case EASE_IN_OUT -> t < 0.5F ? 2F * t * t : 1F - (float) Math.pow(-2F * t + 2F, 2) / 2F;
            case SMOOTHSTEP, SMOOTH_STEP -> t * t * (3F - 2F * t);
            case CUBIC, CUBIC_OUT -> 1F - (float) Math.pow(1F - t, 3);
            case CUBIC_IN_OUT -> t < 0.5F ? 4F * t * t * t : 1F - (float) Math.pow(-2F * t + 2F, 3) / 2F;
        };
    }
}
