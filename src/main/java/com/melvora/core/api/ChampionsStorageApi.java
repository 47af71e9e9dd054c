/*
 * Prepares and checks storage/backpacks portal models before they reach the script UI layer.
 * fitPreviews removes item previews that are too long or are not valid Base64. It then drops the
 * largest remaining previews until the JSON fits in 50 KiB. The other methods first require
 * PortalModel to report a storage model, then hand off to ChampionsPortalApi for the document and
 * to ChampionsUiScriptApi for registering, opening, updating and unregistering.
 */
package com.melvora.core.api;

import com.melvora.core.api.portal.PortalModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;

/** Storage-specific validation over the portal API. */
public final class ChampionsStorageApi {
    private ChampionsStorageApi() {}

    /** Drops invalid previews, then removes the largest ones until the model fits the byte budget. */
    public static String fitPreviews(String model) {
        if (model == null || model.length() > 1_048_576) throw new IllegalArgumentException("Storage preview budget");
        JsonObject root = JsonParser.parseString(model).getAsJsonObject();
        JsonArray entries = root.getAsJsonArray("entries");
        // A missing entries array and a page of more than 18 entries are both rejected rather than
        // trimmed.
        if (entries == null || entries.size() > 18) throw new IllegalArgumentException("Page before hydrating storage previews");
        ArrayList<JsonObject> previews = new ArrayList<>();
        for (JsonElement raw : entries) {
            JsonObject e = raw.getAsJsonObject();
            if (!e.has("item")) continue;
            String item = e.get("item").getAsString();
            // Both the character count and the decoded size are checked, because 11,000 Base64
            // characters can decode to as many as 8,250 bytes, while 8,192 bytes encode to 10,924
            // characters.
            boolean valid = item.length() <= 11_000;
            try {
                valid = valid && Base64.getDecoder().decode(item).length <= 8_192;
            } catch (IllegalArgumentException invalidBase64) {
                valid = false;
            }
            // Invalid previews are removed in place from root, so they are gone from the returned
            // JSON even when the budget loop never runs.
            if (valid) previews.add(e); else e.remove("item");
        }
        previews.sort(Comparator.comparingInt((JsonObject e) -> e.get("item").getAsString().length()).reversed());
        String json = root.toString();
        int removed = 0;
        // Removes previews from largest to smallest, re-serializing after each one, and stops once
        // the UTF-8 size is at most 51,200 bytes or every valid preview is gone; the JSON is then
        // still checked for a storage model.
        while (json.getBytes(StandardCharsets.UTF_8).length > 50 * 1024 && removed < previews.size()) {
            previews.get(removed++).remove("item");
            json = root.toString();
        }
        PortalModel proof = PortalModel.parse(json);
        if (!proof.isStorage()) throw new IllegalArgumentException("storage/backpacks model required");
        return json;
    }

    public static String document(String model, String action) {
        PortalModel checked = PortalModel.parse(model);
        if (!checked.isStorage()) throw new IllegalArgumentException("storage/backpacks model required");
        return ChampionsPortalApi.document(model, action);
    }

    public static String validateIntent(String model, String intent) {
        PortalModel checked = PortalModel.parse(model);
        if (!checked.isStorage()) throw new IllegalArgumentException("storage/backpacks model required");
        return ChampionsPortalApi.validateIntent(model, intent);
    }

    public static String register(String id, String model, String action, ChampionsUiScriptApi.Callback listener) {
        // The same action string is used both to build the document and as the comma-separated
        // action list that ChampionsUiScriptApi.register parses.
        return ChampionsUiScriptApi.register(id, document(model, action), action, listener);
    }

    public static String open(String player, String definition) { return ChampionsUiScriptApi.open(player, definition); }
    public static String update(String player, String opened, String model, String action) {
        return ChampionsUiScriptApi.update(player, opened, document(model, action));
    }
    public static String unregister(String token) { return ChampionsUiScriptApi.unregister(token); }
}
