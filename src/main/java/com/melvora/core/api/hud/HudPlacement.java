/*
 * Carries where an authored HUD should sit, how large it should be and how it yields to others,
 * and normalizes bad input in the constructor.
 */
package com.melvora.core.api.hud;

/** Layout policy submitted with an authored HUD document. */
public record HudPlacement(Anchor anchor, int offsetX, int offsetY, int preferredWidth, int preferredHeight,
                           float scale, String stackGroup, Collision collision, int occupationPriority,
                           int zIndex) {
    public enum Anchor { TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER, CENTER_RIGHT,
        BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT }
    public enum Collision { MOVE, COMPACT, OVERLAP }

    public static final HudPlacement DEFAULT = new HudPlacement(Anchor.TOP_LEFT, 0, 0, 0, 0, 1f,
            "default", Collision.MOVE, 0, 0);

    public HudPlacement {
        anchor = anchor == null ? Anchor.TOP_LEFT : anchor;
        preferredWidth = Math.max(0, preferredWidth); preferredHeight = Math.max(0, preferredHeight);
        // Scale is kept within 0.75..1.5, with NaN or infinity read as 1; e.g. 2 becomes 1.5.
        // Offsets, priority and zIndex pass unchanged.
        scale = Math.max(.75f, Math.min(1.5f, Float.isFinite(scale) ? scale : 1f));
        stackGroup = stackGroup == null || stackGroup.isBlank() ? "default" : stackGroup;
        collision = collision == null ? Collision.MOVE : collision;
    }
}
