package com.melvora.core.client;

/** Tracks whether the core menu key must be released before it may open the menu again. */
final class CoreMenuInputPolicy {
    private boolean blockedUntilRelease;

    /**
     * Set while the key is pressed but cannot open the menu; only release() or clearLocal() lifts
     * it.
     */
    void suppressUntilRelease() {
        blockedUntilRelease = true;
    }

    void release() {
        blockedUntilRelease = false;
    }

    void clearLocal() {
        blockedUntilRelease = false;
    }

    /**
     * All three must hold: gameplay input allowed, no pending release, and no active disarm
     * prompt.
     */
    boolean mayOpen(final boolean gameplayInputAllowed, final boolean disarmActive) {
        return gameplayInputAllowed && !blockedUntilRelease && !disarmActive;
    }

    boolean blockedUntilRelease() {
        return blockedUntilRelease;
    }
}
