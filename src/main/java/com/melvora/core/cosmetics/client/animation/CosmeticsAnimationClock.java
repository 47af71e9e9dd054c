/*
 * Drives the cosmetics menu portrait as a small state machine over named clips. It starts on the
 * enter clip and rolls into idle once that clip ends. On request it switches to a reaction or
 * inspect clip, and it ends on the exit clip. Every public call passes its timestamp through
 * time(), and pose() cross-fades from the pose captured at the last switch over the first 0.12
 * seconds of the new clip.
 */
package com.melvora.core.cosmetics.client.animation;

import java.util.Objects;
import java.util.function.Supplier;

public final class CosmeticsAnimationClock {
    /**
     * Resolved on each use, so with the default constructor a reloaded library is picked up
     * without rebuilding the clock; a null library given to the other constructor fails on first
     * use, not at construction.
     */
    private final Supplier<NumericPoseSampler> libraries;
    private String clip = "cosmetics.enter";
    /**
     * lastReaction starts at negative infinity so the first reaction is never throttled.
     */
    private double started, lastTime, lastReaction = Double.NEGATIVE_INFINITY;
    /**
     * Pose to blend away from after a switch; an empty pose means no blend.
     */
    private NumericPoseSampler.Pose from = NumericPoseSampler.Pose.empty();
    private boolean reduced, closing;

    public CosmeticsAnimationClock(double now, boolean reduced) { this(CosmeticsAnimationResources::library, now, reduced); }
    public CosmeticsAnimationClock(NumericPoseSampler library, double now, boolean reduced) {
        this(() -> Objects.requireNonNull(library), now, reduced);
    }
    private CosmeticsAnimationClock(Supplier<NumericPoseSampler> libraries, double now, boolean reduced) {
        this.libraries = libraries;
        this.started = this.lastTime = now;
        this.reduced = reduced;
    }

    private NumericPoseSampler library() { return libraries.get(); }

    // Clock never runs backwards: earlier timestamps are clamped to the latest seen.
    private double time(double now) {
        if (!Double.isFinite(now)) throw new IllegalArgumentException("Non-finite clock");
        return lastTime = Math.max(lastTime, now);
    }

    public NumericPoseSampler.Pose pose(double now) {
        now = time(now);
        NumericPoseSampler library = library();
        // Reduced motion ignores the current clip and any blend, always showing idle at time 0.
        if (reduced) return library.sample("cosmetics.idle", 0.0);
        double t = Math.max(0.0, now - started);
        double length = library.length(clip);
        // Example: enter is 1.2 s long, started 0, now 1.5, so t passes the length, started
        // becomes 1.2, clip becomes idle and t 0.3. This is skipped while closing, so exit holds
        // its last frame, and clearing from stops idle from fading in again.
        if (!closing && !"cosmetics.idle".equals(clip) && length > 0.0 && t >= length) {
            started += length; clip = "cosmetics.idle"; from = NumericPoseSampler.Pose.empty(); t = now - started;
        }
        NumericPoseSampler.Pose target = library.sample(clip, t);
        // Example: 0.06 s after a switch, smooth(0.06 / 0.12) = smooth(0.5) = 0.5, an even mix.
        return from.bones().isEmpty() ? target : from.mix(target, smooth(t / 0.12));
    }

    public void react(String category, double now) {
        if (closing || reduced) return;
        // Reactions within 0.18 s of the last accepted one are dropped.
        now = time(now); if (now - lastReaction < 0.18) return;
        // Sampled first so a pending enter-to-idle rollover happens and the new clip fades from
        // what was on screen.
        NumericPoseSampler.Pose current = pose(now);
        String next = switch (category) {
            case "head", "hat", "face" -> "cosmetics.react_head";
            case "back", "wings", "cape" -> "cosmetics.react_back";
            default -> "cosmetics.react_aura";
        };
        // A reaction clip absent from the library leaves all state, including lastReaction,
        // unchanged.
        if (library().length(next) <= 0.0) return;
        from = current; clip = next; started = now; lastReaction = now;
    }

    public void inspect(double now) {
        if (closing || reduced) return;
        now = time(now); from = pose(now); clip = "cosmetics.inspect_turn"; started = now;
    }

    public void close(double now) {
        if (closing) return;
        now = time(now); from = pose(now); clip = "cosmetics.exit"; started = now; closing = true;
    }

    public boolean finished(double now) {
        // With reduced motion, finished becomes true 0.1 s after close; otherwise it waits out the
        // exit clip, and at least 0.1 s if that clip is missing.
        return closing && time(now) - started >= (reduced ? 0.1 : Math.max(0.1, library().length("cosmetics.exit")));
    }

    public String clip() { return clip; }
    public double elapsed(double now) { return Math.max(0.0, time(now) - started); }

    public void reducedMotion(boolean reduced, double now) {
        now = time(now); this.reduced = reduced; from = NumericPoseSampler.Pose.empty();
        if (!closing) { clip = "cosmetics.idle"; started = now; }
    }

    // Smootherstep easing over [0, 1].
    public static double smooth(double x) { x = Math.max(0.0, Math.min(1.0, x)); return x * x * x * (x * (x * 6 - 15) + 10); }
}
