/*
 * A button with an empty label that holds an item icon as a child and draws a title and a detail
 * line to its right. The stack lives only in the icon, so the stack and count accessors delegate
 * to it.
 */
package com.melvora.core.client.ui;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** A clickable card showing an item icon with a title and a detail line. */
public final class UiItemCard extends UiButton {
    private final UiItemIcon icon;
    private Component title;
    private Component detail;

    public UiItemCard(ItemStack stack, Component title, Component detail) {
        super(Component.m_237119_());
        this.icon = new UiItemIcon(stack);
        // A null title falls back to a component taken from the stack, or to empty text when the
        // stack is null too.
        this.title = title == null ? (stack == null ? Component.m_237119_() : stack.m_41786_()) : title;
        this.detail = detail == null ? Component.m_237119_() : detail;
        add(icon);
        minimumSize(96, 44);
    }

    public UiItemCard displayCount(int value) { icon.displayCount(value); return this; }
    public ItemStack stack() { return icon.stack(); }
    public UiItemCard stack(ItemStack value) { icon.stack(value); return this; }
    public UiItemCard title(Component value) { this.title = value == null ? Component.m_237119_() : value; invalidate(); return this; }
    public UiItemCard detail(Component value) { this.detail = value == null ? Component.m_237119_() : value; invalidate(); return this; }

    @Override
    protected void layoutChildren(UiRect content) {
        // The 18x18 icon sits 4px in from the content's left edge, centred vertically: content 36
        // high gives an offset of 9, and anything under 18 high gives 0.
        icon.layout(content.x() + 4, content.y() + Math.max(0, (content.height() - 18) / 2), 18, 18);
    }

    @Override
    protected void renderSelf(UiRenderContext context) {
        // The button's own drawing comes first, so the text lands on top of it.
        super.renderSelf(context);
        int x = bounds().x() + 32;
        // Text begins 32px from the card's left edge and gets the width up to 5px before its right
        // edge, never less than 1.
        int width = Math.max(1, bounds().right() - x - 5);
        context.text(Component.m_237113_(context.font().m_92834_(title.getString(), width)), x, bounds().y() + 8,
            context.theme().text());
        context.text(Component.m_237113_(context.font().m_92834_(detail.getString(), width)), x, bounds().y() + 23,
            context.theme().muted());
    }
}
