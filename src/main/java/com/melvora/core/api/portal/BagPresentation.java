/*
 * Turns the `bag` object of a backpacks snapshot into an immutable view of the player's bag. parse
 * reads capacity, usage, the view mode, an optional upgrade, the last action's result and up to 30
 * history rows from `bag`. It then scans the root `entries` array and maps each entry id to its
 * per-entry Item metadata. Some unknown values are swapped for a fallback, while others, such as
 * an unknown view, make parse throw IllegalArgumentException. Callers look up entries through
 * item(entryId) and read derived figures such as free, full and ratio, which come from used and
 * capacity.
 */
package com.melvora.core.api.portal;

import com.melvora.core.api.gacha.GachaPresentation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Parses the `bag` branch of a backpacks snapshot. */
public record BagPresentation(boolean present, long used, long capacity,
                              String rank, boolean accept, int combat,
                              int order, String view, String sendItem,
                              long sendHave, Upgrade upgrade, Result result,
                              List<Row> history, Map<String, Item> items,
                              int total) {
    public record Upgrade(long from, long to, String label) {
        public static final Upgrade NONE = new Upgrade(0, 0, "");
        /**
         * Counts only when the upgrade raises capacity from a nonzero start, so from 0 to 50 is
         * absent, and NONE (0 to 0) is absent too.
         */
        public boolean present() { return to > from && from > 0; }
    }

    /** Outcome of the last bag action. */
    public record Result(String kind, int stacks, long items, long skipped,
                         String target, String id) {
        public static final Result NONE = new Result("", 0, 0, 0, "", "");
        /**
         * Needs both a kind and an id, so a result whose kind is "" (which RESULTS allows) never
         * counts as present, even when it has an id.
         */
        public boolean present() { return !kind.isEmpty() && !id.isEmpty(); }
    }

    public record Row(String when, String item, int tier, String text,
                      String kind, String seal, String who, int badge) {}

    /** Per-entry bag metadata. */
    public record Item(String group, int stack, boolean named, List<String> lore,
                       int recent, String match, String block, boolean clan,
                       boolean accept, long free, String preview,
                       boolean fav,
                       int armor,
                       int tough,
                       /** `d` compacted detail, or "=" for the entry's own item. */
                       String detail) {
        /**
         * Fallback for entries without bag metadata: group "o", stack 64, recent at
         * Integer.MAX_VALUE, and an empty detail, so complete() is false.
         */
        public static final Item EMPTY = new Item("o", 64, false, List.of(),
                Integer.MAX_VALUE, "", "", false, false, 0, "", false, 0, 0, "");

        /** Shorter form; the remaining fields take their defaults. */
        public Item(String group, int stack, boolean named, List<String> lore,
                    int recent, String match, String block, boolean clan,
                    boolean accept, long free, String preview) {
            // Sets fav to false, armor and tough to 0 and detail to "", so items built this way
            // report complete() as false.
            this(group, stack, named, lore, recent, match, block, clan, accept,
                    free, preview, false, 0, 0, "");
        }

        /**
         * Stores an unmodifiable copy of lore; List.copyOf throws NullPointerException on a null
         * list or a null element.
         */
        public Item { lore = List.copyOf(lore); }

        public String detailItem(String entryItem) {
            // "=" stands for the entry's own item, so the caller's entryItem is returned; any
            // other value, including "", is returned unchanged.
            return detail.equals("=") ? entryItem : detail;
        }

        public boolean complete() { return !detail.isEmpty(); }
        public boolean wearable() { return !preview.isEmpty(); }
        public boolean blocked() { return !block.isEmpty(); }
    }

    /**
     * Capacity 1 with used 0 gives free() 1, ratio() 0.0 and full() false, with no division by
     * zero.
     */
    public static final BagPresentation EMPTY =
            new BagPresentation(false, 0, 1, "", false, 0, 0, "stored", "", 0,
                    Upgrade.NONE, Result.NONE, List.of(), Map.of(), 0);
    public static final Set<String> GROUPS = Set.of("c", "e", "m", "s", "o");
    public static final Set<String> VIEWS = Set.of("stored", "send", "pick");
    public static final Set<String> RESULTS = Set.of("", "all", "same", "sent",
            "partial", "changed");
    public static final Set<String> ROW_KINDS = Set.of("sent", "received",
            "batch", "capacity");
    public static final Set<String> SEALS = Set.of("", "official", "renamed");
    public static final Set<String> BLOCKS = Set.of("", "dragon");
    public static final Set<String> PREVIEWS = Set.of("", "hand", "head",
            "chest", "legs", "feet");

    /**
     * Unknown entry ids get Item.EMPTY instead of null.
     */
    public Item item(String entryId) { return items.getOrDefault(entryId, Item.EMPTY); }
    public boolean sending() { return view.equals("send"); }
    public boolean picking() { return view.equals("pick"); }
    /**
     * Floored at zero: used 120 with capacity 100 gives 0, not -20.
     */
    public long free() { return Math.max(0, capacity - used); }
    /**
     * Counts as full at exactly capacity; over() below needs used to be strictly greater.
     */
    public boolean full() { return used >= capacity; }
    public boolean over() { return used > capacity; }
    /**
     * With total 50 and 40 entries shown, this returns true.
     */
    public boolean truncated(int shownStored) { return total > shownStored; }
    /** Used share for the fill bar, clamped to 1.0 when over capacity. */
    public double ratio() {
        // Used 30 of 40 gives 0.75, used 50 of 40 gives 1.0, and a capacity of zero or less draws
        // a full bar.
        return capacity <= 0 ? 1.0 : Math.min(1.0, (double) used / (double) capacity);
    }

    public static BagPresentation parse(JsonObject root, String kind) {
        // Any other kind yields EMPTY, whose present is false.
        if (!kind.equals("backpacks")) return EMPTY;
        if (!root.has("bag") || !root.get("bag").isJsonObject()) return EMPTY;
        JsonObject bag = root.getAsJsonObject("bag");
        long cap = GachaPresentation.longInteger(bag, "cap", 1, 1, 100_000_000);
        long used = GachaPresentation.longInteger(bag, "used", 0, 0, 100_000_000);
        String view = GachaPresentation.text(bag, "view", "stored", 8);
        // An unknown view fails the whole parse; history kinds and seals below fall back instead.
        if (!VIEWS.contains(view)) throw new IllegalArgumentException("Unknown bag view");
        Upgrade upgrade = Upgrade.NONE;
        if (bag.has("upgrade") && bag.get("upgrade").isJsonObject()) {
            JsonObject up = bag.getAsJsonObject("upgrade");
            upgrade = new Upgrade(
                    GachaPresentation.longInteger(up, "from", 0, 0, 100_000_000),
                    GachaPresentation.longInteger(up, "to", 0, 0, 100_000_000),
                    GachaPresentation.text(up, "label", "", 60));
        }
        Result result = Result.NONE;
        if (bag.has("result") && bag.get("result").isJsonObject()) {
            JsonObject rs = bag.getAsJsonObject("result");
            String rk = GachaPresentation.text(rs, "kind", "", 8);
            // A kind outside RESULTS leaves the result as NONE rather than throwing.
            if (RESULTS.contains(rk)) {
                result = new Result(rk,
                        GachaPresentation.integer(rs, "stacks", 0, 0, 1000),
                        GachaPresentation.longInteger(rs, "items", 0, 0, 100_000_000),
                        GachaPresentation.longInteger(rs, "skipped", 0, 0, 100_000_000),
                        GachaPresentation.text(rs, "target", "", 40),
                        GachaPresentation.text(rs, "id", "", 40));
            }
        }
        List<Row> rows = new ArrayList<>();
        // list throws when history is not an array or has more than 30 rows; getAsJsonObject then
        // throws on any row that is not an object.
        for (JsonElement raw : list(bag, "history", 30)) {
            JsonObject o = raw.getAsJsonObject();
            String ek = GachaPresentation.text(o, "kind", "batch", 12);
            String seal = GachaPresentation.text(o, "seal", "", 12);
            // Unknown row kinds become "batch" and unknown seals become "", so the row is kept.
            if (!ROW_KINDS.contains(ek)) ek = "batch";
            if (!SEALS.contains(seal)) seal = "";
            // Base64 item payload; dropped when it decodes past 8 KiB.
            String item = GachaPresentation.text(o, "item", "", 11_000);
            // The decoded size is checked, not the text length; invalid Base64 makes the decoder
            // throw IllegalArgumentException, which aborts parse.
            if (!item.isEmpty() && Base64.getDecoder().decode(item).length > 8192) item = "";
            // Only plain player-name characters are kept.
            String who = GachaPresentation.text(o, "who", "", 16);
            // A name with any other character, such as a space, is blanked rather than rejected.
            if (!who.matches("[A-Za-z0-9_]{0,16}")) who = "";
            rows.add(new Row(
                    GachaPresentation.text(o, "when", "", 24),
                    item,
                    GachaPresentation.integer(o, "tier", 0, 0, 6),
                    GachaPresentation.text(o, "text", "", 160),
                    ek,
                    seal,
                    who,
                    GachaPresentation.integer(o, "n", 0, 0, 999)));
        }
        // LinkedHashMap keeps snapshot order, and a repeated id overwrites the earlier entry's
        // metadata.
        Map<String, Item> items = new LinkedHashMap<>();
        if (root.has("entries") && root.get("entries").isJsonArray()) {
            for (JsonElement raw : root.getAsJsonArray("entries")) {
                if (!raw.isJsonObject()) continue;
                JsonObject o = raw.getAsJsonObject();
                // Entries without a `bag` object or an `id` are skipped, so item() later returns
                // Item.EMPTY for them.
                if (!o.has("bag") || !o.get("bag").isJsonObject() || !o.has("id")) continue;
                items.put(o.get("id").getAsString(), item(o.getAsJsonObject("bag")));
            }
        }
        return new BagPresentation(true, used, cap,
                GachaPresentation.text(bag, "rank", "", 40),
                GachaPresentation.bool(bag, "accept", false),
                GachaPresentation.integer(bag, "combat", 0, 0, 3600),
                GachaPresentation.integer(bag, "order", 0, 0, 3),
                view, GachaPresentation.text(bag, "sendItem", "", 64),
                GachaPresentation.longInteger(bag, "sendHave", 0, 0, 100_000_000),
                upgrade, result, List.copyOf(rows), Collections.unmodifiableMap(items),
                GachaPresentation.integer(bag, "total", 0, 0, 100_000));
    }

    private static Item item(JsonObject o) {
        String g = GachaPresentation.text(o, "g", "o", 2);
        // Any group outside GROUPS falls back to "o", the same group Item.EMPTY uses.
        if (!GROUPS.contains(g)) g = "o";
        // Unknown block values fail closed as blocked.
        String b = GachaPresentation.text(o, "b", "", 12);
        if (!BLOCKS.contains(b)) b = "dragon";
        List<String> lore = new ArrayList<>();
        for (JsonElement raw : list(o, "l", 4)) {
            // Each bare array element is wrapped under "v" so that the object-based text helper
            // can read it; blank lines are dropped, so lore can end up shorter than the up to 4
            // elements given.
            JsonObject one = new JsonObject();
            one.add("v", raw);
            String line = GachaPresentation.text(one, "v", "", 140);
            if (!line.isBlank()) lore.add(line);
        }
        String preview = GachaPresentation.text(o, "pv", "", 6);
        // An unknown slot becomes "", which makes wearable() false.
        if (!PREVIEWS.contains(preview)) preview = "";
        String match = GachaPresentation.text(o, "k", "", 64);
        // A non-empty match must be 1 to 64 letters, digits, underscores, dots or hyphens;
        // anything else fails the whole parse.
        if (!match.isEmpty() && !match.matches("[a-zA-Z0-9_.-]{1,64}"))
            throw new IllegalArgumentException("Invalid bag match");
        return new Item(g,
                GachaPresentation.integer(o, "ms", 64, 1, 64),
                GachaPresentation.bool(o, "cn", false), lore,
                GachaPresentation.integer(o, "r", Integer.MAX_VALUE, 0, Integer.MAX_VALUE),
                match, b, GachaPresentation.bool(o, "clan", false),
                GachaPresentation.bool(o, "ok", false),
                GachaPresentation.longInteger(o, "free", 0, 0, 100_000_000),
                preview, GachaPresentation.bool(o, "fv", false),
                GachaPresentation.integer(o, "ar", 0, 0, 1000),
                GachaPresentation.integer(o, "tg", 0, 0, 1000),
                MarketPresentation.detail(o, "d"));
    }

    /**
     * A missing key yields an empty array, while a non-array value or one longer than max throws
     * IllegalArgumentException.
     */
    private static JsonArray list(JsonObject o, String key, int max) {
        if (!o.has(key)) return new JsonArray();
        if (!o.get(key).isJsonArray()) throw new IllegalArgumentException("Expected list: " + key);
        JsonArray array = o.getAsJsonArray(key);
        if (array.size() > max) throw new IllegalArgumentException("Too many " + key);
        return array;
    }
}
