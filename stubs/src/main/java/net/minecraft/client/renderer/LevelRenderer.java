// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.phys.AABB;

/** World rendering helpers. */
public class LevelRenderer {
    /** getLightColor(level, pos): full bright (the stand-in has no light engine) */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        return 15 << 20 | 15 << 4;
    }

    /** renderLineBox: draws nothing */
    public static void m_109646_(PoseStack pose, VertexConsumer consumer, AABB box, float red, float green, float blue,
            float alpha) {
    }
}
