/*
 * Draws a texture stretched over its bounds, with the given texture width and height passed along
 * to the draw call; a null texture draws nothing.
 */
package com.melvora.core.client.ui;

import net.minecraft.resources.ResourceLocation;

/** A texture primitive drawn over its bounds. */
public final class UiImage extends UiNode {
    private ResourceLocation texture;
    private int textureWidth, textureHeight;

    public UiImage(ResourceLocation texture, int textureWidth, int textureHeight) {
        this.texture = texture; this.textureWidth = textureWidth; this.textureHeight = textureHeight;
    }

    public UiImage source(ResourceLocation value, int width, int height) {
        // Unlike the constructor, source() raises both dimensions to at least 1.
        texture = value; textureWidth = Math.max(1, width); textureHeight = Math.max(1, height);
        invalidate();
        return this;
    }

    @Override
    protected void renderSelf(UiRenderContext context) {
        if (texture != null) context.texture(texture, bounds(), 0, 0, textureWidth, textureHeight);
    }
}
