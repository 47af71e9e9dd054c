package com.melvora.core.client.ui;

import java.util.HashSet;
import java.util.Set;

/**
 * Desenho do Núcleo: halo, moldura octogonal, anel de luz girando,
 * anel que expande e cristais em volta.
 */
public final class NucleoFx {

    private NucleoFx() {
    }

    /** Núcleo centrado em (cx, cy) de lado ~{@code size}, com cristais. */
    public static void draw(GachaScene.Canvas c, int palette, int glow,
                             double cx, double cy, double size, double spin, double tPhase) {
        draw(c, palette, glow, cx, cy, size, spin, tPhase, true);
    }

    /** {@code crystals=false}: sem os cristais em volta. */
    public static void draw(GachaScene.Canvas c, int palette, int glow,
                             double cx, double cy, double size, double spin, double tPhase,
                             boolean crystals) {
        if (tPhase <= 0.005) {
            return;
        }
        double f = size * 0.36;
        // halo de fundo
        glow(c, cx, cy, f * 1.25, palette, 0.20 * tPhase);

        // Rounded so the frame lands on whole pixels. For example, size 50 gives f = 18, h = 18
        // and k = 7.
        double h = Math.round(f * 0.98);
        double k = Math.round(f * 0.38);

        // moldura octogonal: lados retos e chanfros de k pixels
        int fr = alpha(palette, 0.55 * tPhase);
        GachaScene.rect(c, cx - h + k, cy - h, 2 * (h - k), 1, fr);
        // The bottom and right edges use -1 so the 1px line stays inside the ±h box.
        GachaScene.rect(c, cx - h + k, cy + h - 1, 2 * (h - k), 1, fr);
        GachaScene.rect(c, cx - h, cy - h + k, 1, 2 * (h - k), fr);
        GachaScene.rect(c, cx + h - 1, cy - h + k, 1, 2 * (h - k), fr);
        // Each chamfer steps one pixel per row across k rows, joining the straight edges.
        for (int i = 0; i < k; i++) {
            GachaScene.rect(c, cx - h + k - i - 1, cy - h + i, 1, 1, fr);
            GachaScene.rect(c, cx + h - k + i,     cy - h + i, 1, 1, fr);
            GachaScene.rect(c, cx - h + k - i - 1, cy + h - i - 1, 1, 1, fr);
            GachaScene.rect(c, cx + h - k + i,     cy + h - i - 1, 1, 1, fr);
        }
        // marcas nos quatro lados, fora da moldura
        int mk = alpha(glow, 0.80 * tPhase);
        GachaScene.rect(c, cx - 4, cy - h - 3, 8, 1, mk);
        GachaScene.rect(c, cx - 4, cy + h + 2, 8, 1, mk);
        GachaScene.rect(c, cx - h - 3, cy - 4, 1, 8, mk);
        GachaScene.rect(c, cx + h + 2, cy - 4, 1, 8, mk);

        // anel de luz: o anel não gira, o brilho corre nele conforme a fase,
        // repetido a cada 120°; os pontos são desenhados uma vez só
        double rr = f * 1.18;
        int steps = Math.max(64, (int) (rr * 7));
        Set<Long> seen = new HashSet<>();
        for (int i = 0; i < steps; i++) {
            double a = i * 360.0 / steps;
            // Java's % keeps the sign, so 120 is added back. For example, a = 10 and spin = 50
            // give -40, which becomes 80. Light exists only in the first 70° of each 120° slice,
            // peaking at 35°.
            double rel = ((a - spin) % 120 + 120) % 120;
            double light = rel < 70 ? Math.sin(rel / 70 * Math.PI) : 0;
            long px = Math.round(cx + Math.cos(Math.toRadians(a)) * rr);
            long py = Math.round(cy + Math.sin(Math.toRadians(a)) * rr);
            // The key deduplicates points that round to the same pixel, so translucent pixels are
            // not drawn twice and darkened. It is unique while |py| stays below 50000.
            if (seen.add(px * 100000L + py)) {
                GachaScene.rect(c, px, py, 1, 1, light > 0.05
                        ? alpha(UiTheme.mix(palette, glow, (float) light), (0.35 + 0.65 * light) * tPhase)
                        : alpha(palette, 0.22 * tPhase));
            }
        }
        // anel fino que expande e some a cada ciclo da fase
        double p = ((spin / 120.0) % 1 + 1) % 1;
        ring(c, cx, cy, rr + 3 + p * f * 0.45, alpha(palette, (1 - p) * 0.35 * tPhase));
        if (!crystals) {
            return;
        }
        // quatro cristais girando em volta, cores alternadas
        for (int q = 0; q < 4; q++) {
            // Crystals orbit 1.5 times faster than the light and sit 45° off the frame axes.
            double a = Math.toRadians(spin * 1.5 + q * 90 + 45);
            double d = f * 1.48;
            crystal(c, Math.round(cx + Math.cos(a) * d),
                Math.round(cy + Math.sin(a) * d), 3, alpha(q % 2 == 0 ? glow : palette, 0.90 * tPhase));
        }
    }

    /** Losango de raio {@code r}. */
    public static void crystal(GachaScene.Canvas c, double cx, double cy, int r, int col) {
        for (int j = -r; j <= r; j++) {
            int w = r - Math.abs(j);
            GachaScene.rect(c, cx - w, cy + j, 2 * w + 1, 1, col);
        }
    }

    /** Anel de 1px por pontinhos. */
    public static void ring(GachaScene.Canvas c, double cx, double cy, double r, int col) {
        // A fully transparent colour draws nothing, which skips the loop once the ring has faded.
        if ((col >>> 24) == 0) {
            return;
        }
        int steps = Math.max(48, (int) (r * 7));
        Set<Long> seen = new HashSet<>();
        for (int i = 0; i < steps; i++) {
            double a = i * Math.PI * 2 / steps;
            long px = Math.round(cx + Math.cos(a) * r);
            long py = Math.round(cy + Math.sin(a) * r);
            if (seen.add(px * 100000L + py)) {
                GachaScene.rect(c, px, py, 1, 1, col);
            }
        }
    }

    /**
     * Halo: centro com a força cheia, faixa do meio a 35%, borda transparente,
     * com gradiente por vértice.
     */
    public static void glow(GachaScene.Canvas c, double cx, double cy, double r,
                             int col, double strength) {
        if (strength <= 0.003 || r <= 1) {
            return;
        }
        int seg = r < 20 ? 16 : 28;
        int center = alpha(col, Math.min(1, strength));
        int mid = alpha(col, Math.min(1, strength) * 0.35);
        int edge = alpha(col, 0);
        double ry = 0.8; // achatado na vertical
        for (int i = 0; i < seg; i++) {
            double a1 = i * Math.PI * 2 / seg, a2 = (i + 1) * Math.PI * 2 / seg;
            double x1 = Math.cos(a1), y1 = Math.sin(a1) * ry;
            double x2 = Math.cos(a2), y2 = Math.sin(a2) * ry;
            // Per segment, one triangle fans the centre to the 45% band and two triangles fill the
            // quad from that band to the edge.
            c.triangle(cx, cy, center, cx + x1 * r * 0.45, cy + y1 * r * 0.45, mid, cx + x2 * r * 0.45, cy + y2 * r * 0.45, mid);
            c.triangle(cx + x1 * r * 0.45, cy + y1 * r * 0.45, mid, cx + x1 * r, cy + y1 * r, edge, cx + x2 * r, cy + y2 * r, edge);
            c.triangle(cx + x1 * r * 0.45, cy + y1 * r * 0.45, mid, cx + x2 * r, cy + y2 * r, edge, cx + x2 * r * 0.45, cy + y2 * r * 0.45, mid);
        }
    }

    /** Raios: {@code n} setores finos de {@code r0} a {@code r1}, transparentes na ponta. */
    public static void rays(GachaScene.Canvas c, double cx, double cy, double r0, double r1,
                             int n, int col, double strength, double phase) {
        if (strength <= 0.005) {
            return;
        }
        int in = alpha(col, Math.min(1, strength) * 0.80);
        int out = alpha(col, 0);
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(phase + i * 360.0 / n);
            double half = 0.055; // meia largura em radianos (~3°)
            double x0 = cx + Math.cos(a) * r0, y0 = cy + Math.sin(a) * r0;
            c.triangle(x0, y0, in,
                cx + Math.cos(a - half) * r1, cy + Math.sin(a - half) * r1, out,
                cx + Math.cos(a + half) * r1, cy + Math.sin(a + half) * r1, out);
        }
    }

    /** A cor com alfa {@code mul} (limitado a 0..1). */
    static int alpha(int c, double mul) {
        // Example: mul 0.5 gives round(127.5) = 128, so alpha is 0x80. Values outside 0..1 are
        // clamped first.
        return (Math.round((float) Math.max(0, Math.min(1, mul)) * 255) << 24) | (c & 0xFFFFFF);
    }
}
