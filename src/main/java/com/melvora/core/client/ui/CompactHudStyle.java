/*
 * Draws HUD card surfaces out of rectangles and triangle fans. A panel is three layers: a shadow
 * shifted 2 px down, a border, and the fill inset by 1 px. The CHAMPIONS style builds these layers
 * with `ChampionsPortalStyle` plates plus accent hairlines. Any other style uses `rounded`, whose
 * corners come from the shared arc tables filled once in the static block.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.hud.HudPlateStyle;

/** Small vector surfaces for HUD cards; smooth corners without glyphs. */
final class CompactHudStyle {
    /**
     * Holds 17 unit-circle points spaced π/8 apart. The 17th point (index 16, angle 2π) closes the
     * last corner, because `rounded` reads index step+1.
     */
    private static final double[] ARC_X = new double[17];
    private static final double[] ARC_Y = new double[17];

    static {
        for (int i = 0; i < ARC_X.length; i++) {
            ARC_X[i] = Math.cos(i * Math.PI / 8.0);
            ARC_Y[i] = Math.sin(i * Math.PI / 8.0);
        }
    }

    private CompactHudStyle() {
    }

    /**
     * Uses the CHAMPIONS style with the default accent colour.
     */
    static void panel(GachaScene.Canvas c, int x, int y, int w, int h, int fill) {
        panel(c, x, y, w, h, fill, HudPlateStyle.CHAMPIONS, 0xFF88D5BC);
    }

    static void panel(GachaScene.Canvas c, int x, int y, int w, int h, int fill,
                      HudPlateStyle style, int accent) {
        // Returns once the plates are drawn, so the rounded layers below are never stacked on top.
        if (style == HudPlateStyle.CHAMPIONS) {
            ChampionsPortalStyle.plate(c, x, y + 2, w, h, 4, 0x30000000);
            ChampionsPortalStyle.plate(c, x, y, w, h, 4, 0x60425B68);
            ChampionsPortalStyle.plate(c, x + 1, y + 1, w - 2, h - 2, 3, fill);
            // Thin accent hairlines along the top and left edges.
            GachaScene.rect(c, x + 6, y, Math.min(24, w - 12), 1, 0x60000000 | (accent & 0x00FFFFFF));
            // The left hairline uses alpha 0x30, fainter than the top's 0x60. Masking with
            // 0x00FFFFFF discards the accent's own alpha byte.
            GachaScene.rect(c, x, y + 7, 1, Math.min(10, h - 14), 0x30000000 | (accent & 0x00FFFFFF));
            return;
        }
        rounded(c, x, y + 2, w, h, 5, 0x30000000);
        rounded(c, x, y, w, h, 5, 0x98556D82);
        rounded(c, x + 1, y + 1, w - 2, h - 2, 4, fill);
        GachaScene.rect(c, x + 6, y + 1, w - 12, 1, 0x164F718B);
    }

    static void inset(GachaScene.Canvas c, int x, int y, int w, int h, int color,
                      HudPlateStyle style) {
        if (style == HudPlateStyle.CHAMPIONS) {
            ChampionsPortalStyle.plate(c, x, y, w, h, 3, color);
        } else {
            rounded(c, x, y, w, h, 4, color);
        }
    }

    /**
     * Fills a full-height centre column and two side strips that stop short of the corners. It
     * then adds four quarter circles of four triangles each. With y pointing down, corners 0 to 3
     * are bottom-right, bottom-left, top-left and top-right. For w = 20 and radius 5, the centre
     * column spans x+5 to x+15.
     */
    static void rounded(GachaScene.Canvas c, double x, double y, double w, double h, double radius, int color) {
        GachaScene.rect(c, x + radius, y, w - 2.0 * radius, h, color);
        GachaScene.rect(c, x, y + radius, radius, h - 2.0 * radius, color);
        GachaScene.rect(c, x + w - radius, y + radius, radius, h - 2.0 * radius, color);
        for (int corner = 0; corner < 4; corner++) {
            double cx = corner == 0 || corner == 3 ? x + w - radius : x + radius;
            double cy = corner < 2 ? y + h - radius : y + radius;
            // Corner k uses arc steps 4k to 4k+3, so each corner sweeps exactly a quarter turn.
            for (int step = corner * 4; step < corner * 4 + 4; step++) {
                c.triangle(cx, cy, color,
                        cx + radius * ARC_X[step], cy + radius * ARC_Y[step], color,
                        cx + radius * ARC_X[step + 1], cy + radius * ARC_Y[step + 1], color);
            }
        }
    }
}
