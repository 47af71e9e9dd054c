/*
 * Charges an actor an amount of a resource, tagged with a reason and an operation id.
 */
package com.melvora.core.api.resource;

import com.melvora.core.api.model.ResourceDecision;

import java.util.UUID;

@FunctionalInterface public interface ResourceProvider { ResourceDecision charge(UUID actor, String resource, long amount, String reason, UUID operationId); }
