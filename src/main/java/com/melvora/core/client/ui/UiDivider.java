/*
 * Draws a one-pixel line in the theme border color across the vertical middle of its bounds.
 */
package com.melvora.core.client.ui;

/** One-pixel separator. */
public final class UiDivider extends UiNode {
    @Override protected void renderSelf(UiRenderContext context) {
        context.fill(new UiRect(bounds().x(), bounds().y() + bounds().height() / 2, bounds().width(), 1), context.theme().border());
    }
}
