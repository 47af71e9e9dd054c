/*
 * Groups colours and box metrics, clamping padding, radius and border width to zero or above;
 * panel(...) fills it from a theme with radius 4 and border 1.
 */
package com.melvora.core.client.ui;

public record UiStyle(int background, int border, int foreground, int muted, int padding, int radius, int borderWidth) {
    public UiStyle {
        padding = Math.max(0, padding);
        radius = Math.max(0, radius);
        borderWidth = Math.max(0, borderWidth);
    }

    public static UiStyle panel(UiTheme theme) {
        return new UiStyle(theme.panel(), theme.border(), theme.text(), theme.muted(), theme.spacing(), 4, 1);
    }
}
