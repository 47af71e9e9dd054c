/*
 * Draws a corpse-looting container screen over a CorpseMenu, with a take-all button. Each
 * background pass fades the panel in and recomputes the button's rectangle. It then draws the
 * owner line, the item count and expiry timer, the section labels and dividers, and a plate behind
 * each slot. The tooltip and click handling reuse that rectangle, so they follow the layout of the
 * last frame drawn. The same can-take condition gates both the button's look and the click.
 */
package com.melvora.core.client.death;

import com.melvora.core.client.ui.UiRect;
import com.melvora.core.common.menu.CorpseMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** Container screen for looting a corpse, with a take-all button. */
public final class CorpseLootScreen extends AbstractContainerScreen<CorpseMenu> {
    /**
     * Zero-sized until the first background pass, so no tooltip or click hits it before then.
     */
    private UiRect takeAll = new UiRect(0, 0, 0, 0);
    private final long openedAt = System.currentTimeMillis();
    /**
     * Time of the previous background pass; it gives the per-frame delta for the hover animation.
     */
    private long lastFrame = openedAt;
    private float hover;

    public CorpseLootScreen(CorpseMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 214;
        f_97727_ = 290;
        f_97731_ = 10_000;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, delta);
        m_280072_(graphics, mouseX, mouseY);
        // The tooltip text depends on whether the viewer owns the corpse, and it wraps at 180.
        if (takeAll.contains(mouseX, mouseY)) {
            graphics.m_280245_(f_96547_, f_96547_.m_92923_(DeathStyle.text(f_97732_.owner
                            ? "championscore.death.loot.take_all_owner"
                            : "championscore.death.loot.take_all_other"), 180), mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        long now = System.currentTimeMillis();
        // Capped at 0.1 s, so a two-second stall advances the hover easing by only 0.1 s.
        float deltaSeconds = Math.min(0.1F, (now - lastFrame) / 1000F);
        lastFrame = now;
        // Fades in over 260 ms; at 130 ms the value is ease(0.5).
        float opacity = DeathText.ease((now - openedAt) / 260F);
        int left = f_97735_;
        int top = f_97736_;
        DeathStyle.panel(graphics, left, top, f_97726_, f_97727_,
                -7347201, opacity);

        boolean canTake = f_97732_.hasItems() && f_97732_.m_142621_().m_41619_();
        Component button = DeathStyle.text("championscore.death.loot.take_all");
        // At least 64 wide, otherwise the text width plus 22 of padding: text 80 wide gives 102.
        int buttonWidth = Math.max(64, f_96547_.m_92852_(button) + 22);
        // Right-aligned 12 from the panel edge, 10 below the top, 18 tall.
        takeAll = new UiRect(left + f_97726_ - 12 - buttonWidth, top + 10, buttonWidth, 18);
        hover = DeathStyle.approach(hover,
                canTake && takeAll.contains(mouseX, mouseY) ? 1F : 0F, deltaSeconds, 14F);
        DeathStyle.button(graphics, takeAll.x(), takeAll.y(), takeAll.width(), takeAll.height(),
                hover, true, canTake, -7347201, opacity);
        graphics.m_280614_(f_96547_, button, takeAll.x()
                        + (takeAll.width() - f_96547_.m_92852_(button)) / 2, takeAll.y() + 5,
                DeathStyle.fade(canTake ? -1774093 : -7561812, opacity), false);

        // Header text may use the space between the left margin and the button, less an 8-pixel
        // gap.
        int textWidth = takeAll.x() - (left + 12) - 8;
        Component owner = f_97732_.owner
                ? Component.m_237115_("championscore.death.loot.own")
                : Component.m_237110_("championscore.death.loot.other", f_97732_.ownerName);
        graphics.m_280614_(f_96547_, DeathStyle.fit(f_96547_, owner, textWidth), left + 12, top + 10,
                DeathStyle.fade(-1774093, opacity), false);

        int lootItems = 0;
        // Sums stack counts over the first 54 slots, the same range the plate loop treats as
        // corpse slots.
        for (int slot = 0; slot < 54; slot++) {
            lootItems += f_97732_.m_38853_(slot).m_7993_().m_41613_();
        }
        // A negative expiresIn means no timer; otherwise the line turns the warning colour under
        // 300_000 ms.
        long remaining = f_97732_.expiresIn - (now - f_97732_.openedAt);
        Component detail = f_97732_.expiresIn < 0
                ? Component.m_237110_("championscore.death.loot.items_only", lootItems)
                : Component.m_237110_("championscore.death.loot.items_timer", lootItems,
                        DeathText.clock(remaining));
        graphics.m_280614_(f_96547_, DeathStyle.fit(f_96547_, detail, textWidth), left + 12, top + 22,
                DeathStyle.fade(f_97732_.expiresIn >= 0 && remaining < 300_000
                        ? -34194 : -7561812, opacity), false);

        label(graphics, "championscore.death.loot.section_body", left + 40, top + 44 - 10, opacity);
        // The second section label appears only when slot 53 passes m_6659_().
        boolean hasExtras = f_97732_.m_38853_(53).m_6659_();
        if (hasExtras) {
            label(graphics, "championscore.death.loot.section_other", left + 40, top + 150 - 10,
                    opacity);
        }
        graphics.m_280509_(left + 10, top + 206 - 18, left + f_97726_ - 10, top + 207 - 18,
                DeathStyle.alpha(4876409, opacity * 0.35F));
        graphics.m_280509_(left + 10, top + 206 - 18, left + 40, top + 207 - 18,
                DeathStyle.fade(-7347201, opacity * 0.6F));
        label(graphics, "championscore.death.loot.section_yours", left + 40, top + 206 - 11,
                opacity);

        // Only slots passing m_6659_() get a plate. Corpse slots with m_150661_() from 36 to 40
        // also get an accent stripe on their left edge.
        for (int index = 0; index < f_97732_.f_38839_.size(); index++) {
            Slot slot = f_97732_.f_38839_.get(index);
            if (!slot.m_6659_()) {
                continue;
            }
            boolean corpse = index < 54;
            int corpseColumn = slot.m_150661_();
            boolean equipment = corpse && corpseColumn >= 36 && corpseColumn <= 40;
            int color = corpse ? (slot.m_6657_()
                    ? -534695358 : -938008016)
                    : -1206772955;
            DeathStyle.plate(graphics, left + slot.f_40220_ - 1, top + slot.f_40221_ - 1, 18, 18, 2,
                    DeathStyle.fade(color, opacity));
            if (equipment) {
                graphics.m_280509_(left + slot.f_40220_ - 1, top + slot.f_40221_ + 2, left + slot.f_40220_,
                        top + slot.f_40221_ + 14, DeathStyle.fade(-7347201,
                                opacity * 0.55F));
            }
        }
        // Dividers sit 4 pixels above y 122 and y 264 and span the 162-wide slot grid starting at
        // x 40.
        graphics.m_280509_(left + 40, top + 122 - 4, left + 40 + 162, top + 122 - 3,
                DeathStyle.alpha(4876409, opacity * 0.28F));
        graphics.m_280509_(left + 40, top + 264 - 4, left + 40 + 162, top + 264 - 3,
                DeathStyle.alpha(4876409, opacity * 0.28F));
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Labels are painted by the styled background; no unstyled inventory labels.
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Needs a left click inside the button and the same conditions that enable it, plus
        // f_96541_ and its f_91072_ being non-null. It then sends button id 0 for this menu and
        // consumes the click.
        if (button == 0 && takeAll.contains(mouseX, mouseY) && f_97732_.hasItems()
                && f_97732_.m_142621_().m_41619_() && f_96541_ != null
                && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 0);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Draws a translated section label in the muted colour with the screen's fade applied.
     */
    private void label(GuiGraphics graphics, String key, int x, int y, float opacity) {
        graphics.m_280614_(f_96547_, DeathStyle.text(key), x, y,
                DeathStyle.fade(-9469032, opacity), false);
    }
}
