/*
 * A node in a mesh scene tree: a name, a 16-float local transform, the indices of the primitives
 * it draws, its child nodes and an animation. Nulls are replaced with defaults and the lists are
 * copied into unmodifiable form.
 */
package com.melvora.core.client.mesh;

import java.util.Arrays;
import java.util.List;

public record MeshNode(
        String name,
        float[] localTransform,
        List<Integer> primitiveIndices,
        List<MeshNode> children,
        MeshNodeAnimation animation
) {
    public MeshNode {
        name = name == null ? "node" : name;
        // Arrays.copyOf pads a short array with zeros or truncates a long one, so the transform
        // always has exactly 16 entries.
        localTransform = localTransform == null ? identity() : Arrays.copyOf(localTransform, 16);
        primitiveIndices = primitiveIndices == null ? List.of() : List.copyOf(primitiveIndices);
        children = children == null ? List.of() : List.copyOf(children);
        animation = animation == null ? MeshNodeAnimation.NONE : animation;
    }

    public MeshNode(String name, float[] localTransform, List<Integer> primitiveIndices, List<MeshNode> children) {
        this(name, localTransform, primitiveIndices, children, MeshNodeAnimation.NONE);
    }

    public float[] localTransform() {
        return localTransform.clone();
    }

    float[] localTransformInternal() {
        return localTransform;
    }

    /**
     * Returns a new array on each call, so callers may modify it freely.
     */
    public static float[] identity() {
        return new float[] {
                1.0F, 0.0F, 0.0F, 0.0F,
                0.0F, 1.0F, 0.0F, 0.0F,
                0.0F, 0.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.0F, 1.0F
        };
    }
}
