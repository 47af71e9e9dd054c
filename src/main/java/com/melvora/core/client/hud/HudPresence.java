/*
 * Tracks a HUD panel's enter, visible and exit lifecycle as a progress value from 0 to 1 that
 * update advances each frame. Entering rises to 1 over 0.18 s and becomes VISIBLE; exiting falls
 * to 0 over 0.16 s and becomes DISPOSED. Under reduced motion, update and progress jump straight
 * to the end values. eased shapes progress with cubic-out while entering and cubic-in while
 * exiting.
 */
package com.melvora.core.client.hud;

import com.melvora.core.client.ui.UiEasing;
import com.melvora.core.client.ui.UiMotionStyle;

/** Enter/visible/exit state for HUD panels that must not pop in or disappear instantly. */
public final class HudPresence {
    public enum State { ENTERING, VISIBLE, EXITING, DISPOSED }

    private State state = State.ENTERING;
    private float progress;

    public State state() { return state; }

    public float progress() {
        return UiMotionStyle.reducedMotion()
                ? (state == State.EXITING || state == State.DISPOSED ? 0f : 1f) : progress;
    }
    /**
     * An exiting presence reverses from its current progress, and a disposed one starts over from
     * 0, since dispose zeroes progress.
     */
    public void show() { state = progress >= 0.999f ? State.VISIBLE : State.ENTERING; }

    public void hide() { if (state != State.DISPOSED) state = State.EXITING; }

    public void dispose() { state = State.DISPOSED; progress = 0f; }

    /** Re-arm a visible or entering presence for a new subject without touching a panel that
     *  is already leaving. */
    public void restart() {
        if (state == State.VISIBLE || state == State.ENTERING) {
            state = State.ENTERING;
            progress = 0f;
        }
    }

    public void update(float seconds) {
        if (state == State.DISPOSED) return;
        if (UiMotionStyle.reducedMotion()) {
            progress = state == State.EXITING ? 0f : 1f;
            state = state == State.EXITING ? State.DISPOSED : State.VISIBLE;
            return;
        }
        float duration = state == State.EXITING ? 0.16f : 0.18f;
        // Frame time is clamped to 0..0.25 s so a stall cannot skip the animation; for example,
        // 0.05 s while entering adds 0.05 / 0.18 ≈ 0.28.
        float delta = Math.max(0f, Math.min(0.25f, seconds)) / duration;
        progress = Math.max(0f, Math.min(1f, progress + (state == State.EXITING ? -delta : delta)));
        if (state == State.ENTERING && progress >= 1f) state = State.VISIBLE;
        else if (state == State.EXITING && progress <= 0f) state = State.DISPOSED;
    }

    public float eased() {
        return state == State.EXITING ? UiEasing.CUBIC_IN.apply(progress) : UiEasing.CUBIC_OUT.apply(progress);
    }
}
