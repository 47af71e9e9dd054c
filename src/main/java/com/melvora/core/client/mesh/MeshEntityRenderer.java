/*
 * Forwards entity mesh drawing to MeshRenderer.render unchanged, giving entity renderers a public
 * entry point.
 */
package com.melvora.core.client.mesh;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

public final class MeshEntityRenderer {
    private MeshEntityRenderer() {}

    public static void render(PoseStack pose, MultiBufferSource buffers,
            MeshInstance instance, int light, int overlay) {
        MeshRenderer.render(pose, buffers, instance, light, overlay);
    }
}
