/*
 * Renders the combo readout from a ComboHudModel. The full layout is a fading panel with a label,
 * hit count, damage text, timer bar and a short spark burst after each hit; the MINIMAL style uses
 * a compact layout instead. Callers pass the time elapsed against the model's remaining time and
 * the age of the last hit. They also pass either the earlier mantissa to ease from, or a negative
 * value to show the total directly. drawReadout also takes ready-made damage text and a hit count,
 * so values eased elsewhere can be drawn.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.hud.ComboHudModel;
import com.melvora.core.api.hud.HudPlateStyle;

import java.util.Locale;

/** Draws the combo counter HUD in its full and minimal styles. */
final class ComboHudScene {
    private ComboHudScene() {}

    /**
     * Eases from before to the model's mantissa on a cubic curve over 0.22 s. A negative before or
     * reduced motion skips the easing.
     */
    static double displayedMantissa(ComboHudModel m, double before, double age, boolean reduced) {
        if (reduced || before < 0) return m.mantissa();
        double t = 1.0 - Math.pow(1.0 - Math.min(1.0, Math.max(0.0, age) / 0.22), 3);
        return before + (m.mantissa() - before) * t;
    }

    /**
     * Moves one colour step per five hits, blending toward the next colour and clamping at the
     * last. Hits 1 to 5 blend from colour 0 toward colour 1. Seven hits are group 1, one fifth of
     * the way from colour 1 to colour 2.
     */
    static int color(ComboHudModel m) {
        int group = Math.max(0, m.hits() - 1) / 5;
        return UiTheme.mix(m.colors().get(Math.min(group, m.colors().size() - 1)),
                m.colors().get(Math.min(group + 1, m.colors().size() - 1)), Math.max(0, m.hits() - 1) % 5 / 5f);
    }

    static void draw(GachaScene.Canvas canvas, ComboHudModel m, String language,
                     double elapsed, double hitAge, double before, boolean reduced) {
        drawReadout(canvas, m, language, elapsed, hitAge,
                displayedTotal(m, before, hitAge, reduced), m.hits(), reduced);
    }

    static void drawReadout(GachaScene.Canvas canvas, ComboHudModel m, String language,
                            double elapsed, double hitAge, String number,
                            int visibleHits, boolean reduced) {
        // The panel fades over 0.30 s after the timer runs out. Example: remaining 2 and elapsed
        // 2.15 give a fade of 0.5.
        double left = Math.max(0, m.remaining() - elapsed);
        double fade = Math.min(1.0, Math.max(0.0, (m.remaining() + 0.30 - elapsed) / 0.30));
        // Nothing is drawn with zero hits or once the fade has finished.
        if (m.hits() == 0 || fade <= 0.0) return;
        OpacityCanvas c = new OpacityCanvas(canvas, fade);
        int accent = color(m);
        // The pop peaks at a hitAge of 0.14 s. Its amplitude grows from 0.08 to 0.13 at 25 hits
        // and is scaled by the effects strength.
        double pop = reduced ? 0 : Math.sin(Math.min(1.0, hitAge / 0.28) * Math.PI)
                * (0.08 + 0.05 * Math.min(1.0, m.hits() / 25.0)) * m.effects();
        if (m.style() == ComboHudModel.Style.MINIMAL) {
            drawMinimal(c, m, language, left, hitAge, number, visibleHits, reduced, accent, pop);
            return;
        }
        if (m.background()) {
            if (m.plateStyle() == HudPlateStyle.CHAMPIONS) {
                ChampionsPortalStyle.plate(c, 2, 3, 162, 69, 7, 0xDE0C1923);
            } else CompactHudStyle.panel(c, 2, 3, 162, 69, 0xDE0C1923, m.plateStyle(), accent);
        }
        GachaScene.rect(c, 8, 3, 30, 1, accent);
        if (m.showIcon()) c.icon(m.icon(), 10, 12, 18);
        c.text(m.media().text(m.label(), language), m.showIcon() ? 35 : 10, 15, 10, accent, false, 84);
        String count = Integer.toString(visibleHits);
        // Shrinks long counts. One or two digits stay at 23, three digits give about 22.3 and four
        // give about 16.7. The vertical offset keeps smaller text centred.
        double countSize = Math.min(23.0, 414.0 / Math.max(1.0, count.length() * 6.2));
        c.pushTransform(114, 12 + (23 - countSize) * 0.5, 0, 1 + pop);
        c.text(count, 0, 0, countSize, accent, false, 46); c.popTransform();
        c.text(number, 10, 35, 16, 0xFFE4EDF3, false, 145);
        if (m.showDamageLabel()) c.text(m.media().text(m.damageLabel(), language), 10, 56, 8, 0xFF8C9DAC, false, 145);
        if (m.showTimer()) {
            GachaScene.rect(c, 10, 69, 144, 1, 0xFF24363E);
            // Bar fraction is clamped at 1, so extra remaining time never overflows the track.
            GachaScene.rect(c, 10, 69, 144 * Math.min(1, left / m.duration()), 1, accent);
        }
        if (!reduced && hitAge < 0.32 && m.effects() > 0) {
            // Four spark dashes move outward from 4 to 12 px and fade over 0.32 s after a hit.
            double t = hitAge / 0.32;
            for (int i = 0; i < 4; i++) {
                double a = i * 1.9, d = 4 + t * 8;
                GachaScene.rect(c, 150 + Math.cos(a) * d, 13 + Math.sin(a) * d,
                        1, 2, ((int) ((1 - t) * m.effects() * 180) << 24) | (accent & 0xFFFFFF));
            }
        }
    }

    static String displayedTotal(ComboHudModel m, double before, double age, boolean reduced) {
        // During the first 0.22 s after a hit, the total is shown as the eased mantissa with one
        // decimal and the model's suffix. Otherwise it is the model's own text.
        if (!reduced && age < 0.22 && before >= 0 && m.mantissa() > 0.0) {
            return String.format(Locale.ROOT, "%.1f", displayedMantissa(m, before, age, false)) + m.suffix();
        }
        return m.displayTotal();
    }

    private static void drawMinimal(GachaScene.Canvas c, ComboHudModel m, String language,
                                    double left, double age, String number, int visibleHits,
                                    boolean reduced, int accent, double pop) {
        int w = m.width(), h = m.height();
        if (m.background()) CompactHudStyle.panel(c, 0, 0, w, h - 2, 0xDC0B1520,
                m.plateStyle(), accent);
        if (m.showIcon()) c.icon(m.icon(), 8, 8, 12);
        c.text(m.media().text(m.label(), language), m.showIcon() ? 24 : 8, 11, 8, accent,
                false, m.showIcon() ? 42 : 58);
        String hits = Integer.toString(visibleHits);
        // 704 is 16 times 44, so a count wider than 44 px at size 16 is scaled down to fit 44 px.
        double countSize = Math.min(16.0, 704.0 / Math.max(1.0, c.textWidth(hits, 16.0)));
        double countWidth = c.textWidth(hits, countSize);
        // Centres the count on a point 9 px plus half its width in from the right edge, so the pop
        // scales it in place.
        c.pushTransform(w - 9 - countWidth / 2.0, 15, 0, 1 + pop);
        c.text(hits, 0, -countSize / 2.0, countSize, accent, true, 46); c.popTransform();
        c.text(number, 8, 26, 12, 0xFFE4EDF3, false, w - 16);
        if (m.showDamageLabel()) c.text(m.media().text(m.damageLabel(), language), 8, 40, 7,
                0xFF91A4B5, false, w - 16);
        if (m.showTimer()) {
            GachaScene.rect(c, 8, h - 5, w - 16, 1, 0x50384B5B);
            GachaScene.rect(c, 8, h - 5, (w - 16) * Math.min(1, left / m.duration()), 1, accent);
        }
        if (!reduced && age < 0.32 && m.effects() > 0) {
            double t = age / 0.32;
            int flash = ((int) ((1 - t) * m.effects() * 95) << 24) | (accent & 0xFFFFFF);
            // After a hit, a flash line sweeps from left to right along the bottom while it
            // shrinks and fades.
            GachaScene.rect(c, 8 + (w - 34) * t, h - 7, 18 * (1 - t), 1, flash);
            for (int i = 0; i < 3; i++) {
                double a = i * 2.1, d = 2 + t * 3;
                GachaScene.rect(c, w - 7 + Math.cos(a) * d, 14 + Math.sin(a) * d,
                        1, 1, ((int) ((1 - t) * m.effects() * 170) << 24) | (accent & 0xFFFFFF));
            }
        }
    }

}
