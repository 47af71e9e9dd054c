/*
 * Validates a JSON component tree shared between Core and feature modules and wraps an accepted
 * document in an immutable holder. parse checks byte size, JSON syntax, raw nesting depth and
 * version, then walks the component tree recursively with one shared node counter and id set,
 * checking component types, per-type models, action references, payload sizes and numeric fields.
 * parseTransport first harvests the action references the document itself declares and passes them
 * to parse as the registered set. The holder keeps the raw string and a deep copy of the parsed
 * object, from which placement() later derives HUD layout metadata.
 */
package com.melvora.core.api.ui;

import com.melvora.core.api.gacha.GachaCatalog;
import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.hud.ComboHudModel;
import com.melvora.core.api.hud.HudPlacement;
import com.melvora.core.api.hud.ResourceCompassModel;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.tutorial.TutorialViewModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Versioned, bounded declarative-UI document shared by Core and feature modules. */
public final class DeclarativeUiDocument {
    public static final int VERSION = 2;
    /**
     * 60 * 1024 = 61,440 bytes of UTF-8, measured on the encoded form, so a multi-byte character
     * counts as several bytes toward the cap.
     */
    public static final int MAX_BYTES = 60 * 1024;
    /**
     * MAX_DEPTH counts component levels; validateJsonDepth separately allows 3 * 16 = 48 raw JSON
     * levels.
     */
    public static final int MAX_DEPTH = 16;
    /**
     * MAX_NODES caps components across the whole tree, not per parent.
     */
    public static final int MAX_NODES = 512;
    public static final int MAX_ID_LENGTH = 128;
    public static final int DEFAULT_PAGE_SIZE = 24;
    public static final int MAX_PAGE_SIZE = 48;
    public static final int MAX_ACTION_PAYLOAD = 4096;
    /**
     * Lower-case component names; validateNode lowercases the node's type before the lookup, so
     * "Button" matches "button", but a name absent from this set is rejected.
     */
    private static final Set<String> TYPES = Set.of("panel", "row", "column", "spacer", "text", "image", "button",
            "filter", "tabs", "pagination", "progress", "virtual_list", "virtual_grid", "item_icon",
            "item_card", "loading", "empty", "error", "confirmation",
            // Modular non-modal HUD components.
            "progress_bar", "resource_bar", "hud_text", "alert", "toast", "objective_tracker",
            "party_hud", "boss_hud", "sprite", "gacha_stage", "gacha_browser", "champions_portal",
            "tutorial_journey", "tutorial_tracker", "resource_compass", "combat_combo");
    /**
     * json keeps the exact input string; root holds a copy of the whole parsed document object
     * (version, root component and any placement), not only the root component; nodeCount is how
     * many components were validated.
     */
    private final String json;
    private final JsonObject root;
    private final int nodeCount;
    private DeclarativeUiDocument(String json, JsonObject root, int nodeCount) {
        this.json = json; this.root = root; this.nodeCount = nodeCount;
    }

    public static DeclarativeUiDocument parse(String json, Set<ResourceLocation> registeredActions) {
        if (json == null) throw new IllegalArgumentException("UI document is required");
        // The byte length is checked before parsing, so oversized input is rejected without
        // building a JSON tree.
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new IllegalArgumentException("UI document exceeds 60 KiB");
        JsonElement parsed;
        // Gson reports syntax errors as runtime exceptions; rewrapping makes every rejection here
        // an IllegalArgumentException.
        try { parsed = JsonParser.parseString(json); }
        catch (RuntimeException exception) { throw new IllegalArgumentException("UI document is not valid JSON", exception); }
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("UI document root must be an object");
        // Raw depth is checked on the whole parsed tree before any field is read, so deep nesting
        // inside models or other fields is bounded too, not just component depth.
        JsonObject object = parsed.getAsJsonObject(); validateJsonDepth(parsed, 1);
        // Both version 1 and the current VERSION 2 are accepted; a missing field or any other
        // number such as 3 is rejected.
        if (!object.has("version") || (object.get("version").getAsInt() != 1 && object.get("version").getAsInt() != VERSION))
            throw new IllegalArgumentException("Unsupported UI document version");
        if (!object.has("root") || !object.get("root").isJsonObject())
            throw new IllegalArgumentException("UI document requires a root component");
        // A null registry means no actions are registered, so any node that needs an action fails;
        // Set.copyOf takes an immutable copy, so later changes to the caller's set do not affect
        // this walk.
        Set<ResourceLocation> actions = registeredActions == null ? Set.of() : Set.copyOf(registeredActions);
        Counter counter = new Counter();
        // Validation starts at depth 1 with a fresh id set, so ids must be unique across the whole
        // tree, not only among siblings.
        validateNode(object.getAsJsonObject("root"), 1, counter, actions, new HashSet<>());
        return new DeclarativeUiDocument(json, object.deepCopy(), counter.value);
    }

    /** Transport validation registers every action declared by the document itself. */
    public static DeclarativeUiDocument parseTransport(String json) {
        if (json == null || json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new IllegalArgumentException("UI document exceeds transport limit");
        // The string is parsed twice: here only to harvest actions, and again inside parse for
        // validation.
        JsonElement parsed = JsonParser.parseString(json);
        Set<ResourceLocation> actions = new HashSet<>(); collectActions(parsed, actions);
        return parse(json, actions);
    }

    public String json() { return json; }
    /**
     * Each call returns a fresh deep copy, so a caller editing the result cannot change the stored
     * tree.
     */
    public JsonObject root() { return root.deepCopy(); }
    public int nodeCount() { return nodeCount; }

    /**
     * Reads the optional HUD placement metadata from the document root,
     * falling back to {@link HudPlacement#DEFAULT}.
     */
    public HudPlacement placement() {
        // Placement is read from the top-level document object, beside version and root, not from
        // a component; a missing or non-object value gives DEFAULT.
        if (!root.has("placement") || !root.get("placement").isJsonObject()) return HudPlacement.DEFAULT;
        JsonObject p = root.getAsJsonObject("placement");
        try {
        // Absent keys take defaults: anchor TOP_LEFT, offsets and sizes 0, scale 1, stackGroup
        // "default", collision MOVE, priority and zIndex 0. Enum names are uppercased first, so
        // "top_left" resolves to TOP_LEFT.
        return new HudPlacement(
                enumValue(HudPlacement.Anchor.class, p, "anchor", HudPlacement.Anchor.TOP_LEFT),
                integer(p, "offsetX", 0), integer(p, "offsetY", 0), integer(p, "width", 0),
                integer(p, "height", 0), decimal(p, "scale", 1F), string(p, "stackGroup", "default"),
                enumValue(HudPlacement.Collision.class, p, "collision", HudPlacement.Collision.MOVE),
                integer(p, "priority", 0), integer(p, "zIndex", 0));
        } catch (RuntimeException invalid) {
            // Unknown enum names, wrongly typed values and any runtime exception from the
            // HudPlacement constructor all surface as one IllegalArgumentException with the
            // original as cause.
            throw new IllegalArgumentException("Invalid HUD placement", invalid);
        }
    }

    /**
     * Validates one component and then its children depth-first; counter and ids are shared by
     * every call in the walk, so the node cap and id uniqueness apply to the tree as a whole, and
     * the first failure aborts the walk.
     */
    private static void validateNode(JsonObject node, int depth, Counter counter,
            Set<ResourceLocation> actions, Set<String> ids) {
        // Depth is checked before counting, so a component at depth 17 fails on depth even while
        // under the node cap.
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("UI document exceeds maximum depth");
        // The pre-increment means the 512th component passes and the 513th throws.
        if (++counter.value > MAX_NODES) throw new IllegalArgumentException("UI document exceeds maximum node count");
        String type = requiredString(node, "type").toLowerCase(Locale.ROOT);
        if (!TYPES.contains(type)) throw new IllegalArgumentException("Unsupported UI component: " + type);
        // tutorial_journey always needs a registered action, whereas champions_portal needs one
        // only when its model kind is not reward, and gacha_stage only when it has an action key.
        if ("tutorial_journey".equals(type)) {
            TutorialViewModel.parse(node.getAsJsonObject("model"));
            // The action string must give a non-null m_135820_ result that is in the registered
            // set; an absent or blank action already fails in requiredString.
            var action = ResourceLocation.m_135820_(requiredString(node, "action"));
            if (action == null || !actions.contains(action)) throw new IllegalArgumentException("Unregistered tutorial action");
        }
        if ("tutorial_tracker".equals(type)) TutorialViewModel.Tracker.parse(node.getAsJsonObject("model"));
        if ("resource_compass".equals(type)) ResourceCompassModel.parse(node.getAsJsonObject("model"));
        if ("combat_combo".equals(type)) ComboHudModel.parse(node.getAsJsonObject("model"));
        if ("champions_portal".equals(type)) {
            PortalModel model = PortalModel.parse(node.getAsJsonObject("model"));
            // A portal whose model kind is exactly "reward" may omit action entirely; any other
            // kind must name a registered one.
            if (!model.kind().equals("reward")) {
                var action = ResourceLocation.m_135820_(requiredString(node, "action"));
                if (action == null || !actions.contains(action)) throw new IllegalArgumentException("Unregistered portal action");
            }
        }
        // gacha_browser needs both an object-valued catalog, parsed by GachaCatalog, and a
        // registered action.
        if ("gacha_browser".equals(type)) {
            if (!node.has("catalog") || !node.get("catalog").isJsonObject())
                throw new IllegalArgumentException("Gacha catalog required");
            GachaCatalog.parse(node.getAsJsonObject("catalog"));
            var action = ResourceLocation.m_135820_(requiredString(node, "action"));
            if (action == null || !actions.contains(action)) throw new IllegalArgumentException("Unregistered gacha action");
        }
        if ("gacha_stage".equals(type) && node.has("action")) {
            var action = ResourceLocation.m_135820_(requiredString(node, "action"));
            if (action == null || !actions.contains(action)) throw new IllegalArgumentException("Unregistered gacha action");
        }
        // The presentation is required for every gacha_stage, whether or not it carries an action.
        if ("gacha_stage".equals(type)) {
            if (!node.has("presentation") || !node.get("presentation").isJsonObject())
                throw new IllegalArgumentException("Gacha presentation required");
            GachaPresentation.parse(node.getAsJsonObject("presentation"));
        }
        // The id is read after the type-specific checks, so an invalid model is reported before a
        // missing id.
        String id = requiredString(node, "id");
        if (id.length() > MAX_ID_LENGTH) throw new IllegalArgumentException("UI component id is too long");
        // Set.add returns false for an id already seen anywhere earlier in the walk, so two
        // buttons both with id "ok" in different panels fail.
        if (!ids.add(id)) throw new IllegalArgumentException("Duplicate UI component id: " + id);
        // These keys are refused on every component, whatever its type.
        if (node.has("class") || node.has("className") || node.has("expression") || node.has("script"))
            throw new IllegalArgumentException("Executable UI fields are not allowed");
        // Images and sprites must name a resource location, not a URL: a value containing "://" or
        // one for which m_135820_ returns null is rejected.
        if ("image".equals(type) || "sprite".equals(type)) validateLocalResource(requiredString(node, "resource"));
        // Buttons always need a registered action; filter, confirmation and item_card only when
        // they declare one.
        if ("button".equals(type) || (Set.of("filter", "confirmation", "item_card").contains(type) && node.has("action"))) {
            var action = ResourceLocation.m_135820_(requiredString(node, "action"));
            if (action == null || !actions.contains(action)) throw new IllegalArgumentException("Unregistered UI action");
        }
        // The payload must be standard Base64 decoding to at most 4096 bytes. The size error is
        // thrown inside the try, so it too reaches the caller as "Invalid UI action payload", with
        // the size message as its cause.
        if (node.has("payload")) try {
            if (Base64.getDecoder().decode(node.get("payload").getAsString()).length > MAX_ACTION_PAYLOAD)
                throw new IllegalArgumentException("UI action payload exceeds 4 KiB");
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("Invalid UI action payload", invalid);
        }
        // pageSize must be 1 to 48 inclusive; 0 and 49 both fail.
        if (node.has("pageSize")) {
            int size = node.get("pageSize").getAsInt();
            if (size < 1 || size > MAX_PAGE_SIZE) throw new IllegalArgumentException("Invalid UI page size");
        }
        // "current" and "maximum" are checked as exact decimals; the other
        // numeric fields as finite doubles.
        for (String numeric : Set.of("value", "current", "maximum", "scale", "offsetX", "offsetY", "width",
                "height", "textureWidth", "textureHeight", "columns", "cellHeight", "visibleRows", "overscan", "maxLines")) {
            if (node.has(numeric)) {
                // getAsString accepts both JSON numbers and numeric strings, so 2.5 and "2.5" are
                // treated alike; the 128-character cap bounds what BigDecimal or parseDouble has
                // to read.
                String raw = node.get(numeric).getAsString();
                if (raw.length() > 128)
                    throw new IllegalArgumentException("Numeric UI field exceeds 128 characters: " + numeric);
                if ("current".equals(numeric) || "maximum".equals(numeric)) {
                    BigDecimal exact;
                    try { exact = new BigDecimal(raw); }
                    catch (RuntimeException invalid) {
                        throw new IllegalArgumentException("Invalid numeric UI field: " + numeric);
                    }
                    // maximum must be strictly positive, so "0", "0.000" (signum 0) and "-1" fail,
                    // while current may be zero or negative.
                    if ("maximum".equals(numeric) && exact.signum() <= 0)
                        throw new IllegalArgumentException("HUD maximum must be positive");
                } else {
                    double value;
                    try { value = Double.parseDouble(raw); }
                    catch (RuntimeException invalid) {
                        throw new IllegalArgumentException("Invalid numeric UI field: " + numeric);
                    }
                    // parseDouble accepts "NaN" and "Infinity" and turns "1e400" into infinity, so
                    // this check is what rejects them.
                    if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite UI field: " + numeric);
                }
            }
        }
        // A component without a children key is a leaf and ends this branch of the walk.
        if (!node.has("children")) return;
        if (!node.get("children").isJsonArray()) throw new IllegalArgumentException("UI children must be an array");
        JsonArray children = node.getAsJsonArray("children");
        for (JsonElement child : children) {
            if (!child.isJsonObject()) throw new IllegalArgumentException("UI child must be an object");
            // Each child goes one level deeper with the same counter and id set.
            validateNode(child.getAsJsonObject(), depth + 1, counter, actions, ids);
        }
    }

    /**
     * Accepts only JSON primitives, so a number or boolean comes back as its string form; missing
     * keys, JSON null, objects, arrays and empty or whitespace-only strings all fail.
     */
    private static String requiredString(JsonObject object, String name) {
        if (!object.has(name) || !object.get(name).isJsonPrimitive())
            throw new IllegalArgumentException("UI field is required: " + name);
        String value = object.get(name).getAsString();
        if (value == null || value.isBlank()) throw new IllegalArgumentException("UI field is blank: " + name);
        return value;
    }

    private static void validateLocalResource(String value) {
        if (value.contains("://") || ResourceLocation.m_135820_(value) == null)
            throw new IllegalArgumentException("UI image must be a local resource location");
    }

    /**
     * Walks every array and object at any depth, including nested model fields, and registers the
     * action of each object whose type is an action-bearing component name; actions giving a null
     * m_135820_ result are skipped here and rejected by validateNode wherever that type requires
     * an action.
     */
    private static void collectActions(JsonElement element, Set<ResourceLocation> actions) {
        if (element == null) return;
        if (element.isJsonArray())
            for (JsonElement child : element.getAsJsonArray()) collectActions(child, actions);
        else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("type") && Set.of("button", "filter", "confirmation",
                            "item_card", "gacha_stage", "gacha_browser", "champions_portal", "tutorial_journey")
                                .contains(object.get("type").getAsString().toLowerCase(Locale.ROOT)) && object.has("action")) {
                ResourceLocation action = ResourceLocation.m_135820_(object.get("action").getAsString());
                if (action != null) actions.add(action);
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) collectActions(entry.getValue(), actions);
        }
    }
    /**
     * Example: the document object is depth 1, its root component 2, a children array 3, the first
     * child 4, so each further component adds two levels, and anything deeper than 48 fails.
     */
    private static void validateJsonDepth(JsonElement value, int depth) {
        // Each component level takes two JSON levels (object and children array), with room left for
        // nested fields inside the deepest component.
        if (depth > 3 * MAX_DEPTH) throw new IllegalArgumentException("UI JSON exceeds maximum depth");
        if (value.isJsonArray()) for (JsonElement child : value.getAsJsonArray()) validateJsonDepth(child, depth + 1);
        else if (value.isJsonObject()) for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet())
            validateJsonDepth(entry.getValue(), depth + 1);
    }
    /**
     * These readers fall back only when a key is absent; a present but wrongly typed value throws,
     * and placement() wraps that.
     */
    private static int integer(JsonObject o, String key, int fallback) { return o.has(key) ? o.get(key).getAsInt() : fallback; }
    private static float decimal(JsonObject o, String key, float fallback) { return o.has(key) ? o.get(key).getAsFloat() : fallback; }
    private static String string(JsonObject o, String key, String fallback) { return o.has(key) ? o.get(key).getAsString() : fallback; }
    /**
     * Uppercasing with Locale.ROOT keeps the match independent of the default locale; a name with
     * no matching constant makes Enum.valueOf throw IllegalArgumentException.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, JsonObject o, String key, E fallback) {
        return o.has(key) ? Enum.valueOf(type, o.get(key).getAsString().toUpperCase(Locale.ROOT)) : fallback;
    }
    /**
     * A mutable holder lets every recursive validateNode call add to one running count, whose
     * final value becomes nodeCount.
     */
    private static final class Counter { int value; }
}
