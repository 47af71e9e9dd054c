/*
 * Builds and manages a script-driven resource HUD: document turns a script's JSON model into a
 * version-2 declarative UI document with default top-centre placement, show and hide drive one
 * player's HUD instance through ChampionsHudApi, and compact formats decimal strings with unit
 * suffixes. show and hide must run on the server thread and report their outcome as a status name
 * string. show calls document before touching any HUD state, so a bad model ends as INVALID. Both
 * show and hide leave an instance that belongs to another definition alone and report CONFLICT.
 */
package com.melvora.core.api;

import com.melvora.core.api.hud.HudInstanceHandle;
import com.melvora.core.api.hud.ResourceCompassModel;
import com.melvora.core.api.ui.DeclarativeUiDocument;
import com.melvora.core.api.ui.DeclarativeUiRegistry;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.ui.UiSessionManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.UUID;

import net.minecraft.ResourceLocationException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Resource compass HUD operations for scripts. */
public final class ChampionsResourceCompassApi {
    /**
     * Definition id shared by every compass instance; show registers it on first use, and show and
     * hide compare instances against it to spot ones owned by another HUD.
     */
    private static final ResourceLocation DEFINITION =
            new ResourceLocation("championscore", "resource_compass");

    private ChampionsResourceCompassApi() {
    }

    /**
     * Null input or input over 8,192 characters, text that is not a JSON object, and models
     * rejected by ResourceCompassModel.parse all surface as IllegalArgumentException, which show
     * maps to INVALID.
     */
    public static String document(String javaScriptObjectJson) {
        if (javaScriptObjectJson == null || javaScriptObjectJson.length() > 8_192) {
            throw new IllegalArgumentException("Resource model exceeds 8 KiB");
        }
        JsonObject model;
        try {
            model = JsonParser.parseString(javaScriptObjectJson).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException malformed) {
            throw new IllegalArgumentException("Resource model must be a JSON object", malformed);
        }
        ResourceCompassModel validated = ResourceCompassModel.parse(model);
        // Default placement takes width and height from the validated model; keys in the model's
        // own placement object are copied in afterwards and override these, e.g. a script
        // placement of {"priority": 60} replaces 45.
        JsonObject placement = new JsonObject();
        placement.addProperty("anchor", "TOP_CENTER");
        placement.addProperty("offsetY", 8);
        placement.addProperty("width", validated.width());
        placement.addProperty("height", validated.height());
        placement.addProperty("stackGroup", "resources");
        placement.addProperty("collision", "MOVE");
        placement.addProperty("priority", 45);
        if (model.has("placement")) {
            model.getAsJsonObject("placement").entrySet()
                    .forEach(entry -> placement.add(entry.getKey(), entry.getValue()));
        }
        JsonObject root = new JsonObject();
        root.addProperty("type", "resource_compass");
        root.addProperty("id", "resources");
        root.add("model", model);
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("version", 2);
        wrapper.add("placement", placement);
        wrapper.add("root", root);
        // Round-trips the assembled wrapper through DeclarativeUiDocument.parse with no extra
        // allowances, and returns that parsed JSON, which is the exact text show compares and
        // sends.
        DeclarativeUiDocument parsed = DeclarativeUiDocument.parse(wrapper.toString(), java.util.Set.of());
        parsed.placement();
        return parsed.json();
    }

    /**
     * Order of checks: NOT_FOUND if the player is offline, CONFLICT if the instance holds another
     * definition, UNCHANGED if the rendered JSON equals the current document, otherwise a new
     * instance is shown or the existing one updated.
     */
    public static String show(String playerUuid, String instanceId, String javaScriptObjectJson) {
        ChampionsCoreServer.requireServerThreadStatic();
        try {
        UUID player = UUID.fromString(playerUuid);
        ResourceLocation instance = new ResourceLocation(instanceId);
        ChampionsCoreServer core = ChampionsCoreServer.get();
        ServerPlayer online = core.server().m_6846_().m_11259_(player);
        if (online == null) {
            return "NOT_FOUND";
        }
        String rendered = document(javaScriptObjectJson);
        UiSessionManager.NamedHudSession current = core.uiSessions().named(online, instance);
        if (current != null && !current.definitionId().equals(DEFINITION)) {
            return "CONFLICT";
        }
        if (current != null && current.document().equals(rendered)) {
            return "UNCHANGED";
        }
        // Registers the definition only once, using the first rendered document and a callback
        // that ignores every event.
        if (DeclarativeUiRegistry.find(DEFINITION).isEmpty()) {
            ChampionsHudApi.register(DEFINITION, rendered, java.util.Set.of(), (source, session, event, data) -> {
            });
        }
        if (current == null) {
            return ChampionsHudApi.show(player, DEFINITION, instance, rendered) == null
                    ? "UNAVAILABLE" : "SUCCESS";
        }
        // An existing compass instance is updated in place, and the enum name of the update result
        // becomes the status string.
        HudInstanceHandle handle = ChampionsHudApi.current(player, instance);
        return ChampionsHudApi.update(handle, rendered).name();
        } catch (IllegalArgumentException | ResourceLocationException invalid) {
            return "INVALID";
        }
    }

    /**
     * Finds the player's current instance by id; a missing one gives NOT_FOUND and one of another
     * definition gives CONFLICT, so only compass instances are hidden.
     */
    public static String hide(String playerUuid, String instanceId) {
        ChampionsCoreServer.requireServerThreadStatic();
        try {
        HudInstanceHandle handle = ChampionsHudApi.current(UUID.fromString(playerUuid),
                new ResourceLocation(instanceId));
        if (handle == null) {
            return "NOT_FOUND";
        }
        return handle.definition().equals(DEFINITION)
                ? ChampionsHudApi.hide(handle).name() : "CONFLICT";
        } catch (IllegalArgumentException | ResourceLocationException invalid) {
            return "INVALID";
        }
    }

    /** Bounded exact-decimal compaction: 999,999.94 -> 999.9K, 1,234,567 -> 1.2M. */
    public static String compact(String decimal) {
        // Accepts only plain nonnegative decimals of at most 2,048 characters, with no sign or
        // exponent.
        if (decimal == null || decimal.length() > 2_048 || !decimal.matches("[0-9]+(?:\\.[0-9]+)?")) {
            throw new IllegalArgumentException("Bounded nonnegative decimal required");
        }
        BigDecimal value = new BigDecimal(decimal);
        String[] units = {"", "K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp"};
        // Integer digits are precision minus scale; group is (digits - 1) / 3, so 999999.94
        // (precision 8, scale 2, 6 digits) gives group 1 and 1234567 gives group 2. Values below 1
        // give zero or less and are clamped to 0.
        int group = Math.max(0, ((value.precision() - value.scale() - 1) / 3));
        // At 28 or more integer digits no unit fits, so the value is cut to four significant
        // digits and shown in engineering notation.
        if (group >= units.length) {
            return value.round(new MathContext(4, RoundingMode.DOWN)).toEngineeringString();
        }
        // Truncates instead of rounding, so 999,999.94 becomes 999.9K, not 1000.0K; group 0 keeps
        // no decimals (12.7 gives 12), and stripTrailingZeros turns 1.0M into 1M.
        BigDecimal scaled = value.movePointLeft(group * 3)
                .setScale(group == 0 ? 0 : 1, RoundingMode.DOWN)
                .stripTrailingZeros();
        return scaled.toPlainString() + units[group];
    }
}
