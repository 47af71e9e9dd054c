/*
 * Builds a colour picker as a column of three rows: a preview row (original swatch, current
 * swatch, hex field), a fixed palette row and a recent-colours row. Clicking a swatch goes through
 * select, which sets the value and then notifies the listener. Typing goes through typed, which
 * notifies only once the text holds six hex digits. color(int) and original(int) change state
 * without notifying. The static recent list is shared by every picker; rememberRecent writes it
 * and sessionRecent returns a copy.
 */
package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;

/**
 * RGB colour picker: original and current swatches, a hex field, a fixed palette and the recent
 * colours. Colours are kept as 0xRRGGBB (alpha masked off); the value is invalid while the hex field
 * does not hold six hex digits.
 */
public final class UiColorPicker extends UiNode {
    private static final int[] PALETTE = {
        0xFFFFFF, 0xC0C0C0, 0x808080, 0x404040, 0x000000, 0xE65D5D, 0xFF9F43, 0xF1D26A,
        0x60E99B, 0x2ECC71, 0x94CFE2, 0x5D9CFF, 0x3B5BDB, 0xB07CFF, 0xDC6BFF, 0xFF7FB8
    };
    private static final int RECENT_LIMIT = 8;
    /** Colours applied during this session, most recent first. */
    private static final List<Integer> SESSION_RECENT = new ArrayList<>();

    private final UiColumn content = new UiColumn();
    private final UiRow previewRow = new UiRow();
    private final UiRow recentRow = new UiRow();
    private final UiTextField hex = new UiTextField();
    private int color;
    private int original;
    private boolean valid = true;
    private IntConsumer listener;

    public UiColorPicker() {
        grow(0F);
        content.gap(6);
        previewRow.gap(6);
        hex.maxLength(7).hint(Component.m_237115_("championscore.ui.color_hex"))
            .accessibilityText(Component.m_237115_("championscore.ui.color_hex"));
        hex.onChanged(this::typed);
        hex.grow(1F);
        // The swatch reads the field through a supplier on every render, so a later original(...)
        // call shows without rebuilding the row; clicking it restores that colour. The next swatch
        // has no action and only displays the current value.
        previewRow.add(new Swatch(() -> original, () -> select(original)));
        previewRow.add(new Swatch(() -> color, null));
        previewRow.add(hex);
        content.add(previewRow);
        UiRow paletteRow = new UiRow();
        paletteRow.gap(3);
        for (int value : PALETTE) paletteRow.add(new Swatch(() -> value, () -> select(value)));
        content.add(paletteRow);
        recentRow.gap(3);
        content.add(recentRow);
        add(content);
        // color is still 0 here, so the field starts as "#000000".
        hex.value(format(color));
    }

    public static List<Integer> sessionRecent() { return List.copyOf(SESSION_RECENT); }

    public static void rememberRecent(int value) {
        // Boxing to Integer makes the next line call remove(Object), not remove(int index).
        // Masking first means 0xFF123456 and 0x123456 are the same entry.
        Integer rgb = value & 0x00FFFFFF;
        SESSION_RECENT.remove(rgb);
        // Remove-then-insert moves an existing colour to the front instead of duplicating it; the
        // loop then drops the oldest entries beyond eight.
        SESSION_RECENT.add(0, rgb);
        while (SESSION_RECENT.size() > RECENT_LIMIT) SESSION_RECENT.remove(SESSION_RECENT.size() - 1);
    }

    /** Sets the value without calling the change listener. */
    public UiColorPicker color(int value) {
        color = value & 0x00FFFFFF;
        valid = true;
        hex.value(format(color));
        return this;
    }

    public int color() { return color; }

    public boolean valid() { return valid; }

    public UiColorPicker original(int value) { original = value & 0x00FFFFFF; return this; }

    public UiColorPicker recent(List<Integer> values) {
        // The children are copied to an array so the row's list is not changed while it is being
        // iterated.
        for (UiNode child : recentRow.children().toArray(new UiNode[0])) recentRow.remove(child);
        List<Integer> shown = new ArrayList<>();
        for (Integer value : values == null ? List.<Integer>of() : values) {
            // Null entries and repeats after masking are skipped, so the first eight distinct
            // colours are kept in their given order.
            if (value == null || shown.contains(value & 0x00FFFFFF)) continue;
            shown.add(value & 0x00FFFFFF);
            if (shown.size() == RECENT_LIMIT) break;
        }
        for (int value : shown) recentRow.add(new Swatch(() -> value, () -> select(value)));
        return this;
    }

    public UiColorPicker onChanged(IntConsumer consumer) { listener = consumer; return this; }

    @Override public UiSize measure(UiConstraints constraints) {
        // Content is measured inside the padding on both sides, floored at zero so a tight
        // constraint never gives negative bounds.
        UiSize inner = content.measure(new UiConstraints(0, Math.max(0, constraints.maxWidth() - padding() * 2),
            0, Math.max(0, constraints.maxHeight() - padding() * 2)));
        return new UiSize(constraints.clampWidth(Math.max(minimumWidth(), inner.width() + padding() * 2)),
            constraints.clampHeight(Math.max(minimumHeight(), inner.height() + padding() * 2)));
    }

    private void select(int value) {
        color(value);
        if (listener != null) listener.accept(color);
    }

    private void typed(String text) {
        String digits = text.startsWith("#") ? text.substring(1) : text;
        // The leading '#' is optional, so "#1a2B3c" and "1a2B3c" both give 0x1A2B3C. "#12345"
        // marks the value invalid, leaves color unchanged and skips the listener; maxLength 7 fits
        // '#' plus six digits.
        valid = digits.length() == 6 && digits.chars().allMatch(ch -> Character.digit(ch, 16) >= 0);
        if (!valid) return;
        color = Integer.parseInt(digits, 16);
        if (listener != null) listener.accept(color);
    }

    private static String format(int rgb) { return String.format(Locale.ROOT, "#%06X", rgb & 0x00FFFFFF); }

    /** One clickable colour square; a null action makes it display-only. */
    private static final class Swatch extends UiNode {
        private final java.util.function.IntSupplier value;

        Swatch(java.util.function.IntSupplier value, Runnable action) {
            this.value = value;
            grow(0F);
            minimumSize(18, 18);
            if (action != null) onClick(node -> action.run());
        }

        @Override protected void renderSelf(UiRenderContext context) {
            // Stored colours carry no alpha, so full opacity is added before filling.
            context.fill(bounds(), 0xFF000000 | value.getAsInt());
            context.border(bounds(), UiTheme.mix(context.theme().border(), context.theme().accent(), hoverProgress()));
        }
    }
}
