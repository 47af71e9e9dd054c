/*
 * Lays out and draws portal entries as small cards in a six-column grid, with card supplying the
 * boxes shared by hit testing and drawing.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

final class ServicePortalScene {
    static PortalScene.Hit card(final PortalModel m, final PortalModel.Entry e, final int i) {
        // Column is i % 6 and row is i / 6, e.g. i = 7 gives x = 242 + 115 = 357, y = 146 + 94 =
        // 240, in a 105×85 box.
        return new PortalScene.Hit("entry:" + e.id(), e.title(), 242 + i % 6 * 115, 146 + i / 6 * 94, 105, 85, true);
    }

    static void backpackCard(final GachaScene.Canvas c, final PortalState s, final PortalModel.Entry e, final int i) {
        final GachaTheme t = s.model().theme();
        final var b = card(s.model(), e, i);
        PortalScene.panel(c, b.x(), b.y(), b.w(), b.h(), 0xEE101D28, t.secondary());
        // An item takes precedence over an icon texture; with neither, the card has no image.
        if (!e.item().isEmpty()) c.item(e.item(), b.x() + 36, b.y() + 7, 32);
        else if (!e.icon().isEmpty()) c.texture(e.icon(), b.x() + 36, b.y() + 7, 32, 32, 0xFFFFFFFF);
        PortalScene.centeredLabel(c, e.title(), b.x() + 5, b.y() + 42, b.w() - 10, 22, 9, 2, t.text());
        // The badge is centred under the two-line title, in the theme accent.
        c.text(e.badge(), b.x() + b.w() / 2.0, b.y() + 69, 9, t.accent(), true, b.w() - 10);
    }
}
