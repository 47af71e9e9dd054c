/*
 * Renders one frame of the summon sequence from a presentation and the seconds elapsed, so every
 * fade is recomputed from time alone and nothing is kept between frames. draw picks one of three
 * phases: the ritual ceremony before any reward is active, the one-by-one reward reveal while
 * activeReward returns an index, and the results grid once summaryStart has passed, with the last
 * reward cross-fading into it. When a portal state is given, its scene is drawn underneath while
 * the new content fades in over the first 0.55 seconds. Reduced motion pins most eased values at
 * their end state.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaPlayback;
import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.PortalState;

import java.util.Comparator;
import java.util.List;

/**
 * The convergence summon ceremony renderer: ritual composition, reward reveal, batch summary.
 */
final class ConvergenceSummonScene {
    private ConvergenceSummonScene() {}

    /**
     * Routes every timing curve here through GachaPlayback's easing; callers pass raw progress
     * ratios that can fall below 0 before a step starts or rise above 1 after it ends.
     */
    static double ease(double value) {
        return GachaPlayback.ease(value);
    }

    /**
     * Clamps opacity to 0..1, scales it to 0..255 and puts the rounded value in the top byte,
     * keeping the colour's RGB; for example, 0x123456 at 0.35 rounds 89.25 to 89 (0x59) and gives
     * 0x59123456.
     */
    static int alpha(int color, double opacity) {
        return ((int) Math.round(Math.max(0.0, Math.min(1.0, opacity)) * 255.0) << 24)
            | (color & 0x00FFFFFF);
    }

    // ---- presentation (ceremony, reveal, results) -----------------------------------------

    static void draw(GachaScene.Canvas canvas, GachaPresentation presentation, double elapsed,
        boolean reducedMotion, boolean audioMuted, PortalState convergenceSource) {
        GachaTheme theme = presentation.theme();
        int accent = ConvergenceRitualArt.color(presentation.ritual());
        // Crossfade progress from the portal scene, eased from 0 at the first frame toward 1 at
        // 0.55 seconds.
        double sourceReveal = reducedMotion ? 1.0 : ease(elapsed / 0.55);
        // The portal only needs drawing while the new content is still partly transparent above
        // it.
        if (convergenceSource != null && sourceReveal < 1.0) {
            PortalScene.draw(canvas, convergenceSource, "", "", reducedMotion);
        }
        // With no source there is nothing to fade over, so the backdrop layer is fully opaque from
        // the first frame.
        GachaScene.Canvas content = new OpacityCanvas(canvas,
            convergenceSource == null ? 1.0 : sourceReveal);
        // A given source supplies its own model artwork as the backdrop in place of the theme's
        // backdrop.
        String backdrop = convergenceSource == null ? theme.backdrop() : convergenceSource.model().artwork();
        GachaScene.rect(content, 0, 0, 960, 540, 0xFF091420);
        if (!backdrop.isEmpty()) {
            content.texture(backdrop, 0, 0, 960, 540, 0x36FFFFFF);
        }
        ChampionsPortalStyle.plate(content, 0, 0, 960, 540, 14, 0xB0091420);
        ConvergenceCoreArt.halo(content, 480, 268, 235, accent, 0.08 * presentation.intensity());
        ChampionsPortalStyle.plate(content, 18, 16, 924, 61, 9,
            0xE00C1925);
        content.text(presentation.title(), 38, 32, 18, theme.text(), false, 650);
        content.text("@convergence_focus", 38, 57, 8,
            theme.mutedText(), false, 650);
        // An idle presentation never reaches the summary, whatever elapsed is.
        boolean summary = !presentation.idle()
            && elapsed >= presentation.summaryStart();
        // A negative index means no reward is being revealed at this time.
        int activeIndex = presentation.activeReward(elapsed);
        if (summary) {
            // Results fade in over summarySeconds, counted from summaryStart.
            double summaryFade = reducedMotion ? 1.0 : ease(
                (elapsed - presentation.summaryStart()) / presentation.summarySeconds());
            // Until the fade ends, the last reward is redrawn frozen at summaryStart with the
            // inverse opacity, so it dissolves while the results appear.
            if (summaryFade < 1.0) {
                reward(new OpacityCanvas(canvas, 1.0 - summaryFade), presentation,
                    presentation.rewards().size() - 1, presentation.summaryStart(), false, accent);
            }
            // Results get the time since summaryStart, so their per-card stagger begins at zero.
            results(canvas, presentation, summaryFade, elapsed - presentation.summaryStart(), reducedMotion);
        } else if (activeIndex >= 0) {
            reward(canvas, presentation, activeIndex, elapsed, reducedMotion, accent);
        } else {
            // Burst stays 0 while idle, and otherwise rises as elapsed moves past charge, over
            // flight seconds.
            double burst = presentation.idle() ? 0 : ease(
                (elapsed - presentation.charge()) / presentation.flight());
            OpacityCanvas ceremony = new OpacityCanvas(canvas, sourceReveal);
            // The slide-in focus only animates when a source portal is being faded out; otherwise
            // it starts at 1.
            double focus = reducedMotion || convergenceSource == null ? 1
                : ease(elapsed / 0.85);
            // The first two transform arguments shrink from -40 and 43 to zero as focus reaches 1.
            ceremony.pushTransform(-40 * (1.0 - focus), 43 * (1.0 - focus), 0.0, 1.0);
            // Reduced motion freezes the stage at time zero; the source's own time is passed only
            // when a source exists.
            ConvergenceRitualArt.stage(ceremony, presentation, reducedMotion ? 0.0 : elapsed,
                reducedMotion, convergenceSource == null ? 0.0 : convergenceSource.time, 1.0);
            ceremony.popTransform();
            // Label order: idle first, then the opening text once burst has begun, otherwise a
            // per-ritual path key.
            ceremony.text(presentation.idle() ? "@summon_ready"
                : (burst > 0 ? "@summon_opening" : "@summon_path_" + presentation.ritual()),
                480, 428, 18, theme.text(), true, 760);
            ceremony.text(presentation.idle() ? presentation.subtitle()
                : "@summon_count|" + presentation.rewards().size(), 480, 461, 11,
                theme.mutedText(), true, 800);
        }
        // The header label and bottom bar fade in with sourceReveal in every phase.
        OpacityCanvas controls = new OpacityCanvas(canvas, sourceReveal);
        controls.text(summary ? "@summon_complete" : (activeIndex >= 0 ? "@summon_reveal" : "@convergence_summary"),
            824, 41, 10, accent, true, 195);
        ChampionsPortalStyle.plate(controls, 18, 503, 924, 27, 6,
            0xEF0C1925);
        // The summary phase swaps the control hints for the balance.
        controls.text(summary ? presentation.balance() : presentation.controls().hints(),
            34, 512, 9, theme.mutedText(), false, 575);
        // Muted is shown if either the caller or the presentation reports muted.
        controls.text(audioMuted || presentation.muted() ? "@summon_muted" : "@summon_audio",
            799, 512, 8, theme.mutedText(), true, 260);
    }

    /**
     * Draws up to 24 small halos around a centre on golden-angle spokes, each drifting inward over
     * its lifetime and brightest midway through it.
     */
    private static void motes(GachaScene.Canvas canvas, GachaPresentation presentation, double centerX,
        double centerY, double elapsed, double burst, int color, double opacity) {
        final double GOLDEN_ANGLE = 2.399963;
        int count = Math.min(24, presentation.particles());
        for (int index = 0; index < count; index++) {
            // Offsetting each mote's phase by index times 0.618 spreads their lifetimes apart; a
            // larger burst speeds every cycle.
            double phase = (elapsed * (0.10 + 0.08 * burst) + index * 0.61803398875) % 1.0;
            double angle = index * GOLDEN_ANGLE + elapsed * 0.05;
            // Radius runs from 40 + (150 - 35 * burst) down to 40 as phase goes 0 to 1; with burst
            // 0 and phase 0.5 that is 40 + 0.5 * 150 = 115.
            double radius = 40 + (1.0 - phase) * (150 - 35 * burst);
            // sin(pi * phase) is 0 at both ends of a cycle, so each mote fades in and out instead
            // of popping.
            double alpha = Math.sin(Math.PI * phase) * 0.45 * opacity;
            ConvergenceCoreArt.halo(canvas, centerX + Math.cos(angle) * radius,
                centerY + Math.sin(angle) * radius, 2.2, color, alpha);
        }
    }

    /**
     * Draws one reward's reveal: ritual birth effect, a shrinking seal, growing rings and halo,
     * then the item, text and a row of progress pips, each on an OpacityCanvas nested under the
     * fade-out layer.
     */
    private static void reward(GachaScene.Canvas canvas, GachaPresentation presentation, int index,
        double elapsed, boolean reducedMotion, int accent) {
        GachaPresentation.Reward entry = presentation.rewards().get(index);
        GachaTheme theme = presentation.theme();
        // Two clocks: rewardElapsed drives the reveal animations from revealTime, while
        // phaseElapsed measures the reward's whole slot from rewardStart for the fade-out.
        double rewardElapsed = elapsed - presentation.revealTime(index);
        double phaseElapsed = elapsed - presentation.rewardStart(index);
        double reveal = reducedMotion ? 1.0 : ease(rewardElapsed / 0.55);
        // The last reward never fades out here because the summary cross-fade handles it; for
        // others the ratio goes from 0 to 1 as phaseElapsed goes from rewardDuration - stagger to
        // rewardDuration.
        double opacity = reducedMotion || index == presentation.rewards().size() - 1 ? 1.0
            : 1.0 - ease((phaseElapsed - presentation.rewardDuration(index) + presentation.stagger())
                / presentation.stagger());
        // Each special level widens the halo by 22 percent; level 2 gives 1.44, a radius of 170 *
        // 1.44 = 244.8.
        double special = 1.0 + presentation.specialLevel(index) * 0.22;
        OpacityCanvas effects = new OpacityCanvas(canvas, opacity);
        ConvergenceRitualArt.birth(effects, presentation, index, rewardElapsed, reducedMotion);
        // The seal starts fully visible and eases out over 0.44 seconds while the signature grows
        // from 45 to 115.
        double seal = reducedMotion ? 0
            : 1 - ease(rewardElapsed / 0.44);
        if (seal > 0) {
            OpacityCanvas ritualSeal = new OpacityCanvas(effects, seal);
            ConvergenceRitualArt.signature(ritualSeal, presentation.ritual(), 480, 260,
                45 + ease(rewardElapsed / 0.44) * 70,
                rewardElapsed * 0.5, entry.color(), 0.7);
            ConvergenceCoreArt.halo(ritualSeal, 480, 260, 120, entry.color(), 0.20 * presentation.intensity());
        }
        ConvergenceCoreArt.halo(effects, 480, 260, 170 * special, entry.color(),
            0.20 * reveal * presentation.intensity());
        effects.pushTransform(40, -47, 0.0, 1.0);
        // Three arcs start 2.094 radians apart, each delayed by 0.07 seconds; ring 2 grows from
        // radius 72 to 72 + 75 + 38 = 185, and each ring's alpha drops from 0.40 to 0.22 of the
        // reveal level as it expands.
        for (int ring = 0; ring < 3; ring++) {
            double ringProgress = reducedMotion ? 1.0
                : ease((rewardElapsed - ring * 0.07) / 0.85);
            ConvergenceCoreArt.arc(effects, 72 + ringProgress * (75 + ring * 19),
                ring * 2.094 + (reducedMotion ? 0 : elapsed * 0.065), 1.65, 1.0, entry.color(),
                (0.22 + 0.18 * (1 - ringProgress)) * reveal * presentation.intensity(), true);
        }
        effects.popTransform();
        // Tier 4 and above get the larger 138 base size, which grows from 72 to 100 percent with
        // reveal while the item rises 24 pixels into place.
        double itemSize = (entry.tier() >= 4 ? 138 : 120) * (0.72 + 0.28 * reveal);
        double itemY = 262 + (reducedMotion ? 0.0 : 24 * (1.0 - reveal));
        OpacityCanvas revealContent = new OpacityCanvas(effects, reveal);
        revealContent.text(entry.rarity(), 480, 136, 14, entry.color(), true, 700);
        // The rules beside the rarity text start growing 0.22 seconds in and extend 50 pixels
        // outward on each side.
        double ruleGrow = reducedMotion ? 1
            : ease((rewardElapsed - 0.22) / 0.7);
        ConvergenceCoreArt.stroke(revealContent, 330 - 50 * ruleGrow, 144, 365, 144, 0.7, entry.color(), 0.45);
        ConvergenceCoreArt.stroke(revealContent, 595, 144, 630 + 50 * ruleGrow, 144, 0.7, entry.color(), 0.45);
        // The special title appears only 0.58 seconds after the reveal starts, and never under
        // reduced motion.
        if (presentation.isSpecial(index) && rewardElapsed >= 0.58 && !reducedMotion) {
            revealContent.text(presentation.specialTitle(index), 480, 105, 10, entry.color(), true, 740);
        }
        if (!entry.tierIcon().isEmpty()) {
            revealContent.texture(entry.tierIcon(), 469, 165, 22, 22, 0xFFFFFFFF);
        }
        // An item takes priority; without one the icon is drawn, falling back to the tier icon
        // when the icon is empty.
        if (!entry.item().isEmpty()) {
            revealContent.item(entry.item(), 480 - itemSize / 2, itemY - itemSize / 2, itemSize);
        } else {
            revealContent.texture(entry.icon().isEmpty() ? entry.tierIcon() : entry.icon(),
                480 - itemSize / 2, itemY - itemSize / 2, itemSize, itemSize, 0xFFFFFFFF);
        }
        // Text fades in from 0.16 seconds over 0.38 seconds, after the item has begun to appear.
        double textReveal = reducedMotion ? 1 : ease(
            (rewardElapsed - 0.16) / 0.38);
        OpacityCanvas revealText = new OpacityCanvas(effects, textReveal);
        revealText.text(entry.title(), 480, 365, 24, theme.text(), true, 790);
        revealText.text("\u00D7" + entry.quantity(), 480, 403, 14, entry.color(), true, 700);
        revealText.text(entry.detail(), 480, 429, 11, theme.mutedText(), true, 760);
        // Pips are 22 pixels apart and centred on 480; with 3 rewards they start at 447, 469 and
        // 491. Rewards up to the current one take their own colour, and only the current pip is at
        // full alpha.
        for (int dot = 0; dot < presentation.rewards().size(); dot++) {
            int pipColor = dot <= index ? presentation.rewards().get(dot).color() : theme.mutedText();
            ChampionsPortalStyle.plate(effects, 480 - presentation.rewards().size() * 11 + dot * 22,
                470, 14, 3, 1, alpha(pipColor, dot == index ? 1.0 : 0.35));
        }
    }

    /**
     * Lays the rewards out as cards, one wide card for a single reward or a grid of up to five
     * columns, fading each card in on a short stagger.
     */
    private static void results(GachaScene.Canvas canvas, GachaPresentation presentation, double opacity,
        double elapsed, boolean reducedMotion) {
        GachaTheme theme = presentation.theme();
        OpacityCanvas content = new OpacityCanvas(canvas, opacity);
        content.text("@summon_complete", 480, 96, 21, theme.text(), true, 800);
        // The best reward is the one with the highest tier; orElseThrow throws when the reward
        // list is empty.
        GachaPresentation.Reward best = presentation.rewards().stream()
            .max(Comparator.comparingInt(GachaPresentation.Reward::tier)).orElseThrow();
        content.text(best.tier() >= 4 ? "@summon_best|" + best.rarity()
                : "@results|" + presentation.rewards().size(),
            480, 129, 11, best.tier() >= 4 ? best.color() : theme.mutedText(), true, 800);
        int total = presentation.rewards().size();
        // Rows round up; for 7 rewards, columns is 5, rows is 2 and cards are 164 by 144.
        int columns = Math.min(total, 5);
        int rows = (total + columns - 1) / columns;
        double cardWidth = total == 1 ? 640 : 164;
        double cardHeight = total == 1 ? 248 : (rows == 1 ? 266 : 144);
        double gap = 12;
        for (int index = 0; index < total; index++) {
            GachaPresentation.Reward entry = presentation.rewards().get(index);
            // Each card starts 0.035 seconds after the previous one and eases in over 0.44
            // seconds, sliding up 14 pixels.
            double reveal = reducedMotion ? 1 : ease(
                (elapsed - index * 0.035) / 0.44);
            OpacityCanvas card = new OpacityCanvas(content, reveal);
            // Columns are centred on 480; for 7 rewards, index 6 sits in column 1, so cardX = 480
            // + (1 - 2) * 176 - 82 = 222 and cardY before the slide is 166 + 156 = 322.
            double cardX = 480 + ((index % columns) - (columns - 1) / 2.0) * (cardWidth + gap) - cardWidth / 2;
            double cardY = (total == 1 ? 182 : 166) + ((index / columns) * (cardHeight + gap))
                + (1 - reveal) * 14;
            boolean premium = entry.tier() >= 4;
            double intensity = presentation.intensity();
            // With ambient off or reduced motion, ambient is 0 and pulse and shine hold fixed
            // per-card values instead of animating.
            double ambient = reducedMotion || !presentation.media().motionStyle().ambient()
                ? 0 : presentation.media().motionStyle().movement();
            // Adding the index makes neighbouring cards pulse out of step.
            double pulse = 0.8 + 0.2 * Math.sin(elapsed * 1.5 * ambient + index);
            if (premium) {
                ConvergenceCoreArt.halo(card, cardX + cardWidth / 2, cardY + cardHeight * 0.43,
                    Math.min(cardWidth * 0.66, 170), entry.color(), 0.13 * intensity * pulse);
            }
            ChampionsPortalStyle.panel(card, (int) cardX, (int) cardY, (int) cardWidth, (int) cardHeight,
                premium ? 0xF0152230 : 0xEF101E2B, entry.color());
            if (premium) {
                ConvergenceCoreArt.halo(card, total == 1 ? cardX + 130 : cardX + cardWidth / 2,
                    cardY + cardHeight * 0.43, Math.min(cardWidth * 0.49, cardHeight * 0.51),
                    entry.color(), 0.20 * intensity * pulse);
                ConvergenceCoreArt.stroke(card, cardX + 8, cardY + 1, cardX + cardWidth - 8, cardY + 1,
                    3.0, entry.color(), 0.22 * intensity);
                ConvergenceCoreArt.stroke(card, cardX + 8, cardY + 1, cardX + cardWidth - 8, cardY + 1,
                    0.9, entry.color(), 0.9);
                ConvergenceCoreArt.stroke(card, cardX + 1, cardY + 8, cardX + 1, cardY + cardHeight - 8,
                    0.65, entry.color(), 0.4);
                ConvergenceCoreArt.stroke(card, cardX + cardWidth - 1, cardY + 8,
                    cardX + cardWidth - 1, cardY + cardHeight - 8, 0.65, entry.color(), 0.4);
                // Shine slides a bright point along the top edge between 8 pixels from each
                // corner.
                double shine = 0.5 + 0.5 * Math.sin(elapsed * 1.1 * ambient + index * 0.8);
                ConvergenceCoreArt.halo(card, cardX + 8 + (cardWidth - 16) * shine, cardY + 1,
                    7, entry.color(), 0.50 * intensity);
                ConvergenceCoreArt.halo(card, cardX + 8 + (cardWidth - 16) * shine, cardY + 1,
                    1.6, 0xFFFFFFFF, 0.75 * intensity);
            }
            // The icon base size follows the layout, 118 for one card, 90 for a single row and 49
            // for several rows, is 12 percent larger for premium rewards and grows from 86 percent
            // during the reveal.
            double iconSize = (total == 1 ? 118 : (rows == 1 ? 90 : 49)) * (premium ? 1.12 : 1.0)
                * (reducedMotion ? 1.0 : 0.86 + 0.14 * reveal);
            double iconY = cardY + (total == 1
                ? 121
                : (rows == 1 ? 112 : 66));
            double iconX = total == 1 ? cardX + 130 : cardX + cardWidth / 2;
            if (!entry.item().isEmpty()) {
                card.item(entry.item(), iconX - iconSize / 2, iconY - iconSize / 2, iconSize);
            } else {
                card.texture(entry.icon().isEmpty() ? entry.tierIcon() : entry.icon(),
                    iconX - iconSize / 2, iconY - iconSize / 2, iconSize, iconSize, 0xFFFFFFFF);
            }
            // The single wide card puts the icon on the left at cardX + 130, with a divider and a
            // text column from cardX + 280.
            if (total == 1) {
                ConvergenceCoreArt.stroke(card, cardX + 248, cardY + 37, cardX + 248,
                    cardY + cardHeight - 37, 0.6, entry.color(), 0.25);
                card.text(entry.rarity(), cardX + 280, cardY + 46, 12, entry.color(), false, 326);
                card.text(entry.title(), cardX + 280, cardY + 78, 22, theme.text(), false, 326);
                // The wrapped detail is cut to its first three lines to fit above the quantity
                // plate.
                List<String> lines = card.lines(entry.detail(), 11, 326);
                for (int line = 0; line < Math.min(3, lines.size()); line++) {
                    card.text(lines.get(line), cardX + 280, cardY + 119 + line * 16, 11,
                        theme.mutedText(), false, 326);
                }
                ChampionsPortalStyle.plate(card, (int) cardX + 280, (int) cardY + 185, 94, 29,
                    5, alpha(entry.color(), 0.13));
                card.text("\u00D7" + entry.quantity(), cardX + 327, cardY + 193, 13, entry.color(), true, 84);
            } else {
                card.text(entry.rarity(), cardX + cardWidth / 2, cardY + 15, 10, entry.color(), true, (int) cardWidth - 24);
                card.text(entry.title(), cardX + cardWidth / 2, cardY + cardHeight - 48, 12,
                    theme.text(), true, (int) cardWidth - 22);
                card.text("\u00D7" + entry.quantity(), cardX + cardWidth / 2, cardY + cardHeight - 25, 11,
                    entry.color(), true, (int) cardWidth - 22);
            }
        }
    }
}
