/*
 * Edits a single string that may hold line breaks, tracking positions as character offsets and
 * finding rows by splitting on '\n' on demand. Every typed, pasted, cut or deleted change goes
 * through replace, which caps the length, records the prior text for undo, clears redo and
 * notifies the listener; value(...) instead resets text and history without notifying. Undo and
 * redo move whole snapshots between two stacks, the undo side capped by entry count and size.
 * scrollLine is adjusted only in renderSelf, so the view follows the caret when the node is drawn.
 */
package com.melvora.core.client.ui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Bounded multi-line text editor with selection, clipboard and undo/redo. */
public final class UiTextArea extends UiNode {
    /** Undo history ceiling: 100 edits or 8 MiB of stored text, whichever is reached first. */
    private static final int MAX_UNDO_OPERATIONS = 100;
    private static final int MAX_UNDO_BYTES = 8 * 1024 * 1024;
    private String value = "";
    /**
     * Text is capped at this many characters; maxLength(...) keeps it between 1 and 1,000,000.
     */
    private int maxLength = 4096;
    /**
     * cursor is the caret offset and anchor the other end of the selection; they are equal when
     * nothing is selected, and edits act on the range between the smaller and the larger.
     */
    private int cursor;
    private int anchor;
    /**
     * First row drawn; renderSelf moves it to keep the caret row visible, and mouseClicked reads
     * it to map a click to a row.
     */
    private int scrollLine;
    private Component hint = Component.m_237119_();
    private Component accessible = Component.m_237119_();
    private Consumer<String> listener;
    private final Deque<String> undo = new ArrayDeque<>();
    private final Deque<String> redo = new ArrayDeque<>();
    /**
     * Running size of the undo stack at two bytes per character; redo entries are not counted.
     */
    private int undoBytes;

    public UiTextArea() { padding(6); minimumSize(120, 64); grow(1); clip(true); }
    public String value() { return value; }
    public UiTextArea value(String next) {
        value = truncate(next);
        cursor = value.length(); anchor = cursor;
        // Text set from outside starts a fresh history and puts the caret at the end.
        undo.clear(); redo.clear(); undoBytes = 0;
        invalidate();
        return this;
    }
    /**
     * Lowering the limit truncates current text and clamps cursor and anchor to it, but leaves history untouched.
     */
    public UiTextArea maxLength(int next) { maxLength = Math.max(1, Math.min(1_000_000, next)); value = truncate(value); cursor = Math.min(cursor, value.length()); anchor = Math.min(anchor, value.length()); invalidate(); return this; }
    public UiTextArea hint(Component next) { hint = next == null ? Component.m_237119_() : next; invalidate(); return this; }
    public UiTextArea accessibilityText(Component next) { accessible = next == null ? Component.m_237119_() : next; return this; }
    public UiTextArea onChanged(Consumer<String> next) { listener = next; return this; }
    /** True when a non-empty range is selected. */
    public boolean hasSelection() { return cursor != anchor; }
    @Override public boolean focusable() { return true; }
    @Override public Component accessibilityText() { return accessible.getString().isBlank() ? hint : accessible; }

    @Override public boolean mouseClicked(double x, double y, int button) {
        if (button != 0 || !visible() || !enabled() || collapsed() || !bounds().contains(x, y)) return false;
        String[] rows = lines();
        // Rows are taken as 9 high here, and the row is clamped into the text, so a click below
        // the last line lands on it.
        int line = Math.max(0, Math.min(rows.length - 1, scrollLine + (int) ((y - bounds().y() - padding()) / 9.0)));
        int lineStart = lineStart(line);
        int localX = Math.max(0, (int) x - bounds().x() - padding());
        int index = lineStart;
        String current = rows[line];
        try {
            // Scans prefixes of the row until one is at least as wide as the click offset and puts
            // the caret at that boundary; a click past the end, or a font failure, leaves it after
            // the last character.
            for (int i = 0; i <= current.length(); i++) {
                if (Minecraft.m_91087_().f_91062_.m_92895_(current.substring(0, i)) >= localX) { index = lineStart + i; break; }
                index = lineStart + i;
            }
        } catch (RuntimeException ignored) { index = lineStart + current.length(); }
        cursor = index;
        // With shift held the anchor stays, so the click extends the selection.
        if (!Screen.m_96638_()) anchor = cursor;
        invalidate();
        return true;
    }

    /**
     * ISO control characters, '\n' among them, are refused, so typing never inserts a line break;
     * nothing is inserted while disabled.
     */
    @Override public boolean charTyped(char character, int modifiers) { if (Character.isISOControl(character) || !enabled()) return false; replaceSelection(String.valueOf(character)); return true; }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean control = Screen.m_96637_(); boolean shift = Screen.m_96638_();
        // The first six branches need the control modifier: select all, copy, cut, paste, undo and
        // redo; cut copies before deleting.
        if (control && keyCode == 65) { anchor = 0; cursor = value.length(); invalidate(); return true; }
        if (control && keyCode == 67) { copy(); return true; }
        if (control && keyCode == 88) { copy(); replaceSelection(""); return true; }
        if (control && keyCode == 86) { replaceSelection(Minecraft.m_91087_().f_91068_.m_90876_()); return true; }
        if (control && keyCode == 90) { restore(undo, redo); return true; }
        if (control && keyCode == 89) { restore(redo, undo); return true; }
        // In the movement branches shift only decides whether anchor follows the caret, extending
        // the selection when held.
        if (keyCode == 268) { moveLineEdge(false, shift); return true; }
        if (keyCode == 269) { moveLineEdge(true, shift); return true; }
        if (keyCode == 265 || keyCode == 264) { moveVertical(keyCode == 264, shift); return true; }
        if (keyCode == 263) { move(Math.max(0, cursor - 1), shift); return true; }
        if (keyCode == 262) { move(Math.min(value.length(), cursor + 1), shift); return true; }
        // The two deletion branches remove the selection if there is one, otherwise one character
        // before or after the caret, doing nothing at the text's start or end respectively.
        if (keyCode == 259) { if (hasSelection()) replaceSelection(""); else if (cursor > 0) replace(cursor - 1, cursor, ""); return true; }
        if (keyCode == 261) { if (hasSelection()) replaceSelection(""); else if (cursor < value.length()) replace(cursor, cursor + 1, ""); return true; }
        return false;
    }

    @Override protected void renderSelf(UiRenderContext context) {
        context.roundedFill(bounds(), context.theme().panelRaised(), 3);
        context.roundedBorder(bounds(), UiTheme.mix(context.theme().border(), context.theme().accent(), hoverProgress() * 0.58f), 3);
        if (focused()) context.focusRing(bounds(), UiTheme.withAlpha(context.theme().focus(), focusProgress()));
        String[] rows = lines();
        int visible = Math.max(1, (bounds().height() - padding() * 2) / context.font().f_92714_);
        int caretLine = lineOf(cursor);
        // Keeps the caret row in view: with 4 visible rows, scrollLine 2 and the caret on row 7,
        // scrollLine becomes 4, showing rows 4 to 7.
        if (caretLine < scrollLine) scrollLine = caretLine; else if (caretLine >= scrollLine + visible) scrollLine = caretLine - visible + 1;
        // Then clamps so the view never scrolls past the last full page or above the first row.
        int start = Math.max(0, Math.min(scrollLine, Math.max(0, rows.length - visible)));
        scrollLine = start;
        int x = bounds().x() + padding(); int y = bounds().y() + padding();
        // Drawing is clipped one unit inside the border, and popScissor runs in finally on every
        // path.
        boolean clipped = context.pushScissor(new UiRect(bounds().x() + 1, bounds().y() + 1, Math.max(0, bounds().width() - 2), Math.max(0, bounds().height() - 2)));
        try {
            if (!clipped) return;
            if (value.isEmpty()) context.text(hint, x, y, context.theme().muted());
            for (int i = 0; i < visible && start + i < rows.length; i++) {
                MutableComponent component = Component.m_237113_(rows[start + i]);
                context.text(component, x, y + i * context.font().f_92714_, context.theme().text());
            }
            if (focused()) {
                int line = lineOf(cursor); int column = cursor - lineStart(line);
                // The caret column is clamped to the row length before the prefix width is taken;
                // the bar starts one above the row and is two taller than a line.
                int caretX = x + context.font().m_92895_(rows[line].substring(0, Math.min(column, rows[line].length())));
                context.fill(new UiRect(caretX, y + (line - start) * context.font().f_92714_ - 1, 1, context.font().f_92714_ + 2), context.theme().accent());
            }
        } finally {
            context.popScissor();
        }
    }

    private void replaceSelection(String replacement) { replace(Math.min(cursor, anchor), Math.max(cursor, anchor), replacement); }

    private void replace(int start, int end, String replacement) {
        String safe = Objects.toString(replacement, "");
        // Room for the insert is the limit minus the text outside the replaced range: limit 10,
        // length 8, replacing 2 leaves room for 4, so a pasted "abcdef" becomes "abcd".
        int allowed = Math.max(0, maxLength - (value.length() - (end - start)));
        if (safe.length() > allowed) safe = safe.substring(0, allowed);
        pushUndo(value);
        value = value.substring(0, start) + safe + value.substring(end);
        // Any new edit collapses the selection after the inserted text and discards redo history.
        cursor = start + safe.length(); anchor = cursor; redo.clear(); invalidate();
        if (listener != null) listener.accept(value);
    }

    private void pushUndo(String previous) {
        undo.addLast(previous);
        undoBytes += previous.length() * Character.BYTES;
        // Eviction starts from the oldest entry, so the most recent states are kept.
        while (undo.size() > MAX_UNDO_OPERATIONS || undoBytes > MAX_UNDO_BYTES) {
            String evicted = undo.removeFirst();
            undoBytes -= evicted.length() * Character.BYTES;
        }
    }

    /**
     * Swaps the current text with the latest entry of from; text moving into undo goes through
     * pushUndo so its byte count and caps apply, and the caret lands at the end with no selection.
     */
    private void restore(Deque<String> from, Deque<String> to) { if (from.isEmpty()) return; String current = value; String next = from.removeLast(); if (from == undo) undoBytes -= next.length() * Character.BYTES; if (to == undo) pushUndo(current); else to.addLast(current); value = next; cursor = value.length(); anchor = cursor; invalidate(); if (listener != null) listener.accept(value); }
    private void copy() { if (hasSelection()) Minecraft.m_91087_().f_91068_.m_90911_(value.substring(Math.min(cursor, anchor), Math.max(cursor, anchor))); }
    private void move(int next, boolean select) { cursor = Math.max(0, Math.min(value.length(), next)); if (!select) anchor = cursor; invalidate(); }
    private void moveLineEdge(boolean end, boolean select) { int line = lineOf(cursor); move(lineStart(line) + (end ? lines()[line].length() : 0), select); }
    /**
     * The column is kept where the target row is long enough, else clamped to its end: in
     * "abcd\nxy", moving down from offset 3 lands at 7. On the first or last row the caret stays
     * where it is.
     */
    private void moveVertical(boolean down, boolean select) { int line = lineOf(cursor); int column = cursor - lineStart(line); int target = Math.max(0, Math.min(lines().length - 1, line + (down ? 1 : -1))); move(Math.min(value.length(), lineStart(target) + Math.min(column, lines()[target].length())), select); }
    /**
     * The -1 limit keeps trailing empty rows, so "ab\n" splits into two rows and a caret after the
     * final break has a row.
     */
    private String[] lines() { return value.split("\\n", -1); }
    /**
     * Counts line breaks before the offset, so offset 3 in "ab\ncd" is row 1.
     */
    private int lineOf(int position) { int line = 0; for (int i = 0; i < Math.min(position, value.length()); i++) if (value.charAt(i) == '\n') line++; return line; }
    /**
     * Returns the offset just past the line-th break: row 1 of "ab\ncd" starts at 3, and a row
     * beyond the last gives the text length.
     */
    private int lineStart(int line) { int current = 0; int found = 0; while (found < line && current < value.length()) { if (value.charAt(current++) == '\n') found++; } return current; }
    /**
     * CRLF pairs and lone carriage returns become '\n' before the length cap, so all row
     * arithmetic sees only '\n'.
     */
    private String truncate(String next) { String safe = Objects.toString(next, "").replace("\r\n", "\n").replace('\r', '\n'); return safe.length() <= maxLength ? safe : safe.substring(0, maxLength); }
}
