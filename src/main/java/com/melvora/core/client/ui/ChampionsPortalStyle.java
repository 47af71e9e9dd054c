/*
 * Static helpers draw translucent plates with bevelled corners and one-pixel accent strokes onto a
 * GachaScene.Canvas in a fixed 960 by 540 space. plate is the shared fill: window, panel, button,
 * iconButton and chrome stack plates under thin rects, and close reuses button. chrome and loading
 * take an animation age, and selection takes an amount, that scale how far accents reach or how
 * strong they are. Most accent strokes go through fade, which multiplies the requested strength by
 * the colour's own alpha, so a translucent accent stays translucent.
 */
package com.melvora.core.client.ui;

/**
 * Shared decorative drawing helpers for Champions portal screens. Geometry,
 * ordering and behaviour remain in each screen.
 */
public final class ChampionsPortalStyle {
    public static final int TEXT = 0xffe4edf3;
    public static final int MUTED = 0xff8c9dac;
    public static final int CYAN = 0xff94cfe2;

    private ChampionsPortalStyle() {}

    /**
     * Draws two larger, offset, low-alpha plates under the opaque 960x540 body so they show as a
     * shadow. It then tints the artwork texture 14 pixels inside every edge; a null or blank
     * artwork id skips the texture.
     */
    public static void window(GachaScene.Canvas c, String artwork) {
        plate(c, -5, 4, 970, 543, 18, 0x22000000);
        plate(c, -2, 2, 964, 540, 15, 0x44000000);
        plate(c, 0, 0, 960, 540, 14, 0xfb0a111c);
        if (artwork != null && !artwork.isBlank()) {
            c.texture(artwork, 14, 14, 932, 512, 0xbbffffff);
        }
    }

    /**
     * Fills the rectangle and cuts the top-left and bottom-right corners diagonally. The middle
     * band covers rows cut to h-cut, and each loop step adds one top row and one bottom row, each
     * one pixel wider than the last. Zero or negative sizes draw nothing.
     */
    public static void plate(GachaScene.Canvas c, int x, int y, int w, int h, int cut, int color) {
        if (w <= 0 || h <= 0) return;
        // Clamps the cut to 0..min(w,h)/2 so the two diagonals cannot cross; a 10x6 plate asked
        // for cut 14 uses cut 3.
        cut = Math.max(0, Math.min(cut, Math.min(w, h) / 2));
        GachaScene.rect(c, x, y + cut, w, h - cut * 2, color);
        for (int i = 0; i < cut; i++) {
            GachaScene.rect(c, x + cut - i, y + i, w - cut + i, 1, color);
            GachaScene.rect(c, x, y + h - i - 1, w - cut + i, 1, color);
        }
    }

    public static void panel(GachaScene.Canvas c, int x, int y, int w, int h, int fill, int accent) {
        // The shadow keeps only the fill's alpha, at 14% with black RGB, and sits 2 pixels lower
        // and 1 pixel wider on each side than the face.
        plate(c, x - 1, y + 2, w + 2, h, 5, fade(fill & 0xff000000, .14));
        // The face keeps the fill's alpha byte but takes its RGB from UiTheme.mix of the fill with
        // 0xff101b27 at .82.
        int face = (fill & 0xff000000) | (UiTheme.mix(fill, 0xff101b27, .82f) & 0x00ffffff);
        plate(c, x, y, w, h, 4, face);
        GachaScene.rect(c, x + 8, y, Math.max(0, w - 12), 1, fade(accent, .16));
        GachaScene.rect(c, x + 5, y, Math.min(w - 10, 26), 1, fade(accent, .56));
        GachaScene.rect(c, x, y + 8, 1, Math.max(0, Math.min(h - 16, 16)), fade(accent, .40));
        // Bottom-right corner marks and three 2-pixel dashes, at x+w-43, -48 and -53, appear only
        // on panels wider than 80 and taller than 60.
        if (w > 80 && h > 60) {
            GachaScene.rect(c, x + w - 1, y + h - 24, 1, 18, fade(accent, .28));
            GachaScene.rect(c, x + w - 27, y + h - 1, 21, 1, fade(accent, .28));
            for (int i = 0; i < 3; i++) {
                GachaScene.rect(c, x + w - 43 - i * 5, y + h - 2, 2, 1, fade(accent, .21));
            }
        }
    }

    public static void button(GachaScene.Canvas c, int x, int y, int w, int h, double hover, boolean selected,
                              boolean enabled, int accent) {
        // Hover is clamped to 0..1 and drives both the face blend and the strength of the strokes.
        // Selected forces full-length strokes and tints the face 15% toward accent. A disabled
        // button gets a fixed dim face but still shows hover and selection strokes.
        float over = (float) Math.max(0, Math.min(1, hover));
        int face = enabled ? UiTheme.mix(0xe5192937, 0xf02b4253, over) : 0xb0131f2a;
        plate(c, x, y, w, h, 4, selected ? UiTheme.mix(face, accent, .15f) : face);
        if (selected || over > 0.01f) {
            double amount = selected ? 1 : over;
            GachaScene.rect(c, x + 3, y + h - 2, (w - 8) * amount, 1, fade(accent, selected ? .95 : over * .75));
            GachaScene.rect(c, x + 2, y + 4, 1, h - 8, fade(accent, selected ? .90 : over * .50));
        }
    }

    public static void iconButton(GachaScene.Canvas c, int x, int y, int w, int h, double hover, boolean selected,
                                  boolean enabled, int accent) {
        float over = (float) Math.max(0, Math.min(1, hover));
        int face = enabled ? UiTheme.mix(0xe5192937, 0xf02b4253, over) : 0xb0131f2a;
        plate(c, x, y, w, h, 4, selected ? UiTheme.mix(face, accent, .12f) : face);
        if (selected || over > 0.01f) {
            double amount = selected ? 1 : over;
            // The underline width is w-12 clamped to 6..16 and grows outward from the centre. For
            // w 28 the marker is 16, so at hover .5 it spans x+10 to x+18, and the left bar grows
            // from the vertical middle up to 8 pixels.
            int marker = Math.min(16, Math.max(6, w - 12));
            GachaScene.rect(c, x + w / 2.0 - marker * amount / 2, y + h - 2, marker * amount, 1,
                    fade(accent, selected ? .95 : over * .75));
            GachaScene.rect(c, x + 2, y + h / 2.0 - 4 * amount, 1, 8 * amount, fade(accent, selected ? .85 : over * .45));
        }
    }

    public static void chrome(GachaScene.Canvas c, String title, String subtitle,
                              int accent, double age, boolean reduced, int railY) {
        // The default title width of 800 also turns on the three decorative bars beside the title.
        chrome(c, title, subtitle, accent, age, reduced, railY, 800);
    }

    public static void chrome(GachaScene.Canvas c, String title, String subtitle,
                              int accent, double age, boolean reduced, int railY, int titleWidth) {
        // enter is a cubic ease-out of age over 0.42: at age .21 it is 1-0.5^3 = .875. Reduced
        // motion pins it at 1. It scales the dot grid, the 90-pixel rail accent and the title
        // bars.
        double enter = reduced ? 1 : 1 - Math.pow(1 - Math.max(0, Math.min(1, age / 0.42)), 3);
        plate(c, 0, 0, 960, 540, 14, 0xb8070d16);
        // The header plate ends at railY, and the pixel grid below starts 18 pixels under the
        // rail, every 38 pixels down to y 515.
        plate(c, 2, 2, 956, railY - 2, 12, 0xe80d1723);
        for (int x = 24; x < 940; x += 38) {
            for (int y = railY + 18; y < 515; y += 38) {
                GachaScene.rect(c, x, y, 1, 1, fade(accent, .045 * enter));
            }
        }
        c.text("CHAMPIONS", 28, 12, 9, MUTED, false, 840);
        c.text(title, 28, 28, 22, TEXT, false, titleWidth);
        c.text(subtitle, 29, 58, 10, MUTED, false, 900);
        GachaScene.rect(c, 28, railY, 900, 1, 0x254a6879);
        GachaScene.rect(c, 28, railY, 90 * enter, 1, accent);
        if (titleWidth >= 800) {
            for (int i = 0; i < 3; i++) {
                plate(c, 892 - i * 10, 24 + i * 3, 6, 18 - i * 3, 2, fade(accent, (.10 + i * .06) * enter));
            }
        }

        // Minimal frame accents: short edge and corner marks rather than a
        // complete decorative box.
        GachaScene.rect(c, 10, railY + 14, 1, 28, fade(accent, .24));
        GachaScene.rect(c, 949, railY + 14, 1, 28, fade(accent, .24));
        GachaScene.rect(c, 14, 0, 946, 1, fade(accent, .32));
        GachaScene.rect(c, 0, 14, 1, 526, fade(accent, .15));
        GachaScene.rect(c, 959, 0, 1, 526, fade(accent, .15));
        GachaScene.rect(c, 0, 539, 946, 1, fade(accent, .22));
        // One-pixel diagonals draw the bevelled corners.
        GachaScene.line(c, 0, 14, 14, 0, 1, fade(accent, .45));
        GachaScene.line(c, 946, 539, 959, 526, 1, fade(accent, .34));
        GachaScene.rect(c, 4, 23, 1, 31, fade(accent, .40));
        GachaScene.rect(c, 928, 535, 15, 1, fade(accent, .32));

        // A single scan highlight runs along the rail while the entrance animation plays.
        double sweep = Math.sin(Math.PI * enter);
        if (sweep > .001) {
            GachaScene.rect(c, 28 + 880 * enter, railY, 12, 1, fade(accent, sweep * .7));
        }
    }

    public static void close(GachaScene.Canvas c, double hover, boolean focused, int accent) {
        button(c, 914, 22, 28, 26, hover, focused, true, accent);
        // Focus draws the button as selected and, like hover above .10, brightens the glyph to
        // TEXT.
        c.text("×", 928, 28, 13, hover > .10 || focused ? TEXT : MUTED, true, 20);
    }

    public static void loading(GachaScene.Canvas c, int x, int y, int w, double age, int accent, boolean reduced) {
        GachaScene.rect(c, x, y, w, 1, fade(accent, .16));
        // The bright segment is 46 pixels long, or w if narrower, and its sweep repeats every
        // 1/.65, about 1.54 units of age. Reduced motion uses length w, which makes
        // (w-length)*phase zero and pins the bar at x.
        double phase = reduced ? .5 : ((age * .65) % 1);
        int length = reduced ? w : Math.min(46, w);
        GachaScene.rect(c, x + (w - length) * phase, y, length, 1, fade(accent, .85));
    }

    public static void selection(GachaScene.Canvas c, int x, int y, int w, int h,
                                 double amount, int accent) {
        // amount scales the alpha of all three marks and the length of the bottom line; 0 gives
        // zero alpha and a zero-length line.
        GachaScene.rect(c, x + 2, y + 7, 1, h - 14, fade(accent, .80 * amount));
        GachaScene.rect(c, x + 7, y + 1, 24, 1, fade(accent, .70 * amount));
        GachaScene.rect(c, x + 7, y + h - 2, (w - 14) * amount, 1, fade(accent, .80 * amount));
    }

    private static int fade(int color, double amount) {
        // Passes withAlpha a 0..1 fraction; a colour with alpha 0x80 faded by .5 gives about .25,
        // since 128/255*.5 ≈ .251.
        return UiTheme.withAlpha(color, (float) (amount * ((color >>> 24) / 255.0)));
    }
}
