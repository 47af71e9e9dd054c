/*
 * Draws one notice card in a fixed 262×57 space: faded in by age and out by remaining time,
 * dropped a few pixels into place, with an accent bar, an icon or fallback glyph, a title, up to
 * two body lines and a shrinking timer line.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.hud.ScreenNotice;

import java.util.List;

final class ScreenNoticeScene {
    static final int WIDTH = 262, HEIGHT = 57;
    private ScreenNoticeScene() {}

    static void draw(GachaScene.Canvas canvas, ScreenNotice n, String language, double age, double remaining, boolean reduced) {
        // Opacity is the product of a 0.16 s fade-in and a 0.3 s fade-out, e.g. age 0.08 s with
        // plenty of time left gives 0.5.
        double in = Math.max(0, Math.min(1, age / .16)), out = Math.max(0, Math.min(1, remaining / .30));
        var c = new OpacityCanvas(canvas, in * out);
        double t = Math.min(1, Math.max(0, age / .24));
        // Vertical offset is -5 × (1 - t)³ over 0.24 s, e.g. t = 0.5 gives -0.625 px; reduced
        // motion leaves the card still.
        c.pushTransform(0, reduced ? 0 : -5 * Math.pow(1 - t, 3), 0, 1);
        ChampionsPortalStyle.plate(c, 0, 0, WIDTH, HEIGHT, 5, 0xEB0C1924);
        GachaScene.rect(c, 5, 0, 252, 1, 0x604E737F);
        GachaScene.rect(c, 0, 7, 2, 43, n.accent());
        if (!n.icon().isBlank()) c.texture(n.icon(), 11, 16, 20, 20, 0xFFFFFFFF);
        else {
            ChampionsPortalStyle.plate(c, 12, 17, 18, 18, 3, 0xFF223A46);
            GachaScene.rect(c, 20, 21, 2, 6, n.accent()); GachaScene.rect(c, 20, 29, 2, 2, n.accent());
        }
        c.text(n.media().text(n.title(), language), 41, 9, 11, n.accent(), false, WIDTH - 52);
        var lines = c.lines(n.media().text(n.body(), language), 9, WIDTH - 52);
        for (int i = 0; i < Math.min(2, lines.size()); i++) c.text(lines.get(i), 41, 26 + i * 12, 9, 0xFFD1DFE7, false, WIDTH - 52);
        // The timer bar shrinks with remaining / seconds, e.g. 3 s left of 6 gives 124 px of 248.
        GachaScene.rect(c, 7, 56, 248 * Math.max(0, Math.min(1, remaining / n.seconds())), 1, PortalScene.alpha(n.accent(), .60));
        c.popTransform();
    }
}
