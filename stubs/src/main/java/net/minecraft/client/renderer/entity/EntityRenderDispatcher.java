// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;

/** Entity rendering state: camera orientation and shadow flag; distances from the camera. */
public class EntityRenderDispatcher {
    private Quaternionf cameraOrientation = new Quaternionf();
    private boolean renderShadow = true;

    /** cameraOrientation */
    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    /** overrideCameraOrientation */
    public void m_252923_(Quaternionf orientation) {
        this.cameraOrientation = orientation;
    }

    /** setRenderShadow */
    public void m_114468_(boolean renderShadow) {
        this.renderShadow = renderShadow;
    }

    /** render(entity, x, y, z, yaw, partialTick, pose, buffers, light): draws nothing */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {
    }

    /** distanceToSqr (from the camera) */
    public double m_114471_(Entity entity) {
        return Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82557_(entity.m_20182_());
    }
}
