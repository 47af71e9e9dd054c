/*
 * Turns a clan rank JSON payload into a Notice and draws it as one of two time-driven scenes: a
 * full-screen celebration for tier and division changes, or a compact toast for everything else.
 * ClanRankOverlay picks the scene by celebration(), passes the seconds elapsed since the notice
 * began as t, and drops the notice once t reaches duration(). Every element derives its position
 * and opacity from t through staggered easing windows, multiplied by a shared fade so the whole
 * scene fades in and out together. When reduced is set, most windows are replaced by their final
 * value, so the finished state is drawn without the build-up. Both scenes use reasonLine for their
 * subtitle.
 */
package com.melvora.core.client.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

/** Composition-only clan rank scenes drawn on the GUI canvas. */
public final class ClanRankScene {
    /** Authored size of the celebration scene. */
    public static final int WIDTH = 960;
    /**
     * Together with WIDTH this gives a 16:9 surface; the overlay scales it by the smaller of the
     * two viewport ratios, so at 1920x1080 the scale is 2 and the scene fills the screen.
     */
    public static final int HEIGHT = 540;
    /** Authored size of a toast. */
    public static final int TOAST_W = 340;
    public static final int TOAST_H = 84;

    /** Clan rank notice parsed from a JSON payload. */
    public record Notice(String kind, String clan, String tag, long delta, String reason,
                         String label, String opponent, JsonObject from, JsonObject to, JsonObject sounds) {
        /**
         * Throws if the payload is not a JSON object; ClanRankOverlay.accept catches that and
         * drops the notice.
         */
        public static Notice parse(String json) {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            return new Notice(ClanHubModel.string(o, "kind"), ClanHubModel.string(o, "clan"),
                    ClanHubModel.string(o, "tag"), ClanHubModel.number(o, "delta"),
                    ClanHubModel.string(o, "reason"), ClanHubModel.string(o, "label"),
                    ClanHubModel.string(o, "opponent"), ClanHubModel.object(o, "from"),
                    ClanHubModel.object(o, "to"), ClanHubModel.object(o, "sounds"));
        }

        public boolean celebration() {
            // Tier and division are the two kinds that get the full-screen scene; every other kind
            // becomes a toast.
            return kind.equals("tier") || kind.equals("division");
        }

        public boolean tier() {
            return kind.equals("tier");
        }

        public boolean down() {
            return kind.equals("down");
        }

        public double duration() {
            // Tier is checked first, so tier lasts 6.4 s, division 4.8 s, down 4.6 s and any other
            // kind 3.8 s.
            return tier() ? 6.4D : celebration() ? 4.8D : down() ? 4.6D : 3.8D;
        }

        /** Seconds into the scene at which the impact beat lands. */
        public double impact() {
            // The overlay also plays the impact and gain sounds from this value, so changing it
            // moves both sound and visuals.
            return tier() ? 0.95D : 0.3D;
        }
    }

    private ClanRankScene() {}

    public static void celebration(GachaScene.Canvas c, Notice n, double t,
                                    boolean reduced, ClanHubScene.Text text) {
        double d = n.duration();
        double ti = n.impact();
        // Fade-in input reaches 1 at t = 0.35 s; fade-out input drops below 1 during the last 0.6
        // s, e.g. from 5.8 s for a tier notice of 6.4 s.
        double master = ClanRankArt.easeOut(t / 0.35D) * ClanRankArt.clamp((d - t) / 0.6D);
        // Nothing is drawn once the scene is practically invisible.
        if (master <= 0.003D) return;
        JsonObject to = n.to();
        JsonObject from = n.from();
        int color = ClanRankArt.color(to);
        int old = ClanRankArt.color(from);
        // Coordinates are authored on the 960x540 surface; the overlay scales it to the viewport.
        double cx = ClanRankScene.WIDTH / 2D, cy = 230D;
        // Negative before the impact beat and positive after; it selects which of the two main
        // blocks below runs.
        double since = t - ti;

        // Dimmed backdrop over the world.
        GachaScene.rect(c, 0, 0, ClanRankScene.WIDTH, ClanRankScene.HEIGHT,
                ClanRankArt.alpha(0xFF070C14, (n.tier() ? 0.62D : 0.48D) * master));
        // Band edges start sweeping 0.05 s in and span the full 960 width after 0.55 s.
        double band = ClanRankArt.easeOut((t - 0.05D) / 0.5D);
        // Band plate whose tier-colored edges sweep out from the center.
        ChampionsPortalStyle.plate(c, 0, 120, ClanRankScene.WIDTH, 300, 0,
                ClanRankArt.alpha(0xFF0A111C, 0.50D * master));
        // Width 960 times band, starting at 480 minus 480 times band, so the line grows outward
        // from the center on both sides.
        GachaScene.rect(c, cx - 480D * band, 120D, 960D * band, 1D,
                ClanRankArt.alpha(color, 0.55D * master));
        GachaScene.rect(c, cx - 480D * band, 419D, 960D * band, 1D,
                ClanRankArt.alpha(color, 0.55D * master));

        // The charge-up phase is skipped entirely under reduced motion.
        if (since < 0D && !reduced) {
            // Fraction of the way to impact; for a tier notice at t = 0.5 this is 0.5 / 0.95,
            // about 0.53.
            double charge = ClanRankArt.clamp(t / ti);
            ClanRankArt.glow(c, cx, cy, 60D + 90D * charge,
                    UiTheme.mix(old, color, (float) charge), 0.55D * charge * master);
            for (int i = 0; i < 18; i++) {
                // Each of the 18 stars starts converging at its own hashed offset.
                double phase = ClanRankArt.clamp(charge * 1.25D - ClanRankArt.hash(i) * 0.25D);
                double angle = ClanRankArt.hash(i + 40) * Math.PI * 2D + phase * 2.2D;
                // Radius shrinks from 230 toward zero, so stars are pulled into the emblem as
                // phase rises.
                double radius = 230D * (1D - ClanRankArt.easeOut(phase));
                ClanRankArt.star(c, cx + Math.cos(angle) * radius, cy + Math.sin(angle) * radius,
                        3D + 4D * phase, ClanRankArt.alpha(UiTheme.mix(color, 0xFFFFFFFF, 0.4F), phase * master));
            }
            // For a tier change the old emblem shakes, fades and cracks before the impact.
            double shake = n.tier() ? Math.sin(t * 70D) * 2.4D * charge * charge : 0D;
            // For a tier notice the old emblem stays fully visible until 0.5225 s and fades to
            // nothing exactly at the 0.95 s impact.
            double fade = n.tier() ? 1D - ClanRankArt.clamp((t - ti * 0.55D) / (ti * 0.45D)) : 1D;
            ClanRankArt.emblem(c, ClanHubModel.string(from, "icon"), cx + shake, cy,
                    132D * (1D - 0.08D * charge), fade * master);
            if (n.tier()) for (int i = 0; i < 5; i++) {
                // Cracks only start once charge passes 0.55 and reach their full 58-unit length at
                // impact.
                double crack = ClanRankArt.clamp((charge - 0.55D) / 0.45D);
                double a = ClanRankArt.hash(i + 7) * Math.PI * 2D;
                GachaScene.line(c, cx, cy, cx + Math.cos(a) * 58D * crack,
                        cy + Math.sin(a) * 58D * crack, 1.5D, ClanRankArt.alpha(0xFFFFFFFF, crack * 0.9D * master));
            }
        }

        // Under reduced motion this block runs from the first frame with s fixed at 1.
        if (since >= 0D || reduced) {
            double s = reduced ? 1D : since;
            double grow = reduced ? 1D : ClanRankArt.easeOut(s / 0.5D);
            ClanRankArt.rays(c, cx, cy, 46D, (n.tier() ? 250D : 190D) * grow,
                    n.tier() ? 16 : 10, reduced ? 0D : t * 0.22D, color,
                    (n.tier() ? 0.34D : 0.24D) * master);
            ClanRankArt.glow(c, cx, cy, 150D, color, (0.36D + (reduced ? 0D : 0.08D * Math.sin(t * 3D))) * master);
            if (!reduced) {
                // A white wash over the first 0.35 s after impact, stronger for tier (0.5) than
                // division (0.28).
                double flash = 1D - ClanRankArt.clamp(s / 0.35D);
                if (flash > 0D) GachaScene.rect(c, 0, 0, ClanRankScene.WIDTH, ClanRankScene.HEIGHT,
                        ClanRankArt.alpha(0xFFFFFFFF,
                                CoreFlash.wash((float) (flash * (n.tier() ? 0.5D : 0.28D))) * master));
                for (int k = 0; k < 2; k++) {
                    // Two shock rings staggered by 0.12 s, each living 0.7 s while its radius
                    // grows from 50 to 442.
                    double ring = s - k * 0.12D;
                    if (ring <= 0D || ring >= 0.7D) continue;
                    ClanRankArt.ring(c, cx, cy, 50D + ring * 560D, 3 - k,
                            ClanRankArt.alpha(k == 0 ? 0xFFFFFFFF : color, (1D - ring / 0.7D) * 0.8D * master));
                }
                for (int i = 0; i < 22; i++) {
                    // Each burst star lives 0.6 s plus 0.5 times its hash, and is skipped once
                    // that lifetime is used up.
                    double life = ClanRankArt.clamp(s / (0.6D + ClanRankArt.hash(i + 90) * 0.5D));
                    if (life >= 1D) continue;
                    double a = ClanRankArt.hash(i + 3) * Math.PI * 2D;
                    double dist = 60D + 190D * ClanRankArt.easeOut(life) * (0.5D + ClanRankArt.hash(i + 11));
                    ClanRankArt.star(c, cx + Math.cos(a) * dist, cy + Math.sin(a) * dist,
                            5D * (1D - life) + 1.5D, ClanRankArt.alpha(UiTheme.mix(color, 0xFFFFFFFF, 0.5F),
                            (1D - life) * master));
                }
                for (int i = 0; i < 34; i++) {
                    double speed = 26D + 40D * ClanRankArt.hash(i + 200);
                    // Stars rise from y 418 and wrap every 300 units, so they stay within the band
                    // plate spanning 120 to 420.
                    double y = 418D - ((t * speed + ClanRankArt.hash(i + 300) * 300D) % 300D);
                    double x = cx + (ClanRankArt.hash(i + 400) - 0.5D) * 620D;
                    double tw = 0.45D + 0.55D * Math.sin(t * (2D + ClanRankArt.hash(i) * 3D) + i);
                    ClanRankArt.star(c, x, y, 1.5D + 2.5D * ClanRankArt.hash(i + 500),
                            ClanRankArt.alpha(UiTheme.mix(color, 0xFFFFFFFF, 0.35F),
                            tw * 0.8D * ClanRankArt.clamp(s / 0.4D) * master));
                }
                for (int i = 0; i < 8; i++) {
                    // Eight stars orbiting 45 degrees apart, each slightly faster than the last,
                    // on a slightly flattened ellipse.
                    double a = t * (0.8D + 0.1D * i) + i * Math.PI / 4D;
                    double r = 100D + 14D * Math.sin(t * 2D + i);
                    ClanRankArt.star(c, cx + Math.cos(a) * r, cy + Math.sin(a) * r * 0.9D,
                            3D + 2D * Math.sin(t * 5D + i), ClanRankArt.alpha(0xFFFFFFFF, 0.75D * ClanRankArt.clamp(s / 0.3D) * master));
                }
            }
            double pop = reduced ? 1D : ClanRankArt.easeOutBack(s / 0.55D);
            // During the first 0.55 s the emblem springs from 35 percent to full size, then
            // breathes by 3 percent.
            double size = (n.tier() ? 156D : 140D) * (reduced ? 1D : s < 0.55D
                    ? 0.35D + 0.65D * pop : 1D + 0.03D * Math.sin(t * 2.4D));
            // The new emblem is fully opaque 0.12 s after impact.
            ClanRankArt.emblem(c, ClanHubModel.string(to, "icon"), cx, cy, size,
                    ClanRankArt.clamp(reduced ? 1D : s / 0.12D) * master);
        }

        // Header, title, clan line and meter each start at a later offset after impact (0.12, 0.3,
        // 0.45 and 0.6 s), so they appear one after another.
        double header = reduced ? 1D : ClanRankArt.easeOut((since - 0.12D) / 0.4D);
        if (header > 0D) {
            // The header slides from y 54 down to 64 as it eases in.
            int y = (int) Math.round(54D + 10D * header);
            ChampionsPortalStyle.plate(c, (int) cx - 190, y, 380, 32, 8,
                    ClanRankArt.alpha(0xF00D1723, header * master));
            GachaScene.rect(c, cx - 182D * header, y, 364D * header, 2D,
                    ClanRankArt.alpha(color, header * master));
            c.text(text.get(n.tier() ? "championscore.rank.celebration.tier"
                            : "championscore.rank.celebration.division"),
                    cx, y + 10D, 13D, ClanRankArt.alpha(0xFFFFFFFF, header * master), true,
                    ClanRankScene.WIDTH - 600);
            String why = ClanRankScene.reasonLine(n, text);
            if (!why.isBlank()) c.text(why, cx, y + 44D, 11D,
                    ClanRankArt.alpha(0xFF8C9DAC, header * master), true, ClanRankScene.WIDTH - 440);
        }
        double title = reduced ? 1D : ClanRankArt.easeOut((since - 0.3D) / 0.45D);
        if (title > 0D) {
            String name = ClanRankArt.tierName(to, text).toUpperCase(Locale.ROOT);
            double y = 330D + 12D * (1D - title);
            // Drawn first, offset by 2 at half opacity, as a drop shadow for the title below.
            c.text(name, cx + 2D, y + 2D, 34D, ClanRankArt.alpha(0xFF000000, 0.5D * title * master),
                    true, ClanRankScene.WIDTH - 260);
            c.text(name, cx, y, 34D, ClanRankArt.alpha(color, title * master), true,
                    ClanRankScene.WIDTH - 260);
        }
        double clan = reduced ? 1D : ClanRankArt.easeOut((since - 0.45D) / 0.4D);
        if (clan > 0D) c.text("[" + n.tag() + "] " + n.clan(), cx, 374D, 13D,
                ClanRankArt.alpha(0xFFE4EDF3, clan * master), true, ClanRankScene.WIDTH - 360);

        double meter = reduced ? 1D : ClanRankArt.easeOut((since - 0.6D) / 0.5D);
        if (meter > 0D) {
            // The delta counts up from zero to its full value over 0.9 s, starting 0.6 s after
            // impact.
            long shown = Math.round(n.delta() * (reduced ? 1D
                    : ClanRankArt.easeOut((since - 0.6D) / 0.9D)));
            int y = 398;
            ChampionsPortalStyle.plate(c, (int) cx - 170, y, 340, 58, 6,
                    ClanRankArt.alpha(0xE60D1723, meter * master));
            c.text(ClanRankArt.signed(shown), cx - 150D, y + 9D, 17D,
                    ClanRankArt.alpha(n.delta() >= 0 ? 0xFF9BE3A4 : 0xFFE8857C, meter * master),
                    false, 120);
            // Right-aligned by subtracting the text width, so the label ends at x 630, level with
            // the meter's right edge.
            c.text(text.get("championscore.rank.points",
                            ClanRankArt.grouped(ClanHubModel.number(to, "points"))),
                    cx + 150D - c.textWidth(text.get("championscore.rank.points",
                    ClanRankArt.grouped(ClanHubModel.number(to, "points"))), 11D),
                    y + 13D, 11D, ClanRankArt.alpha(0xFFE4EDF3, meter * master), false, 200);
            double fill = ClanRankArt.progress(to);
            // The bar fills toward the tier progress while its eased reveal runs; under reduced
            // motion it is filled at once and -1 is passed instead of the clock.
            ClanRankArt.meter(c, cx - 150D, y + 34D, 300D, 6D,
                    fill * (reduced ? 1D : ClanRankArt.easeOut((since - 0.7D) / 0.8D)),
                    ClanRankArt.alpha(color, meter * master), reduced ? -1D : t);
            c.text(ClanRankArt.next(to, text), cx, y + 44D, 9D,
                    ClanRankArt.alpha(0xFF8C9DAC, meter * master), true, 320);
        }
    }

    static String reasonLine(Notice n, ClanHubScene.Text text) {
        String why = ClanRankArt.reason(n.reason(), n.label(), text);
        // With only an opponent the line becomes "[opponent]"; with both, the versus template
        // combines them; without an opponent the reason is returned as is.
        if (!n.opponent().isBlank()) why = why.isBlank() ? "[" + n.opponent() + "]"
                : text.get("championscore.rank.versus", why, n.opponent());
        return why;
    }

    public static void toast(GachaScene.Canvas c, Notice n, double t, boolean reduced, ClanHubScene.Text text) {
        double d = n.duration();
        // The toast eases in over 0.28 s and out over the last 0.35 s of its duration.
        double in = reduced ? 1D : ClanRankArt.easeOut(t / 0.28D);
        double out = ClanRankArt.clamp((d - t) / 0.35D);
        double a = in * out;
        if (a <= 0.003D) return;
        JsonObject to = n.to();
        JsonObject from = n.from();
        int tier = ClanRankArt.color(to);
        // A down notice counts as a loss even with a non-negative delta; losses use the red accent
        // and skip the bump and sparks.
        boolean loss = n.delta() < 0 || n.down();
        int accent = loss ? 0xFFE8857C : tier;
        // The toast slides down 10 units into place while fading in.
        double dy = reduced ? 0D : -10D * (1D - in);
        int w = ClanRankScene.TOAST_W, h = ClanRankScene.TOAST_H;
        // Popped in the finally block, so the transform stays balanced even if drawing throws.
        c.pushTransform(0D, dy, 0D, 1D);
        try {
            // Same plate drawn 2 units lower in translucent black as a shadow for the plate drawn
            // next.
            ChampionsPortalStyle.plate(c, 0, 2, w, h, 7, ClanRankArt.alpha(0x66000000, a));
            ChampionsPortalStyle.plate(c, 0, 0, w, h, 7, ClanRankArt.alpha(0xF00D1723, a));
            // Accent rails along the top and left edges.
            GachaScene.rect(c, 7D, 0D, 326D, 1D, ClanRankArt.alpha(accent, 0.55D * a));
            GachaScene.rect(c, 0D, 7D, 3D, 70D, ClanRankArt.alpha(accent, a));
            double land = reduced ? 1D : ClanRankArt.clamp((t - 0.25D) / 0.35D);
            // For gains the emblem swells to 1.14 times its size at t = 0.425 s and settles back
            // by 0.6 s.
            double bump = reduced ? 1D : 1D + 0.14D * Math.sin(Math.PI * land) * (loss ? 0 : 1);
            ClanRankArt.glow(c, 44D, 42D, 40D, tier, (0.28D + (loss ? 0D : 0.2D * Math.sin(Math.PI * land))) * a);
            ClanRankArt.emblem(c, ClanHubModel.string(to, "icon"), 44D, 42D, 54D * bump, a);
            if (!reduced && !loss) for (int i = 0; i < 6; i++) {
                // Six sparks fly out from the emblem between 0.3 s and 1.0 s.
                double life = ClanRankArt.clamp((t - 0.3D) / 0.7D);
                if (life <= 0D || life >= 1D) continue;
                double ang = ClanRankArt.hash(i + 21) * Math.PI * 2D;
                double dist = 18D + 26D * ClanRankArt.easeOut(life);
                ClanRankArt.star(c, 44D + Math.cos(ang) * dist, 42D + Math.sin(ang) * dist,
                        3.2D * (1D - life) + 0.8D, ClanRankArt.alpha(0xFFFFFFFF, (1D - life) * a));
            }

            String head = n.down() ? text.get("championscore.rank.toast.down", ClanRankArt.tierName(to, text))
                    : ClanRankArt.tierName(to, text);
            c.text(head, 80D, 12D, 13D, ClanRankArt.alpha(n.down() ? 0xFFE8857C : tier, a),
                    false, 180);
            // The delta counts up, then briefly pops in size.
            long shown = Math.round(n.delta() * (reduced ? 1D
                    : ClanRankArt.easeOut((t - 0.2D) / 0.7D)));
            String amount = ClanRankArt.signed(shown);
            // After counting up (0.2 to 0.9 s) the amount pops to 1.25 times its size at 0.875 s
            // and settles back by 1.0 s.
            double pop = reduced ? 1D
                    : 1D + 0.25D * Math.sin(Math.PI * ClanRankArt.clamp((t - 0.75D) / 0.25D));
            double size = 18D * pop;
            // Right-aligned 14 units from the edge; the y offset keeps the enlarged text centered
            // on its normal 18-unit line.
            c.text(amount, w - 14D - c.textWidth(amount, size), 8D - (size - 18D) / 2D,
                    size, ClanRankArt.alpha(loss ? 0xFFE8857C : 0xFF9BE3A4, a), false, 120);
            String why = ClanRankScene.reasonLine(n, text);
            // Falls back to the generic rank title when no reason or opponent is available.
            c.text(why.isBlank() ? text.get("championscore.rank.title") : why,
                    80D, 33D, 10D, ClanRankArt.alpha(0xFF8C9DAC, a), false, w - 96);

            // A down notice starts the bar full and drains it to the new progress; otherwise it
            // moves from the old progress to the new one between 0.3 and 1.2 s.
            double before = n.down() ? 1D : ClanRankArt.progress(from);
            double after = ClanRankArt.progress(to);
            double fill = reduced ? after : before + (after - before)
                    * ClanRankArt.easeOut((t - 0.3D) / 0.9D);
            ClanRankArt.meter(c, 80D, 54D, w - 96D, 5D, fill, ClanRankArt.alpha(accent, a),
                    reduced ? -1D : t);
            // Points total and next-tier hint share one footer line, separated by a middle dot.
            String foot = text.get("championscore.rank.points",
                    ClanRankArt.grouped(ClanHubModel.number(to, "points")))
                    + " \u00b7 " + ClanRankArt.next(to, text);
            c.text(foot, 80D, 65D, 9D, ClanRankArt.alpha(0xFF8C9DAC, a), false, w - 96);
        } finally {
            c.popTransform();
        }
    }
}
