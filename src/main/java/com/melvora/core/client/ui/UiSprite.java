/*
 * Animates a grid sprite sheet by turning elapsed time into a frame index and drawing that cell
 * over the node's bounds. updateSelf accumulates time and renderSelf picks the cell, optionally
 * bouncing back and forth; under reduced motion time stops and frame 0 is shown.
 */
package com.melvora.core.client.ui;

import net.minecraft.resources.ResourceLocation;

public final class UiSprite extends UiNode {
    private ResourceLocation source;
    private int textureWidth;
    private int textureHeight;
    private int columns;
    private int rows;
    private int frames;
    private int frameMillis;
    private boolean pingPong;
    private float elapsed;

    public UiSprite(ResourceLocation source, int textureWidth, int textureHeight, int columns, int rows, int frames, int frameMillis, boolean pingPong) {
        source(source, textureWidth, textureHeight, columns, rows, frames, frameMillis, pingPong);
        minimumSize(16, 16);
    }

    public UiSprite source(ResourceLocation value, int tw, int th, int cols, int rows, int count, int millis, boolean ping) {
        source = value; textureWidth = Math.max(1, tw); textureHeight = Math.max(1, th); columns = Math.max(1, cols);
        // Frame count stays between 1 and the number of grid cells, and each frame lasts at least
        // 16 ms.
        this.rows = Math.max(1, rows); frames = Math.max(1, Math.min(columns * this.rows, count));
        frameMillis = Math.max(16, millis); pingPong = ping; return this;
    }

    @Override protected void updateSelf(float deltaSeconds) {
        // Each step adds at most a quarter second, so a long stall advances the animation only
        // slightly.
        if (!UiMotionStyle.reducedMotion()) elapsed += Math.max(0, Math.min(0.25f, deltaSeconds));
    }

    @Override protected void renderSelf(UiRenderContext context) {
        if (source == null) return;
        int raw = UiMotionStyle.reducedMotion() ? 0 : (int) (elapsed * 1000f / frameMillis);
        // Ping-pong does not repeat the end frames: with 4 frames the period is 6 and raw 0 to 5
        // shows 0, 1, 2, 3, 2, 1.
        int period = pingPong && frames > 1 ? frames * 2 - 2 : frames;
        int at = raw % period;
        if (pingPong && at >= frames) at = period - at;
        int cellWidth = textureWidth / columns;
        int cellHeight = textureHeight / rows;
        int column = at % columns;
        int row = at / columns;
        context.texture(source, bounds(), column * cellWidth, row * cellHeight, cellWidth, cellHeight, textureWidth, textureHeight);
    }
}
