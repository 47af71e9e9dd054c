/*
 * Maps UI type ids to factories that turn a session id and payload into a Screen. ClientUiSessions
 * looks them up when a session opens and falls back to the declarative factory when none is
 * registered.
 */
package com.melvora.core.client.ui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

/** Client-owned registry connecting UI-free session payloads to screen factories. */
public final class ClientUiRegistry {
    @FunctionalInterface
    public interface Factory {
        Screen create(UUID sessionId, byte[] payload);
    }

    private static final Map<ResourceLocation, Factory> FACTORIES = new ConcurrentHashMap<>();

    private ClientUiRegistry() {}

    public static void register(ResourceLocation id, Factory factory) {
        if (id == null || factory == null) {
            throw new IllegalArgumentException("UI id/factory is required");
        }
        // putIfAbsent makes the first registration win atomically; a second one for the same id
        // throws instead of replacing it.
        if (FACTORIES.putIfAbsent(id, factory) != null) {
            throw new IllegalStateException("Duplicate client UI type: " + id);
        }
    }

    public static Factory find(ResourceLocation id) {
        // Returns null for a null or unregistered id.
        return id == null ? null : FACTORIES.get(id);
    }
}
