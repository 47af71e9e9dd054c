/*
 * Wraps another canvas for a presentation, passing text through the media's translation for one
 * language and swapping local texture names for the remote images the media maps them to. Only
 * text, shadowText, textWidth, localized and texture (plus icon, which routes through texture)
 * change anything. Every other overridden call goes to the delegate as given, so items, models,
 * remote images and player previews are drawn exactly as the wrapped canvas would.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.ItemDetailLine;
import com.melvora.core.api.portal.PresentationMedia;

import java.util.List;

/** Traduz textos e troca texturas pelas imagens remotas da mídia da apresentação. */
public record PresentationCanvas(GachaScene.Canvas delegate, PresentationMedia media, String language) implements GachaScene.Canvas {
    /**
     * Answers from the media alone; the delegate's own localized() is not consulted.
     */
    @Override public String localized(String value) { return media.text(value, language); }

    /**
     * Measures the value's translation, the same text that text() draws.
     */
    @Override public double textWidth(String value, double scale) { return delegate.textWidth(media.text(value, language), scale); }
    @Override public void pushTransform(double x, double y, double rotation, double scale) { delegate.pushTransform(x, y, rotation, scale); }
    @Override public void popTransform() { delegate.popTransform(); }
    @Override public void pushClip(double x, double y, double width, double height) { delegate.pushClip(x, y, width, height); }
    @Override public void popClip() { delegate.popClip(); }
    @Override public void triangle(double x1, double y1, int c1, double x2, double y2, int c2, double x3, double y3, int c3) { delegate.triangle(x1, y1, c1, x2, y2, c2, x3, y3, c3); }

    /**
     * The delegate receives the already translated string, so maxWidth applies to the translation,
     * not to the original value.
     */
    @Override
    public void text(String value, double x, double y, double scale, int color, boolean shadow, int maxWidth) {
        delegate.text(media.text(value, language), x, y, scale, color, shadow, maxWidth);
    }

    /**
     * Same translation as text(), with the shadow given as its own color.
     */
    @Override
    public void shadowText(String value, double x, double y, double scale, int color, int shadow, int maxWidth) {
        delegate.shadowText(media.text(value, language), x, y, scale, color, shadow, maxWidth);
    }

    @Override
    public void playerFace(String player, double x, double y, double size) { delegate.playerFace(player, x, y, size); }

    @Override
    public void texture(String texture, double x, double y, double width, double height, int tint) {
        // Texture names act as keys into the media's image map. A name with no entry draws the
        // local texture, while a mapped name becomes remoteTexture(url, name, ...), keeping the
        // name as the fallback: if "banner" is mapped, the delegate gets remoteTexture with its
        // URL and "banner".
        String url = media.images().get(texture);
        if (url == null) {
            delegate.texture(texture, x, y, width, height, tint);
        } else {
            delegate.remoteTexture(url, texture, x, y, width, height, tint);
        }
    }

    /**
     * Routed through texture() so icons get the same remote swap, drawn with an untinted white.
     */
    @Override public void icon(String texture, double x, double y, double size) { texture(texture, x, y, size, size, 0xFFFFFFFF); }
    @Override public void item(String itemId, double x, double y, double size) { delegate.item(itemId, x, y, size); }
    @Override public void master(String model, double x, double y, double width, double height) { delegate.master(model, x, y, width, height); }
    /**
     * Item names come straight from the delegate, without media translation.
     */
    @Override public String itemName(String itemId) { return delegate.itemName(itemId); }
    @Override public List<ItemDetailLine> itemDetails(String itemId, boolean fullInventory) { return delegate.itemDetails(itemId, fullInventory); }
    @Override public String ownItem(String itemId, int size) { return delegate.ownItem(itemId, size); }
    @Override public int itemLook(String itemId, double x, double y, double width, double height, double yaw) { return delegate.itemLook(itemId, x, y, width, height, yaw); }
    @Override public void playerPreview(String skinId, String capeId, double x, double y, double width, double height, double yaw) { delegate.playerPreview(skinId, capeId, x, y, width, height, yaw); }
    @Override public void playerPreviewOutfit(List<String> pieceIds, double x, double y, double width, double height, double yaw) { delegate.playerPreviewOutfit(pieceIds, x, y, width, height, yaw); }
    @Override public void dragon(double x, double y, double width, double height, double timeSeconds) { delegate.dragon(x, y, width, height, timeSeconds); }
    @Override public void itemWithOpacity(String itemId, double x, double y, double size, double opacity) { delegate.itemWithOpacity(itemId, x, y, size, opacity); }
    /**
     * Explicit remote draws are forwarded without a map lookup, even when the fallback name has an
     * entry.
     */
    @Override public void remoteIcon(String url, String fallback, double x, double y, double size, int tint) { delegate.remoteIcon(url, fallback, x, y, size, tint); }
    @Override public void remoteTexture(String url, String fallback, double x, double y, double width, double height, int tint) { delegate.remoteTexture(url, fallback, x, y, width, height, tint); }
}
