/*
 * Paints the tab list's chrome onto a canvas using a layout's measurements. `frame` draws the
 * outer panel, its accent lines, the heading and a key badge, and `row` draws one entry's backing
 * plate.
 */
package com.melvora.core.client.ui;

import com.melvora.core.client.hud.TabListLayout;

public final class TabListScene {
    private TabListScene() {}

    public static void frame(GachaScene.Canvas c, TabListLayout l) {
        // The shadow plate sits 2 pixels lower and is drawn first, so the body plate covers it
        // except along the bottom edge.
        ChampionsPortalStyle.plate(c, 0, 2, l.width(), l.height(), 7, 0x35000000);
        ChampionsPortalStyle.plate(c, 0, 0, l.width(), l.height(), 7, 0xEE0C1823);
        GachaScene.rect(c, 8, 0, 30, 1, 0xC899DDCC);
        GachaScene.rect(c, 41, 0, l.width() - 51, 1, 0x283D606B);
        GachaScene.rect(c, 0, 11, 1, 20, 0x536B9DA4);
        GachaScene.rect(c, l.width() - 1, l.height() - 29, 1, 18, 0x405D8792);
        GachaScene.rect(c, l.width() - 34, l.height() - 1, 23, 1, 0x5B6FA1AA);
        c.text("CHAMPIONS", 12, 10, 7, 0xFF8198A8, false, l.width() - 52);
        ChampionsPortalStyle.plate(c, l.width() - 34, 7, 22, 13, 2, 0xFF1C303C);
        c.text("TAB", l.width() - 29, 10, 7, 0xFF97CABC, false, 17);
        // Dividers appear only when the header or footer has height; the header line sits 8 pixels
        // above the body.
        if (l.headerHeight() > 0) GachaScene.rect(c, 12, l.bodyY() - 8, l.width() - 24, 1, 0x49324754);
        if (l.footerHeight() > 0) GachaScene.rect(c, 12, l.footerY(), l.width() - 24, 1, 0x49324754);
    }

    public static void row(GachaScene.Canvas c, TabListLayout l, int index, boolean self) {
        // Three pixels of each row height stay unfilled, so a rowHeight of 20 gives a 17-pixel
        // plate.
        int x = l.rowX(index), y = l.rowY(index), w = l.columnWidth(), h = l.rowHeight() - 3;
        ChampionsPortalStyle.plate(c, x, y, w, h, 3, self ? 0xDB203A43 : 0xC3142633);
        if (self) GachaScene.rect(c, x, y + 5, 1, h - 10, 0xCF91D9C1);
        // Centers the 12-pixel icon slot vertically: with h 17, (17 - 12) / 2 is 2 by integer
        // division.
        ChampionsPortalStyle.plate(c, x + 5, y + (h - 12) / 2, 12, 12, 2, 0xD52B424D);
    }
}
