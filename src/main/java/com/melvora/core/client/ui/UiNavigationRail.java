/*
 * Builds a vertical list of selectable buttons plus one select that mirrors them, and shows one
 * form or the other depending on the measured width. Each item call appends a button, creates the
 * select on the first call, and rebuilds the select's option labels. A button click goes through
 * select, which clamps the index, updates every button's selected flag and the select, then calls
 * that item's listener. Measuring sets the mode: below compactWidth the buttons collapse and the
 * select shows, otherwise the select collapses.
 */
package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;

/** Vertical navigation that collapses to a select on compact surfaces. */
public final class UiNavigationRail extends UiColumn {
    /**
     * Buttons in insertion order; a button's list index is the value given to its listener and the
     * select option that matches it.
     */
    private final List<UiButton> buttons = new ArrayList<>();
    private UiSelect compactSelect;
    private int selected;
    /**
     * Widths above zero and below this count as compact; the setter raises anything under 300 to
     * 300.
     */
    private int compactWidth = 560;
    private boolean compact;

    public UiNavigationRail() {
        gap(4);
    }

    public UiNavigationRail item(Component label, IntConsumer onSelected) {
        // Read before the add so the lambda keeps this button's index; for example, the third item
        // gets 2.
        int index = buttons.size();
        UiButton button = new UiButton(label).action(() -> select(index, onSelected));
        button.grow(1F);
        buttons.add(button);
        add(button);
        ensureCompactSelect();
        // Options are rebuilt from every label on each call, so the select always lists the same
        // entries as the buttons.
        syncCompactOptions();
        return this;
    }

    public UiNavigationRail compactWidth(int value) { compactWidth = Math.max(300, value); invalidate(); return this; }

    public int selected() { return selected; }

    public UiNavigationRail selected(int value) {
        // Clamped into 0..size-1, and to 0 when there are no items; for example, 9 with three
        // items becomes 2. No item listener is called here.
        selected = Math.max(0, Math.min(Math.max(0, buttons.size() - 1), value));
        syncSelection();
        invalidate();
        return this;
    }

    @Override public UiSize measure(UiConstraints constraints) {
        // Mode is set before the children are measured, so they are measured with this width's
        // collapsed flags already applied.
        resolveMode(constraints.maxWidth());
        UiSize children = super.measure(constraints);
        // The minimum width is 140 in compact mode and 112 otherwise; the constraints then clamp
        // it.
        int preferredWidth = compact ? Math.max(140, children.width()) : Math.max(112, children.width());
        return new UiSize(constraints.clampWidth(preferredWidth), children.height());
    }

    @Override protected void layoutChildren(UiRect content) { super.layoutChildren(content); }

    private void ensureCompactSelect() {
        if (compactSelect != null) return;
        compactSelect = new UiSelect();
        // A choice in the select stores the index, then activates the matching button if the index
        // is in range.
        compactSelect.onSelected(value -> {
            selected = value;
            syncSelection();
            if (value >= 0 && value < buttons.size()) buttons.get(value).activate();
        });
        add(compactSelect);
    }

    private void syncCompactOptions() {
        if (compactSelect == null) return;
        compactSelect.options(buttons.stream().map(UiButton::label).toList());
        compactSelect.selectSilently(selected);
    }

    private void select(int value, IntConsumer listener) {
        selected = Math.max(0, Math.min(Math.max(0, buttons.size() - 1), value));
        syncSelection();
        if (listener != null) listener.accept(selected);
    }

    private void syncSelection() {
        for (int index = 0; index < buttons.size(); index++) buttons.get(index).selected(index == selected);
        // The select is updated only when it differs, so its own choice is not fed back into it.
        if (compactSelect != null && compactSelect.selected() != selected) compactSelect.selectSilently(selected);
    }

    private void resolveMode(int width) {
        // Zero or negative widths never count as compact; with compactWidth 560, a width of 400 is
        // compact and 560 is not.
        compact = width > 0 && width < compactWidth;
        buttons.forEach(button -> button.collapsed(compact));
        // The select is collapsed exactly when the buttons are not.
        if (compactSelect != null) compactSelect.collapsed(!compact);
        syncSelection();
    }
}
