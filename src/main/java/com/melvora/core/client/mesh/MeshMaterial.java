/*
 * Material values for a mesh primitive, normalised on construction. Colour arrays are copied to
 * fixed lengths with defaults, a null alpha mode becomes opaque, and the scalar factors are
 * clamped to 0..1. The array accessors return copies, so callers cannot change the stored arrays.
 */
package com.melvora.core.client.mesh;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

public record MeshMaterial(
        float[] baseColorFactor,
        ResourceLocation baseColorTexture,
        float[] emissiveFactor,
        ResourceLocation emissiveTexture,
        MeshAlphaMode alphaMode,
        float alphaCutoff,
        boolean doubleSided,
        float metallicFactor,
        float roughnessFactor
) {
    public MeshMaterial {
        baseColorFactor = copy(baseColorFactor, 4, new float[] { 1.0F, 1.0F, 1.0F, 1.0F });
        emissiveFactor = copy(emissiveFactor, 3, new float[] { 0.0F, 0.0F, 0.0F });
        alphaMode = alphaMode == null ? MeshAlphaMode.OPAQUE : alphaMode;
        // Clamps into [0, 1]. Example: 1.5 becomes 1 and -0.2 becomes 0.
        alphaCutoff = Math.max(0.0F, Math.min(1.0F, alphaCutoff));
        metallicFactor = Math.max(0.0F, Math.min(1.0F, metallicFactor));
        roughnessFactor = Math.max(0.0F, Math.min(1.0F, roughnessFactor));
    }

    public static MeshMaterial defaultMaterial() {
        return new MeshMaterial(
                new float[] { 1.0F, 1.0F, 1.0F, 1.0F },
                null,
                new float[] { 0.0F, 0.0F, 0.0F },
                null,
                MeshAlphaMode.OPAQUE,
                0.5F,
                false,
                0.0F,
                1.0F
        );
    }

    /**
     * An array shorter than size falls back to a copy of the default, and a longer one is
     * truncated. Example: a five-element colour keeps its first four values.
     */
    private static float[] copy(float[] value, int size, float[] fallback) {
        if (value == null || value.length < size) return fallback.clone();
        return Arrays.copyOf(value, size);
    }

    public float[] baseColorFactor() {
        return baseColorFactor.clone();
    }

    public float[] emissiveFactor() {
        return emissiveFactor.clone();
    }

    /**
     * An out-of-range component returns 1 instead of throwing. emissiveFactor(int) returns 0 in
     * the same case.
     */
    public float baseColorFactor(int component) {
        return component >= 0 && component < baseColorFactor.length ? baseColorFactor[component] : 1.0F;
    }

    public float emissiveFactor(int component) {
        return component >= 0 && component < emissiveFactor.length ? emissiveFactor[component] : 0.0F;
    }

    /**
     * True if there is an emissive texture or any emissive channel above zero. Negative factors
     * count as off.
     */
    public boolean emissive() {
        return emissiveTexture != null
                || emissiveFactor[0] > 0.0F
                || emissiveFactor[1] > 0.0F
                || emissiveFactor[2] > 0.0F;
    }
}
