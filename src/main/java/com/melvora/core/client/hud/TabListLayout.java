/*
 * Computes tab list panel geometry from a player count, screen width and header and footer
 * heights, then maps a player's ordinal to a row position and derives a scale that fits the
 * panel's height to the screen. Counts are clamped to 0–80 and spread over one to four columns.
 */
package com.melvora.core.client.hud;

/** Pure tab list geometry. */
public record TabListLayout(int width, int height, int columns, int rows, int rowHeight, int bodyY, int footerY,
        int headerHeight, int footerHeight) {
    public static TabListLayout of(int playerCount, int screenWidth, int headerHeight, int footerHeight, boolean score) {
        int count = Math.max(0, Math.min(80, playerCount));
        // Example: 30 players give (30 + 13) / 14 = 3 columns and (30 + 2) / 3 = 10 rows; zero
        // players still get one of each, and any count above 56 stays at four columns.
        int columns = clamp((count + 13) / 14, 1, 4);
        int rows = Math.max(1, (count + columns - 1) / columns);
        int rowHeight = 16;
        int margin = 12;
        int preferred = columns == 1 ? 238 : columns == 2 ? 456 : columns == 3 ? 674 : 880;
        int width = Math.min(Math.max(96, screenWidth - margin * 2), preferred);
        int bodyY = 25 + headerHeight + (headerHeight > 0 ? 5 : 0);
        int footerY = bodyY + rows * rowHeight + 6;
        int height = footerY + (footerHeight > 0 ? footerHeight + 14 : 6);
        return new TabListLayout(width, height, columns, rows, rowHeight, bodyY, footerY, headerHeight, footerHeight);
    }

    public int columnWidth() {
        return (width - 24 - (columns - 1) * 8) / columns;
    }

    public int rowX(int rowOrdinal) {
        // Ordinals fill a column top to bottom before moving right: with 10 rows, ordinal 12 sits
        // in column 1, row 2.
        return 12 + (rowOrdinal / rows) * (columnWidth() + 8);
    }

    public int rowY(int rowOrdinal) {
        return bodyY + (rowOrdinal % rows) * rowHeight;
    }

    public double fit(int screenHeight) {
        return Math.min(1.0D, Math.max(40, screenHeight - 24) / (double) height);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
