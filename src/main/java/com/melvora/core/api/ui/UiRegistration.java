package com.melvora.core.api.ui;

import net.minecraft.resources.ResourceLocation;

/**
 * A handle returned by a registry call. close() is tied to the exact entry that call inserted.
 */
public interface UiRegistration extends AutoCloseable {
   /**
    * Returns the registered definition identifier.
    */
   ResourceLocation id();

   /**
    * Returns whether this handle still owns its definition.
    */
   boolean active();

   /**
    * Removes only this registration. It cannot remove a replacement definition.
    */
   @Override
   void close();
}
