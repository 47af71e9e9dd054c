/*
 * Lays out the registered fields row by row, two per row when the width allows and one otherwise,
 * with each row as tall as its tallest field. measure and layoutChildren share the same column
 * choice and row-height logic, so a size reported by measure matches what layout places. field()
 * both records a node for the grid and adds it as a child, and the setters call invalidate so a
 * new width threshold or gap takes effect on the next pass.
 */
package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Arranges fields in two columns whenever the minimum column widths fit; otherwise every field
 * takes the available width and is stacked vertically.
 */
public final class UiResponsiveFormGrid extends UiNode {
    private final List<UiNode> fields = new ArrayList<>();
    private int minimumColumnWidth = 230;
    private int horizontalGap = 10;
    private int verticalGap = 10;

    public UiResponsiveFormGrid field(UiNode value) {
        if (value != null) { fields.add(value); add(value); }
        return this;
    }

    public UiResponsiveFormGrid minimumColumnWidth(int value) {
        // Widths below 120 are raised to 120, so a tiny value cannot force two columns at almost
        // any width.
        minimumColumnWidth = Math.max(120, value);
        invalidate();
        return this;
    }

    public UiResponsiveFormGrid gaps(int horizontal, int vertical) {
        horizontalGap = Math.max(0, horizontal);
        verticalGap = Math.max(0, vertical);
        invalidate();
        return this;
    }

    public int columnsForWidth(int width) {
        // With the defaults, two columns need at least 230 * 2 + 10 = 470 pixels; at 469 the grid
        // drops to one column.
        return width >= minimumColumnWidth * 2 + horizontalGap ? 2 : 1;
    }

    @Override public UiSize measure(UiConstraints constraints) {
        int available = Math.max(0, constraints.maxWidth() - padding() * 2);
        int columns = columnsForWidth(available);
        // Example: 500 available pixels and two columns give (500 - 10) / 2 = 245 per column;
        // integer division drops any odd pixel.
        int columnWidth = Math.max(0, (available - horizontalGap * (columns - 1)) / columns);
        int height = 0;
        for (int index = 0; index < fields.size(); index += columns) {
            int rowHeight = 0;
            for (int column = 0; column < columns && index + column < fields.size(); column++) {
                UiNode field = fields.get(index + column);
                UiSize measured = field.measure(new UiConstraints(columnWidth, columnWidth, 0, Integer.MAX_VALUE));
                // A field's minimumHeight wins over a smaller measured height, and the row takes
                // the maximum over its fields.
                rowHeight = Math.max(rowHeight, Math.max(field.minimumHeight(), measured.height()));
            }
            height += rowHeight;
            // The vertical gap is only added between rows, never after the last one.
            if (index + columns < fields.size()) height += verticalGap;
        }
        return new UiSize(constraints.clampWidth(available + padding() * 2), constraints.clampHeight(height + padding() * 2));
    }

    @Override protected void layoutChildren(UiRect content) {
        int columns = columnsForWidth(content.width());
        int columnWidth = Math.max(0, (content.width() - horizontalGap * (columns - 1)) / columns);
        int y = content.y();
        for (int index = 0; index < fields.size(); index += columns) {
            int rowHeight = 0;
            for (int column = 0; column < columns && index + column < fields.size(); column++) {
                UiNode field = fields.get(index + column);
                // Fields are measured again here with the content width, which can differ from the
                // width used in measure.
                UiSize measured = field.measure(new UiConstraints(columnWidth, columnWidth, 0, Integer.MAX_VALUE));
                rowHeight = Math.max(rowHeight, Math.max(field.minimumHeight(), measured.height()));
            }
            for (int column = 0; column < columns && index + column < fields.size(); column++) {
                // Each column starts one column width plus one gap to the right of the previous
                // one, and every field in the row gets the full row height.
                fields.get(index + column).layout(content.x() + column * (columnWidth + horizontalGap), y, columnWidth, rowHeight);
            }
            y += rowHeight + verticalGap;
        }
    }
}
