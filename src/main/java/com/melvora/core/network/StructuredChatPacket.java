/*
 * Carries one chat message (two ids, author name, channel, body text and the source Component) and
 * rejects any field outside fixed limits in the constructor. encode and decode share the field
 * order and the caps of 64, 64, 2048 and 16,384. Because decode builds through the constructor,
 * received packets are checked again. handle queues the packet to StructuredChatClient.receive.
 */
package com.melvora.core.network;

import com.melvora.core.client.chat.StructuredChatClient;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

/** Structured chat message together with its original component. */
public record StructuredChatPacket(UUID id, UUID author, String authorName,
        String channel, String body, Component original) {
    public StructuredChatPacket {
        Objects.requireNonNull(id);
        Objects.requireNonNull(author);
        Objects.requireNonNull(original);
        // Author name and channel allow up to 64 chars, the body must be non-blank and at most
        // 2048, and the serialized component at most 16,384; a body of only spaces throws
        // chat_bounds.
        if (authorName == null || authorName.length() > 64 || channel == null || channel.length() > 64
                || body == null || body.isBlank() || body.length() > 2048
                || Component.Serializer.m_130703_(original).length() > 16_384) {
            throw new IllegalArgumentException("chat_bounds");
        }
        // Keep a private copy of the component.
        original = original.m_6881_();
    }

    static StructuredChatPacket decode(net.minecraft.network.FriendlyByteBuf buffer) {
        return new StructuredChatPacket(buffer.m_130259_(), buffer.m_130259_(),
                buffer.m_130136_(64), buffer.m_130136_(64), buffer.m_130136_(2048),
                Component.Serializer.m_130701_(buffer.m_130136_(16_384)));
    }

    void encode(net.minecraft.network.FriendlyByteBuf buffer) {
        buffer.m_130077_(id);
        buffer.m_130077_(author);
        buffer.m_130072_(authorName, 64);
        buffer.m_130072_(channel, 64);
        buffer.m_130072_(body, 2048);
        buffer.m_130072_(Component.Serializer.m_130703_(original), 16_384);
    }

    static void handle(StructuredChatPacket packet, Supplier<NetworkEvent.Context> c) {
        NetworkEvent.Context context = c.get();
        context.enqueueWork(() -> com.melvora.core.client.chat.StructuredChatClient.receive(packet));
        context.setPacketHandled(true);
    }
}
