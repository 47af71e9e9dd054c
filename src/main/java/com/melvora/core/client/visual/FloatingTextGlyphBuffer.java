/*
 * Wraps a buffer source so that text glyphs are recoloured as they are drawn. Each vertex position
 * is mapped back through the inverse of the given transform to recover its local y. The colour
 * call that follows grades between the top and bottom colours across the line, brightens toward
 * white by the highlight amount and scales alpha by opacity. Vertices carrying the outline marker
 * colour take the outline colour instead. Render types are swapped for cached layers that turn off
 * depth writes and, for walls, depth testing, so position must be sent before colour for each
 * vertex.
 */
package com.melvora.core.client.visual;

import com.melvora.core.api.model.FloatingTextPresentation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

final class FloatingTextGlyphBuffer implements MultiBufferSource {
  /** Vertex colour that marks outline glyphs; replaced by the configured outline colour. */
  static final int OUTLINE_MARKER = 0x010203;

  private final MultiBufferSource source;
  private final Matrix4f inverse;
  private final float lineY, opacity, highlight;
  private final int top, bottom, outline;
  private final boolean walls;

  FloatingTextGlyphBuffer(MultiBufferSource source, Matrix4f transform, float lineY, float opacity,
      int top, int bottom, int outline, float highlight, boolean walls) {
    this.source = source;
    // Copied before inverting so the caller's matrix is left as it was.
    this.inverse = new Matrix4f(transform).invert();
    this.lineY = lineY;
    // Clamped to 0..1; for example, 1.4 becomes 1 and -0.2 becomes 0.
    this.opacity = Math.max(0.0F, Math.min(1.0F, opacity));
    this.top = top;
    this.bottom = bottom;
    this.outline = outline;
    this.highlight = highlight;
    this.walls = walls;
  }

  @Override
  public VertexConsumer m_6299_(RenderType type) {
    // Each call makes a new wrapper with its own localY, while the layer is shared through the
    // cache.
    VertexConsumer delegate = source.m_6299_(TextLayer.of(type, walls));
    return new VertexConsumer() {
      private float localY;

      public VertexConsumer m_5483_(double x, double y, double z) {
        // Untransformed y of the vertex, used to grade the colour over the line height.
        localY = inverse.m01() * (float) x + inverse.m11() * (float) y + inverse.m21() * (float) z
            + inverse.m31();
        delegate.m_5483_(x, y, z);
        return this;
      }

      public VertexConsumer m_6122_(int r, int g, int b, int a) {
        int rgb = (r << 16) | (g << 8) | b;
        // An exact match is required: 0x010203 becomes the outline colour, but 0x010204 is graded
        // like any other glyph.
        if (rgb == OUTLINE_MARKER) {
          rgb = outline;
        } else {
          // The blend position is (localY - lineY) / 8, so a vertex 4 units past lineY passes 0.5.
          int colour = FloatingTextPresentation.blend(top, bottom, (localY - lineY) / 8.0F);
          colour = FloatingTextPresentation.blend(colour, 0xFFFFFF, highlight);
          // Each channel of the grade is multiplied by the glyph's own channel with integer
          // division; grade 200 and r 128 give 200*128/255 = 100.
          rgb = (((colour >> 16) & 0xFF) * r / 255) << 16
              | (((colour >> 8) & 0xFF) * g / 255) << 8
              | (colour & 0xFF) * b / 255;
        }
        // With a = 255 and opacity 0.5, Math.round(127.5) gives alpha 128.
        delegate.m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
            Math.round(a * opacity));
        return this;
      }

      public VertexConsumer m_7421_(float u, float v) {
        delegate.m_7421_(u, v);
        return this;
      }

      public VertexConsumer m_7122_(int u, int v) {
        delegate.m_7122_(u, v);
        return this;
      }

      public VertexConsumer m_7120_(int u, int v) {
        delegate.m_7120_(u, v);
        return this;
      }

      public VertexConsumer m_5601_(float x, float y, float z) {
        delegate.m_5601_(x, y, z);
        return this;
      }

      public void m_5752_() {
        delegate.m_5752_();
      }

      public void m_7404_(int r, int g, int b, int a) {
        delegate.m_7404_(r, g, b, a);
      }

      public void m_141991_() {
        delegate.m_141991_();
      }
    };
  }

  private static final class TextLayer extends RenderType {
    /**
     * Keyed by instance identity, with one map per walls setting, so each source type gets one
     * wrapper per mode.
     */
    private static final Map<RenderType, RenderType> NORMAL = new IdentityHashMap<>();
    private static final Map<RenderType, RenderType> WALLS = new IdentityHashMap<>();

    static RenderType of(RenderType source, boolean walls) {
      return (walls ? WALLS : NORMAL).computeIfAbsent(source, type -> new TextLayer(type, walls));
    }

    TextLayer(RenderType source, boolean walls) {
      // Setup disables depth writes after the source's own setup, and teardown always re-enables
      // depth writes and depth testing, even when walls left depth testing on.
      super("champions_floating_text", source.m_110508_(), source.m_173186_(), source.m_110507_(),
          false, false, () -> {
            source.m_110185_();
            RenderSystem.depthMask(false);
            if (walls) {
              RenderSystem.disableDepthTest();
            }
          }, () -> {
            source.m_110188_();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
          });
    }
  }
}
