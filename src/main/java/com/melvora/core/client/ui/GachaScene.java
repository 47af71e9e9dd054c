/*
 * Renders an animated summon sequence onto a fixed 960x540 virtual surface, building every shape
 * from per-vertex coloured triangles that the host supplies through Canvas. drawPlayback draws the
 * presentation at the playback's current time and then, while the playback is transitioning, lays
 * a background-coloured veil over it. draw clamps the time and decides whether motion is still. In
 * still mode it either jumps to the end or falls back to a one-reward-at-a-time view; sequential
 * presentations go to ConvergenceSummonScene; any other presentation shows a charging orb until
 * impact time and then staggered reward cards. rect, line, arc, glow, flare and diamond all reduce
 * to Canvas.triangle calls, and alpha swaps a colour's alpha channel for a clamped opacity.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaPlayback;
import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.ItemDetailLine;
import com.melvora.core.api.portal.PortalState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;

/** Draws the gacha scene on a fixed 960x540 layout; the host screen supplies the drawing primitives. */
public final class GachaScene {

    /**
     * All coordinates in this class are in this 960x540 space, so x = 480 is the horizontal
     * centre.
     */
    public static final int WIDTH = 960;
    public static final int HEIGHT = 540;

    /**
     * Only static members; the class is never instantiated.
     */
    private GachaScene() {
    }

    /**
     * triangle, text and icon are the only abstract methods, so a host must implement just these
     * three; every other member has a default that draws nothing or falls back to one of them.
     */
    public interface Canvas {
        void triangle(double x1, double y1, int color1, double x2, double y2, int color2,
                double x3, double y3, int color3);

        void text(String text, double x, double y, double size, int color, boolean centered, int maxWidth);

        void icon(String reference, double x, double y, double size);

        /** Draws an encoded item stack. Optional. */
        default void item(String encodedItem, double x, double y, double size) { }

        /** Draws a dragon figure. Optional. */
        default void dragon(double x, double y, double width, double height, double seconds) { }

        /** Draws a master entity; falls back to a centered "NPC" label. */
        default void master(String type, double x, double y, double width, double height) {
            // Uses the box width as the label's maximum width.
            text("NPC", x + width / 2.0, y + height / 2.0, 14, 0xFF92CBA8, true, (int) width);
        }

        /**
         * By default the opacity is ignored and the stack is drawn through item at full strength.
         */
        default void itemWithOpacity(String encodedItem, double x, double y, double size, double opacity) {
            item(encodedItem, x, y, size);
        }

        /** Draws text with a drop shadow (shadow is its ARGB colour). Optional; plain text by default. */
        default void shadowText(String text, double x, double y, double size, int color, int shadow, int maxWidth) {
            // The default ignores the shadow colour and draws left-aligned plain text.
            text(text, x, y, size, color, false, maxWidth);
        }

        /** Draws a connected player's head. Optional. */
        default void playerFace(String player, double x, double y, double size) { }

        /** Display name of an encoded item stack; "" when unknown. */
        default String itemName(String encodedItem) { return ""; }

        /** Tooltip lines of an encoded item stack; empty when unknown. */
        default List<ItemDetailLine> itemDetails(String encodedItem, boolean complete) { return List.of(); }

        /** Key of the local player's own stack in the slot when it matches the item; "" otherwise. */
        default String ownItem(String encodedItem, int slot) { return ""; }

        /** Draws the item's 3D look; returns 0 when nothing was drawn. Optional. */
        default int itemLook(String encodedItem, double x, double y, double width, double height, double yaw) { return 0; }

        /** Draws the local player wearing the item in the slot. Optional. */
        default void playerPreview(String encodedItem, String slot, double x, double y, double width, double height,
                double yaw) { }

        /** Draws the local player wearing the pieces. Optional. */
        default void playerPreviewOutfit(List<String> pieces, double x, double y, double width, double height,
                double yaw) { }

        /** Draws a texture resource; the tint is an ARGB multiplier. Optional. */
        default void texture(String resourcePath, double x, double y, double width, double height,
                int argb) {
        }

        /** Draws a texture loaded from a URL; by default paints the fallback texture. */
        default void remoteTexture(String url, String fallback, double x, double y, double width, double height,
                int argb) {
            // The URL is ignored by default; only the fallback resource is painted.
            texture(fallback, x, y, width, height, argb);
        }

        /** Draws an icon loaded from a URL; by default paints the fallback texture. */
        default void remoteIcon(String url, String fallback, double x, double y, double size, int argb) {
            texture(fallback, x, y, size, size, argb);
        }

        /** Resolves a value for display; returns it unchanged by default. */
        default String localized(String value) { return value; }

        /** Estimated text width; implementations with a real font override this. */
        default double textWidth(String text, double size) { return text.codePointCount(0, text.length()) * size * 0.62D; }

        /** Wraps text to the given width, breaking at the last space when possible. */
        default List<String> lines(String text, double size, int maxWidth) {
            // The result always holds at least one line per paragraph, because an empty or
            // already-fitting paragraph is added unchanged by the final add.
            ArrayList<String> result = new ArrayList<>();
            // The -1 limit keeps trailing empty paragraphs, so "a\n" gives the two lines "a" and
            // "".
            for (String paragraph : localized(text).split("\\n", -1)) {
                String rest = paragraph;
                // Example with the default width estimate, size 10 and maxWidth 40 (6.2 px per
                // code point): "hello world" is 68.2 wide, so this loop runs and splits it into
                // "hello" and "world".
                while (!rest.isEmpty() && textWidth(rest, size) > maxWidth) {
                    int cut = 0;
                    int lastSpace = -1;
                    // The loop walks one code point at a time, so surrogate pairs are never split,
                    // and it stops at the first prefix that overflows. It never stops on the first
                    // code point, which guarantees progress even when one glyph is wider than
                    // maxWidth.
                    while (cut < rest.length()) {
                        int next = rest.offsetByCodePoints(cut, 1);
                        if (textWidth(rest.substring(0, next), size) > maxWidth && cut > 0) break;
                        // Records the last space seen before the overflow point; a space at index
                        // 0 cannot be used because of the > 0 test below.
                        if (rest.charAt(cut) == ' ') lastSpace = cut;
                        cut = next;
                    }
                    // Splits at the last space when there is one, otherwise mid-word at the
                    // overflow point. In the example the loop breaks at cut 6 with lastSpace 5, so
                    // "hello" is emitted.
                    int split = lastSpace > 0 ? lastSpace : Math.max(1, cut);
                    result.add(rest.substring(0, split));
                    // Leading spaces are dropped so the next line does not start with the break
                    // space.
                    rest = rest.substring(split).stripLeading();
                }
                result.add(rest);
            }
            return result;
        }

        /**
         * The clip and transform defaults are no-ops, so a canvas without support draws unclipped
         * and untransformed.
         */
        default void pushClip(double x, double y, double width, double height) { }

        default void popClip() { }

        default void pushTransform(double tx, double ty, double rotate, double scale) { }

        default void popTransform() { }
    }

    /**
     * Public entry with no portal state; the null is passed on to ConvergenceSummonScene.
     */
    public static void drawPlayback(Canvas canvas, GachaPlayback playback, boolean reduced, boolean muted) {
        drawPlayback(canvas, playback, reduced, muted, null);
    }

    /**
     * The portal only matters for sequential presentations, where draw forwards it to
     * ConvergenceSummonScene.
     */
    static void drawPlayback(
            Canvas canvas, GachaPlayback playback, boolean reduced, boolean muted, PortalState portal) {
        draw(canvas, playback.presentation(), playback.time(), reduced, muted, portal);
        // The veil is skipped whenever motion is reduced by the caller or the presentation. Its
        // alpha is transitionOpacity clamped to 0..1 over the theme background colour, so at 1 the
        // scene is fully hidden.
        if (!reduced && !playback.presentation().reducedMotion() && playback.transitioning()) {
            rect(canvas, 0, 0, WIDTH, HEIGHT,
                    alpha(playback.presentation().theme().background(), playback.transitionOpacity()));
        }
    }

    /**
     * Public entry without portal state.
     */
    public static void draw(
            Canvas canvas, GachaPresentation presentation, double timeSeconds, boolean reduced, boolean muted) {
        draw(canvas, presentation, timeSeconds, reduced, muted, null);
    }

    private static void draw(
            Canvas canvas, GachaPresentation presentation, double timeSeconds, boolean reduced, boolean muted,
            PortalState portal) {
        // NaN or infinite times are treated as 0, and negative times are clamped to 0.
        double t = Double.isFinite(timeSeconds) ? Math.max(0, timeSeconds) : 0;
        // Motion is still when the caller asks for reduction, the presentation asks for it, or the
        // motion style has zero movement.
        boolean still = reduced || presentation.reducedMotion()
                || presentation.media().motionStyle().movement() == 0;
        // Only an active presentation is affected. If skipping is allowed, or the summary point is
        // already reached, time jumps to the full duration so the final state shows without
        // animation.
        if (still && !presentation.idle()) {
            if (presentation.controls().allowSkip() || t >= presentation.summaryStart()) t = presentation.duration();
            else if (!presentation.sequential()) {
                reducedPlayback(canvas, presentation, t, muted);
                return;
            }
        }
        // Sequential presentations are drawn entirely by ConvergenceSummonScene, and nothing else
        // from this method is painted.
        if (presentation.sequential()) {
            ConvergenceSummonScene.draw(canvas, presentation, t, still, muted, portal);
            return;
        }
        int accent = presentation.accent();
        // Near-opaque dark fill, then two soft glows: one in the accent colour at the centre and a
        // fixed blue one top-left.
        rect(canvas, 0, 0, WIDTH, HEIGHT, 0xFC090F20);
        glow(canvas, 480, 250, 360, alpha(accent, 0.09), 0);
        glow(canvas, 90, 60, 230, 0x124B69DD, 0);
        // Twelve 28 px dashes spaced 76 px apart from x = 60, so the last one spans 896 to 924,
        // drawn on both y = 102 and y = 455.
        for (int i = 0; i < 12; i++) {
            double x = 60 + i * 76D;
            line(canvas, x, 102, x + 28, 102, 1, 0x244CB9DF);
            line(canvas, x, 455, x + 28, 455, 1, 0x244CB9DF);
        }
        canvas.text(presentation.title(), 42, 24, 24, 0xFFF1F6FF, false, 870);
        canvas.text(presentation.subtitle(), 43, 57, 12, 0xFF97ADC8, false, 870);
        line(canvas, 42, 86, 918, 86, 1, 0xFF25344A);
        // A 2 px accent segment over the start of the 1 px divider.
        line(canvas, 42, 86, 126, 86, 2, accent);
        canvas.text(presentation.cost(), 42, 470, 13, 0xFFE3EDFC, false, 430);
        canvas.text(presentation.balance(), 42, 490, 11, 0xFF9DB3CC, false, 430);
        canvas.text(presentation.pity(), 690, 470, 12, accent, true, 420);
        canvas.text(presentation.odds(), 480, 515, 10, 0xFF8198B4, true, 870);
        // Joins the sound state (the caller's mute or the presentation's) and the motion state
        // with separators. The skip hint is appended only for an active presentation that both
        // shows hints and allows skipping.
        canvas.text((muted || presentation.muted()
                        ? I18n.m_118938_("championscore.gacha.hint.sound_off")
                        : I18n.m_118938_("championscore.gacha.hint.sound_on"))
                + "  ·  " + (still ? I18n.m_118938_("championscore.gacha.hint.motion_reduced")
                        : I18n.m_118938_("championscore.gacha.hint.motion_full"))
                + (!presentation.idle() && presentation.controls().showHints()
                        && presentation.controls().allowSkip()
                        ? "  ·  " + I18n.m_118938_("championscore.gacha.hint.skip") : ""), 690, 492, 10, 0xFF9DB3CC, true, 420);
        // Once impact time is reached the orb phase is no longer drawn; reward cards replace it.
        boolean reveal = !presentation.idle() && t >= presentation.impactTime();
        if (reveal) {
            drawRewards(canvas, presentation, t, still);
            return;
        }
        // Charge progress is t / charge clamped to 0..1, and flight progress starts only after the
        // charge ends. Example: charge 1.0, flight 0.5, t 1.25 gives charge 1 and flight 0.5. When
        // idle both stay 0 and the orb rests at (480, 256).
        double charge = presentation.idle() ? 0 : clamp(t / presentation.charge());
        double flight = presentation.idle() ? 0 : clamp((t - presentation.charge()) / presentation.flight());
        double ease = GachaPlayback.ease(charge);
        // As charge eases, the orb drifts from (480, 256) to (380, 280).
        double x = 480 - 100 * ease, y = 256 + 24 * ease;
        // Flight pulls the orb back along a cubic curve, returning it to the start at flight 1.
        // Example: ease 1 and flight 0.5 give x = 380 + 100 * 0.125 = 392.5 and y = 280 - 3 = 277.
        if (flight > 0) {
            x += 100 * Math.pow(flight, 3.0);
            y -= 24 * Math.pow(flight, 3.0);
        }
        // Zero spin in still mode keeps the rings and ticks fixed.
        double spin = still ? 0 : t * 0.22 + charge * 0.9;
        // The ring radius shrinks from 89 to 65 as the charge eases.
        double radius = 89 - 24 * ease;
        // A ±2.5 % breathing pulse at 2.3 rad/s, disabled when still.
        double pulse = still ? 1 : 1 + 0.025 * Math.sin(t * 2.3);
        glow(canvas, x, y, radius * 2.25, alpha(accent, 0.16 * presentation.intensity()), 0);
        // Three rings at radius, +18 and +36. Even rings turn with the spin and the odd ring turns
        // backwards at 0.7x; their arc lengths are 1.3π, 1.1π and 0.9π and their alphas 0.55, 0.41
        // and 0.27. Only the first ring is 2 px wide.
        for (int i = 0; i < 3; i++) {
            arc(canvas, x, y, radius + i * 18,
                    spin * (i % 2 == 0 ? 1 : -0.7) + i * 1.9,
                    Math.PI * (1.3 - i * 0.2), i == 0 ? 2 : 1,
                    alpha(accent, 0.55 - i * 0.14));
        }
        // Twelve ticks every π/6, each 7 px long, placed 55 px outside the ring radius and
        // rotating slowly with the spin.
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * i / 6.0 + spin * 0.18;
            double inner = radius + 55, outer = inner + 7;
            line(canvas, x + Math.cos(angle) * inner, y + Math.sin(angle) * inner,
                    x + Math.cos(angle) * outer, y + Math.sin(angle) * outer, 2, alpha(accent, 0.35));
        }
        // Still mode caps the particle count at 12.
        int count = still ? Math.min(12, presentation.particles()) : presentation.particles();
        for (int i = 0; i < count; i++) {
            // A golden-angle step (about 2.39996 rad) spreads the particles around the orb without
            // lining them up.
            double baseAngle = i * 2.3999632297;
            // When still, each particle's phase is fixed by its hash. Otherwise it advances at a
            // per-particle rate of 0.13 to 0.30 cycles per second, offset by hash(i).
            double phase = still ? hash(i) : fract(t * (0.13 + hash(i + 4) * 0.17) + hash(i));
            // As the phase goes from 0 to 1, the particle moves inward from 170–245 px to 20 px.
            // The y offset is squashed by 0.63 for an elliptical swarm, and sin(phase·π) fades
            // each particle in and out.
            double r = (1 - phase) * (150 + hash(i + 7) * 75) + 20;
            double px = x + Math.cos(baseAngle) * r, py = y + Math.sin(baseAngle) * r * 0.63;
            double tail = 4 + ease * 15;
            line(canvas, px, py, px + Math.cos(baseAngle) * tail, py + Math.sin(baseAngle) * tail * 0.63,
                    1, alpha(accent, Math.sin(phase * Math.PI) * 0.6 * presentation.intensity()));
        }
        // The trail extends down-left behind the orb and grows with flight: a wide faint band plus
        // a thin bright core.
        if (flight > 0 && !still) {
            double trail = 160 * flight;
            line(canvas, x - trail, y + trail * 0.20, x, y, 14 * flight, alpha(accent, 0.12));
            line(canvas, x - trail * 0.70, y + trail * 0.14, x, y, 3, alpha(accent, 0.70));
        }
        // The core radius grows from 30 to 42 with the charge and is scaled by the pulse; three
        // glows are stacked from wide and faint to small and white.
        double orb = (30 + ease * 12) * pulse;
        glow(canvas, x, y, orb * 2.8, alpha(accent, 0.38), 0);
        glow(canvas, x, y, orb * 1.8, alpha(accent, 0.70), 0);
        glow(canvas, x, y, orb, 0xFFF4FEFF, alpha(accent, 0.15));
        flare(canvas, x, y, 85 + ease * 65, 5 + ease * 5, alpha(accent, 0.38));
        // The thin white flare appears only for an active presentation and brightens with the
        // charge.
        if (!presentation.idle()) flare(canvas, x, y, 45 + ease * 65, 1.5, alpha(0xFFF8FEFF, ease * 0.85));
        diamond(canvas, x, y, 10, 0xFFF7FDFF, 0xFF79DFFF);
        // Chooses the idle label, the flight label or the charging label, in that order of
        // priority.
        canvas.text(presentation.idle() ? "PRONTO PARA CONVERGIR"
                : flight > 0 ? "LIBERANDO ENERGIA" : "CONCENTRANDO ENERGIA", 480, 407, 13, 0xFFC4D9EE, true, 700);
        // A 260 px progress bar that fills as t / impactTime goes from 0 to 1.
        if (!presentation.idle()) {
            rect(canvas, 350, 435, 260, 2, 0xFF203047);
            rect(canvas, 350, 435, 260 * clamp(t / presentation.impactTime()), 2, accent);
        }
    }

    /**
     * The still fallback for non-sequential presentations that cannot skip yet: a dimmed theme
     * backdrop with the single reward that activeReward reports for this time.
     */
    private static void reducedPlayback(Canvas canvas, GachaPresentation presentation, double t, boolean muted) {
        GachaTheme theme = presentation.theme();
        background(canvas, theme, 0);
        rect(canvas, 0, 0, WIDTH, HEIGHT, alpha(theme.background(), 0.65));
        canvas.text(presentation.title(), 480, 34, 23, theme.text(), true, 870);
        int index = presentation.activeReward(t);
        // A negative index means no reward is active yet, so the waiting text is shown.
        if (index < 0) {
            canvas.text("PREPARANDO REVELAÇÃO", 480, 236, 20, theme.text(), true, 840);
            canvas.text("Movimento reduzido · sequência em andamento", 480, 281, 12,
                    theme.mutedText(), true, 840);
        } else {
            GachaPresentation.Reward reward = presentation.rewards().get(index);
            canvas.text(reward.rarity(), 480, 132, 18, reward.color(), true, 800);
            // Draws the item stack when one is encoded; otherwise it draws a texture from the
            // reward icon, or from the tier icon when the icon is empty.
            if (!reward.item().isEmpty()) canvas.item(reward.item(), 410, 174, 140);
            else canvas.texture(reward.icon().isEmpty() ? reward.tierIcon() : reward.icon(),
                    410, 174, 140, 140, 0xFFFFFFFF);
            canvas.text(reward.title(), 480, 346, 26, theme.text(), true, 780);
            // Only the detail passes through localized here; the quantity is prefixed with ×.
            canvas.text("×" + reward.quantity() + " · " + canvas.localized(reward.detail()), 480, 386, 12,
                    theme.mutedText(), true, 760);
            // A 1-based position, for example "2 / 5".
            canvas.text((index + 1) + " / " + presentation.rewards().size(),
                    480, 440, 14, theme.text(), true, 500);
        }
        // A 39 px footer band at the bottom edge (501 + 39 = 540).
        rect(canvas, 0, 501, WIDTH, 39, alpha(theme.background(), 0.90));
        canvas.text(presentation.controls().hints(), 24, 514, 11, theme.mutedText(), false, 560);
        // The motion hint here is always the reduced one.
        canvas.text((muted || presentation.muted()
                        ? I18n.m_118938_("championscore.gacha.hint.sound_off")
                        : I18n.m_118938_("championscore.gacha.hint.sound_on"))
                + " · " + I18n.m_118938_("championscore.gacha.hint.motion_reduced"), 690, 514, 10,
                theme.mutedText(), true, 460);
    }

    private static void drawRewards(Canvas canvas, GachaPresentation presentation, double t, boolean reduced) {
        int count = presentation.rewards().size();
        // Seconds since impact; it drives both the shockwave and each card's stagger.
        double impactAge = t - presentation.impactTime();
        // Shockwave progress over min(0.85, reveal) seconds. Example: with reveal 2, at age 0.425
        // shock is 0.5.
        double shock = clamp(impactAge / Math.min(0.85, presentation.reveal()));
        // get(0) requires at least one reward; the first reward's colour tints the whole
        // shockwave.
        int best = presentation.rewards().get(0).color();
        if (!reduced && shock < 1.0) {
            double reverse = 1.0 - shock;
            // The ring front eases out cubically from 35 to 305 px. Example: shock 0.5 gives 35 +
            // 270 * 0.875 = 271.25.
            double front = 35 + 270 * (1.0 - Math.pow(1.0 - shock, 3.0));
            arc(canvas, 480, 254, front, 0, Math.PI * 2, 2.5,
                    alpha(best, reverse * 0.65 * presentation.intensity()));
            glow(canvas, 480, 254, 210, alpha(best, reverse * 0.18 * presentation.intensity()), 0);
            flare(canvas, 480, 254, 370 * (0.80 + 0.20 * shock), 12 * reverse,
                    alpha(best, reverse * 0.65 * presentation.intensity()));
            flare(canvas, 480, 254, 250, 2, alpha(0xFFFFFFFF, reverse * 0.60 * presentation.intensity()));
            // Eighteen golden-angle streaks that move outward as they shorten, with y squashed by
            // 0.8.
            for (int i = 0; i < 18; i++) {
                double angle = i * 2.39996;
                double start = 40 + shock * 100;
                double end = start + 100 * reverse;
                line(canvas, 480 + Math.cos(angle) * start, 254 + Math.sin(angle) * start * 0.8,
                        480 + Math.cos(angle) * end, 254 + Math.sin(angle) * end * 0.8,
                        1.5, alpha(best, reverse * 0.48 * presentation.intensity()));
            }
        }
        for (int i = 0; i < count; i++) {
            GachaPresentation.Reward reward = presentation.rewards().get(i);
            // Card i starts i * stagger seconds after impact and is skipped entirely until then.
            double age = impactAge - i * presentation.stagger();
            if (age < 0) continue;
            double raw = age / presentation.reveal();
            double opacity = GachaPlayback.ease(raw);
            // Arrival is a cubic ease-out over 0.55 s; it drives the 20 px slide-up and the icon's
            // growth.
            double arrival = 1.0 - Math.pow(1.0 - clamp(age / 0.55), 3.0);
            // A grid of at most 5 columns with rows = ceil(count / columns). A single card is
            // 350x290 at (480, 261). Example: 7 rewards give 5 columns, 2 rows and 170x155 cards,
            // so card 6 lands at x = 480 - 176 = 304 and y = 265 + 82.5 = 347.5.
            int columns = count <= 5 ? count : 5;
            int rows = (count + columns - 1) / columns;
            double cardWidth = count == 1 ? 350 : Math.min(170, 850.0 / columns);
            double cardHeight = count == 1 ? 290 : rows == 1 ? 220 : 155;
            double x = 480 + (i % columns - (columns - 1) / 2.0) * (cardWidth + 6);
            double y = count == 1 ? 261 : 265 + (i / columns - (rows - 1) / 2.0) * (cardHeight + 10);
            if (!reduced) y += 20 * (1 - arrival);
            int accent = reward.color();
            glow(canvas, x, y - 12, Math.min(cardWidth, cardHeight) * 0.72,
                    alpha(accent, (0.14 + reward.emphasis() * 0.10) * opacity * presentation.intensity()), 0);
            rect(canvas, x - cardWidth / 2, y - cardHeight / 2, cardWidth, cardHeight,
                    alpha(0xFF102138, 0.68 * opacity));
            line(canvas, x - cardWidth / 2, y - cardHeight / 2, x + cardWidth / 2, y - cardHeight / 2,
                    2, alpha(accent, opacity));
            line(canvas, x - cardWidth / 2, y + cardHeight / 2, x + cardWidth / 2, y + cardHeight / 2,
                    1, alpha(accent, 0.35 * opacity));
            // The icon is 92 px for a single card, 54 px in a single row and 42 px in multi-row
            // grids, and sits slightly above the card centre.
            double icon = count == 1 ? 92 : rows == 1 ? 54 : 42;
            double iconY = y - (count == 1 ? 23 : 12);
            glow(canvas, x, iconY, icon * 1.1, alpha(accent, 0.23 * opacity * presentation.intensity()), 0);
            if (count == 1) {
                // Spin stops growing once t passes the duration, so the arcs freeze in the final
                // state.
                double spin = reduced ? 0 : Math.min(t, presentation.duration()) * 0.14;
                arc(canvas, x, iconY, icon * 0.85, spin, Math.PI * 1.45, 1, alpha(accent, opacity * 0.30));
                arc(canvas, x, iconY, icon * 0.92, -spin + Math.PI, Math.PI * 0.90, 1, alpha(accent, opacity * 0.16));
            }
            // A flash during each card's first 0.5 s, peaking at 0.25 s through sin(age / 0.5 ·
            // π).
            if (!reduced && age < 0.50) {
                double flash = Math.sin(clamp(age / 0.50) * Math.PI);
                flare(canvas, x, iconY, cardWidth * 0.48, 5, alpha(accent, flash * 0.55 * presentation.intensity()));
                glow(canvas, x, iconY, icon * 0.70, alpha(0xFFF5FDFF, flash * 0.40 * presentation.intensity()), 0);
            }
            // Up to 24 particles burst outward over min(1.4, reveal) seconds. They travel from 25
            // px with a quadratic ease-out and fade linearly.
            double burstDuration = Math.min(1.40, presentation.reveal());
            if (!reduced && age < burstDuration) {
                for (int particle = 0; particle < Math.min(24, presentation.particles()); particle++) {
                    double angle = particle * 2.399963;
                    double distance = 25 + Math.min(cardWidth, cardHeight) * 0.42
                            * (1 - Math.pow(1 - clamp(age / burstDuration), 2));
                    double px = x + Math.cos(angle) * distance, py = iconY + Math.sin(angle) * distance;
                    line(canvas, px, py, px + Math.cos(angle) * 5, py + Math.sin(angle) * 5,
                            1, alpha(accent, (1 - clamp(age / burstDuration)) * presentation.intensity()));
                }
            }
            // Text and icon are skipped while the card is nearly transparent.
            if (opacity > 0.02) {
                canvas.text(reward.rarity(), x, y - cardHeight / 2 + 14, count == 1 ? 13 : 10,
                        alpha(accent, opacity), true, (int) cardWidth - 16);
                // The icon grows from 85 % to 100 % of its size as the card arrives.
                double size = icon * (0.85 + 0.15 * arrival);
                // Prefers the item stack. With no item, an empty icon falls back to the tier
                // texture at card opacity; otherwise the icon is drawn through canvas.icon.
                if (!reward.item().isEmpty())
                    canvas.item(reward.item(), x - size / 2, iconY - size / 2, size);
                else if (reward.icon().isEmpty())
                    canvas.texture(reward.tierIcon(), x - size / 2, iconY - size / 2, size, size,
                            alpha(0xFFFFFFFF, opacity));
                else canvas.icon(reward.icon(), x - size / 2, iconY - size / 2, size);
                canvas.text(reward.title(), x, y + cardHeight / 2 - (count == 1 ? 67 : 42),
                        count == 1 ? 20 : 12, alpha(0xFFF4F8FF, opacity), true, (int) cardWidth - 14);
                canvas.text("×" + reward.quantity(), x, y + cardHeight / 2 - (count == 1 ? 39 : 25), 12,
                        alpha(accent, opacity), true, (int) cardWidth - 12);
                // The detail line is shown only on a single card.
                if (count == 1) canvas.text(reward.detail(), x, y + cardHeight / 2 - 18, 10, alpha(0xFF9FB4CE, opacity), true, (int) cardWidth - 16);
            }
        }
    }

    public static void background(Canvas canvas, GachaTheme theme, double timeSeconds) {
        rect(canvas, 0, 0, WIDTH, HEIGHT, theme.background());
        // The backdrop texture is tinted white, with backdropOpacity as its alpha.
        if (!theme.backdrop().isEmpty()) {
            canvas.texture(theme.backdrop(), 0, 0, WIDTH, HEIGHT,
                    alpha(0xFFFFFFFF, theme.backdropOpacity()));
        }
    }

    public static void rect(Canvas canvas, double x, double y, double width, double height, int color) {
        // Two triangles split along the diagonal from (x, y) to (x + width, y + height).
        canvas.triangle(x, y, color, x + width, y, color, x + width, y + height, color);
        canvas.triangle(x, y, color, x + width, y + height, color, x, y + height, color);
    }

    private static void flare(Canvas canvas, double x, double y, double radius, double length, int color) {
        // The same RGB with zero alpha, so each arm fades from the full colour at the centre to
        // transparent at its tip.
        int clear = color & 0x00FFFFFF;
        // Four triangles form a four-pointed star: horizontal arms reach radius and vertical arms
        // reach length.
        canvas.triangle(x, y - length, clear, x + radius, y, clear, x, y, color);
        canvas.triangle(x + radius, y, clear, x, y + length, clear, x, y, color);
        canvas.triangle(x, y + length, clear, x - radius, y, clear, x, y, color);
        canvas.triangle(x - radius, y, clear, x, y - length, clear, x, y, color);
    }

    private static void diamond(Canvas canvas, double x, double y, double radius, int light, int shadow) {
        // The right half shades from light at the top to shadow. The left half keeps the light
        // colour on its outer vertex, and a light line traces the upper-left edge. Its half-width
        // is 0.65 of the radius.
        canvas.triangle(x, y - radius, light, x + radius * 0.65, y, shadow, x, y + radius, shadow);
        canvas.triangle(x, y - radius, light, x, y + radius, shadow, x - radius * 0.65, y, light);
        line(canvas, x, y - radius, x - radius * 0.65, y, 1, light);
    }

    private static void glow(Canvas canvas, double x, double y, double radius, int center, int edge) {
        // Draws the disc as 64 slices. The inner 48 % fades from the centre colour to middle; the
        // outer ring fades from middle to edge using two triangles per slice.
        for (int i = 0; i < 64; i++) {
            double a1 = i * Math.PI / 32, a2 = (i + 1) * Math.PI / 32;
            double c1 = Math.cos(a1), s1 = Math.sin(a1), c2 = Math.cos(a2), s2 = Math.sin(a2);
            // Middle keeps 18 % of the centre's alpha. Example: a centre alpha of 0xFF gives
            // round(0.18 * 255) = 46.
            int middle = alpha(center, (center >>> 24) / 255.0 * 0.18);
            canvas.triangle(x, y, center, x + c1 * radius * 0.48, y + s1 * radius * 0.48, middle,
                    x + c2 * radius * 0.48, y + s2 * radius * 0.48, middle);
            canvas.triangle(x + c1 * radius * 0.48, y + s1 * radius * 0.48, middle, x + c1 * radius, y + s1 * radius, edge,
                    x + c2 * radius, y + s2 * radius, edge);
            canvas.triangle(x + c1 * radius * 0.48, y + s1 * radius * 0.48, middle, x + c2 * radius, y + s2 * radius, edge,
                    x + c2 * radius * 0.48, y + s2 * radius * 0.48, middle);
        }
    }

    private static void arc(Canvas canvas, double x, double y, double radius, double start, double length,
            double width, int color) {
        // A fixed 64 straight segments whatever the arc length; length is in radians from start
        // and may be negative.
        int segments = 64;
        for (int i = 0; i < segments; i++) {
            double a0 = start + length * i / segments, a1 = start + length * (i + 1) / segments;
            line(canvas, x + Math.cos(a0) * radius, y + Math.sin(a0) * radius,
                    x + Math.cos(a1) * radius, y + Math.sin(a1) * radius, width, color);
        }
    }

    /** True when the triangle's signed area, taken in the given vertex order, is non-positive. */
    public static boolean guiFrontFaceAsGiven(double x1, double y1, double x2, double y2, double x3, double y3) {
        // Two-dimensional cross product of the edges from vertex 1. Example: (0,0), (1,0), (0,1)
        // gives 0 * 0 - 1 * 1 = -1, so the result is true; collinear points give 0 and also return
        // true.
        return (x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1) <= 0.0;
    }

    static void line(Canvas canvas, double x1, double y1, double x2, double y2, double width, int color) {
        double dx = x2 - x1, dy = y2 - y1, length = Math.hypot(dx, dy);
        // Near-zero segments are dropped before dividing by their length to get the normal.
        if (length < 0.0001) return;
        // A perpendicular offset of half the width. Example: (0,0) to (10,0) with width 2 gives nx
        // = 0 and ny = 1, so the quad spans y -1 to 1.
        double nx = -dy / length * width * 0.5, ny = dx / length * width * 0.5;
        canvas.triangle(x1 + nx, y1 + ny, color, x2 + nx, y2 + ny, color, x2 - nx, y2 - ny, color);
        canvas.triangle(x1 + nx, y1 + ny, color, x2 - nx, y2 - ny, color, x1 - nx, y1 - ny, color);
    }

    /**
     * A deterministic pseudo-random value in [0, 1) per integer, so particle layouts stay the same
     * from frame to frame.
     */
    private static double hash(int value) { return fract(Math.sin(value * 127.1 + 311.7) * 43758.5453); }

    /**
     * The fractional part, also for negatives: -0.25 gives 0.75.
     */
    private static double fract(double value) { return value - Math.floor(value); }

    /**
     * Limits a value to the range 0 to 1.
     */
    private static double clamp(double value) { return Math.max(0, Math.min(1, value)); }

    private static int alpha(int color, double opacity) {
        // Replaces the alpha channel with the clamped opacity. Example: alpha(0xFF112233, 0.5)
        // rounds 127.5 to 128 and gives 0x80112233.
        int a = (int) Math.round(clamp(opacity) * 255);
        return (a << 24) | (color & 0x00FFFFFF);
    }
}
