package com.melvora.core.client.hud;

/** Vanilla HUD mode needs one policy for every layer rather than per-layer exceptions. */
public final class HudVisibility {
    private HudVisibility() {}

    public static boolean visible(boolean hasPlayer, boolean hideGui, boolean debug, boolean screen) {
        // Any one of no player, hidden GUI, debug screen or open Screen hides everything.
        return hasPlayer && !hideGui && !debug && !screen;
    }
}
