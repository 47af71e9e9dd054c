/*
 * Places a mesh for each item display context with an offset and a uniform scale, adding a -10
 * degree tilt for first- and third-person hand views.
 */
package com.melvora.core.client.mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.world.item.ItemDisplayContext;

/**
 * Applies item-display pivots and scales. Caller is responsible for push/pop ordering.
 */
public final class MeshDisplayTransforms {
    private MeshDisplayTransforms() {
    }

    /**
     * A null pose or context does nothing, and contexts without a case, such as NONE, leave the
     * pose unchanged. GUI keeps a zero Z offset while the others offset Z by 0.5, and scales run
     * from 0.45 for first-person hands to 0.75 for FIXED.
     */
    public static void apply(PoseStack pose, ItemDisplayContext context) {
        if (pose == null || context == null) {
            return;
        }
        switch (context) {
            case GUI -> {
                pose.m_252880_(0.5F, 0.5F, 0.0F);
                pose.m_85841_(0.65F, 0.65F, 0.65F);
            }
            case GROUND -> {
                pose.m_252880_(0.5F, 0.1F, 0.5F);
                pose.m_85841_(0.5F, 0.5F, 0.5F);
            }
            case FIXED -> {
                pose.m_252880_(0.5F, 0.5F, 0.5F);
                pose.m_85841_(0.75F, 0.75F, 0.75F);
            }
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                pose.m_252880_(0.5F, 0.35F, 0.5F);
                pose.m_252781_(Axis.f_252529_.m_252977_(-10.0F));
                pose.m_85841_(0.55F, 0.55F, 0.55F);
            }
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                pose.m_252880_(0.5F, 0.5F, 0.5F);
                pose.m_252781_(Axis.f_252529_.m_252977_(-10.0F));
                pose.m_85841_(0.45F, 0.45F, 0.45F);
            }
            case HEAD -> {
                pose.m_252880_(0.5F, 0.5F, 0.5F);
                pose.m_85841_(0.5F, 0.5F, 0.5F);
            }
            default -> {
            }
        }
    }
}
