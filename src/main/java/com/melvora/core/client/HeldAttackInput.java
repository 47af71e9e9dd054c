/*
 * Tracks a held attack between press and release; continueIn is true only while it is held and all
 * three conditions hold.
 */
package com.melvora.core.client;

final class HeldAttackInput {
    private boolean held;

    void press() {
        held = true;
    }

    void release() {
        held = false;
    }

    boolean held() {
        return held;
    }

    boolean continueIn(boolean inWorld, boolean noScreen, boolean focused) {
        return held && inWorld && noScreen && focused;
    }
}
