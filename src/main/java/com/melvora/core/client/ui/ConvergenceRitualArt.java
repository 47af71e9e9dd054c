/*
 * Draws the animated summon ritual for a GachaPresentation onto a GachaScene.Canvas. stage renders
 * the charge and flight phases around a fixed centre, and birth renders the burst for one revealed
 * reward; both use signature for the ritual's outline glyph. Timing values are fractions derived
 * from the presentation's charge and flight durations, eased through ConvergenceSummonScene.ease,
 * and ConvergenceCoreArt supplies the strokes, halos and arcs. Passing still zeroes the motion
 * multiplier, which freezes every clock-driven rotation.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaPresentation;

import java.util.Comparator;

final class ConvergenceRitualArt {
    private ConvergenceRitualArt() {}
    private static double ease(double x) { return ConvergenceSummonScene.ease(x); }
    private static double clamp(double x) { return Math.max(0, Math.min(1, x)); }

    /**
     * Any ritual name other than the three listed falls to the default colour, so an unknown
     * ritual still gets an accent.
     */
    static int color(String ritual) {
        return switch (ritual) {
            case "weapons" -> 0xFFF0BC72;
            case "artifacts" -> 0xFF7EE1C7;
            case "cosmetics" -> 0xFFE8A2D5;
            default -> 0xFFB4ABF5;
        };
    }

    /**
     * t is time since the ritual began: charge runs 0 to 1 over p.charge(), then flight runs 0 to
     * 1 over the next p.flight(), and both stay 0 while the presentation is idle. With charge 2
     * and flight 3, t = 3.5 gives charge 1 and flight .5.
     */
    static void stage(GachaScene.Canvas c, GachaPresentation p, double t, boolean still, double sourceTime, double opacity) {
        int accent = color(p.ritual());
        double motion = still ? 0 : p.media().motionStyle().movement();
        double clock = t * motion;
        double charge = p.idle() ? 0 : clamp(t / p.charge());
        double flight = p.idle() ? 0 : clamp((t - p.charge()) / p.flight());
        // Gathering starts only once charge passes .16; charge .5 feeds ease(.5).
        double gather = ease((charge - .16) / .68);
        double depart = ease(flight);
        double effects = p.intensity() * opacity;
        double x = 480, y = 264;
        // At most 64 particles are drawn, whatever p.particles() asks for. Each index has a fixed
        // angle step and a depth that cycles through eleven values, so only clock, gather and
        // depart move the layout.
        for (int i = 0; i < Math.min(64, p.particles()); i++) {
            double a = i * 2.399963, depth = .2 + (i % 11) / 13.0;
            // The base radius spreads from 60 to 399 by index, shrinks by up to 55% as gather
            // reaches 1, and is pushed out by up to 160 times depth during departure.
            double radius = 60 + (((i * 73) % 340) * (1 - .55 * gather)) + depart * 160 * depth;
            a += clock * (.014 + .016 * depth);
            double px = x + Math.cos(a) * radius, py = y + Math.sin(a) * radius * .6;
            double twinkle = .45 + .25 * Math.sin(clock * .9 + i);
            ConvergenceCoreArt.halo(c, px, py, 1.2 + depth * 1.8, accent, twinkle * effects);
        }
        // Ribbons exist only in the first quarter of flight, and their strength is scaled down to
        // zero by that point.
        if (!still && flight < .25) ribbons(c, clock, gather, flight, accent, effects * (1 - ease(flight / .25)));
        double coreFade = 1 - ease(flight / .22);
        if (coreFade > 0) {
            // The core swells by up to 18% while gathering and loses .70 of its scale over the
            // first half of flight.
            double scale = (1 + gather * .18) - ease(flight / .50) * .70;
            var core = new OpacityCanvas(c, coreFade * opacity);
            // The translation subtracts the scaled point (440, 307), so that point of the core art
            // stays on the stage centre at any scale.
            core.pushTransform(x - 440 * scale, y - 307 * scale, 0, scale);
            ConvergenceCoreArt.draw(core, sourceTime + clock * (1 + 2 * gather), accent, still, motion);
            core.popTransform();
            ConvergenceCoreArt.halo(c, x, y, 55 + 60 * gather, accent, (.12 + .17 * gather) * effects * coreFade);
            if (gather > 0) signature(c, p.ritual(), x, y, 75 + 18 * gather, clock * .12, accent, gather * .36 * effects);
        }
        if (flight > .22) {
            double opening = ease((flight - .22) / .32), collapse = 1 - ease((flight - .88) / .12);
            for (int i = 0; i < 3; i++) {
                // The three rings are staggered a third apart and wrap from 1 back to 0; sin(πz)
                // is zero at both ends, which hides the wrap. At z = .5 a ring has radius 80 and
                // full strength.
                double z = (i / 3.0 + flight * .7) % 1;
                double radius = 25 + z * z * 220;
                c.pushTransform(40, -43, 0, 1);
                ConvergenceCoreArt.arc(c, radius, -clock * .15 + i * .7, Math.PI * 2, .65 + z, accent,
                        Math.sin(Math.PI * z) * .30 * opening * effects, true);
                c.popTransform();
            }
            // signal is the colour of a highest-tier reward, or the ritual accent when there are
            // no rewards.
            int strongest = p.rewards().stream().mapToInt(GachaPresentation.Reward::tier).max().orElse(0);
            int signal = p.rewards().stream().max(Comparator.comparingInt(GachaPresentation.Reward::tier))
                    .map(GachaPresentation.Reward::color).orElse(accent);
            double hint = ease((flight - .60) / .32);
            ConvergenceCoreArt.halo(c, x, y, 110 + 90 * hint, signal, (.16 + .18 * hint) * opening * effects);
            // With no rewards one glyph is still drawn, and a count of one sits at the centre
            // because its radius is 0. Four rewards start at the top (-π/2), sit a quarter turn
            // apart and all rotate with flight.
            int count = Math.max(1, p.rewards().size());
            for (int i = 0; i < count; i++) {
                double a = i * Math.PI * 2 / count - Math.PI / 2 + flight * .6;
                double radius = count == 1 ? 0 : 72 + 24 * Math.sin(flight * Math.PI);
                double px = x + Math.cos(a) * radius * collapse, py = y + Math.sin(a) * radius * .74 * collapse;
                // Only the last glyph switches to the signal colour, and only late in flight (hint
                // above .7) when some reward has tier 4 or higher.
                int light = hint > .7 && i == count - 1 && strongest >= 4 ? signal : accent;
                signature(c, p.ritual(), px, py, 12 + 4 * opening, flight * .4 + i * .15, light, opening * effects);
                ConvergenceCoreArt.halo(c, px, py, 24, light, .45 * opening * effects);
            }
            ConvergenceCoreArt.halo(c, x, y, 45 + 150 * ease((flight - .88) / .12), signal, ease((flight - .88) / .12) * .32 * effects);
        }
    }

    /**
     * Four spiral arms of 32 segments each wind inward from radius 250 to 28 and tighten as gather
     * rises; sin(πu) tapers each arm to nothing at both ends.
     */
    private static void ribbons(GachaScene.Canvas c, double t, double gather, double flight, int color, double power) {
        for (int arm = 0; arm < 4; arm++) {
            double lastX = 0, lastY = 0;
            for (int j = 0; j <= 32; j++) {
                double u = j / 32.0;
                double a = arm * Math.PI / 2 + t * .11 + u * (2.6 + gather * 2), r = 28 + (1 - u) * (250 - 70 * gather);
                double x = 480 + Math.cos(a) * r, y = 264 + Math.sin(a) * r * .61;
                if (j > 0) ConvergenceCoreArt.stroke(c, lastX, lastY, x, y, .8, color,
                        Math.sin(Math.PI * u) * (.13 + .36 * gather) * (1 - flight) * power);
                lastX = x; lastY = y;
            }
        }
    }

    static void signature(GachaScene.Canvas c, String ritual, double x, double y, double size, double angle, int color, double opacity) {
        // The exit comes before pushTransform, so no pop is owed.
        if (opacity <= .001) return;
        c.pushTransform(x, y, Math.toDegrees(angle), 1);
        double[][] shape = switch (ritual) {
            case "weapons" -> new double[][]{{0,-1},{.20,-.16},{.52,.05},{.17,.08},{.12,.72},{0,1},{-.12,.72},{-.17,.08},{-.52,.05},{-.20,-.16}};
            case "artifacts" -> new double[][]{{0,-1},{.72,-.45},{.72,.45},{0,1},{-.72,.45},{-.72,-.45}};
            case "cosmetics" -> new double[][]{{0,-1},{.24,-.24},{1,0},{.24,.24},{0,1},{-.24,.24},{-1,0},{-.24,-.24}};
            default -> new double[][]{{0,-1},{.58,-.35},{.65,.28},{.32,.72},{0,1},{-.32,.72},{-.65,.28},{-.58,-.35}};
        };
        for (int i = 0; i < shape.length; i++) {
            double[] a = {shape[i][0] * size, shape[i][1] * size};
            // Wrapping the index joins the last vertex back to the first, which closes the
            // polygon.
            double[] next = shape[(i + 1) % shape.length];
            double[] b = {next[0] * size, next[1] * size};
            // Each edge becomes a triangle fanned from the centre, brighter at the centre than at
            // the rim, and then gets an outline stroke.
            c.triangle(0, 0, ConvergenceSummonScene.alpha(color, opacity * .22), a[0], a[1], ConvergenceSummonScene.alpha(color, opacity * .05), b[0], b[1], ConvergenceSummonScene.alpha(color, opacity * .05));
            ConvergenceCoreArt.stroke(c, a[0], a[1], b[0], b[1], .8, color, opacity);
        }
        c.popTransform();
    }

    /**
     * Draws the burst for the reward at index around (480, 260), where age is time since the
     * reveal. Tier 4 and above doubles the spokes, lengthens them and adds a bloom with seven
     * orbiting glyphs.
     */
    static void birth(GachaScene.Canvas c, GachaPresentation p, int index, double age, boolean still) {
        var r = p.rewards().get(index);
        int color = r.color();
        double power = p.intensity(), motion = still ? 0 : p.media().motionStyle().movement();
        // burst rises and falls back to 0 at age 1.25. When still, burst is 0, so spoke length is
        // zero and the guard below skips every stroke.
        double open = still ? 1 : ease(age / .9), burst = still ? 0 : Math.sin(Math.PI * clamp(age / 1.25));
        int spokes = r.tier() >= 4 ? 12 : 6;
        for (int i = 0; i < spokes; i++) {
            double a = i * Math.PI * 2 / spokes + index * .37 + age * .022 * motion;
            double start = 70 + open * 12, end = start + burst * (r.tier() >= 4 ? 125 : 65);
            if (end > start + .01) ConvergenceCoreArt.stroke(c, 480 + Math.cos(a) * start, 260 + Math.sin(a) * start,
                    480 + Math.cos(a) * end, 260 + Math.sin(a) * end, 1, color, .25 * burst * power);
        }
        if (r.tier() >= 4) {
            // A still frame keeps a faint fixed bloom; otherwise the bloom starts at .45 and eases
            // away over 1.2 time units.
            double bloom = still ? .15 : (1 - ease(age / 1.2)) * .45;
            ConvergenceCoreArt.halo(c, 480, 260, 240, color, bloom * power);
            for (int i = 0; i < 7; i++) {
                double a = i * 2.399963 + age * .04 * motion, radius = 138 + Math.sin(age * .5 * motion + i) * 12;
                signature(c, p.ritual(), 480 + Math.cos(a) * radius, 260 + Math.sin(a) * radius * .73,
                        6 + i % 3 * 2, a + age * .08 * motion, color, open * .35 * power);
            }
        }
    }
}
