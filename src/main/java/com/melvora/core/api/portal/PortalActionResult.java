package com.melvora.core.api.portal;

import com.melvora.core.api.gacha.GachaPresentation;
import com.google.gson.JsonObject;

import java.util.UUID;

/** Outcome of a portal action, identified by its request id. */
public record PortalActionResult(String requestId, String outcome, String message) {
    public static PortalActionResult parse(JsonObject root) {
        // An absent actionResult yields an all-empty result rather than an error.
        if (!root.has("actionResult")) return new PortalActionResult("", "", "");
        JsonObject p = root.getAsJsonObject("actionResult");
        String id = GachaPresentation.text(p, "requestId", "", 128);
        // A missing requestId becomes the empty default and also fails this check.
        UUID.fromString(id); // Throws when the request id is not a valid UUID.
        String result = GachaPresentation.text(p, "outcome", "", 16);
        // Only "success" and "error" are accepted as outcomes.
        if (!result.equals("success") && !result.equals("error")) {
            throw new IllegalArgumentException("Invalid action outcome");
        }
        return new PortalActionResult(id, result, GachaPresentation.text(p, "message", "", 240));
    }
}
