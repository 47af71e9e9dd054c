/*
 * Turns a caller-supplied set of boolean facts about a core interaction into a single allow or
 * deny Decision. evaluate walks its checks in a fixed order and returns at the first one that
 * fails, so each denial carries exactly one Reason and a matching ResultCode. Facts only carries
 * the answers; gathering them is up to the caller. Each Decision echoes the action and ids from
 * its Facts, so it can be logged or routed without the original request.
 */
package com.melvora.core.server.siege;

import com.melvora.core.api.ResultCode;

import java.util.UUID;

/** Pure invariant gate for siege core interactions. */
public final class SiegeCoreInteractionPolicy {
    /**
     * Copied into the Decision unchanged; evaluate applies the same checks whatever the action is.
     */
    public enum Action {
        DAMAGE,
        BEGIN_BREACH_DESTROY,
        CONTINUE_BREACH_DESTROY
    }

    public enum Reason {
        ALLOWED,
        INVALID_REQUEST,
        SERVICE_DISABLED,
        RECOVERY_REQUIRED,
        PLAYER_UNAVAILABLE,
        CORE_NOT_FOUND,
        SIEGE_NOT_FOUND,
        REFERENCE_MISMATCH,
        INVALID_PHASE,
        BREACH_EXPIRED,
        NOT_IN_FROZEN_ROSTER,
        LEFT_ATTACKER_CLAN,
        ANCHOR_NOT_LOADED,
        ANCHOR_MISMATCH,
        OUT_OF_RANGE,
        LINE_OF_SIGHT,
        EXTERNAL_VETO
    }

    /**
     * Each flag is true when its condition holds. recoveryRequired and breachExpired are the only
     * flags where true blocks the interaction.
     */
    public record Facts(Action action,
                        UUID siegeId,
                        UUID coreId,
                        boolean validRequest,
                        boolean serviceEnabled,
                        boolean recoveryRequired,
                        boolean playerAvailable,
                        boolean coreFound,
                        boolean siegeFound,
                        boolean referencesMatch,
                        boolean phaseValid,
                        boolean breachExpired,
                        boolean frozenRosterMember,
                        boolean currentClanMember,
                        boolean anchorLoaded,
                        boolean anchorMatches,
                        boolean inRange,
                        boolean lineOfSight,
                        boolean externalAllowed) {}

    public record Decision(Action action,
                           UUID siegeId,
                           UUID coreId,
                           boolean allowed,
                           Reason reason,
                           ResultCode result) {
        /**
         * evaluate calls this only after every check has passed.
         */
        public static Decision allow(Facts facts) {
            return new Decision(facts.action(), facts.siegeId(), facts.coreId(),
                    true, Reason.ALLOWED, ResultCode.SUCCESS);
        }

        /**
         * Reads from facts directly, so it needs non-null facts; evaluate uses its own private
         * deny, which also accepts null.
         */
        public static Decision deny(Facts facts, Reason reason, ResultCode result) {
            return new Decision(facts.action(), facts.siegeId(), facts.coreId(),
                    false, reason, result);
        }
    }

    private SiegeCoreInteractionPolicy() {
        // Static policy only.
    }

    public static Decision evaluate(Facts facts) {
        // A null Facts or a null action is reported as INVALID_REQUEST with a null action and null
        // ids instead of throwing.
        if (facts == null || facts.action() == null || !facts.validRequest()) {
            return deny(facts, Reason.INVALID_REQUEST, ResultCode.INVALID);
        }
        if (!facts.serviceEnabled()) {
            return deny(facts, Reason.SERVICE_DISABLED, ResultCode.DENIED);
        }
        if (facts.recoveryRequired()) {
            return deny(facts, Reason.RECOVERY_REQUIRED, ResultCode.RECOVERY_REQUIRED);
        }
        if (!facts.playerAvailable()) {
            return deny(facts, Reason.PLAYER_UNAVAILABLE, ResultCode.DENIED);
        }
        // The order decides the reported reason. For example, a request with coreFound false and
        // inRange false is denied with CORE_NOT_FOUND and never OUT_OF_RANGE, so reordering these
        // checks changes what callers see.
        if (!facts.coreFound()) {
            return deny(facts, Reason.CORE_NOT_FOUND, ResultCode.NOT_FOUND);
        }
        if (!facts.siegeFound()) {
            return deny(facts, Reason.SIEGE_NOT_FOUND, ResultCode.NOT_FOUND);
        }
        if (!facts.referencesMatch()) {
            return deny(facts, Reason.REFERENCE_MISMATCH, ResultCode.INVALID_STATE);
        }
        if (!facts.phaseValid()) {
            return deny(facts, Reason.INVALID_PHASE, ResultCode.INVALID_STATE);
        }
        if (facts.breachExpired()) {
            return deny(facts, Reason.BREACH_EXPIRED, ResultCode.EXPIRED);
        }
        // Roster membership and current clan membership are both required. A player on the frozen
        // roster who has since left the clan is denied with LEFT_ATTACKER_CLAN.
        if (!facts.frozenRosterMember()) {
            return deny(facts, Reason.NOT_IN_FROZEN_ROSTER, ResultCode.NO_PERMISSION);
        }
        if (!facts.currentClanMember()) {
            return deny(facts, Reason.LEFT_ATTACKER_CLAN, ResultCode.NO_PERMISSION);
        }
        if (!facts.anchorLoaded()) {
            return deny(facts, Reason.ANCHOR_NOT_LOADED, ResultCode.INVALID_STATE);
        }
        if (!facts.anchorMatches()) {
            return deny(facts, Reason.ANCHOR_MISMATCH, ResultCode.INVALID_STATE);
        }
        if (!facts.inRange()) {
            return deny(facts, Reason.OUT_OF_RANGE, ResultCode.DENIED);
        }
        if (!facts.lineOfSight()) {
            return deny(facts, Reason.LINE_OF_SIGHT, ResultCode.DENIED);
        }
        // This flag is checked last, so EXTERNAL_VETO is reported only when every other condition
        // holds.
        if (!facts.externalAllowed()) {
            return deny(facts, Reason.EXTERNAL_VETO, ResultCode.DENIED);
        }
        return Decision.allow(facts);
    }

    /**
     * Null-tolerant variant used by evaluate; the first check reaches it with null facts.
     */
    private static Decision deny(Facts facts, Reason reason, ResultCode result) {
        Action action = facts == null ? null : facts.action();
        UUID siegeId = facts == null ? null : facts.siegeId();
        UUID coreId = facts == null ? null : facts.coreId();
        return new Decision(action, siegeId, coreId, false, reason, result);
    }
}
