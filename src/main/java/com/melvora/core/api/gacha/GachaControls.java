/*
 * Reads playback flags from an optional JSON object, each defaulting to true, plus
 * transitionSeconds (0.36, range 0 to 1), and builds the key-hint line.
 */
package com.melvora.core.api.gacha;

import com.google.gson.JsonObject;

public record GachaControls(boolean allowSkip, boolean allowNext, boolean clickToAdvance, boolean showHints, double transitionSeconds) {
    public static GachaControls parse(JsonObject p) { if (p == null) p = new JsonObject(); return new GachaControls(GachaPresentation.bool(p, "allowSkip", true), GachaPresentation.bool(p, "allowNext", true), GachaPresentation.bool(p, "clickToAdvance", true), GachaPresentation.bool(p, "showHints", true), GachaPresentation.number(p, "transitionSeconds", .36, 0, 1)); }
    public String hints() { if (!showHints) return "";
        // With all flags on, the result is ENTER / CLIQUE: próxima · ESPAÇO: ver todas; the
        // separator appears only when both parts do.
        return (allowNext ? "ENTER" + (clickToAdvance ? " / CLIQUE" : "") + ": próxima" : "") + (allowNext && allowSkip ? " · " : "") + (allowSkip ? "ESPAÇO: ver todas" : ""); }
}
