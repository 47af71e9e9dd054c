package com.melvora.core.client.ui;

import java.util.Objects;

/** Tracks a fading presence value; a hidden node is gone once its fade-out has completed. */
public final class UiPresence {
    private final UiTween tween = new UiTween(0.0f, 0.0f, 0.0f, UiEasing.CUBIC_OUT);
    private Object key;
    private boolean shown;

    /** Returns the advanced opacity. A changed key while visible replays the fade-in from 0.85. */
    public float advance(Object nextKey, boolean visible, float delta) {
        // Reduced motion snaps straight to 0 or 1 with no animation.
        if (UiMotionStyle.reducedMotion()) {
            key = nextKey;
            shown = visible;
            tween.reset(visible ? 1.0f : 0.0f);
        } else if (shown != visible) {
            shown = visible;
            key = nextKey;
            // Showing uses the slide duration and hiding the fade duration.
            tween.retarget(
                    visible ? 1.0f : 0.0f,
                    visible
                            ? UiMotionStyle.accessible().slideSeconds()
                            : UiMotionStyle.accessible().fadeSeconds(),
                    UiEasing.CUBIC_OUT);
        } else if (visible && !Objects.equals(key, nextKey)) {
            key = nextKey;
            // Starting from 0.85 instead of 0 gives a short pulse without the node flickering out.
            tween.reset(0.85f)
                    .retarget(1.0f, UiMotionStyle.accessible().fadeSeconds(), UiEasing.CUBIC_OUT);
        }
        return tween.advance(delta);
    }

    /**
     * True only after a hide has fully faded; a node never shown counts as gone once its tween is
     * complete.
     */
    public boolean gone() {
        return !shown && tween.complete();
    }
}
