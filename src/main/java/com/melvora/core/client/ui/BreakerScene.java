/*
 * Draws the breaker progression summary: the current card, the next card only when not successful,
 * and a note. On success, unless motion is reduced, a short row of accent dashes fades out.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.ProgressionModel;

final class BreakerScene {
    private BreakerScene() {
    }

    static void summary(GachaScene.Canvas c, PortalState s, ProgressionModel view, boolean reduced) {
        ProgressionScene.summaryCard(c, s, view.current(), "@progression_current", 96);
        if (!view.success()) {
            ProgressionScene.summaryCard(c, s, view.next(), "@progression_next", 270);
        }
        ProgressionScene.label(c, s, "@progression_breaker_note", 42, 446, 11, 246,
                s.model().theme().mutedText(), 4);
        if (view.success() && !reduced && s.eventAge < 1.2) {
            double fade = Math.max(0, 1 - s.eventAge / 1.2);
            // Fade scales alpha up to 110 of 255 while keeping the accent's RGB. At eventAge 0.6
            // the fade is 0.5, giving alpha 55 and dashes 7 px wide.
            int color = (int) (fade * 110) << 24 | (s.model().theme().accent() & 0x00ffffff);
            for (int i = 0; i < 8; i++) GachaScene.rect(c, 42 + i * 32, 258, 14 * fade, 2, color);
        }
    }
}
