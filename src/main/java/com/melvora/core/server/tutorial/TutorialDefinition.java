/*
 * Parses and validates a JSON tutorial definition into immutable records: a definition holds
 * ordered steps, and each step holds objectives matched against event names plus at most four
 * guide actions. parse walks the root, then each step's objectives, then its actions, and throws
 * on the first bad value, so it either returns a complete definition or none. The helpers text and
 * key enforce stripped, non-empty, length-capped strings and an id pattern, and keys and
 * migrations apply the same rules to arrays. An objective may name an action id from its own step,
 * which is checked only after that step's actions are read.
 */
package com.melvora.core.server.tutorial;

import com.melvora.core.api.portal.PresentationMedia;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Data-driven first-steps objectives. */
public record TutorialDefinition(String id, String title, String finishText, List<Step> steps,
        PresentationMedia media, boolean autoOpen) {
    /**
     * Shorthand for definitions built in code; autoOpen true matches what parse uses when the JSON
     * has no autoOpen field.
     */
    public TutorialDefinition(String id, String title, String finishText, List<Step> steps) {
        this(id, title, finishText, steps, PresentationMedia.EMPTY, true);
    }
    public TutorialDefinition(String id, String title, String finishText, List<Step> steps,
            PresentationMedia media) {
        this(id, title, finishText, steps, media, true);
    }
    /**
     * event is the main trigger name and events lists extra accepted names; migrateFrom entries
     * let reconcile in TutorialProgress mark this objective done from other recorded objectives;
     * key and focus are passed through to the HUD model; action names an Action id in the same
     * step.
     */
    public record Objective(String id, String event, String label, List<String> events,
            List<String> migrateFrom, String key, boolean optional, String action, String focus) {
        public Objective(String id, String event, String label) {
            this(id, event, label, List.of(), List.of(), "", false, "", "");
        }

        public Objective(String id, String event, String label, List<String> events,
                List<String> migrateFrom) {
            this(id, event, label, events, migrateFrom, "", false, "", "");
        }
        /**
         * Exact, case-sensitive match: with event "kill" and events ["kill_mob"], "kill" and
         * "kill_mob" are accepted but "Kill" is not.
         */
        public boolean accepts(String value) { return event.equals(value) || events.contains(value); }
    }
    /**
     * Actions from parse always have exactly one of command and clientAction non-empty; these
     * constructors do not check that.
     */
    public record Action(String id, String label, String command, String clientAction) {
        public Action(String id, String label, String command) { this(id, label, command, ""); }
    }
    public record Step(String id, String title, String description, String icon,
        List<Objective> objectives, List<Action> actions) {}

    public static TutorialDefinition parse(String json) {
        // Null input is rejected here with the same message as oversize input.
        if (json == null || json.length() > 48_000) {
            throw new IllegalArgumentException("Definition exceeds 48K characters");
        }
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        List<Step> steps = new ArrayList<>();
        // Step ids must be unique across the whole definition, while objective ids only need to be
        // unique within their step, because keys is reset for each step; progress therefore stores
        // them as "step/objective".
        Set<String> ids = new HashSet<>();
        // The per-step caps alone would allow 32 × 32 = 1024 objectives; this running total
        // enforces the overall limit of 128 once every step has been read.
        int objectives = 0;
        JsonArray rawSteps = root.getAsJsonArray("steps");
        if (rawSteps == null || rawSteps.isEmpty() || rawSteps.size() > 32) {
            throw new IllegalArgumentException("Expected 1..32 steps");
        }
        for (JsonElement raw : rawSteps) {
            JsonObject s = raw.getAsJsonObject();
            String sid = key(s, "id");
            if (!ids.add(sid)) throw new IllegalArgumentException("Duplicate step " + sid);
            List<Objective> os = new ArrayList<>();
            Set<String> keys = new HashSet<>();
            JsonArray rawObjectives = s.getAsJsonArray("objectives");
            if (rawObjectives == null || rawObjectives.isEmpty() || rawObjectives.size() > 32) {
                throw new IllegalArgumentException("Expected 1..32 objectives");
            }
            for (JsonElement value : rawObjectives) {
                JsonObject o = value.getAsJsonObject();
                String oid = key(o, "id");
                if (!keys.add(oid)) throw new IllegalArgumentException("Duplicate objective " + oid);
                // The key binding is optional, but when it is present it must use only lowercase
                // letters, digits, underscores and dots.
                String bind = o.has("key") ? text(o, "key", 80) : "";
                if (!bind.isEmpty() && !bind.matches("[a-z0-9_.]+")) {
                    throw new IllegalArgumentException("Invalid key binding id");
                }
                // An absent optional field means the objective is required for step completion.
                boolean optional = o.has("optional") && o.get("optional").getAsBoolean();
                String act = o.has("action") ? key(o, "action") : "";
                String focus = o.has("focus") ? text(o, "focus", 120) : "";
                if (!focus.isEmpty() && !focus.matches("[A-Za-z0-9_.,]+")) {
                    throw new IllegalArgumentException("Invalid focus");
                }
                os.add(new Objective(oid, key(o, "event"), text(o, "label", 120),
                        keys(o, "events"), migrations(o), bind, optional, act, focus));
            }
            objectives += os.size();
            List<Action> as = new ArrayList<>();
            // keys is reused for action ids, so action ids are unique among actions but may match
            // an objective id.
            keys.clear();
            // A step with no actions field gets an empty list.
            JsonArray actions = s.has("actions") ? s.getAsJsonArray("actions") : new JsonArray();
            if (actions.size() > 4) throw new IllegalArgumentException("At most four guide actions per step");
            for (JsonElement value : actions) {
                JsonObject a = value.getAsJsonObject();
                String aid = key(a, "id");
                String command = a.has("command") ? text(a, "command", 200) : "";
                String client = a.has("clientAction") ? text(a, "clientAction", 80) : "";
                // Exactly one of command or a known client action
                if (command.isEmpty() == client.isEmpty() || (!client.isEmpty()
                        && !Set.of("dmz.attributes", "dmz.attributes10", "dmz.sagas",
                        "dmz.ultimates").contains(client))) {
                    throw new IllegalArgumentException("Invalid client guide");
                }
                // Action ids must be unique within the step, and a command may not start with "/"
                // or contain control characters: "spawn" passes, while "/spawn" or text with a
                // newline fails. Client-only actions have an empty command, which passes.
                if (!keys.add(aid) || command.startsWith("/")
                        || command.chars().anyMatch(Character::isISOControl)) {
                    throw new IllegalArgumentException("Invalid guide action");
                }
                as.add(new Action(aid, text(a, "label", 60), command, client));
            }
            // This runs after all of the step's actions are parsed, so action order in the JSON
            // does not matter, and a reference to another step's action fails.
            for (Objective goal : os) {
                if (!goal.action().isEmpty()
                        && as.stream().noneMatch(x -> x.id().equals(goal.action()))) {
                    throw new IllegalArgumentException("Unknown objective action " + goal.action());
                }
            }
            String icon = s.has("icon") ? text(s, "icon", 256) : "minecraft:textures/item/book.png";
            // The icon must look like namespace:path in lowercase. ".." is rejected even though
            // the pattern allows dots, so "mod:textures/../x.png" fails.
            if (!icon.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || icon.contains("..")) {
                throw new IllegalArgumentException("Use a local texture resource for icon");
            }
            steps.add(new Step(sid, text(s, "title", 80), text(s, "description", 900), icon,
                List.copyOf(os), List.copyOf(as)));
        }
        // This check runs only after every step has been parsed, so a single step can hold 32
        // objectives as long as the total stays at 128 or below.
        if (objectives > 128) throw new IllegalArgumentException("At most 128 objectives");
        // The root id, title and finishText are required; autoOpen is true unless the field is
        // present and false.
        return new TutorialDefinition(key(root, "id"), text(root, "title", 80),
            text(root, "finishText", 240), List.copyOf(steps), PresentationMedia.parse(root),
            !root.has("autoOpen") || root.get("autoOpen").getAsBoolean());
    }

    /**
     * Each entry is either a bare objective id, looked up in the same step, or "step/objective",
     * for example "move" or "intro/move". Each part has at most 64 characters, and there are at
     * most 32 entries. Values are stripped before matching.
     */
    private static List<String> migrations(JsonObject o) {
        if (!o.has("migrateFrom")) return List.of();
        JsonArray values = o.getAsJsonArray("migrateFrom");
        if (values.size() > 32) throw new IllegalArgumentException("At most 32 migrateFrom");
        List<String> result = new ArrayList<>();
        for (JsonElement value : values) {
            String id = value.getAsString().strip();
            if (!id.matches("[a-z0-9_.-]{1,64}(/[a-z0-9_.-]{1,64})?")) {
                throw new IllegalArgumentException("Invalid migrateFrom");
            }
            result.add(id);
        }
        return List.copyOf(result);
    }

    /**
     * Each element is wrapped in a temporary object so that key() can apply its string check,
     * strip, 64-character cap and id pattern; a non-string element fails with "Missing string id".
     */
    private static List<String> keys(JsonObject o, String name) {
        if (!o.has(name)) return List.of();
        JsonArray values = o.getAsJsonArray(name);
        if (values.size() > 32) throw new IllegalArgumentException("At most 32 " + name);
        List<String> result = new ArrayList<>();
        for (JsonElement value : values) {
            JsonObject item = new JsonObject();
            item.add("id", value);
            result.add(key(item, "id"));
        }
        return List.copyOf(result);
    }

    /**
     * The id rule is a stripped value of 1 to 64 characters from [a-z0-9_.-].
     */
    public static String key(JsonObject o, String name) {
        String result = text(o, name, 64);
        if (!result.matches("[a-z0-9_.-]+")) throw new IllegalArgumentException("Invalid ID " + name);
        return result;
    }

    /**
     * Only JSON strings are accepted; numbers and booleans are rejected. Length is checked after
     * stripping, so "  hi  " counts as 2 and is returned as "hi", and a whitespace-only value
     * fails.
     */
    private static String text(JsonObject o, String name, int max) {
        if (!o.has(name) || !o.get(name).isJsonPrimitive() || !o.getAsJsonPrimitive(name).isString()) {
            throw new IllegalArgumentException("Missing string " + name);
        }
        String value = o.get(name).getAsString().strip();
        if (value.isEmpty() || value.length() > max) {
            throw new IllegalArgumentException("Invalid " + name);
        }
        return value;
    }
}
