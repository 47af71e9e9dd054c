/*
 * Draws an animated title card from one age value. The centred label fades in first, then each
 * title code point eases in with a 0.035 stagger, then a rule widens under the title, and the
 * subtitle fades in last. The caller's alpha scales every stage, and a value of 0.02 or less, or a
 * null title, draws nothing. ease is a cubic ease-out. fade scales a colour's own alpha with a
 * floor of 4, while argb builds a colour from RGB and a fractional alpha.
 */
package com.melvora.core.client.ui;

import com.melvora.core.client.ChampionsPresentationTheme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Shared animated title card: a label, a per-glyph stamped title, an
 * expanding rule and a subtitle, drawn over a soft dark band.
 */
public final class CinematicCard {
    private CinematicCard() {}

    /**
     * Clamps its input, so callers can pass raw (age - delay)/duration: 0 at or below 0, 1 at or
     * above 1, and .875 at t .5.
     */
    public static float ease(float t) {
        t = Math.max(0F, Math.min(1F, t));
        return 1F - (1F - t) * (1F - t) * (1F - t);
    }

    public static void draw(GuiGraphics g,
                            Font font,
                            Component label,
                            Component title,
                            Component subtitle,
                            int width,
                            int centerY,
                            float alpha,
                            float age,
                            int rgb,
                            int accent) {
        if (alpha <= 0.02F || title == null) return;
        int y = centerY;
        int band = 70;

        // A soft dark band keeps the card readable on bright backgrounds.
        g.m_280024_(0, y - band / 2 - 14, width, y + 6,
                argb(0x05080c, 0.0F), argb(0x05080c, 0.42F * alpha));
        g.m_280024_(0, y + 6, width, y + band / 2 + 18,
                argb(0x05080c, 0.42F * alpha), argb(0x05080c, 0.0F));

        if (label != null) {
            Component l = ChampionsPresentationTheme.text(label);
            float la = ease(age / 0.40F) * alpha;
            g.m_280614_(font, l, (width - font.m_92852_(l)) / 2,
                    y - 16, fade(0xff000000 | accent, 0.95F * la), false);
        }

        // Splitting by code point keeps a surrogate pair as one glyph. Tracking shrinks from 5.7
        // to 1.2 as condense reaches 1 at age .90.
        int[] cps = title.getString().codePoints().toArray();
        float condense = ease(age / 0.90F);
        float tracking = 1.2F + 4.5F * (1F - condense);
        float natural = 0F;
        Component[] glyphs = new Component[cps.length];
        for (int i = 0; i < cps.length; i++) {
            glyphs[i] = ChampionsPresentationTheme.text(Component.m_237113_(
                    new String(Character.toChars(cps[i]))));
            natural += font.m_92852_(glyphs[i]);
        }
        // Scale is fitted to the final (condensed) tracking so it stays stable during the animation.
        float fit = width - 60F;
        // Fits width-60 against the condensed width and clamps to 1.5..2.4. For example, natural
        // 100 over 11 glyphs gives 112, so a 400-wide screen gives 340/112 ≈ 3.04, clamped to 2.4.
        float scale = Math.max(1.5F, Math.min(2.4F,
                fit / Math.max(1F, natural + 1.2F * Math.max(0, cps.length - 1))));
        scale = TitleText.snap(scale);
        float total = natural + tracking * Math.max(0, cps.length - 1);
        // Starting at minus half the current tracked width keeps the row centred while the
        // tracking contracts.
        float x = -total / 2F;
        for (int i = 0; i < glyphs.length; i++) {
            float glyphAlpha = ease((age - i * 0.035F) / 0.50F) * alpha;
            if (glyphAlpha > 0.02F) {
                // While a glyph fades in, an accent ghost is drawn first, shifted right and down
                // by an offset that shrinks as glyphAlpha rises. Its strength 0.5*(1-a)*min(1,2a)
                // peaks partway through the fade.
                if (glyphAlpha < 0.98F * alpha) {
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(width / 2F + (x + 2.2F * (1F - glyphAlpha)) * scale,
                            y + 1.1F * (1F - glyphAlpha) * scale, 0);
                    g.m_280168_().m_85841_(scale, scale, 1);
                    g.m_280614_(font, glyphs[i], 0, 0, fade(0xff000000 | accent,
                            0.50F * (1F - glyphAlpha) * Math.min(1F, glyphAlpha * 2F)), false);
                    g.m_280168_().m_85849_();
                }
                // The main glyph uses the rounded unscaled x, while the ghost uses the unrounded
                // one.
                TitleText.title(g, glyphs[i], width / 2F + Math.round(x) * scale, y,
                        0xff000000 | rgb, glyphAlpha, scale, 0xff000000 | accent);
            }
            x += font.m_92852_(glyphs[i]) + tracking;
        }

        int ruleY = y + Math.round(9F * scale) + 5;
        // The rule grows from age .25 to .85 up to 70% of the scaled title width, capped at
        // width-40.
        int rule = Math.round(Math.min(width - 40, total * scale * 0.70F)
                * ease((age - 0.25F) / 0.60F));
        if (rule > 1) {
            g.m_280509_(width / 2 - rule / 2, ruleY, width / 2 + rule / 2, ruleY + 1,
                    fade(0xff000000 | accent, 0.85F * alpha));
        }
        if (subtitle != null) {
            Component s = ChampionsPresentationTheme.text(subtitle);
            float sa = ease((age - 0.45F) / 0.50F) * alpha;
            if (sa > 0.02F) g.m_280614_(font, s, (width - font.m_92852_(s)) / 2,
                    ruleY + 7, fade(0xffa9bccf, sa), false);
        }
    }

    public static int fade(int color, float opacity) {
        // For example, alpha 0xff at opacity .5 rounds to 128, and opacity 0 still yields alpha 4.
        int alpha = Math.round((color >>> 24 & 0xff)
                * Math.max(0F, Math.min(1F, opacity)));
        return Math.max(4, alpha) << 24 | (color & 0xffffff);
    }

    public static int argb(int rgb, float alpha) {
        // Ignores any alpha bits in rgb and has no floor; 0.42 gives 0.42*255 ≈ 107.
        return Math.round(Math.max(0F, Math.min(1F, alpha)) * 255F) << 24
                | (rgb & 0xffffff);
    }
}
