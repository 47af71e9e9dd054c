package com.melvora.core.builder.client.render;

import com.melvora.core.builder.client.ClientSelection;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.phys.Vec3;

/**
 * Cached mesh of the active selection's mask faces, drawn through {@link VoxelMesh}. Rebuilt only
 * when a different selection object is rendered, not every frame.
 */
public final class MaskMesh {

    /** Translucent light blue. */
    private static final int MASK_COLOR = 0x4A94CFE2;

    /**
     * One mesh serves every selection. Rendering a different selection replaces the previous
     * upload.
     */
    private static final VoxelMesh MESH = new VoxelMesh();

    /**
     * Static-only holder, never instantiated.
     */
    private MaskMesh() {
    }

    /** Render-thread only. */
    public static void render(ClientSelection selection, PoseStack poseStack, Vec3 camera) {
        int[] maskFaces = selection.maskFaces();
        // With no mask faces nothing is drawn, and the cached mesh and its key stay as they were.
        if (maskFaces == null || maskFaces.length == 0) {
            return;
        }
        // A new but equal selection object still triggers a rebuild.
        if (MESH.key() != selection) {
            // Identity check on the selection object, so an unchanged selection costs no rebuild.
            MESH.upload(selection, maskFaces, MASK_COLOR);
        }
        MESH.render(poseStack, camera);
    }

    /** Releases the cached GPU buffer. */
    public static void clear() {
        // Also resets the key, so the next render always rebuilds.
        MESH.clear();
    }
}
