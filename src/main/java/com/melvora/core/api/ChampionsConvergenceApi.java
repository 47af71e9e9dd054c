/*
 * Edits and serves portal models of kind "convergence" as JSON strings. Each entry point first
 * checks the kind through PortalModel.parse. The editors upsert a category or entry by id and
 * re-validate the whole model. Rendering, intent checks and UI session calls pass through to
 * ChampionsPortalApi, ChampionsPortalScriptApi and ChampionsUiScriptApi.
 */
package com.melvora.core.api;

import com.melvora.core.api.portal.PortalModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class ChampionsConvergenceApi {
    private ChampionsConvergenceApi() {
    }

    /**
     * Parses twice: once to validate and read the kind, once into a raw tree that callers edit.
     */
    private static JsonObject model(String json) {
        if (!PortalModel.parse(json).kind().equals("convergence")) {
            throw new IllegalArgumentException("Convergence model required");
        }
        return JsonParser.parseString(json).getAsJsonObject();
    }

    public static String withCategory(String json, String id, String parent, String title, String icon) {
        JsonObject root = model(json);
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        // Null parent and icon are stored as empty strings; id and title are stored as given.
        c.addProperty("parent", parent == null ? "" : parent);
        c.addProperty("title", title);
        c.addProperty("icon", icon == null ? "" : icon);
        upsert(root, "categories", c);
        // The edited model must validate again, so a bad category throws instead of being
        // returned.
        PortalModel.parse(root);
        return root.toString();
    }

    public static String withEntry(String json, String entryJson) {
        JsonObject root = model(json);
        JsonObject e = JsonParser.parseString(entryJson).getAsJsonObject();
        upsert(root, "entries", e);
        PortalModel.parse(root);
        return root.toString();
    }

    /**
     * Builds a fresh array in original order: with categories a, b, c, a new b gives a, b', c, and
     * an unknown id is appended after c. Every element that shares the id is replaced, so
     * duplicates all become the new value.
     */
    private static void upsert(JsonObject root, String field, JsonObject value) {
        if (!value.has("id")) {
            throw new IllegalArgumentException("ID required");
        }
        String id = value.get("id").getAsString();
        JsonArray source = root.has(field) ? root.getAsJsonArray(field) : new JsonArray();
        JsonArray result = new JsonArray();
        boolean replaced = false;
        for (JsonElement element : source) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                result.add(value);
                replaced = true;
            } else {
                result.add(element);
            }
        }
        if (!replaced) {
            result.add(value);
        }
        root.add(field, result);
    }

    public static String document(String json, String action) {
        model(json);
        return ChampionsPortalApi.document(json, action);
    }

    public static String validateIntent(String json, String payload) {
        model(json);
        return ChampionsPortalApi.validateIntent(json, payload);
    }

    public static String register(
            String definition,
            String json,
            String emittedTypes,
            ChampionsUiScriptApi.Callback callback
    ) {
        // emittedTypes goes to document() in the action position as well as to register.
        return ChampionsUiScriptApi.register(definition, document(json, emittedTypes), emittedTypes, callback);
    }

    public static String open(String player, String definition) {
        return ChampionsUiScriptApi.open(player, definition);
    }

    public static String update(String player, String session, String json, String emittedTypes) {
        // Here too, emittedTypes is used as the document action.
        return ChampionsUiScriptApi.update(player, session, document(json, emittedTypes));
    }

    public static String acknowledge(
            String player,
            String session,
            String json,
            String emittedTypes,
            String requestId,
            String outcome,
            String detail
    ) {
        // Only the kind is checked here; the raw json is forwarded unchanged.
        model(json);
        return ChampionsPortalScriptApi.acknowledge(
                player, session, json, emittedTypes, requestId, outcome, detail);
    }

    public static String unregister(String token) {
        return ChampionsUiScriptApi.unregister(token);
    }
}
