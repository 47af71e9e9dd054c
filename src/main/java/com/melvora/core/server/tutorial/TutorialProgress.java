/*
 * Tracks one player's tutorial progress as two string sets, objective keys of the form
 * "stepId/objectiveId" and completed step ids, plus flags for finished, intro presented and
 * skipped, and saves it as schema-1 JSON. signal, forceCurrent and forceFinish add objective keys
 * and then call reconcile, which applies migrateFrom links and marks steps complete strictly in
 * definition order. Objectives can be recorded for any step not yet completed, so early events
 * still count once earlier steps finish. Once finished is set, signal, forceFinish and reconcile
 * do nothing, and forceCurrent returns false.
 */
package com.melvora.core.server.tutorial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/** Persistent event accumulation that remains independent of step order. */
public final class TutorialProgress {
    /**
     * Holds keys such as "intro/move", capped at 4096; additions beyond the cap are skipped
     * without an error.
     */
    private final Set<String> objectives = new HashSet<>();
    private final Set<String> completed = new HashSet<>();
    private boolean finished;
    private boolean introPresented;
    private boolean skipped;
    public TutorialProgress() {}
    /**
     * schema must be 1 and objectives, completed and finished must be present; introPresented and
     * skipped default to false when absent.
     */
    public TutorialProgress(JsonObject json) {
        if (json.get("schema").getAsInt() != 1) {
            throw new IllegalArgumentException("Unknown tutorial progress schema");
        }
        read(json.getAsJsonArray("objectives"), objectives, 4096);
        read(json.getAsJsonArray("completed"), completed, 1024);
        finished = json.get("finished").getAsBoolean();
        introPresented = json.has("introPresented") && json.get("introPresented").getAsBoolean();
        skipped = json.has("skipped") && json.get("skipped").getAsBoolean();
    }

    /**
     * Each saved key is an id or "step/objective", using the same pattern as migrateFrom;
     * duplicates collapse in the set, and arrays over the limit are rejected.
     */
    private static void read(JsonArray array, Set<String> target, int max) {
        if (array == null || array.size() > max) {
            throw new IllegalArgumentException("Invalid tutorial progress");
        }
        for (JsonElement value : array) {
            String key = value.getAsString();
            if (!key.matches("[a-z0-9_.-]{1,64}(/[a-z0-9_.-]{1,64})?")) {
                throw new IllegalArgumentException("Invalid saved tutorial key");
            }
            target.add(key);
        }
    }

    /**
     * The copy is built through the JSON round trip, so it gets its own new sets.
     */
    public TutorialProgress copy() { return new TutorialProgress(json()); }

    /** @return true when the event recorded a new objective. */
    public boolean signal(TutorialDefinition d, String event) {
        if (finished) return false;
        boolean changed = false;
        for (TutorialDefinition.Step step : d.steps()) {
            if (completed.contains(step.id())) continue;
            for (TutorialDefinition.Objective o : step.objectives()) {
                // One event can satisfy objectives in several incomplete steps, and each of them
                // gets a key.
                if (o.accepts(event) && objectives.size() < 4096) {
                    changed |= objectives.add(step.id() + "/" + o.id());
                }
            }
        }
        // reconcile runs only when a new key was added.
        if (changed) reconcile(d);
        return changed;
    }

    /** Completes every objective in the current step. */
    public boolean forceCurrent(TutorialDefinition d) {
        TutorialDefinition.Step step = current(d);
        if (step == null) return false;
        for (TutorialDefinition.Objective objective : step.objectives()) {
            // Optional objectives are filled as well as required ones.
            if (objectives.size() < 4096) objectives.add(step.id() + "/" + objective.id());
        }
        reconcile(d);
        return true;
    }

    /** Completes the whole tutorial. */
    public boolean forceFinish(TutorialDefinition d) {
        if (finished) return false;
        for (TutorialDefinition.Step step : d.steps()) {
            for (TutorialDefinition.Objective objective : step.objectives()) {
                if (objectives.size() < 4096) objectives.add(step.id() + "/" + objective.id());
            }
        }
        reconcile(d);
        // Returns finished rather than true, so this reports false if the 4096 cap stopped some
        // objectives from being added.
        return finished;
    }

    /** Applies migrated objectives, then completes leading steps whose required objectives are done. */
    public void reconcile(TutorialDefinition d) {
        if (finished) return;
        for (TutorialDefinition.Step step : d.steps()) {
            for (TutorialDefinition.Objective goal : step.objectives()) {
                // A migrateFrom entry containing "/" is checked as a full key, and a bare id is
                // checked in the same step. For example, goal "jump" in step "b" with ["a/jump",
                // "hop"] is added if "a/jump" or "b/hop" is recorded. This is a single pass, so a
                // key added here for a later step cannot satisfy an earlier goal until the next
                // call.
                if (objectives.size() < 4096 && goal.migrateFrom().stream().anyMatch(id ->
                        id.contains("/") ? objectives.contains(id) : done(step.id(), id))) {
                    objectives.add(step.id() + "/" + goal.id());
                }
            }
        }
        // Steps complete only as a leading run: the loop breaks at the first step with an undone
        // required objective, even if later steps are satisfied.
        for (TutorialDefinition.Step step : d.steps()) {
            if (completed.contains(step.id())) continue;
            if (!step.objectives().stream().allMatch(o -> o.optional()
                    || done(step.id(), o.id()))) break;
            if (completed.size() >= 1024) {
                throw new IllegalStateException(
                        "Tutorial history limit; use a new tutorial ID for a new season");
            }
            completed.add(step.id());
        }
        // finished becomes true when every step id in the current definition is completed.
        if (d.steps().stream().allMatch(s -> completed.contains(s.id()))) finished = true;
    }
    public boolean finished() { return finished; }
    public boolean introPresented() { return introPresented; }
    public void introPresented(boolean value) { introPresented = value; }
    public boolean skipped() { return skipped; }
    public void skipped(boolean value) { skipped = value; }
    public boolean completed(String step) { return completed.contains(step); }
    public boolean done(String step, String objective) {
        return objectives.contains(step + "/" + objective);
    }
    /**
     * Returns the first step in definition order that is not completed, or null once finished.
     */
    public TutorialDefinition.Step current(TutorialDefinition d) {
        return finished ? null : d.steps().stream().filter(s -> !completed.contains(s.id())).findFirst().orElse(null);
    }
    public int completedCount(TutorialDefinition d) {
        return (int) d.steps().stream().filter(s -> completed.contains(s.id())).count();
    }

    /**
     * pending lists every undone objective of the current step, optional ones included, with its
     * main event name.
     */
    public JsonObject diagnostics(TutorialDefinition d) {
        JsonObject out = new JsonObject();
        TutorialDefinition.Step step = current(d);
        out.addProperty("finished", finished);
        out.addProperty("step", step == null ? "" : step.id());
        out.addProperty("completedSteps", completedCount(d));
        out.addProperty("totalSteps", d.steps().size());
        JsonArray pending = new JsonArray();
        if (step != null) for (TutorialDefinition.Objective goal : step.objectives()) {
            if (!done(step.id(), goal.id())) {
                JsonObject item = new JsonObject();
                item.addProperty("id", goal.id());
                item.addProperty("event", goal.event());
                pending.add(item);
            }
        }
        out.add("pending", pending);
        return out;
    }
    /**
     * Keys are sorted so the output depends only on the set contents, not on HashSet order;
     * skipped is written only when true, and the constructor reads an absent value as false.
     */
    public JsonObject json() {
        JsonObject out = new JsonObject();
        out.addProperty("schema", 1);
        out.addProperty("finished", finished);
        out.addProperty("introPresented", introPresented);
        if (skipped) out.addProperty("skipped", true);
        JsonArray os = new JsonArray(), cs = new JsonArray();
        objectives.stream().sorted().forEach(os::add);
        completed.stream().sorted().forEach(cs::add);
        out.add("objectives", os);
        out.add("completed", cs);
        return out;
    }
}
