/*
 * Draws one item stack centred in the node's bounds, with an optional number overlay. While the
 * node is hovered, it also queues a tooltip at the last pointer position. Both setters store the
 * result of m_41777_ on the given stack (or ItemStack.f_41583_ for null) and call invalidate.
 * updateHover records the pointer so that renderSelf can anchor the tooltip there.
 */
package com.melvora.core.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/** A 16x16 item renderer with an optional arbitrary status/count overlay. */
public class UiItemIcon extends UiNode {
    private ItemStack stack;
    /**
     * A value of -1 means no overlay. displayCount(int) turns every negative input into -1, so
     * renderSelf only has to test displayCount >= 0.
     */
    private int displayCount = -1;
    /**
     * Stays NaN until the first updateHover. renderSelf checks Double.isFinite and falls back to
     * the icon's corner until then.
     */
    private double pointerX = Double.NaN;
    private double pointerY = Double.NaN;

    public UiItemIcon(ItemStack stack) {
        this.stack = stack == null ? ItemStack.f_41583_ : stack.m_41777_();
        // The 18x18 minimum leaves one pixel on each side of the 16-pixel icon when the node is
        // laid out at its minimum size.
        minimumSize(18, 18);
    }

    public ItemStack stack() { return stack.m_41777_(); }

    public UiItemIcon stack(ItemStack value) {
        stack = value == null ? ItemStack.f_41583_ : value.m_41777_();
        invalidate();
        return this;
    }

    /** Negative hides the count; zero or any positive integer is rendered exactly. */
    public UiItemIcon displayCount(int value) {
        // For example, -5 is stored as -1 (hidden), and 0 stays 0 and renders the text "0".
        displayCount = Math.max(-1, value);
        invalidate();
        return this;
    }

    public int displayCount() { return displayCount; }

    @Override
    public void updateHover(double mouseX, double mouseY) {
        super.updateHover(mouseX, mouseY);
        pointerX = mouseX;
        pointerY = mouseY;
    }

    @Override
    protected void renderSelf(UiRenderContext context) {
        if (stack.m_41619_() || bounds().width() < 16 || bounds().height() < 16) return;

        // Centres the 16-pixel icon. For example, a width of 30 gives an x offset of (30 - 16) / 2
        // = 7.
        int x = bounds().x() + Math.max(0, (bounds().width() - 16) / 2);
        int y = bounds().y() + Math.max(0, (bounds().height() - 16) / 2);
        GuiGraphics graphics = context.graphics();

        // The finally block resets the shader colour to opaque white and pops the pose even if
        // item drawing throws, so later nodes do not inherit this node's opacity or transform.
        graphics.m_280168_().m_85836_();
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, context.opacity());
        try {
            graphics.m_280480_(stack, x, y);
            String overlay = displayCount >= 0 ? Integer.toString(displayCount) : null;
            graphics.m_280302_(context.font(), stack, x, y, overlay);
        } finally {
            graphics.m_280262_();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.m_280168_().m_85849_();
        }

        if (hovered()) {
            // These are copied into locals because the deferred tooltip lambda runs later and
            // needs effectively final values.
            int tipX = Double.isFinite(pointerX) ? (int) pointerX : x;
            int tipY = Double.isFinite(pointerY) ? (int) pointerY : y;
            context.tooltip(() -> graphics.m_280153_(context.font(), stack, tipX, tipY));
        }
    }
}
