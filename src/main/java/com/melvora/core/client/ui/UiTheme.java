/*
 * Immutable palette of ARGB colours plus a spacing value, with two preset palettes and derived
 * shades built by blending or re-alphaing the base colours. championsClan returns one shared
 * instance created at class load. portalSkin recognises only that exact instance by identity, so a
 * separately built championsDark() palette reports false.
 */
package com.melvora.core.client.ui;

import net.minecraft.network.chat.Component;

public record UiTheme(int panel, int panelRaised, int border, int text, int muted, int accent, int danger, int progressBackground, int overlay, int spacing) {
    private static final UiTheme CLAN = championsDark();

    public static UiTheme championsClan() { return CLAN; }

    public boolean portalSkin() { return this == CLAN; }

    public static UiTheme dark() { return new UiTheme(0xE6101728, 0xF01C2740, 0xFF3C4F78, 0xFFFFFFFF, 0xFFB5C4E8, 0xFF5D9CFF, 0xFFE65D5D, 0x66000000, 0x99000000, 6); }
    public static UiTheme championsDark() { return new UiTheme(0xEF101B27, 0xE5192937, 0xFF425562, 0xFFE4EDF3, 0xFF8C9DAC, 0xFF94CFE2, 0xFFFF7F8B, 0xFF0A111C, 0xD9070D16, 8); }

    public Component text(String key, Object... args) { return Component.m_237110_(key, args); }

    public int accentHover() { return mix(panelRaised, accent, 0.28f); }
    public int accentPressed() { return mix(accent, 0xFFFFFFFF, 0.12f); }
    public int focus() { return withAlpha(accent, 0.92f); }
    public int dangerRaised() { return mix(panelRaised, danger, 0.32f); }
    public int overlaySoft() { return withAlpha(overlay(), 0.72f); }
    public int card() { return panelRaised(); }
    public int control() { return mix(panelRaised(), border(), 0.22f); }
    public int accentSoft() { return mix(panel(), accent(), 0.22f); }
    public int success() { return 0xFF60E99B; }
    public int warning() { return 0xFFF1D26A; }

    /**
     * Blends each of the four 8-bit channels linearly, with progress clamped to 0..1. For example,
     * mix(0xFF000000, 0xFFFFFFFF, 0.5f) rounds 127.5 to 128 per colour channel, giving 0xFF808080.
     * The unsigned shift keeps the alpha channel positive.
     */
    public static int mix(int start, int end, float progress) {
        float p = Math.max(0f, Math.min(1f, progress));
        int a = lerp(start >>> 24, end >>> 24, p), r = lerp(start >>> 16 & 255, end >>> 16 & 255, p), g = lerp(start >>> 8 & 255, end >>> 8 & 255, p), b = lerp(start & 255, end & 255, p);
        return a << 24 | r << 16 | g << 8 | b;
    }
    /**
     * Replaces only the top byte: alpha 0.5 gives round(127.5) = 128, so the result is 0x80
     * followed by the colour's RGB.
     */
    public static int withAlpha(int color, float alpha) { return Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f) << 24 | (color & 0x00FFFFFF); }
    private static int lerp(int a, int b, float p) { return Math.round(a + (b - a) * p); }
}
