/*
 * Wraps another canvas and fades what it draws by one opacity value, passing each overridden call
 * on to the delegate. ARGB colors are faded here through color(), while items hand the opacity to
 * the delegate's itemWithOpacity instead. Localization, text measurement, transforms and clips
 * pass through unchanged, so layout is the same at any opacity and only what gets painted changes.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.ItemDetailLine;

import java.util.List;

/** Aplica opacidade às cores e modula o fade de itens; modelos 3D só aparecem com opacidade acima de 0.5. */
record OpacityCanvas(GachaScene.Canvas delegate, double opacity) implements GachaScene.Canvas {
    /**
     * Scales the color's own alpha byte by the opacity, clamped to 0..1, so a partly transparent
     * color stays proportionally fainter. Example: 0x80FFFFFF at opacity 0.5 gives 128/255 × 0.5 ≈
     * 0.25, and an alpha byte of 0 stays 0 at any opacity.
     */
    private int color(int color) {
        float alpha = (float) (((color >>> 24) / 255.0) * Math.max(0d, Math.min(1d, opacity)));
        return UiTheme.withAlpha(color, alpha);
    }

    @Override public String localized(String value) { return delegate.localized(value); }
    @Override public double textWidth(String value, double scale) { return delegate.textWidth(value, scale); }
    @Override public void pushTransform(double x, double y, double yaw, double pivot) { delegate.pushTransform(x, y, yaw, pivot); }
    @Override public void popTransform() { delegate.popTransform(); }
    @Override public void pushClip(double x, double y, double width, double height) { delegate.pushClip(x, y, width, height); }
    @Override public void popClip() { delegate.popClip(); }
    @Override public void triangle(double x1, double y1, int c1, double x2, double y2, int c2, double x3, double y3, int c3) {
        // Each vertex color is faded on its own, so gradients keep their relative alpha.
        delegate.triangle(x1, y1, color(c1), x2, y2, color(c2), x3, y3, color(c3));
    }
    @Override public void text(String value, double x, double y, double scale, int color, boolean shadow, int width) {
        delegate.text(value, x, y, scale, color(color), shadow, width);
    }
    @Override public void texture(String texture, double x, double y, double width, double height, int tint) {
        delegate.texture(texture, x, y, width, height, color(tint));
    }
    /**
     * Goes through this texture() rather than the delegate's icon(), so the white tint is faded
     * like any other color.
     */
    @Override public void icon(String texture, double x, double y, double size) { texture(texture, x, y, size, size, 0xFFFFFFFF); }
    @Override public void item(String itemId, double x, double y, double size) { delegate.itemWithOpacity(itemId, x, y, size, opacity); }
    @Override public void master(String model, double x, double y, double width, double height) {
        // The test is strict: at exactly 0.5 the model is skipped, as are the other 3D draws
        // below.
        if (opacity > 0.5) delegate.master(model, x, y, width, height); // modelos 3D são opacos
    }
    @Override public String itemName(String itemId) { return delegate.itemName(itemId); }
    @Override public List<ItemDetailLine> itemDetails(String itemId, boolean fullInventory) {
        return delegate.itemDetails(itemId, fullInventory);
    }
    @Override public String ownItem(String itemId, int size) { return delegate.ownItem(itemId, size); }
    /**
     * Returns 0 instead of the delegate's result when the model is hidden.
     */
    @Override public int itemLook(String itemId, double x, double y, double width, double height, double yaw) {
        // o 3D só é desenhado com opacidade acima de 0.5
        return (opacity > 0.5) ? delegate.itemLook(itemId, x, y, width, height, yaw) : 0;
    }
    @Override public void playerPreview(String skinId, String capeId, double x, double y, double width, double height, double yaw) {
        if (opacity > 0.5) delegate.playerPreview(skinId, capeId, x, y, width, height, yaw); // 3D opaco
    }
    @Override public void playerPreviewOutfit(List<String> pieceIds, double x, double y, double width, double height, double yaw) {
        if (opacity > 0.5) delegate.playerPreviewOutfit(pieceIds, x, y, width, height, yaw); // 3D opaco
    }
    @Override public void dragon(double x, double y, double width, double height, double timeSeconds) {
        if (opacity > 0.5) delegate.dragon(x, y, width, height, timeSeconds); // 3D opaco
    }
    @Override public void itemWithOpacity(String itemId, double x, double y, double size, double extra) {
        // Multiplies with the caller's factor, so nested wrappers compound: opacity 0.5 with extra
        // 0.4 asks the delegate for 0.2.
        delegate.itemWithOpacity(itemId, x, y, size, opacity * extra);
    }
    /**
     * Remote images are tinted with the faded color, the same way as local textures.
     */
    @Override public void remoteIcon(String url, String fallback, double x, double y, double size, int tint) { delegate.remoteIcon(url, fallback, x, y, size, color(tint)); }
    @Override public void remoteTexture(String url, String fallback, double x, double y, double width, double height, int tint) { delegate.remoteTexture(url, fallback, x, y, width, height, color(tint)); }
}
