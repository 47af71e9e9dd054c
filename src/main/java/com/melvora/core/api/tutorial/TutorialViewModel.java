/*
 * Parses and validates a tutorial description from a JSON object into immutable records, and
 * rebuilds those records with their text passed through the presentation media for a chosen
 * language. parse checks each step, its objectives and its actions against count, length, pattern
 * and uniqueness limits, then checks tutorial-wide totals before building the model, and throws
 * IllegalArgumentException at the first rule that is broken. Tracker is a separate compact
 * progress record with its own parse, in which some fields are optional and are trimmed rather
 * than rejected. The private helpers array, key, text and opcional hold the shared field rules:
 * text and key reject bad values, while opcional truncates them.
 */
package com.melvora.core.api.tutorial;

import com.melvora.core.api.portal.PresentationMedia;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds a parsed tutorial; steps is whatever list the caller passes, while parse always passes
 * unmodifiable copies.
 */
public record TutorialViewModel(String id, String revision, String title, String finishText, boolean finished,
                                List<Step> steps, PresentationMedia media) {
    /**
     * Gives PresentationMedia.EMPTY as the media for callers that have none.
     */
    public TutorialViewModel(String id, String revision, String title, String finishText, boolean finished,
                             List<Step> steps) { this(id, revision, title, finishText, finished, steps, PresentationMedia.EMPTY); }
    /**
     * Passes title, finishText and every step title, description, objective label and action label
     * through media.text for the language; ids, icon, status, done flags, clientAction and
     * finished are copied unchanged, and the same media is kept on the result.
     */
    public TutorialViewModel localized(String language) {
        return new TutorialViewModel(id, revision, media.text(title, language), media.text(finishText, language), finished,
                steps.stream().map(s -> new Step(s.id(), media.text(s.title(), language), media.text(s.description(), language),
                        s.icon(), s.status(), s.objectives().stream().map(o -> new Objective(o.id(),
                        media.text(o.label(), language), o.done())).toList(),
                        s.actions().stream().map(a -> new Action(a.id(), media.text(a.label(), language),
                                a.clientAction())).toList())).toList(), media);
    }

    public record Objective(String id, String label, boolean done) {}
    public record Action(String id, String label, String clientAction) {
        /**
         * The two-argument form leaves clientAction empty, which parse also uses when a step
         * action has no client action.
         */
        public Action(String id, String label) { this(id, label, ""); }
    }
    public record Step(String id, String title, String description, String icon, String status,
                       List<Objective> objectives, List<Action> actions) {
        /**
         * The comparison is exact and case-sensitive, and parse only admits "active", "done" or
         * "locked".
         */
        public boolean active() { return status.equals("active"); }
        public boolean completed() { return status.equals("done"); }
        /**
         * Counts the objectives flagged done, e.g. three objectives with two done gives 2.
         */
        public long done() { return objectives.stream().filter(Objective::done).count(); }
    }
    /**
     * The int cast cannot lose steps from a parsed model, because parse caps steps at 32.
     */
    public int completed() { return (int) steps.stream().filter(Step::completed).count(); }
    /**
     * Returns the first active step, or null; after parse, null happens only when finished is
     * true.
     */
    public Step current() { return steps.stream().filter(Step::active).findFirst().orElse(null); }
    /**
     * Linear search by exact id, returning null when no step matches.
     */
    public Step step(String id) { return steps.stream().filter(s -> s.id().equals(id)).findFirst().orElse(null); }

    public static TutorialViewModel parse(JsonObject json) {
        if (json == null) throw new IllegalArgumentException("Tutorial model required");
        // ids keeps step ids unique across the whole tutorial, and objectives sums objectives over
        // all steps for the 128 cap checked after the loop.
        List<Step> steps = new ArrayList<>(); Set<String> ids = new HashSet<>();
        int objectives = 0;
        // Between 1 and 32 steps are accepted; an element that is not an object makes
        // getAsJsonObject throw Gson's own exception rather than IllegalArgumentException.
        for (JsonElement value : array(json, "steps", 1, 32)) {
            JsonObject s = value.getAsJsonObject();
            String id = key(s, "id"); if (!ids.add(id)) throw new IllegalArgumentException("Duplicate tutorial step");
            String status = text(s, "status", 10); if (!Set.of("active", "done", "locked").contains(status))
                throw new IllegalArgumentException("Invalid step state");
            String icon = text(s, "icon", 256);
            // The icon must be a namespace, a colon and a path in lowercase letters, digits, _, .
            // or - (plus / in the path), with no "..": "mod:icons/step_1.png" passes, while
            // "mod:../x" and "Mod:x" fail.
            if (!icon.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || icon.contains(".."))
                throw new IllegalArgumentException("Local icon required");
            // keys checks objective ids within this step only, and is then cleared and reused for
            // actions, so an objective and an action may share an id.
            List<Objective> os = new ArrayList<>(); Set<String> keys = new HashSet<>();
            for (JsonElement item : array(s, "objectives", 1, 32)) {
                JsonObject o = item.getAsJsonObject();
                String oid = key(o, "id"); if (!keys.add(oid)) throw new IllegalArgumentException("Duplicate objective");
                // done is required: a missing member makes o.get return null and the getAsBoolean
                // call then fails.
                os.add(new Objective(oid, text(o, "label", 120), o.get("done").getAsBoolean())); }
            objectives += os.size();
            List<Action> as = new ArrayList<>(); keys.clear();
            // A step may have no actions, and at most 4.
            for (JsonElement item : array(s, "actions", 0, 4)) {
                JsonObject a = item.getAsJsonObject(); String aid = key(a, "id");
                if (!keys.add(aid)) throw new IllegalArgumentException("Duplicate action");
                // clientAction is optional, and when present and non-empty it must be one of the
                // four listed values.
                String client = a.has("clientAction") ? a.get("clientAction").getAsString() : "";
                if (!client.isEmpty() && !Set.of("dmz.attributes", "dmz.attributes10", "dmz.sagas", "dmz.ultimates").contains(client))
                    throw new IllegalArgumentException("Invalid client action");
                as.add(new Action(aid, text(a, "label", 60), client));
            }
            // Only the active step may carry actions, so a done or locked step with any action
            // rejects the whole tutorial.
            if (!status.equals("active") && !as.isEmpty()) throw new IllegalArgumentException("Inactive step has actions");
            steps.add(new Step(id, text(s, "title", 80), text(s, "description", 900), icon, status, List.copyOf(os), List.copyOf(as)));
        }
        boolean finished = json.get("finished").getAsBoolean(); long active = steps.stream().filter(Step::active).count();
        // Exactly one step must be active while unfinished and none once finished: finished=false
        // with two active steps, or finished=true with one, both throw; more than 128 objectives
        // in total also throw, even though each step alone allows 32.
        if (objectives > 128 || active != (finished ? 0 : 1)) throw new IllegalArgumentException("Invalid tutorial state");
        // Top-level fields are read only after every step has been checked, and the media comes
        // from the same root object.
        return new TutorialViewModel(key(json, "id"), text(json, "revision", 64), text(json, "title", 80),
                text(json, "finishText", 240), finished, List.copyOf(steps), PresentationMedia.parse(json));
    }

    /**
     * Compact progress summary; when built through the shorter constructors, key, stepId, action,
     * clientAction and focus are empty, optional is false and stepIndex equals completed.
     */
    public record Tracker(String title, String icon, String objective, int completed, int total, int done, int goals,
                          PresentationMedia media,
                          String key, String stepId, int stepIndex, String action, String clientAction,
                          boolean optional, String focus) {
        public Tracker(String title, String icon, String objective, int completed, int total, int done, int goals) {
            this(title, icon, objective, completed, total, done, goals, PresentationMedia.EMPTY);
        }
        public Tracker(String title, String icon, String objective, int completed, int total, int done, int goals,
                       PresentationMedia media) {
            this(title, icon, objective, completed, total, done, goals, media, "", "", completed, "", "", false, "");
        }
        /**
         * title, objective and a non-empty action go through media.text; an empty action stays
         * empty instead of being localized.
         */
        public Tracker localized(String language) {
            return new Tracker(media.text(title, language), icon, media.text(objective, language), completed, total,
                    done, goals, media, key, stepId, stepIndex,
                    action.isEmpty() ? action : media.text(action, language), clientAction, optional, focus);
        }
        public static Tracker parse(JsonObject o) {
            if (o == null) throw new IllegalArgumentException("Tutorial tracker required");
            String icon = text(o, "icon", 256);
            if (!icon.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || icon.contains(".."))
                throw new IllegalArgumentException("Local icon required");
            // All four counts are required; a missing member makes o.get return null and the
            // getAsInt call then fails.
            int total = o.get("total").getAsInt(), completed = o.get("completed").getAsInt(),
                    goals = o.get("goals").getAsInt(), done = o.get("done").getAsInt();
            // completed must stay below total, so at least one step remains open: total 5 accepts
            // completed 0 to 4, and goals 3 accepts done 0 to 3.
            if (total < 1 || total > 32 || completed < 0 || completed >= total ||
                    goals < 1 || goals > 32 || done < 0 || done > goals)
                throw new IllegalArgumentException("Invalid tracker counts");
            // These optional fields are trimmed and truncated rather than rejected, and an absent
            // or non-primitive member becomes "".
            String bind = opcional(o, "key", 80), step = opcional(o, "stepId", 64),
                    action = opcional(o, "action", 60), client = opcional(o, "clientAction", 80);
            // A non-empty key allows only lowercase letters, digits, _ and . — unlike ids, a
            // hyphen is rejected.
            if (!bind.isEmpty() && !bind.matches("[a-z0-9_.]+")) throw new IllegalArgumentException("Invalid key");
            // stepIndex is clamped into 0..total-1, so with total 5 a value of 9 gives 4 and -2
            // gives 0; when it is absent, completed is used.
            int index = o.has("stepIndex") ? Math.max(0, Math.min(total - 1, o.get("stepIndex").getAsInt())) : completed;
            return new Tracker(text(o, "title", 80), icon, text(o, "objective", 120), completed, total, done, goals,
                    PresentationMedia.parse(o), bind, step, index, action, client,
                    o.has("optional") && o.get("optional").getAsBoolean(), opcional(o, "focus", 120));
        }
    }

    /**
     * Strips whitespace, then keeps at most max characters, e.g. a 75-character action with max 60
     * keeps its first 60; numbers and booleans are accepted through getAsString.
     */
    private static String opcional(JsonObject o, String key, int max) {
        if (!o.has(key) || !o.get(key).isJsonPrimitive()) return "";
        String value = o.get(key).getAsString().strip();
        return value.length() > max ? value.substring(0, max) : value;
    }
    /**
     * A missing member gives null and is rejected, and both bounds are inclusive.
     */
    private static JsonArray array(JsonObject o, String key, int min, int max) {
        JsonArray result = o.getAsJsonArray(key);
        if (result == null || result.size() < min || result.size() > max) throw new IllegalArgumentException("Invalid " + key);
        return result;
    }
    /**
     * Applies text with a 64-character limit, then requires lowercase letters, digits, _, . or -,
     * so "Step_1" fails on its capital letter.
     */
    private static String key(JsonObject o, String key) {
        String result = text(o, key, 64);
        if (!result.matches("[a-z0-9_.-]+")) throw new IllegalArgumentException("Invalid ID");
        return result;
    }
    /**
     * Only a JSON string is accepted (numbers and booleans throw, unlike opcional); it must not be
     * blank or longer than max, and it is returned without stripping.
     */
    private static String text(JsonObject o, String key, int max) {
        if (!o.has(key) || !o.get(key).isJsonPrimitive() || !o.getAsJsonPrimitive(key).isString())
            throw new IllegalArgumentException("Missing " + key);
        String value = o.get(key).getAsString();
        if (value.isBlank() || value.length() > max) throw new IllegalArgumentException("Invalid " + key);
        return value;
    }
}
