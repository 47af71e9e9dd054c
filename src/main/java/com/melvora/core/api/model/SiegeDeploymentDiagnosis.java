/*
 * Outcome of checking a siege device deployment: verdict, reason, result code, requested and
 * resolved siege ids, phase, position, item id and binding, and any deployed device.
 */
package com.melvora.core.api.model;

import com.melvora.core.api.ResultCode;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public record SiegeDeploymentDiagnosis(
        boolean allowed,
        String reason,
        ResultCode result,
        UUID requestedSiegeId,
        UUID resolvedSiegeId,
        SiegeState phase,
        BlockPos position,
        String registeredItemId,
        UUID itemSiegeBinding,
        UUID deployedDeviceId,
        BlockPos deployedDevicePosition
) {
    public SiegeDeploymentDiagnosis {
        // A null reason becomes INVALID_REQUEST and a null item id becomes minecraft:air, so
        // neither field is ever null.
        reason = reason == null ? "INVALID_REQUEST" : reason;
        registeredItemId = registeredItemId == null ? "minecraft:air" : registeredItemId;
        // Each non-null position is replaced by its m_7949_() result; a null position stays null.
        position = position == null ? null : position.m_7949_();
        deployedDevicePosition = deployedDevicePosition == null ? null : deployedDevicePosition.m_7949_();
    }
}
