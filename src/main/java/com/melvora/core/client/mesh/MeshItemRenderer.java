/*
 * Renders a mesh instance as an item: display-context transforms are applied to the pose stack,
 * then the mesh is drawn with the given light and overlay.
 */
package com.melvora.core.client.mesh;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;

public final class MeshItemRenderer {
    private MeshItemRenderer() {
    }

    public static void render(
            PoseStack stack,
            MultiBufferSource buffers,
            MeshInstance instance,
            ItemDisplayContext context,
            int light,
            int overlay
    ) {
        stack.m_85836_();
        try {
            MeshDisplayTransforms.apply(stack, context);
            MeshRenderer.render(stack, buffers, instance, light, overlay);
        } finally {
            // Runs in finally so that the stack call paired with the one before try is made even
            // when applying transforms or rendering throws.
            stack.m_85849_();
        }
    }
}
