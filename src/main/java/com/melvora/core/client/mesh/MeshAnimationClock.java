package com.melvora.core.client.mesh;

import com.melvora.core.client.CorePresentationClock;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Shared animation time source for runtime-mesh consumers.
 *
 * <p>The presentation clock is wrapped to a fixed period so the float seconds value stays small
 * and keeps its sub-second precision. Each block position adds its own phase offset.
 */
final class MeshAnimationClock {
    /**
     * One hour at 20 ticks per second, 72000 ticks.
     */
    private static final long WRAP_TICKS = 20L * 60L * 60L;

    private MeshAnimationClock() {
    }

    /**
     * A null level freezes time at 0; a null position gives no phase offset.
     */
    static float seconds(@Nullable Level level, @Nullable BlockPos pos, float partialTick) {
        long ticks = level == null ? 0L : Math.floorMod(CorePresentationClock.now(level), WRAP_TICKS);
        // Offset ranges 0 to about 177 seconds (1023 * 0.173), so neighbouring blocks animate out
        // of step.
        float offset = pos == null ? 0f : (pos.hashCode() & 1023) * 0.173f;
        return (ticks + partialTick) / 20f + offset;
    }

    static float uiSeconds() {
        // Wall-clock milliseconds wrapped to one hour, returned as seconds in [0, 3600).
        return Math.floorMod(Util.m_137550_(), 60L * 60L * 1000L) / 1000f;
    }
}
