/*
 * Builds and edits the JSON behind gacha screens on top of the declarative UI. The with* methods
 * take presentation JSON, run it through GachaPresentation.parse, set keys inside one nested
 * object and return the new text. stage and browser wrap presentation or catalog JSON into typed
 * nodes; browserDocument and cinematicDocument place one as the root of a version 2 document sent
 * through DeclarativeUiDocument.parseTransport. withPresentation swaps the presentation of a stage
 * found by id in an existing document, and the last four methods pass their arguments straight to
 * ChampionsUiApi.
 */
package com.melvora.core.api;

import com.melvora.core.api.gacha.GachaCatalog;
import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.ui.DeclarativeUiDocument;
import com.melvora.core.api.ui.UiRegistration;
import com.melvora.core.api.ui.UiSessionHandle;
import com.melvora.core.api.ui.UiSessionHandler;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class ChampionsGachaApi {

    /**
     * The class holds only static methods, so the constructor is private and no instances exist.
     */
    private ChampionsGachaApi() {}

    public static String withPlaybackControls(String presentationJson, boolean allowSkip, boolean allowNext,
                                              boolean allowClick, double transitionSeconds) {
        // Parsing before and after the edit means a bad input throws before any change, and the
        // edited result must also pass GachaPresentation.parse.
        GachaPresentation.parse(presentationJson);
        JsonObject root = JsonParser.parseString(presentationJson).getAsJsonObject();
        // An existing controls object is reused, so keys other than the four set below survive;
        // for example, controls holding only allowSkip false and a theme key ends with both,
        // allowSkip taking the new value.
        JsonObject controls = root.has("controls") ? root.getAsJsonObject("controls") : new JsonObject();
        controls.addProperty("allowSkip", allowSkip);
        controls.addProperty("allowNext", allowNext);
        controls.addProperty("clickToAdvance", allowClick);
        controls.addProperty("transitionSeconds", transitionSeconds);
        root.add("controls", controls);
        GachaPresentation.parse(root);
        return root.toString();
    }

    public static String withFont(String presentationJson, String fontId) {
        GachaPresentation.parse(presentationJson);
        // A null, blank or m_135820_-rejected font id throws before the JSON is read; an existing
        // theme object is kept, as controls is above.
        if (fontId == null || fontId.isBlank() || ResourceLocation.m_135820_(fontId) == null) {
            throw new IllegalArgumentException("Invalid gacha font");
        }
        JsonObject root = JsonParser.parseString(presentationJson).getAsJsonObject();
        JsonObject theme = root.has("theme") ? root.getAsJsonObject("theme") : new JsonObject();
        theme.addProperty("font", fontId);
        root.add("theme", theme);
        GachaPresentation.parse(root);
        return root.toString();
    }

    public static JsonObject browser(String id, String catalogJson, String openAction) {
        GachaCatalog.parse(catalogJson);
        // The catalog is parsed first, so a bad catalog throws before the action is checked; the
        // catalog text is then parsed again into a JsonElement for the node.
        if (ResourceLocation.m_135820_(openAction) == null) {
            throw new IllegalArgumentException("Invalid browser action");
        }
        JsonObject node = new JsonObject();
        node.addProperty("type", "gacha_browser");
        node.addProperty("id", id);
        node.addProperty("action", openAction);
        node.add("catalog", JsonParser.parseString(catalogJson));
        return node;
    }

    public static String browserDocument(String catalogJson, String openAction) {
        JsonObject document = new JsonObject();
        document.addProperty("version", 2);
        // The browser node here always gets the id convergences, and the returned text is json()
        // of the parseTransport result, not the built tree directly.
        document.add("root", browser("convergences", catalogJson, openAction));
        return DeclarativeUiDocument.parseTransport(document.toString()).json();
    }

    public static String cinematicDocument(String presentationJson, String afterAction) {
        JsonObject document = new JsonObject();
        document.addProperty("version", 2);
        JsonObject node = stage("summon", presentationJson);
        // A null or empty afterAction leaves the stage node without any action key.
        if (afterAction != null && !afterAction.isEmpty()) {
            node.addProperty("action", afterAction);
        }
        document.add("root", node);
        return DeclarativeUiDocument.parseTransport(document.toString()).json();
    }

    public static JsonObject stage(String id, String presentationJson) {
        GachaPresentation.parse(presentationJson);
        JsonObject node = new JsonObject();
        node.addProperty("type", "gacha_stage");
        node.addProperty("id", id);
        node.add("presentation", JsonParser.parseString(presentationJson));
        return node;
    }

    public static String withPresentation(String documentJson, String stageId, String presentationJson) {
        // Building a throwaway stage runs the presentation check and yields the parsed
        // presentation element that replace inserts.
        JsonObject stage = stage(stageId, presentationJson);
        JsonObject document = DeclarativeUiDocument.parseTransport(documentJson).root();
        if (!replace(document.getAsJsonObject("root"), stageId, stage.get("presentation"))) {
            throw new IllegalArgumentException("Gacha stage not found: " + stageId);
        }
        // The edited tree is returned with plain toString(), without a second parseTransport pass.
        return document.toString();
    }

    private static boolean replace(JsonObject node, String id, JsonElement presentation) {
        // Depth-first search that stops at the first node whose id matches and whose type is
        // gacha_stage; a node with that id but another type is skipped while its children are
        // still searched. Each visited node needs id and type members, since Gson get returns null
        // for a missing key and getAsString then throws.
        if (node.get("id").getAsString().equals(id)
                && node.get("type").getAsString().equals("gacha_stage")) {
            node.add("presentation", presentation);
            return true;
        }
        if (node.has("children")) {
            for (JsonElement child : node.getAsJsonArray("children")) {
                if (replace(child.getAsJsonObject(), id, presentation)) return true;
            }
        }
        return false;
    }

    public static UiRegistration register(ResourceLocation id, String documentJson,
                                          Set<ResourceLocation> actions, UiSessionHandler handler) {
        // documentJson is passed on as given; unlike the builders above, nothing here parses it
        // first.
        return ChampionsUiApi.registerDefinition(id, documentJson, actions, handler);
    }

    public static UiSessionHandle open(UUID player, ResourceLocation definition) {
        return ChampionsUiApi.openMenu(player, definition);
    }

    /**
     * The ResultCode from updateDocument, and from showHud below, is returned unchanged.
     */
    public static ResultCode update(UUID player, UUID session, String documentJson) {
        return ChampionsUiApi.updateDocument(player, session, documentJson);
    }

    public static ResultCode overlay(UUID player, int slot, ResourceLocation definition, String documentJson) {
        return ChampionsUiApi.showHud(player, slot, definition, documentJson);
    }
}
