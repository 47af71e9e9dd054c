/*
 * Picks the two aura colors for a cosmetic (a light core and a base) and paints a flame shape with
 * them. The colors come from a tint hex, a "#rrggbb" suffix on the palette name, or the named
 * palette table, in that order of priority. The same color pair drives two painters: a static
 * gallery thumbnail drawn one pixel row at a time, and an animated backdrop drawn behind the
 * player in two-pixel bands.
 */
package com.melvora.core.cosmetics.client;

import com.melvora.core.client.pause.PauseMenuPaint;
import com.melvora.core.cosmetics.api.Cosmetics;

import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Amostras de aura dos cosméticos: miniatura na galeria e chama animada atrás do jogador.
 */
public final class CosmeticAuraSwatch {
    private CosmeticAuraSwatch() {}

    /** {cor clara do núcleo, cor base} por paleta conhecida. */
    private static final Map<String, int[]> KNOWN = Map.ofEntries(
            Map.entry("deus", new int[]{0xFFFFD36A, 0xFFD8341A}),
            Map.entry("god", new int[]{0xFFFFD36A, 0xFFD8341A}),
            Map.entry("blue", new int[]{0xFFB8FBFF, 0xFF1F8EF4}),
            Map.entry("rose", new int[]{0xFFD9B8FF, 0xFFC21643}),
            Map.entry("rosa", new int[]{0xFFD9B8FF, 0xFFC21643}),
            Map.entry("divina", new int[]{0xFFFFE8A0, 0xFFFFA040}),
            Map.entry("blue_evolucao", new int[]{0xFFD6F0FF, 0xFF2440E0}),
            Map.entry("ego", new int[]{0xFFFFA8EA, 0xFF7A1FB0}),
            Map.entry("ultra_ego", new int[]{0xFFFFA8EA, 0xFF7A1FB0}),
            Map.entry("destruicao", new int[]{0xFFD9C0FF, 0xFF5B2A9E}),
            Map.entry("instinto_sinal", new int[]{0xFFE6ECFF, 0xFF4A3AE8}),
            Map.entry("ui", new int[]{0xFFE6ECFF, 0xFF4A3AE8}),
            // UI (Dominado) — miolo branco puro (como Mastered)
            Map.entry("instinto_dominado", new int[]{0xFFFFFFFF, 0xFF9AA8FF}),
            Map.entry("mastered", new int[]{0xFFFFFFFF, 0xFF9AA8FF}),
            Map.entry("forma", new int[]{0xFFB4F0FF, 0xFF2C9DD8}),
            Map.entry("divino2_saiyan_lapidada", new int[]{0xFFE4F8FF, 0xFF3FB8FF}),
            Map.entry("divino2_frostdemon_lapidada", new int[]{0xFFFFF3B0, 0xFFC98A1E}),
            Map.entry("divino2_namekian_lapidada", new int[]{0xFFFFE0B0, 0xFFFF7A1A}),
            Map.entry("divino2_human_lapidada", new int[]{0xFFFFFFFF, 0xFFE8C766}),
            Map.entry("divino2_android_lapidada", new int[]{0xFFFFFFFF, 0xFF7FBFEA}),
            Map.entry("divino2_bioandroid_lapidada", new int[]{0xFFFF9AA8, 0xFFC01830}),
            Map.entry("divino2_majin_lapidada", new int[]{0xFFFFFFFF, 0xFFFF8FC8}),
            Map.entry("divino2_sphinxian_lapidada", new int[]{0xFFF4E7C2, 0xFF8A3FD0}),
            Map.entry("divino2_demon_lapidada", new int[]{0xFFF6D96A, 0xFF5A1430}),
            Map.entry("divino2_grays_lapidada", new int[]{0xFFFFD9A8, 0xFFD8401A}));

    /**
     * Returns an empty string for null or non-aura items; colors() then finds no table entry for
     * "" and falls back to "forma".
     */
    public static String palette(Cosmetics.Item item) {
        if (item == null || !"aura".equals(item.assets().get("kind"))) return "";
        return item.assets().getOrDefault("palette", "");
    }

    /** [núcleo claro, base] — a cor do tint, o #hex no fim da palette ou a paleta conhecida. */
    public static int[] colors(String palette, String tint) {
        // hex() returns -1 when the tint is absent or not exactly six hex digits, so a valid tint
        // always takes precedence over the palette.
        int rgb = hex(tint);
        String p = palette == null ? "" : palette.trim().toLowerCase(Locale.ROOT);
        int cut = p.indexOf('#');
        if (rgb < 0 && cut >= 0) rgb = hex(p.substring(cut));
        // The hex suffix is cut off even when a tint already won, so the leftover name is never
        // used with the '#' in it.
        if (cut >= 0) p = p.substring(0, cut);
        // The core is the color mixed 55% toward white. For example, 0x3366CC becomes 0xA3BAE8
        // (51→163, 102→186, 204→232), and opaque alpha is forced onto both.
        if (rgb >= 0) return new int[]{0xFF000000 | mix(rgb, 0xFFFFFF, 0.55f), 0xFF000000 | rgb};
        // Spaces and hyphens become underscores, so "Ultra Ego" or "ultra-ego" matches the
        // "ultra_ego" key.
        int[] known = KNOWN.get(p.replace(' ', '_').replace('-', '_'));
        return known != null ? known : KNOWN.get("forma");
    }

    /** Miniatura da galeria: chama vertical, larga na base, afinando e ficando translúcida no topo. */
    public static void thumbnail(PauseMenuPaint paint, Cosmetics.Item item, int x, int y, int w, int h) {
        int[] c = colors(palette(item), null);
        int cx = x + w / 2;
        // There are at least four rows, so the rows - 1 divisor below is never zero.
        int rows = Math.max(4, h - 4);
        for (int i = 0; i < rows; i++) {
            float t = (float) i / (rows - 1);
            // The half-width follows a sine hump that is widest near the lower middle, narrowed by
            // up to 45% toward the top.
            float half = (float) (Math.pow(Math.sin(Math.PI * Math.min(1f, t * 0.92f + 0.08f)), 0.7)
                    * (1f - 0.45f * t)) * w * 0.42f;
            // The blend weight toward the core color peaks at t = 0.35 and is 0 from t = 0.85
            // upward.
            int rgb = mix(c[1] & 0xFFFFFF, c[0] & 0xFFFFFF, Math.max(0f, 1f - Math.abs(t - 0.35f) * 2f));
            // sobe mais translúcido
            int color = (Math.round(255f * (1f - 0.55f * t)) << 24) | rgb;
            int yy = y + h - 2 - i;
            // Rows narrower than one pixel are skipped instead of drawn as a sliver.
            if (half >= 1f) paint.fill(Math.round(cx - half), yy, Math.round(cx + half), yy + 1, color);
        }
    }

    /**
     * Aura animada atrás do jogador, respirando e ondulando com o tempo
     * (parada quando {@code reduced}).
     *
     * {@code cx}/{@code feet} = centro horizontal e pés do jogador na tela.
     */
    public static void backdrop(GuiGraphics g, String palette, String tint,
                                int cx, int feet, int width, int height, double seconds, boolean reduced) {
        int[] c = colors(palette, tint);
        int h = Math.max(20, height);
        int w = Math.max(16, width);
        // Breathing changes the width factor by up to ±0.04 around 0.5. When reduced is set, it
        // stays at 0.
        float breathe = reduced ? 0f : (float) Math.sin(seconds * 2.1) * 0.04f;
        // Each step covers a two-pixel band reaching from feet - i - 2 to feet - i, so the bands
        // tile upward without gaps.
        for (int i = 0; i < h; i += 2) {
            float t = (float) i / h;
            float half = (float) (Math.pow(Math.sin(Math.PI * Math.min(1f, t * 0.90f + 0.10f)), 0.65)
                    * (1f - 0.40f * t)) * w * (0.50f + breathe);
            // ondulação ao longo da altura
            if (!reduced) half *= (1f + 0.03f * (float) Math.sin(seconds * 5.3 + t * 9.0));
            // Alpha starts at 180 at the feet and falls quadratically toward 30 near the top.
            int alpha = Math.round((150f * (1f - t) * (1f - t)) + 30f);
            int rgb = mix(c[1] & 0xFFFFFF, c[0] & 0xFFFFFF, Math.max(0f, 1f - Math.abs(t - 0.30f) * 2.2f));
            if (half >= 1f) g.m_280509_(Math.round(cx - half), feet - i - 2,
                    Math.round(cx + half), feet - i, (alpha << 24) | rgb);
            // A narrower inner band at 45% width repeats the layer in the pure core color at half
            // the alpha.
            float core = half * 0.45f;
            if (core >= 1f) g.m_280509_(Math.round(cx - core), feet - i - 2,
                    Math.round(cx + core), feet - i, (Math.round(alpha * 0.5f) << 24) | (c[0] & 0xFFFFFF));
        }
    }

    /**
     * Accepts an optional leading '#' and then exactly six hex digits. Anything else, including
     * three-digit shorthand, gives -1.
     */
    private static int hex(String text) {
        if (text == null) return -1;
        String h = text.trim();
        if (h.startsWith("#")) h = h.substring(1);
        if (!h.matches("[0-9a-fA-F]{6}")) return -1;
        return Integer.parseInt(h, 16);
    }

    /**
     * Interpolates each channel linearly with k clamped to 0..1 and drops any alpha bits, so
     * callers mask alpha off before the call and OR it back in afterwards.
     */
    private static int mix(int a, int b, float k) {
        k = Math.max(0f, Math.min(1f, k));
        int r = Math.round(((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * k);
        int gg = Math.round(((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * k);
        int bl = Math.round((a & 255) + ((b & 255) - (a & 255)) * k);
        return (r << 16) | (gg << 8) | bl;
    }
}
