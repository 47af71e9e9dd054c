/*
 * A transient panel that slides in on a tween, counts its own age while showing, dismisses itself
 * once that age reaches the duration, and hides after the exit tween has fallen back to zero. show
 * and dismiss only flip the showing flag and retarget the shared transition tween; updateSelf
 * drives time and visibility, and renderSelf turns the tween value into both a downward offset and
 * an alpha.
 */
package com.melvora.core.client.ui;

import net.minecraft.network.chat.Component;

/** A tiny transient message that enters, persists briefly, and leaves. */
public final class UiToast extends UiPanel {
    private final Component message;
    private boolean showing = true;
    private float age;
    private float durationSeconds = 3.0f;
    private UiTween transition;

    public UiToast(Component message, UiTheme theme) {
        super(theme);
        this.message = message == null ? Component.m_237119_() : message;
        accentLine(true);
        // Starting from 0 toward 1 lets a freshly built toast slide in without calling show, since
        // showing already starts true.
        transition = new UiTween(0, 1, UiMotionStyle.accessible().slideSeconds(), UiEasing.CUBIC_OUT);
    }

    public UiToast duration(float seconds) {
        // Clamped to 0.1 to 30 seconds, so duration(0) gives 0.1 and duration(60) gives 30.
        durationSeconds = Math.max(0.1f, Math.min(30.0f, seconds));
        return this;
    }

    public UiToast show() {
        showing = true;
        age = 0;
        visible(true);
        ensureTransition();
        transition.retarget(1, UiMotionStyle.accessible().slideSeconds(), UiEasing.CUBIC_OUT);
        return this;
    }

    public UiToast dismiss() {
        showing = false;
        ensureTransition();
        transition.retarget(0, UiMotionStyle.accessible().slideSeconds(), UiEasing.CUBIC_IN);
        return this;
    }

    public boolean showing() { return showing; }
    public boolean expired() { return !showing && transition != null && transition.complete(); }

    @Override
    protected void updateSelf(float deltaSeconds) {
        ensureTransition();
        if (showing) {
            age += Math.max(0, deltaSeconds);
            // dismiss sets showing to false, so this fires once per show.
            if (age >= durationSeconds) dismiss();
        }
        transition.advance(deltaSeconds);
        if (!showing && transition.complete() && transition.value() <= 0.001f) {
            visible(false);
        }
    }

    @Override
    protected void disposeSelf() {
        if (transition != null) transition.cancel();
    }

    @Override
    protected void renderSelf(UiRenderContext context) {
        float progress = transition == null ? 1.0f : transition.value();
        if (progress <= 0.001f) return;
        // Slides the box down as progress drops: progress 0.5 gives round(4.0) = 4 px, progress 1
        // gives 0 px, and the largest shift is 8 px.
        int offset = Math.round((1.0f - progress) * 8.0f);
        UiRect box = bounds();
        UiRect shifted = new UiRect(box.x(), box.y() + offset, box.width(), box.height());

        context.fill(shifted, UiTheme.withAlpha(context.theme().panelRaised(), progress));
        context.border(shifted, UiTheme.withAlpha(context.theme().border(), progress));
        context.fill(new UiRect(shifted.x() + 1, shifted.y() + 1, Math.max(0, shifted.width() - 2), 1),
                UiTheme.withAlpha(context.theme().accent(), progress * 0.70f));
        context.text(message, shifted.x() + padding(), shifted.y() + padding(), FadeAlpha.text(context.theme().text(), progress));
    }

    private void ensureTransition() {
        if (transition == null) {
            transition = new UiTween(0, 1, UiMotionStyle.accessible().slideSeconds(), UiEasing.CUBIC_OUT);
        }
    }
}
