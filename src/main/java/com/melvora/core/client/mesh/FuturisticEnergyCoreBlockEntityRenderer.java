/*
 * Draws the animated energy core mesh for each placed block. The render call reads FACING from the
 * block entity and fetches that block's own MeshAnimationState, whose deriver is
 * CoreMeshStates::deriveSiege. It then refreshes the siege params for the block's level and
 * position. Finally it hands the facing, the state and a per-block clock value to a single
 * controller. That controller is owned by this renderer and used for every block it draws, so one
 * block differs from another only through its state, its facing and its time.
 */
package com.melvora.core.client.mesh;

import com.melvora.core.common.block.FuturisticEnergyCoreBlock;
import com.melvora.core.common.blockentity.FuturisticEnergyCoreBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Binds the energy core's mesh to the shared mesh block renderer.
 */
public final class FuturisticEnergyCoreBlockEntityRenderer implements BlockEntityRenderer<FuturisticEnergyCoreBlockEntity> {
    /**
     * Public so the item renderer loads the same mesh asset and the block and item show the same
     * model.
     */
    public static final ResourceLocation MODEL =
            new ResourceLocation("championscore", "models/mesh/futuristic_energy_core.glb");

    /**
     * The item renderer builds its controller with the same numeric arguments, so block and item
     * mesh are set up identically.
     */
    private final MeshBlockRenderController controller = new MeshBlockRenderController(
            "futuristic_energy_core", MODEL,
            0.9F,
            0.68F,
            0.9F,
            0.3125F,
            false);

    public FuturisticEnergyCoreBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(FuturisticEnergyCoreBlockEntity blockEntity, float partialTick, PoseStack pose,
                      MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Direction facing = blockEntity.m_58900_().m_61143_(FuturisticEnergyCoreBlock.FACING);
        // Per-block animation state, derived through CoreMeshStates.deriveSiege; the siege
        // params are refreshed for this block before the mesh is rendered.
        MeshAnimationState state = MeshBlockStates.of(blockEntity, CoreMeshStates::deriveSiege);
        // This must run before render, so the controller and the deriver work from this frame's
        // siege params and not the previous frame's.
        CoreMeshStates.siege(state, blockEntity.m_58904_(), blockEntity.m_58899_(), partialTick);
        // MeshAnimationClock.seconds wraps the level clock to one hour and adds a per-position
        // offset of (hashCode & 1023) * 0.173 seconds, so neighbouring cores are out of phase.
        controller.render(pose, buffers, packedLight, packedOverlay, facing, state,
                MeshAnimationClock.seconds(blockEntity.m_58904_(), blockEntity.m_58899_(), partialTick));
    }
}
