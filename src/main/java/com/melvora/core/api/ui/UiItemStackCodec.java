package com.melvora.core.api.ui;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * Bounded codec for an {@link ItemStack} carried in a UI action payload.
 */
public final class UiItemStackCodec {
   /** Defensive limit for one embedded NBT item stack. */
   public static final int MAX_BYTES = 8 * 1024;

   private UiItemStackCodec() {
   }

   /** Encodes a copy of one stack; a null stack is encoded as empty. */
   public static byte[] encode(ItemStack stack) {
      FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
      try {
         // A copy is written, and null is encoded as the empty stack.
         buffer.m_130055_(stack == null ? ItemStack.f_41583_ : stack.m_41777_());
         int length = buffer.readableBytes();
         // The size limit is checked after serialising because the encoded length is only known
         // then.
         if (length > MAX_BYTES) {
            throw new IllegalArgumentException("UI ItemStack exceeds 8 KiB");
         }
         byte[] bytes = new byte[length];
         buffer.getBytes(buffer.readerIndex(), bytes);
         return bytes;
      } finally {
         buffer.release();
      }
   }

   /** Decodes a stack and rejects trailing bytes. */
   public static ItemStack decode(byte[] payload) {
      // A null payload is rejected with the same size message.
      if (payload == null || payload.length > MAX_BYTES) {
         throw new IllegalArgumentException("UI ItemStack exceeds 8 KiB");
      }
      FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload));
      try {
         ItemStack stack = buffer.m_130267_();
         // Trailing bytes are rejected so that one payload cannot carry extra data after the
         // stack.
         if (buffer.readableBytes() != 0) {
            throw new IllegalArgumentException("Trailing bytes in UI ItemStack");
         }
         return stack.m_41777_();
      } finally {
         buffer.release();
      }
   }
}
