// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.LivingEntity;

/** Renders living entities. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M> extends EntityRenderer<T> {
    protected LivingEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** isEntityUpsideDown: named "Dinnerbone" or "Grumm" */
    public static boolean m_194453_(LivingEntity entity) {
        String name = entity.m_5446_().getString();
        return "Dinnerbone".equals(name) || "Grumm".equals(name);
    }
}
