/*
 * Outcome codes returned by API operations: one success value plus failure and refusal causes,
 * including permission, limit, thread, persistence, clan, territory and siege conditions.
 */
package com.melvora.core.api;

/** Result codes returned by API operations. */
public enum ResultCode {
    SUCCESS,
    NOT_FOUND,
    ALREADY_EXISTS,
    NO_PERMISSION,
    INVALID,
    INVALID_STATE,
    CONFLICT,
    LIMIT_REACHED,
    PROVIDER_UNAVAILABLE,
    INSUFFICIENT,
    EXPIRED,
    REPLAY,
    DENIED,
    PERSISTENCE_FAILURE,
    SERVER_UNAVAILABLE,
    WRONG_THREAD,
    RECOVERY_REQUIRED,
    INVALID_NAME,
    INVALID_TAG,
    NAME_TAKEN,
    TAG_TAKEN,
    ALREADY_IN_CLAN,
    DRAGON_SHIELD,
    TRUCE,
    TERRITORY_CLAIMED,
    NOT_SCOUTED,
    CORE_PROTECTED,
    PROTECTION_ACTIVE,
    SIEGE_SHIELD,
    ATTACK_LIMIT,
    TARGET_COOLDOWN,
    POWER_GAP,
    CLAN_COOLDOWN,
    DECLINED_RECENTLY
}
