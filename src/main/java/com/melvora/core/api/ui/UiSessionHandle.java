package com.melvora.core.api.ui;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Public, non-authoritative identity of an opened UI session.
 *
 * @param id opaque session identifier
 * @param owner player allowed to send actions for the session
 * @param type server UI type
 */
public record UiSessionHandle(UUID id, UUID owner, ResourceLocation type) {
   public UiSessionHandle {
      // All three fields are required, so a handle can always be compared on owner and type.
      if (id == null || owner == null || type == null) {
         throw new IllegalArgumentException("Incomplete UiSession handle");
      }
   }
}
