/*
 * Draws named toolbar icons as flat triangle meshes in the GUI. `draw` maps an icon id to a fixed
 * set of shapes laid out on a 16x16 canvas and sends them through a private `Pen`. `Pen` scales
 * every canvas coordinate into screen space, breaks each rectangle, quad, line, circle, ring, arc
 * and cube into triangles, and writes each triangle as four coloured vertices. Those vertices go
 * into a consumer obtained once per `draw` call. `g.m_280262_()` runs only after every shape for
 * the chosen id has been written.
 */
package com.melvora.core.builder.client.ui;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * Vector icon set built from filled triangles.
 *
 * <p>Every glyph is laid out on a 16x16 canvas and scaled to the requested size.</p>
 */
public final class Icons {
    /**
     * Fixed ARGB colour that is not derived from the caller's colour; only the "fill" icon uses
     * it.
     */
    private static final int CYAN_DROP = 0xFF6EC3E6;

    private Icons() {
    }

    /**
     * Holds one icon's placement (`x`, `y`), its scale factor `s`, and the vertex consumer and
     * matrix every emitted vertex uses. All coordinates passed to its methods are canvas units in
     * 0..16.
     */
    private static final class Pen {
        final GuiGraphics g;
        final float x;
        final float y;
        final float s;
        final VertexConsumer v;
        final Matrix4f pose;

        Pen(GuiGraphics g, float x, float y, float size) {
            this.g = g;
            this.x = x;
            this.y = y;
            // A canvas unit becomes `size/16` screen units. For example, size 24 gives s = 1.5, so
            // canvas point (8, 8) lands at (x + 12, y + 12).
            s = size / 16f;
            // Fetched once in the constructor, so every shape drawn through this `Pen` goes into
            // the same consumer.
            v = g.m_280091_().m_6299_(RenderType.m_285907_());
            pose = g.m_280168_().m_85850_().m_252922_();
        }

        void tri(float x1, float y1, float x2, float y2, float x3, float y3, int c) {
            // Only `tri` applies the scale and offset; every other `Pen` method works purely in
            // canvas units and reaches the screen through here.
            float ax = x + x1 * s, ay = y + y1 * s;
            float bx = x + x2 * s, by = y + y2 * s;
            float cx = x + x3 * s, cy = y + y3 * s;
            // Emitted as a quad whose last vertex repeats the first; the middle two
            // are ordered so that every triangle ends up with the same winding.
            boolean asGiven = (cx - ax) * (by - ay) - (cy - ay) * (bx - ax) <= 0;
            vertex(ax, ay, c);
            if (asGiven) {
                vertex(cx, cy, c);
                vertex(bx, by, c);
            } else {
                vertex(bx, by, c);
                vertex(cx, cy, c);
            }
            vertex(ax, ay, c);
        }

        void vertex(float px, float py, int c) {
            // Colour is unpacked as ARGB into 0..255 channels. Alpha uses the unsigned shift `>>>`
            // because no `& 255` is applied there; a signed `>>` would give -1 for opaque colours
            // like 0xFF....... Every vertex is written at z = 0.
            v.m_252986_(pose, px, py, 0).m_6122_((c >> 16) & 255, (c >> 8) & 255, c & 255, c >>> 24).m_5752_();
        }

        void rect(float x0, float y0, float x1, float y1, int c) {
            // Splits the axis-aligned box along its (x0,y0)-(x1,y1) diagonal. Because `tri` fixes
            // the winding, the corner order given here does not matter.
            tri(x0, y0, x1, y0, x1, y1, c);
            tri(x0, y0, x1, y1, x0, y1, c);
        }

        void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int c) {
            // Fans the two triangles from the first corner. This only covers the shape correctly
            // when the four points form a convex outline in order around its edge.
            tri(x1, y1, x2, y2, x3, y3, c);
            tri(x1, y1, x3, y3, x4, y4, c);
        }

        /** A stroked line segment of the given pixel width (thin quad from two triangles). */
        void line(float x1, float y1, float x2, float y2, float w, int c) {
            float dx = x2 - x1, dy = y2 - y1;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // A zero-length segment has no direction, and dividing by len would produce NaN or
            // Infinity vertices. Such segments are silently dropped.
            if (len < 1e-4f) {
                return;
            }
            // Unit normal (-dy, dx) scaled to half the width. For (0,0)-(10,0) with w = 2: nx = 0,
            // ny = 1, so the quad is (0,1), (10,1), (10,-1), (0,-1). w is in canvas units and is
            // scaled by s along with everything else.
            float nx = -dy / len * w / 2f, ny = dx / len * w / 2f;
            quad(x1 + nx, y1 + ny, x2 + nx, y2 + ny, x2 - nx, y2 - ny, x1 - nx, y1 - ny, c);
        }

        void circle(float cx, float cy, float r, int c) {
            // Fixed count of 18 fan triangles sharing the centre, whatever the radius.
            int n = 18;
            for (int i = 0; i < n; i++) {
                double a0 = Math.PI * 2 * i / n;
                double a1 = Math.PI * 2 * (i + 1) / n;
                tri(cx, cy,
                        cx + (float) Math.cos(a0) * r, cy + (float) Math.sin(a0) * r,
                        cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r, c);
            }
        }

        /** A ring (donut) of thickness {@code w}. */
        void ring(float cx, float cy, float r, float w, int c) {
            // The ring is split into 20 segments. Each one is a quad from the outer edge at radius
            // r to the inner edge at radius r - w, walked outer a0, outer a1, inner a1, inner a0
            // so the quad stays convex.
            int n = 20;
            for (int i = 0; i < n; i++) {
                double a0 = Math.PI * 2 * i / n;
                double a1 = Math.PI * 2 * (i + 1) / n;
                float ox0 = (float) Math.cos(a0), oy0 = (float) Math.sin(a0);
                float ox1 = (float) Math.cos(a1), oy1 = (float) Math.sin(a1);
                quad(cx + ox0 * r, cy + oy0 * r, cx + ox1 * r, cy + oy1 * r,
                        cx + ox1 * (r - w), cy + oy1 * (r - w),
                        cx + ox0 * (r - w), cy + oy0 * (r - w), c);
            }
        }

        /** A thick arc. Angles in radians. */
        void arc(float cx, float cy, float r, float w, double from, double to, int c) {
            // Always 14 segments, whatever the span, so long arcs get coarser steps. A `to`
            // smaller than `from` just walks backwards, and `tri`'s winding fix makes the
            // direction irrelevant.
            int n = 14;
            for (int i = 0; i < n; i++) {
                double a0 = from + (to - from) * i / n;
                double a1 = from + (to - from) * (i + 1) / n;
                float ox0 = (float) Math.cos(a0), oy0 = (float) Math.sin(a0);
                float ox1 = (float) Math.cos(a1), oy1 = (float) Math.sin(a1);
                quad(cx + ox0 * r, cy + oy0 * r, cx + ox1 * r, cy + oy1 * r,
                        cx + ox1 * (r - w), cy + oy1 * (r - w),
                        cx + ox0 * (r - w), cy + oy0 * (r - w), c);
            }
        }

        void cube(float cx, float cy, float r, int top, int left, int right) {
            // h sets how tall each rhombus edge drops. For r = 5, h = 2.9, so the top face spans y
            // from cy - 5 to cy + 0.8. The three faces meet at the shared vertex (cx, cy - r +
            // 2h).
            float h = r * 0.58f;
            quad(cx, cy - r, cx + r, cy - r + h, cx, cy - r + 2 * h, cx - r, cy - r + h, top);
            // The left and right faces run from that shared vertex down to (cx, cy + r) and reuse
            // the top face's side corners, so the three faces tile the hexagon without gaps.
            quad(cx - r, cy - r + h, cx, cy - r + 2 * h, cx, cy + r, cx - r, cy + r - h, left);
            quad(cx, cy - r + 2 * h, cx + r, cy - r + h, cx + r, cy + r - h, cx, cy + r, right);
        }
    }

    private static int shade(int c, float k) {
        // Each RGB channel is multiplied by k, clamped at 255 and truncated, while alpha passes
        // through unchanged. For channel 128: k = 0.62 gives 79 (0x4F) and k = 1.25 gives 160
        // (0xA0). A channel of 220 with k = 1.25 gives 275, which clamps to 255.
        int r = (int) Math.min(255, ((c >> 16) & 255) * k);
        int g = (int) Math.min(255, ((c >> 8) & 255) * k);
        int b = (int) Math.min(255, (c & 255) * k);
        return (c & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Paints one icon into {@code [x,x+size]^2}. */
    public static void draw(GuiGraphics g, String id, float x, float y, float size, int color) {
        // A new `Pen` is built for every call, so each icon fetches its own consumer and matrix.
        Pen p = new Pen(g, x, y, size);
        // c is the base tone, d a darker and l a lighter variant of the caller's colour. Icons
        // choose among these and fixed colours such as gold and red.
        int c = color;
        int d = shade(color, 0.62f);
        int l = shade(color, 1.25f);
        int gold = 0xFFEBC568;
        int red = 0xFFE86A5F;
        // Ids are matched by exact string. Any id not listed falls through to the plain square in
        // `default`.
        switch (id) {
            case "select" -> {
                float w = 1.6f;
                // Each corner bracket is two bars of thickness w and length 4. The top-left one,
                // for example, covers x 2..6, y 2..3.6 and x 2..3.6, y 2..6.
                p.rect(2, 2, 6, 2 + w, c);
                p.rect(2, 2, 2 + w, 6, c);
                p.rect(10, 2, 14, 2 + w, c);
                p.rect(14 - w, 2, 14, 6, c);
                p.rect(2, 14 - w, 6, 14, c);
                p.rect(2, 10, 2 + w, 14, c);
                p.rect(10, 14 - w, 14, 14, c);
                p.rect(14 - w, 10, 14, 14, c);
                p.rect(6, 6, 10, 10, d);
            }
            case "magic_select" -> { // wand casting a sparkle
                p.line(3, 13, 10, 6, 2.2f, d);
                p.tri(11, 1, 12.2f, 4.2f, 15, 5, gold);
                p.tri(11, 1, 9.8f, 4.2f, 7, 5, gold);
                p.tri(11, 9, 12.2f, 5.8f, 15, 5, l);
                p.tri(11, 9, 9.8f, 5.8f, 7, 5, l);
                p.circle(4, 4, 1.1f, c);
                p.circle(14, 12, 1.0f, c);
            }
            case "move" -> {
                p.rect(7, 3, 9, 13, c);
                p.rect(3, 7, 13, 9, c);
                p.tri(8, 0.5f, 5, 4, 11, 4, l);
                p.tri(8, 15.5f, 11, 12, 5, 12, d);
                p.tri(0.5f, 8, 4, 11, 4, 5, l);
                p.tri(15.5f, 8, 12, 5, 12, 11, d);
            }
            case "paste" -> {
                p.rect(3, 3, 13, 15, d);
                p.rect(4, 4, 12, 14, c);
                p.rect(6, 1.5f, 10, 4.5f, l);
                p.rect(6, 7, 10, 8, d);
                p.rect(6, 10, 11, 11, d);
            }
            case "place" -> {
                p.cube(7, 9, 5, l, c, d);
                p.rect(11, 1, 13, 7, gold);
                p.rect(9, 3, 15, 5, gold);
            }
            case "bulldozer" -> {
                p.quad(2, 10, 14, 10, 15, 14, 1, 14, c);
                p.rect(4, 5, 11, 10, d);
                p.rect(5, 6, 9, 9, l);
                p.line(11, 7, 14, 4, 1.6f, c);
            }
            case "brush_sphere" -> {
                p.circle(8, 8, 6.2f, d);
                p.circle(7, 7, 4.6f, c);
                p.circle(5.6f, 5.6f, 1.8f, l);
            }
            case "brush_cylinder" -> {
                p.rect(3, 4, 13, 12, c);
                p.rect(9, 4, 13, 12, d); // shaded side
                p.circle(8, 12, 5, d);
                p.rect(3, 4, 13, 12, c);
                p.rect(9.5f, 4, 13, 12, d);
                p.circle(8, 4, 5, l);
            }
            case "brush_cube" -> p.cube(8, 8, 6.5f, l, c, d);
            case "paint" -> {
                p.tri(8, 1, 3.5f, 9, 12.5f, 9, c);
                p.circle(8, 10.5f, 4.6f, c);
                p.circle(6.5f, 10.0f, 1.4f, l);
            }
            case "smooth" -> {
                // three rising S-strokes
                for (int i = 0; i < 3; i++) {
                    // yy takes 4, 8 and 12. Each step draws a lower half-arc on the left and an
                    // upper half-arc on the right, and only the middle stroke (i == 1) uses the
                    // lighter tone.
                    float yy = 4 + i * 4;
                    p.arc(5, yy + 2, 3f, 1.4f, Math.PI, Math.PI * 2, i == 1 ? l : c);
                    p.arc(11, yy - 1, 3f, 1.4f, 0, Math.PI, i == 1 ? l : c);
                }
            }
            case "erode" -> {
                // worn slope with falling grains
                p.quad(1, 14, 15, 14, 13, 6, 3, 9, d);
                p.tri(5, 9, 7, 5, 9, 9, c);
                p.tri(9, 8, 11, 4, 13, 7, c);
                p.circle(12, 2.5f, 1.1f, l);
                p.circle(4, 4, 0.9f, l);
            }
            case "dilate" -> {
                // expanding: bold core with an outward ring of arrows
                p.rect(5, 5, 11, 11, c);
                p.tri(8, 0.5f, 6, 3, 10, 3, l);
                p.tri(8, 15.5f, 10, 13, 6, 13, l);
                p.tri(0.5f, 8, 3, 10, 3, 6, l);
                p.tri(15.5f, 8, 13, 6, 13, 10, l);
            }
            case "raise" -> {
                p.quad(1, 15, 15, 15, 12, 11, 4, 11, d);
                p.rect(7, 4, 9, 11, c);
                p.tri(8, 0.5f, 3.5f, 5, 12.5f, 5, l);
            }
            case "lower" -> {
                p.quad(1, 15, 15, 15, 12, 11, 4, 11, d);
                p.rect(7, 1, 9, 6, c);
                p.tri(8, 10.5f, 12.5f, 6, 3.5f, 6, l);
            }
            case "flatten" -> {
                p.quad(1, 15, 15, 15, 14, 10, 2, 10, d);
                p.rect(1, 7, 15, 9, l);
                p.rect(4, 3, 12, 5, c);
            }
            case "fill" -> {
                // paint can over spilled paint
                p.quad(3, 6, 11, 4, 13, 12, 5, 14, c);
                p.quad(3, 6, 11, 4, 10, 2, 4, 3.5f, l);
                p.tri(13, 8, 15.5f, 13, 11.5f, 13, CYAN_DROP);
                p.circle(13.5f, 13, 2.0f, CYAN_DROP);
            }
            case "replace" -> {
                // two swap arrows
                p.arc(8, 8, 6, 2, 3.455751918948773, 5.969026041820607, c);
                p.tri(13, 3, 15, 8, 10, 7, c);
                p.arc(8, 8, 6, 2, 0.3141592653589793, 2.827433388230814, l);
                p.tri(3, 13, 1, 8, 6, 9, l);
            }
            case "path" -> {
                p.line(2, 13, 6, 7, 1.6f, c);
                p.line(6, 7, 10, 10, 1.6f, c);
                p.line(10, 10, 14, 3, 1.6f, c);
                p.circle(2, 13, 1.8f, gold);
                p.circle(6, 7, 1.8f, l);
                p.circle(10, 10, 1.8f, l);
                p.circle(14, 3, 1.8f, gold);
            }
            case "stack" -> {
                p.rect(2, 9, 9, 15, d);
                p.rect(5, 5, 12, 11, c);
                p.rect(8, 1, 15, 7, l);
            }
            case "tinker" -> { // wrench
                p.line(3, 13, 10, 6, 2.6f, c);
                p.arc(11, 5, 4, 2, 0, Math.PI * 1.5, l);
                // Colour 0 has zero alpha, so this rectangle is fully transparent. The notch
                // itself is the upper-right gap the arc above leaves open.
                p.rect(11, 0, 16, 4, 0); // area of the notch in the ring
            }
            case "biome" -> { // tree
                // Like "naturalize" and "check", this case uses only fixed colours and ignores the
                // caller's colour.
                p.tri(8, 1, 2.5f, 10, 13.5f, 10, 0xFF6FBF73);
                p.tri(8, 4, 3.5f, 12, 12.5f, 12, 0xFF4F9E57);
                p.rect(7, 12, 9, 15, 0xFF8A6A48);
            }
            case "ruler" -> {
                p.quad(1, 11, 11, 1, 15, 5, 5, 15, c);
                for (int i = 0; i < 5; i++) {
                    float t = 3 + i * 2;
                    // t runs 3, 5, 7, 9, 11. Each tick starts at y = 13 - 2i and ends 1.5 units
                    // right at y = 11.5 - 2i, so the ticks step up along the ruler's slant.
                    p.line(t, 13 - i * 2 + i * 0.0f, t + 1.5f, 11.5f - i * 2, 0.9f, d);
                }
            }
            case "shape" -> {
                p.tri(8, 1, 1, 14, 15, 14, c);
                p.tri(8, 1, 8, 14, 15, 14, d);
                p.tri(8, 1, 4.5f, 8, 8, 8, l);
            }
            case "text" -> {
                p.rect(2, 2, 14, 5, c);
                p.rect(6.5f, 5, 9.5f, 14, c);
                p.rect(5, 13, 11, 15, d);
            }
            case "fix_light" -> { // light bulb
                p.circle(8, 6, 4.8f, gold);
                p.circle(6.8f, 4.8f, 1.6f, 0xFFFFF4C8);
                p.rect(6, 10, 10, 13, c);
                p.rect(6.5f, 13, 9.5f, 14.5f, d);
            }
            case "set" -> {
                p.rect(2, 2, 14, 14, c);
                p.rect(2, 2, 14, 5, l);
                p.rect(11, 5, 14, 14, d);
            }
            case "delete", "close" -> {
                // "delete" and "close" share the same cross; only "delete" swaps the base tone for
                // red.
                p.line(3, 3, 13, 13, 2.6f, id.equals("delete") ? red : c);
                p.line(13, 3, 3, 13, 2.6f, id.equals("delete") ? red : c);
            }
            case "hollow" -> {
                p.rect(2, 2, 14, 4.5f, l);
                p.rect(2, 11.5f, 14, 14, d);
                p.rect(2, 4.5f, 4.5f, 11.5f, c);
                p.rect(11.5f, 4.5f, 14, 11.5f, c);
            }
            case "walls" -> {
                p.rect(2, 3, 4.5f, 14, c);
                p.rect(11.5f, 3, 14, 14, c);
                p.rect(4.5f, 11.5f, 11.5f, 14, d);
                p.rect(4.5f, 3, 11.5f, 5, l);
            }
            case "outline" -> {
                p.ring(8, 8, 6.5f, 2, c);
                p.rect(6, 6, 10, 10, d);
            }
            case "naturalize" -> {
                int green = 0xFF6FBF73;
                int dirt = 0xFF8A6A48;
                int stone = 0xFF8C9298;
                p.rect(2, 3, 14, 6, green);
                p.rect(2, 6, 14, 10, dirt);
                p.rect(2, 10, 14, 14, stone);
            }
            case "copy" -> {
                p.rect(5, 1, 14, 11, d);
                p.rect(2, 5, 11, 15, c);
                p.rect(3, 6, 10, 8, l);
            }
            case "cut" -> {
                p.ring(4.5f, 12, 2.6f, 1.4f, c);
                p.ring(11.5f, 12, 2.6f, 1.4f, c);
                p.line(5.5f, 10, 11, 2, 1.8f, l);
                p.line(10.5f, 10, 5, 2, 1.8f, d);
            }
            case "save" -> {
                p.rect(2, 2, 14, 14, c);
                p.rect(4, 2, 12, 6, l);
                p.rect(4, 9, 12, 14, d);
                p.rect(9, 3, 11, 5.5f, c);
            }
            case "library" -> {
                p.quad(1, 4, 6, 4, 7.5f, 6, 1, 6, d);
                p.rect(1, 6, 15, 14, c);
                p.rect(1, 6, 15, 8, l);
            }
            case "undo" -> {
                p.arc(9, 9, 5.5f, 2, 3.2986722862692828, 7.0685834705770345, c);
                p.tri(1, 8, 6.5f, 4, 6.5f, 11, l);
            }
            case "redo" -> {
                p.arc(7, 9, 5.5f, 2, -0.7853981633974483, 2.9845130209103035, c);
                p.tri(15, 8, 9.5f, 11, 9.5f, 4, l);
            }
            case "settings" -> {
                // Eight spokes at 45-degree steps, each running from radius 4 to radius 7. The
                // ring drawn afterwards has an outer radius of 5.2 and an inner radius of 5.2 -
                // 2.4 = 2.8.
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI * 2 * i / 8.0;
                    float ox = (float) Math.cos(a), oy = (float) Math.sin(a);
                    p.line(8 + ox * 4, 8 + oy * 4, 8 + ox * 7, 8 + oy * 7, 2.6f, c);
                }
                p.ring(8, 8, 5.2f, 2.4f, l);
            }
            case "history" -> {
                p.ring(8, 8, 6.5f, 1.8f, c);
                p.rect(7.2f, 3.5f, 8.8f, 8.8f, l);
                p.rect(7.2f, 7.2f, 11.5f, 8.8f, l);
            }
            case "upload" -> {
                p.rect(7, 5, 9, 12, c);
                p.tri(8, 1, 3, 6, 13, 6, l);
                p.rect(2, 13, 14, 15, d);
            }
            case "folder_up" -> {
                p.tri(8, 2, 3, 8, 13, 8, l);
                p.rect(6.8f, 8, 9.2f, 14, c);
            }
            case "folder" -> {
                p.quad(1, 4, 6, 4, 7.5f, 6, 1, 6, d);
                p.rect(1, 6, 15, 14, gold);
                // Uses `shade` directly on the fixed gold, giving its own lighter strip
                // independent of the caller's colour.
                p.rect(1, 6, 15, 8, shade(gold, 1.15f));
            }
            case "file" -> {
                p.quad(3, 1, 10, 1, 13, 4, 3, 4, l);
                p.rect(3, 4, 13, 15, c);
                p.tri(10, 1, 13, 4, 10, 4, d);
            }
            case "rotate" -> {
                p.arc(8, 8, 6, 2, -1.2566370614359172, 4.39822971502571, c);
                p.tri(12.5f, 1, 15, 6, 10, 5.5f, l);
            }
            case "mirror" -> {
                p.rect(7.3f, 1, 8.7f, 15, l);
                p.tri(6, 3, 6, 13, 1, 13, c);
                p.tri(10, 3, 15, 13, 10, 13, d);
            }
            case "flip" -> {
                p.rect(1, 7.3f, 15, 8.7f, l);
                p.tri(3, 6, 13, 6, 13, 1, c);
                p.tri(3, 10, 13, 10, 13, 15, d);
            }
            case "eye" -> {
                p.quad(1, 8, 8, 3, 15, 8, 8, 13, c);
                p.circle(8, 8, 3.0f, d);
                p.circle(7.2f, 7.2f, 1.0f, l);
            }
            case "check" -> {
                p.line(2, 8, 6, 12, 2.6f, 0xFF7FD69A);
                p.line(6, 12, 14, 3, 2.6f, 0xFF7FD69A);
            }
            case "plus" -> {
                p.rect(7, 2, 9, 14, c);
                p.rect(2, 7, 14, 9, c);
            }
            case "minus" -> p.rect(2, 7, 14, 9, c);
            case "air" -> {
                p.ring(8, 8, 6, 1.4f, c);
                p.line(4, 12, 12, 4, 1.4f, c);
            }
            case "pattern" -> {
                p.rect(2, 2, 7.5f, 7.5f, c);
                p.rect(8.5f, 2, 14, 7.5f, l);
                p.rect(2, 8.5f, 7.5f, 14, d);
                p.rect(8.5f, 8.5f, 14, 14, c);
            }
            case "mask" -> {
                p.ring(8, 8, 6.5f, 2.2f, c);
                p.rect(3.5f, 7, 12.5f, 9, l);
            }
            case "cancel" -> {
                p.ring(8, 8, 6.5f, 1.8f, red);
                p.line(4, 12, 12, 4, 1.8f, red);
            }
            case "extrude" -> {
                p.quad(1, 12, 8, 15.5f, 15, 12, 8, 8.5f, d);
                p.rect(7, 3.5f, 9, 11, c);
                p.tri(8, 0.5f, 4, 5, 12, 5, l);
            }
            case "stamp" -> {
                p.rect(6, 1, 10, 6, l);
                p.rect(3.5f, 6, 12.5f, 9, c);
                p.rect(2, 9, 14, 12, d);
                p.rect(3, 13, 13, 15, gold);
            }
            case "paint_select" -> {
                // brush over a dashed selection corner
                float w = 1.5f;
                p.rect(1, 1, 5, 1 + w, c);
                p.rect(1, 1, 1 + w, 5, c);
                p.rect(11, 15 - w, 15, 15, c);
                p.rect(15 - w, 11, 15, 15, c);
                p.circle(8, 8, 4.6f, d);
                p.circle(7.2f, 7.2f, 3.2f, c);
                p.circle(6.2f, 6.2f, 1.2f, l);
            }
            case "analyze" -> { // bar chart
                p.rect(1.5f, 9, 5, 15, d);
                p.rect(6.3f, 5, 9.7f, 15, c);
                p.rect(11, 1, 14.5f, 15, l);
            }
            case "bookmark" -> {
                p.quad(4, 1, 12, 1, 12, 15, 8, 11, c);
                p.tri(4, 1, 8, 11, 4, 15, c);
                p.rect(4, 1, 12, 3.5f, l);
            }
            case "lock" -> {
                p.arc(8, 7.5f, 4.2f, 1.7f, Math.PI, Math.PI * 2, c);
                p.rect(3, 7.5f, 13, 15, l);
                p.rect(7.2f, 9.8f, 8.8f, 12.8f, d);
            }
            case "symmetry" -> {
                p.tri(6.5f, 3, 6.5f, 13, 1, 13, c);
                p.tri(9.5f, 3, 15, 13, 9.5f, 13, d);
                for (int i = 0; i < 4; i++) {
                    p.rect(7.4f, 1 + i * 4, 8.6f, 3 + i * 4, l);
                }
            }
            // Fallback for any unrecognised id, so a misspelt id still draws a visible square
            // rather than nothing.
            default -> p.rect(4, 4, 12, 12, c);
        }
        // Runs once after the chosen case has emitted all of its triangles, including for the
        // default case.
        g.m_280262_();
    }

}
