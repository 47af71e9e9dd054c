/*
 * Builds the marketplace portal's read model from a JSON response and rejects malformed data.
 * parse runs only for the "market" kind. It gathers one Listing per entry from the "entries"
 * array, then reads groups, counts, balance and the latest sale from the root "market" object.
 * Invalid group ids, seals, preview slots, counts or oversized items make it throw
 * IllegalArgumentException. Malformed price history or detail payloads are dropped to empty values
 * instead. All collections handed out are unmodifiable, so the record can be shared after parsing.
 */
package com.melvora.core.api.portal;

import com.melvora.core.api.gacha.GachaPresentation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read model for the marketplace portal: balance, slots, groups, counts, the
 * latest sale and per-entry listing data.
 */
public record MarketPresentation(boolean present, String balance, int slotsUsed,
                                 int slotsMax, int discount,
                                 List<Group> groups, Map<String, Integer> counts,
                                 int weekSales, String weekReceived, Sale sale,
                                 Map<String, Listing> listings) {

    /**
     * Returned for any other kind, or when neither a root market object nor any entry listing
     * exists; present is false and sale is null, so hasSale() reports false.
     */
    public static final MarketPresentation EMPTY = new MarketPresentation(
            false,
            "",
            0,
            0,
            0,
            List.of(),
            Map.of(),
            0,
            "",
            null,
            Map.of());

    /**
     * The only seal values listing() accepts; a missing seal defaults to "standard".
     */
    public static final Set<String> SEALS =
            Set.of("official", "renamed", "standard");

    /**
     * Accepted preview slots; the empty string means the listing has no preview, see
     * previewable().
     */
    public static final Set<String> PREVIEW_SLOTS =
            Set.of("", "hand", "head", "chest", "legs", "feet");

    public static final Set<String> ORDERS =
            Set.of("", "recent", "price_up", "price_down", "rarity");

    public static final String ALL = "all";
    /**
     * A tab the portal can filter by; ids are lowercase [a-z0-9_] and never equal ALL, which is
     * reserved for the total in counts.
     */
    public record Group(String id, String title) {}

    public record Sale(String title, String item, String amount,
                       String price, String buyer, int tier) {}

    /** One day of price history. */
    public record Dia(int diasAtras, double mediana, double menor, double maior, int vendas) {}

    /**
     * Parses up to seven days of history written as "days:median:low:high:sales" parts joined by
     * ';'. For example "0:5.0:4.0:6.0:3" gives Dia(0, 5.0, 4.0, 6.0, 3). Any bad part discards the
     * whole series rather than keeping a partial one.
     */
    static List<Dia> serie(String raw) {
        // The 600-character cap bounds the work before splitting; null or empty input means no
        // history.
        if (raw == null || raw.isEmpty() || raw.length() > 600) {
            return List.of();
        }
        List<Dia> out = new ArrayList<>();
        for (String parte : raw.split(";")) {
            String[] c = parte.split(":");
            // The size check fires on an eighth part, since out already holds seven entries by
            // then.
            if (c.length != 5 || out.size() >= 7) {
                return List.of();
            }
            try {
                int d = Integer.parseInt(c[0]);
                int q = Integer.parseInt(c[4]);
                double m = Double.parseDouble(c[1]);
                double a = Double.parseDouble(c[2]);
                double b = Double.parseDouble(c[3]);
                // Days ago must be 0 to 6 and sales at least 1. Prices must be finite and ordered
                // 0 <= low <= median <= high, so "0:5:6:7:1" fails because the low of 6 exceeds
                // the median of 5.
                if (d < 0 || d > 6 || q < 1 || !Double.isFinite(m)
                        || !Double.isFinite(a)
                        || !Double.isFinite(b)
                        || a < 0
                        || a > m
                        || m > b) {
                    return List.of();
                }
                out.add(new Dia(d, m, a, b, q));
            } catch (NumberFormatException e) {
                return List.of();
            }
        }
        return List.copyOf(out);
    }

    /** A lore line with an optional ARGB colour (0 when none was given). */
    public record LoreLine(String text, int color) {}

    /**
     * Per-entry listing state; seal, preview and blocked are restricted to the sets checked in
     * listing(). detail is empty, "=" or base64 text decoding to at most 8192 bytes.
     */
    public record Listing(String seal, String sealId, String base, String group,
                          List<LoreLine> lore, String listPrice, String avg,
                          int sales, String low, String high, double expiresIn,
                          double duration, String preview, String state, String buyer, String blocked,
                          String officialId, String officialTitle, String officialItem,
                          List<Dia> serie, String detail) {
        public static final Listing EMPTY = new Listing(
                "standard", "", "", "", List.of(), "", "", 0, "", "",
                0, 0, "", "", "", "", "", "", "", List.of(), "");

        /**
         * List.copyOf makes both lists unmodifiable and throws NullPointerException for a null
         * list or null element.
         */
        public Listing {
            lore = List.copyOf(lore);
            serie = List.copyOf(serie);
        }
        public boolean official() { return seal.equals("official"); }
        public boolean renamed() { return seal.equals("renamed"); }
        public boolean forgery() { return blocked.equals("forgery"); }
        /**
         * A history needs both an average price and at least one sale; an average with zero sales
         * counts as none.
         */
        public boolean hasHistory() { return !avg.isEmpty() && sales > 0; }
        public boolean hasBand() { return !low.isEmpty() && !high.isEmpty(); }
        public boolean previewable() { return !preview.isEmpty(); }
        /**
         * "=" means the detail item is the entry's own item, so the caller supplies it instead of
         * repeating the payload.
         */
        public String detailItem(String entryItem) { return detail.equals("=") ? entryItem : detail; }
        /** A listing is complete once its detail payload is present. */
        public boolean complete() { return !detail.isEmpty(); }
    }

    public Listing listing(String entryId) {
        return listings.getOrDefault(entryId, Listing.EMPTY);
    }
    /**
     * A null or empty group is looked up as ALL; -1 signals that the server sent no count for that
     * group, which differs from a real count of 0.
     */
    public int count(String group) {
        String g = group == null || group.isEmpty() ? ALL : group;
        return counts.getOrDefault(g, -1);
    }
    public boolean hasSale() { return sale != null; }

    public static MarketPresentation parse(JsonObject root, String kind) {
        if (!kind.equals("market")) {
            return EMPTY;
        }
        // A root market object that is missing or not an object is tolerated as long as some entry
        // carries listing data.
        JsonObject m = root.has("market") && root.get("market").isJsonObject()
                ? root.getAsJsonObject("market") : null;
        Map<String, Listing> listings = new LinkedHashMap<>();
        // Collect per-entry listing data keyed by entry id.
        if (root.has("entries") && root.get("entries").isJsonArray()) {
            for (JsonElement raw : root.getAsJsonArray("entries")) {
                if (!raw.isJsonObject()) continue;
                JsonObject e = raw.getAsJsonObject();
                // Entries without an id or a market object are skipped. A repeated id replaces the
                // earlier listing but keeps its original position in the LinkedHashMap.
                if (e.has("market") && e.get("market").isJsonObject() && e.has("id")) {
                    listings.put(e.get("id").getAsString(),
                            listing(e.getAsJsonObject("market")));
                }
            }
        }
        if (m == null && listings.isEmpty()) {
            return EMPTY;
        }
        if (m == null) {
            // The empty object makes every field below fall back to its default, so listings alone
            // still produce a present model.
            m = new JsonObject();
        }
        List<Group> groups = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (JsonElement raw : list(m, "groups", 12)) {
            JsonObject g = raw.getAsJsonObject();
            String id = GachaPresentation.text(g, "id", "", 32);
            // Ids must be 1 to 32 characters of [a-z0-9_], must not be "all" and must be unique;
            // the set add returns false on a duplicate.
            if (!id.matches("[a-z0-9_]{1,32}") || id.equals(ALL) || !ids.add(id)) {
                throw new IllegalArgumentException("Invalid market group");
            }
            groups.add(new Group(id, GachaPresentation.text(g, "title", "@" + id, 80)));
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (m.has("counts") && m.get("counts").isJsonObject()) {
            for (Map.Entry<String, JsonElement> c : m.getAsJsonObject("counts").entrySet()) {
                // The check runs before each insert, so a seventeenth key throws.
                if (counts.size() >= 16) {
                    throw new IllegalArgumentException("Too many market counts");
                }
                if (!c.getKey().matches("[a-z0-9_]{1,32}")) {
                    throw new IllegalArgumentException("Invalid market count");
                }
                int value = c.getValue().getAsInt();
                if (value < 0 || value > 100_000) {
                    throw new IllegalArgumentException("Invalid market count");
                }
                counts.put(c.getKey(), value);
            }
        }
        Sale sale = null;
        if (m.has("sale") && m.get("sale").isJsonObject()) {
            JsonObject s = m.getAsJsonObject("sale");
            sale = new Sale(
                    GachaPresentation.text(s, "title", "", 100),
                    itemPreview(s, "item"),
                    number(s, "amount"),
                    decimalText(s, "price"),
                    GachaPresentation.text(s, "buyer", "", 64),
                    GachaPresentation.integer(s, "tier", 0, 0, 6));
        }
        return new MarketPresentation(
                true,
                decimalText(m, "balance"),
                GachaPresentation.integer(m, "slotsUsed", 0, 0, 999),
                GachaPresentation.integer(m, "slotsMax", 0, 0, 999),
                GachaPresentation.integer(m, "discount", 0, 0, 90),
                List.copyOf(groups),
                Map.copyOf(counts),
                GachaPresentation.integer(m, "weekSales", 0, 0, 1_000_000),
                decimalText(m, "weekReceived"),
                sale,
                Collections.unmodifiableMap(listings));
    }

    /**
     * Validates the enumerated fields first, then builds the Listing; each text field is capped at
     * its own length.
     */
    private static Listing listing(JsonObject p) {
        String seal = GachaPresentation.text(p, "seal", "standard", 16);
        if (!SEALS.contains(seal)) {
            throw new IllegalArgumentException("Unknown market seal");
        }
        String preview = GachaPresentation.text(p, "preview", "", 8);
        if (!PREVIEW_SLOTS.contains(preview)) {
            throw new IllegalArgumentException("Unknown market preview slot");
        }
        String blocked = GachaPresentation.text(p, "blocked", "", 16);
        if (!blocked.isEmpty() && !blocked.equals("forgery")) {
            throw new IllegalArgumentException("Unknown market block");
        }
        String group = GachaPresentation.text(p, "group", "", 32);
        if (!group.isEmpty() && !group.matches("[a-z0-9_]{1,32}")) {
            throw new IllegalArgumentException("Invalid market group");
        }
        List<LoreLine> lore = new ArrayList<>();
        for (JsonElement raw : list(p, "lore", 10)) {
            // Each lore element is wrapped under a temporary key so the same capped text reader
            // used for object fields applies to array items.
            JsonObject tmp = new JsonObject();
            tmp.add("v", raw);
            lore.add(loreLine(GachaPresentation.text(tmp, "v", "", 140)));
        }
        String sealId = GachaPresentation.text(p, "sealId", "", 24);
        if (!sealId.isEmpty() && !sealId.matches("[A-Za-z0-9_.-]{1,24}")) {
            throw new IllegalArgumentException("Invalid seal id");
        }
        return new Listing(
                seal, sealId, GachaPresentation.text(p, "base", "", 80), group, lore,
                decimalText(p, "listPrice"), decimalText(p, "avg"),
                GachaPresentation.integer(p, "sales", 0, 0, 1_000_000),
                decimalText(p, "low"), decimalText(p, "high"),
                GachaPresentationBridge.number(p, "expiresIn", 0, 0, 31_536_000),
                GachaPresentationBridge.number(p, "duration", 0, 0, 31_536_000),
                preview, GachaPresentation.text(p, "state", "", 16), GachaPresentation.text(p, "buyer", "", 64),
                blocked,
                GachaPresentation.text(p, "officialId", "", 24), GachaPresentation.text(p, "officialTitle", "", 100),
                itemPreview(p, "officialItem"),
                serie(p.has("serie") && p.get("serie").isJsonPrimitive() ? p.get("serie").getAsString() : ""),
                detail(p, "detail"));
    }

    /**
     * A line such as "#FF8800|Sale" becomes text "Sale" with colour 0xFFFF8800; the alpha byte is
     * forced opaque. The length must exceed 8, so "#FF8800|" with no text stays plain text with
     * colour 0.
     */
    static LoreLine loreLine(String raw) {
        if (raw.length() > 8 && raw.charAt(0) == '#' && raw.charAt(7) == '|'
                && raw.substring(1, 7).matches("[0-9A-Fa-f]{6}")) {
            return new LoreLine(raw.substring(8), 0xFF000000
                    | Integer.parseInt(raw.substring(1, 7), 16));
        }
        return new LoreLine(raw, 0);
    }

    /**
     * A missing key yields an empty array, while a present non-array value or one above max
     * elements throws.
     */
    private static JsonArray list(JsonObject o, String key, int max) {
        if (!o.has(key)) return new JsonArray();
        if (!o.get(key).isJsonArray()) {
            throw new IllegalArgumentException("Expected list: " + key);
        }
        JsonArray a = o.getAsJsonArray(key);
        if (a.size() > max) {
            throw new IllegalArgumentException("Too many " + key);
        }
        return a;
    }

    /**
     * Missing or empty values become ""; otherwise the string goes through PortalModel.decimal and
     * is returned unchanged as text.
     */
    private static String decimalText(JsonObject o, String key) {
        if (!o.has(key)) return "";
        String value = o.get(key).getAsString();
        if (value.isEmpty()) return "";
        PortalModel.decimal(value);
        return value;
    }

    /**
     * Amounts must be 1 to 6 ASCII digits, so "0" passes but "-1" or "1000000" throw.
     */
    private static String number(JsonObject o, String key) {
        if (!o.has(key)) return "";
        String value = o.get(key).getAsString();
        if (!value.matches("[0-9]{1,6}")) {
            throw new IllegalArgumentException("Invalid amount");
        }
        return value;
    }

    /**
     * Unlike itemPreview, a bad payload here is blanked instead of thrown. 8192 bytes encode to
     * 10,924 base64 characters, so the 11,000-character gate rejects larger input before decoding.
     */
    static String detail(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonPrimitive()) return "";
        String v = o.get(key).getAsString();
        if (v.isEmpty() || v.equals("=")) return v;
        if (v.length() > 11_000) return "";
        try {
            return java.util.Base64.getDecoder().decode(v).length <= 8192
                    ? v : "";
        } catch (IllegalArgumentException notBase64) {
            return "";
        }
    }

    /**
     * A non-empty value must be valid base64; the decoder throws IllegalArgumentException
     * otherwise, and so does a decoded size above 8192 bytes.
     */
    private static String itemPreview(JsonObject o, String key) {
        String value = GachaPresentation.text(o, key, "", 11_000);
        if (!value.isEmpty()
                && java.util.Base64.getDecoder().decode(value).length > 8192) {
            throw new IllegalArgumentException("Item exceeds 8 KiB");
        }
        return value;
    }

    /**
     * Forwards to GachaPresentation.number with the same arguments.
     */
    private static final class GachaPresentationBridge {
        static double number(JsonObject o, String k, double fallback, double min, double max) {
            return GachaPresentation.number(o, k, fallback, min, max);
        }
    }

}
