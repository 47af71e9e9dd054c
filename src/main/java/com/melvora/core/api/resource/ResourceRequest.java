/*
 * Bundles the arguments of a ResourceProvider charge into one value.
 */
package com.melvora.core.api.resource;

import java.util.UUID;

public record ResourceRequest(UUID actor, String resource, long amount, String reason, UUID operationId) {}
