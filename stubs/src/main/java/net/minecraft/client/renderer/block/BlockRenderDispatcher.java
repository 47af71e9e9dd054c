// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.model.data.ModelData;

/** Block rendering: every block has an empty model; nothing is drawn. */
public class BlockRenderDispatcher {
    private static final BakedModel EMPTY = new BakedModel() {
    };

    /** getBlockModel */
    public BakedModel m_110910_(BlockState state) {
        // Every block state gets the same empty model here, unlike Minecraft, which returns that
        // state's own baked model from its block model shaper.
        return EMPTY;
    }

    /** renderSingleBlock */
    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }

    /** renderLiquid */
    public void m_234363_(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer, BlockState state, FluidState fluid) {
    }

    /** Forge: renderBatched */
    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose,
            VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData data, RenderType type) {
    }
}
