/*
 * Builds matrices that scale a model's bounding box into a target box within a block and move it
 * there, centring X and Z on 0.5 and resting the lowest point at a base height. fit uses one
 * uniform scale, while fitWidthAndHeight scales width and height separately and ties depth to
 * width. Missing, infinite or NaN inputs fall back to 0 for coordinates and 1 for targets and
 * scales, so a degenerate box still yields a usable matrix.
 */
package com.melvora.core.client.mesh;

import org.joml.Matrix4f;

final class MeshFitTransform {
    static final float TARGET_WIDTH = 0.9f;
    static final float TARGET_HEIGHT = 0.68f;
    static final float TARGET_DEPTH = 0.9f;
    static final float TARGET_BASE_Y = 0.3125f;
    /**
     * Upper limit on any scale, so small models are enlarged at most fourfold.
     */
    static final float MAX_SCALE = 4.0f;

    private static final float EPSILON = 1.0e-5f;

    private MeshFitTransform() {
    }

    /**
     * Fits into the default target box.
     */
    static Matrix4f fit(float[] min,
            float[] max) {
        return fit(min, max, TARGET_WIDTH, TARGET_HEIGHT, TARGET_DEPTH, TARGET_BASE_Y);
    }

    static Matrix4f fit(float[] min, float[] max, float targetWidth,
            float targetHeight, float targetDepth, float targetBaseY) {
        float minX = finite(min, 0);
        float minY = finite(min, 1);
        float minZ = finite(min, 2);
        float maxX = finite(max, 0);
        float maxY = finite(max, 1);
        float maxZ = finite(max, 2);

        float width = extent(minX, maxX);
        float height = extent(minY, maxY);
        float depth = extent(minZ, maxZ);
        // Uniform scale is the smallest target-to-extent ratio over axes with real extent, capped
        // at MAX_SCALE: with defaults and a box 2 wide, 2 high and 1 deep, the ratios are 0.45,
        // 0.34 and 0.9, so the model ends up 0.68 tall.
        float scale = MAX_SCALE;
        boolean hasExtent = false;
        if (width > EPSILON) {
            scale = Math.min(scale, positive(targetWidth) / width);
            hasExtent = true;
        }
        if (height > EPSILON) {
            scale = Math.min(scale, positive(targetHeight) / height);
            hasExtent = true;
        }
        if (depth > EPSILON) {
            scale = Math.min(scale, positive(targetDepth) / depth);
            hasExtent = true;
        }
        // With no usable extent the model keeps its own size.
        if (!hasExtent || !Float.isFinite(scale) || scale <= 0.0f) {
            scale = 1.0f;
        }

        float centerX = midpoint(minX, maxX);
        float centerZ = midpoint(minZ, maxZ);

        // Translation precedes scale, so a point p maps to offset plus scale times p, and minY
        // lands on targetBaseY.
        return new Matrix4f()
                .translate(
                        0.5f - centerX * scale,
                        finite(targetBaseY) - minY * scale,
                        0.5f - centerZ * scale)
                .scale(scale);
    }

    static Matrix4f fitWidthAndHeight(float[] min, float[] max,
            float targetWidth, float targetHeight, float targetDepth, float targetBaseY) {
        float minX = finite(min, 0);
        float minY = finite(min, 1);
        float minZ = finite(min, 2);
        float maxX = finite(max, 0);
        float maxY = finite(max, 1);
        float maxZ = finite(max, 2);

        float width = extent(minX, maxX);
        float height = extent(minY, maxY);
        float depth = extent(minZ, maxZ);
        // An axis without extent keeps scale 1 here.
        float scaleX = width > EPSILON ? positive(targetWidth) / width : 1.0f;
        float scaleY = height > EPSILON ? positive(targetHeight) / height : 1.0f;
        float scaleZ = scaleX; // Preserve the horizontal model ratio.
        if (depth > EPSILON) {
            scaleZ = Math.min(scaleZ, positive(targetDepth) / depth);
        }
        // Clamping follows the depth tie, so a width ratio of 9 becomes 4 on X and on Z unless
        // depth forced Z lower.
        scaleX = boundedScale(scaleX);
        scaleY = boundedScale(scaleY);
        scaleZ = boundedScale(scaleZ);

        float centerX = midpoint(minX, maxX);
        float centerZ = midpoint(minZ, maxZ);
        return new Matrix4f()
                .translate(0.5f - centerX * scaleX,
                        finite(targetBaseY) - minY * scaleY,
                        0.5f - centerZ * scaleZ)
                .scale(scaleX, scaleY, scaleZ);
    }

    private static float boundedScale(float value) {
        return Float.isFinite(value) && value > 0.0f ? Math.min(MAX_SCALE, value) : 1.0f;
    }

    /**
     * Targets at or below EPSILON, or non-finite, become 1.
     */
    private static float positive(float value) {
        return Float.isFinite(value) && value > EPSILON ? value : 1.0f;
    }

    private static float finite(float value) {
        return Float.isFinite(value) ? value : 0.0f;
    }

    private static float finite(float[] values, int index) {
        return values != null && values.length > index && Float.isFinite(values[index])
                ? values[index]
                : 0.0f;
    }

    /**
     * Reversed or non-finite bounds give zero extent, which callers treat as no size on that axis.
     */
    private static float extent(float min, float max) {
        float value = max - min;
        return Float.isFinite(value) && value > 0.0f ? value : 0.0f;
    }

    private static float midpoint(float first, float second) {
        return Float.isFinite(first) && Float.isFinite(second)
                ? (first + second) * 0.5f
                : 0.0f;
    }
}
