package com.melvora.core.api.character;

/** Results returned by roster operations. */
public enum CharacterResult {
    /**
     * Outcomes of roster operations.
     */
    SUCCESS,
    SAME_SLOT,
    LOCKED,
    EMPTY,
    OCCUPIED,
    BLOCKED,
    COOLDOWN,
    BUSY,
    INVALID,
    ERROR
}
