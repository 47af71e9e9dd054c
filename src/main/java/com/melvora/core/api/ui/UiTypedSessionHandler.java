package com.melvora.core.api.ui;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Typed server handler which returns a bounded action result.
 */
@FunctionalInterface
public interface UiTypedSessionHandler {
   /**
    * Returns the outcome whose wire name is reported for the action.
    */
   UiActionResult handle(ServerPlayer player, UiSession session, ResourceLocation action, byte[] payload);
}
