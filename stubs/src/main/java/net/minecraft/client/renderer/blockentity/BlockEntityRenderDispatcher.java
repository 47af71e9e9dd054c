// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Block entity rendering: hands a block entity to its type's renderer, at its place relative to the camera. */
public class BlockEntityRenderDispatcher {
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers;
    private Vec3 camera = Vec3.f_82478_;

    /** prepare: the frame's level and camera */
    public void m_173564_(Level level, Camera camera, HitResult hitResult) {
        this.camera = camera.m_90583_();
    }

    /** getRenderer (the renderers are made from the registered providers on first use, as a resource reload does) */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        if (renderers == null) renderers = BlockEntityRenderers.m_173598_(new BlockEntityRendererProvider.Context());
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.m_58903_());
    }

    /** render: within the renderer's view distance of the camera */
    public <E extends BlockEntity> void m_112267_(E blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        BlockEntityRenderer<E> renderer = m_112265_(blockEntity);
        if (renderer == null || blockEntity.m_58904_() == null) return;
        double distance = renderer.m_142163_();
        if (Vec3.m_82512_(blockEntity.m_58899_()).m_82557_(camera) >= distance * distance) return;
        pose.m_85836_();
        pose.m_85837_(blockEntity.m_58899_().m_123341_() - camera.f_82479_, blockEntity.m_58899_().m_123342_() - camera.f_82480_,
            blockEntity.m_58899_().m_123343_() - camera.f_82481_);
        renderer.m_6922_(blockEntity, partialTick, pose, buffers,
            LevelRenderer.m_109541_(blockEntity.m_58904_(), blockEntity.m_58899_()), OverlayTexture.f_118083_);
        pose.m_85849_();
    }
}
