/*
 * Opens a screen through an external API found by reflection once, at class load.
 */
package com.melvora.core.client.ui;

import java.lang.reflect.Method;
import java.util.Set;

final class TutorialNativeBridge {
    private static final Method OPEN;
    static {
        Method method = null;
        try {
            method = Class.forName("com.dragonminez.champions.api.client.ChampionsScreenApi")
                    .getMethod("open", String.class);
        } catch (ReflectiveOperationException ignored) {
            // OPEN stays null when the screen API is unavailable.
        }
        OPEN = method;
    }

    /**
     * Only four action ids are accepted; any other returns false.
     */
    static boolean open(String action) {
        if (OPEN == null || !Set.of("dmz.attributes", "dmz.attributes10",
                "dmz.sagas", "dmz.ultimates").contains(action)) return false;
        // `substring(4)` drops the "dmz." prefix, and only a returned `Boolean.TRUE` counts as
        // opened.
        try { return Boolean.TRUE.equals(OPEN.invoke(null, action.substring(4))); }
        catch (ReflectiveOperationException ignored) { return false; }
    }
}
