// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    float m_7717_(Direction direction, boolean shade);

    LevelLightEngine m_5518_();

    int m_6171_(BlockPos pos, ColorResolver resolver);

    /** The stand-in world has open sky everywhere and no light sources. */
    default int m_45517_(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? 15 : 0;
    }

    default int m_45524_(BlockPos pos, int skyDarken) {
        return Math.max(0, 15 - skyDarken);
    }
}
