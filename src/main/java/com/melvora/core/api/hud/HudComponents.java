/*
 * Builds ready-made HUD component JSON objects (alerts, toasts, objective trackers, party panels
 * and boss panels) for adding to a HUD document. Every object gets an id and a type through node,
 * which rejects blank or over-128-character ids. The list-based builders copy their input, cap its
 * size, and nest one child row or bar per entry under a children array. String values such as
 * current and maximum are written as given.
 */
package com.melvora.core.api.hud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Typed helpers that keep scripted HUD documents compact. */
public final class HudComponents {
    private HudComponents() {}

    public static JsonObject alert(String id, String title, String subtitle, String severity, long durationMillis) {
        JsonObject out = node(id, "alert");
        out.addProperty("text", title); out.addProperty("subtitle", subtitle);
        // A null severity becomes info and a negative duration becomes 0.
        out.addProperty("severity", Objects.toString(severity, "info")); out.addProperty("durationMillis", Math.max(0L, durationMillis));
        return out;
    }

    public static JsonObject toast(String id, String key, String title, String message, String category) {
        // Toasts without a key group under their own id; a null message and category become empty
        // and general.
        JsonObject out = node(id, "toast"); out.addProperty("groupKey", Objects.toString(key, id));
        out.addProperty("text", title); out.addProperty("message", Objects.toString(message, ""));
        out.addProperty("category", Objects.toString(category, "general"));
        return out;
    }

    /**
     * Null tasks count as none, and List.copyOf throws on null entries. Each task becomes a column
     * holding a text node and a progress bar whose ids are the task id plus _text and _progress,
     * so a task id must leave room for the suffix within 128 characters.
     */
    public static JsonObject objectives(String id, List<Objective> tasks) {
        List<Objective> safe = tasks == null ? List.of() : List.copyOf(tasks);
        if (safe.size() > 32) throw new IllegalArgumentException("At most 32 objectives");
        JsonObject out = container(id, "objective_tracker"); JsonArray children = out.getAsJsonArray("children");
        for (Objective task : safe) {
            JsonObject row = container(task.id(), "column"); row.add("children", new JsonArray());
            JsonArray parts = row.getAsJsonArray("children");
            JsonObject text = node(task.id() + "_text", "hud_text"); text.addProperty("text", task.text()); parts.add(text);
            JsonObject bar = node(task.id() + "_progress", "progress_bar");
            bar.addProperty("current", task.current()); bar.addProperty("maximum", task.maximum());
            bar.addProperty("complete", task.complete()); parts.add(bar);
            children.add(row);
        }
        return out;
    }

    /**
     * Child ids are prefixed with the party id and the member UUID: a 36-character UUID plus _name
     * adds 42 characters, so the party id may be at most 86 characters long.
     */
    public static JsonObject party(String id, List<PartyMember> members) {
        List<PartyMember> safe = members == null ? List.of() : List.copyOf(members);
        if (safe.size() > 20) throw new IllegalArgumentException("At most 20 party members");
        JsonObject out = container(id, "party_hud"); JsonArray children = out.getAsJsonArray("children");
        for (PartyMember member : safe) {
            JsonObject row = container(id + "_" + member.id(), "column"); JsonArray parts = row.getAsJsonArray("children");
            JsonObject title = node(id + "_" + member.id() + "_name", "hud_text");
            title.addProperty("text", member.name() + " · " + member.status()); parts.add(title);
            // The bar count per member is already capped at four by PartyMember.
            for (Bar value : member.bars()) {
                JsonObject bar = node(id + "_" + member.id() + "_" + value.id(), "resource_bar");
                bar.addProperty("current", value.current()); bar.addProperty("maximum", value.maximum()); parts.add(bar);
            }
            children.add(row);
        }
        return out;
    }

    /**
     * Each of up to three bars becomes a resource bar carrying its title and markers; name, phase
     * and ending sit on the container itself.
     */
    public static JsonObject boss(String id, String name, int phase, List<BossBar> bars, boolean ending) {
        List<BossBar> safe = bars == null ? List.of() : List.copyOf(bars);
        if (safe.size() > 3) throw new IllegalArgumentException("At most three boss bars");
        JsonObject out = container(id, "boss_hud"); out.addProperty("name", name);
        out.addProperty("phase", phase); out.addProperty("ending", ending);
        JsonArray children = out.getAsJsonArray("children");
        for (BossBar value : safe) {
            JsonObject bar = node(id + "_" + value.id(), "resource_bar");
            bar.addProperty("title", value.title()); bar.addProperty("current", value.current());
            bar.addProperty("maximum", value.maximum());
            JsonArray markers = new JsonArray(); value.markers().forEach(markers::add);
            bar.add("markers", markers); children.add(bar);
        }
        return out;
    }

    private static JsonObject node(String id, String type) {
        JsonObject out = new JsonObject(); out.addProperty("id", bounded(id)); out.addProperty("type", type); return out;
    }
    private static JsonObject container(String id, String type) { JsonObject out = node(id, type); out.add("children", new JsonArray()); return out; }
    /**
     * Null turns into an empty string, so a missing id fails the blank check as well.
     */
    private static String bounded(String value) {
        String safe = Objects.toString(value, "");
        if (safe.isBlank() || safe.length() > 128) throw new IllegalArgumentException("HUD id must contain 1-128 characters");
        return safe;
    }
    public record Objective(String id, String text, String current, String maximum, boolean complete) {}
    /**
     * Copies bars so that later edits to the caller's list do not change the member; null means no
     * bars.
     */
    public record PartyMember(UUID id, String name, String status, List<Bar> bars) {
        public PartyMember { bars = bars == null ? List.of() : List.copyOf(bars);
            if (bars.size() > 4) throw new IllegalArgumentException("At most four bars per party member"); }
    }
    public record Bar(String id, String current, String maximum) {}
    public record BossBar(String id, String title, String current, String maximum, List<String> markers) {
        public BossBar { markers = markers == null ? List.of() : List.copyOf(markers); }
    }
}
