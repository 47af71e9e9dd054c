/*
 * Tracks the local playback time of one gacha presentation and moves it forward frame by frame,
 * through skips, and through requested jumps that fade over a transition. update swaps
 * presentations and advance drives the clock. The request methods start transitions that advance
 * then completes, while next and skip jump at once. complete reports the end only when no
 * transition is running.
 */
package com.melvora.core.api.gacha;

/** Local playback clock for a gacha presentation. */
public final class GachaPlayback {
    private GachaPresentation presentation; private double time; private boolean skipped;
    private double transitionElapsed = -1; private double transitionTarget; private boolean transitionSwitched;
    public GachaPlayback(GachaPresentation value) { update(value); }
    public void update(GachaPresentation value) {
        // Time is kept only when revealId and the idle flag both match; an idle presentation is
        // still replaced so new content shows, while a matching non-idle one keeps the current
        // object.
        boolean same = presentation != null && presentation.revealId().equals(value.revealId()) && presentation.idle() == value.idle();
        if (!same) { time = 0; skipped = false; transitionElapsed = -1; }
        if (!same || value.idle()) presentation = value;
    }
    public void advance(double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0) return;
        // Frame steps are capped at 0.25 s and then divided by the motion style's duration scale.
        double delta = Math.min(seconds, .25) / presentation.media().motionStyle().durationScale();
        if (transitioning()) {
            double half = presentation.controls().transitionSeconds() / 2;
            double previous = transitionElapsed; transitionElapsed += delta;
            // Time stays frozen for the first half of the fade, jumps to the target at the
            // midpoint, then runs on by the time elapsed past the midpoint. With 0.36 s, half is
            // 0.18, so a step from 0.15 to 0.20 jumps to the target and adds 0.02.
            if (transitionElapsed >= half) {
                if (!transitionSwitched) { time = transitionTarget; transitionSwitched = true; }
                time = Math.min(presentation.duration(), time + transitionElapsed - Math.max(half, previous));
            }
            if (transitionElapsed >= half * 2) transitionElapsed = -1;
            return;
        }
        // Idle presentations run up to 3600 s; other presentations stop at their duration.
        time = Math.min(presentation.idle() ? 3600 : presentation.duration(), time + delta);
    }
    public void skip() { if (presentation.idle()) return; skipped = true; time = presentation.duration(); transitionElapsed = -1; }
    public boolean requestSkip() { if (!presentation.controls().allowSkip() || presentation.idle() || complete() || transitioning()) return false; skipped = true; return transitionTo(presentation.duration()); }
    public boolean requestNext() {
        if (!presentation.controls().allowNext() || presentation.idle() || complete() || transitioning()) return false;
        double target; if (!presentation.sequential() || time >= presentation.summaryStart()) target = presentation.duration();
        else { int current = presentation.activeReward(time); target = current < 0 ? presentation.impactTime() : Math.min(presentation.summaryStart(), presentation.rewardStart(current + 1)); }
        return transitionTo(target);
    }
    /**
     * A zero transition length jumps at once, so transitioning() never becomes true.
     */
    private boolean transitionTo(double target) { if (presentation.controls().transitionSeconds() == 0) { time = target; return true; } transitionTarget = target; transitionElapsed = 0; transitionSwitched = false; return true; }
    public boolean transitioning() { return transitionElapsed >= 0; }
    /**
     * Opacity rises to full at the midpoint and falls back, shaped by ease; at progress 0.25 the
     * input is 0.5 and ease gives 0.5.
     */
    public double transitionOpacity() { if (!transitioning()) return 0; double progress = transitionElapsed / presentation.controls().transitionSeconds(); return ease(progress < .5 ? progress * 2 : (1 - progress) * 2); }
    public void next() {
        if (presentation.idle() || complete()) return;
        if (!presentation.sequential()) { skip(); return; }
        if (time >= presentation.summaryStart()) { skip(); return; }
        int current = presentation.activeReward(time);
        time = current < 0 ? presentation.impactTime() : Math.min(presentation.summaryStart(), presentation.rewardStart(current + 1));
    }
    public double time() { return time; } public boolean skipped() { return skipped; }
    public GachaPresentation presentation() { return presentation; }
    public boolean complete() { return !transitioning() && !presentation.idle() && time >= presentation.duration(); }
    public static double ease(double x) { x = Math.max(0, Math.min(1, x)); return x * x * (3 - 2 * x); }
}
