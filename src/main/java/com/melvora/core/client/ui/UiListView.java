package com.melvora.core.client.ui;

/** A scrollable list of rows. */
public final class UiListView extends UiScrollView {
    private final UiColumn rows = new UiColumn();

    public UiListView() {
        // The superclass needs content at construction, before the rows field can be passed in.
        super(new UiColumn());
        rows.gap(4);
        // Replace the placeholder column handed to the superclass with the row column.
        if (!children().isEmpty()) remove(children().get(0));
        add(rows);
    }

    public UiListView row(UiNode row) {
        rows.add(row);
        return this;
    }

    public void clearRows() {
        while (!rows.children().isEmpty()) rows.remove(rows.children().get(rows.children().size() - 1));
    }
}
