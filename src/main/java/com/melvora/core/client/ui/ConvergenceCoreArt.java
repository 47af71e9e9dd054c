/*
 * Draws an animated emblem centred at (440, 307) from halos, rings, rotating arcs, four orbiting
 * dots and a shaded diamond. Every shape is built from coloured triangles whose alpha falls to
 * zero at the edges, which gives soft outlines. Animation time is `time * movement`, and `still`
 * freezes the emblem at t = 0. `halo` and `stroke` take any position, but `arc` always centres on
 * (440, 307).
 */
package com.melvora.core.client.ui;

/** Convergence center drawn from triangles with soft alpha at every curved edge. */
final class ConvergenceCoreArt {
    private ConvergenceCoreArt() {
    }

    static void draw(GachaScene.Canvas c, double time, int accent, boolean still, double movement) {
        // With `still` set, t stays 0, so every frame is the same image.
        double t = still ? 0.0 : time * movement;
        // Pulses between 0.975 and 1.025, scaling the inner halo and the diamond.
        double breath = 1.0 + 0.025 * Math.sin(t * 1.25);
        halo(c, 440, 307, 128, accent, 0.10);
        halo(c, 440, 307, 66 * breath, accent, 0.16);
        // A length of 2π draws a full ring.
        arc(c, 125, 0, 6.283185307179586, 0.55, accent, 0.18, false);
        arc(c, 111, 0, 6.283185307179586, 0.60, accent, 0.13, false);
        for (int i = 0; i < 3; i++) {
            // Three arcs sit 120° apart and rotate slowly. Each is drawn first as a wide, faint
            // glow, then as a narrow, bright core. The radius-111 arcs turn the opposite way.
            double angle = t * 0.16 + i * Math.PI * 2.0 / 3.0;
            arc(c, 84, angle, 1.58, 6.0, accent, 0.045, true);
            arc(c, 84, angle, 1.58, 1.4, accent, 0.85, true);
            arc(c, 111, -t * 0.095 + i * Math.PI * 2.0 / 3.0 + 0.5, 0.72, 0.9, accent, 0.5, true);
        }
        for (int i = 0; i < 4; i++) {
            // Four dots start at 45° offsets on radius 125 and drift slowly around it.
            double a = i * Math.PI / 2.0 + Math.PI / 4.0 + t * 0.045;
            double x = 440 + Math.cos(a) * 125;
            double y = 307 + Math.sin(a) * 125;
            halo(c, x, y, 6.0, accent, 0.27);
            halo(c, x, y, 1.7, 0xFFF3EEFF, 0.95);
        }
        // The diamond's half-width is 0.64 of its half-height; for r = 43 that is about 27.5. Its
        // four triangles meet at (440, 316), 9 px below the centre, and their differing vertex
        // alphas shade the faces.
        double r = 43.0 * breath;
        double w = r * 0.64;
        c.triangle(440, 307 - r, alpha(0xFFEDE7FF, 0.90), 440, 316, alpha(accent, 0.48), 440 - w, 307, alpha(accent, 0.24));
        c.triangle(440, 307 - r, alpha(0xFFEDE7FF, 0.90), 440 + w, 307, alpha(accent, 0.35), 440, 316, alpha(accent, 0.48));
        c.triangle(440 - w, 307, alpha(accent, 0.24), 440, 316, alpha(accent, 0.48), 440, 307 + r, alpha(accent, 0.65));
        c.triangle(440 + w, 307, alpha(accent, 0.35), 440, 307 + r, alpha(accent, 0.65), 440, 316, alpha(accent, 0.48));
        // The vertices run top, right, bottom, left, and (i+1)%4 closes the outline back to the
        // top.
        double[][] p = {{440, 307 - r}, {440 + w, 307}, {440, 307 + r}, {440 - w, 307}};
        for (int i = 0; i < 4; i++) {
            double[] a = p[i];
            double[] b = p[(i + 1) % 4];
            stroke(c, a[0], a[1], b[0], b[1], 5.0, accent, 0.09);
            stroke(c, a[0], a[1], b[0], b[1], 1.1, 0xFFE9E2FF, 0.88);
        }
        halo(c, 440, 307 - r, 9.0, accent, 0.24);
    }

    /**
     * Clamps a to the 0..1 range, scales it to 0..255 and replaces the colour's alpha byte. For
     * example, 0.5 gives round(127.5) = 128, which is 0x80.
     */
    private static int alpha(int color, double a) {
        return (int) Math.round(Math.max(0.0, Math.min(1.0, a)) * 255.0) << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Builds a triangle fan whose centre is at full opacity and whose rim is at zero, so it fades
     * outward. Radii under 10 use 12 segments; larger ones use 48.
     */
    static void halo(GachaScene.Canvas c, double x, double y, double r, int color, double opacity) {
        if (opacity <= 0.001) {
            return;
        }
        final int segments = r < 10.0 ? 12 : 48;
        for (int i = 0; i < segments; i++) {
            double a = Math.PI * 2.0 * i / segments;
            double b = Math.PI * 2.0 * (i + 1) / segments;
            c.triangle(x, y, alpha(color, opacity),
                    x + Math.cos(a) * r, y + Math.sin(a) * r, alpha(color, 0.0),
                    x + Math.cos(b) * r, y + Math.sin(b) * r, alpha(color, 0.0));
        }
    }

    static void arc(GachaScene.Canvas c, double r, double start, double length, double width,
                    int color, double opacity, boolean tapered) {
        if (opacity <= 0.001) {
            return;
        }
        // Gives about 6 px of arc per segment. For r = 84 and length 1.58, ceil(132.7/6) = 23; a
        // full ring at r = 125 gives 131.
        final int n = (int) Math.ceil(r * length / 6.0);
        // The four radii form three bands: a 0.8 px inner fade, a solid core of the given width,
        // and a 0.8 px outer fade.
        final double[] radii = {r - width / 2.0 - 0.8, r - width / 2.0, r + width / 2.0, r + width / 2.0 + 0.8};
        for (int i = 0; i < n; i++) {
            double a = start + length * i / n;
            double b = start + length * (i + 1) / n;
            // Tapering ramps opacity over the first and last ninth of the segments. With n = 23, i
            // = 0 gives 0, i = 1 gives 9/23 ≈ 0.39, and i = 3 reaches the cap of 1. `oa` applies
            // at the segment's start angle and `ob` at its end.
            double oa = opacity * (tapered ? Math.min(1.0, Math.min((double) i / n, (double) (n - i) / n) * 9.0) : 1.0);
            double ob = opacity * (tapered ? Math.min(1.0, Math.min((double) (i + 1) / n, (double) (n - i - 1) / n) * 9.0) : 1.0);
            for (int band = 0; band < 3; band++) {
                double lo = radii[band];
                double hi = radii[band + 1];
                // Band 0's inner edge and band 2's outer edge are transparent, while band 1 is
                // solid, which gives the feathered edge.
                int ca = alpha(color, band == 0 ? 0.0 : oa);
                int cb = alpha(color, band == 2 ? 0.0 : oa);
                int da = alpha(color, band == 0 ? 0.0 : ob);
                int db = alpha(color, band == 2 ? 0.0 : ob);
                // Each band segment is a quad split into two triangles along the a-lo to b-hi
                // diagonal.
                c.triangle(440 + Math.cos(a) * lo, 307 + Math.sin(a) * lo, ca,
                        440 + Math.cos(a) * hi, 307 + Math.sin(a) * hi, cb,
                        440 + Math.cos(b) * hi, 307 + Math.sin(b) * hi, db);
                c.triangle(440 + Math.cos(a) * lo, 307 + Math.sin(a) * lo, ca,
                        440 + Math.cos(b) * hi, 307 + Math.sin(b) * hi, db,
                        440 + Math.cos(b) * lo, 307 + Math.sin(b) * lo, da);
            }
        }
    }

    /**
     * Draws a segment as a band offset along the unit normal, with the same three-band feathering
     * as `arc`. Zero-length segments are skipped before any division by the length.
     */
    static void stroke(GachaScene.Canvas c, double x, double y, double u, double v,
                       double width, int color, double opacity) {
        if (opacity <= 0.001 || Math.hypot(u - x, v - y) < 1.0E-5) {
            return;
        }
        final double length = Math.hypot(u - x, v - y);
        // The normal (−dy, dx)/length is perpendicular to the segment and has length 1, so the
        // offsets are measured in pixels.
        final double nx = -(v - y) / length;
        final double ny = (u - x) / length;
        final double[] offsets = {-width / 2.0 - 0.8, -width / 2.0, width / 2.0, width / 2.0 + 0.8};
        for (int i = 0; i < 3; i++) {
            double a = offsets[i];
            double b = offsets[i + 1];
            int ca = alpha(color, i == 0 ? 0.0 : opacity);
            int cb = alpha(color, i == 2 ? 0.0 : opacity);
            c.triangle(x + nx * a, y + ny * a, ca, u + nx * a, v + ny * a, ca, u + nx * b, v + ny * b, cb);
            c.triangle(x + nx * a, y + ny * a, ca, u + nx * b, v + ny * b, cb, x + nx * b, y + ny * b, cb);
        }
    }
}
