/*
 * Holds one mesh primitive's vertex attribute arrays, triangle indices, material and bounding box.
 * The constructor replaces null arrays with empty ones and copies every array in, so the record
 * owns its data. The public accessors hand out fresh copies each time. The package-private
 * Internal accessors return the stored arrays directly for in-package readers, which must not
 * modify them.
 */
package com.melvora.core.client.mesh;

import java.util.Arrays;

public record MeshPrimitive(
        float[] positions, float[] normals, float[] uvs, float[] colors,
        int[] indices, MeshMaterial material, float[] min, float[] max) {
    public MeshPrimitive {
        positions = positions == null ? new float[0] : positions.clone();
        normals = normals == null ? new float[0] : normals.clone();
        uvs = uvs == null ? new float[0] : uvs.clone(); colors = colors == null ? new float[0] : colors.clone();
        // Without indices, one index per vertex is generated at three position floats per vertex;
        // e.g. 9 floats give {0, 1, 2}, and a trailing partial vertex is dropped.
        indices = indices == null ? sequentialIndices(positions.length / 3) : indices.clone();
        // Bounds are cut or zero-padded to exactly three components.
        min = min == null ? new float[] {0f, 0f, 0f} : Arrays.copyOf(min, 3);
        max = max == null ? new float[] {0f, 0f, 0f} : Arrays.copyOf(max, 3);
        material = material == null ? MeshMaterial.defaultMaterial() : material;
    }

    public float[] positions() { return positions.clone(); }
    public float[] normals() { return normals.clone(); }
    public float[] uvs() { return uvs.clone(); }
    public float[] colors() { return colors.clone(); }
    public int[] indices() { return indices.clone(); }
    public float[] min() { return min.clone(); }
    public float[] max() { return max.clone(); }

    float[] positionsInternal() { return positions; }
    float[] normalsInternal() { return normals; }
    float[] uvsInternal() { return uvs; }
    float[] colorsInternal() { return colors; }
    int[] indicesInternal() { return indices; }

    private static int[] sequentialIndices(int count) {
        int[] result = new int[count];
        for (int i = 0; i < count; i++) result[i] = i;
        return result;
    }
}
