/*
 * Plans how queued goods fit into a 36-slot inventory without touching the real inventory. Goods
 * abstracts the item type; merge folds item lists into Lots, one per group of same() items, and
 * split turns Lots back into stacks of at most max(). Space simulates the slots, Wish says which
 * keys and how much to take, and plan or whole return a Plan holding the filled Space, the entries
 * before and after, and one Line per key. Sums go through add, which saturates instead of
 * wrapping.
 */
package com.melvora.core.server.inbox;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class InboxEngine {
    /**
     * put fills empty slots starting at HOTBAR and wrapping, so slots 0 to 8 are used last.
     */
    public static final int SLOTS = 36;
    public static final int HOTBAR = 9;

    private InboxEngine() {}

    public interface Goods<S> {
        boolean empty(S item);
        boolean same(S left, S right);
        int max(S item);
        int count(S item);
        S copy(S item, int count);
        String key(S item);
    }

    /**
     * Amounts are longs and can exceed one stack; merge stores a count-1 copy as the sample.
     */
    public record Lot<S>(String key, S sample, long amount) {
        public Lot {
            if (amount < 0) throw new IllegalArgumentException("Negative lot");
        }

        public Lot<S> with(long next) {
            return new Lot<>(key, sample, next);
        }
    }

    public record Entry<S>(String event, String rid, long seq, List<Lot<S>> lots) {
        /**
         * List.copyOf makes lots unmodifiable and throws on a null list or null element.
         */
        public Entry(String event, String rid, long seq, List<Lot<S>> lots) {
            List<Lot<S>> safe = List.copyOf(lots);
            this.event = event;
            this.rid = rid;
            this.seq = seq;
            this.lots = safe;
        }

        public long total() {
            long sum = 0L;
            for (Lot<S> lot : lots) sum = add(sum, lot.amount);
            return sum;
        }

        public boolean empty() {
            return total() == 0L;
        }
    }

    /**
     * Overflow is detected when the result's sign differs from both operands'; Long.MAX_VALUE plus
     * 1 gives Long.MAX_VALUE, not a negative number.
     */
    public static long add(long left, long right) {
        long out = left + right;
        return ((left ^ out) & (right ^ out)) < 0L
                ? left < 0L ? Long.MIN_VALUE : Long.MAX_VALUE
                : out;
    }

    /**
     * Groups by same() in first-seen order, checking the previous group before scanning all
     * groups; [A×10, B×5, A×3] gives A 13 and B 5. Null, empty and non-positive items are skipped.
     */
    public static <S> List<Lot<S>> merge(Goods<S> goods, Iterable<? extends S> source) {
        List<S> items = new ArrayList<>();
        List<Long> totals = new ArrayList<>();
        int tail = -1;
        for (S item : source) {
            if (item == null || goods.empty(item)) continue;
            int amount = goods.count(item);
            if (amount <= 0) continue;
            if (tail >= 0 && goods.same(items.get(tail), item)) {
                totals.set(tail, add(totals.get(tail), amount));
                continue;
            }
            int found = -1;
            for (int i = 0; i < items.size() && found < 0; i++) {
                if (i != tail && goods.same(items.get(i), item)) found = i;
            }
            if (found < 0) {
                items.add(goods.copy(item, 1));
                totals.add((long) amount);
                tail = items.size() - 1;
            } else {
                totals.set(found, add(totals.get(found), amount));
                tail = found;
            }
        }
        List<Lot<S>> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            S sample = items.get(i);
            out.add(new Lot<>(goods.key(sample), sample, totals.get(i)));
        }
        return out;
    }

    /**
     * Cuts each lot into stacks of max(), with a floor of 1; 130 at max 64 gives 64, 64 and 2.
     */
    public static <S> List<S> split(Goods<S> goods, List<Lot<S>> lots) {
        List<S> out = new ArrayList<>();
        for (Lot<S> lot : lots) {
            int max = Math.max(1, goods.max(lot.sample));
            long left = lot.amount;
            while (left > 0L) {
                int part = (int) Math.min(max, left);
                out.add(goods.copy(lot.sample, part));
                left -= part;
            }
        }
        return out;
    }

    /**
     * Ceiling division: 130 items at stack 64 need 3 slots, 0 or fewer need none.
     */
    public static long slots(long amount, int stack) {
        return amount <= 0L ? 0L : (amount - 1L) / Math.max(1, stack) + 1L;
    }

    /**
     * item holds a count-1 sample per slot or null, count the simulated amount and before the
     * starting amount; changed compares counts only.
     */
    public static final class Space<S> {
        private final Goods<S> goods;
        private final List<S> item = new ArrayList<>(SLOTS);
        private final int[] before = new int[SLOTS];
        private final int[] count = new int[SLOTS];

        public Space(Goods<S> goods, List<? extends S> source) {
            this.goods = goods;
            for (int i = 0; i < SLOTS; i++) {
                // Positions past the end of source count as empty slots.
                S stack = i < source.size() ? source.get(i) : null;
                boolean empty = stack == null || goods.empty(stack) || goods.count(stack) <= 0;
                item.add(empty ? null : goods.copy(stack, 1));
                before[i] = count[i] = empty ? 0 : goods.count(stack);
            }
        }

        public Space<S> copy() {
            // Starts from an all-empty Space and copies the arrays; samples are shared, which is
            // fine since put replaces them.
            Space<S> out = new Space<>(goods, List.of());
            for (int i = 0; i < SLOTS; i++) {
                out.item.set(i, item.get(i));
                out.before[i] = before[i];
                out.count[i] = count[i];
            }
            return out;
        }

        public int free() {
            int out = 0;
            for (int amount : count) if (amount == 0) out++;
            return out;
        }

        /**
         * Unused room in partial stacks matching the sample; unstackable goods have none.
         */
        public long loose(S sample) {
            int max = Math.max(1, goods.max(sample));
            if (max <= 1) return 0L;
            long out = 0L;
            for (int i = 0; i < SLOTS; i++) {
                if (count[i] <= 0 || count[i] >= max || !goods.same(item.get(i), sample)) continue;
                out += max - count[i];
            }
            return out;
        }

        public long room(S sample) {
            return add(loose(sample), (long) free() * Math.max(1, goods.max(sample)));
        }

        /**
         * Empty slots still required after topping up partial stacks.
         */
        public long needs(S sample, long amount) {
            return slots(Math.max(0L, amount - loose(sample)), Math.max(1, goods.max(sample)));
        }

        /**
         * Tops up matching partial stacks in index order, then fills empty slots from 9 onward;
         * with max 64, slot 3 at 60 and amount 100, slot 3 takes 4, slot 9 takes 64 and slot 10
         * takes 32. Returns the amount placed.
         */
        public long put(S sample, long amount) {
            int max = Math.max(1, goods.max(sample));
            long left = Math.max(0L, amount);
            if (max > 1) {
                for (int i = 0; i < SLOTS && left > 0L; i++) {
                    if (count[i] <= 0 || count[i] >= max || !goods.same(item.get(i), sample)) continue;
                    int part = (int) Math.min(max - count[i], left);
                    count[i] += part;
                    left -= part;
                }
            }
            for (int i = 0; i < SLOTS && left > 0L; i++) {
                int slot = (i + HOTBAR) % SLOTS;
                if (count[slot] > 0) continue;
                int part = (int) Math.min(max, left);
                item.set(slot, goods.copy(sample, 1));
                count[slot] = part;
                left -= part;
            }
            return Math.max(0L, amount) - left;
        }

        public boolean changed(int slot) {
            return count[slot] != before[slot];
        }

        public S result(int slot) {
            return goods.copy(item.get(slot), count[slot]);
        }

        public int count(int slot) {
            return count[slot];
        }
    }

    /**
     * Explicit limits win over all and skip; whole also sets all.
     */
    public static final class Wish {
        private final Map<String, Long> limits = new LinkedHashMap<>();
        private final Set<String> skip = new HashSet<>();
        private boolean all;
        private boolean whole;

        public Wish whole() {
            whole = true;
            all = true;
            return this;
        }

        public Wish everything() {
            all = true;
            return this;
        }

        public Wish item(String key, long amount) {
            // A non-positive amount means no limit; repeated calls for one key add up, saturating.
            limits.merge(key, amount <= 0L ? Long.MAX_VALUE : amount, InboxEngine::add);
            return this;
        }

        public Wish skip(String key) {
            skip.add(key);
            return this;
        }

        public boolean empty() {
            return !all && limits.isEmpty();
        }

        public boolean wants(String key) {
            return limit(key) > 0L;
        }

        long limit(String key) {
            Long saved = limits.get(key);
            if (saved != null) return saved;
            return all && !skip.contains(key) ? Long.MAX_VALUE : 0L;
        }
    }

    public record Line<S>(String key, S sample, long total, long wanted, long taken) {
        public long left() {
            return total - taken;
        }
    }

    public static final class Plan<S> {
        public final Space<S> space;
        public final List<Entry<S>> before;
        public final List<Entry<S>> after;
        public final List<Line<S>> lines;
        public final long total;
        public final long wanted;
        public final long taken;

        /**
         * total sums the original entries; wanted and taken sum the lines.
         */
        Plan(Space<S> space, List<Entry<S>> before, List<Entry<S>> after, List<Line<S>> lines) {
            this.space = space;
            this.before = List.copyOf(before);
            this.after = List.copyOf(after);
            this.lines = List.copyOf(lines);
            long total = 0L;
            long wanted = 0L;
            long taken = 0L;
            for (Entry<S> row : before) total = add(total, row.total());
            for (Line<S> line : lines) {
                wanted = add(wanted, line.wanted());
                taken = add(taken, line.taken());
            }
            this.total = total;
            this.wanted = wanted;
            this.taken = taken;
        }

        public boolean changed(int index) {
            return before.get(index).total() != after.get(index).total();
        }

        public long left() {
            return total - taken;
        }
    }

    /**
     * Totals each key over all entries, caps it by the wish, places keys in order of fewest new
     * slots needed so more kinds fit, then takes the placed amount from entries in list order.
     */
    public static <S> Plan<S> plan(Goods<S> goods, List<? extends S> source, List<Entry<S>> entries, Wish wish) {
        if (wish.whole) return whole(goods, source, entries);
        Space<S> space = new Space<>(goods, source);
        Map<String, S> sample = new LinkedHashMap<>();
        Map<String, Long> total = new LinkedHashMap<>();
        for (Entry<S> entry : entries) {
            for (Lot<S> lot : entry.lots()) {
                if (lot.amount() <= 0L) continue;
                sample.putIfAbsent(lot.key(), lot.sample());
                total.merge(lot.key(), lot.amount(), InboxEngine::add);
            }
        }

        List<String> keys = new ArrayList<>();
        Map<String, Long> wanted = new HashMap<>();
        for (String key : total.keySet()) {
            long take = Math.min(total.get(key), wish.limit(key));
            if (take <= 0L) continue;
            keys.add(key);
            wanted.put(key, take);
        }

        Map<String, Long> taken = new HashMap<>();
        List<String> order = new ArrayList<>(keys);
        Map<String, Long> need = new HashMap<>();
        for (String key : keys) need.put(key, space.needs(sample.get(key), wanted.get(key)));
        // The sort is stable, so keys needing equal slots keep first-seen order.
        order.sort(Comparator.comparingLong(need::get));
        for (String key : order) taken.put(key, space.put(sample.get(key), wanted.get(key)));

        Map<String, Long> left = new HashMap<>(taken);
        List<Entry<S>> after = new ArrayList<>();
        for (Entry<S> entry : entries) {
            List<Lot<S>> keep = new ArrayList<>();
            boolean changed = false;
            for (Lot<S> lot : entry.lots()) {
                // Earlier entries give up their goods first; once a key's placed amount is used
                // up, later lots of it stay whole.
                long give = Math.min(lot.amount(), left.getOrDefault(lot.key(), 0L));
                if (give > 0L) {
                    left.merge(lot.key(), -give, InboxEngine::add);
                    changed = true;
                }
                if (lot.amount() - give > 0L) keep.add(give == 0L ? lot : lot.with(lot.amount() - give));
            }
            // A changed entry gets seq plus one; unchanged entries stay the same object.
            after.add(changed ? new Entry<>(entry.event(), entry.rid(), entry.seq() + 1L, keep) : entry);
        }

        List<Line<S>> lines = new ArrayList<>();
        for (String key : keys) {
            lines.add(new Line<>(key, sample.get(key), total.get(key), wanted.get(key), taken.get(key)));
        }
        return new Plan<>(space, entries, after, lines);
    }

    /**
     * Places each entry in full on a copy of the space and keeps the copy only if every lot fit; a
     * failing entry stays unchanged and later entries still get their turn. wanted equals total
     * for every key.
     */
    private static <S> Plan<S> whole(Goods<S> goods, List<? extends S> source, List<Entry<S>> entries) {
        Space<S> space = new Space<>(goods, source);
        Map<String, S> sample = new LinkedHashMap<>();
        Map<String, Long> total = new LinkedHashMap<>();
        Map<String, Long> taken = new HashMap<>();
        List<Entry<S>> after = new ArrayList<>();
        for (Entry<S> entry : entries) {
            Space<S> box = space.copy();
            boolean fits = true;
            for (Lot<S> lot : entry.lots()) {
                sample.putIfAbsent(lot.key(), lot.sample());
                total.merge(lot.key(), lot.amount(), InboxEngine::add);
                // Totals keep counting after a lot fails, so lines cover every key.
                if (!fits) continue;
                long put = box.put(lot.sample(), lot.amount());
                if (put < lot.amount()) fits = false;
            }
            if (fits && !entry.empty()) {
                space = box;
                for (Lot<S> lot : entry.lots()) taken.merge(lot.key(), lot.amount(), InboxEngine::add);
                after.add(new Entry<>(entry.event(), entry.rid(), entry.seq() + 1L, List.of()));
            } else {
                after.add(entry);
            }
        }
        List<Line<S>> lines = new ArrayList<>();
        for (String key : total.keySet()) {
            lines.add(new Line<>(key, sample.get(key), total.get(key), total.get(key), taken.getOrDefault(key, 0L)));
        }
        return new Plan<>(space, entries, after, lines);
    }

    public static <S> long fits(Goods<S> goods, List<? extends S> source, S sample, long amount) {
        // Capped by free room for the sample at the source's current fill.
        return Math.min(amount, new Space<>(goods, source).room(sample));
    }
}
