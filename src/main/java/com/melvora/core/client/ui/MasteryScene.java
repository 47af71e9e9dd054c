/*
 * Draws the mastery progression summary: a card for view.current(), one for view.next() unless
 * view.success() is true, and a muted mastery note beneath, all through ProgressionScene helpers.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.ProgressionModel;

final class MasteryScene {
    private MasteryScene() {
    }

    static void summary(GachaScene.Canvas c, PortalState s, ProgressionModel view) {
        ProgressionScene.summaryCard(c, s, view.current(), "@progression_current", 96);
        if (!view.success())
            ProgressionScene.summaryCard(c, s, view.next(), "@progression_next", 270);
        ProgressionScene.label(c, s, "@progression_mastery_note", 42, 446, 11, 246,
                s.model().theme().mutedText(), 4);
    }
}
