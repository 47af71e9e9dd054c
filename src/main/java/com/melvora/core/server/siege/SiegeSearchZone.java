/*
 * Derives a circular search area for a battle and round stage, placed at a repeatable
 * pseudo-random offset from the core so it still encloses the core's footprint. contains tests
 * horizontal distance only, requiring a circle of coreRadius around the position to fit inside the
 * zone.
 */
package com.melvora.core.server.siege;

import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Deterministic wide and narrowed search zones. */
public record SiegeSearchZone(int x, int y, int z, int radius) {
    public static final int WIDE = 0;
    public static final int NARROW = 1;

    public static SiegeSearchZone of(UUID battleId, int roundStage, BlockPos coreCenter,
                                     int coreRadius, int wideRadius) {
        int core = Math.max(1, coreRadius);
        // With wideRadius 100 and coreRadius 20: NARROW gives max(50, 40) = 50, WIDE gives
        // max(100, 80) = 100.
        int radius = roundStage == NARROW
                ? Math.max(Math.max(16, wideRadius / 2), core * 2)
                : Math.max(wideRadius, core * 4);
        radius = Math.min(4096, radius);
        int offset = Math.max(0, radius - core);
        // Seeded only from the battle id and stage, so the same battle and stage always yield the
        // same zone.
        Random random = new Random(battleId.getMostSignificantBits()
                ^ Long.rotateLeft(battleId.getLeastSignificantBits(), 21)
                ^ (roundStage + 1L) * 0x9E3779B97F4A7C15L);
        double angle = random.nextDouble() * Math.PI * 2.0;
        // Distance falls in [0.35, 0.95) of offset, so distance plus core stays below radius and
        // contains(coreCenter, coreRadius) holds; with offset 80 the centre lands 28 to under 76
        // blocks away.
        double distance = offset * (0.35 + 0.60 * random.nextDouble());
        // Vertical offset is -24 to +24 from the core.
        int y = coreCenter.m_123342_() + random.nextInt(49) - 24;
        return new SiegeSearchZone(
                coreCenter.m_123341_() + (int) Math.round(Math.cos(angle) * distance),
                y,
                coreCenter.m_123343_() + (int) Math.round(Math.sin(angle) * distance),
                radius);
    }

    public BlockPos center() {
        return new BlockPos(x, y, z);
    }

    public boolean contains(BlockPos position, int coreRadius) {
        double dx = position.m_123341_() - x;
        double dz = position.m_123343_() - z;
        return Math.sqrt(dx * dx + dz * dz) + coreRadius <= radius + 1.0e-6;
    }
}
