/*
 * Assembles a version 2 HUD document whose root is a column. Each add method validates its inputs,
 * appends one child node to the shared children array and returns the builder for chaining.
 * placement sets an optional layout object on the document, and build serializes the current
 * state, so the builder can keep growing after a build.
 */
package com.melvora.core.api.hud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Objects;

/** Fluent builder that emits the bounded HUD JSON document. */
public final class HudDocumentBuilder {
    private final JsonObject document = new JsonObject();
    private final JsonObject root = new JsonObject();
    private final JsonArray children = new JsonArray();

    public HudDocumentBuilder(String id) {
        // children is attached to root by reference here, so later appends land in the document
        // without re-adding it.
        document.addProperty("version", 2); root.addProperty("id", bounded(id));
        root.addProperty("type", "column"); root.add("children", children); document.add("root", root);
    }

    public HudDocumentBuilder placement(HudPlacement value) {
        // A null placement writes DEFAULT, and a second call replaces the earlier object.
        HudPlacement p = value == null ? HudPlacement.DEFAULT : value; JsonObject out = new JsonObject();
        out.addProperty("anchor", p.anchor().name()); out.addProperty("offsetX", p.offsetX());
        out.addProperty("offsetY", p.offsetY()); out.addProperty("width", p.preferredWidth());
        out.addProperty("height", p.preferredHeight()); out.addProperty("scale", p.scale());
        out.addProperty("stackGroup", p.stackGroup()); out.addProperty("collision", p.collision().name());
        out.addProperty("priority", p.occupationPriority()); out.addProperty("zIndex", p.zIndex());
        document.add("placement", out); return this;
    }

    public HudDocumentBuilder text(String id, String text, int color, int maxLines) {
        JsonObject n = node(id, "hud_text"); n.addProperty("text", bounded(text));
        // maxLines is clamped to 1..16, e.g. 40 becomes 16 and 0 becomes 1.
        n.addProperty("color", color); n.addProperty("maxLines", Math.max(1, Math.min(16, maxLines)));
        children.add(n); return this;
    }

    public HudDocumentBuilder progress(String id, String current, String maximum, boolean vertical) {
        JsonObject n = node(id, "progress_bar"); numbers(n, current, maximum); n.addProperty("vertical", vertical);
        children.add(n); return this;
    }

    public HudDocumentBuilder resource(String id, String current, String maximum, boolean damageTrail) {
        JsonObject n = node(id, "resource_bar"); numbers(n, current, maximum); n.addProperty("damageTrail", damageTrail);
        children.add(n); return this;
    }

    public HudDocumentBuilder countdown(String id, long deadlineMillis, long durationMillis) {
        JsonObject n = node(id, "progress_bar"); n.addProperty("deadlineMillis", deadlineMillis);
        // A duration of 0 or below is written as 1.
        n.addProperty("durationMillis", Math.max(1L, durationMillis)); n.addProperty("countdown", true);
        children.add(n); return this;
    }

    public HudDocumentBuilder component(JsonObject value) {
        // Adds a deep copy, so changing the caller's object afterwards does not alter the
        // document; null is ignored.
        if (value != null) children.add(value.deepCopy()); return this;
    }

    public String build() { return document.toString(); }

    private static JsonObject node(String id, String type) {
        JsonObject n = new JsonObject(); n.addProperty("id", bounded(id)); n.addProperty("type", type); return n;
    }

    private static void numbers(JsonObject n, String current, String maximum) {
        n.addProperty("current", decimal(current, false)); n.addProperty("maximum", decimal(maximum, true));
    }

    private static String decimal(String value, boolean positive) {
        // Null becomes an empty string, which BigDecimal rejects with NumberFormatException,
        // itself an IllegalArgumentException.
        String safe = Objects.toString(value, "").trim();
        if (safe.length() > 128) throw new IllegalArgumentException("HUD number exceeds 128 characters");
        BigDecimal parsed = new BigDecimal(safe);
        if (positive && parsed.signum() <= 0) throw new IllegalArgumentException("HUD maximum must be positive");
        // Writes the plain form, so 1E+3 becomes 1000 and 2.50 stays 2.50; only maximum must be
        // positive.
        return parsed.toPlainString();
    }

    private static String bounded(String value) {
        // Texts and ids both go through this check, so text nodes also hold at most 128
        // characters.
        String safe = Objects.toString(value, "");
        if (safe.isBlank() || safe.length() > 128) throw new IllegalArgumentException("HUD text/id must contain 1-128 characters");
        return safe;
    }
}
