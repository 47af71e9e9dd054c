package com.melvora.core.client;

/** Visibility and colour rules for territory outlines. */
public final class TerritoryDisplayPolicy {
    public static final int SEARCH_AREA = 0xFFF0CB80;

    private TerritoryDisplayPolicy() {}

    /** Hostile territories always render; own territories only when shown. */
    public static boolean shouldRender(boolean showOwn, boolean hostile) {
        // Hostile entries ignore the visibility toggle.
        return hostile || showOwn;
    }

    public static int color(boolean hostile) {
        return hostile ? 0xFFE86666 : 0xFF65D9EE;
    }
}
