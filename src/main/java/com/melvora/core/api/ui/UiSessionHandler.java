package com.melvora.core.api.ui;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side handler for one declarative UI action.
 */
@FunctionalInterface
public interface UiSessionHandler {
   /**
    * Handles one validated declarative UI action.
    *
    * @param player authenticated action sender
    * @param session validated server session
    * @param action validated action identifier
    * @param payload bounded action payload
    */
   void handle(ServerPlayer player, UiSession session, ResourceLocation action, byte[] payload);
}
