/*
 * Renders the energy core as an item in two layers. The block's default state model is drawn
 * first, and the animated mesh is drawn over it inside one pose scope. With no level or position
 * to work from, a single MeshAnimationState is shared by every stack this renderer draws. That
 * state is reset to the siege defaults on each call and timed by the UI clock, so all core items
 * animate in step.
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

/**
 * Item render for the energy core: the block model plus the shared mesh pipeline. Items have
 * no world state, so the mesh uses the default siege params and the UI clock.
 */
public final class FuturisticEnergyCoreItemRenderer extends BlockEntityWithoutLevelRenderer {
    private final MeshBlockRenderController controller = new MeshBlockRenderController(
            "futuristic_energy_core_item", FuturisticEnergyCoreBlockEntityRenderer.MODEL,
            0.9F,
            0.68F,
            0.9F,
            0.3125F,
            false);
    /**
     * The fixed seed 2 together with node identity sets the noise salts, so item jitter and
     * flicker repeat the same way each session.
     */
    private final MeshAnimationState state =
            new MeshAnimationState(2).deriver(CoreMeshStates::deriveSiege);

    public FuturisticEnergyCoreItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack pose,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // This call is paired with the one in finally, so the pose stack is restored even if model
        // or mesh rendering throws.
        pose.m_85836_();
        try {
            Minecraft.m_91087_().m_91289_().m_110912_(
                    CoreBlocks.FUTURISTIC_ENERGY_CORE.get().m_49966_(),
                    pose, buffers, packedLight, packedOverlay);
            // The defaults are reapplied every call, so no other code path leaves this shared
            // state off its defaults.
            CoreMeshStates.siegeDefaults(state);
            // NORTH maps to a 0-degree rotation in MeshBlockFacing, so the item mesh is never
            // turned.
            controller.render(pose, buffers, packedLight, packedOverlay, Direction.NORTH, state, MeshAnimationClock.uiSeconds());
        } finally {
            pose.m_85849_();
        }
    }
}
