/*
 * Wraps one child and shows a fading text bubble once that child has been hovered or focused for
 * the configured delay. updateSelf accumulates hover time and retargets a single fade tween
 * whenever the wanted visibility changes. renderSelf reads that tween, wraps the text to the
 * screen width, picks a side from Position and the free space, and clamps the bubble inside a 4 px
 * screen margin. updateHover copies the child's hover state onto the tooltip, so hover and focus
 * are both taken from the same child.
 */
package com.melvora.core.client.ui;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Delayed overlay tooltip shown for a wrapped child. */
public final class UiTooltip extends UiNode {
    public enum Position { AUTO, RIGHT, LEFT, ABOVE, BELOW }

    private final Component text;
    private float delaySeconds = 0.35f;
    private float hoverSeconds;
    private int maxWidth = 280;
    private int maxLines = 16;
    private Position position = Position.AUTO;
    private UiTween fade;
    private float fadeTarget;

    public UiTooltip(Component text, UiNode child) {
        this.text = text == null ? Component.m_237119_() : text;
        // The child sits at index 0; updateSelf and updateHover read its focus and hover from
        // there.
        add(child);
        visible(true);
        // Clipping is off so the bubble can draw outside the wrapped child's bounds.
        clip(false);
    }

    public UiTooltip delay(float seconds) {
        delaySeconds = Math.max(0f, Math.min(3.0f, seconds));
        return this;
    }

    public float delay() {
        return delaySeconds;
    }

    public UiTooltip maxWidth(int value) {
        this.maxWidth = Math.max(80, Math.min(1024, value));
        invalidate();
        return this;
    }

    public int maxWidth() {
        return maxWidth;
    }

    public UiTooltip maxLines(int value) {
        this.maxLines = Math.max(1, Math.min(128, value));
        invalidate();
        return this;
    }

    public UiTooltip position(Position position) {
        this.position = position == null ? Position.AUTO : position;
        invalidate();
        return this;
    }

    public float fadeProgress() {
        return fade == null ? 0f : fade.value();
    }

    @Override
    protected void updateSelf(float deltaSeconds) {
        if (fade == null) fade = new UiTween(0f, 0f, 0f, UiEasing.CUBIC_OUT);
        boolean active = hovered() || (!children().isEmpty() && children().get(0).focused());
        if (active) {
            // Capped at the delay, so with a 0.35 s delay and 0.2 s frames the count goes 0.2,
            // then 0.35 and stays there, turning the target on at the second frame.
            hoverSeconds = Math.min(delaySeconds, hoverSeconds + Math.max(0f, deltaSeconds));
        } else {
            hoverSeconds = 0f;
        }
        float target = active && hoverSeconds >= delaySeconds ? 1f : 0f;
        // Retargeting only on a change keeps a running fade from restarting every frame; a zero
        // fade time jumps straight to the target.
        if (target != fadeTarget) {
            fadeTarget = target;
            UiMotionStyle motion = UiMotionStyle.accessible();
            if (motion.fadeSeconds() == 0f) fade.reset(target);
            else fade.retarget(target, motion.fadeSeconds(), UiEasing.CUBIC_OUT);
        }
        fade.advance(deltaSeconds);
    }

    @Override
    protected void renderSelf(UiRenderContext context) {
        float alpha = fadeProgress();
        if (alpha <= 0.001f) return;
        int gw = Math.max(1, context.graphics().m_280182_());
        int gh = Math.max(1, context.graphics().m_280206_());
        // With a 200 px wide screen and the default 280, the bubble is limited to 192 px and text
        // wraps at 184, leaving 4 px of padding on each side.
        int resolvedMaxWidth = Math.max(1, Math.min(maxWidth, gw - 8));
        List<FormattedCharSequence> lines = context.font().m_92923_(text, Math.max(1, resolvedMaxWidth - 8));
        int visibleLines = Math.min(maxLines, lines.size());
        int contentWidth = 8;
        for (int i = 0; i < visibleLines; i++) {
            contentWidth = Math.max(contentWidth, context.font().m_92724_(lines.get(i)) + 8);
        }
        int width = Math.min(contentWidth, resolvedMaxWidth);
        // 9 is the font line height
        int height = Math.max(16, visibleLines * 9 + 8);
        int rightX = bounds().right() + 4;
        int leftX = bounds().x() - width - 4;
        int x;
        // AUTO flips to the left only when the right side would cross the screen margin and the
        // left side still fits; ABOVE is the one value that centers horizontally.
        if (position == Position.LEFT || (position == Position.AUTO && rightX + width > gw - 4 && leftX >= 4)) {
            x = leftX;
        } else if (position == Position.RIGHT || position == Position.AUTO || position == Position.BELOW) {
            x = rightX;
        } else {
            x = bounds().x() + (bounds().width() - width) / 2;
        }
        x = Math.max(4, Math.min(gw - width - 4, x));
        int belowY = bounds().bottom() + 4;
        int aboveY = bounds().y() - height - 4;
        int y;
        if (position == Position.ABOVE || (position == Position.AUTO && belowY + height > gh - 4 && aboveY >= 4)) {
            y = aboveY;
        } else if (position == Position.BELOW || position == Position.AUTO || position == Position.RIGHT || position == Position.LEFT) {
            y = belowY;
        } else {
            y = bounds().y() + (bounds().height() - height) / 2;
        }
        y = Math.max(4, Math.min(gh - height - 4, y));
        // Lifts the bubble by up to 3 px while it fades, for example round(1.5) = 2 px at alpha
        // 0.5.
        y -= Math.round((1f - alpha) * 3f);

        UiRect bubble = new UiRect(x, y, width, height);
        context.fill(bubble, UiTheme.withAlpha(context.theme().panelRaised(), alpha));
        context.border(bubble, UiTheme.withAlpha(context.theme().border(), alpha));
        for (int i = 0; i < visibleLines; i++) {
            context.graphics().m_280648_(context.font(), lines.get(i), x + 4, bubble.y() + 4 + i * 9,
                    FadeAlpha.text(context.theme().text(), alpha));
        }
    }

    @Override
    protected void disposeSelf() {
        if (fade != null) fade.cancel();
    }

    @Override
    public void updateHover(double mouseX, double mouseY) {
        super.updateHover(mouseX, mouseY);
        if (!children().isEmpty()) hovered(children().get(0).hovered());
    }
}
