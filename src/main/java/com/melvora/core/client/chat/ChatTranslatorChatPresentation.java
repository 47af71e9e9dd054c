/*
 * Builds the chat lines shown for a translated player message: the original as it arrived, the
 * translation alone inside the message's chat decoration, or the original followed by the
 * translation on a new line. The translation carries the original text as hover text and can take
 * a "[local] " prefix.
 */
package com.melvora.core.client.chat;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraftforge.client.event.ClientChatReceivedEvent;

public final class ChatTranslatorChatPresentation {
    private static final String INDICATOR = "[local] ";

    private ChatTranslatorChatPresentation() {}

    public static Component original(Component original) {
        return original;
    }

    public static Component translationOnly(
            ClientChatReceivedEvent.Player event, String originalBody, String translatedBody, boolean showIndicator) {
        Component body = withOriginalHover(translatedBody, originalBody);
        // The decoration comes from the event's bound chat type, so the translation gets the same
        // sender formatting the message would have.
        Component decorated = event.getBoundChatType().m_240977_(body);
        return showIndicator ? Component.m_237113_(INDICATOR).m_7220_(decorated) : decorated;
    }

    public static Component originalAndTranslation(
            Component original, String originalBody, String translatedBody, boolean showIndicator) {
        Component translated = withOriginalHover(translatedBody, originalBody);
        if (showIndicator) {
            translated = Component.m_237113_(INDICATOR).m_7220_(translated);
        }
        // The line break and translation are appended to a copy of the original, giving one
        // component with two lines.
        return original.m_6881_()
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(translated);
    }

    private static Component withOriginalHover(String translated, String original) {
        // A null text becomes an empty string, both in the visible text and in the hover.
        return Component.m_237113_(translated == null ? "" : translated).m_130938_(style -> style.m_131144_(new HoverEvent(
                HoverEvent.Action.f_130831_, Component.m_237113_(original == null ? "" : original))));
    }
}
