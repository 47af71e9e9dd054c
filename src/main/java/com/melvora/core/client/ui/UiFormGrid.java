package com.melvora.core.client.ui;

/** Row container for form fields. Callers start a new row explicitly. */
public final class UiFormGrid extends UiColumn {
    private UiRow current;

    public UiFormGrid() {
        gap(8);
        current = new UiRow();
        current.gap(8);
        add(current);
    }

    public UiFormGrid field(UiField value) {
        // Fields share the current row and grow equally; a null field is ignored.
        if (value != null) current.add(value.grow(1));
        return this;
    }

    /**
     * Starts with one empty row; each call appends another, and rows stay even when empty.
     */
    public UiFormGrid newRow() {
        current = new UiRow();
        current.gap(8);
        add(current);
        return this;
    }
}
