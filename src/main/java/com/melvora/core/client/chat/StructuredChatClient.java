/*
 * Handles each structured chat packet on the client. It drops ids already seen in the current
 * connection generation. It then either adds the original component to chat right away, or asks
 * the translator engine for an asynchronous translation and adds the result when it completes.
 * Each path that adds a line calls StructuredChatMotion.appeared() and records a diagnostics
 * outcome. The seen-id set and the generation it belongs to are static state shared across calls.
 */
package com.melvora.core.client.chat;

import com.melvora.core.network.StructuredChatPacket;

import java.util.LinkedHashSet;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/**
 * Receives structured chat messages and shows them either as sent or
 * translated, depending on the player's translator settings.
 */
public final class StructuredChatClient {
    /**
     * Insertion-ordered, so eviction removes the oldest ids first.
     */
    private static final LinkedHashSet<UUID> SEEN = new LinkedHashSet<>();
    /**
     * Generation the ids in SEEN belong to; a new engine connection generation clears the set.
     */
    private static long generation = -1L;

    private StructuredChatClient() {}

    public static void receive(StructuredChatPacket message) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns without displaying or recording anything when either of these is null.
        if (minecraft.f_91074_ == null || minecraft.m_91403_() == null) {
            return;
        }
        ChatTranslatorEngine engine = ChatTranslatorEngine.instance();
        long connection = engine.connectionGeneration();
        if (generation != connection) {
            SEEN.clear();
            generation = connection;
        }
        if (!SEEN.add(message.id())) {
            StructuredChatDiagnostics.record(StructuredChatDiagnostics.Outcome.DUPLICATE);
            return;
        }
        // Caps memory at 2048 ids by removing the oldest.
        while (SEEN.size() > 2048) {
            SEEN.remove(SEEN.iterator().next());
        }
        ChatTranslatorConfig config = ChatTranslatorConfig.load();
        String targetBase = ChampionsLanguageBridge.selectedLanguage(minecraft);
        String target = config.effectiveTarget(targetBase, minecraft.f_91066_.f_92075_);
        // Shows the original when translation is off, the mode is ORIGINAL, the message is the
        // player's own and translateOwnMessages is false, the body is a slash command, or the
        // engine reports no translation is needed.
        if (!config.enabled || config.displayMode == ChatTranslatorConfig.DisplayMode.ORIGINAL
                || (!config.translateOwnMessages && message.author()
                .equals(minecraft.f_91074_.m_20148_()))
                || message.body().stripLeading().startsWith("/")
                || !engine.requiresTranslation(message.body(), config.sourceLanguage, target)) {
            minecraft.f_91065_.m_93076_().m_93785_(message.original());
            StructuredChatMotion.appeared();
            StructuredChatDiagnostics.record(StructuredChatDiagnostics.Outcome.ORIGINAL);
            return;
        }
        // Captured before the request, so a settings change before completion makes the result
        // fall back to the original.
        long revision = engine.configurationRevision();
        try {
            engine.translate(message.id().toString(), message.body(), config.sourceLanguage,
                    target, connection).whenComplete((result, failure) -> minecraft.execute(() -> {
                // A reply from an older connection, or one arriving with no connection, is dropped
                // and not shown at all.
                if (connection != engine.connectionGeneration()
                        || minecraft.m_91403_() == null) {
                    StructuredChatDiagnostics.record(
                            StructuredChatDiagnostics.Outcome.STALE_CONNECTION);
                    return;
                }
                if (revision != engine.configurationRevision() || failure != null
                        || result == null || !result.translated()) {
                    minecraft.f_91065_.m_93076_().m_93785_(message.original());
                    StructuredChatMotion.appeared();
                    StructuredChatDiagnostics.record(StructuredChatDiagnostics.Outcome.FALLBACK);
                    return;
                }
                Component display;
                if (config.displayMode == ChatTranslatorConfig.DisplayMode.BOTH) {
                    display = ChatTranslatorChatPresentation.originalAndTranslation(
                            message.original(), message.body(), result.translation(),
                            config.showIndicator);
                } else {
                    // With showIndicator on, channel "trade" and author name "A", the prefix is
                    // "[local] [trade] A: ".
                    String prefix = (config.showIndicator ? "[local] " : "")
                            + (message.channel().isBlank() ? "" : "[" + message.channel() + "] ")
                            + message.authorName() + ": ";
                    // The original message is attached as hover content on the translated text.
                    display = Component.m_237113_(prefix).m_7220_(Component.m_237113_(result.translation())
                            .m_130938_(style -> style.m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_, message.original()))));
                }
                minecraft.f_91065_.m_93076_().m_93785_(display);
                StructuredChatMotion.appeared();
                StructuredChatDiagnostics.record(StructuredChatDiagnostics.Outcome.TRANSLATED);
            }));
        } catch (RuntimeException ignored) {
            minecraft.f_91065_.m_93076_().m_93785_(message.original());
            StructuredChatMotion.appeared();
            StructuredChatDiagnostics.record(StructuredChatDiagnostics.Outcome.FALLBACK);
        }
    }
}
