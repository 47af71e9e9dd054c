/*
 * Draws clan icon artwork onto a GachaScene.Canvas: a reactor core, a crystal, member busts,
 * flames, crossed swords behind a shield, a soul, and an isometric territory tile. Each
 * package-level entry point takes a centre point, a size r and an accent colour. It builds its
 * shape from the private primitives face, tri, quad, ellipse, arc and sphere, which split every
 * shape into triangles or line segments. Paint order is the only depth cue, so later calls cover
 * earlier ones. No state is kept between calls, and territory reuses reactor for its core.
 */
package com.melvora.core.client.ui;

final class ClanCoreArtwork {
    private ClanCoreArtwork() {}

    /**
     * The pulse factor swings between .92 and 1.00 at 1.8 rad per time unit, or stays at 1 when
     * reduced is set. It only scales the sphere's diffuse tint. The method draws a floor shadow, a
     * five-face hexagonal plinth with accent rim lines, and a glow disc first, then the ring, the
     * sphere and three nodes.
     */
    static void reactor(GachaScene.Canvas c, double x, double y, double r, int accent, double time, boolean reduced) {
        double pulse = reduced ? 1 : .96 + .04 * Math.sin(time * 1.8);
        ellipse(c, x, y + r * .95, r * .93, r * .20, 0xFF0A1520, 0x223547);
        face(c, x - r * .70, y + r * .64, x, y + r * .95, x + r * .70, y + r * .64, 0xFF344C5C);
        face(c, x - r * .70, y + r * .64, x - r * .70, y + r * .81, x, y + r * 1.12, 0xFF162936);
        face(c, x - r * .70, y + r * .64, x, y + r * 1.12, x, y + r * .95, 0xFF203847);
        face(c, x, y + r * .95, x, y + r * 1.12, x + r * .70, y + r * .81, 0xFF12232F);
        face(c, x, y + r * .95, x + r * .70, y + r * .81, x + r * .70, y + r * .64, 0xFF1D3240);
        GachaScene.line(c, x - r * .60, y + r * .73, x, y + r * .99, 1.2, UiTheme.withAlpha(accent, .65f));
        GachaScene.line(c, x, y + r * .99, x + r * .60, y + r * .73, 1.2, UiTheme.withAlpha(accent, .35f));
        ellipse(c, x, y + r * .62, r * .55, r * .13, UiTheme.withAlpha(accent, .22f), 0x203040);
        // The -π..0 half of the ring is drawn before the sphere so the sphere covers it. The 0..π
        // half is drawn after in a lighter colour, so the ring appears to pass behind and then in
        // front of the core.
        arc(c, x, y, r * .83, r * .92, -Math.PI, 0d, 1.7, 0xFF294654);
        sphere(c, x, y, r * .61, accent, pulse);
        arc(c, x, y, r * .83, r * .92, 0d, Math.PI, 1.7, 0xFF63818B);
        for (int i = 0; i < 3; i++) {
            // The three nodes are spaced 120° apart, starting at -.45 rad, on the same .83r by
            // .92r ellipse as the ring.
            double a = i * Math.PI * 2d / 3d - .45d;
            double px = x + Math.cos(a) * r * .83, py = y + Math.sin(a) * r * .92;
            ellipse(c, px, py, r * .075, r * .075, UiTheme.mix(accent, 0xFFFFFFFF, .35f), UiTheme.withAlpha(accent, .10f));
        }
    }

    /**
     * Builds a diamond .6r wide and r tall on each side of the centre from four triangles that
     * share the centre vertex. Each corner colour is reused by both facets that meet there, so the
     * canvas blends smoothly across the facet seams.
     */
    static void crystal(GachaScene.Canvas c, double x, double y, double r, int accent) {
        int top = UiTheme.mix(accent, 0xFFFFFFFF, .42f), right = UiTheme.mix(accent, 0xFF162B40, .34f);
        int bottom = UiTheme.mix(accent, 0xFF102134, .68f), left = UiTheme.mix(accent, 0xFF22364A, .18f);
        int center = UiTheme.mix(accent, 0xFFFFFFFF, .18f);
        c.triangle(x, y, center, x, y - r, top, x + r * .60, y, right);
        c.triangle(x, y, center, x + r * .60, y, right, x, y + r, bottom);
        c.triangle(x, y, center, x, y + r, bottom, x - r * .60, y, left);
        c.triangle(x, y, center, x - r * .60, y, left, x, y - r, top);
    }

    /**
     * The two side busts at ±.58r are drawn first so the front bust overlaps them. The dark copy
     * grown by .10r goes down before the accent copy, which leaves a .10r outline around the front
     * figure.
     */
    static void members(GachaScene.Canvas c, double x, double y, double r, int accent) {
        int back = UiTheme.mix(accent, 0xFF102134, .52f);
        double base = y + r * .62;
        bust(c, x - r * .58, base, r * .62, back, 0);
        bust(c, x + r * .58, base, r * .62, back, 0);
        bust(c, x, base, r * .82, 0xFF101B27, r * .10);
        bust(c, x, base, r * .82, accent, 0);
    }

    /**
     * Paints back to front: two smaller flames tilted ±.5 rad, then the main flame, then a small
     * near-white inner flame moved .3r down inside it.
     */
    static void power(GachaScene.Canvas c, double x, double y, double r, int accent) {
        int deep = UiTheme.mix(accent, 0xFF2A1A08, .45f);
        flame(c, x - r * .40, y + r * .22, r * .58, -.50d, deep, UiTheme.mix(accent, 0xFF2A1A08, .25f));
        flame(c, x + r * .40, y + r * .22, r * .58, .50d, deep, UiTheme.mix(accent, 0xFF2A1A08, .25f));
        flame(c, x, y, r, 0d, UiTheme.mix(accent, 0xFF3A2408, .38f), UiTheme.mix(accent, 0xFFFFFFFF, .30f));
        flame(c, x, y + r * .30, r * .52, 0d, UiTheme.mix(accent, 0xFFFFFFFF, .35f), UiTheme.mix(accent, 0xFFFFFFFF, .80f));
    }

    /**
     * Traces a teardrop of 28 steps in local units, rotates it by angle, scales it by r and fans
     * triangles from a point .35r along the rotated downward axis. At t=0 the point is lx=0,
     * ly=-1, the tip r above y. The |sin(t/2)|^.8 term widens the lower half. The blend toward
     * center is clamped to 0..0.45. At the tip it is .18+.18=.36, and at the bottom (ly=1) it is
     * 0, so the tip is lighter than the base.
     */
    private static void flame(GachaScene.Canvas c, double x, double y, double r, double angle, int edge, int center) {
        int n = 28;
        double cos = Math.cos(angle), sin = Math.sin(angle), cx = x - sin * r * .35d, cy = y + cos * r * .35d;
        double px = 0, py = 0; int pc = edge;
        // The loop runs to i == n so the last point repeats the first and closes the outline. Step
        // 0 only seeds the previous point.
        for (int i = 0; i <= n; i++) {
            double t = Math.PI * 2d * i / n;
            double lx = .62d * Math.sin(t) * Math.pow(Math.abs(Math.sin(t / 2d)), .80d);
            double ly = -Math.cos(t);
            double qx = x + (lx * cos - ly * sin) * r, qy = y + (lx * sin + ly * cos) * r;
            int qc = UiTheme.mix(edge, center, (float) Math.max(0d, Math.min(.45d, .18d - .22d * lx - .18d * ly)));
            if (i > 0) tri(c, cx, cy, center, px, py, pc, qx, qy, qc);
            px = qx; py = qy; pc = qc;
        }
    }

    /**
     * Shoulders are the upper half of an ellipse with rx .8s and ry .62s, cut into 32 slices
     * fanned from the base point, and shaded light to dark from left to right. The head is an
     * ellipse centred .98s above the base. A positive grow widens both shapes by the same amount
     * to make an outline pass.
     */
    private static void bust(GachaScene.Canvas c, double x, double base, double s, int color, double grow) {
        int light = UiTheme.mix(color, 0xFFFFFFFF, .32f), dark = UiTheme.mix(color, 0xFF0A1520, .38f);
        double rx = s * .80 + grow, ry = s * .62 + grow;
        for (int i = 0; i < 32; i++) {
            double a = Math.PI + Math.PI * i / 32d, b = Math.PI + Math.PI * (i + 1) / 32d;
            int ca = UiTheme.mix(light, dark, i / 32f), cb = UiTheme.mix(light, dark, (i + 1) / 32f);
            tri(c, x, base, UiTheme.mix(light, dark, .5f), x + Math.cos(a) * rx, base + Math.sin(a) * ry, ca,
                    x + Math.cos(b) * rx, base + Math.sin(b) * ry, cb);
        }
        ellipse(c, x - s * .04, base - s * .98, s * .36 + grow, s * .38 + grow, light, dark);
    }

    static void siege(GachaScene.Canvas c, double x, double y, double r, int accent) {
        // Two longswords crossed behind the shield.
        blade(c, x, y, r, -2.356194490192345d, accent);   // top-left tip
        blade(c, x, y, r, -0.7853981633974483d, accent);  // top-right tip

        // Heater shield, drawn tall and clean.
        double w = r * .34, top = y - r * .20, mid = y + r * .16, tip = y + r * .52;
        // The left half uses lit and the right half uses shade. The dark edge silhouette is drawn
        // first, 2 units wider and 3 units longer at the tip, so it shows as a border.
        int lit = UiTheme.mix(accent, 0xFFFFFFFF, .10f), shade = UiTheme.mix(accent, 0xFF0F2233, .45f), edge = 0xFF0D1824;
        face(c, x - w - 2, top - 2, x + w + 2, top - 2, x + w + 2, mid, edge);
        face(c, x - w - 2, top - 2, x + w + 2, mid, x - w - 2, mid, edge);
        face(c, x - w - 2, mid, x + w + 2, mid, x, tip + 3, edge);
        face(c, x - w, top, x, top, x, tip, lit);
        face(c, x - w, top, x, tip, x - w, mid, lit);
        face(c, x, top, x + w, top, x + w, mid, shade);
        face(c, x, top, x + w, mid, x, tip, shade);
        // Two dark strokes meet at .18r below centre to form a chevron across the shield face.
        GachaScene.line(c, x - w * .5, y - r * .04, x, y + r * .18, 1.6, 0xFF102134);
        GachaScene.line(c, x, y + r * .18, x + w * .5, y - r * .04, 1.6, 0xFF102134);
    }

    /**
     * Positions are distances along the unit direction (dx, dy), measured in r, with (px, py) as
     * its perpendicular. The blade runs from -.40r to .86r and the point reaches 1.04r, so the
     * angle aims the tip. The guard sits at -.62r, the grip runs from -.42r to -.90r and the
     * pommel is at -.97r. The lighter facet lies on the +perpendicular side and the flat facet on
     * the other.
     */
    private static void blade(GachaScene.Canvas c, double x, double y, double r, double angle, int accent) {
        double dx = Math.cos(angle), dy = Math.sin(angle), px = -dy, py = dx;
        int edge = UiTheme.mix(accent, 0xFFFFFFFF, .55f), flat = UiTheme.mix(accent, 0xFF22364A, .25f);
        double hw = r * .075, t0 = -.40d * r, t1 = .86d * r, tipT = 1.04d * r;
        // Blade: a two-facet quad plus a short spear tip.
        quad(c, x + dx * t0, y + dy * t0, x + dx * t1, y + dy * t1, x + dx * t1 + px * hw, y + dy * t1 + py * hw, x + dx * t0 + px * hw, y + dy * t0 + py * hw, edge);
        quad(c, x + dx * t0, y + dy * t0, x + dx * t0 - px * hw, y + dy * t0 - py * hw, x + dx * t1 - px * hw, y + dy * t1 - py * hw, x + dx * t1, y + dy * t1, flat);
        face(c, x + dx * t1 + px * hw, y + dy * t1 + py * hw, x + dx * t1, y + dy * t1, x + dx * tipT, y + dy * tipT, edge);
        face(c, x + dx * t1, y + dy * t1, x + dx * t1 - px * hw, y + dy * t1 - py * hw, x + dx * tipT, y + dy * tipT, flat);
        // Crossguard and grip at the hilt.
        double g = -.62d * r, gw = r * .26, gh = r * .055;
        quad(c, x + dx * (g - gh) + px * gw, y + dy * (g - gh) + py * gw, x + dx * (g + gh) + px * gw, y + dy * (g + gh) + py * gw,
            x + dx * (g + gh) - px * gw, y + dy * (g + gh) - py * gw, x + dx * (g - gh) - px * gw, y + dy * (g - gh) - py * gw, UiTheme.mix(accent, 0xFFFFFFFF, .20f));
        double h0 = -.42d * r, h1 = -.90d * r, hh = r * .05;
        quad(c, x + dx * h0 + px * hh, y + dy * h0 + py * hh, x + dx * h0 - px * hh, y + dy * h0 - py * hh, x + dx * h1 - px * hh, y + dy * h1 - py * hh, x + dx * h1 + px * hh, y + dy * h1 + py * hh, 0xFF2A4152);
        ellipse(c, x + dx * -.97d * r, y + dy * -.97d * r, r * .085, r * .085, UiTheme.mix(accent, 0xFFFFFFFF, .40f), accent);
    }

    /**
     * The floor glow and the 1.15r halo fade to zero alpha at their rims before the crystal is
     * painted over them.
     */
    static void soul(GachaScene.Canvas c, double x, double y, double r, int accent) {
        ellipse(c, x, y + r * .95, r * .75, r * .16, UiTheme.withAlpha(accent, .30f), UiTheme.withAlpha(accent, 0f));
        ellipse(c, x, y, r * 1.15, r * 1.15, UiTheme.withAlpha(accent, .16f), UiTheme.withAlpha(accent, 0f));
        crystal(c, x, y, r, accent);
    }

    /**
     * The four corners must be given in order around the outline, because the quad is split along
     * the a–c diagonal.
     */
    private static void quad(GachaScene.Canvas c, double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy, int color) {
        face(c, ax, ay, bx, by, cx, cy, color);
        face(c, ax, ay, cx, cy, dx, dy, color);
    }

    private static void tri(GachaScene.Canvas c, double x, double y, int c1, double x2, double y2, int c2, double x3, double y3, int c3) {
        // A negative cross product means the corners run the other way. Swapping the last two
        // vertices, together with their colours, hands the canvas one winding for every triangle.
        // Zero-area input takes the else branch unchanged.
        if ((x2 - x) * (y3 - y) - (y2 - y) * (x3 - x) < 0) c.triangle(x, y, c1, x3, y3, c3, x2, y2, c2);
        else c.triangle(x, y, c1, x2, y2, c2, x3, y3, c3);
    }

    /**
     * Cuts the disc into rings × segments cells: 6×24 = 144 when r < 20 and 12×48 = 576 otherwise.
     * Each cell is passed in unit-disc coordinates so shade can treat it as a hemisphere normal.
     */
    private static void sphere(GachaScene.Canvas c, double x, double y, double r, int accent, double pulse) {
        int rings = r < 20 ? 6 : 12, segments = r < 20 ? 24 : 48;
        for (int band = 0; band < rings; band++) for (int i = 0; i < segments; i++) {
            double a = Math.PI * 2 * i / segments, b = Math.PI * 2 * (i + 1) / segments;
            double inner = band / (double) rings, outer = (band + 1) / (double) rings;
            vertexQuad(c, x, y, r, Math.cos(a) * inner, Math.sin(a) * inner, Math.cos(a) * outer, Math.sin(a) * outer, Math.cos(b) * outer, Math.sin(b) * outer, Math.cos(b) * inner, Math.sin(b) * inner, accent, pulse);
        }
    }

    private static void vertexQuad(GachaScene.Canvas c, double x, double y, double r, double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy, int accent, double pulse) {
        // Colours are computed per corner, so the canvas interpolates lighting across each cell.
        // The cell is split along the a–c diagonal.
        int ac = shade(ax, ay, accent, pulse), bc = shade(bx, by, accent, pulse), cc = shade(cx, cy, accent, pulse), dc = shade(dx, dy, accent, pulse);
        c.triangle(x + ax * r, y + ay * r, ac, x + bx * r, y + by * r, bc, x + cx * r, y + cy * r, cc);
        c.triangle(x + ax * r, y + ay * r, ac, x + cx * r, y + cy * r, cc, x + dx * r, y + dy * r, dc);
    }

    /**
     * Lifts the unit-disc point onto a unit hemisphere. The clamp keeps the square root from going
     * negative when outer-ring points land just past radius 1. Diffuse light comes from (-.40,
     * -.52, .76) and a sharp highlight from the power-22 term. At the centre, nz=1 and
     * diffuse=.76, so the body mix is .76×.69 ≈ .52 at pulse 1. The highlight is .92^22 ≈ .16,
     * giving a white-ish mix of about .12.
     */
    static int shade(double nx, double ny, int accent, double pulse) {
        double nz = Math.sqrt(Math.max(0, 1 - nx * nx - ny * ny));
        double diffuse = Math.max(0, -.40 * nx - .52 * ny + .76 * nz), hot = Math.pow(Math.max(0, -.23 * nx - .31 * ny + .92 * nz), 22);
        int body = UiTheme.mix(0xFF102D3B, accent, (float) (diffuse * .69d * pulse));
        return UiTheme.mix(body, 0xFFE9FFF6, (float) (hot * .75d));
    }

    static void territory(GachaScene.Canvas c, double x, double y, double w, double h, int accent, boolean active, double time, boolean reduced) {
        // Inactive tiles swap the accent for grey, and that colour carries through the walls,
        // borders, corner markers and core.
        int edge = active ? accent : 0xFF74818A, base = 0xC5152835;
        face(c, x, y - h, x + w, y, x, y + h, base);
        face(c, x, y - h, x, y + h, x - w, y, 0xC5122231);
        // i runs from 1 to 7, so grid lines fall at each eighth parallel to the diamond's sides
        // and skip the borders at 0 and 8.
        for (int i = 1; i < 8; i++) {
            double t = i / 8d; GachaScene.line(c, x - w + w * t, y - h * t, x + w * t, y + h * (1 - t), 1, 0x303D6171);
            GachaScene.line(c, x - w + w * t, y + h * t, x + w * t, y - h * (1 - t), 1, 0x303D6171);
        }
        // z is a fixed wall height of 24 units that does not scale with w or h. The four faces
        // form faint walls rising from the two lower edges.
        double z = 24; face(c, x - w, y - z, x, y + h - z, x, y + h, UiTheme.withAlpha(edge, .10f));
        face(c, x - w, y - z, x, y + h, x - w, y, UiTheme.withAlpha(edge, .07f));
        face(c, x, y + h - z, x + w, y - z, x + w, y, UiTheme.withAlpha(edge, .06f));
        face(c, x, y + h - z, x + w, y, x, y + h, UiTheme.withAlpha(edge, .09f));
        double[][] p = {{x, y - h}, {x + w, y}, {x, y + h}, {x - w, y}};
        for (int i = 0; i < 4; i++) {
            // The (i + 1) % 4 wraps the last corner back to the first, so all four sides are
            // drawn.
            double[] a = p[i], b = p[(i + 1) % 4];
            GachaScene.line(c, a[0], a[1], b[0], b[1], 1.4, UiTheme.withAlpha(edge, .70f));
            GachaScene.line(c, a[0], a[1] - z, b[0], b[1] - z, 1, UiTheme.withAlpha(edge, .38f));
            GachaScene.line(c, a[0], a[1] - z, a[0], a[1], 1.5, edge);
            ellipse(c, a[0], a[1], 3, 1.6, edge, UiTheme.withAlpha(edge, .20f));
        }
        // The core has a fixed offset and size: 29 above centre with radius 31.
        reactor(c, x, y - 29, 31, edge, time, reduced);
    }

    private static void face(GachaScene.Canvas c, double x, double y, double x2, double y2, double x3, double y3, int color) {
        // Applies the same winding rule as tri, with one flat colour for all three vertices.
        if ((x2 - x) * (y3 - y) - (y2 - y) * (x3 - x) < 0) c.triangle(x, y, color, x3, y3, color, x2, y2, color);
        else c.triangle(x, y, color, x2, y2, color, x3, y3, color);
    }

    /**
     * Always uses 48 line segments, whatever span start..end covers.
     */
    private static void arc(GachaScene.Canvas c, double x, double y, double rx, double ry, double start, double end, double width, int color) {
        for (int i = 0; i < 48; i++) {
            double a = start + (end - start) * i / 48d, b = start + (end - start) * (i + 1) / 48d;
            GachaScene.line(c, x + Math.cos(a) * rx, y + Math.sin(a) * ry, x + Math.cos(b) * rx, y + Math.sin(b) * ry, width, color);
        }
    }

    /**
     * A fan of 48 slices, each π/24 wide, covers the full turn with a gradient from the center
     * colour to the edge colour. Passing a zero-alpha edge turns it into a soft glow.
     */
    private static void ellipse(GachaScene.Canvas c, double x, double y, double rx, double ry, int center, int edge) {
        for (int i = 0; i < 48; i++) {
            double a = i * Math.PI / 24d, b = (i + 1) * Math.PI / 24d;
            c.triangle(x, y, center, x + Math.cos(a) * rx, y + Math.sin(a) * ry, edge, x + Math.cos(b) * rx, y + Math.sin(b) * ry, edge);
        }
    }
}
