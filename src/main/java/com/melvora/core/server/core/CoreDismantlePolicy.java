/*
 * Pure rules for whether a clan core may be dismantled and which siege states still count as open.
 */
package com.melvora.core.server.core;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.model.CoreState;
import com.melvora.core.api.model.SiegeState;

public final class CoreDismantlePolicy {
    private CoreDismantlePolicy() {}

    /**
     * Only the listed siege states count as unresolved; any other constant returns false.
     */
    public static boolean unresolved(SiegeState state) {
        return switch (state) {
            case DECLARED, NOTICE, READY_CHECK, DEPLOYMENT, ARMING, ACTIVE, BREACHED, RECOVERY -> true;
            default -> false;
        };
    }

    /**
     * Checks run in order and the first failure wins; a null core returns INVALID_STATE before the
     * enum switch, which would throw on null.
     */
    public static ResultCode evaluate(boolean ownerOnline, boolean atCore, CoreState core, boolean upgrading, boolean unresolvedSiege) {
        if (!ownerOnline) return ResultCode.NO_PERMISSION;
        if (!atCore) return ResultCode.DENIED;
        if (core == null || upgrading || unresolvedSiege) return ResultCode.INVALID_STATE;
        return switch (core) {
            case UNDER_SIEGE, BREACHED, RECOVERY, UPGRADING -> ResultCode.INVALID_STATE;
            default -> ResultCode.SUCCESS;
        };
    }
}
