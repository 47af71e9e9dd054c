/*
 * Immutable record of one resource transaction: actor, resource, amount, reason, decision and
 * refund flag, with get-style accessors that return the components unchanged.
 */
package com.melvora.core.api.model;

import java.util.UUID;

public record ResourceTransactionSnapshot(
    UUID id,
    UUID actor,
    String resource,
    long amount,
    String reason,
    ResourceDecision decision,
    boolean refunded
) {
    public UUID getId() {
        return id;
    }

    public UUID getActor() {
        return actor;
    }

    public String getResource() {
        return resource;
    }

    public long getAmount() {
        return amount;
    }

    public String getReason() {
        return reason;
    }

    public ResourceDecision getDecision() {
        return decision;
    }

    public boolean isRefunded() {
        return refunded;
    }
}
