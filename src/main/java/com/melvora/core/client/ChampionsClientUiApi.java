package com.melvora.core.client;

import com.melvora.core.client.ui.UiMotionPreferences;
import com.melvora.core.client.ui.UiMotionStyle;

/** Client UI preferences API. */
public final class ChampionsClientUiApi
{
    public static final int UI_API_VERSION = 5;

    private ChampionsClientUiApi() {}

    /** True when reduced motion is enabled. */
    public static boolean reducedMotion()
    {
        return UiMotionStyle.reducedMotion();
    }

    /** Sets and persists the reduced-motion preference. */
    public static void reducedMotion(boolean enabled)
    {
        // The in-memory flag changes first, then the value is persisted.
        UiMotionStyle.reducedMotion(enabled);
        UiMotionPreferences.save(enabled);
    }

    /** Loads the stored motion preference. */
    public static void loadPreferences()
    {
        UiMotionPreferences.load();
    }

    /** Accessible motion style. */
    public static UiMotionStyle motionStyle()
    {
        return UiMotionStyle.accessible();
    }

    /** UI API version. */
    public static int uiApiVersion()
    {
        return UI_API_VERSION;
    }
}
