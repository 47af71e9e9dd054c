/*
 * Validates a JSON gacha catalog into immutable records and looks up banners by id. parse checks
 * size and revision, then reads categories before banners so each banner's tags can be checked
 * against category ids already seen. Offers and entries are read per banner, with a running entry
 * total kept across all banners. Every id passes through one pattern-and-duplicate check, and
 * every list passes through one bounded-array reader.
 */
package com.melvora.core.api.gacha;

import com.melvora.core.api.portal.PortalActionResult;
import com.melvora.core.api.portal.PresentationMedia;
import com.melvora.core.api.portal.RemoteIconPolicy;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Gacha browser catalog, including optional portal media and policy-checked icon URLs. */
public record GachaCatalog(String revision, String title, String subtitle, String balance,
                           GachaTheme theme, List<Category> categories, List<Banner> banners,
                           PresentationMedia media, PortalActionResult actionResult) {
    /**
     * Category tile; the three-argument constructor sets iconUrl to an empty string.
     */
    public record Category(String id, String title, String icon, String iconUrl) {
        public Category(String id, String title, String icon) { this(id, title, icon, ""); }
    }
    public record Offer(String id, int count, String cost, boolean enabled, String disabledReason) {}
    public record Entry(String id, String title, String detail, String chance, int tier, String icon) {}
    public record Banner(String id, List<String> categories, String title, String description,
                         String artwork, int accent, String requirement, String pity, String rules,
                         boolean enabled, List<Offer> offers, List<Entry> entries) {
        /**
         * List.copyOf makes the banner's lists unmodifiable and throws on a null list or a null
         * element, so later changes to the lists passed in are not seen.
         */
        public Banner { categories = List.copyOf(categories); offers = List.copyOf(offers); entries = List.copyOf(entries); }
    }
    public GachaCatalog { categories = List.copyOf(categories); banners = List.copyOf(banners); }
    /**
     * Rejects null and any text over 56 KiB (57344 bytes, counted as UTF-8 bytes rather than
     * chars) before parsing; a root that is not a JSON object throws from getAsJsonObject.
     */
    public static GachaCatalog parse(String json) {
        if (json == null || json.getBytes(StandardCharsets.UTF_8).length > 57344)
            throw new IllegalArgumentException("Catalog exceeds 56 KiB");
        return parse(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Re-serializes the object to apply the same 56 KiB limit, because callers can reach this
     * overload without the string check.
     */
    public static GachaCatalog parse(JsonObject p) {
        if (p.toString().getBytes(StandardCharsets.UTF_8).length > 57344)
            throw new IllegalArgumentException("Catalog exceeds 56 KiB");
        GachaPresentation.integer(p, "version", 1, 1, 1);
        String revision = GachaPresentation.text(p, "revision", "", 128);
        // revision is mandatory; resolveDemoIntent compares it with the revision in a client
        // payload.
        if (revision.isBlank()) throw new IllegalArgumentException("Catalog revision required");
        GachaTheme theme = GachaTheme.parse(p.has("theme") ? p.getAsJsonObject("theme") : null);
        List<Category> categories = new ArrayList<>();
        Set<String> categoryIds = new HashSet<>();
        // Categories must be read before banners, because categoryIds is the set that banner tags
        // are checked against.
        for (JsonElement raw : array(p, "categories", 32)) {
            JsonObject o = raw.getAsJsonObject();
            String id = id(o, categoryIds);
            categories.add(new Category(id, GachaPresentation.text(o, "title", id, 80), GachaPresentation.resource(o, "icon", ""), RemoteIconPolicy.validate(GachaPresentation.text(o, "iconUrl", "", 2048))));
        }
        List<Banner> banners = new ArrayList<>();
        Set<String> bannerIds = new HashSet<>();
        int entriesTotal = 0;
        for (JsonElement raw : array(p, "banners", 48)) {
            JsonObject o = raw.getAsJsonObject();
            // Banner ids share one set across the catalog, but offer and entry ids get a fresh set
            // per banner, so two banners may both use offer id demo-1.
            String id = id(o, bannerIds);
            List<String> tags = new ArrayList<>();
            for (JsonElement e : array(o, "categories", 32)) {
                String tag = e.getAsString();
                // A tag must name a category declared in this catalog and may appear only once per
                // banner.
                if (!categoryIds.contains(tag) || tags.contains(tag)) throw new IllegalArgumentException("Unknown/duplicate category");
                tags.add(tag);
            }
            List<Offer> offers = new ArrayList<>();
            Set<String> offerIds = new HashSet<>();
            for (JsonElement e : array(o, "offers", 4)) {
                JsonObject v = e.getAsJsonObject();
                offers.add(new Offer(id(v, offerIds), GachaPresentation.integer(v, "count", 1, 1, 10),
                        GachaPresentation.text(v, "cost", "", 160), GachaPresentation.bool(v, "enabled", false),
                        GachaPresentation.text(v, "disabledReason", "", 160)));
            }
            List<Entry> entries = new ArrayList<>();
            Set<String> entryIds = new HashSet<>();
            for (JsonElement e : array(o, "entries", 128)) {
                JsonObject v = e.getAsJsonObject();
                entries.add(new Entry(id(v, entryIds), GachaPresentation.text(v, "title", "Recompensa", 128), GachaPresentation.text(v, "detail", "", 240), GachaPresentation.text(v, "chance", "Chance não informada", 80), GachaPresentation.integer(v, "tier", 0, 0, 6), GachaPresentation.resource(v, "icon", "")));
            }
            // The 256 cap counts entries over all banners, not per banner; for example, eight
            // banners of seven entries each total 56 and pass.
            entriesTotal += entries.size();
            if (entriesTotal > 256)
                throw new IllegalArgumentException("Catalog total entries exceeds 256; page on server");
            // A missing accent defaults to the theme accent masked to its low 24 bits and written
            // as #RRGGBB, e.g. 0xFF33AAFF gives #33AAFF; banners and offers default to disabled.
            banners.add(new Banner(id, tags, GachaPresentation.text(o, "title", id, 100), GachaPresentation.text(o, "description", "", 512), GachaPresentation.resource(o, "artwork", ""), GachaPresentation.color(o, "accent", String.format("#%06X", theme.accent() & 0xFFFFFF)), GachaPresentation.text(o, "requirement", "", 180), GachaPresentation.text(o, "pity", "", 240), GachaPresentation.text(o, "rules", "", 1200), GachaPresentation.bool(o, "enabled", false), offers, entries));
        }
        return new GachaCatalog(revision, GachaPresentation.text(p, "title", "CONVERGÊNCIAS", 100), GachaPresentation.text(p, "subtitle", "Escolha seu próximo destino", 180), GachaPresentation.text(p, "balance", "", 200), theme, categories, banners, PresentationMedia.parse(p), PortalActionResult.parse(p));
    }
    /**
     * Linear scan that returns null when no banner has that id.
     */
    public Banner banner(String id) { return banners.stream().filter(b -> b.id().equals(id)).findFirst().orElse(null); }
    /**
     * The id defaults to empty, which the one-or-more pattern rejects, so a missing id throws;
     * ids.add returning false marks a duplicate within the given set.
     */
    private static String id(JsonObject p, Set<String> ids) { String id = GachaPresentation.text(p, "id", "", 96); if (!id.matches("[a-z0-9_:/.-]+") || !ids.add(id)) throw new IllegalArgumentException("Invalid/duplicate ID"); return id; }
    /**
     * An absent key yields an empty array, but a value that is not an array, or an array longer
     * than max, throws.
     */
    private static JsonArray array(JsonObject o, String k, int max) { if (!o.has(k)) return new JsonArray(); if (!o.get(k).isJsonArray() || o.getAsJsonArray(k).size() > max) throw new IllegalArgumentException("Invalid catalog array: " + k); return o.getAsJsonArray(k); }
}
