/*
 * Single-line text input node that holds a string, a cursor and a selection anchor, and edits them
 * from mouse clicks, typed characters and keyboard shortcuts. Every edit goes through
 * selectAndReplace. It enforces maxLength, moves the caret to the end of the inserted text,
 * collapses the selection and notifies the change listener. The selection is the range between
 * cursor and selectionAnchor, in either order. renderSelf draws the field and adjusts
 * horizontalOffset so the caret stays in view, and mouseClicked reuses that offset to map a click
 * back to a character index.
 */
package com.melvora.core.client.ui;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class UiTextField extends UiNode {
    private String value = "";
    private int maxLength = 128;
    private Consumer<String> listener;
    private Component hint = Component.m_237119_();
    private Component accessible = Component.m_237119_();
    private int cursor;
    /**
     * Fixed end of the selection; equal to cursor when nothing is selected.
     */
    private int selectionAnchor;
    private boolean readOnly;
    /**
     * Pixel scroll of the text, set during rendering and read by mouseClicked.
     */
    private int horizontalOffset;
    /**
     * Seconds into the caret blink cycle, kept in [0, 1) and reset to 0 after each caret move so
     * the caret shows at once.
     */
    private float caretTime;
    /**
     * The caret is drawn while caretTime is below 0.55, so it shows for 55% of each one-second
     * cycle; an unfocused field holds it at 0.
     */
    @Override protected void updateSelf(float seconds) { caretTime = focused() ? (caretTime + seconds) % 1f : 0f; }

    public UiTextField() { padding(4); minimumSize(80, 20); grow(0f); }
    public String value() { return value; }
    /**
     * Programmatic set: the text is cut to maxLength, the caret goes to the end with no selection,
     * and the change listener is not called.
     */
    public UiTextField value(String value) {
        this.value = truncate(value);
        cursor = this.value.length(); selectionAnchor = cursor; horizontalOffset = 0; invalidate(); return this;
    }
    /**
     * Clamped to 1..1,000,000; existing text is cut and cursor and anchor are pulled in so later
     * substring calls stay in bounds.
     */
    public UiTextField maxLength(int maxLength) {
        this.maxLength = Math.max(1, Math.min(1_000_000, maxLength));
        value = truncate(value); cursor = Math.min(cursor, value.length()); selectionAnchor = Math.min(selectionAnchor, value.length()); invalidate(); return this;
    }
    public UiTextField hint(Component hint) { this.hint = hint == null ? Component.m_237119_() : hint; invalidate(); return this; }
    public UiTextField accessibilityText(Component accessibilityText) { this.accessible = accessibilityText == null ? Component.m_237119_() : accessibilityText; return this; }
    public UiTextField onChanged(Consumer<String> listener) { this.listener = listener; return this; }
    public UiTextField editable(boolean editable) { this.readOnly = !editable; return this; }
    public boolean editable() { return !readOnly; }
    public int cursor() { return cursor; }
    public boolean hasSelection() { return cursor != selectionAnchor; }
    @Override public boolean focusable() { return true; }
    /**
     * Falls back to the hint when the accessible text is blank.
     */
    @Override public Component accessibilityText() { return accessible.getString().isBlank() ? hint : accessible; }

    @Override public boolean mouseClicked(double x, double y, int button) {
        if (button != 0 || !visible() || !enabled() || collapsed() || !bounds().contains(x, y)) return false;
        // Converts the click to text-space pixels by subtracting the left edge and padding and
        // adding the current scroll, floored at 0.
        int local = Math.max(0, (int)x - bounds().x() - padding() + horizontalOffset);
        cursor = characterAtPixel(local); caretTime = 0f;
        // Shift-click keeps the anchor, so the existing selection is extended instead of
        // collapsed.
        if (!shiftDown()) selectionAnchor = cursor;
        invalidate(); return true;
    }

    @Override public boolean charTyped(char codePoint, int modifiers) {
        // Control characters are refused; typing replaces any selection.
        if (!visible() || !enabled() || readOnly || Character.isISOControl(codePoint)) return false;
        replaceSelection(String.valueOf(codePoint));
        return true;
    }

    public boolean charTyped(char codePoint) { return charTyped(codePoint, 0); }

    public boolean keyPressed(int keyCode) { return keyPressed(keyCode, 0, 0); }

    // Key codes are GLFW values: A, C, X, V, Home, End, Left, Right, Backspace, Delete.
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible() || !enabled()) return false;
        boolean ctrl = controlDown(), shift = shiftDown();
        if (ctrl && keyCode == 65) { selectionAnchor = 0; cursor = value.length(); invalidate(); return true; }
        if (ctrl && keyCode == 67) { copySelection(); return true; }
        // When read-only, cut and paste still consume the key but change nothing, while copy works
        // either way.
        if (ctrl && keyCode == 88) { if (!readOnly) { copySelection(); replaceSelection(""); } return true; }
        // Every Cc-category character is stripped from pasted text, and a null read becomes empty.
        if (ctrl && keyCode == 86) { if (!readOnly) replaceSelection(Objects.toString(Minecraft.m_91087_().f_91068_.m_90876_(), "").replaceAll("\\p{Cc}", "")); return true; }
        if (keyCode == 268) { moveCursor(0, shift); return true; }
        if (keyCode == 269) { moveCursor(value.length(), shift); return true; }
        // Ctrl jumps by word; with Shift, any movement key keeps the anchor and extends the
        // selection.
        if (keyCode == 263) { moveCursor(ctrl ? previousWord(cursor) : Math.max(0, cursor - 1), shift); return true; }
        if (keyCode == 262) { moveCursor(ctrl ? nextWord(cursor) : Math.min(value.length(), cursor + 1), shift); return true; }
        // Backspace deletes the selection if there is one, otherwise one character, or with Ctrl
        // everything back to the previous word start; at position 0 it only consumes the key.
        if (keyCode == 259 && !readOnly) {
            if (hasSelection()) replaceSelection("");
            else if (cursor > 0) selectAndReplace(ctrl ? previousWord(cursor) : cursor - 1, cursor, "");
            return true;
        }
        // Delete mirrors Backspace in the forward direction.
        if (keyCode == 261 && !readOnly) {
            if (hasSelection()) replaceSelection("");
            else if (cursor < value.length()) selectAndReplace(cursor, ctrl ? nextWord(cursor) : cursor + 1, "");
            return true;
        }
        return false;
    }

    @Override protected void renderSelf(UiRenderContext context) {
        int background = UiTheme.mix(context.theme().panelRaised(), context.theme().accentHover(), hoverProgress() * 0.24f);
        context.roundedFill(bounds(), background, 3);
        context.roundedBorder(bounds(), UiTheme.mix(context.theme().border(), context.theme().accent(), hoverProgress() * 0.58f), 3);
        if (focused()) context.focusRing(bounds(), UiTheme.withAlpha(context.theme().focus(), focusProgress()));
        String shown = value.isEmpty() ? hint.getString() : value;
        int color = value.isEmpty() || !enabled() ? context.theme().muted() : context.theme().text();
        int caretX = context.font().m_92895_(value.substring(0, Math.min(cursor, value.length())));
        // Usable text width inside the padding, never below 1 pixel.
        int textWidth = Math.max(1, bounds().width() - padding() * 2 - 1);
        // The scroll is clamped so it never passes the end of the text; text 100 pixels wide in a
        // 70-pixel area keeps it within 0..30.
        horizontalOffset = Math.max(0, Math.min(horizontalOffset, Math.max(0, context.font().m_92895_(value) - textWidth)));
        // A focused field scrolls just enough to keep the caret visible: caretX 100 with offset 0
        // and width 70 gives offset 30.
        if (focused()) {
            if (caretX < horizontalOffset) horizontalOffset = caretX; else if (caretX > horizontalOffset + textWidth) horizontalOffset = caretX - textWidth;
        }
        // Text starts after the left padding, shifted left by the scroll; vertically, a
        // 20-pixel-high field gives (20 - 9) / 2 = 5 pixels down, never less than 2.
        int textX = bounds().x() + padding() - horizontalOffset;
        // 9 is the font line height
        int textY = bounds().y() + Math.max(2, (bounds().height() - 9) / 2);
        // The clip is inset 1 pixel from the border; the scissor is popped in finally whether or
        // not pushScissor reported success, and nothing is drawn when it did not.
        boolean clipped = context.pushScissor(new UiRect(bounds().x() + 1, bounds().y() + 1, Math.max(0, bounds().width() - 2), Math.max(0, bounds().height() - 2)));
        try {
            if (clipped) {
                if (focused() && hasSelection()) {
                    // The highlight spans the pixel widths of the text up to each end of the
                    // selection.
                    int selStart = textX + context.font().m_92895_(value.substring(0, Math.min(cursor, selectionAnchor)));
                    int selEnd = textX + context.font().m_92895_(value.substring(0, Math.max(cursor, selectionAnchor)));
                    context.fill(new UiRect(selStart, textY - 1, selEnd - selStart, 9 + 2), UiTheme.withAlpha(context.theme().accent(), 0.28f));
                }
                context.text(Component.m_237113_(shown), textX, textY, color);
                // Reduced motion shows a steady caret instead of a blinking one; the caret is
                // hidden when the field is disabled or read-only.
                if (focused() && enabled() && !readOnly && (UiMotionStyle.reducedMotion() || caretTime < 0.55f)) {
                    context.fill(new UiRect(textX + caretX, textY - 1, 1, 9 + 2), context.theme().accent());
                }
            }
        } finally { context.popScissor(); }
    }

    /**
     * Clamps the target into 0..length; without extend the selection collapses onto the new caret.
     */
    private void moveCursor(int next, boolean extend) { caretTime = 0f; cursor = Math.max(0, Math.min(value.length(), next)); if (!extend) selectionAnchor = cursor; invalidate(); }
    private void copySelection() { if (hasSelection()) Minecraft.m_91087_().f_91068_.m_90911_(value.substring(Math.min(cursor, selectionAnchor), Math.max(cursor, selectionAnchor))); }

    private void replaceSelection(String replacement) {
        int start = Math.min(cursor, selectionAnchor), end = Math.max(cursor, selectionAnchor);
        selectAndReplace(start, end, replacement == null ? "" : replacement);
    }

    private void selectAndReplace(int start, int end, String replacement) {
        String safeReplacement = replacement == null ? "" : replacement;
        // Room left after removing the replaced range: with maxLength 10, value length 8 and a
        // 2-character selection, allowed is 4, so a 5-character paste keeps its first 4.
        int allowed = Math.max(0, maxLength - (value.length() - (end - start)));
        if (safeReplacement.length() > allowed) safeReplacement = safeReplacement.substring(0, allowed);
        value = value.substring(0, start) + safeReplacement + value.substring(end);
        // horizontalOffset is reset here and rebuilt from the caret on the next focused render.
        caretTime = 0f; cursor = start + safeReplacement.length(); selectionAnchor = cursor; horizontalOffset = 0; invalidate();
        // The listener runs after value and caret are updated, so it sees the final text.
        if (listener != null) listener.accept(value);
    }

    /**
     * Returns the first index whose prefix is at least pixel wide, so a click inside a character
     * lands after it; a click past the end, or any runtime failure, gives the text length.
     */
    private int characterAtPixel(int pixel) {
        try { for (int i = 0; i <= value.length(); i++) if (Minecraft.m_91087_().f_91062_.m_92895_(value.substring(0, i)) >= pixel) return i; }
        catch (RuntimeException ignored) {}
        return value.length();
    }
    /**
     * Skips whitespace and then the word before it: in "foo bar", from 4 it returns 0 and from 7
     * it returns 4.
     */
    private int previousWord(int from) { int i = Math.max(0, from); while (i > 0 && Character.isWhitespace(value.charAt(i-1))) i--; while (i > 0 && !Character.isWhitespace(value.charAt(i-1))) i--; return i; }
    /**
     * Skips the rest of the current word and then the whitespace after it: in "foo bar", from 0 it
     * returns 4.
     */
    private int nextWord(int from) { int i = Math.min(value.length(), from); while (i < value.length() && !Character.isWhitespace(value.charAt(i))) i++; while (i < value.length() && Character.isWhitespace(value.charAt(i))) i++; return i; }
    private String truncate(String candidate) { String safe = Objects.toString(candidate, ""); return safe.length() <= maxLength ? safe : safe.substring(0, maxLength); }
    /**
     * Modifier checks return false if the Screen call throws a runtime exception.
     */
    private static boolean shiftDown() { try { return Screen.m_96638_(); } catch (RuntimeException ignored) { return false; } }
    private static boolean controlDown() { try { return Screen.m_96637_(); } catch (RuntimeException ignored) { return false; } }
}
