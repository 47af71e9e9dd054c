/*
 * Static pass-throughs to MeshRenderer. The first overload passes no animation state, and the
 * second forwards a MeshAnimationState. Pose, buffers, light and overlay are passed through
 * unchanged.
 */
package com.melvora.core.client.mesh;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

public final class MeshBlockEntityRenderer {
    private MeshBlockEntityRenderer() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, MeshInstance instance, int light, int overlay) {
        MeshRenderer.render(pose, buffers, instance, light, overlay);
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, MeshInstance instance, int light,
                              int overlay, MeshAnimationState state) {
        MeshRenderer.render(pose, buffers, instance, light, overlay, state);
    }
}
