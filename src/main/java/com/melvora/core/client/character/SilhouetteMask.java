/*
 * Renders a GUI model into an offscreen buffer and turns that image into a white alpha mask. It
 * then stamps the mask back onto the main screen as textured quads to paint a glow aura, a solid
 * outline, a gradient fill, horizontal scan lines and a moving scan glow in the model's shape. The
 * mask target is shared static state: it is created lazily, resized to follow the main target and
 * freed by release(). Both phases of draw restore blend, target, shader colour and texture state
 * in finally blocks.
 */
package com.melvora.core.client.character;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.joml.Vector4f;

final class SilhouetteMask {
    /**
     * Each pair is a pixel offset and an alpha weight, ordered outer to inner so the 1-pixel ring
     * is drawn last; a weight of 1.0 marks the outline ring, and the others are aura rings scaled
     * by auraAlpha, so auraAlpha 0.5 gives the 3-pixel ring an alpha of 0.05.
     */
    private static final float[][] RINGS = {{3.0F, 0.10F}, {2.0F, 0.26F}, {1.0F, 1.0F}};
    /**
     * Stamping the mask once per neighbour direction at a ring's offset thickens the silhouette by
     * that many pixels on every side.
     */
    private static final int[][] DIRECTIONS = {
            {-1, 0}, {1, 0}, {0, -1}, {0, 1},
            {-1, -1}, {1, -1}, {-1, 1}, {1, 1}
    };
    private static final float LINE_STEP = 3.0F;
    /**
     * Half-height of the scan highlight: lines farther than this from scanY get no boost.
     */
    private static final float SCAN_HALF = 7.0F;

    /**
     * Matches the main target's size; null until the first draw and again after release().
     */
    private static TextureTarget target;

    private SilhouetteMask() {}

    static void draw(GuiGraphics graphics, float left, float top, float right, float bottom,
            Runnable model, int outline, float outlineAlpha, int auraColor, float auraAlpha,
            int fillTop, int fillBottom, float fillAlpha, int lineColor, float lineAlpha,
            float scanY, float scanAlpha) {
        Minecraft client = Minecraft.m_91087_();
        RenderTarget main = client.m_91385_();

        // Flush pending GUI draws before switching targets so they land on the main screen.
        graphics.m_280262_();
        if (target == null) {
            target = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            // A fully transparent clear colour means pixels the model never touches keep zero
            // alpha and drop out of the mask.
            target.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
        } else if (target.f_83915_ != main.f_83915_ || target.f_83916_ != main.f_83916_) {
            target.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
        }

        // Copied once and used both for the vertices and for mapping the rectangle into mask
        // texture coordinates.
        Matrix4f pose = new Matrix4f(graphics.m_280168_().m_85850_().m_252922_());
        float[] shaderColor = RenderSystem.getShaderColor().clone();
        int previousShaderTexture = RenderSystem.getShaderTexture(0);
        try {
            // Clearing before binding means the mask holds only this call's model.
            target.m_83954_(Minecraft.f_91002_);
            target.m_83947_(true);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            model.run();
            // Flush the model's draws into the target before the flattening pass reads its alpha.
            graphics.m_280262_();

            // Flatten the rendered model to white while keeping its alpha as the mask.
            RenderSystem.disableDepthTest();
            RenderSystem.enableBlend();
            // Colour becomes white times the alpha already in the target while that alpha is kept,
            // so a pixel the model left at alpha 0.4 ends up white at 0.4.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.DST_ALPHA, GlStateManager.DestFactor.ZERO, GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder fill = Tesselator.m_85913_().m_85915_();
            fill.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            fill.m_252986_(pose, left, bottom, 0.0F).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_5752_();
            fill.m_252986_(pose, right, bottom, 0.0F).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_5752_();
            fill.m_252986_(pose, right, top, 0.0F).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_5752_();
            fill.m_252986_(pose, left, top, 0.0F).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_5752_();
            BufferUploader.m_231202_(fill.m_231175_());
        } finally {
            RenderSystem.defaultBlendFunc();
            main.m_83947_(true);
            RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
        }

        double scale = client.m_91268_().m_85449_();
        Vector4f topLeft = pose.transform(new Vector4f(left, top, 0.0F, 1.0F));
        Vector4f bottomRight = pose.transform(new Vector4f(right, bottom, 0.0F, 1.0F));
        // GUI positions are scaled to pixels and divided by the target size, and v is flipped
        // because the framebuffer texture's origin is at the bottom: with scale 2, a top of 50 and
        // a height of 400, v0 = 1 - 100/400 = 0.75.
        float u0 = (float) (topLeft.x() * scale / target.f_83915_);
        float u1 = (float) (bottomRight.x() * scale / target.f_83915_);
        float v0 = 1.0F - (float) (topLeft.y() * scale / target.f_83916_);
        float v1 = 1.0F - (float) (bottomRight.y() * scale / target.f_83916_);
        Stamp stamp = new Stamp(pose, left, top, right, bottom, u0, v0, u1, v1);

        try {
            RenderSystem.disableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::m_172820_);
            // Every band samples the mask, so its colour shows only where the model left alpha.
            RenderSystem.setShaderTexture(0, target.m_83975_());
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);

            for (float[] ring : RINGS) {
                boolean opaque = ring[1] >= 1.0F;
                int color = opaque ? outline : auraColor;
                float alpha = opaque ? outlineAlpha : ring[1] * auraAlpha;
                if (alpha <= 0.004F) {
                    continue;
                }
                for (int[] direction : DIRECTIONS) {
                    // The quad moves by the offset but keeps the same UVs, so the mask image is
                    // drawn shifted.
                    stamp.band(buffer, direction[0] * ring[0], direction[1] * ring[0], top, bottom, color, color, alpha, alpha);
                }
            }

            if (fillAlpha > 0.004F) {
                // Drawn after the rings and unshifted, as a vertical gradient from fillTop to
                // fillBottom.
                stamp.band(buffer, 0.0F, 0.0F, top, bottom, fillTop, fillBottom, fillAlpha, fillAlpha);
            }

            // A NaN scanY or a scanAlpha at or below the threshold turns the scan effect off.
            boolean scanning = !Float.isNaN(scanY) && scanAlpha > 0.004F;
            // One-unit lines every 3 units starting one below top; the last line is clipped at
            // bottom.
            for (float y = top + 1.0F; y < bottom; y += LINE_STEP) {
                // This condition is the same on every pass, so it exits on the first one when
                // neither lines nor scan would show.
                if (lineAlpha <= 0.004F && !scanning) {
                    break;
                }
                float alpha = lineAlpha;
                if (scanning) {
                    alpha += scanAlpha * Math.max(0.0F, 1.0F - Math.abs(y - scanY) / SCAN_HALF);
                }
                if (alpha > 0.004F) {
                    stamp.band(buffer, 0.0F, 0.0F, y, Math.min(bottom, y + 1.0F), lineColor, lineColor, alpha, alpha);
                }
            }

            if (scanning) {
                // The glow ramps from 0 at scanY − 7 up to 0.45 × scanAlpha at scanY and back to
                // 0, with each half clamped to the rectangle and skipped once it collapses.
                float startY = Math.max(top, scanY - SCAN_HALF);
                float peakY = Math.max(top, Math.min(bottom, scanY));
                float endY = Math.min(bottom, scanY + SCAN_HALF);
                float glowAlpha = scanAlpha * 0.45F;
                if (peakY > startY) {
                    stamp.band(buffer, 0.0F, 0.0F, startY, peakY, lineColor, lineColor, 0.0F, glowAlpha);
                }
                if (endY > peakY) {
                    stamp.band(buffer, 0.0F, 0.0F, peakY, endY, lineColor, lineColor, glowAlpha, 0.0F);
                }
            }

            // All bands go up in one upload, and later quads blend over earlier ones in the order
            // they were appended.
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            RenderSystem.setShaderTexture(0, previousShaderTexture);
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Holds the rectangle in GUI coordinates together with its matching region of the mask
     * texture.
     */
    private record Stamp(Matrix4f pose, float left, float top, float right, float bottom,
            float u0, float v0, float u1, float v1) {
        /** Maps a screen y inside the stamp rectangle to the mask texture's v coordinate. */
        private float v(float y) {
            // The top maps to v0 and the bottom to v1, so a y halfway down gives their average.
            return v0 + (v1 - v0) * (y - top) / (bottom - top);
        }

        /**
         * Emits one quad spanning the full width from topY to bottomY, shifted by dx and dy, with
         * colour and alpha set per edge and interpolated vertically; v comes from the unshifted y
         * so shifts move the mask image.
         */
        void band(BufferBuilder buffer, float dx, float dy, float topY, float bottomY,
                int topColor, int bottomColor, float topAlpha, float bottomAlpha) {
            float vTop = v(topY);
            float vBottom = v(bottomY);
            buffer.m_252986_(pose, left + dx, bottomY + dy, 0.0F).m_7421_(u0, vBottom)
                    .m_85950_(red(bottomColor), green(bottomColor), blue(bottomColor), bottomAlpha).m_5752_();
            buffer.m_252986_(pose, right + dx, bottomY + dy, 0.0F).m_7421_(u1, vBottom)
                    .m_85950_(red(bottomColor), green(bottomColor), blue(bottomColor), bottomAlpha).m_5752_();
            buffer.m_252986_(pose, right + dx, topY + dy, 0.0F).m_7421_(u1, vTop)
                    .m_85950_(red(topColor), green(topColor), blue(topColor), topAlpha).m_5752_();
            buffer.m_252986_(pose, left + dx, topY + dy, 0.0F).m_7421_(u0, vTop)
                    .m_85950_(red(topColor), green(topColor), blue(topColor), topAlpha).m_5752_();
        }
    }

    /**
     * The channel helpers read 8-bit fields and ignore any alpha byte, so 0xFF8040 gives red 1.0,
     * green about 0.502 and blue about 0.251.
     */
    private static float red(int color) {
        return (color >> 16 & 255) / 255.0F;
    }

    private static float green(int color) {
        return (color >> 8 & 255) / 255.0F;
    }

    private static float blue(int color) {
        return (color & 255) / 255.0F;
    }

    static void release() {
        if (target == null) {
            return;
        }
        int id = target.m_83975_();
        // The first 12 shader texture slots are cleared wherever they still hold the target's
        // texture, so none is left pointing at the deleted texture.
        for (int i = 0; i < 12; i++) {
            if (RenderSystem.getShaderTexture(i) == id) {
                RenderSystem.setShaderTexture(i, 0);
            }
        }
        target.m_83930_();
        // Nulling the field makes the next draw create a fresh target.
        target = null;
    }
}
