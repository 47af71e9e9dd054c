package com.melvora.core.client.hud;

/** Deterministic, frame-rate independent opening/closing animation model. */
public final class TabListMotion {
    private double progress;

    /** @param seconds elapsed time since the previous update. */
    public void advance(boolean open, double seconds, boolean reduced) {
        // Reduced motion snaps straight to the end state with no transition.
        if (reduced) {
            progress = open ? 1.0D : 0.0D;
            return;
        }
        // Non-finite or negative elapsed time leaves progress untouched, so clock jumps can never
        // push the animation backwards or to NaN.
        if (!Double.isFinite(seconds) || seconds < 0.0D) {
            return;
        }
        double duration = open ? 0.17D : 0.14D;
        // Opening takes 0.17 s and closing 0.14 s from end to end; progress stays within 0..1.
        progress = Math.max(0.0D, Math.min(1.0D, progress + (open ? 1.0D : -1.0D) * seconds / duration));
    }

    /** Smoothstep easing; fully transparent/closed and fully opaque/open at endpoints. */
    public double opacity() {
        return progress * progress * (3.0D - 2.0D * progress);
    }

    public double scale() {
        // Starts at 0.965 when closed and ends at exactly 1.0 when open, with a slight sine
        // overshoot partway through.
        return 1.0D - 0.035D * (1.0D - progress) + 0.008D * Math.sin(progress * Math.PI);
    }

    public double offset() {
        return -5.0D * (1.0D - opacity());
    }

    public void reset() {
        progress = 0.0D;
    }
}
