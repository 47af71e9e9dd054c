/*
 * Drives a horizontal or vertical bar toward a target clamped to 0–1: setters and an optional
 * deadline set the target, updateSelf eases a displayed value and a lagging ghost value toward it
 * each frame, and renderSelf paints the background, ghost, fill and labels from those values. When
 * the value drops, the ghost holds the old level and only starts shrinking after a short delay,
 * which leaves a trailing segment. Indeterminate mode ignores the value and slides a fixed-size
 * segment along the bar using the clock.
 */
package com.melvora.core.client.ui;

import net.minecraft.network.chat.Component;

/** Progress bar with a trailing ghost segment, an optional indeterminate mode and an optional deadline-driven value. */
public final class UiAdvancedProgressBar extends UiNode {
    private float target;
    private float displayed;
    private float ghost;
    private boolean ghostEnabled;
    private boolean countdown;
    private boolean indeterminate;
    private boolean vertical;
    private long deadlineMillis;
    private long durationMillis;
    private int fillColor = 0xFF5D9CFF;
    private int backgroundColor = 0x99121A2A;
    private int ghostColor = 0x99FFFFFF;
    private long ghostChangedAt;
    private String currentText = "";
    private String maximumText = "";
    private String title = "";

    public UiAdvancedProgressBar(float initialValue) { float clamped = clamp(initialValue); target = clamped; displayed = clamped; ghost = clamped; minimumSize(80, 8); }
    /**
     * A rise moves the ghost straight to the new value, so nothing trails behind it; a drop keeps
     * the ghost at the higher of its own level and the displayed level, and records the time that
     * updateSelf uses to delay the ghost's decay.
     */
    public UiAdvancedProgressBar value(float value) { float next = clamp(value); if (next > target) ghost = next; else if (next < target) { ghost = Math.max(ghost, displayed); ghostChangedAt = System.nanoTime(); } target = next; return this; }
    public UiAdvancedProgressBar ghost(boolean enabled) { this.ghostEnabled = enabled; return this; }
    public UiAdvancedProgressBar vertical(boolean enabled) { this.vertical = enabled; return this; }
    public UiAdvancedProgressBar indeterminate(boolean enabled) { this.indeterminate = enabled; return this; }

    public UiAdvancedProgressBar colors(int fill, int background, int ghost) { this.fillColor = fill; this.backgroundColor = background; this.ghostColor = ghost; return this; }
    /**
     * The duration is forced to at least 1 ms, so the fraction in updateSelf never divides by
     * zero.
     */
    public UiAdvancedProgressBar deadline(long deadlineMillis, long durationMillis, boolean countDown) { this.deadlineMillis = deadlineMillis; this.durationMillis = Math.max(1L, durationMillis); this.countdown = countDown; return this; }
    public UiAdvancedProgressBar sample(String current, String maximum, String title) { this.currentText = current == null ? "" : current; this.maximumText = maximum == null ? "" : maximum; this.title = title == null ? "" : title; minimumSize(80, this.title.isBlank() ? 10 : 18); return this; }
    public float displayed() { return displayed; }
    public float ghost() { return ghost; }

    @Override protected void updateSelf(float deltaSeconds) {
        // A positive deadline overwrites the target every frame, so values passed to value() do
        // not last. Example: a 10000 ms duration with 2500 ms left gives 0.25, shown as 0.25 when
        // counting down and 0.75 otherwise.
        if (deadlineMillis > 0L) {
            float fraction = clamp((deadlineMillis - System.currentTimeMillis()) / (float) durationMillis);
            target = countdown ? fraction : 1.0F - fraction;
        }
        if (UiMotionStyle.reducedMotion()) { ghost = target; displayed = target; return; }
        // The step is capped at 0.1 s so a long frame gap cannot jump too far; 1 - exp(-12·dt)
        // gives easing that does not depend on frame rate, closing about 45% of the gap when dt is
        // 0.05.
        float dt = Math.max(0.0F, Math.min(0.1F, deltaSeconds));
        displayed += (target - displayed) * (1.0F - (float) Math.exp(-12.0F * dt));
        // The ghost waits 160 ms after the last drop, then follows the displayed value at the
        // slower rate of 5.
        if (target > ghost) { ghost = target; }
        else if (System.nanoTime() - ghostChangedAt >= 160_000_000L)
            ghost += (displayed - ghost) * (1.0F - (float) Math.exp(-5.0F * dt));
        // Snapping to the target ends the endless approach once the gap is under 0.0005.
        if (Math.abs(displayed - target) < 0.0005F) displayed = target;
        if (Math.abs(ghost - displayed) < 0.0005F) ghost = displayed;
    }

    @Override protected void renderSelf(UiRenderContext context) {
        context.roundedFill(bounds(), backgroundColor, 3);
        // The indeterminate phase comes from the clock and repeats every 1/0.7 s, about 1.43 s.
        float shown = indeterminate ? (float) ((System.nanoTime() / 1_000_000_000.0 * 0.7) % 1.0) : displayed;
        // The ghost is painted first, so the fill covers the part below the displayed value.
        if (ghostEnabled && ghost > displayed) draw(context, ghost, ghostColor);
        if (indeterminate) {
            int segment = vertical ? Math.max(2, bounds().height() / 3) : Math.max(4, bounds().width() / 3);
            if (vertical) {
                int top = bounds().bottom() - Math.round((bounds().height() + segment) * shown);
                context.roundedFill(new UiRect(bounds().x(), top, bounds().width(), segment), fillColor, 3);
            } else {
                // The segment travels from fully left of the bar (shown 0 gives x - segment) to
                // just past its right edge; with width 90 and segment 30, shown 0.5 places it at x
                // + 30.
                int left = bounds().x() + Math.round((bounds().width() + segment) * shown) - segment;
                context.roundedFill(new UiRect(left, bounds().y(), segment, bounds().height()), fillColor, 3);
            }
        } else {
            draw(context, displayed, fillColor);
        }
        if (!title.isBlank()) context.text(Component.m_237113_(title), bounds().x() + 3, bounds().y() + 2, context.theme().text());
        if (!currentText.isBlank() && !maximumText.isBlank()) {
            String label = currentText + " / " + maximumText;
            context.centered(Component.m_237113_(label), bounds().x() + bounds().width() / 2,
                bounds().y() + Math.max(1, (bounds().height() - context.font().f_92710_) / 2), context.theme().text());
        }
    }

    private void draw(UiRenderContext context, float value, int color) {
        if (vertical) {
            // Vertical bars grow upward from the bottom edge.
            int height = Math.round(bounds().height() * clamp(value));
            context.roundedFill(new UiRect(bounds().x(), bounds().bottom() - height, bounds().width(), height), color, 3);
        } else {
            context.roundedFill(new UiRect(bounds().x(), bounds().y(), Math.round(bounds().width() * clamp(value)), bounds().height()), color, 3);
        }
    }

    /**
     * NaN and infinite values become 0 instead of reaching sizes.
     */
    private static float clamp(float value) { return Float.isFinite(value) ? Math.max(0.0F, Math.min(1.0F, value)) : 0.0F; }
}
