/*
 * Draws one notice card at a fixed width of 208 and a height of 44 plus 24 per reward row,
 * animated by its age in seconds. The card fades in over 0.12 s and out over its last 0.45 s, pops
 * as it enters, and reveals its reward rows one after another while their amounts count up, with a
 * burst of five accent dashes at the start. With reduced set, the motion is skipped and amounts
 * show in full. count shortens large integers with suffixes.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.combat.CombatNotice;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/** Draws a combat notice card with its title, subtitle and reward rows. */
public final class CombatNoticeScene {
    public static final int WIDTH = 208;
    private CombatNoticeScene() {}

    public static int height(CombatNotice n) { return 44 + n.rewards().size() * 24; }
    /**
     * Product of the fade-in and fade-out factors. With seconds 3: at age 0.06 the alpha is 0.5;
     * at age 2.8 it is 0.2/0.45, about 0.44.
     */
    public static double alpha(double age, double seconds) {
        return Math.max(0.0, Math.min(1.0, age / 0.12))
                * Math.max(0.0, Math.min(1.0, (seconds - age) / 0.45));
    }

    public static String count(BigInteger value, double age, boolean reduced) {
        // Counts up between ages 0.14 and 0.69 s on a cubic ease-out curve.
        double t = reduced ? 1.0 : Math.max(0.0, Math.min(1.0, (age - 0.14) / 0.55));
        BigInteger visible = new BigDecimal(value).multiply(BigDecimal.valueOf(1.0 - Math.pow(1.0 - t, 3)))
                .toBigInteger();
        String digits = visible.toString();
        // Counts the full thousands groups above the lowest three digits. For 1234567, seven
        // digits give group 2, so the result is 1.234567 cut to 1.23 plus the suffix M.
        int group = (digits.length() - 1) / 3;
        if (group == 0) return digits;
        String[] suffix = {"", "K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp", "Oc", "No", "Dc"};
        // Group 12 or more means at least 37 digits, so substring(1, 3) always has enough
        // characters. The result shows the first three digits in scientific style.
        if (group >= suffix.length) return digits.substring(0, 1) + "." + digits.substring(1, 3)
                + "e" + (digits.length() - 1);
        return new BigDecimal(visible).movePointLeft(group * 3)
                .setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString() + suffix[group];
    }

    public static void draw(GachaScene.Canvas canvas, CombatNotice n, String language,
                            double age, boolean reduced) {
        OpacityCanvas c = new OpacityCanvas(canvas, alpha(age, n.seconds()));
        int accent = n.accent();
        double enter = Math.max(0.0, Math.min(1.0, age / 0.26));
        double pop = reduced ? 0.0 : Math.sin(enter * Math.PI) * 0.065;
        // The two transforms shift by 104, half the width, and back, so the pop scales about the
        // card's horizontal centre. Meanwhile the card slides 4 px down into place. The pop peaks
        // at 1.065 at age 0.13.
        c.pushTransform(104, reduced ? 0 : -4 * (1.0 - enter), 0, 1.0 + pop);
        c.pushTransform(-104, 0, 0, 1);
        ChampionsPortalStyle.plate(c, 0, 0, WIDTH, height(n), 5, 0xB80A1520);
        GachaScene.rect(c, 9, 0, 25, 1, accent); GachaScene.rect(c, 0, 9, 1, 12, accent);
        c.text(n.media().text(n.title(), language), 10, 8, 13, accent, false, 188);
        c.text(n.media().text(n.subtitle(), language), 10, 26, 10, 0xFFCAD8E2, false, 188);
        for (int i = 0; i < n.rewards().size(); i++) {
            CombatNotice.Reward r = n.rewards().get(i); int y = 45 + i * 24;
            // Each row starts 0.065 s after the one before it. Row 1 fades in from 0.165 s to
            // 0.345 s.
            double reveal = reduced ? 1.0 : Math.max(0.0, Math.min(1.0, (age - 0.10 - i * 0.065) / 0.18));
            OpacityCanvas row = new OpacityCanvas(c, reveal);
            row.texture(r.icon(), 10, y - 2, 17, 17, 0xFFFFFFFF);
            // The amount's count-up is delayed by the same per-row offset as its fade.
            row.text("+" + count(r.amount(), age - i * 0.065, reduced), 33, y - 1, 15, r.color(), false, 114);
            row.text(n.media().text(r.label(), language), 153, y + 3, 9, 0xFFABBFCC, false, 46);
        }
        if (!reduced && age < 0.55) {
            double t = Math.max(0.0, age / 0.55);
            for (int i = 0; i < 5; i++) {
                double a = i * 1.77;
                GachaScene.rect(c, 194 + Math.cos(a) * (5 + 13 * t), 12 + Math.sin(a) * (5 + 13 * t),
                        1, 2, PortalScene.alpha(accent, (1.0 - t) * 0.65));
            }
        }
        // Pops both transforms pushed above.
        c.popTransform(); c.popTransform();
    }
}
