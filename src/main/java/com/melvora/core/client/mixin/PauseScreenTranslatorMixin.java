/*
 * Adds a 34-pixel-wide chat translator button to the pause screen after its init finishes, but
 * only while ChatTranslatorFeature is enabled. It looks for a language button, first by two
 * translation keys and then by label text, places the new button on that button's row and height,
 * and picks an x where it overlaps no other button. The button opens ChatTranslatorScreen with the
 * pause screen as its parent. If a button already shows the translator label, none is added.
 */
package com.melvora.core.client.mixin;

import com.melvora.core.client.ChatTranslatorScreen;
import com.melvora.core.client.chat.ChatTranslatorFeature;

import java.util.Locale;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
public abstract class PauseScreenTranslatorMixin extends Screen {
    protected PauseScreenTranslatorMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void championscore$addTranslatorButton(CallbackInfo info) {
        if (!ChatTranslatorFeature.enabled()) {
            return;
        }
        Button language = championscore$findLanguageButton();
        // Without a language button the row falls back to f_96544_ / 4 + 120, never above 24; e.g.
        // f_96544_ of 240 gives y 180, and the height defaults to 20.
        int y = language == null ? Math.max(24, this.f_96544_ / 4 + 120) : language.m_252907_();
        int height = language == null ? 20 : language.m_93694_();
        // Matching is on resolved label text, so any button showing the same string counts as
        // already present.
        if (championscore$findButton("screen.championscore.chat_translator.button") == null) {
            int x = championscore$findAccessoryX(language, y, 34);
            m_142416_(Button.m_253074_(Component.m_237115_("screen.championscore.chat_translator.button"), button -> f_96541_.m_91152_(new ChatTranslatorScreen(this))).m_252987_(x, y, 34, height).m_253136_());
        }
    }

    @Unique
    private Button championscore$findButton(String key) {
        // Keys are resolved to display text first because buttons are compared by their shown
        // label, not by key.
        String expected = Component.m_237115_(key).getString();
        for (GuiEventListener child : m_6702_()) {
            if (child instanceof Button button && expected.equals(button.m_6035_().getString())) {
                return button;
            }
        }
        return null;
    }

    /**
     * Tries 4 pixels right of the language button, then 4 pixels left of it (or f_96543_ / 2 - 100
     * and f_96543_ / 2 + 104 without one), then scans from x 4 in steps of buttonWidth + 4; e.g. a
     * language button at x 100, width 98 gives 202, then 62. If nothing is free it returns the
     * rightmost x that keeps a 4-pixel margin, even if that overlaps.
     */
    @Unique
    private int championscore$findAccessoryX(Button language, int y, int buttonWidth) {
        int[] candidates = language == null
                ? new int[] {this.f_96543_ / 2 - 100, this.f_96543_ / 2 + 104}
                : new int[] {language.m_252754_() + language.m_5711_() + 4, language.m_252754_() - buttonWidth - 4};
        for (int x : candidates) {
            if (championscore$isFree(x, y, buttonWidth)) {
                return x;
            }
        }
        for (int x = 4; x + buttonWidth <= this.f_96543_ - 4; x += buttonWidth + 4) {
            if (championscore$isFree(x, y, buttonWidth)) {
                return x;
            }
        }
        return Math.max(4, this.f_96543_ - buttonWidth - 4);
    }

    @Unique
    private boolean championscore$isFree(int x, int y, int buttonWidth) {
        // Positions closer than 4 pixels to either side of f_96543_ are rejected before any
        // overlap check.
        if (x < 4 || x + buttonWidth > this.f_96543_ - 4) {
            return false;
        }
        for (GuiEventListener child : m_6702_()) {
            // Axis-aligned rectangle overlap test against every button; the candidate's height is
            // taken as a fixed 20 here.
            if (child instanceof Button button
                    && x < button.m_252754_() + button.m_5711_()
                    && x + buttonWidth > button.m_252754_()
                    && y < button.m_252907_() + button.m_93694_()
                    && y + 20 > button.m_252907_()) {
                return false;
            }
        }
        return true;
    }

    @Unique
    private Button championscore$findLanguageButton() {
        // Exact labels from these keys are tried first across all children, then any button whose
        // lowercase label contains one of three words; the first match in child order wins.
        String[] keys = {
                "gui.dragonminez.language.change",
                "gui.champions.language.change"
        };
        for (String key : keys) {
            String expected = Component.m_237115_(key).getString();
            for (GuiEventListener child : m_6702_()) {
                if (child instanceof Button button && expected.equals(button.m_6035_().getString())) {
                    return button;
                }
            }
        }
        for (GuiEventListener child : m_6702_()) {
            if (child instanceof Button button) {
                String text = button.m_6035_().getString().toLowerCase(Locale.ROOT);
                if (text.contains("idioma") || text.contains("language") || text.contains("langue")) {
                    return button;
                }
            }
        }
        return null;
    }
}
