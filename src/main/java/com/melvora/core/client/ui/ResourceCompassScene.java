/*
 * Paints the resource HUD from its model in two shapes: draw() lays out cells where the model
 * places them, while drawDock() splits a single strip evenly among the resources. Each resource
 * gets an inset icon, a right-aligned value shrunk to fit its cell, and an accent underline that
 * pulses while its id is in the changed set.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.hud.ResourceCompassModel;

import java.util.Set;

final class ResourceCompassScene {
    private ResourceCompassScene() { }

    static void draw(GachaScene.Canvas c, ResourceCompassModel m, String language, Set<String> changed, double pulse) {
        boolean cards = m.layout() == ResourceCompassModel.Layout.CARDS;
        for (int i = 0; i < m.resources().size(); i++) {
            ResourceCompassModel.Resource r = m.resources().get(i);
            int x = m.cellX(i), y = m.cellY(i), w = m.cellWidth(), h = m.rowHeight();
            // Cards give every resource its own panel in its accent. Otherwise one panel in the
            // model accent starts each row and spans the cells left in it, so 3 columns and 7
            // resources make the last row one cell wide.
            if (cards) {
                CompactHudStyle.panel(c, x, y, w, h, 0xF00B1520, m.plateStyle(), r.accent());
            } else if (i % m.columns() == 0) {
                int count = Math.min(m.columns(), m.resources().size() - i);
                CompactHudStyle.panel(c, x, y, count * w, h, 0xF00B1520, m.plateStyle(), m.accent());
            }
            if (!cards && i % m.columns() > 0) GachaScene.rect(c, x, y + 8, 1, h - 16, 0x254D6578);
            double iconY = y + (h - 18) / 2d;
            CompactHudStyle.inset(c, x + 5, (int) iconY, 18, 18, alpha(r.accent(), 26), m.plateStyle());
            c.icon(r.icon(), x + 7, iconY + 2d, 14d);
            GachaScene.rect(c, x + 11, y + h - 2, 6, 1, alpha(r.accent(), 140));
            int available = w - 35;
            double natural = c.textWidth(r.value(), 10d);
            // Shrinks the value in proportion to fit, but not below 8: a natural width of 60
            // against 45 available gives 7.5, raised to 8.
            double s = natural > available ? Math.max(8d, 10d * available / natural) : 10d;
            double width = Math.min(available, c.textWidth(r.value(), s));
            c.text(r.value(), x + w - 8 - width, y + (m.labels() ? 6d : (h - s) / 2d), s, r.color(), false, available);
            if (m.labels())
                c.text(m.media().text(r.label(), language), x + 28, y + 21d, 7d, 0xFF9DADBB, false,
                        available);
            // The pulse is capped at 1, so the underline reaches at most alpha 190.
            if (changed.contains(r.id()) && pulse > 0d) {
                double a = Math.min(1d, pulse);
                GachaScene.rect(c, x + 28, y + h - 3, w - 36, 1, alpha(r.accent(), (int) (a * 190)));
            }
        }
    }

    static void drawDock(GachaScene.Canvas c, ResourceCompassModel m, int w, int h, Set<String> changed, double pulse) {
        int n = m.resources().size();
        if (n == 0 || w <= 0 || h <= 0) return;
        // Cell edges are rounded from fractional positions so the widths sum exactly to w: w 100
        // over 3 resources gives widths 33, 34, 33.
        double cell = (double) w / n;
        // The icon follows the strip height minus 4, kept within 8..14.
        int icon = Math.max(8, Math.min(14, h - 4));
        for (int i = 0; i < n; i++) {
            ResourceCompassModel.Resource r = m.resources().get(i);
            int x = (int) Math.round(i * cell);
            int cw = (int) Math.round((i + 1) * cell) - x;
            if (i > 0) GachaScene.rect(c, x, 3, 1, h - 6, 0x354D6578);
            double iy = (h - icon) / 2d;
            CompactHudStyle.inset(c, x + 3, (int) iy - 1, icon + 2, icon + 2, alpha(r.accent(), 26), m.plateStyle());
            c.icon(r.icon(), x + 4, iy, icon);
            int available = Math.max(8, cw - icon - 11);
            double natural = c.textWidth(r.value(), 9d);
            double s = natural > available ? Math.max(6d, 9d * available / natural) : 9d;
            double vw = Math.min(available, c.textWidth(r.value(), s));
            c.text(r.value(), x + cw - 5 - vw, (h - s) / 2d, s, r.color(), false, available);
            if (changed.contains(r.id()) && pulse > 0d)
                GachaScene.rect(c, x + icon + 6, h - 2, cw - icon - 10, 1, alpha(r.accent(),
                        (int) (Math.min(1d, pulse) * 190)));
        }
    }

    private static int alpha(int color, int opacity) {
        // Replaces the alpha byte: alpha(0xFF3366CC, 26) gives 0x1A3366CC.
        return (opacity << 24) | (color & 0xFFFFFF);
    }
}
