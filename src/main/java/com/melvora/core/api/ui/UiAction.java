package com.melvora.core.api.ui;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Typed client-to-server UI action.
 *
 * @param <A> encoded action payload type
 */
public interface UiAction<A> {
   /**
    * Returns this action's stable identifier.
    */
   ResourceLocation id();

   /**
    * Encodes a payload into a packet buffer.
    *
    * @param payload action payload
    * @param buffer destination buffer
    */
   void encode(A payload, FriendlyByteBuf buffer);

   /**
    * Decodes a payload from a packet buffer.
    *
    * @param buffer source buffer
    * @return decoded payload
    */
   A decode(FriendlyByteBuf buffer);
}
