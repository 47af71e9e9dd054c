/*
 * Keeps one Matrix4f per MeshNode, keyed by object identity in a synchronized map and copied from
 * the node's local transform. prepare fills it for a whole node tree, matrix fills missing entries
 * on demand, and clear empties it.
 */
package com.melvora.core.client.mesh;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;

final class MeshNodeTransformCache {
    private static final Map<MeshNode, Matrix4f> MATRICES = Collections.synchronizedMap(
            new IdentityHashMap<>());

    private MeshNodeTransformCache() {}

    static void prepare(List<MeshNode> nodes) {
        if (nodes == null) return;
        for (MeshNode node : nodes) {
            // Overwrites any existing entry, so preparing again picks up each node's current local
            // transform; children are visited depth-first.
            MATRICES.put(node, new Matrix4f().set(node.localTransformInternal()));
            prepare(node.children());
        }
    }

    /**
     * Returns the cached matrix itself rather than a copy, so changing it changes what later draws
     * of that node use.
     */
    static Matrix4f matrix(MeshNode node) {
        Matrix4f existing = MATRICES.get(node);
        if (existing != null) return existing;
        Matrix4f matrix = new Matrix4f().set(node.localTransformInternal());
        MATRICES.put(node, matrix);
        return matrix;
    }

    static void clear() {
        MATRICES.clear();
    }
}
