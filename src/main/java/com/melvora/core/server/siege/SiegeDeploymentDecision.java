/*
 * Carries the result of a device deployment attempt: an allowed flag, one Reason, the ResultCode
 * to return and the siege it applies to. allow always pairs ALLOWED with SUCCESS, while deny
 * leaves the ResultCode to the caller, so a Reason is not tied to one code.
 */
package com.melvora.core.server.siege;

import com.melvora.core.api.ResultCode;

import java.util.UUID;

/** Outcome of deploying the physical siege device. */
public record SiegeDeploymentDecision(boolean allowed,
                                      SiegeDeploymentDecision.Reason reason,
                                      ResultCode result,
                                      UUID siegeId) {
    public enum Reason {
        ALLOWED,
        INVALID_REQUEST,
        SERVICE_DISABLED,
        RECOVERY_REQUIRED,
        ITEM_BOUND_TO_OTHER_SIEGE,
        NO_ELIGIBLE_SIEGE,
        AMBIGUOUS_SIEGE,
        WRONG_PHASE,
        NOT_ELIGIBLE,
        INVALID_POSITION_OR_DIMENSION,
        DEVICE_ALREADY_EXISTS,
        BLOCK_OCCUPIED_OR_COLLISION,
        EXTERNAL_VETO,
        PERSISTENCE_FAILURE
    }

    /**
     * The only factory here that sets allowed to true.
     */
    public static SiegeDeploymentDecision allow(UUID siegeId) {
        return new SiegeDeploymentDecision(true, Reason.ALLOWED, ResultCode.SUCCESS, siegeId);
    }

    public static SiegeDeploymentDecision deny(Reason reason, ResultCode result,
                                               UUID siegeId) {
        return new SiegeDeploymentDecision(false, reason, result, siegeId);
    }
}
