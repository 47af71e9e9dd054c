/*
 * Maps siege phase names to a progress step, an ongoing flag, a colour, and a translation key for
 * the player's objective.
 */
package com.melvora.core.client;

import com.melvora.core.api.model.SiegeState;

import java.util.Locale;

public final class SiegePresentation {
    private SiegePresentation() {}

    /**
     * Steps run from 0 to 5; the pre-start phases share 0, and any unrecognised name falls to 5.
     */
    public static int step(String phase) {
        return switch (phase) {
            case "DECLARED", "NOTICE", "READY_CHECK" -> 0;
            case "DEPLOYMENT" -> 1;
            case "ARMING" -> 2;
            case "ACTIVE" -> 3;
            case "BREACHED" -> 4;
            default -> 5; // RECOVERY and any other phase
        };
    }

    public static boolean ongoing(String phase) {
        return switch (phase) {
            case "DECLARED", "NOTICE", "READY_CHECK", "DEPLOYMENT", "ARMING",
                 "ACTIVE", "BREACHED", "RECOVERY" -> true;
            default -> false;
        };
    }

    public static int color(String phase) {
        // Breached, other ongoing, and finished or unknown phases each get a distinct colour.
        return phase.equals("BREACHED") ? 0xFFFFB56B : ongoing(phase) ? 0xFFEB9B7D : 0xFF8C9DAC;
    }

    public static String objective(String phase, boolean attacker) {
        // Names not in SiegeState give the unavailable key, and known phases that are not ongoing
        // give the finished key.
        try {
            SiegeState.valueOf(phase);
        } catch (IllegalArgumentException ex) {
            return "screen.championscore.siege.guide.unavailable";
        }
        if (!ongoing(phase)) {
            return "screen.championscore.siege.guide.finished";
        }
        if (phase.equals("RECOVERY")) {
            return "screen.championscore.siege.guide.recovery";
        }
        // DECLARED reuses NOTICE's key, so ACTIVE for an attacker yields
        // championscore.hud.objective.active.attack.
        if (phase.equals("DECLARED")) {
            phase = "NOTICE";
        }
        return "championscore.hud.objective." + phase.toLowerCase(Locale.ROOT)
                + (attacker ? ".attack" : ".defend");
    }
}
