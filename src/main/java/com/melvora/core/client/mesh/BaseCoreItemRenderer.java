/*
 * Draws the Base Core item from the placed block's GLB in a smaller, raised box, always facing
 * north and timed by the UI clock. It uses powered, fully charged defaults instead of live state.
 * Until the controller reports ready, it draws the BASE_CORE block through the client instead of
 * the mesh.
 */
package com.melvora.core.client.mesh;

import com.melvora.core.common.CoreBlocks;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Renders an inventory Base Core from the same source GLB as the placed block. */
public final class BaseCoreItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static final float ITEM_WIDTH = 0.9F;
    private static final float ITEM_HEIGHT = 0.8F;
    private static final float ITEM_DEPTH = 0.9F;
    private static final float ITEM_BASE_Y = 0.099999994F;

    private final MeshBlockRenderController controller = new MeshBlockRenderController(
            "base_core_item", BaseCoreBlockEntityRenderer.MODEL,
            ITEM_WIDTH, ITEM_HEIGHT, ITEM_DEPTH, ITEM_BASE_Y, false);
    /**
     * A single animation state is shared by every stack this renderer draws, with the same
     * deriveCore mapping as the placed block.
     */
    private final MeshAnimationState animation = new MeshAnimationState(1).deriver(CoreMeshStates::deriveCore);

    public BaseCoreItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext display, PoseStack pose, MultiBufferSource buffers,
            int blockLight, int overlay) {
        // This call is paired with the one in finally, so every exit, including the fallback
        // return, leaves the pose stack as it was.
        pose.m_85836_();
        try {
            if (!controller.ready()) {
                Minecraft.m_91087_().m_91289_().m_110912_(CoreBlocks.BASE_CORE.get().m_49966_(), pose, buffers, blockLight, overlay);
                return;
            }
            // Only power and charge are targeted, so no siege or warning parameter is set for the
            // preview.
            CoreMeshStates.coreDefaults(animation);
            controller.render(pose, buffers, blockLight, overlay, Direction.NORTH, animation,
                    MeshAnimationClock.uiSeconds());
        } finally {
            pose.m_85849_();
        }
    }
}
