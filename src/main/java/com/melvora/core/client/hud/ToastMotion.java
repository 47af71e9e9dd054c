/*
 * Maps a toast's age in nanoseconds to an opacity and a lift over a four-second life: a 0.24 s
 * fade-in, a steady middle, and a 0.32 s fade-out that ends exactly at the lifetime.
 */
package com.melvora.core.client.hud;

/** Pure opening/steady/closing timing for toasts. */
final class ToastMotion {
    static final long LIFETIME = 4_000_000_000L;

    private static final double FADE_IN = 240_000_000.0D;
    private static final double FADE_OUT = 320_000_000.0D;

    static long age(long startedAtNanos, long nowNanos) {
        // A clock reading earlier than the start counts as age zero.
        return Math.max(0L, nowNanos - startedAtNanos);
    }

    static boolean expired(long startedAtNanos, long nowNanos) {
        return age(startedAtNanos, nowNanos) >= LIFETIME;
    }

    static Frame at(long age, boolean reducedMotion) {
        if (age < 0 || age >= LIFETIME) {
            return new Frame(0.0F, 0.0F);
        }
        double enter = clamp(age / FADE_IN);
        double leaveStart = LIFETIME - (long) FADE_OUT;
        double leave = clamp((age - leaveStart) / FADE_OUT);
        // Example: at 0.12 s, enter is 0.5, giving alpha 0.5 and lift 0.125. The fade-out starts
        // at 3.68 s, so 3.84 s gives the same pair; the lift is stored as slide.
        float alpha = (float) Math.min(enter, 1.0D - leave);
        float lift = reducedMotion ? 0.0F : (float) (Math.pow(1.0D - enter, 3.0D) + Math.pow(leave, 3.0D));
        return new Frame(alpha, lift);
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    record Frame(float alpha, float slide) {
        boolean drawText() {
            return Math.round(alpha * 255.0F) >= 4;
        }
    }
}
