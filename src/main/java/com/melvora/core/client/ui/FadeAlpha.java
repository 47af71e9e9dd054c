/*
 * Converts fade fractions into 0-255 alpha bytes and builds ARGB colours by placing that byte
 * above the low 24 RGB bits, discarding any alpha the input already had. The text variants never
 * drop below MIN, so text stays faintly drawn while it fades out.
 */
package com.melvora.core.client.ui;

/** Alpha helpers that turn fade values into 0-255 alphas and ARGB colours. */
public final class FadeAlpha {
    /** Lowest alpha treated as visible. */
    public static final int MIN = 4;

    private FadeAlpha() { }

    /**
     * Zero or less, and NaN, give 0, and one or more gives 255; otherwise 0.5 rounds 127.5 up to
     * 128.
     */
    public static int of(float fade) {
        return fade > 0F ? fade >= 1F ? 0xFF : Math.round(fade * 255F) : 0;
    }

    public static int of(double fade) {
        return fade > 0D ? fade >= 1D ? 0xFF : (int) Math.round(fade * 255D) : 0;
    }

    public static int clamp(int alpha) {
        return alpha <= 0 ? 0 : Math.min(alpha, 0xFF);
    }

    public static float unit(float fade) {
        return fade > 0F ? Math.min(fade, 1F) : 0F;
    }

    /** Returns true when the alpha is at least {@link #MIN}. */
    public static boolean visible(int alpha) {
        return alpha >= MIN;
    }

    public static boolean visible(float fade) {
        return of(fade) >= MIN;
    }

    public static boolean visible(double fade) {
        return of(fade) >= MIN;
    }

    public static boolean visibleArgb(int argb) {
        // The unsigned shift reads the alpha byte as 0-255 even when the colour's top bit is set.
        return (argb >>> 24) >= MIN;
    }

    public static int clampText(int alpha) {
        // Any alpha up to MIN, negatives included, becomes MIN.
        return alpha <= MIN ? MIN : Math.min(alpha, 0xFF);
    }

    public static int text(int rgb, float fade) {
        return (clampText(of(fade))) << 24 | rgb & 0x00FFFFFF;
    }

    public static int text(int rgb, double fade) {
        return (clampText(of(fade))) << 24 | rgb & 0x00FFFFFF;
    }

    public static int textAlpha(int rgb, int alpha) {
        return (clampText(alpha)) << 24 | rgb & 0x00FFFFFF;
    }

    public static int text(int argb) {
        return (argb >>> 24) < MIN ? MIN << 24 | argb & 0x00FFFFFF : argb;
    }

    /**
     * Unlike the text variants, this can produce fully transparent colours.
     */
    public static int argb(int rgb, float fade) {
        return of(fade) << 24 | rgb & 0x00FFFFFF;
    }

    public static int argb(int rgb, double fade) {
        return of(fade) << 24 | rgb & 0x00FFFFFF;
    }

    public static int argbAlpha(int rgb, int alpha) {
        return clamp(alpha) << 24 | rgb & 0x00FFFFFF;
    }
}
