/*
 * Draws a clickable card with an item icon on the left and three text blocks stacked to its right,
 * each wrapped to the remaining width. The icon comes from a registry id through icon(...), falls
 * back to CoreBlocks.SOUL_ITEM, and is resolved at first draw if never set. measure and renderSelf
 * use the same layout numbers: 8 above the name, 4 between blocks, and a 34-unit left column.
 */
package com.melvora.core.client.ui;

import com.melvora.core.common.CoreBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** Reusable card composed from existing text and item primitives. */
public final class UiSoulCard extends UiButton {
    private final Component name;
    private final Component detail;
    private final Component subtitle;
    private ItemStack icon;

    public UiSoulCard(Component name, Component detail, Component subtitle) {
        super(Component.m_237119_());
        this.name = name;
        this.detail = detail;
        this.subtitle = subtitle;
        minimumSize(0, 58);
        // The tooltip joins name, detail and subtitle with " · " between them, so the text stays
        // reachable when renderSelf skips drawing it below 48 wide.
        tooltip(name.m_6881_().m_130946_(" · ").m_7220_(detail).m_130946_(" · ").m_7220_(subtitle));
    }

    public UiSoulCard icon(String itemId) {
        // A null id is parsed as the empty string; a null result from m_135820_, an unregistered
        // id or Items.f_41852_ all yield the SOUL_ITEM fallback.
        ResourceLocation id = ResourceLocation.m_135820_(itemId == null ? "" : itemId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        icon = new ItemStack(item == null || item == Items.f_41852_ ? CoreBlocks.SOUL_ITEM.get() : item);
        return this;
    }

    @Override protected void renderSelf(UiRenderContext context) {
        super.renderSelf(context);
        UiRect b = bounds();
        if (selected()) context.roundedBorder(b, context.theme().accent(), 3);
        if (b.width() < 48) return;
        if (icon == null) icon("");
        // The 16-unit icon sits 9 in and is centred vertically: at the 58 minimum height it starts
        // 21 below the top.
        context.graphics().m_280480_(icon, b.x() + 9, b.y() + (b.height() - 16) / 2);
        int x = b.x() + 34;
        // Text gets the width minus 34 on the left and 8 on the right, clamped at zero, though
        // drawLines still wraps to at least 1.
        int width = Math.max(0, b.width() - 42);
        int y = drawLines(context, name, x, b.y() + 8, width, context.theme().text());
        y = drawLines(context, detail, x, y + 4, width, context.theme().muted());
        drawLines(context, subtitle, x, y + 4, width, context.theme().muted());
    }

    @Override public UiSize measure(UiConstraints constraints) {
        int width = constraints.maxWidth();
        int height = 58;
        try {
            var font = Minecraft.m_91087_().f_91062_;
            int textWidth = Math.max(1, width - 42);
            // 24 covers 8 above, two 4-unit gaps and 8 below, plus 9 per wrapped line: 2, 1 and 1
            // lines give 24 + 36 = 60, above the 58 floor.
            height = Math.max(58, 24 + 9 * (font.m_92923_(name, textWidth).size()
                    + font.m_92923_(detail, textWidth).size() + font.m_92923_(subtitle, textWidth).size()));
        } catch (RuntimeException ignored) { /* Keep the default height when the font is unavailable. */ }
        return new UiSize(constraints.clampWidth(width), constraints.clampHeight(height));
    }

    private static int drawLines(UiRenderContext context, Component text, int x, int y, int width, int color) {
        // Returns the y just below the last drawn line, which the caller uses to place the next
        // block.
        for (var line : context.font().m_92923_(text, Math.max(1, width))) {
            context.graphics().m_280649_(context.font(), line, x, y, color, false);
            y += context.font().f_92714_;
        }
        return y;
    }
}
