/*
 * Holds the fixed 640×360 layout, the packed ARGB colors, and the shared background, panel and
 * meter drawing of the Improve screens. Callers compute a scale with fit() and draw through a
 * GachaScene.Canvas.
 */
package com.melvora.core.client.soul;

import com.melvora.core.client.ui.ChampionsPortalStyle;
import com.melvora.core.client.ui.GachaScene;

/** Layout facts shared by the Improve-to-Soul screens. */
final class SoulImproveView {
    static final int WIDTH = 640, HEIGHT = 360;
    static final int TEXT = -1774093, MUTED = -7561812, ACCENT = -7024670,
            GOLD = -2112113, WARNING = -1528692;
    private SoulImproveView() {}

    /** Largest scale that fits the 640×360 layout, capped at the preferred scale. */
    static double fit(int width, int height, double preferred) {
        // The 0.001 floor keeps the scale positive even for a zero-size window.
        double available = Math.max(0.001, Math.min(width / (double) WIDTH, height / (double) HEIGHT));
        // For 1280×720 the space allows 2.0, so a preferred 1.5 is used. A non-finite or
        // non-positive preference counts as 1.0.
        return Math.min(available, Double.isFinite(preferred) && preferred > 0.0 ? preferred : 1.0);
    }

    /**
     * Rows are 32 units apart from 128, so row 2 is at 192.
     */
    static int attributeY(int row) { return 128 + row * 32; }
    static double progress(double current, double maximum) {
        // The ratio is clamped to 0…1, and non-finite inputs or a maximum ≤ 0 give 0, e.g. 30/40
        // gives 0.75.
        return !Double.isFinite(current) || !Double.isFinite(maximum) || maximum <= 0.0 ? 0.0
                : Math.max(0.0, Math.min(1.0, current / maximum));
    }

    static void draw(GachaScene.Canvas g) {
        ChampionsPortalStyle.plate(g, 0, 0, WIDTH, HEIGHT, 10, -83226340);
        // The header plate is inset 2 units on each side, above a divider line at y 48 whose first
        // 62 units use the accent color.
        ChampionsPortalStyle.plate(g, 2, 2, WIDTH - 4, 47, 8, -15919325);
        GachaScene.rect(g, 16, 48, WIDTH - 32, 1, 625633401);
        GachaScene.rect(g, 16, 48, 62, 1, ACCENT);
        panel(g, 12, 94, 164, 240);
        panel(g, 184, 94, WIDTH - 196, 240);
    }

    static void panel(GachaScene.Canvas g, int x, int y, int w, int h) {
        ChampionsPortalStyle.panel(g, x, y, w, h, -15721689, ACCENT);
    }

    static void meter(GachaScene.Canvas g, int x, int y, int w, double value, double max) {
        GachaScene.rect(g, x, y, w, 2, -14470079);
        // The fill is drawn over the full-width track, so half progress covers the left half.
        GachaScene.rect(g, x, y, w * progress(value, max), 2, ACCENT);
    }
}
