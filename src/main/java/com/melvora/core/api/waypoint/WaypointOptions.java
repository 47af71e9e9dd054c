/*
 * The canonical constructor replaces non-finite floats with the QUEST values, clamps each number
 * to a range (alpha 3 becomes 1, for example) and makes a color with a zero top byte opaque.
 */
package com.melvora.core.api.waypoint;

/** Visual hints for drawing a waypoint; values are clamped to safe ranges and colors made opaque. */
public record WaypointOptions(int color, float alpha, float beamHeight, float radius, double maxDistance,
                              boolean pulse, boolean showLabel, boolean showDistance, boolean throughWalls) {
    public static final WaypointOptions QUEST = new WaypointOptions(0xFFFFD54A, 0.72F, 64F, 0.7F,
            8192D, true, true, true, false);
    public WaypointOptions {
        alpha = Math.max(0.05F, Math.min(1F, Float.isFinite(alpha) ? alpha : 0.72F));
        beamHeight = Math.max(0F, Math.min(384F, Float.isFinite(beamHeight) ? beamHeight : 64F));
        radius = Math.max(0.1F, Math.min(8F, Float.isFinite(radius) ? radius : 0.7F));
        maxDistance = Math.max(16D, Math.min(100_000D, Double.isFinite(maxDistance) ? maxDistance : 8192D));
        // 0x00112233 becomes 0xFF112233, while 0x80112233 keeps its partial transparency.
        if (color >>> 24 == 0) color |= 0xFF000000;
    }
}
