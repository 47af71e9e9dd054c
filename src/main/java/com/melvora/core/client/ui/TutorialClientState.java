package com.melvora.core.client.ui;

import com.melvora.core.api.tutorial.TutorialViewModel;

import java.lang.reflect.Method;

/**
 * Client copy of the tutorial tracker bound by {@link TutorialCoach}. Each published tracker is
 * offered to the companion screen API (reached by reflection, like {@link TutorialNativeBridge});
 * when that API draws it itself, the tracker is shown externally and the Core HUD node stays hidden.
 */
public final class TutorialClientState {
    private static final Method TRACKER;
    static {
        Method method = null;
        try {
            method = Class.forName("com.dragonminez.champions.api.client.ChampionsScreenApi")
                    .getMethod("tutorialTracker", Object.class);
        } catch (ReflectiveOperationException ignored) {
            // TRACKER stays null when the screen API is unavailable; the Core node draws the tracker.
        }
        TRACKER = method;
    }

    private static volatile TutorialViewModel.Tracker tracker;
    private static volatile boolean external;

    private TutorialClientState() {}

    /** Publishes the bound tracker, or null when the binding is cleared. */
    public static void publish(TutorialViewModel.Tracker value) {
        tracker = value;
        boolean shown = false;
        if (TRACKER != null) {
            // Any result other than Boolean.TRUE, including null or a failure, counts as not shown.
            try { shown = Boolean.TRUE.equals(TRACKER.invoke(null, value)); }
            catch (ReflectiveOperationException | RuntimeException ignored) { shown = false; }
        }
        external = value != null && shown;
    }

    /** True while the published tracker is drawn by the companion screen API. */
    public static boolean external() { return external && tracker != null; }
}
