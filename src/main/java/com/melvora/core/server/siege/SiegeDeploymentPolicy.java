package com.melvora.core.server.siege;

import net.minecraft.core.BlockPos;

/** Pure placement gate: the device must be within the radius of the core, but not on it. */
public final class SiegeDeploymentPolicy {
    private SiegeDeploymentPolicy() {
        // Static policy only.
    }

    /**
     * Uses squared distance against radius squared, so the radius is inclusive; the core block
     * itself is excluded and a non-positive radius always refuses.
     */
    public static boolean allows(BlockPos core, int attackRadiusBlocks,
                                 BlockPos device) {
        return core != null && device != null && attackRadiusBlocks > 0
                && !core.equals(device)
                && core.m_123331_(device) <= (double) attackRadiusBlocks * attackRadiusBlocks;
    }
}
