/*
 * Lays out the shared modal shell each frame: it sizes and centres the panel, draws the header
 * with icon and title, and reports whether the close button was pressed. begin stores the panel
 * bounds in the fields, and the content accessors read them, so they must be called after begin in
 * the same frame.
 */
package com.melvora.core.builder.client.editor;

import com.melvora.core.builder.client.ui.BuilderTheme;
import com.melvora.core.builder.client.ui.Icons;
import com.melvora.core.builder.client.ui.Ui;

import net.minecraft.network.chat.Component;

/** Shared modal chrome (panel, header strip, close button) and content metrics. */
final class ModalFrame {
    int x;
    int y;
    int w;
    int h;

    /** @return true while open, false when the close button was pressed. */
    boolean begin(Ui ui, int screenW, int screenH, int width, int height, String icon, Component title) {
        // Keeps an 8 px margin per side, e.g. width 480 on a 400 px screen becomes 384 with x = 8.
        this.w = Math.min(width, screenW - 16);
        this.h = Math.min(height, screenH - 16);
        this.x = (screenW - this.w) / 2;
        this.y = (screenH - this.h) / 2;
        BuilderTheme.panel(ui.g, this.x, this.y, this.w, this.h, 0xFFEBC568);
        ui.region(this.x, this.y, this.w, this.h);
        BuilderTheme.header(ui.g, this.x + 4, this.y + 4, this.w - 8, 18);
        Icons.draw(ui.g, icon, this.x + 8, this.y + 6, 14.0F, 0xFFEBC568);
        ui.text(title, this.x + 26, this.y + 9, 0xFFEBC568);
        // The close button id includes the icon name, so each modal's close button has its own id.
        return !ui.iconButton("modal.close." + icon, this.x + this.w - 22, this.y + 5, 16, "close", BuilderTheme.tr("championsbuilder.ui.close"), false, true);
    }

    int contentX() { return this.x + 8; }
    /**
     * Content starts 28 px down, below the header, which spans 4 to 22 px.
     */
    int contentY() { return this.y + 28; }
    int contentW() { return this.w - 16; }
    int contentH() { return this.h - 36; }
}
