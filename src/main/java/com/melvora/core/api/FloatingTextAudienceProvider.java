package com.melvora.core.api;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Visibility contract for provider-managed floating text. */
public interface FloatingTextAudienceProvider {
    /** Returns the generation token for the given floating text. */
    UUID generation(String id);
    /** Indicates whether the floating text still exists in the provider. */
    boolean exists(UUID id);
    /** Per-player audience decision. */
    boolean canView(ServerPlayer player, UUID id);

    /** Optional attachment target gate; allows every entity by default. */
    default boolean canViewEntity(ServerPlayer player, Entity target) { return true; }
}
