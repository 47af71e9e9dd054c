/*
 * Supplies per-operation timing and pitch values and draws the brief highlight that follows a
 * committed artifact operation. iconSize and draw both read state.committedArtifactOperation and
 * state.committedAge, and scale their output by the model's motion style. Reduced motion falls
 * back to the base icon size or to a static outline and fill.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMotion;

/** Operation-specific artifact transition parameters. */
public final class ArtifactFeedback {
    private ArtifactFeedback() {}

    /**
     * Length of the feedback for each operation, in the same units as committedAge; unknown or
     * blank names get 0.45. draw stops once the age exceeds this.
     */
    public static double duration(String operation) {
        return switch (operation) {
            case "upgrade" -> 1.2d;
            case "reveal", "reroll" -> 1.0d;
            case "equip", "unequip" -> 0.7d;
            default -> 0.45d;
        };
    }

    /**
     * Pitch multiplier per operation; reroll, unequip and unknown names use 1.0.
     */
    public static float pitch(String operation) {
        return switch (operation) {
            case "upgrade" -> 0.85f;
            case "reveal" -> 1.2f;
            case "equip" -> 1.05f;
            default -> 1.0f;
        };
    }

    /**
     * Pulses the icon during the first 0.55 of age. sin(π·t/0.55) rises from 0 to 1 at t = 0.275
     * and falls back, adding up to 14% of base times the movement factor. With base 46 and
     * movement 1, the peak is 46 + round(6.44) = 52.
     */
    public static int iconSize(PortalState state, int base, boolean reduce) {
        if (reduce || state.model().reducedMotion() || state.committedArtifactOperation.isBlank()) {
            return base;
        }
        double t = state.committedAge;
        double travel = 0.55d;
        if (t < 0 || t > travel) return base;
        double envelope = Math.sin(Math.PI * t / travel);
        return base + (int) Math.round(base * 0.14d * envelope * state.model().motionStyle().movement());
    }

    /**
     * Flashes around a rectangle. The outline and faint fill always draw, scaled by
     * enter·leave·effects. Unless reduced, a progress line, particles and, for reveal, a diamond
     * are added.
     */
    public static void draw(GachaScene.Canvas canvas, PortalState state, int x, int y, int width, int height,
                            boolean reduce) {
        String operation = state.committedArtifactOperation;
        double time = state.committedAge;
        double duration = duration(operation);
        // Nothing is drawn for a blank operation, outside the time window, or when effects are
        // zero or below.
        if (operation.isBlank() || time < 0 || time > duration
                || state.model().motionStyle().effects() <= 0) return;
        reduce |= state.model().reducedMotion();
        double ratio = time / duration;
        // enter's argument reaches 1 at age 0.16; leave's argument is 0 at 40% of the duration and
        // 1 at its end.
        double enter = PresentationMotion.ease(time / 0.16d);
        double leave = 1d - PresentationMotion.ease((ratio - 0.4d) / 0.6d);
        double intensity = enter * leave * state.model().motionStyle().effects();
        int color = operation.equals("upgrade") ? 0xffffd477
                : operation.equals("reveal") ? 0xffd5b2ff : state.model().theme().accent();
        int outline = PortalScene.alpha(color, intensity * 0.8d);
        GachaScene.rect(canvas, x, y, width, 1, outline);
        GachaScene.rect(canvas, x, y + height - 1, width, 1, outline);
        GachaScene.rect(canvas, x, y, 1, height, outline);
        GachaScene.rect(canvas, x + width - 1, y, 1, height, outline);
        GachaScene.rect(canvas, x + 2, y + 2, width - 4, height - 4,
                PortalScene.alpha(color, intensity * 0.10d));
        if (reduce) return;
        // The bottom progress line fills over the first 0.42 of age.
        double progress = PresentationMotion.ease(Math.min(1d, time / 0.42d));
        GachaScene.rect(canvas, x + 2, y + height - 3, (width - 4) * progress,
                2, PortalScene.alpha(color, leave * 0.9d));
        double stableX = x + width * 0.5d;
        double stableY = y + height * 0.5d;
        int particleCount = operation.equals("upgrade") ? 18 : operation.equals("reveal") ? 14 : 10;
        for (int index = 0; index < particleCount; index++) {
            // Angles step by the golden angle (about 137.5°) so particles spread around the centre
            // without lining up. Each starts 0.011 later than the previous, and the divisor is
            // kept at 0.1 or more.
            double angle = index * 2.3999632297d;
            double delay = index * 0.011d;
            double local = Math.max(0d, Math.min(1d, (time - delay) / Math.max(0.1d, duration - delay)));
            double eased = PresentationMotion.ease(local);
            boolean inward = operation.equals("equip")
                    || operation.equals("upgrade") && local < 0.32d;
            double radius;
            // Upgrade particles contract for the first 32% of their life, then expand while
            // drifting upward; equip particles contract, and all others expand.
            if (operation.equals("upgrade")) {
                radius = local < 0.32d ? 1d - PresentationMotion.ease(local / 0.32d)
                        : PresentationMotion.ease((local - 0.32d) / 0.68d);
            } else radius = inward ? 1d - eased : eased;
            double particleX = stableX + Math.cos(angle) * radius * (width * 0.43d);
            double particleY = stableY + Math.sin(angle) * radius * (height * 0.42d);
            if (operation.equals("upgrade") && !inward) particleY -= eased * height * 0.15d;
            // Keeps particles inside the rectangle, with a 4 px margin at the left and top and 7
            // px at the right and bottom.
            particleX = Math.max(x + 4, Math.min(x + width - 7, particleX));
            particleY = Math.max(y + 4, Math.min(y + height - 7, particleY));
            double particleAlpha = leave * Math.sin(Math.PI * local) * state.model().motionStyle().effects();
            GachaScene.rect(canvas, Math.round(particleX), Math.round(particleY),
                    2 + (index % 3 == 0 ? 1 : 0), operation.equals("upgrade") ? 5 : 2,
                    PortalScene.alpha(color, particleAlpha));
        }
        // Reveal adds two mirrored gradient triangles forming a diamond whose half-width grows
        // from 3 to 15 between 15% and 65% of the duration.
        if (operation.equals("reveal") && ratio > 0.15d && ratio < 0.65d) {
            double reveal = PresentationMotion.ease((ratio - 0.15d) / 0.5d);
            double wing = 3 + 12 * reveal;
            canvas.triangle(stableX, stableY - wing, PortalScene.alpha(color, intensity * 0.4d),
                    stableX + wing, stableY, PortalScene.alpha(color, 0), stableX, stableY + wing,
                    PortalScene.alpha(color, intensity * 0.4d));
            canvas.triangle(stableX, stableY - wing, PortalScene.alpha(color, intensity * 0.4d),
                    stableX - wing, stableY, PortalScene.alpha(color, 0), stableX, stableY + wing,
                    PortalScene.alpha(color, intensity * 0.4d));
        }
    }
}
