/*
 * Draws the bookmarks held by BuilderClient as a scrollable list with go-to and delete buttons per
 * row, and a name field below that saves a bookmark at the current spot. Every action goes out
 * through BuilderClient.bookmark as an action word plus a bookmark name. Apart from the frame, the
 * modal's only state is which row is armed for deletion. The rows follow whatever
 * BuilderClient.bookmarks() returns on each frame.
 */
package com.melvora.core.builder.client.editor;

import com.melvora.core.builder.BuilderMessages;
import com.melvora.core.builder.client.BuilderClient;
import com.melvora.core.builder.client.ui.BuilderTheme;
import com.melvora.core.builder.client.ui.Icons;
import com.melvora.core.builder.client.ui.Ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Lists, saves, visits and deletes named bookmarks. */
final class BookmarksModal implements BuilderEditorScreen.Modal {
    private final ModalFrame frame = new ModalFrame();
    /**
     * Holds the name of the bookmark whose delete button is armed, or null when none is.
     */
    private String confirmDelete;

    /**
     * Sends the list action once when the modal opens; render redraws from
     * BuilderClient.bookmarks() on every frame.
     */
    BookmarksModal(BuilderEditorScreen screen) {
        BuilderClient.bookmark("list", "");
    }

    @Override
    public boolean render(Ui ui, int sw, int sh) {
        if (!frame.begin(ui, sw, sh, 330, 270, "bookmark", BuilderTheme.tr("championsbuilder.ui.bookmarks"))) {
            return false;
        }
        GuiGraphics g = ui.g;
        int x = frame.contentX(), y = frame.contentY(), cw = frame.contentW(), ch = frame.contentH();
        BuilderMessages.Bookmarks marks = BuilderClient.bookmarks();
        int listH = ch - 24, row = 22;
        int scroll = ui.scrollArea("bookmarks.list", x, y, cw, listH, marks.entries().size() * row + 2);
        BuilderTheme.plate(g, x, y, cw, listH, 1879774237, 2);
        g.m_280588_(x, y, x + cw, y + listH);
        for (int i = 0; i < marks.entries().size(); i++) {
            var mark = marks.entries().get(i);
            int ry = y + 1 + i * row - scroll;
            if (ry + row < y || ry > y + listH) continue;
            boolean hover = ui.hovered(x + 1, ry, cw - 6, row - 1);
            if (hover) BuilderTheme.plate(g, x + 1, ry, cw - 6, row - 1, -265600429, 2);
            Icons.draw(g, "bookmark", x + 4, ry + 4, 13.0F, -1325720);
            // Only the part after the first colon of the dimension id is shown, so
            // "minecraft:the_nether" becomes "the_nether".
            String dimension = mark.dimension().contains(":")
                    ? mark.dimension().substring(mark.dimension().indexOf(':') + 1) : mark.dimension();
            ui.textClipped(BuilderTheme.text(mark.name()), x + 21, ry + 3, cw - 100, -1774093);
            ui.textClipped(BuilderTheme.text(dimension + "  " + mark.pos().m_123341_() + " "
                    + mark.pos().m_123342_() + " " + mark.pos().m_123343_()), x + 21, ry + 12, cw - 100, -7561812);
            int bx = x + cw - 76;
            if (ui.button("bm.go." + i, bx, ry + 3, 46, 15, BuilderTheme.tr("championsbuilder.ui.goto"),
                    false, true)) BuilderClient.bookmark("goto", mark.name());
            // Delete takes two clicks: the first arms the row and swaps the icon to a check, and
            // the second sends delete and disarms. Arming goes by name, so clicking another row's
            // button moves the arm to that row.
            boolean armed = mark.name().equals(confirmDelete);
            if (ui.iconButton("bm.rm." + i, bx + 50, ry + 3, 15, armed ? "check" : "close",
                    BuilderTheme.tr(armed ? "championsbuilder.ui.confirm" : "championsbuilder.ui.delete"), armed, true)) {
                if (armed) { BuilderClient.bookmark("delete", mark.name()); confirmDelete = null; }
                else confirmDelete = mark.name();
            }
        }
        if (marks.entries().isEmpty()) {
            ui.textClipped(BuilderTheme.tr("championsbuilder.ui.no_bookmarks"), x + 6, y + 6, cw - 12, -7561812);
        }
        g.m_280618_();

        int fy = y + listH + 6;
        // Enter is read before the field is drawn on this frame, and either it or the save button
        // starts a save.
        boolean entered = ui.submitted("bm.name");
        String name = ui.textField("bm.name", x, fy, cw - 96, null,
                BuilderTheme.tr("championsbuilder.ui.bookmark_name"), 48);
        if (ui.button("bm.save", x + cw - 93, fy, 93, 16, BuilderTheme.tr("championsbuilder.ui.save_here"),
                false, !name.isBlank()) || entered) {
            // Blank names are ignored. Otherwise the trimmed name is sent and the field is
            // cleared.
            if (!name.isBlank()) {
                BuilderClient.bookmark("save", name.trim());
                ui.setText("bm.name", "");
            }
        }
        if (ui.hovered(x, fy, cw - 96, 16)) ui.tooltip(BuilderTheme.styled(
                Component.m_237115_("championsbuilder.ui.bookmark_hint")));
        return true;
    }
}
