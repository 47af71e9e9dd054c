/*
 * Draws the dragon-summoning backdrop inside a pushed transform placed at (x, y) with the given
 * scale. It draws dashed elliptical rings, rising motes, the dragon revealed from the bottom up,
 * and seven orbiting ball icons. Reduced mode freezes time at zero and shows the dragon fully.
 */
package com.melvora.core.client.ui;

final class DragonRitualArt {
    private DragonRitualArt() { }

    static void draw(GachaScene.Canvas c, double x, double y, double scale, double seconds,
                     double reveal, boolean reduced) {
        c.pushTransform(x, y, 0.0D, scale);
        try {
            double t = reduced ? 0.0D : seconds;
            double rise = reduced ? 1.0D : Math.max(0.0D, Math.min(1.0D, reveal));
            for (int j = 0; j < 3; j++) {
                for (int i = 0; i < 72; i++) {
                    double a = i * Math.PI / 36.0D;
                    // Each segment covers 0.82 of a 5-degree step, which leaves gaps and makes the
                    // ring dashed. The 0.22 factor flattens y into an ellipse centred at y=120.
                    double b = (i + .82D) * Math.PI / 36.0D;
                    double r = 92 + j * 7;
                    GachaScene.line(c, Math.cos(a) * r, 120 + Math.sin(a) * r * .22,
                            Math.cos(b) * r, 120 + Math.sin(b) * r * .22,
                            .8D, 0x5574BFAA);
                }
            }
            for (int i = 0; i < 18; i++) {
                double a = i * 2.39996D;
                double d = 45 + (i * 17) % 80;
                // Motes climb from y=115 and wrap after 260 units, so they cycle between 115 and
                // -145.
                double yy = 115 - ((i * 29 + t * 18D) % 260D);
                GachaScene.rect(c, Math.cos(a + t * .08D) * d, yy, 1 + i % 2, 3, 0x5594DDB2);
            }
            // The clip's bottom stays at y=110 and its height grows with rise. At rise 0.5 the top
            // sits at -27.5, so the lower half of the dragon shows.
            c.pushClip(-140.0D, 110.0D - 275.0D * rise, 280.0D, 275.0D * rise);
            try { c.dragon(-136, -165, 272, 270, t); }
            finally { c.popClip(); }
            for (int i = 0; i < 7; i++) {
                double a = i * Math.PI * 2 / 7.0D + t * .12D;
                double r = 67 + Math.sin(t * .8D) * 2.0D;
                c.icon("dragonminez:textures/item/dball" + (i + 1) + ".png",
                        Math.cos(a) * r - 9.0D, 111.0D + Math.sin(a) * r * .24D, 18);
            }
        } finally { c.popTransform(); }
    }
}
