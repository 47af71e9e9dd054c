/*
 * Reads the pass block of a portal payload into a record and computes the fill ratio of the XP
 * bar. Reward reads one entry's level, claim state and premium flag. When the pass block is
 * missing, XP and target fall back to 0 and 1000.
 */
package com.melvora.core.api.portal;

import com.melvora.core.api.gacha.GachaPresentation;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

/** XP progress and reward state for the Champions Pass panels. */
public record PassProgress(int level, BigDecimal xp, BigDecimal target, String season, String remaining,
                           boolean owned, boolean sequential) {
    public static PassProgress parse(JsonObject p) {
        JsonObject j = p.has("pass") ? p.getAsJsonObject("pass") : new JsonObject();
        BigDecimal xp = PortalModel.decimal(PortalModel.textNumber(j, "xp", "0"));
        BigDecimal target = PortalModel.decimal(PortalModel.textNumber(j, "xpTarget", "1000"));
        // A zero or negative target is rejected, which also keeps ratio from dividing by zero.
        if (target.signum() <= 0) throw new IllegalArgumentException("Positive XP target required");
        return new PassProgress(GachaPresentation.integer(j, "level", 0, 0, 1_000_000), xp, target,
                GachaPresentation.text(j, "season", "", 100), GachaPresentation.text(j, "remaining", "", 100),
                GachaPresentation.bool(j, "owned", false), GachaPresentation.bool(j, "sequential", false));
    }

    public double ratio() {
        // Divides to eight decimal places and caps the result at 1, so 650 of 1000 gives 0.65 and
        // 1500 of 1000 gives 1.0.
        return xp.divide(target, 8, RoundingMode.HALF_UP).min(BigDecimal.ONE).doubleValue();
    }

    public record Reward(int level, String state, boolean premium) {
        public static Reward parse(JsonObject p) {
            String state = GachaPresentation.text(p, "claimState", "locked", 16);
            // Any state other than these three is rejected.
            if (!Set.of("locked", "available", "claimed").contains(state)) {
                throw new IllegalArgumentException("Invalid claimState");
            }
            return new Reward(GachaPresentation.integer(p, "passLevel", 1, 1, 1_000_000), state,
                    GachaPresentation.bool(p, "premium", false));
        }
    }
}
