/*
 * Outcomes a resource request can end in: approved, insufficient, unavailable or denied.
 */
package com.melvora.core.api.model;

public enum ResourceDecision { APPROVED, INSUFFICIENT, UNAVAILABLE, DENIED }
