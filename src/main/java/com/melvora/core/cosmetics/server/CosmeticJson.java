/*
 * Parses cosmetic catalog and item JSON into Cosmetics records, and writes or reads other payloads
 * through one shared Gson instance. Every parse entry point first runs bounded, which caps the
 * character count (196608 by default) and the nesting depth before JsonParser or Gson sees the
 * text. Missing optional fields get defaults. Duplicate ids and slots are rejected with
 * IllegalArgumentException. Linked collections keep the input order.
 */
package com.melvora.core.cosmetics.server;

import com.melvora.core.cosmetics.api.Cosmetics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public final class CosmeticJson {
	/**
	 * With HTML escaping off, characters such as < and = are written literally instead of as
	 * unicode escapes.
	 */
	public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private CosmeticJson() {}

	public static Cosmetics.Catalog catalog(String text, long revision) {
		bounded(text);
		JsonObject root = JsonParser.parseString(text).getAsJsonObject();
		// Only version 1 is accepted. Categories are read before items, and both keep their file
		// order in the linked maps.
		if (root.get("version").getAsInt() != 1) throw new IllegalArgumentException("unknown_catalog_version");
		Map<String, Cosmetics.Category> categories = new LinkedHashMap<>();
		Map<String, Cosmetics.Item> items = new LinkedHashMap<>();
		for (JsonElement raw : root.getAsJsonArray("categories")) {
			JsonObject o = raw.getAsJsonObject();
			Cosmetics.Category category = new Cosmetics.Category(stringOr(o, "id", ""), stringOr(o, "label", ""),
				stringOr(o, "icon", ""), stringOr(o, "description", ""), boolOr(o, "enabled", true));
			if (categories.putIfAbsent(category.id(), category) != null) throw new IllegalArgumentException("duplicate_category");
		}
		for (JsonElement raw : root.getAsJsonArray("items")) {
			JsonObject o = raw.getAsJsonObject();
			LinkedHashSet<String> slots = new LinkedHashSet<>();
			// When occupiedSlots is absent, the item occupies one slot named after its categoryId,
			// e.g. categoryId "hat" gives slots [hat]. A repeated entry such as ["hat","hat"]
			// throws duplicate_slot.
			if (o.has("occupiedSlots")) o.getAsJsonArray("occupiedSlots").forEach(s -> { if (!slots.add(s.getAsString())) throw new IllegalArgumentException("duplicate_slot"); });
			else slots.add(stringOr(o, "categoryId", ""));
			Map<String, String> assets = new LinkedHashMap<>();
			if (o.has("assets")) o.getAsJsonObject("assets").entrySet().forEach(e -> assets.put(e.getKey(), e.getValue().getAsString()));
			Cosmetics.Item item = new Cosmetics.Item(stringOr(o, "id", ""), stringOr(o, "name", ""), stringOr(o, "categoryId", ""),
				stringOr(o, "provider", "champions:native"), stringOr(o, "description", ""), boolOr(o, "enabled", true),
				boolOr(o, "tintable", false), stringOr(o, "permission", ""), slots, assets);
			// putIfAbsent returns the earlier item for a repeated id, so the second occurrence
			// aborts the whole catalog instead of replacing the first.
			if (items.putIfAbsent(item.id(), item) != null) throw new IllegalArgumentException("duplicate_item");
		}
		return new Cosmetics.Catalog(revision, categories, items);
	}

	/**
	 * Applies the same field rules and defaults as a catalog item entry to one standalone object,
	 * without a duplicate-id check.
	 */
	public static Cosmetics.Item item(String text) {
		bounded(text);
		JsonObject o = JsonParser.parseString(text).getAsJsonObject();
		LinkedHashSet<String> slots = new LinkedHashSet<>();
		if (o.has("occupiedSlots")) o.getAsJsonArray("occupiedSlots").forEach(s -> { if (!slots.add(s.getAsString())) throw new IllegalArgumentException("duplicate_slot"); });
		else slots.add(stringOr(o, "categoryId", ""));
		Map<String, String> assets = new LinkedHashMap<>();
		if (o.has("assets")) o.getAsJsonObject("assets").entrySet().forEach(e -> assets.put(e.getKey(), e.getValue().getAsString()));
		return new Cosmetics.Item(stringOr(o, "id", ""), stringOr(o, "name", ""), stringOr(o, "categoryId", ""),
			stringOr(o, "provider", "champions:native"), stringOr(o, "description", ""), boolOr(o, "enabled", true),
			boolOr(o, "tintable", false), stringOr(o, "permission", ""), slots, assets);
	}

	/**
	 * The fallback is used only when the key is absent; a present key is always converted.
	 */
	private static String stringOr(JsonObject o, String name, String fallback) { return o.has(name) ? o.get(name).getAsString() : fallback; }
	private static boolean boolOr(JsonObject o, String name, boolean fallback) { return o.has(name) ? o.get(name).getAsBoolean() : fallback; }

	public static String write(Object value) { return write(value, 196608); }
	public static String write(Object value, int maximum) {
		String json = GSON.toJson(value);
		// The limit counts the UTF-16 chars of the JSON text, not encoded bytes.
		if (json.length() > maximum) throw new IllegalArgumentException("payload_too_large");
		return json;
	}

	public static <T> T read(String json, Class<T> type) { return read(json, type, 196608); }
	public static <T> T read(String json, Class<T> type, int maximum) {
		bounded(json, maximum);
		T value = GSON.fromJson(json, type);
		// Gson yields null for input such as the literal null, and that is rejected here, so
		// callers get a value or an exception.
		if (value == null) throw new IllegalArgumentException("empty_payload");
		return value;
	}

	private static void bounded(String json) { bounded(json, 196608); }
	// Rejects oversized input and nesting deeper than 32 levels before it reaches the parser.
	private static void bounded(String json, int maximum) {
		if (json == null || json.length() > maximum)
			throw new IllegalArgumentException("payload_too_large");
		int depth = 0;
		boolean quoted = false, escaped = false;
		// The scan tracks whether it is inside a string and whether the previous char was a
		// backslash, so brackets inside string values are not counted. For example, {"a":"[[["}
		// peaks at depth 1, and an escaped quote as in "\"[" keeps the string open.
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (quoted) {
				if (escaped) escaped = false; else if (c == '\\') escaped = true; else if (c == '"') quoted = false;
			} else if (c == '"') quoted = true;
			else if (c == '{' || c == '[') { if (++depth > 32) throw new IllegalArgumentException("json_too_deep"); }
			else if (c == '}' || c == ']') depth--;
		}
	}
}
