/*
 * Interpolates one float from a start to an end value over a duration, shaped by an easing, with
 * time pushed in through advance and not read from a clock. Elapsed time stays within [0,
 * duration], so value() follows the easing between the two ends. retarget restarts from the
 * current value, and the completion callback runs at most once per run, from advance or at once
 * from onComplete. Cancelling freezes the value and drops the callback.
 */
package com.melvora.core.client.ui;

/** Small deterministic tween for one float. Time is supplied by the surface. */
public final class UiTween {
    private float from;
    private float to;
    private float duration;
    private UiEasing easing;
    private float elapsed;
    private boolean cancelled;
    private Runnable completion;
    private boolean completionCalled;

    public UiTween(final float from, final float to, final float durationSeconds, final UiEasing easing) {
        this.from = from;
        this.to = to;
        // A negative duration becomes 0, which value() and advance treat as an instant jump to the
        // target.
        this.duration = Math.max(0F, durationSeconds);
        this.easing = easing == null ? UiEasing.LINEAR : easing;
    }

    /** Advances time and returns the current value. */
    public float advance(final float deltaSeconds) {
        if (this.cancelled) {
            return this.value();
        }
        if (this.duration <= 0F) {
            this.elapsed = this.duration;
        } else {
            // Negative deltas count as zero, so time never runs backwards, and elapsed stops at
            // duration.
            this.elapsed = Math.min(this.duration,
                    this.elapsed + Math.max(0F, deltaSeconds));
        }
        if (this.complete()) {
            this.fireCompletion();
        }
        return this.value();
    }

    public float value() {
        if (this.duration <= 0F) {
            return this.to;
        }
        // Here t lies in [0, 1]; from 0 to 10 with linear easing and half the time gone gives 5.
        final float t = this.elapsed / this.duration;
        return this.from + (this.to - this.from)
                * this.easing.apply(t);
    }

    public boolean complete() {
        return !this.cancelled && this.elapsed >= this.duration;
    }

    public boolean isComplete() {
        return this.complete();
    }

    public boolean cancelled() {
        return this.cancelled;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public float from() {
        return this.from;
    }

    public float to() {
        return this.to;
    }

    public float elapsed() {
        return this.elapsed;
    }

    public float duration() {
        return this.duration;
    }

    /** Retargets from the current value, resetting elapsed time. */
    public UiTween retarget(final float newTo,
            final float durationSeconds,
            final UiEasing newEasing) {
        // Starting from the current value avoids a jump: a linear 0 to 10 tween at its midpoint,
        // retargeted to 20, restarts from 5.
        final float current = this.value();
        this.from = current;
        this.to = newTo;
        this.duration = Math.max(0F, durationSeconds);
        this.easing = newEasing == null ? UiEasing.LINEAR : newEasing;
        this.elapsed = 0F;
        this.cancelled = false;
        this.completionCalled = false;
        return this;
    }

    public UiTween retarget(final float newTo,
            final float durationSeconds) {
        return this.retarget(newTo, durationSeconds, this.easing);
    }

    public UiTween retarget(final float newTo) {
        return this.retarget(newTo, this.duration, this.easing);
    }

    public UiTween onComplete(final Runnable callback) {
        this.completion = callback;
        // A callback attached after the tween has already finished runs straight away.
        if (this.complete()) {
            this.fireCompletion();
        }
        return this;
    }

    public UiTween cancel() {
        this.cancelled = true;
        this.completion = null;
        return this;
    }

    public UiTween reset(final float value) {
        this.from = value;
        this.to = value;
        // Elapsed equals the duration, so the tween reads as complete and value() returns the
        // given value.
        this.elapsed = this.duration;
        this.cancelled = false;
        this.completion = null;
        this.completionCalled = false;
        return this;
    }

    private void fireCompletion() {
        if (this.completionCalled || this.completion == null) {
            return;
        }
        this.completionCalled = true;
        // The callback is cleared before it runs, so a callback that re-enters advance or
        // onComplete cannot fire itself twice.
        final Runnable done = this.completion;
        this.completion = null;
        done.run();
    }
}
