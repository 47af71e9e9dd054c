/*
 * Thirteen phases a siege snapshot or deployment diagnosis can report.
 */
package com.melvora.core.api.model;

public enum SiegeState {
    DECLARED, NOTICE, READY_CHECK, DEPLOYMENT, ARMING, ACTIVE, DISARMED,
    BREACHED, DEFENDED, CANCELLED, INTERRUPTED, RECOVERY, CORE_DESTROYED
}
