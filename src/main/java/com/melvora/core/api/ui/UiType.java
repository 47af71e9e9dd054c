package com.melvora.core.api.ui;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Typed server-to-client UI payload definition.
 *
 * @param <P> encoded payload type
 */
public interface UiType<P> {
   /**
    * Returns this UI type's stable identifier.
    */
   ResourceLocation id();

   /**
    * Encodes a payload into a packet buffer.
    *
    * @param payload typed UI payload
    * @param buffer destination buffer
    */
   void encode(P payload, FriendlyByteBuf buffer);

   /**
    * Decodes a payload from a packet buffer.
    *
    * @param buffer source buffer
    * @return decoded payload
    */
   P decode(FriendlyByteBuf buffer);
}
