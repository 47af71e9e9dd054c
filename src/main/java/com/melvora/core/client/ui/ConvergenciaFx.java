package com.melvora.core.client.ui;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Random;

/** Shared drawing helpers: palette, easing curves, text helpers, pixel glyphs and effects. */
final class ConvergenciaFx {

    static final int   TEXT     = -1774093;
    static final int   MUTED    = -7561812;
    static final int   DIM      = -10588548;
    static final int   SALMON   = -1336451;
    static final int   GOLD     = -1325720;
    static final int   GOLD_HI  = -6234;
    static final int   GREEN    = -7414900;
    static final int   CYAN     = -7024670;

    /** Colour by tier (0..6). */
    static final int[] COR = {-4537143, -8789681, -11422209, -2657281,
            -18110, -42899, -11537437};
    /**
     * Highlight colour for each tier, in the same order as COR. Both arrays need seven entries to
     * match tier().
     */
    static final int[] COR_HI = {-1577488, -3147844, -4201217, -863233,
            -5704, -15156, -3802123};

    /** Tier gem (0..6): same order as COR. */
    static final String[] GEMA = {
            "minecraft:textures/item/quartz.png",
            "dragonminez:textures/item/champions/unusual_gem.png",
            "dragonminez:textures/item/champions/rare_gem.png",
            "dragonminez:textures/item/champions/epic_gem.png",
            "dragonminez:textures/item/champions/legendary_gem.png",
            "dragonminez:textures/item/champions/mystic_gem.png",
            "dragonminez:textures/item/champions/cristal_exotico.png"};

    /** Roman numerals for ranks 1..9. */
    static final String[] ROMANO = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"};

    static final String CHAVE      = "dragonminez:textures/item/champions/key_cosmica_key.png";

    private ConvergenciaFx() {
    }

    /** Tier clamped 0..6. */   static int tier(int t) { return Math.max(0, Math.min(6, t)); }

    /** Rank I..IX in Roman numeral, or the number out of range. */
    static String romano(int rank) {
        // Zero, negative and ranks above IX fall back to plain digits.
        return rank >= 1 && rank <= ROMANO.length ? ROMANO[rank - 1] : Integer.toString(rank);
    }

    /** Localized rarity name for the tier. */
    static String rar(GachaScene.Canvas c, int t) { return c.localized("@summon_tier_" + tier(t)); }

    static String up(String s) { return s.toUpperCase(Locale.ROOT); }
    static double clamp(double v) { return Math.max(0, Math.min(1, v)); }
    /**
     * Smoothstep: 0.25 gives 0.15625, and 0.5 stays 0.5.
     */
    static double ease(double v) { v = clamp(v); return v * v * (3 - 2 * v); }

    /** Ease with a slight overshoot past 1. */
    static double back(double v) { v = clamp(v) - 1; return 1 + 2.4 * v * v * v + 1.4 * v * v; }

    /** Out-cubic: fast start, soft end (appearance). */
    static double outc(double v) { v = 1 - clamp(v); return 1 - v * v * v; }

    static int alpha(int c, double al) { return NucleoFx.alpha(c, al); }

    /** Blends a toward b by k, clamped to [0, 1]. */
    static int mix(int a, int b, double k) {
        return UiTheme.mix(a, b, (float) clamp(k));
    }

    /** Truncates s with an ellipsis so it fits within max. */
    static String fit(GachaScene.Canvas c, String s, double tam, double max) {
        // Text that already fits comes back unchanged, without an ellipsis.
        if (c.textWidth(s, tam) <= max) return s;
        String r = s;
        while (r.length() > 1 && c.textWidth(r + "\u2026", tam) > max) r = r.substring(0, r.length() - 1);
        return r + "\u2026";
    }

    /** Percentage rounded to three decimals, without trailing zeros, with the localized decimal separator. */
    static String pct(GachaScene.Canvas c, double v) {
        // Rounds before converting, so 0.1234 gives "0.123" and 12.5 stays "12.5". toPlainString
        // keeps 100 as "100" instead of exponent form.
        double r = Math.round(v * 1000.0) / 1000.0;
        String s = BigDecimal.valueOf(r).stripTrailingZeros().toPlainString();
        return s.replace(".", c.localized("@conv_decimal")) + "%";
    }

    // ==========================================================================
    // Textures, items and text

    /** Texture centred on (cx, cy) with size s. */
    static void tex(GachaScene.Canvas c, String t, double cx, double cy, double s, double op) {
        c.texture(t, cx - s / 2, cy - s / 2, s, s, alpha(-1, op));
    }

    /** Item if given, otherwise texture, centred with opacity. */
    static void obj(GachaScene.Canvas c, String item, String textura, double cx, double cy, double s, double op) {
        // Skips icons under one pixel or almost invisible. A non-empty item takes precedence over
        // the texture.
        if (s < 1 || op <= 0.01) return;
        if (item != null && !item.isEmpty()) {
            c.itemWithOpacity(item, cx - s / 2, cy - s / 2, s, op);
        } else if (textura != null && !textura.isEmpty()) {
            tex(c, textura, cx, cy, s, op);
        }
    }

    /** Title with a glyph gradient: drop shadow, dark rim, then the text in horizontal bands from top to bottom colour. */
    static void title(GachaScene.Canvas c, String s, double cx, double y, int size, int top, int bot, double op) {
        if (op <= 0.01) return;
        double w = c.textWidth(s, size);
        double x = cx - w / 2;
        // The outline offset grows with size, never below one pixel. Size 18 gives 2.
        double px = Math.max(1, size / 9.0);
        int rim = alpha(mix(bot, -16579061, 0.86), op);
        double[][] rimO = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
        // The shadow is drawn first, 2 px lower, so the rim and bands cover it.
        c.text(s, x, y + 2 * px, size, alpha(-16777216, 0.55 * op), false, (int) w + 8);
        for (double[] o : rimO) c.text(s, x + o[0] * px, y + o[1] * px, size, rim, false, (int) w + 8);

        // The gradient comes from drawing the same text four times, each clipped to one horizontal
        // band.
        int bands = 4;
        // Approximate glyph height: size 18 gives 17.
        double h = size * 8.0 / 9.0 + 1;
        for (int i = 0; i < bands; i++) {
            double by0 = y + h * i / bands;
            double bh0 = h / bands + (i == bands - 1 ? 4 : 0);
            // The first band reaches half a size above y, and the last band 4 px below, so glyph
            // parts outside the nominal height are not cut off.
            if (i == 0) {
                by0 -= size * 0.5;
                bh0 += size * 0.5;
            }
            c.pushClip(x - 4, by0, w + 8, bh0);
            // Band blend factors run 0.1, 0.43, 0.77 and 1.1. mix clamps the last one to the
            // bottom colour.
            c.text(s, x, y, size, alpha(mix(top, bot, (i + 0.3) / (bands - 1)), op), false, (int) w + 8);
            // Every pushClip needs its popClip, or later drawing stays clipped.
            c.popClip();
        }
    }


    /** n tapered rays from (cx, cy) between r0 and r1, rotated by {@code fase} degrees.
     * Each ray is four triangles, brightest near its base and fading toward the ends. */
    static void raios(GachaScene.Canvas c, double cx, double cy, double r0, double r1, int n, int col, double al, double fase) {
        if (al <= 0.004) return;
        int pk = alpha(col, Math.min(1.0, al));
        int z = alpha(col, 0);
        for (int i = 0; i < n; i++) {
            // Deterministic per-index hashes in [0, 1). The rays keep the same shape every frame
            // instead of flickering.
            double h1 = Math.abs(Math.sin(i * 12.9898 + 4.1) * 43758.5453) % 1.0;
            double h2 = Math.abs(Math.sin(i * 78.233 + 1.7) * 12543.113) % 1.0;
            // Each ray is jittered up to 7 degrees either side of even spacing.
            double ang = Math.toRadians(fase + i * 360.0 / n + (h1 - 0.5) * 14.0);
            // Half-width ranges from 0.012 to 0.042 radians.
            double half = 0.012 + 0.030 * h2;
            // Ray length is 55% to 100% of the r0..r1 span.
            double re = r0 + (r1 - r0) * (0.55 + 0.45 * h1);
            // The widest, brightest point sits 28% of the way along the ray.
            double rm = r0 + (re - r0) * 0.28;
            double bx = cx + Math.cos(ang) * r0, by = cy + Math.sin(ang) * r0;
            double ex = cx + Math.cos(ang) * re, ey = cy + Math.sin(ang) * re;
            double lx = cx + Math.cos(ang - half) * rm, ly = cy + Math.sin(ang - half) * rm;
            double rx = cx + Math.cos(ang + half) * rm, ry = cy + Math.sin(ang + half) * rm;
            double mx = cx + Math.cos(ang) * rm, my = cy + Math.sin(ang) * rm;
            c.triangle(bx, by, z, mx, my, pk, lx, ly, z);
            c.triangle(bx, by, z, rx, ry, z, mx, my, pk);
            c.triangle(mx, my, pk, ex, ey, z, lx, ly, z);
            c.triangle(mx, my, pk, rx, ry, z, ex, ey, z);
        }
    }

    /** Pixel glyphs drawn from origin (x, y) in colour col. */

    /** Closed padlock. */
    static void lock(GachaScene.Canvas c, double x, double y, int col) {
        GachaScene.rect(c, x + 1, y + 4, 8, 6, col);
        GachaScene.rect(c, x + 2, y + 1, 1, 3, col);
        GachaScene.rect(c, x + 7, y + 1, 1, 3, col);
        GachaScene.rect(c, x + 3, y, 4, 1, col);
    }

    static void check(GachaScene.Canvas c, double x, double y, int col) {
        for (int i = 0; i < 3; i++) GachaScene.rect(c, x + i, y + 3 + i, 1, 2, col);
        for (int i = 0; i < 5; i++) GachaScene.rect(c, x + 3 + i, y + 4 - i, 1, 2, col);
    }

    /** Small solid triangle, pointing right when {@code dir}, otherwise left. */
    static void tri(GachaScene.Canvas c, double x, double y, boolean dir, int col) {
        for (int i = 0; i < 4; i++) {
            // Columns of height 7, 5, 3 and 1 make a 4 by 7 shape. The tallest column is on the
            // left when dir is true.
            GachaScene.rect(c, dir ? x + i : x + 3 - i, y + i, 1, 7 - 2 * i, col);
        }
    }

    // ==========================================================================
    // Stars
    // ------------------------------------------------------------------------
    // 170 points from a fixed seed (x, y, brightness, twinkle phase); they drift
    // horizontally with time and wrap around the area.

    private static final double[][] ST = new double[170][4];

    static {
        // The fixed seed gives the same star field on every run.
        Random r = new Random(77L);
        for (double[] s : ST) {
            s[0] = r.nextDouble();
            s[1] = r.nextDouble();
            s[2] = 0.3 + r.nextDouble() * 0.7;
            s[3] = r.nextDouble() * 6.28;
        }
    }

    static void estrelas(GachaScene.Canvas c, double x, double y, double w, double h, int acc, double t, double op) {
        for (double[] s : ST) {
            // Brighter stars drift faster, and the modulo wraps them back inside the width.
            double px = x + (s[0] * w + t * 2.5 * s[2]) % w;
            double py = y + s[1] * h;
            // The twinkle swings from -0.05 to 0.75. The 0.06 floor below keeps every star faintly
            // visible.
            double tw = 0.35 + 0.4 * Math.sin(t * 1.2 + s[3]);
            // Only stars brighter than 0.8 are drawn 2 px wide.
            double sz = s[2] > 0.8 ? 2 : 1;
            GachaScene.rect(c, Math.round(px), Math.round(py), sz, sz, alpha(mix(-3153682, acc, 0.25), Math.max(0.06, tw) * s[2] * op));
        }
    }

    // ==========================================================================
    // Objects
    // ------------------------------------------------------------------------

    /** CRISTAL DO CORACAO - losango em camadas com brilho e contorno. */
    static void cristal(GachaScene.Canvas c, double x, double y, double r, int acc, int hi, double op) {
        if (op <= 0.01) return;
        double w = r * 0.64;
        double m = y + r * 0.20;   // vertice interno deslocado para baixo
        NucleoFx.glow(c, x, y, r * 2.1, acc, 0.30 * op);
        // faces: esquerda mais tenue, direita mais densa
        c.triangle(x, y - r, alpha(hi, 0.95 * op), x, m, alpha(acc, 0.55 * op), x - w, y, alpha(acc, 0.28 * op));
        c.triangle(x, y - r, alpha(hi, 0.95 * op), x + w, y, alpha(acc, 0.42 * op), x, m, alpha(acc, 0.55 * op));
        c.triangle(x - w, y, alpha(acc, 0.28 * op), x, m, alpha(acc, 0.55 * op), x, y + r, alpha(acc, 0.72 * op));
        c.triangle(x + w, y, alpha(acc, 0.42 * op), x, y + r, alpha(acc, 0.72 * op), x, m, alpha(acc, 0.55 * op));
        double[][] p = {{x, y - r}, {x + w, y}, {x, y + r}, {x - w, y}};
        for (int i = 0; i < 4; i++) {
            // Index (i + 1) % 4 joins the last vertex back to the first, closing the outline.
            double[] u = p[i], v = p[(i + 1) % 4];
            ConvergenceCoreArt.stroke(c, u[0], u[1], v[0], v[1], 1.1, hi, 0.90 * op);
        }
    }

    /** Key icon: the given item or texture, otherwise the default key texture. */
    static void chave(GachaScene.Canvas c, String item, String textura, double cx, double cy, double size, double op) {
        // The default key texture is used only when both item and texture are null or empty.
        if ((item == null || item.isEmpty()) && (textura == null || textura.isEmpty())) {
            tex(c, CHAVE, cx, cy, size, op);
        } else {
            obj(c, item, textura, cx, cy, size, op);
        }
    }

    // ==========================================================================
    // Components

    /** Action button: hero style with accent gradient and sweep, hover blend ({@code over}),
     * hold-progress fill ({@code hold}) and an optional key cost line ({@code custo}). */
    static void botao(GachaScene.Canvas c, int x, int y, int w, int h, String label, String sub, boolean on,
                      boolean heroi, int acc, int hi, double over, double hold, int custo, double t, String chaveItem, String chaveTex) {
        int face = !on ? -1340924118
                : heroi ? mix(-267116757, acc, over > 0.5 ? 0.08 : 0.03)
                : mix(-451335881, -265600429, over);
        ChampionsPortalStyle.plate(c, x, y, w, h, 6, face);
        if (on && heroi) {
            double g0 = over > 0.5 ? 0.20 : 0.13;
            c.triangle(x + 2, y + 1, alpha(acc, g0), x + w - 2, y + 1, alpha(acc, g0), x + w - 2, y + h - 1, alpha(acc, 0));
            c.triangle(x + 2, y + 1, alpha(acc, g0), x + w - 2, y + h - 1, alpha(acc, 0), x + 2, y + h - 1, alpha(acc, 0));
            GachaScene.rect(c, x + 6, y, w - 12, 1, alpha(hi, 0.9));
            GachaScene.rect(c, x, y + 6, 1, h - 12, alpha(acc, 0.9));
            GachaScene.rect(c, x + 3, y + h - 1, w - 9, 1, alpha(acc, 0.5));
            // The sweep repeats about every 4.5 time units. Its 18 px bar spans x+6 to x+w-6,
            // staying inside the 6 px insets.
            double g = (t * 0.22) % 1.0;
            GachaScene.rect(c, x + 6 + (w - 30) * g, y, 18, 1, hi);
        } else if (on) {
            GachaScene.rect(c, x + 6, y, 28, 1, alpha(acc, 0.6));
            GachaScene.rect(c, x, y + 6, 1, 14, alpha(acc, 0.4));
        }
        if (hold > 0) {
            // The fill width scales with hold: 0.5 covers half the button.
            ChampionsPortalStyle.plate(c, x, y, (int) (w * hold), h, 6, alpha(acc, 0.55));
            GachaScene.rect(c, x + w * hold - 1, y + 2, 1, h - 4, hi);
        }
        int tc = !on ? DIM : heroi ? hi : TEXT;
        // With a cost, sub is shown as "× sub" beside a key icon instead of as a subtitle line.
        if (custo > 0) {
            c.text(fit(c, label, heroi ? 14 : 12, w - 12), x + w / 2.0, y + 11, heroi ? 14 : 12, tc, true, w - 8);
            String cs = "\u00d7 " + sub;
            // The icon takes 14 px. Adding the text width lets the icon and text centre together
            // as one group.
            double cw = 14 + c.textWidth(cs, 11);
            chave(c, chaveItem, chaveTex, x + w / 2.0 - cw / 2.0 + 6, y + 36, 14, on ? 1 : 0.35);
            c.text(cs, x + w / 2.0 - cw / 2.0 + 15, y + 31, 11, on ? (heroi ? hi : MUTED) : DIM, false, 60);
        } else {
            c.text(fit(c, label, 14, w - 12), x + w / 2.0, y + 11, 14, tc, true, w - 8);
            c.text(fit(c, sub, 9, w - 20), x + w / 2.0, y + 32, 9, on ? MUTED : DIM, true, w - 12);
        }
    }
}
