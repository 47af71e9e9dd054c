/*
 * Shows one text value either on a single line or wrapped to the node's width, and reports
 * matching sizes from measure. measure wraps only under a finite width limit and caps lines with
 * maxLines, as renderSelf does; without a font it estimates from the character count. A set font
 * id is applied to every value assigned afterwards.
 */
package com.melvora.core.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class UiText extends UiNode {
    private Component value;
    private ResourceLocation fontId;

    public UiText font(ResourceLocation id) {
        this.fontId = id;
        // Re-runs value(...) so the text already shown is restyled with the new font id.
        return value(value);
    }
    private int color;
    private boolean centered;
    private boolean verticalCentered;
    private boolean wrap;
    /**
     * Wrapped text is cut after this many lines; maxLines(...) keeps it within 1 to 128.
     */
    private int maxLines = 32;
    private Component accessible = Component.m_237119_();

    public UiText(Component value, int color) { this.value = value; this.color = color; grow(0); minimumSize(0, 9); }
    public UiText value(Component next) { value = next == null ? Component.m_237119_() : next; if (fontId != null) value = value.m_6881_().m_130938_(style -> style.m_131150_(fontId)); invalidate(); return this; }
    public UiText color(int next) { color = next; invalidate(); return this; }
    public UiText centered(boolean next) { centered = next; invalidate(); return this; }
    public UiText verticalCentered(boolean next) { verticalCentered = next; invalidate(); return this; }
    public UiText wrap(boolean next) { wrap = next; invalidate(); return this; }
    public UiText maxLines(int next) { maxLines = Math.max(1, Math.min(128, next)); invalidate(); return this; }
    public UiText accessibilityText(Component next) { accessible = next == null ? Component.m_237119_() : next; return this; }
    /**
     * Falls back to the displayed text when the accessibility text is blank.
     */
    @Override public Component accessibilityText() { return accessible.getString().isBlank() ? value : accessible; }

    @Override public UiSize measure(UiConstraints constraints) {
        int width;
        int height;
        try {
            var font = Minecraft.m_91087_().f_91062_;
            Component safeValue = value == null ? Component.m_237119_() : value;
            // An unlimited or non-positive maximum width is measured as one unwrapped line.
            if (wrap && constraints.maxWidth() > 0 && constraints.maxWidth() < Integer.MAX_VALUE) {
                var lines = font.m_92923_(safeValue, Math.max(1, constraints.maxWidth() - padding() * 2));
                lines = lines.subList(0, Math.min(maxLines, lines.size()));
                // Width is the widest kept line, and height is one line height per kept line,
                // counting at least one line for empty text.
                width = lines.stream().mapToInt(font::m_92724_).max().orElse(0);
                height = Math.max(1, lines.size()) * font.f_92714_;
            } else {
                width = font.m_92852_(safeValue);
                height = font.f_92714_;
            }
        } catch (RuntimeException ignored) {
            // Font unavailable; estimate the size from the character count.
            String text = value == null ? "" : value.getString();
            // Estimate of 6 per character and 9 tall: "Hello" gives 30 by 9 before padding.
            width = text.length() * 6;
            height = 9;
        }
        return new UiSize(constraints.clampWidth(width + padding() * 2), constraints.clampHeight(height + padding() * 2));
    }

    @Override protected void renderSelf(UiRenderContext context) {
        Component safeValue = value == null ? Component.m_237119_() : value;
        if (wrap) {
            // Wrapped lines start at the top edge one font line height apart; lines past maxLines
            // are not drawn.
            var lines = context.font().m_92923_(safeValue, Math.max(1, bounds().width() - padding() * 2));
            int y = bounds().y();
            int max = Math.min(maxLines, lines.size());
            for (int i = 0; i < max; i++) {
                if (centered) context.graphics().m_280364_(context.font(), lines.get(i), bounds().x() + bounds().width() / 2, y, color);
                else context.graphics().m_280648_(context.font(), lines.get(i), bounds().x() + padding(), y, color);
                y += context.font().f_92714_;
            }
        } else {
            // Vertical centring floors at zero: a 20-tall box with a 9-tall line starts the text 5
            // lower, and a box shorter than the line starts at the top.
            int y = bounds().y() + (verticalCentered ? Math.max(0, (bounds().height() - context.font().f_92714_) / 2) : 0);
            if (centered) context.centered(safeValue, bounds().x() + bounds().width() / 2, y, color);
            else context.text(safeValue, bounds().x(), y, color);
        }
    }
}
