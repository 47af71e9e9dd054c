package com.melvora.core.server.resource;

import com.melvora.core.api.model.ResourceDecision;

import java.util.UUID;

/** Integration that performs the configured resource deduction. */
@FunctionalInterface
public interface ResourceProvider {
    /**
     * Requests a charge. A null result or an exception leaves the transaction
     * uncertain until it is reconciled. The last UUID is the transaction id.
     */
    ResourceDecision charge(UUID actor, String resource, long amount, String reason, UUID transactionId);
}
