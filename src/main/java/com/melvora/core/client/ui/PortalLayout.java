/*
 * Computes the hit box for an entry card in a two-column grid.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalModel;

/** Fixed card geometry for portal entries. */
public final class PortalLayout {
    private PortalLayout() {
    }

    public static PortalScene.Hit card(PortalModel.Entry entry, int index) {
        return card(entry, index, false);
    }

    /**
     * Even indices sit at x 242 and odd ones at 590. Rows step 94 (85 tall), or 72 (66 tall) when
     * compact; for example, index 3 gives x 590, y 240.
     */
    public static PortalScene.Hit card(PortalModel.Entry entry, int index, boolean compact) {
        if (compact) {
            return new PortalScene.Hit("entry:" + entry.id(), entry.title(), 242 + (index % 2) * 348,
                    146 + (index / 2) * 72, 338, 66, true);
        }
        return new PortalScene.Hit("entry:" + entry.id(), entry.title(), 242 + (index % 2) * 348,
                146 + (index / 2) * 94, 338, 85, true);
    }
}
