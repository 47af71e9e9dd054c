/*
 * Turns the `inbox` object of a rewards snapshot into an immutable view of claimable rewards.
 * parse reads slots and pages first, because they bound free and page, then group counts, up to 64
 * sources, up to 24 past claims, per-entry Item data from the root `entries`, a decimal stamp and
 * the optional claim result. A malformed past claim or claim result falls back to a blank
 * placeholder. A malformed source, entry list or stamp makes parse throw. Item.fits and
 * Item.slotsFor convert between free slots and reward units using the loose units and the stack
 * size.
 */
package com.melvora.core.api.portal;

import com.melvora.core.api.gacha.GachaPresentation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Parses the `inbox` branch of a rewards snapshot: group counts, sources,
 * past claims, the optional claim result and per-entry items. */
public record InboxPresentation(boolean present, int free, int slots, long units,
                                int types, int records, long all, int allTypes,
                                int allDone, int locks, int fresh, int order,
                                int page, int pages, int from, long stamp,
                                Map<String, Integer> groups, List<Source> sources,
                                List<Past> history, Result result,
                                Map<String, Item> items) {
    /** A grant source with its type and unit counts. */
    public record Source(String code, int types, long units) {}
    /** One source's contribution to an item. */
    public record From(String code, long amount, String when) {}
    /** Claimable reward item. `codes` holds every source code of the item,
     * not only those of the itemised `from` lines. */
    public record Item(long amount, long loose, int stack, String group,
                       boolean named, boolean locked, boolean fresh, int rank,
                       int first, List<String> lore, String detail,
                       List<From> from, int more, Set<String> codes) {
        /**
         * Fallback for unknown entries: nothing claimable, stack 64, group "o", no sources.
         */
        public static final Item EMPTY = new Item(0, 0, 64, "o", false, false,
                false, 0, 0, List.of(), "", List.of(), 0, Set.of());
        /**
         * Stores unmodifiable copies; Set.copyOf does not keep the LinkedHashSet's insertion
         * order, so codes iterate in an unspecified order.
         */
        public Item {
            lore = List.copyOf(lore);
            from = List.copyOf(from);
            codes = Set.copyOf(codes);
        }
        public String detailItem(String entryItem) {
            return detail.equals("=") ? entryItem : detail;
        }
        public boolean complete() { return !detail.isEmpty(); }
        /** Units of this reward that fit in `free` extra slots. */
        public long fits(int free) {
            // Loose units plus free slots times stack, capped by amount and by 9e12. Example:
            // amount 500, loose 10, free 3, stack 64 gives 10 + 192 = 202, so 202 fit. A negative
            // free counts as 0 and a stack below 1 counts as 1.
            return Math.min(amount, Math.min(9_000_000_000_000L,
                    loose + (long) Math.max(0, free) * Math.max(1, stack)));
        }
        public long slotsFor(long units) {
            // Units beyond the loose ones need new slots, rounded up: units 130, loose 2, stack 64
            // gives 128, and (128 + 63) / 64 = 2 slots.
            long loose = units - this.loose;
            return loose <= 0 ? 0 : (loose + stack - 1) / Math.max(1, stack);
        }
    }
    /** One item line of a past claim. */
    public record PastItem(String title, boolean named, String item, long amount, int tier) {}
    /** One past claim with its item lines. */
    public record Past(String when, String mode, long amount, int types,
                       long left, List<PastItem> items) {
        public Past { items = List.copyOf(items); }
    }
    /** One entry of a claim result: amount taken and amount left. */
    public record Got(String entry, long taken, long left) {}
    public record Result(String id, String mode, long amount, long left,
                         int types, int part, int none, List<Got> items) {
        public static final Result NONE = new Result("", "one", 0, 0, 0, 0, 0, List.of());
        public Result { items = List.copyOf(items); }
        /**
         * Only the id decides presence; NONE's mode "one" is just its placeholder.
         */
        public boolean present() { return !id.isEmpty(); }
    }

    /**
     * With slots 36 and free 0, used() is 36; pages 1 makes paged() false.
     */
    public static final InboxPresentation EMPTY = new InboxPresentation(
            false, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, Map.of(), List.of(),
            List.of(), Result.NONE, Map.of());

    /** Upper bound for parsed amounts. */
    public static final long MAX = 9_000_000_000_000L;
    /** Known source codes; unknown codes map to "outras". */
    public static final Set<String> CODES = Set.of("coleta", "passe",
            "convergencia", "desafios", "bosses", "vouchers", "desejos", "duelos",
            "invasao", "mercado", "planetas", "espaco", "ranks", "tutorial",
            "prestigio", "torneios", "diarias", "faccao", "clube", "fazendas",
            "realidades", "eventos", "outras");
    public static final Set<String> MODES = Set.of("one", "sel", "all");

    public Item item(String entryId) { return items.getOrDefault(entryId, Item.EMPTY); }

    /**
     * Floored at zero in case free exceeds slots.
     */
    public int used() { return Math.max(0, slots - free); }
    public boolean empty() { return units <= 0; }
    public int group(String code) {
        // An empty code stands for all groups and returns the total type count; a code with no
        // count returns 0.
        return code.isEmpty() ? types : groups.getOrDefault(code, 0);
    }

    public boolean paged() { return pages > 1; }

    public static InboxPresentation parse(JsonObject root, String kind) {
        if (!kind.equals("rewards")) return EMPTY;
        if (!root.has("inbox") || !root.get("inbox").isJsonObject()) return EMPTY;
        JsonObject in = root.getAsJsonObject("inbox");
        // Read before the other fields because they bound free and page: pages 5 lets page range
        // from 0 to 4.
        int slots = GachaPresentation.integer(in, "slots", 36, 1, 64);
        int pages = GachaPresentation.integer(in, "pages", 1, 1, 10_000);
        Map<String, Integer> groups = new LinkedHashMap<>();
        // Only the five BagPresentation.GROUPS codes are read, and other keys are ignored; without
        // `grp` the map stays empty, so group() gives 0 for every non-empty code.
        if (in.has("grp") && in.get("grp").isJsonObject()) {
            JsonObject grp = in.getAsJsonObject("grp");
            for (String code : BagPresentation.GROUPS)
                groups.put(code, GachaPresentation.integer(grp, code, 0, 0, 1_000_000));
        }
        List<Source> src = new ArrayList<>();
        // Each source is an array of code, type count and unit count; a non-array element or a
        // missing position throws and fails parse; unknown codes become "outras".
        for (JsonElement raw : list(in, "src", 64)) {
            JsonArray a = raw.getAsJsonArray();
            src.add(new Source(code(a.get(0).getAsString()),
                    (int) clamp(a.get(1), 0, 1_000_000), clamp(a.get(2), 0, MAX)));
        }
        List<Past> history = new ArrayList<>();
        // A hist element that is not an object throws here; errors inside a claim are absorbed by
        // past().
        for (JsonElement raw : list(in, "hist", 24)) history.add(past(raw.getAsJsonObject()));
        Map<String, Item> items = new LinkedHashMap<>();
        if (root.has("entries") && root.get("entries").isJsonArray()) {
            for (JsonElement raw : root.getAsJsonArray("entries")) {
                if (!raw.isJsonObject()) continue;
                JsonObject o = raw.getAsJsonObject();
                // Entries without an `inbox` object or an `id` are skipped; a repeated id
                // overwrites the earlier one.
                if (!o.has("inbox") || !o.get("inbox").isJsonObject() || !o.has("id")) continue;
                items.put(o.get("id").getAsString(), item(o.getAsJsonObject("inbox")));
            }
        }
        // The stamp arrives as a decimal string of up to ten digits; anything
        // else is rejected.
        String stampText = GachaPresentation.text(in, "stamp", "0", 12);
        if (!stampText.matches("[0-9]{1,10}"))
            throw new IllegalArgumentException("Invalid inbox stamp");
        // Ten digits always fit in a long, so parseLong cannot overflow; result(in) never throws
        // and falls back to Result.NONE.
        return new InboxPresentation(true,
                GachaPresentation.integer(in, "free", 0, 0, slots), slots,
                GachaPresentation.longInteger(in, "units", 0, 0, MAX),
                GachaPresentation.integer(in, "types", 0, 0, 1_000_000),
                GachaPresentation.integer(in, "recs", 0, 0, 1_000_000),
                GachaPresentation.longInteger(in, "all", 0, 0, MAX),
                GachaPresentation.integer(in, "allT", 0, 0, 1_000_000),
                GachaPresentation.integer(in, "allD", 0, 0, 1_000_000),
                GachaPresentation.integer(in, "locks", 0, 0, 1_000_000),
                GachaPresentation.integer(in, "new", 0, 0, 1_000_000),
                GachaPresentation.integer(in, "order", 0, 0, 3),
                GachaPresentation.integer(in, "page", 0, 0, pages - 1), pages,
                GachaPresentation.integer(in, "from", 0, 0, 1_000_000),
                Long.parseLong(stampText),
                Collections.unmodifiableMap(groups), List.copyOf(src),
                List.copyOf(history), result(in), Collections.unmodifiableMap(items));
    }

    /**
     * Collapses every unknown source code into the catch-all "outras" bucket.
     */
    private static String code(String code) { return CODES.contains(code) ? code : "outras"; }
    private static long clamp(JsonElement e, long min, long max) {
        // Example: -5 with range 0 to MAX becomes 0; getAsLong throws for elements Gson cannot
        // read as a number.
        return Math.max(min, Math.min(max, e.getAsLong()));
    }

    private static Item item(JsonObject o) {
        String g = GachaPresentation.text(o, "g", "o", 2);
        if (!BagPresentation.GROUPS.contains(g)) g = "o";
        List<String> lore = new ArrayList<>();
        // Reads lore the same way as the bag: bare elements are wrapped under "v", blanks are
        // dropped, and at most 4 are allowed.
        for (JsonElement raw : list(o, "l", 4)) {
            JsonObject one = new JsonObject();
            one.add("v", raw);
            String line = GachaPresentation.text(one, "v", "", 140);
            if (!line.isBlank()) lore.add(line);
        }
        List<From> from = new ArrayList<>();
        // Every source code of the reward, not only the itemised ones.
        Set<String> codes = new LinkedHashSet<>();
        // Each `s` element is an array of code, amount and time; the time is wrapped under "w" so
        // it can go through the text helper.
        for (JsonElement raw : list(o, "s", 8)) {
            JsonArray a = raw.getAsJsonArray();
            JsonObject one = new JsonObject();
            one.add("w", a.get(2));
            String origin = code(a.get(0).getAsString());
            from.add(new From(origin, clamp(a.get(1), 0, MAX),
                    GachaPresentation.text(one, "w", "", 40)));
            codes.add(origin);
        }
        // `o`: comma-joined origin codes, merged into the same set.
        for (String part : GachaPresentation.text(o, "o", "", 400).split(",")) {
            // Empty pieces from doubled or trailing commas are skipped, unknown codes become
            // "outras", and the set merges duplicates with the `s` codes.
            if (!part.isEmpty()) codes.add(code(part));
        }
        // `sn` is the total origin count; `more` counts those not itemised.
        int sourceCount = GachaPresentation.integer(o, "sn", from.size(), 0, 1_000_000);
        // sn 5 with 3 `s` lines gives more 2; when sn is absent it defaults to from.size(), so
        // more is 0.
        return new Item(GachaPresentation.longInteger(o, "n", 0, 0, MAX),
                GachaPresentation.longInteger(o, "lo", 0, 0, MAX),
                GachaPresentation.integer(o, "ms", 64, 1, 64), g,
                GachaPresentation.bool(o, "cn", false),
                GachaPresentation.bool(o, "lk", false),
                GachaPresentation.bool(o, "nw", false),
                GachaPresentation.integer(o, "r", 0, 0, Integer.MAX_VALUE),
                GachaPresentation.integer(o, "f", 0, 0, Integer.MAX_VALUE),
                lore, MarketPresentation.detail(o, "d"), from,
                Math.max(0, sourceCount - from.size()), codes);
    }

    private static Past past(JsonObject o) {
        List<PastItem> items = new ArrayList<>();
        // Any RuntimeException, such as more than 8 items or a non-object item, replaces the whole
        // claim with a blank one, so the history row remains but its details are lost.
        try {
            for (JsonElement raw : list(o, "i", 8)) {
                JsonObject one = raw.getAsJsonObject();
                String detail = GachaPresentation.text(one, "i", "", 1_200);
                items.add(new PastItem(GachaPresentation.text(one, "t", "", 140),
                        GachaPresentation.bool(one, "c", false), detail,
                        GachaPresentation.longInteger(one, "n", 0, 0, MAX),
                        GachaPresentation.integer(one, "r", 0, 0, 6)));
            }
            String mode = GachaPresentation.text(o, "m", "one", 4);
            return new Past(GachaPresentation.text(o, "w", "", 40),
                    MODES.contains(mode) ? mode : "one",
                    GachaPresentation.longInteger(o, "n", 0, 0, MAX),
                    GachaPresentation.integer(o, "t", 0, 0, 1_000_000),
                    GachaPresentation.longInteger(o, "l", 0, 0, MAX), items);
        } catch (RuntimeException ignored) {
            // Placeholder claim: no time, mode "one", zero amounts, no items.
            return new Past("", "one", 0, 0, 0, List.of());
        }
    }

    private static Result result(JsonObject root) {
        if (!root.has("res") || !root.get("res").isJsonObject()) return Result.NONE;
        try {
            JsonObject o = root.getAsJsonObject("res");
            List<Got> items = new ArrayList<>();
            for (JsonElement raw : list(o, "i", 64)) {
                JsonArray a = raw.getAsJsonArray();
                String entry = a.get(0).getAsString();
                // Lines whose entry is not "k." followed by 24 lowercase hex digits are dropped
                // one by one without failing the result.
                if (!entry.matches("k\\.[0-9a-f]{24}")) continue;
                items.add(new Got(entry, clamp(a.get(1), 0, MAX), clamp(a.get(2), 0, MAX)));
            }
            String mode = GachaPresentation.text(o, "m", "one", 4);
            return new Result(GachaPresentation.text(o, "id", "", 40),
                    MODES.contains(mode) ? mode : "one",
                    GachaPresentation.longInteger(o, "n", 0, 0, MAX),
                    GachaPresentation.longInteger(o, "l", 0, 0, MAX),
                    GachaPresentation.integer(o, "t", 0, 0, 1_000_000),
                    GachaPresentation.integer(o, "p", 0, 0, 1_000_000),
                    GachaPresentation.integer(o, "z", 0, 0, 1_000_000), items);
        } catch (RuntimeException ignored) {
            // Any other malformed part, such as a short line array or more than 64 lines, discards
            // the whole result.
            return Result.NONE;
        }
    }

    /**
     * Same rules as the bag's list: a missing key gives an empty array, and a wrong type or too
     * many elements throws.
     */
    private static JsonArray list(JsonObject o, String key, int max) {
        if (!o.has(key)) return new JsonArray();
        if (!o.get(key).isJsonArray()) throw new IllegalArgumentException("Expected list: " + key);
        JsonArray array = o.getAsJsonArray(key);
        if (array.size() > max) throw new IllegalArgumentException("Too many " + key);
        return array;
    }
}
