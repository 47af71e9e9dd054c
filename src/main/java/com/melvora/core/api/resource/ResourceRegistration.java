/*
 * Pairs a resource name with a flag saying whether it is registered.
 */
package com.melvora.core.api.resource;

public record ResourceRegistration(String resource, boolean registered) {}
