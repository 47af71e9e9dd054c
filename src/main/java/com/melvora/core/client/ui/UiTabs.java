/*
 * Builds a row of equally growing buttons, one per tab, and tracks the selected index. A click or
 * selected(int) goes through select, which marks the chosen button, re-enables all of them,
 * invalidates layout and then tells the listener.
 */
package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;

/** Horizontal tab strip backed by the generic button primitive. */
public class UiTabs extends UiRow {
    private final List<UiButton> tabs = new ArrayList<>();
    private int selected;
    private IntConsumer listener;

    public UiTabs() { gap(4); }

    public UiTabs tab(Component label) {
        int index = tabs.size();
        // The index is captured when the tab is added, so each button selects its own position.
        UiButton button = new UiButton(label).action(() -> select(index));
        button.grow(1);
        tabs.add(button);
        add(button);
        return this;
    }

    public UiTabs selected(int value) { select(value); return this; }
    public int selected() { return selected; }
    public UiTabs onSelected(IntConsumer value) { this.listener = value; return this; }

    protected java.util.List<UiButton> tabButtons() { return tabs; }

    protected void select(int value) {
        if (tabs.isEmpty()) return;
        // Out-of-range values are clamped: with three tabs, -2 selects 0 and 7 selects 2; with no
        // tabs nothing changes and the listener is not called.
        selected = Math.max(0, Math.min(tabs.size() - 1, value));
        for (int i = 0; i < tabs.size(); i++) tabs.get(i).selected(i == selected).enabled(true);
        invalidate();
        // The listener also fires when the same index is selected again.
        if (listener != null) listener.accept(selected);
    }
}
