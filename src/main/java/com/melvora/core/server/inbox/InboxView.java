package com.melvora.core.server.inbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Builds the inbox screen model. The view only describes and selects;
 * {@link InboxEngine} merges, plans and moves goods.
 *
 * <p>Decoded records are kept in a cache keyed by receipt id and checked against the
 * record's id, sequence, amount and size before reuse.
 */
public final class InboxView<S> {
    /** Byte budget of one page. */
    public static final int BUDGET = 46 * 1024;
    /** Cards per page, also the width of the selection mask. */
    public static final int MAX_ENTRIES = 110;
    /** Origins listed per card; the rest are only counted. */
    public static final int MAX_SOURCES = 3;
    /** History rows and bytes shown on the screen. */
    public static final int HISTORY_ROWS = 12;
    public static final int HISTORY_BYTES = 9 * 1024;
    /** Rows listed in an action result. */
    public static final int RESULT_ROWS = 24;

    /** Sort orders. */
    public static final int RECENT = 0, NAME = 1, AMOUNT = 2, RARITY = 3;

    private final InboxEngine.Goods<S> goods;
    private final Function<S, Look> looks;
    private final Function<String, JsonObject> texts;
    private final String lang;
    private final Map<String, Read<S>> cache;

    public InboxView(InboxEngine.Goods<S> goods, Function<S, Look> looks,
                     Function<String, JsonObject> texts, String lang,
                     Map<String, Read<S>> cache) {
        this.goods = goods;
        this.looks = looks;
        this.texts = texts;
        this.lang = lang;
        this.cache = cache;
    }

    /**
     * Resolves a translatable title to its text in the view's language, falling back to
     * en_us, then pt_br, then the title itself.
     */
    private String name(Look l) {
        // Titles not starting with @ are literal text.
        if (!l.title().startsWith("@")) return l.title();
        JsonObject t = texts.apply(l.title());
        if (t == null) return l.title();
        // The view's language wins, then the two fixed fallbacks in order.
        for (String k : new String[]{lang, "en_us", "pt_br"}) {
            if (t.has(k)) return t.get(k).getAsString();
        }
        return l.title();
    }

    /** Display facts plus the serialized stack the client renders as its icon. */
    public record Look(String title, boolean named, int tier, String group, List<String> lore,
                       String item, String detail) {
    }

    /** Origins are the explanation for the aggregate; they never decide exchangeability. */
    public record Source(String origin, long amount, long when) {
    }

    /** A decoded record kept between renders, valid while id, sequence, amount and size match. */
    public static final class Read<S> {
        final String rid;
        final long seq;
        final long amount;
        final long size;
        final List<InboxEngine.Lot<S>> lots;

        Read(String rid, long seq, long amount, long size, List<InboxEngine.Lot<S>> lots) {
            this.rid = rid;
            this.seq = seq;
            this.amount = amount;
            this.size = size;
            this.lots = lots;
        }

        boolean same(String rid, long seq, long amount, long size) {
            return this.rid.equals(rid) && this.seq == seq && this.amount == amount && this.size == size;
        }
    }

    /**
     * Whether the record may hold something the wish wants. Without a matching cached
     * decode the answer is {@code true}.
     */
    public static <S> boolean may(Map<String, Read<S>> cache, String rid, String key, long seq,
                                  long amount, long size, InboxEngine.Wish wish) {
        Read<S> known = cache.get(rid);
        // The cache is keyed by receipt id, but the identity compared here is the key that put
        // stored, together with sequence, amount and size. Any mismatch falls through to true.
        if (known != null && known.same(key, seq, amount, size)) {
            for (InboxEngine.Lot<S> lot : known.lots) if (wish.wants(lot.key())) return true;
            return false;
        }
        // With no usable decode, the record cannot be ruled out, so it must still be fetched and
        // decoded.
        return true;
    }

    /**
     * Caches a merged decode. A record with no live lots is not cached and answers
     * {@code false}.
     */
    public boolean put(String rid, String key, long seq, long amount, long size, List<? extends S> raw) {
        if (rid == null || rid.isEmpty() || raw == null) return false;
        List<InboxEngine.Lot<S>> lots = InboxEngine.merge(goods, raw);
        // A decode with no live lots is not cached, so needs keeps reporting true for that record.
        if (lots.isEmpty()) return false;
        cache.put(rid, new Read<>(key, seq, amount, size, lots));
        return true;
    }

    private final Map<String, Group<S>> groups = new LinkedHashMap<>();
    private final Set<String> seen = new HashSet<>(); // distinct record ids
    private final Set<String> locks = new LinkedHashSet<>();
    private long since = Long.MAX_VALUE;
    private int records;

    /**
     * Zero or a negative value disables freshness by restoring the unreachable bound.
     */
    public void since(long seen) { since = seen <= 0 ? Long.MAX_VALUE : seen; }
    public void lock(String key) {
        if (key != null && key.matches("[0-9a-f]{24}")) locks.add(key);
    }

    public int records() { return records; }
    public Collection<Group<S>> groups() { return groups.values(); }

    /** Whether the cached decode can be reused as-is; otherwise the raw stacks are needed. */
    public boolean needs(String rid, String key, long seq, long amount, long size) {
        Read<S> known = cache.get(rid);
        return known == null || !known.same(key, seq, amount, size);
    }

    /** A name, tier and one exchangeability key. Locks never create a separate aggregate. */
    public static final class Group<S> {
        public final String key;
        public final S sample;
        public long total;
        public long newest;
        public int rank;
        /** Position in the newest-first order, assigned in {@code sorted}. */
        public int recent;
        public final int first;
        public boolean fresh;
        public boolean locked;
        public Look look;
        public final List<Source> sources = new ArrayList<>();
        Group(String key, S sample, int first) { this.key = key; this.sample = sample; this.first = first; }
    }

    /** Adds a cached record's lots to the groups, once per record id. */
    public boolean add(String rid, String name, long when) {
        Read<S> cached = cache.get(rid);
        if (cached == null) return false;
        // seen is only filled for records that have a cached decode, so a record added before its
        // decode is cached can be added later.
        if (!seen.add(rid)) return false; // each record counts once
        records++;
        // The receipt id's date is only a fallback for display and ordering. Freshness below still
        // tests the given time, so a record without one is never fresh.
        long at = when > 0 ? when : date(rid);
        for (InboxEngine.Lot<S> lot : cached.lots) {
            if (lot.amount() <= 0) continue;
            Group<S> g = groups.get(lot.key());
            // first is the insertion index, the final tie-breaker that makes the order
            // deterministic.
            if (g == null) groups.put(lot.key(), g = new Group<>(lot.key(), lot.sample(), groups.size()));
            g.total = InboxEngine.add(g.total, lot.amount());
            g.newest = Math.max(g.newest, at);
            // rank is the ordinal of the latest record feeding the group. Among groups with equal
            // newest times, the one fed by a later-added record sorts first.
            g.rank = Math.max(g.rank, records);
            // With since left at Long.MAX_VALUE, this test can never pass.
            if (when > since) g.fresh = true;
            g.sources.add(new Source(name, lot.amount(), at));
        }
        return true;
    }

    /** Drops cached decodes of records not added to this view. */
    public void prune() { cache.keySet().retainAll(seen); }

    private static final java.util.regex.Pattern DATE =
        java.util.regex.Pattern.compile("g(20\\d{2})(\\d{2})(\\d{2})t(\\d{2})(\\d{2})");

    /** Epoch milliseconds of the date encoded in a receipt id, or zero when there is none. */
    static long date(String rid) {
        java.util.regex.Matcher m = DATE.matcher(rid);
        // find accepts the pattern anywhere in the id. Seconds are taken as zero, and the server's
        // default zone decides the instant, so the same id can map to different millis on
        // different hosts.
        if (!m.find()) return 0;
        try {
            return java.time.LocalDateTime.of(
                Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)))
                .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (java.time.DateTimeException forged) {
            return 0; // a well-shaped but impossible date must not abort the whole scan
        }
    }

    public List<Group<S>> sorted(int sort) {
        List<Group<S>> all = new ArrayList<>(groups.values());
        for (Group<S> g : all) {
            // A group's look is computed once and reused across builds. Lock state is re-read
            // every time.
            if (g.look == null) g.look = looks.apply(g.sample);
            g.locked = locks.contains(g.key);
        }
        // Newest first; 'first' is the final tie-breaker so the order is deterministic.
        Comparator<Group<S>> recent = Comparator.<Group<S>>comparingLong(g -> -g.newest)
            .thenComparingInt(g -> -g.rank).thenComparingInt(g -> g.first);
        all.sort(recent);
        // 'recent' is the position in that order, assigned before any display sort.
        for (int r = 0; r < all.size(); r++) all.get(r).recent = r;
        Comparator<Group<S>> cmp = switch (sort) {
            // fold strips combining marks after NFD and lowercases with the root locale, so
            // accented and plain letters sort together.
            case NAME -> Comparator.<Group<S>, String>comparing(g -> fold(name(g.look))).thenComparing(recent);
            case AMOUNT -> Comparator.<Group<S>>comparingLong(g -> -g.total).thenComparing(recent);
            case RARITY -> Comparator.<Group<S>>comparingInt(g -> -g.look.tier()).thenComparing(recent);
            default -> recent;
        };
        // Unknown sort values fall back to the newest-first order.
        if (sort != RECENT) all.sort(cmp);
        return all;
    }

    private static String fold(String s) {
        return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT);
    }

    public String build(String root, List<? extends S> current, int sort, int page,
                        String history, String result, java.util.function.Function<Long, String> stamp) {
        JsonObject data = JsonParser.parseString(root).getAsJsonObject();
        InboxEngine.Space<S> space = new InboxEngine.Space<>(goods, current);
        List<Group<S>> ordered = sorted(sort);

        JsonObject panel = new JsonObject();
        long units = 0;
        int locked = 0;
        int fresh = 0;
        // This local map shadows the field. TreeMap emits group names in sorted order.
        Map<String, Integer> groups = new TreeMap<>();
        // Per origin: number of groups it feeds and the total amount.
        Map<String, long[]> totals = new HashMap<>();
        for (Group<S> g : ordered) {
            units = InboxEngine.add(units, g.total);
            if (g.locked) locked++;
            if (g.fresh) fresh++;
            groups.merge(g.look.group(), 1, Integer::sum);
            // An origin counts once per group.
            Set<String> origins = new HashSet<>();
            for (Source s : g.sources) {
                long[] r = totals.computeIfAbsent(s.origin(), k -> new long[2]);
                // r[0] counts each origin once per group, while r[1] sums every source amount,
                // including repeats within a group.
                if (origins.add(s.origin())) r[0]++;
                r[1] = InboxEngine.add(r[1], s.amount());
            }
        }
        List<InboxEngine.Lot<S>> all = new ArrayList<>();
        // What a take-all would move, leaving locked groups in place.
        for (Group<S> g : this.groups.values()) {
            if (!g.locked) all.add(new InboxEngine.Lot<>(g.key, g.sample, g.total));
        }
        // The plan runs over one synthetic entry holding every unlocked group. It only feeds the
        // take-all counters; nothing is moved here.
        InboxEngine.Plan<S> everything = InboxEngine.plan(goods, current,
            List.of(new InboxEngine.Entry("tela", "", 0, all)), new InboxEngine.Wish().everything());
        int taking = 0;
        int done = 0;
        for (InboxEngine.Line<S> l : everything.lines) {
            if (l.taken() > 0) taking++;
            if (l.left() == 0) done++;
        }
        panel.addProperty("v", 1);
        panel.addProperty("free", space.free());
        panel.addProperty("slots", 36);
        panel.addProperty("units", units);
        panel.addProperty("types", ordered.size());
        panel.addProperty("recs", records);
        panel.addProperty("all", everything.taken);
        panel.addProperty("allT", taking);
        panel.addProperty("allD", done);
        panel.addProperty("locks", locked);
        panel.addProperty("new", fresh);
        panel.addProperty("order", sort);
        JsonObject grouped = new JsonObject();
        groups.forEach(grouped::addProperty);
        panel.add("grp", grouped);
        JsonArray sources = new JsonArray();
        totals.entrySet().stream()
            .sorted(Comparator.<Map.Entry<String, long[]>>comparingLong(e -> -e.getValue()[0])
                .thenComparing(Map.Entry::getKey))
            .forEach(e -> {
                JsonArray row = new JsonArray();
                row.add(e.getKey()); row.add(e.getValue()[0]); row.add(e.getValue()[1]);
                sources.add(row);
            });
        panel.add("src", sources);
        JsonArray rows = history(history, stamp);
        if (rows.size() > 0) panel.add("hist", rows);
        if (result != null && !result.isEmpty()) panel.add("res", JsonParser.parseString(result));
        data.add("inbox", panel);

        // History titles share the page's translations, so their cost is charged before
        // cards fill the remaining room.
        Set<String> sent = new HashSet<>();
        Set<String> assigned = new HashSet<>();
        if (rows.size() > 0) titles(rows, sent);
        // Base cost is the page without cards plus 1500 bytes of slack.
        int size = bytes(data.toString()) + 1500; // fixed slack
        for (String key : sent) size += dictionary(key);

        // Pages are consecutive slices of the sorted order, cut before a card would pass the
        // byte budget or the entry cap. A card that fits nowhere still gets a page of its own.
        List<Integer> starts = new ArrayList<>(List.of(0));
        List<JsonObject> rendered = new ArrayList<>();
        int used = size;
        int within = 0;
        for (int i = 0; i < ordered.size(); i++) {
            JsonObject card = card(ordered.get(i), space, stamp);
            String key = ordered.get(i).look.title();
            // Translations are rebuilt per page, so a key's cost is charged again on each page.
            int cost = bytes(card.toString()) + 1;
            // A translation is charged only the first time its key appears on the current page,
            // and never when history has already charged it.
            int entry = key.startsWith("@") && !sent.contains(key) && !assigned.contains(key)
                ? dictionary(key) : 0;
            // A page is cut only after it holds at least one card. A card larger than the budget
            // therefore still gets a page of its own instead of looping or being lost.
            if (within > 0 && (used + cost + entry > BUDGET || within >= MAX_ENTRIES)) {
                starts.add(i);
                // Each page restarts from the base size, which includes the history translations.
                // Every page pays for them because they are shipped with every page.
                used = size;
                within = 0;
                assigned.clear();
                // The new page starts with an empty assigned set, so this card's translation is
                // charged again unless history already paid for it.
                entry = key.startsWith("@") && !sent.contains(key) ? dictionary(key) : 0;
            }
            if (key.startsWith("@")) assigned.add(key);
            rendered.add(card);
            used += cost + entry;
            within++;
        }

        int pages = starts.size();
        // starts always holds 0, so pages is at least 1 even with no groups. Out-of-range page
        // requests are clamped to the first or last page.
        page = Math.max(0, Math.min(page, pages - 1));
        int from = starts.get(page);
        int until = page + 1 < pages ? starts.get(page + 1) : ordered.size();
        JsonArray entries = new JsonArray();
        List<String> keys = new ArrayList<>();
        // History titles are shipped on every page, together with the titles of the cards on this
        // page.
        Set<String> shipped = new LinkedHashSet<>(sent);
        for (int i = from; i < until; i++) {
            entries.add(rendered.get(i));
            keys.add(ordered.get(i).key);
            if (ordered.get(i).look.title().startsWith("@")) shipped.add(ordered.get(i).look.title());
        }
        JsonObject names = data.has("translations") && data.get("translations").isJsonObject()
            ? data.getAsJsonObject("translations") : new JsonObject();
        for (String key : shipped) {
            JsonObject one = texts.apply(key);
            // A translation already present in the root document is kept as is.
            if (one != null && !names.has(key)) names.add(key, one);
        }
        data.add("translations", names);
        data.add("entries", entries);
        panel.addProperty("page", page);
        panel.addProperty("pages", pages);
        panel.addProperty("from", from);
        // Fingerprint of the page's card keys, in order.
        this.stamp = stamp(keys);
        this.keys = List.copyOf(keys);
        panel.addProperty("stamp", this.stamp);
        data.add("actions", actions(entries.size(), units, pages));
        return data.toString();
    }

    private int dictionary(String key) {
        JsonObject one = texts.apply(key);
        return one == null ? 0 : bytes(one.toString()) + bytes(key) + 4;
    }

    private static void titles(JsonArray rows, Set<String> sent) {
        for (JsonElement row : rows) {
            JsonObject o = row.getAsJsonObject();
            if (!o.has("i")) continue;
            for (JsonElement icon : o.getAsJsonArray("i")) {
                String title = icon.getAsJsonObject().get("t").getAsString();
                if (title.startsWith("@")) sent.add(title);
            }
        }
    }

    /** The last built page's composition. */
    private String stamp = "";
    private List<String> keys = List.of();

    public String stamp() { return stamp; }
    public List<String> keys() { return keys; }

    /** CRC32 of the comma-joined keys, in decimal. */
    public static String stamp(List<String> keys) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(String.join(",", keys).getBytes(StandardCharsets.US_ASCII));
        return Long.toString(crc.getValue());
    }

    private JsonObject card(Group<S> group, InboxEngine.Space<S> space,
                            java.util.function.Function<Long, String> stamp) {
        JsonObject out = new JsonObject();
        // Cards and result rows share the k. prefix on the group key.
        out.addProperty("id", "k." + group.key);
        out.addProperty("title", group.look.title());
        if (!group.look.item().isEmpty()) {
            out.addProperty("item", group.look.item());
        } else {
            out.addProperty("icon", "dragonminez:textures/item/champions/reward.png");
        }
        if (group.look.tier() > 0) out.addProperty("tier", group.look.tier());

        JsonObject inbox = new JsonObject();
        inbox.addProperty("n", group.total);
        // Room ready for this exact stack; only positive room is reported.
        long loose = space.loose(group.sample);
        if (loose > 0) inbox.addProperty("lo", loose);
        // The stack cap is at least 1. The common value 64 is omitted to save bytes.
        int cap = Math.max(1, goods.max(group.sample));
        if (cap != 64) inbox.addProperty("ms", cap);
        inbox.addProperty("g", group.look.group());
        if (group.look.named()) inbox.addProperty("cn", true);
        if (group.locked) inbox.addProperty("lk", true);
        if (group.fresh) inbox.addProperty("nw", true);
        inbox.addProperty("r", group.recent);
        inbox.addProperty("f", group.first);
        if (!group.look.lore().isEmpty()) {
            JsonArray lore = new JsonArray();
            for (String line : group.look.lore()) lore.add(line);
            inbox.add("l", lore);
        }
        if (!group.look.detail().isEmpty()) inbox.addProperty("d", group.look.detail());
        // Display-only origins, newest first, summed per origin and time label.
        List<Source> sources = new ArrayList<>(group.sources);
        sources.sort(Comparator.<Source>comparingLong(s -> -s.when()));
        LinkedHashMap<String, long[]> origins = new LinkedHashMap<>();
        for (Source s : sources) {
            // The key is origin and time label joined by a newline. Sorting newest first before
            // grouping makes the map's insertion order newest first too.
            long[] t = origins.computeIfAbsent(s.origin() + "\n"
                + (s.when() > 0 ? stamp.apply(s.when()) : ""), k -> new long[1]);
            t[0] = InboxEngine.add(t[0], s.amount());
        }
        JsonArray top = new JsonArray();
        Set<String> all = new LinkedHashSet<>();
        for (Map.Entry<String, long[]> e : origins.entrySet()) {
            // The limit -1 keeps an empty trailing label, so parts[1] always exists.
            String[] parts = e.getKey().split("\n", -1);
            all.add(parts[0]);
            // continue, not break, so all still collects every origin name for the o list.
            if (top.size() >= MAX_SOURCES) continue;
            JsonArray row = new JsonArray();
            row.add(parts[0]); row.add(e.getValue()[0]); row.add(parts[1]);
            top.add(row);
        }
        inbox.add("s", top);
        // sn counts origin and time rows, not distinct origins. o is sent only when more than one
        // distinct origin exists.
        if (origins.size() > top.size()) {
            inbox.addProperty("sn", origins.size());
            if (all.size() > 1) inbox.addProperty("o", String.join(",", all));
        }
        out.add("inbox", inbox);
        return out;
    }

    /**
     * Screen actions. Field bounds are fixed, except the take amount and the last page.
     */
    private static JsonArray actions(int cards, long units, int pages) {
        JsonArray out = new JsonArray();
        boolean held = units > 0;
        out.add(action("take", held,
            field("item", "0", MAX_KEY), field("amount", "0", Long.toString(Math.max(0, units)))));
        out.add(action("take_all", held));
        // The mask bound is 2^n - 1 for n cards, clamped to 1..110; for example, 3 cards give 7.
        // 2^110 has 34 digits, within the 40 that selected accepts.
        out.add(action("take_sel", held, selection(cards), field("stamp", "0", "4294967295")));
        out.add(action("lock", held, field("item", "0", MAX_KEY)));
        out.add(action("order", true, field("value", "0", "3")));
        out.add(action("page", true, field("value", "0", Long.toString(Math.max(0, pages - 1)))));
        out.add(action("go", true, field("value", "0", "15")));
        return out;
    }

    private static JsonObject action(String id, boolean enabled, JsonObject... fields) {
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("label", "@inbox_do_" + id);
        out.addProperty("enabled", enabled);
        out.addProperty("requiresConfirmation", false);
        JsonArray list = new JsonArray();
        for (JsonObject f : fields) list.add(f);
        if (list.size() > 0) out.add("fields", list);
        return out;
    }

    private static JsonObject field(String id, String minimum, String maximum) {
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("value", minimum);
        out.addProperty("min", minimum);
        out.addProperty("max", maximum);
        out.addProperty("integer", true);
        return out;
    }

    private static JsonObject selection(int pages) {
        return field("selection", "0",
            java.math.BigInteger.ONE.shiftLeft(Math.max(1, Math.min(MAX_ENTRIES, pages)))
                .subtract(java.math.BigInteger.ONE).toString());
    }

    /** Largest 96-bit key, in decimal. */
    static final String MAX_KEY = java.math.BigInteger.ONE.shiftLeft(96).subtract(java.math.BigInteger.ONE).toString();

    /** Most locks kept at once. */
    public static final int MAX_LOCKS = 128;
    /** History rows kept in storage. */
    public static final int KEEP_HISTORY = 20;
    public static final int HISTORY_ICONS = 5;

    /** Decimal form of a 24-digit hex key, or "0" when it is not one. */
    public static String number(String hex) {
        // This is the inverse of key: 24 lowercase hex digits are 96 bits, at most 29 decimal
        // digits.
        return hex != null && hex.matches("[0-9a-f]{24}") ? new java.math.BigInteger(hex, 16).toString() : "0";
    }

    /** Empty means corrupt durable data; callers must skip that stack rather than alias it. */
    public static String key(String decimal) {
        if (decimal == null || !decimal.matches("\\d{1,29}")) return "";
        java.math.BigInteger value = new java.math.BigInteger(decimal);
        // A 29-digit value can still exceed 96 bits, so the width is checked after parsing.
        if (value.bitLength() > 96) return "";
        String hex = value.toString(16);
        // The result is left-padded to 24 hex digits, the form lock, toggle and number expect.
        return "0".repeat(24 - hex.length()) + hex;
    }

    /** Returns guarded page-local keys in displayed order. */
    public static List<String> selected(List<String> keys, String mask) {
        List<String> out = new ArrayList<>();
        if (mask == null || !mask.matches("\\d{1,40}")) return out;
        java.math.BigInteger bits = new java.math.BigInteger(mask);
        // Bit i selects the i-th card of the page. Bits beyond the page's card count are ignored,
        // and the result keeps page order.
        for (int i = 0; i < keys.size(); i++) if (bits.testBit(i)) out.add(keys.get(i));
        return out;
    }

    /** Bounded, deduplicated, order-stable lock toggle. */
    public static String toggle(String current, String group) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // An empty string splits to one empty token, which the pattern filters out.
        if (current != null) for (String key : current.split(",")) {
            if (key.matches("[0-9a-f]{24}")) out.add(key);
        }
        // remove returns true when the key was already locked, so the call unlocks it. A new lock
        // is added only while fewer than MAX_LOCKS are held; at the cap the request is dropped
        // silently.
        if (group != null && group.matches("[0-9a-f]{24}") && !out.remove(group)
            && out.size() < MAX_LOCKS) out.add(group);
        return String.join(",", out);
    }

    /** Prepends a summary of a completed withdrawal to the stored history, keeping at most {@link #KEEP_HISTORY} rows. */
    public String remember(String previous, InboxEngine.Plan<S> plan, String title, long when) {
        JsonArray rows = new JsonArray();
        JsonObject row = new JsonObject();
        row.addProperty("a", when);
        row.addProperty("m", title);
        row.addProperty("n", plan.taken);
        List<InboxEngine.Line<S>> taken = new ArrayList<>();
        long left = 0;
        for (InboxEngine.Line<S> line : plan.lines) if (line.taken() > 0) {
            taken.add(line);
            // Here left sums only lines that took something. result sums every line.
            left = InboxEngine.add(left, line.left());
        }
        row.addProperty("t", taken.size());
        row.addProperty("l", left);
        JsonArray icons = new JsonArray();
        // Only the icon count is capped; 'n' stays the full amount taken.
        rank(taken);
        for (InboxEngine.Line<S> line : taken.subList(0, Math.min(HISTORY_ICONS, taken.size()))) {
            Look look = looks.apply(line.sample());
            JsonObject i = new JsonObject();
            i.addProperty("t", look.title());
            if (look.named()) i.addProperty("c", true);
            // An item over 700 characters is left out; the row keeps its title and count.
            if (look.item().length() <= 700) i.addProperty("i", look.item());
            i.addProperty("n", line.taken());
            if (look.tier() > 0) i.addProperty("r", look.tier());
            icons.add(i);
        }
        row.add("i", icons);
        rows.add(row);
        for (JsonElement old : parse(previous)) {
            // Older rows follow the new one until KEEP_HISTORY rows are reached, whatever their
            // shape.
            if (rows.size() < KEEP_HISTORY) rows.add(old);
        }
        return rows.toString();
    }

    /** Highest tier first, then largest amount taken. */
    private void rank(List<InboxEngine.Line<S>> rows) {
        rows.sort(Comparator.<InboxEngine.Line<S>>comparingInt(
                row -> -looks.apply(row.sample()).tier())
            .thenComparingLong(row -> -row.taken()));
    }

    private static JsonArray parse(String raw) {
        if (raw == null || raw.isBlank()) return new JsonArray();
        // Corrupt stored history reads as empty, so the screen still opens.
        try { return JsonParser.parseString(raw).getAsJsonArray(); }
        catch (RuntimeException corrupt) { return new JsonArray(); /* never trap the screen */ }
    }

    private static JsonArray history(String stored, Function<Long, String> stamp) {
        JsonArray out = new JsonArray();
        int bytes = 0;
        for (JsonElement value : parse(stored)) {
            // Reading stops at the first non-object row, so rows after it are not shown.
            if (out.size() >= HISTORY_ROWS || !value.isJsonObject()) break;
            JsonObject row = value.getAsJsonObject().deepCopy();
            long when = row.has("a") ? row.get("a").getAsLong() : 0L;
            row.remove("a");
            // The raw time a is replaced by its formatted label w, or an empty label when it is
            // missing.
            row.addProperty("w", when > 0 ? stamp.apply(when) : "");
            int size = bytes(row.toString());
            // Over budget, item icons are dropped first. If the row still does not fit, it and all
            // later rows are left out.
            if (bytes + size > HISTORY_BYTES) {
                // Drop the item icons before dropping the row.
                if (row.has("i")) for (JsonElement i : row.getAsJsonArray("i")) i.getAsJsonObject().remove("i");
                size = bytes(row.toString());
                if (bytes + size > HISTORY_BYTES) break;
            }
            bytes += size;
            out.add(row);
        }
        return out;
    }

    /** Summary of one action's outcome. */
    public String result(String id, String title, InboxEngine.Plan<S> plan) {
        JsonObject out = new JsonObject();
        // The id is cut to 40 characters.
        out.addProperty("id", id.length() > 40 ? id.substring(0, 40) : id);
        out.addProperty("m", title);
        out.addProperty("n", plan.taken);
        List<InboxEngine.Line<S>> taken = new ArrayList<>();
        long left = 0;
        int partial = 0;
        int zero = 0;
        for (InboxEngine.Line<S> line : plan.lines) {
            if (line.taken() > 0) taken.add(line);
            // A line that took less than wanted counts as partial if it took something, otherwise
            // as zero.
            if (line.taken() < line.wanted()) {
                if (line.taken() > 0) partial++; else zero++;
            }
            left = InboxEngine.add(left, line.left());
        }
        out.addProperty("l", left);
        out.addProperty("t", taken.size());
        if (partial > 0) out.addProperty("p", partial);
        if (zero > 0) out.addProperty("z", zero);
        JsonArray icons = new JsonArray();
        rank(taken);
        for (InboxEngine.Line<S> line : taken.subList(0, Math.min(RESULT_ROWS, taken.size()))) {
            JsonArray row = new JsonArray();
            row.add("k." + line.key());
            row.add(line.taken());
            row.add(line.left());
            icons.add(row);
        }
        out.add("i", icons);
        return out.toString();
    }

    /**
     * Sizes are UTF-8 byte counts, the unit BUDGET and HISTORY_BYTES are measured in.
     */
    static int bytes(String value) { return value.getBytes(StandardCharsets.UTF_8).length; }
}
