/*
 * Draws a placed Base Core as the shared GLB mesh in a 3×3×3 box turned to the block's FACING
 * property. Each frame it fetches this core's animation state with deriveCore as its deriver,
 * writes live core and siege parameters into it, and then hands it to the controller with a clock
 * built from the level, position and partial tick. The parameters are written before render so the
 * derivation sees the current frame's values.
 */
package com.melvora.core.client.mesh;

import com.melvora.core.common.block.BaseCoreBlock;
import com.melvora.core.common.blockentity.BaseCoreBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/** Draws the Base Core GLB as an animated world mesh. */
public final class BaseCoreBlockEntityRenderer implements BlockEntityRenderer<BaseCoreBlockEntity> {
    /**
     * Public so the item renderer can draw the same asset.
     */
    public static final ResourceLocation MODEL =
            new ResourceLocation("championscore", "models/mesh/base_core.glb");
    /**
     * The box dimensions and BASE_Y are passed unchanged to the controller.
     */
    static final float WIDTH = 3.0F;
    static final float HEIGHT = 3.0F;
    static final float DEPTH = 3.0F;
    static final float BASE_Y = 0.0F;

    private final MeshBlockRenderController controller = new MeshBlockRenderController(
            "base_core", MODEL, WIDTH, HEIGHT, DEPTH, BASE_Y, true);

    public BaseCoreBlockEntityRenderer(BlockEntityRendererProvider.Context unusedContext) {
    }

    @Override
    public void m_6922_(BaseCoreBlockEntity core, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int blockLight, int overlay) {
        Direction facing = core.m_58900_().m_61143_(BaseCoreBlock.FACING);
        MeshAnimationState animation = MeshBlockStates.of(core, CoreMeshStates::deriveCore);
        CoreMeshStates.core(animation, core.m_58904_(), core.m_58899_());
        controller.render(
                pose,
                buffers,
                blockLight,
                overlay,
                facing,
                animation,
                MeshAnimationClock.seconds(core.m_58904_(), core.m_58899_(), partialTick));
    }

    @Override
    public int m_142163_() {
        return 128;
    }

    @Override
    public boolean m_5932_(BaseCoreBlockEntity core) {
        return true;
    }
}
