/*
 * Wraps one frame's GuiGraphics together with a clamped delta, font and theme, and layers nested
 * state on top of it. That state is an opacity stack multiplied into every fill, text and texture,
 * a counted transform stack, and a scissor stack that intersects each clip with its parent.
 * Rounded fills, borders, shine bands and glow halos are all built from fill calls. A tooltip can
 * be registered during the frame; it is drawn last, raised above the scene, then discarded. Each
 * push must be matched by a pop in reverse order, and every pop ignores an empty stack.
 */
package com.melvora.core.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Per-frame render facade. */
public final class UiRenderContext {
    private final GuiGraphics graphics;
    private final Font font;
    private final UiTheme theme;
    private final float delta;
    private final Deque<UiRect> scissorStack = new ArrayDeque<>();
    /**
     * Only one tooltip is kept; a later registration in the same frame replaces an earlier one.
     */
    private Runnable tooltip;
    /** Registra o tooltip a desenhar acima das demais camadas (z 600). */
    public void tooltip(Runnable renderer) { tooltip = renderer; }
    /** Descarta o tooltip pendente. */
    void clearTooltip() { tooltip = null; }
    /** Desenha o tooltip pendente acima de todo o resto. */
    void renderTooltip() {
        if (tooltip == null) return;
        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        try {
            // Eleva o tooltip acima do restante da cena.
            graphics.m_280168_().m_252880_(0F, 0F, 600F);
            tooltip.run();
            graphics.m_280262_();
        } finally {
            // Because restoring and clearing happen in finally, a throwing renderer leaves neither
            // the z offset nor a stale tooltip behind.
            graphics.m_280168_().m_85849_();
            // Invoca no máximo uma vez.
            tooltip = null;
        }
    }
    public UiRenderContext(GuiGraphics graphics, Font font, UiTheme theme, float delta) {
        this.graphics = graphics;
        this.font = font;
        this.theme = theme;
        // Delta is clamped to 0..0.25, so a 0.4 stall counts as 0.25 and a negative value as 0.
        this.delta = Math.max(0F, Math.min(0.25F, delta));
    }
    public GuiGraphics graphics() { return graphics; }
    public Font font() { return font; }
    public UiTheme theme() { return theme; }
    public float delta() { return delta; }
    /**
     * Saved opacities to restore; the current value is the product of every pushed level.
     */
    private final Deque<Float> opacityStack = new ArrayDeque<>();
    /**
     * Counts only transforms pushed here, so popTransform cannot pop state it did not push.
     */
    private int transformDepth;
    private float opacity = 1F;
    /**
     * Each level is clamped to 0..1 and multiplied in; pushing 0.5 twice gives 0.25, and one pop
     * restores 0.5.
     */
    public void pushOpacity(float value) {
        opacityStack.push(opacity);
        opacity *= Math.max(0F, Math.min(1F, value));
    }
    public void popOpacity() { if (!opacityStack.isEmpty()) opacity = opacityStack.pop(); }
    public float opacity() { return opacity; }
    /**
     * Translates to translate+pivot, scales, then moves back by the pivot, so the pivot point
     * stays fixed while everything else scales; pair each call with popTransform.
     */
    public void pushTransform(float translateX, float translateY, float scale, float pivotX, float pivotY) {
        graphics.m_280168_().m_85836_();
        transformDepth++;
        graphics.m_280168_().m_252880_(translateX + pivotX, translateY + pivotY, 0F);
        graphics.m_280168_().m_85841_(scale, scale, 1F);
        // Scales around the pivot point.
        graphics.m_280168_().m_252880_(-pivotX, -pivotY, 0F);
    }
    public void popTransform() {
        if (transformDepth <= 0) return;
        transformDepth--;
        graphics.m_280168_().m_85849_();
    }
    /**
     * Scales the color's own alpha by the current opacity; e.g. alpha 0x80 at opacity 0.5 passes
     * about 0.25 to withAlpha.
     */
    private int faded(int color) {
        return UiTheme.withAlpha(color, ((color >>> 24) & 0xFF) / 255F * opacity);
    }
    public void fill(UiRect rect, int color) { graphics.m_280509_(rect.x(), rect.y(), rect.right(), rect.bottom(), faded(color)); }
    /**
     * cut is the radius capped at half the shorter side. A full-width middle band is drawn, then
     * cut rows at the top and bottom: top rows are inset from the left and bottom rows from the
     * right, so only the top-left and bottom-right corners are stepped. E.g. 20x10 with radius 4
     * gives a 2-row middle band, and top row 0 starts 4 pixels in.
     */
    public void roundedFill(UiRect rect, int color, int radius) {
        int cut = Math.max(0, Math.min(radius, Math.min(rect.width(), rect.height()) / 2));
        if (cut == 0) { fill(rect, color); return; }
        fill(new UiRect(rect.x(), rect.y() + cut, rect.width(), rect.height() - cut * 2), color);
        for (int i = 0; i < cut; i++) {
            fill(new UiRect(rect.x() + cut - i, rect.y() + i, rect.width() - (cut - i), 1), color);
            fill(new UiRect(rect.x(), rect.bottom() - 1 - i, rect.width() - (cut - i), 1), color);
        }
    }
    public void border(UiRect rect, int color) {
        fill(new UiRect(rect.x(), rect.y(), rect.width(), 1), color);
        fill(new UiRect(rect.x(), rect.bottom() - 1, rect.width(), 1), color);
        fill(new UiRect(rect.x(), rect.y(), 1, rect.height()), color);
        fill(new UiRect(rect.right() - 1, rect.y(), 1, rect.height()), color);
    }
    /**
     * Outlines the same two-corner shape as roundedFill: each straight edge is shortened by cut at
     * its cut corner, and the loop fills the diagonal steps. Rects 2 pixels or thinner fall back
     * to a square border.
     */
    public void roundedBorder(UiRect rect, int color, int radius) {
        int cut = Math.max(0, Math.min(radius, Math.min(rect.width(), rect.height()) / 2));
        if (cut == 0 || rect.width() <= 2 || rect.height() <= 2) {
            border(rect, color);
            return;
        }
        int x = rect.x(), y = rect.y(), w = rect.width(), h = rect.height();
        fill(new UiRect(x + cut, y, w - cut, 1), color);
        fill(new UiRect(x, y + h - 1, w - cut, 1), color);
        fill(new UiRect(x, y + cut, 1, h - cut), color);
        fill(new UiRect(x + w - 1, y, 1, h - cut), color);
        for (int i = 1; i < cut; i++) {
            // Degraus diagonais dos dois cantos cortados.
            fill(new UiRect(x + cut - i, y + i, 1, 1), color);
            fill(new UiRect(x + w - cut + i - 1, y + h - 1 - i, 1, 1), color);
        }
    }
    /**
     * Returns how far position y, along a span of length height, is inset by a circular corner of
     * the given radius; positions at least radius from both ends get 0. E.g. radius 3: y=0 gives
     * dy=2.5 and ceil(3-1.658-0.5)=1, while y=1 gives 0.
     */
    static int roundedInset(int height, int radius, int y) {
        int edge = Math.min(y, height - 1 - y);
        if (radius <= 0 || edge >= radius) return 0;
        double dy = radius - edge - 0.5D;
        return Math.max(0, (int)Math.ceil(radius - Math.sqrt((double)radius * radius - dy * dy) - 0.5D));
    }

    public void text(Component value, int x, int y, int color) {
        graphics.m_280430_(font, value, x, y, fadedText(color));
    }
    public void centered(Component value, int x, int y, int color) {
        graphics.m_280653_(font, value, x, y, fadedText(color));
    }
    /**
     * A color with alpha byte 0 passes through unchanged; any other color is faded by opacity and
     * then adjusted by FadeAlpha.text.
     */
    private int fadedText(int color) {
        return (color >>> 24) == 0 ? color : FadeAlpha.text(faded(color));
    }
    /** Uma faixa de brilho que varre o retângulo, recortada nos cantos arredondados. */
    public void shine(UiRect rect, float progress, int color) {
        if (rect.width() <= 0 || rect.height() <= 0) return;
        float t = Math.max(0F, Math.min(1F, progress));
        // Band width is a third of the rect width, kept within 12..36; its center travels from one
        // band left of the rect at progress 0 to one band right of it at 1. E.g. width 90 gives
        // band 30, and progress 0.5 puts the center at x + 45.
        int band = Math.max(12, Math.min(36, rect.width() / 3));
        int center = rect.x() - band + Math.round((rect.width() + band * 2) * t);
        for (int i = 0; i < band; i++) {
            // Triangular weight: 1 at the middle of the band, 0 at its ends; alpha is weight times
            // color alpha times 0.34, so a fully opaque color peaks at 87.
            float edge = 1F - Math.abs(i - band / 2F) / Math.max(1F, band / 2F);
            int x = center + i - band / 2;
            int alpha = Math.round(((color >>> 24) & 0xFF) * Math.max(0F, edge) * 0.34F);
            // roundedInset is applied across the width here, shortening columns near the left and
            // right ends as a corner of radius up to 3 would.
            int corner = roundedInset(rect.width(), Math.min(3, Math.min(rect.width(), rect.height()) / 2),
                Math.max(0, Math.min(rect.width() - 1, x - rect.x())));
            // Columns outside the rect are skipped, so the band enters and leaves at the edges.
            if (alpha > 0 && x >= rect.x() && x < rect.right()) {
                fill(new UiRect(x, rect.y() + corner, 1, Math.max(0, rect.height() - corner * 2)),
                    (alpha << 24) | (color & 0x00FFFFFF));
            }
        }
    }
    /** Contorno arredondado um pixel fora do retângulo. */
    public void focusRing(UiRect rect, int color) {
        if (rect.width() <= 0 || rect.height() <= 0) return;
        // Grows the rect by one pixel on every side and outlines it with radius 4.
        roundedBorder(new UiRect(rect.x() - 1, rect.y() - 1, rect.width() + 2, rect.height() + 2), color, 4);
    }
    /** Halo discreto de dois contornos ao redor do retângulo. */
    public void glow(UiRect rect, int color, float amount) {
        if (rect.width() <= 0 || rect.height() <= 0) return;
        float strength = Math.max(0F, Math.min(1F, amount));
        // Apenas contornos são pintados.
        for (int layer = 2; layer >= 1; layer--) {
            // The halo grows by the layer on every side.
            UiRect halo = new UiRect(
                rect.x() - layer, rect.y() - layer,
                rect.width() + layer * 2, rect.height() + layer * 2);
            // The outer layer sits 2 pixels out at 10% strength with radius 5; the inner one sits
            // 1 pixel out at 20% with radius 4.
            roundedBorder(halo, UiTheme.withAlpha(color, strength * (layer == 1 ? 0.20F : 0.10F)), 3 + layer);
        }
    }
    public void texture(ResourceLocation id, UiRect rect, float u, float v, int textureWidth, int textureHeight) {
        // Opacity reaches textures through the shader color, which finally resets to opaque so
        // later draws are not tinted.
        RenderSystem.setShaderColor(1F, 1F, 1F, opacity);
        try {
            graphics.m_280163_(id, rect.x(), rect.y(), u, v, rect.width(), rect.height(), textureWidth, textureHeight);
        } finally { RenderSystem.setShaderColor(1F, 1F, 1F, 1F); }
    }
    public void texture(ResourceLocation id, UiRect rect, float u, float v, int sourceWidth, int sourceHeight,
                        int textureWidth, int textureHeight) {
        RenderSystem.setShaderColor(1F, 1F, 1F, opacity);
        try {
            graphics.m_280411_(id, rect.x(), rect.y(), rect.width(), rect.height(), u, v, sourceWidth, sourceHeight, textureWidth, textureHeight);
        } finally { RenderSystem.setShaderColor(1F, 1F, 1F, 1F); }
    }
    // Âncora e escala aplicadas aos recortes de pushScissor; escala 1 deixa os
    // retângulos como estão.
    private float hudClipX;
    private float hudClipY;
    private float hudClipScale = 1F;
    /** @param x âncora da transformação
     *  @param y âncora
     *  @param scale escala aplicada ao redor da âncora */
    public void hudClipTransform(float x, float y, float scale) {
        // Applies to every later pushScissor until changed; a scale of 1 turns the mapping off.
        hudClipX = x; hudClipY = y; hudClipScale = scale;
    }
    /** Intersects the requested region with the active parent clip. */
    public boolean pushScissor(UiRect rect) {
        if (rect != null && hudClipScale != 1F) {
            // Mapeia o retângulo pela escala ao redor da âncora, arredondando
            // para fora.
            int x0 = (int) Math.floor(hudClipX + (rect.x() - hudClipX) * hudClipScale);
            int y0 = (int) Math.floor(hudClipY + (rect.y() - hudClipY) * hudClipScale);
            int x1 = (int) Math.ceil(hudClipX + (rect.right() - hudClipX) * hudClipScale);
            int y1 = (int) Math.ceil(hudClipY + (rect.bottom() - hudClipY) * hudClipScale);
            rect = new UiRect(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
        }
        return pushScreenScissor(rect);
    }

    /** Intersects an exact overlay rectangle without applying module compression. */
    public boolean pushScreenScissor(UiRect rect) {
        // A null rect becomes an empty clip, which hides everything until it is popped.
        UiRect requested = rect == null ? new UiRect(0, 0, 0, 0) : rect;
        UiRect parent = scissorStack.peek();
        // Each clip is intersected with the one below it, so a child can never widen its parent's
        // area.
        UiRect effective = parent == null ? requested : parent.intersect(requested);
        // The entry is pushed even when empty, so every call needs a matching popScissor whatever
        // it returns.
        scissorStack.push(effective);
        graphics.m_280588_(effective.x(), effective.y(), effective.right(), effective.bottom());
        // false tells the caller the visible area is empty and drawing can be skipped.
        return effective.width() > 0 && effective.height() > 0;
    }
    public void popScissor() {
        // An unmatched pop is ignored.
        if (scissorStack.isEmpty()) return;
        scissorStack.pop();
        graphics.m_280618_();
    }
}
