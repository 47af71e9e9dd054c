// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The player model: its parts and pose flags (drawing is a no-op). */
public class PlayerModel<T extends LivingEntity> {
    /** head */
    public final ModelPart f_102808_ = new ModelPart();
    /** hat */
    public final ModelPart f_102809_ = new ModelPart();
    /** body */
    public final ModelPart f_102810_ = new ModelPart();
    /** rightArm */
    public final ModelPart f_102811_ = new ModelPart();
    /** leftArm */
    public final ModelPart f_102812_ = new ModelPart();
    /** rightLeg */
    public final ModelPart f_102813_ = new ModelPart();
    /** leftLeg */
    public final ModelPart f_102814_ = new ModelPart();
    /** leftSleeve */
    public final ModelPart f_103374_ = new ModelPart();
    /** rightSleeve */
    public final ModelPart f_103375_ = new ModelPart();
    /** leftPants */
    public final ModelPart f_103376_ = new ModelPart();
    /** rightPants */
    public final ModelPart f_103377_ = new ModelPart();
    /** jacket */
    public final ModelPart f_103378_ = new ModelPart();
    /** riding */
    public boolean f_102609_;
    /** young */
    public boolean f_102610_;
    /** crouching */
    public boolean f_102817_;
    private final boolean slim;
    private boolean allVisible = true;

    public PlayerModel(ModelPart root, boolean slim) {
        this.slim = slim;
    }

    /** setAllVisible */
    public void m_8009_(boolean visible) {
        this.allVisible = visible;
    }

    /** renderToBuffer */
    public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float red, float green,
            float blue, float alpha) {
    }
}
