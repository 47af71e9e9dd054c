/*
 * Maps a world point to marker pixels and pins off-screen or behind-camera points to an inset
 * border, with an arrow angle; also formats distances.
 */
package com.melvora.core.client.visual;

import java.util.Locale;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class MarkerProjection {
    public record Point(float x, float y, boolean edge, float angle) {}

    private MarkerProjection() {}

    public static Point project(double x, double y, double z, Matrix4f view, Matrix4f projection,
                                int width, int height, int margin) {
        Vector4f clip = new Vector4f((float)x, (float)y, (float)z, 1.0f)
                .mul(view).mul(projection);
        // Callers must handle null for non-finite results.
        if (!Float.isFinite(clip.x) || !Float.isFinite(clip.y) || !Float.isFinite(clip.w)) return null;
        float ndcX = clip.x / Math.max(0.001f, Math.abs(clip.w));
        // Screen y grows downward; abs(w) keeps behind-camera points from being mirrored.
        float ndcY = -clip.y / Math.max(0.001f, Math.abs(clip.w));
        boolean edge = clip.w <= 0.0f || Math.abs(ndcX) > 0.88 || Math.abs(ndcY) > 0.82;
        float centerX = width * 0.5f;
        float centerY = height * 0.5f;
        float dirX = ndcX * centerX;
        float dirY = ndcY * centerY;
        if (edge) {
            if (Math.abs(dirX) + Math.abs(dirY) < 0.001f) dirY = 1.0f;
            // Scales by the tighter axis: center (100,50), margin 10, direction (150,20) gives
            // min(90/150, 40/20) = 0.6, so x = 190.
            float scale = Math.min(Math.max(1.0f, centerX - margin) / Math.max(0.001f, Math.abs(dirX)),
                    Math.max(1.0f, centerY - margin) / Math.max(0.001f, Math.abs(dirY)));
            dirX *= scale;
            dirY *= scale;
        }
        return new Point(centerX + dirX, centerY + dirY, edge, (float)Math.atan2(dirY, dirX));
    }

    /**
     * 999.6 rounds to "1000 m"; 1000.0 gives "1.0 km".
     */
    public static String distance(double blocks) {
        return blocks >= 1000.0 ? String.format(Locale.ROOT, "%.1f km", blocks / 1000.0)
                : (Math.round(blocks) + " m");
    }
}
