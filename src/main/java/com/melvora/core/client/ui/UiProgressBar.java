/*
 * Holds a 0–1 progress value and paints a background strip with an accent fill whose width is that
 * fraction of the bounds. Calls to value() store the clamped target at once and pass it to a
 * lazily created tween, which updateSelf advances each frame and renderSelf reads, so the drawn
 * fill can lag behind value().
 */
package com.melvora.core.client.ui;

/** Determinate progress indicator with optional smooth value transitions. */
public final class UiProgressBar extends UiNode {
    private float value;
    private UiTween transition;

    public UiProgressBar(float value) { this.value = clamp(value); }
    public UiProgressBar value(float next) {
        float target = clamp(next);
        // The tween is built on first use, starting at the current value with zero duration, so
        // the first change animates from whatever the constructor set.
        if (transition == null) transition = new UiTween(value, target, 0f, UiEasing.SMOOTHSTEP);
        UiMotionStyle style = UiMotionStyle.accessible();
        // A zero fade from the accessible motion style snaps the tween straight to the target
        // instead of animating.
        if (style.fadeSeconds() == 0f) transition.reset(target);
        else transition.retarget(target, style.fadeSeconds(), UiEasing.SMOOTHSTEP);
        this.value = target;
        return this;
    }
    public float value() { return value; }

    @Override protected void updateSelf(float deltaSeconds) {
        if (transition != null) transition.advance(deltaSeconds);
    }

    @Override protected void disposeSelf() {
        if (transition != null) transition.cancel();
    }

    @Override protected void renderSelf(UiRenderContext context) {
        context.fill(bounds(), context.theme().progressBackground());
        // Before any call to value() there is no tween, so the stored value is drawn directly.
        float progress = transition == null ? value : transition.value();
        context.fill(new UiRect(bounds().x(), bounds().y(), Math.round(bounds().width() * clamp(progress)), bounds().height()), context.theme().accent());
    }

    private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }
}
