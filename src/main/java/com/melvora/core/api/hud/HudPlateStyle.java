/*
 * Lists the two HUD plate looks and reads one from a model's plateStyle text in any case, passing
 * the fallback's name as the default.
 */
package com.melvora.core.api.hud;

import com.melvora.core.api.gacha.GachaPresentation;
import com.google.gson.JsonObject;

import java.util.Locale;

public enum HudPlateStyle {
    CHAMPIONS,
    ROUNDED;

    public static HudPlateStyle parse(JsonObject model, HudPlateStyle fallback) {
        try {
            return HudPlateStyle.valueOf(GachaPresentation
                    .text(model, "plateStyle", fallback.name(), 16)
                    .toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            // Any other name fails with a message listing both.
            throw new IllegalArgumentException("HUD plateStyle must be champions or rounded");
        }
    }
}
