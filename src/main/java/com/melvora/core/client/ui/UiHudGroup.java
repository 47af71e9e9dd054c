/*
 * A column container with 3px gaps, 6px padding and a 120x20 minimum that paints a translucent
 * rounded panel; kind "boss_hud" swaps in a fixed border accent.
 */
package com.melvora.core.client.ui;

/** Compact HUD group container. */
public final class UiHudGroup extends UiColumn {
    private final String kind;

    public UiHudGroup(String kind) {
        this.kind = kind;
        gap(3);
        padding(6);
        minimumSize(120, 20);
    }

    @Override
    protected void renderSelf(UiRenderContext context) {
        int accent = "boss_hud".equals(kind) ? 0xFFD75CFF : context.theme().accent();
        context.roundedFill(bounds(), UiTheme.withAlpha(context.theme().panel(), 0.88F), 4);
        context.roundedBorder(bounds(), UiTheme.withAlpha(accent, 0.72F), 4);
    }
}
