/*
 * Drawing and color helpers shared by the death screens. Text and panels go through the
 * presentation theme, while plates, buttons and underlines are built from filled rectangles. fit()
 * shortens text to a pixel width. Colors are packed 0xAARRGGBB ints: mix, fade and alpha clamp
 * their factor to 0..1, and approach() gives frame-rate independent smoothing for hover and life
 * values that callers pass to button().
 */
package com.melvora.core.client.death;

import com.melvora.core.client.ChampionsPresentationTheme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Theme-aware drawing helpers for the death interface. */
final class DeathStyle {

    static final int ACCENT = 0xFF8FE3FF;
    static final int TEXT = 0xFFE4EDF3;
    static final int MUTED = 0xFF8C9DAC;
    static final int FAINT = 0xFF6F8398;
    static final int GOLD = 0xFFEBC568;
    static final int DANGER = 0xFFFF7A6E;

    private DeathStyle() {}

    static Component text(Component value) {
        return ChampionsPresentationTheme.text(value);
    }

    static Component text(String key, Object... args) {
        return text(Component.m_237110_(key, args));
    }

    static void panel(GuiGraphics graphics, int x, int y, int w, int h, int accent, float alpha) {
        ChampionsPresentationTheme.panel(graphics, x, y, w, h, accent, alpha);
    }

    /** A filled plate with its top-left and bottom-right corners bevelled by {@code cut}. */
    static void plate(GuiGraphics graphics, int x, int y, int w, int h, int cut, int color) {
        // Nothing is drawn for a non-positive size or a zero-alpha color. cut is clamped to half
        // the shorter side, so the two bevel bands never overlap: w 20, h 6, cut 4 gives a cut of
        // 3.
        if (w <= 0 || h <= 0 || (color >>> 24) == 0) return;
        cut = Math.max(0, Math.min(cut, Math.min(w, h) / 2));
        graphics.m_280509_(x, y + cut, x + w, y + h - cut, color);
        // Row i of the top band starts cut - i pixels in, and row i counted from the bottom ends
        // cut - i pixels short. This produces the diagonal bevels, while the first rectangle fills
        // the rows between the bands.
        for (int i = 0; i < cut; i++) {
            graphics.m_280509_(x + cut - i, y + i, x + w, y + i + 1, color);
            graphics.m_280509_(x, y + h - i - 1, x + w - cut + i, y + h - i, color);
        }
    }

    /** A HUD button whose state is carried by fill and an underline, not a line around it. */
    static void button(GuiGraphics g, int x, int y, int w, int h, float hover,
                       boolean primary, boolean enabled, int accent, float life) {
        int idle = primary ? 0xE0203A4A : 0xD5192937;
        int hot = primary ? 0xF22E5568 : 0xF02B4253;
        // A disabled button gets a fixed dim fill and returns before any underline or rail is
        // drawn.
        int color = enabled ? mix(idle, hot, hover) : 0x90131F2A;
        plate(g, x, y, w, h, Math.min(4, h / 3), fade(color, life));
        if (!enabled) return;

        int line = mix(primary ? accent : 0xFF425562, accent, hover);
        // inset is the underline's full length, w - 8 floored at 0. A primary button always shows
        // at least 55% of it, while a secondary one shows only as much as its hover value.
        int inset = Math.max(0, w - 8);
        float strength = primary ? Math.max(0.55f, hover) : hover;
        if (strength > 0.01f) {
            g.m_280509_(x + 3, y + h - 2, x + 3 + Math.round(inset * strength), y + h - 1,
                    fade(line, (primary ? 0.95f : 0.75f * hover) * life));
            // Left-edge rail.
            g.m_280509_(x + 2, y + 4, x + 3, y + h - 4, fade(line, (primary ? 0.9f : 0.5f * hover) * life));
            if (hover > 0.02f && w > 28) {
                // head is where the underline ends. A strip up to 5 pixels long is drawn just
                // before it, only while hovered and only on buttons wider than 28.
                int head = x + 3 + Math.round(inset * strength);
                g.m_280509_(Math.max(x + 3, head - 5), y + h - 3, head, y + h - 1,
                        fade(line, 0.3f * hover * life));
            }
        }
    }

    /** Elides by code point so no surrogate pair is split. */
    static Component fit(Font font, Component value, int max) {
        // Width is always measured on the themed text, so the truncation matches what is drawn. A
        // max of 0 or less yields an empty component.
        Component themed = text(value);
        if (max <= 0) return Component.m_237119_();
        if (font.m_92852_(themed) <= max) return themed;
        String raw = value.getString();
        while (!raw.isEmpty() && font.m_92852_(text(Component.m_237113_(raw + "\u2026"))) > max) {
            // offsetByCodePoints steps back one whole code point, so a character made of two chars
            // is removed at once. If even the ellipsis alone is too wide, raw becomes empty and
            // only the ellipsis is returned.
            raw = raw.substring(0, raw.offsetByCodePoints(raw.length(), -1));
        }
        return text(Component.m_237113_(raw + "\u2026"));
    }

    static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Each channel is interpolated separately. Halfway between alpha 0x00 and 0xFF gives
        // 127.5, which rounds to 128.
        int alpha = Math.round((a >>> 24) * (1f - t) + (b >>> 24) * t);
        int red = Math.round((a >> 16 & 255) * (1f - t) + (b >> 16 & 255) * t);
        int green = Math.round((a >> 8 & 255) * (1f - t) + (b >> 8 & 255) * t);
        int blue = Math.round((a & 255) * (1f - t) + (b & 255) * t);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    static int fade(int color, float life) {
        int alpha = Math.round((color >>> 24 & 255) * Math.max(0f, Math.min(1f, life)));
        // The alpha is floored at 4, so a life of 0 still yields alpha 4, and an alpha of 0xFF at
        // life 0.5 gives 128.
        return Math.max(4, alpha) << 24 | color & 0xFFFFFF;
    }

    static int alpha(int rgb, float t) {
        // Any alpha already in rgb is replaced rather than scaled, so t 1 gives alpha 255.
        return Math.round(Math.max(0f, Math.min(1f, t)) * 255f) << 24 | rgb & 0xFFFFFF;
    }

    /** Framerate-independent exponential approach toward the target. */
    static float approach(float current, float target, float deltaSeconds, float rate) {
        // 1 - e^(-rate*dt) is the fraction of the gap covered in a frame, so two 0.05 s steps move
        // as far as one 0.1 s step. A negative delta counts as 0.
        return current + (target - current) * (1f - (float) Math.exp(-rate * Math.max(0f, deltaSeconds)));
    }
}
