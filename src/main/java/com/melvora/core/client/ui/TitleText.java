/*
 * Draws title text as stacked passes: a faint halo, a drop shadow, an eight-way rim, then a face
 * whose color blends vertically. `title` picks the face, rim and halo colors, then calls `draw`.
 * `draw` snaps the scale and origin to device pixels and renders each pass through `layer`. The
 * face pass goes through a `Gradient` buffer source whose `Recolor` wrapper recolors each vertex
 * by its height. `width` uses the same snapped scale, so measured and drawn sizes agree.
 */
package com.melvora.core.client.ui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class TitleText {
    private static final float TEXEL = 0.5F;
    private static final int[][] RIM = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
    private static final float[][] HALO = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}, {1.5F, 1.5F}, {-1.5F, 1.5F}, {1.5F, -1.5F}, {-1.5F, -1.5F}};

    private TitleText() {}

    /** Rounds a text scale to a whole number of half-texel steps at the current GUI scale. */
    public static float snap(float esc) {
        double gs = Minecraft.m_91087_().m_91268_().m_85449_();
        if (gs <= 0 || esc <= 0) return esc;
        // Finds the pixel count one half-texel step spans. The nearest whole count is used unless
        // it overshoots by more than 8%, in which case the floor is used. For example, esc 1 at gs
        // 3 gives exact 1.5 and nearest 2, which exceeds 1.62, so grid becomes 1 and the result is
        // 1 / 1.5 ≈ 0.667.
        double exact = esc * gs * TEXEL;
        double nearest = Math.max(1, Math.round(exact));
        // The 0.001 keeps a value just below a whole number, from float error, from flooring one
        // step too low.
        double minimal = Math.max(1, Math.floor(exact + 0.001));
        double grid = nearest <= exact * 1.08 ? nearest : minimal;
        return (float) (grid / (gs * TEXEL));
    }

    public static int width(Font font, Component text, float esc) {
        return Math.round(font.m_92852_(text) * snap(esc));
    }

    public static int width(Font font, FormattedCharSequence text, float esc) {
        return Math.round(font.m_92724_(text) * snap(esc));
    }

    public static void title(GuiGraphics g, Component text, float x, float y,
            int topColor, float alpha, float esc, int rimColor) {
        if (text != null) title(g, text.m_7532_(), x, y, topColor, alpha, esc, rimColor);
    }

    public static void title(GuiGraphics g, FormattedCharSequence text, float x, float y,
            int topColor, float alpha, float esc, int rimColor) {
        if (rimColor != 0) {
            // With a rim, the face runs from topColor down to a rim color lightened 12%, and the
            // rim color also feeds the halo.
            draw(g, text, x, y, esc, topColor, lighten(rimColor, .12F), rimColor, alpha, true);
        } else {
            // Without a rim, the face runs from topColor lightened 55% down to topColor, the
            // outline is topColor darkened to 28%, and no halo is drawn.
            draw(g, text, x, y, esc, lighten(topColor, .55F), topColor, topColor, alpha, false);
        }
    }

    public static void titleCentered(GuiGraphics g, Component text, float cx, float y,
            int topColor, float alpha, float esc, int rimColor) {
        float w = width(Minecraft.m_91087_().f_91062_, text, esc);
        title(g, text, cx - w / 2f, y, topColor, alpha, esc, rimColor);
    }

    public static void draw(GuiGraphics g, FormattedCharSequence text, float x, float y,
            float esc, int topColor, int bottomColor, int haloColor, float alpha, boolean halo) {
        if (alpha < .02F || text == null) return;
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        float e = snap(esc);
        PoseStack ps = g.m_280168_();
        Matrix4f m = ps.m_85850_().m_252922_();
        double gs = mc.m_91268_().m_85449_();
        // Projects the origin through the pose's scale and translation only. dx and dy move it
        // onto the nearest device pixel in local units. For example, gs 2, scale 1 and x 10.3
        // round to 10.5, so dx is 0.2. The .0001 floor avoids dividing by a zero scale.
        float sx = m.m00() * x + m.m30();
        float sy = m.m11() * y + m.m31();
        float dx = (float) ((Math.round(sx * gs) / gs - sx) / Math.max(.0001F, m.m00()));
        float dy = (float) ((Math.round(sy * gs) / gs - sy) / Math.max(.0001F, m.m11()));
        ps.m_85836_();
        ps.m_252880_(x + dx, y + dy, 0);
        ps.m_85841_(e, e, 1);
        g.m_280262_();
        MultiBufferSource.BufferSource buffers = g.m_280091_();

        // Halo offsets of 2 and 1.5 become 1 and 0.75 units after TEXEL, at 8% of alpha.
        if (halo) for (float[] o : HALO) layer(g, font, text, o[0] * TEXEL, o[1] * TEXEL, fade(haloColor, alpha * .08F), buffers);
        layer(g, font, text, TEXEL, 1, fade(0xFF05080C, alpha * .85F), buffers);
        int rim = fade(darken(haloColor, .28F), alpha);
        for (int[] o : RIM) layer(g, font, text, o[0] * TEXEL, o[1] * TEXEL, rim, buffers);
        Matrix4f fm = ps.m_85850_().m_252922_();
        // The gradient spans local y 0.5 to 7 in screen space; vertices outside that band
        // extrapolate and are clamped by `mix`.
        float y0 = fm.transform(new Vector4f(0, TEXEL, 0, 1)).y;
        float y1 = fm.transform(new Vector4f(0, 7, 0, 1)).y;
        // The face color is white with at least alpha 4, so `Recolor`'s multiply by channel/255
        // leaves the gradient color unchanged.
        int a = Math.max(4, Math.round(255 * Math.min(1F, alpha)));
        font.m_272191_(text, 0, 0, (a << 24) | 0xFFFFFF, false, fm,
                new Gradient(buffers, topColor, bottomColor, y0, y1), Font.DisplayMode.NORMAL, 0, 0xF000F0);
        g.m_280262_();
        ps.m_85849_();
    }

    private static void layer(GuiGraphics g, Font font, FormattedCharSequence text,
            float ox, float oy, int color, MultiBufferSource buffers) {
        // Passes whose alpha byte is below 4 are skipped rather than drawn invisibly.
        if ((color >>> 24) < 4) return;
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(ox, oy, 0);
        font.m_272191_(text, 0, 0, color, false, ps.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        ps.m_85849_();
        g.m_280262_();
    }

    private static int fade(int argb, float alpha) {
        // An alpha byte of 0 is treated as 0xFF, so plain RGB values fade from full opacity;
        // 0x00AABBCC at 0.5 gives alpha 128.
        int a = Math.round(((argb >>> 24) == 0 ? 0xFF : (argb >>> 24)) * Math.max(0, Math.min(1, alpha)));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    private static int darken(int c, float k) {
        return 0xFF000000
                | (Math.round(((c >> 16) & 0xFF) * k) << 16)
                | (Math.round(((c >> 8) & 0xFF) * k) << 8)
                | Math.round((c & 0xFF) * k);
    }

    private static int lighten(int c, float k) {
        int r = (c >> 16) & 0xFF;
        int green = (c >> 8) & 0xFF;
        int b = c & 0xFF;
        // Moves each channel toward 255 by fraction k, so red 100 with k 0.55 becomes 185. The
        // result is always opaque.
        return 0xFF000000
                | (Math.round(r + (255 - r) * k) << 16)
                | (Math.round(green + (255 - green) * k) << 8)
                | Math.round(b + (255 - b) * k);
    }

    /** Buffer source that tints glyph vertices with a vertical gradient from top to bottom color. */
    private record Gradient(MultiBufferSource in, int top, int bottom, float y0, float y1)
            implements MultiBufferSource {
        @Override public VertexConsumer m_6299_(RenderType type) {
            // Every buffer request is wrapped in a new `Recolor`, so each consumer tracks its own
            // last y.
            return new Recolor(in.m_6299_(type), this);
        }
    }

    private static final class Recolor implements VertexConsumer {
        private final VertexConsumer out;
        private final Gradient g;
        private double y;
        Recolor(VertexConsumer out, Gradient g) { this.out = out; this.g = g; }

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            // The y of the latest position is kept because the following color call needs it, so
            // color must come after its vertex's position.
            this.y = y;
            out.m_5483_(x, y, z);
            return this;
        }

        @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            // k is 0 at y0 and 1 at y1, and each blended channel is then scaled by the incoming
            // channel.
            float k = (float) ((y - g.y0) / (g.y1 - g.y0));
            int tr = (g.top >> 16) & 0xFF, tg = (g.top >> 8) & 0xFF, tb = g.top & 0xFF;
            int br = (g.bottom >> 16) & 0xFF, bg = (g.bottom >> 8) & 0xFF, bb = g.bottom & 0xFF;
            out.m_6122_(mix(tr, br, k) * red / 255, mix(tg, bg, k) * green / 255,
                    mix(tb, bb, k) * blue / 255, alpha);
            return this;
        }

        private static int mix(int p, int q, float k) { return Math.max(0, Math.min(255, Math.round(p + (q - p) * k))); }

        @Override public VertexConsumer m_7421_(float u, float v) { out.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { out.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { out.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { out.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { out.m_5752_(); }
        @Override public void m_7404_(int red, int green, int blue, int alpha) {
            out.m_7404_(red, green, blue, alpha);
        }
        @Override public void m_141991_() { out.m_141991_(); }
    }
}
