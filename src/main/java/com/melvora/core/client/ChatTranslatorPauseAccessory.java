/*
 * Adds a chat translator button to the pause screen when the feature is enabled and no such button
 * is already present. It looks for a language button, first by two translation keys and then by
 * words in its label, and tries to fit a compact button right beside it; when neither side fits,
 * or no language button exists, it adds a 200-wide button centred lower on the screen instead.
 * Either button opens ChatTranslatorScreen with the pause screen as its parent, and both are added
 * reflectively through add.
 */
package com.melvora.core.client;

import com.melvora.core.client.chat.ChatTranslatorFeature;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ChatTranslatorPauseAccessory {
    private ChatTranslatorPauseAccessory() {}

    public static void attach(Object value) {
        // The hasTranslatorButton check lets attach run repeatedly on the same screen without
        // stacking buttons.
        if (!ChatTranslatorFeature.enabled() || !(value instanceof PauseScreen pause) || hasTranslatorButton(pause)) return;
        Button language = findLanguageButton(pause);
        if (language != null) {
            // width is the language button's m_5711_ clamped to 20..34, and x starts 4 past its
            // right edge: a value of 150 at m_252754_ 100 gives width 34 and x 254.
            int width = Math.max(20, Math.min(34, language.m_5711_())), x = language.m_252754_() + language.m_5711_() + 4;
            // When the right side would pass f_96543_ minus a 4 margin, the button moves to the
            // left side instead; if that leaves x below 4, the centred fallback is used.
            if (x + width > pause.f_96543_ - 4) x = language.m_252754_() - width - 4;
            if (x >= 4) {
                add(pause, Button.m_253074_(Component.m_237115_("screen.championscore.chat_translator.button"),
                        b -> Minecraft.m_91087_().m_91152_(new ChatTranslatorScreen(pause)))
                        .m_252987_(x, language.m_252907_(), width, language.m_93694_()).m_253136_());
                // Returning here keeps the fallback button from also being added.
                return;
            }
        }
        // The fallback is 200 by 20, centred horizontally, with y at a quarter of f_96544_ plus
        // 120 but never above 24.
        add(pause, Button.m_253074_(Component.m_237115_("screen.championscore.chat_translator.button"),
                b -> Minecraft.m_91087_().m_91152_(new ChatTranslatorScreen(pause)))
                .m_252987_(pause.f_96543_ / 2 - 100, Math.max(24, pause.f_96544_ / 4 + 120), 200, 20).m_253136_());
    }

    /**
     * Finds a one-argument addRenderableWidget among Screen's declared methods, by its readable or
     * its tool-made name, and calls it reflectively. If none is found or the call fails, the button
     * is quietly not added.
     */
    private static void add(PauseScreen pause, Button button) {
        try {
            for (Method method : Screen.class.getDeclaredMethods())
                if (("addRenderableWidget".equals(method.getName()) || "m_142416_".equals(method.getName())) && method.getParameterCount() == 1) {
                    method.setAccessible(true); method.invoke(pause, button); return;
                }
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    private static boolean hasTranslatorButton(PauseScreen pause) {
        // The match is made on translated label text, so it follows the client's current language.
        String expected = Component.m_237115_("screen.championscore.chat_translator.button").getString();
        for (GuiEventListener child : pause.m_6702_())
            if (child instanceof Button button && expected.equals(button.m_6035_().getString())) return true;
        return false;
    }

    private static Button findLanguageButton(PauseScreen pause) {
        // An exact translated-key match is tried first; only then is a case-insensitive search for
        // the Spanish, English or French word for language run, and the first matching button
        // wins.
        for (String key : new String[]{"gui.dragonminez.language.change", "gui.champions.language.change"}) {
            String expected = Component.m_237115_(key).getString();
            for (GuiEventListener child : pause.m_6702_())
                if (child instanceof Button button && expected.equals(button.m_6035_().getString())) return button;
        }
        for (GuiEventListener child : pause.m_6702_()) if (child instanceof Button button) {
            String text = button.m_6035_().getString().toLowerCase(Locale.ROOT);
            if (text.contains("idioma") || text.contains("language") || text.contains("langue")) return button;
        }
        return null;
    }
}
