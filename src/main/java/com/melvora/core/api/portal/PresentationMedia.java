/*
 * Holds the remote image URLs, per-language text overrides, motion style and control icons that a
 * presentation can carry, with `parse` reading them from a JSON object under fixed size caps per
 * section. The canonical constructor copies every map, nested translation maps included, so an
 * instance cannot be changed through maps the caller still holds. `text` resolves a display string
 * in three stages: this instance's translations, then a static table merged once at class load
 * from bundled JSON resources, then "@id|arg" templates whose parts resolve through `text` itself.
 */
package com.melvora.core.api.portal;

import com.melvora.core.api.gacha.GachaPresentation;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Remote images, translations, motion style and control icons for a presentation. */
public record PresentationMedia(Map<String, String> images,
									Map<String, Map<String, String>> translations,
									PresentationMotion motionStyle,
									Map<String, ControlIcon> controlIcons) {
	/**
	 * Passes an empty control icon map; the two-argument overload below adds
	 * `PresentationMotion.DEFAULT` as well.
	 */
	public PresentationMedia(Map<String, String> images, Map<String, Map<String, String>> translations, PresentationMotion motionStyle) {
		this(images, translations, motionStyle, Map.of());
	}
	public PresentationMedia(Map<String, String> images, Map<String, Map<String, String>> translations) { this(images, translations, PresentationMotion.DEFAULT); }
	public record ControlIcon(String icon, String iconUrl) {}
	/**
	 * These are the only language codes accepted inside a translation section; `text` maps any
	 * other requested language to en_us.
	 */
	public static final Set<String> LANGUAGES = Set.of("pt_br", "en_us", "es_es", "fr_fr");
	public static final PresentationMedia EMPTY = new PresentationMedia(Map.of(), Map.of());
	/**
	 * Built once by `loadAll` during class initialisation, so every instance shares one read-only
	 * table.
	 */
	private static final Map<String, Map<String, String>> BUILTIN = loadAll();
	/**
	 * `Map.copyOf` rejects null keys and values, so a null map or null entry throws
	 * `NullPointerException` here; the insertion order of the source maps is not kept.
	 */
	public PresentationMedia {
		images = Map.copyOf(images);
		controlIcons = Map.copyOf(controlIcons);
		LinkedHashMap<String, Map<String, String>> copy = new LinkedHashMap<>();
		translations.forEach((k, v) -> copy.put(k, Map.copyOf(v)));
		translations = Map.copyOf(copy);
	}

	/** Parses presentation media, rejecting oversized or invalid sections. */
	public static PresentationMedia parse(JsonObject p) {
		LinkedHashMap<String, String> images = new LinkedHashMap<>();
		LinkedHashMap<String, Map<String, String>> translations = new LinkedHashMap<>();
		if (p.has("images")) {
			JsonObject j = p.getAsJsonObject("images");
			// Caps are 32 images, 256 translated texts and 64 control icons, each checked before
			// any entry of that section is read.
			if (j.size() > 32) throw new IllegalArgumentException("At most 32 remote images");
			for (var e : j.entrySet()) {
				// The image key is wrapped in a temporary object because
				// `GachaPresentation.resource` reads a named field; an empty result is rejected.
				JsonObject key = new JsonObject();
				key.addProperty("id", e.getKey());
				String id = GachaPresentation.resource(key, "id", "");
				if (id.isEmpty()) throw new IllegalArgumentException("Image fallback required");
				// Unlike control icons below, an image whose URL comes back empty from
				// `RemoteIconPolicy.validate` fails the parse.
				String url = RemoteIconPolicy.validate(GachaPresentation.text(j, e.getKey(), "", 2048));
				if (url.isEmpty()) throw new IllegalArgumentException("Image URL required");
				images.put(id, url);
			}
		}
		if (p.has("translations")) {
			JsonObject j = p.getAsJsonObject("translations");
			if (j.size() > 256) throw new IllegalArgumentException("At most 256 translated texts");
			for (var e : j.entrySet()) {
				// Keys must be non-blank and at most 1200 chars, and each value is read with the
				// same 1200 cap; a single unsupported language code fails the whole parse.
				if (e.getKey().isBlank() || e.getKey().length() > 1200) throw new IllegalArgumentException("Translation key length");
				LinkedHashMap<String, String> values = new LinkedHashMap<>();
				JsonObject langs = e.getValue().getAsJsonObject();
				for (String lang : langs.keySet()) {
					if (!LANGUAGES.contains(lang)) throw new IllegalArgumentException("Unsupported language");
					values.put(lang, GachaPresentation.text(langs, lang, "", 1200));
				}
				translations.put(e.getKey(), values);
			}
		}
		LinkedHashMap<String, ControlIcon> controls = new LinkedHashMap<>();
		if (p.has("controlIcons")) {
			JsonObject j = p.getAsJsonObject("controlIcons");
			if (j.size() > 64) throw new IllegalArgumentException("At most 64 control icons");
			for (var e : j.entrySet()) {
				// Keys are 1 to 128 letters, digits, underscores, dots, colons or hyphens, e.g.
				// close.button:main passes but a key containing a space throws.
				if (!e.getKey().matches("[a-zA-Z0-9_.:-]{1,128}")) throw new IllegalArgumentException("Invalid control key");
				JsonObject icon = e.getValue().getAsJsonObject();
				controls.put(e.getKey(), new ControlIcon(GachaPresentation.resource(icon, "icon", ""), RemoteIconPolicy.validate(GachaPresentation.text(icon, "iconUrl", "", 2048))));
			}
		}
		// The motion style is read from the root object itself, not from a sub-section.
		return new PresentationMedia(images, translations, PresentationMotion.parse(p), controls);
	}

	/** Resolves a text id from these translations, then the built-in ones, then "@id|arg|..." templates. */
	public String text(String source, String language) {
		// Lookup order: an entry in this instance, else the built-in entry, then within that entry
		// the requested language, en_us, pt_br, and finally the id itself. An instance entry hides
		// the whole built-in entry, even for languages it lacks.
		String lang = LANGUAGES.contains(language) ? language : "en_us";
		Map<String, String> values = translations.get(source);
		if (values == null) values = BUILTIN.get(source);
		if (values != null) return values.getOrDefault(lang, values.getOrDefault("en_us", values.getOrDefault("pt_br", source)));
		// For "@greet|@name", the template comes from resolving "@greet", and each later part is
		// resolved and replaces {0}, {1} and so on in order. The -1 split limit keeps trailing
		// empty parts.
		if (source.startsWith("@") && source.contains("|")) {
			String[] parts = source.split("\\|", -1);
			String template = text(parts[0], lang);
			for (int i = 1; i < parts.length; i++) template = template.replace("{" + (i - 1) + "}", text(parts[i], lang));
			return template;
		}
		return source;
	}

	/**
	 * `putAll` replaces whole entries, so an id that appears in two files keeps only the later
	 * file's languages.
	 */
	private static Map<String, Map<String, String>> loadAll() {
		LinkedHashMap<String, Map<String, String>> result = new LinkedHashMap<>();
		for (String file : List.of("translations.json", "challenge_translations.json", "artifact_translations.json",
				"workbench_translations.json", "equipment_survival_translations.json", "artifact_workshop_translations.json",
				"farm_translations.json", "convergence_translations.json", "artifact_interface_translations.json",
				"services_translations.json", "tutorial_translations.json", "storage_translations.json", "rifts_duels_translations.json",
				"progression_translations.json", "main_dashboard_translations.json", "commerce_polish_translations.json",
				"rtp_desk_translations.json", "combat_translations.json", "market_translations.json",
				"store_translations.json", "bag_translations.json", "inbox_translations.json",
				"convergencia_translations.json", "boss_translations.json")) {
			result.putAll(load(file));
		}
		return Map.copyOf(result);
	}

	/** Loads one bundled UI translation file; a missing file yields no entries. */
	private static Map<String, Map<String, String>> load(String file) {
		// Reads from the classpath folder /assets/championscore/ui/. Each top-level value must be
		// an object of language-to-string pairs, otherwise Gson's `getAsJsonObject` or
		// `getAsString` throws and class initialisation fails.
		try (InputStream in = PresentationMedia.class.getResourceAsStream("/assets/championscore/ui/" + file)) {
			if (in == null) return Map.of();
			JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			LinkedHashMap<String, Map<String, String>> result = new LinkedHashMap<>();
			for (var e : root.entrySet()) {
				LinkedHashMap<String, String> values = new LinkedHashMap<>();
				e.getValue().getAsJsonObject().entrySet().forEach(v -> values.put(v.getKey(), v.getValue().getAsString()));
				result.put(e.getKey(), Map.copyOf(values));
			}
			return Map.copyOf(result);
		} catch (IOException e) { throw new IllegalStateException("UI translations unavailable", e); }
	}
}
