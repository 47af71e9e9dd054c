/*
 * Draws a rounded, bordered background behind its children and sizes itself to the largest child
 * plus padding. Measure gives each child the panel's limits minus the padding, keeps the widest
 * and tallest result or declared minimum, then adds the padding back. Rendering uses a
 * portal-style pixel panel when the theme asks for one; otherwise it draws a rounded fill, an
 * optional border and an accent line.
 */
package com.melvora.core.client.ui;

import java.util.Map;

/** Rounded foundation panel. */
public class UiPanel extends UiNode {
    private int fill;
    private int border;
    private boolean accentLine;

    public UiPanel() { this(UiTheme.dark()); }
    /**
     * Fill, border and padding come from the theme at construction; changing the theme later does
     * not update them.
     */
    public UiPanel(UiTheme theme) { fill = theme.panel(); border = theme.border(); padding(theme.spacing()); }
    public UiPanel fill(int value) { fill = value; return this; }
    public UiPanel border(int value) { border = value; return this; }
    public UiPanel accentLine(boolean value) { accentLine = value; invalidate(); return this; }

    @Override public UiSize measure(UiConstraints constraints) {
        int childWidth = 0;
        int childHeight = 0;
        for (UiNode child : children()) {
            // Each child may shrink to zero and gets the space left after padding; for example,
            // max width 200 with padding 8 gives 184.
            UiSize size = child.measure(new UiConstraints(0,
                    Math.max(0, constraints.maxWidth() - padding() * 2),
                    0, Math.max(0, constraints.maxHeight() - padding() * 2)));
            childWidth = Math.max(childWidth, Math.max(child.minimumWidth(), size.width()));
            childHeight = Math.max(childHeight, Math.max(child.minimumHeight(), size.height()));
        }
        return new UiSize(constraints.clampWidth(Math.max(minimumWidth(), childWidth + padding() * 2)),
                constraints.clampHeight(Math.max(minimumHeight(), childHeight + padding() * 2)));
    }

    @Override protected void renderSelf(UiRenderContext context) {
        if (context.theme().portalSkin()) {
            GachaGuiCanvas pixels = new GachaGuiCanvas(context, Map.of(), "championscore:minimalistic");
            ChampionsPortalStyle.panel(pixels, bounds().x(), bounds().y(), bounds().width(), bounds().height(),
                    fill, context.theme().accent());
            return;
        }
        context.roundedFill(bounds(), fill, 4);
        // The border is drawn only when its top byte, the alpha, is nonzero.
        if ((border >>> 24) != 0) context.roundedBorder(bounds(), border, 4);
        if (accentLine && bounds().width() > 2) {
            // A one-pixel line inset by one pixel at the left, right and top, in the accent colour
            // at 0.7 alpha; it requires a width above 2 so the line is never empty.
            context.fill(new UiRect(bounds().x() + 1, bounds().y() + 1, bounds().width() - 2, 1),
                    UiTheme.withAlpha(context.theme().accent(), 0.7F));
        }
    }
}
