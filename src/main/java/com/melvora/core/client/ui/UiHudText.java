/*
 * Wraps a themed component to its width and draws at most maxLines lines of it. When the wrapped
 * text has more lines than that, the last shown line is rebuilt as plain text, rewrapped to leave
 * room for an ellipsis, and the ellipsis is drawn right after it.
 */
package com.melvora.core.client.ui;

import com.melvora.core.client.ChampionsPresentationTheme;

import net.minecraft.network.chat.Component;

/** Wrapped HUD text limited to a maximum line count, ending in an ellipsis when cut. */
public final class UiHudText extends UiNode {
    private Component value = Component.m_237119_();
    private int color = 0xFFFFFFFF;
    private int maxLines = 3;

    public UiHudText(Component value) {
        this.value = value == null ? Component.m_237119_() : value;
        minimumSize(40, 10);
    }

    public UiHudText value(Component next) {
        this.value = next == null ? Component.m_237119_() : next;
        invalidate();
        return this;
    }

    /**
     * Colour only affects drawing, so no layout invalidation is needed.
     */
    public UiHudText color(int next) { this.color = next; return this; }

    public UiHudText maxLines(int next) {
        // Clamped to 1 through 16, so 0 becomes 1 and 40 becomes 16.
        this.maxLines = Math.max(1, Math.min(16, next));
        invalidate();
        return this;
    }

    @Override
    protected void renderSelf(UiRenderContext context) {
        Component shown = ChampionsPresentationTheme.text(value);
        // Wrapping width is at least 1, so zero-width bounds still wrap.
        var lines = context.font().m_92923_(shown, Math.max(1, bounds().width()));
        int count = Math.min(maxLines, lines.size());
        for (int i = 0; i < count; i++) {
            var line = lines.get(i);
            // Only the last shown line, and only when lines were dropped, gets the ellipsis.
            if (i == count - 1 && lines.size() > count) {
                StringBuilder plain = new StringBuilder();
                // The line's code points are copied into a plain string, so its styling is not
                // kept; the theme is then applied anew.
                line.m_13731_((index, style, codePoint) -> { plain.appendCodePoint(codePoint); return true; });
                Component ellipsis = ChampionsPresentationTheme.text(Component.m_237113_("…"));
                // Room is the width left after the ellipsis: bounds 100 wide with a 6-wide
                // ellipsis leave 94.
                int room = Math.max(0, bounds().width() - context.font().m_92852_(ellipsis));
                var cut = context.font().m_92923_(ChampionsPresentationTheme.text(Component.m_237113_(plain.toString())), Math.max(1, room));
                if (!cut.isEmpty()) context.graphics().m_280648_(context.font(), cut.get(0),
                    bounds().x(), bounds().y() + i * context.font().f_92710_, color);
                // The ellipsis sits after the cut line's width, or at the left edge when nothing
                // fit.
                context.graphics().m_280430_(context.font(), ellipsis,
                    bounds().x() + (cut.isEmpty() ? 0 : context.font().m_92724_(cut.get(0))),
                    bounds().y() + i * context.font().f_92710_, color);
            } else context.graphics().m_280648_(context.font(), line, bounds().x(), bounds().y() + i * context.font().f_92710_, color);
        }
    }
}
