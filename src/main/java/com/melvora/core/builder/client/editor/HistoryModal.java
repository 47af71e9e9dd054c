/*
 * Draws the history modal from the client's latest HistorySync: a scrollable list with a start row
 * followed by one row per entry, with undo, redo and clear buttons beneath it. The sync's cursor
 * is the count of applied entries, and it decides each row's highlight and colour and which
 * buttons are enabled. Clicking a row sends a JUMP to that row's cursor value, clear sends a
 * CLEAR, and undo and redo go through the owning editor screen. When the frame reports false,
 * render draws nothing more and returns false.
 */
package com.melvora.core.builder.client.editor;

import com.melvora.core.builder.BuilderMessages;
import com.melvora.core.builder.BuilderProtocol;
import com.melvora.core.builder.client.BuilderClient;
import com.melvora.core.builder.client.ui.BuilderTheme;
import com.melvora.core.builder.client.ui.Ui;

import net.minecraft.network.chat.Component;

/** Modal listing the edit history with jump, undo, redo and clear controls. */
final class HistoryModal implements BuilderEditorScreen.Modal {
    private static final int ROW_HEIGHT = 16;

    private final ModalFrame frame = new ModalFrame();
    private final BuilderEditorScreen screen;

    HistoryModal(BuilderEditorScreen screen) { this.screen = screen; }

    @Override
    public boolean render(Ui ui, int screenWidth, int screenHeight) {
        if (!frame.begin(ui, screenWidth, screenHeight, 300, 280, "history", BuilderTheme.tr("championsbuilder.ui.history"))) {
            return false;
        }
        BuilderMessages.HistorySync history = BuilderClient.history();
        int x = frame.contentX();
        int y = frame.contentY();
        int width = frame.contentW();
        int listHeight = frame.contentH() - 22;
        // Row -1 is the start row, so the list holds one more row than there are entries and
        // scrolls over rows × 16 pixels.
        int rows = history.entries().size() + 1;
        int scroll = ui.scrollArea("history.list", x, y, width, listHeight, rows * ROW_HEIGHT);
        // Clip the rows to the list area; the buttons below stay outside it.
        ui.g.m_280588_(x, y, x + width, y + listHeight);
        long now = System.currentTimeMillis();
        for (int row = -1; row < history.entries().size(); row++) {
            int rowY = y + (row + 1) * ROW_HEIGHT - scroll;
            // Rows lying wholly outside the list area are skipped without building their labels.
            if (rowY + ROW_HEIGHT < y || rowY > y + listHeight) continue;
            // With cursor 3, rows 0 to 2 are applied and row 2 is current, while with cursor 0 the
            // start row is current.
            boolean applied = row < history.cursor();
            boolean current = row == history.cursor() - 1;
            if (current) BuilderTheme.plate(ui.g, x, rowY, width - 4, ROW_HEIGHT - 1, BuilderTheme.FACE_SELECTED, 2);
            else if (ui.hovered(x, rowY, width - 4, ROW_HEIGHT - 1)) {
                BuilderTheme.plate(ui.g, x, rowY, width - 4, ROW_HEIGHT - 1, BuilderTheme.FACE_HOVER, 2);
            }
            String label;
            if (row < 0) {
                label = Component.m_237115_("championsbuilder.ui.history_start").getString();
            } else {
                BuilderMessages.HistoryEntry entry = history.entries().get(row);
                String operation = Component.m_237115_("championsbuilder.op." + entry.label()).getString();
                // Long arguments are shortened so the block count stays visible.
                String detail = entry.arg().isEmpty() ? ""
                        : " " + (entry.arg().length() > 22 ? entry.arg().substring(0, 22) + "..." : entry.arg());
                // Clamped at zero for entry times in the future; 125 s shows "2m" and 7300 s shows
                // "2h".
                long seconds = Math.max(0, (now - entry.time()) / 1000L);
                String elapsed = seconds < 60 ? seconds + "s"
                        : seconds < 3600 ? seconds / 60 + "m" : seconds / 3600 + "h";
                label = operation + detail + "  -  " + entry.blocks() + "  (" + elapsed + ")";
            }
            // Applied rows and the start row use TEXT, or GOLD when current, while unapplied rows
            // are muted.
            ui.textClipped(BuilderTheme.text(label), x + 4, rowY + 4, width - 12,
                    applied || row < 0 ? (current ? BuilderTheme.GOLD : BuilderTheme.TEXT) : BuilderTheme.MUTED);
            // Only the part of the row inside the visible list takes clicks.
            if (ui.clickedWithin(x, rowY, width - 4, ROW_HEIGHT - 1, y, y + listHeight)) {
                // The row index plus one is the cursor to jump to, so the start row jumps to
                // cursor 0.
                BuilderClient.history(new BuilderMessages.HistoryOp(BuilderProtocol.HistoryKind.JUMP, row + 1));
            }
        }
        // Ends the clipping begun above before the buttons are drawn.
        ui.g.m_280618_();

        int by = y + listHeight + 4;
        // Three buttons share the width with two 3-pixel gaps, so a width of 280 gives each button
        // 91 pixels.
        int third = (width - 6) / 3;
        if (ui.button("history.undo", x, by, third, 16, BuilderTheme.tr("championsbuilder.ui.undo"),
                false, history.cursor() > 0)) screen.undo();
        if (ui.button("history.redo", x + third + 3, by, third, 16, BuilderTheme.tr("championsbuilder.ui.redo"),
                false, history.cursor() < history.entries().size())) screen.redo();
        // Clear is sent with position -1 and is enabled only while entries exist.
        if (ui.button("history.clear", x + 2 * third + 6, by, third, 16,
                BuilderTheme.tr("championsbuilder.ui.clear_history"), false,
                !history.entries().isEmpty())) BuilderClient.history(
                new BuilderMessages.HistoryOp(BuilderProtocol.HistoryKind.CLEAR, -1));
        return true;
    }
}
