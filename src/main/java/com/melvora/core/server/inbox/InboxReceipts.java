/*
 * Keeps a list of claim receipts inside a player's persisted compound, under one key that holds a
 * version number and the list. Each public mutator reads the whole list with read, changes it in
 * memory and writes it back with write, so the stored list is the only state and nothing is cached
 * between calls. A receipt is tied to an operation id and, once confirmed, to a run id and a time.
 * open and prune use that run id to tell receipts confirmed in the current run from older ones,
 * and prune drops confirmed ones after KEEP_MS.
 */
package com.melvora.core.server.inbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Receipts persisted inside the player's PlayerPersisted compound. */
public final class InboxReceipts {
    public static final String TAG = "championscore_caixa";
    /**
     * 120000 ms, or two minutes; prune compares a receipt's age against this cut-off.
     */
    public static final long KEEP_MS = 120_000L;
    public static final int MAX_BYTES = 256 * 1024;

    private InboxReceipts() {}

    public record Receipt(String op, String run, long at, String event, String rid, long seq, long before, long after, ListTag rest,
                          boolean done) {
        /**
         * Returns a copy marked done and stamped with the given run and time; every other field,
         * including rest, is carried over unchanged.
         */
        Receipt confirmed(String run, long at) {
            return new Receipt(op, run, at, event, rid, seq, before, after, rest, true);
        }

        /**
         * Only receipts with a seq above position can match. A non-empty id must equal rid. A null
         * or empty id matches only position 0 of a receipt with seq 1 whose before or after equals
         * value; for example seq 1, position 0 and value equal to before gives true.
         */
        public boolean repairs(String id, long position, long value) {
            if (position >= seq) return false;
            String safe = id == null ? "" : id;
            if (!safe.isEmpty()) return safe.equals(rid);
            return position == 0 && seq == 1 && (value == before || value == after);
        }

        CompoundTag save() {
            CompoundTag out = new CompoundTag();
            out.m_128359_("o", op);
            out.m_128359_("k", run);
            out.m_128356_("t", at);
            out.m_128359_("e", event);
            out.m_128359_("i", rid);
            out.m_128356_("s", seq);
            out.m_128356_("b", before);
            out.m_128356_("a", after);
            out.m_128365_("x", rest);
            // Unconfirmed receipts store no d flag at all.
            if (done) out.m_128379_("d", true);
            return out;
        }

        static Receipt load(CompoundTag tag) {
            // 10 = compound tag type
            return new Receipt(tag.m_128461_("o"), tag.m_128461_("k"), tag.m_128454_("t"), tag.m_128461_("e"),
                    tag.m_128461_("i"), tag.m_128454_("s"), tag.m_128454_("b"), tag.m_128454_("a"),
                    tag.m_128437_("x", 10), tag.m_128471_("d"));
        }
    }

    public static List<Receipt> read(CompoundTag persisted) {
        List<Receipt> out = new ArrayList<>();
        if (!persisted.m_128425_(TAG, 10)) return out;
        for (Tag raw : persisted.m_128469_(TAG).m_128437_("r", 10)) {
            Receipt receipt = Receipt.load((CompoundTag) raw);
            // Entries whose op or event came back empty are dropped here, so they disappear on the
            // next write.
            if (!receipt.op().isEmpty() && !receipt.event().isEmpty()) out.add(receipt);
        }
        return out;
    }

    static void write(CompoundTag persisted, List<Receipt> receipts) {
        // An empty list removes the key entirely instead of storing an empty list.
        if (receipts.isEmpty()) {
            persisted.m_128473_(TAG);
            return;
        }
        ListTag list = new ListTag();
        for (Receipt receipt : receipts) list.add(receipt.save());
        CompoundTag root = new CompoundTag();
        root.m_128405_("v", 1);
        root.m_128365_("r", list);
        persisted.m_128365_(TAG, root);
    }

    public static void add(CompoundTag persisted, Collection<Receipt> receipts) {
        var values = read(persisted);
        values.addAll(receipts);
        write(persisted, values);
    }

    public static void removeOp(CompoundTag persisted, String op) {
        var values = read(persisted);
        if (values.removeIf(receipt -> receipt.op().equals(op))) write(persisted, values);
    }

    public static boolean has(CompoundTag persisted, String op) {
        for (Receipt receipt : read(persisted)) if (receipt.op().equals(op)) return true;
        return false;
    }

    public static int prune(CompoundTag persisted, String run, long now) {
        var values = read(persisted);
        int before = values.size();
        // Only receipts confirmed in this run age out. One confirmed at 1000 with now at 121000 is
        // exactly KEEP_MS old and is removed. Receipts from other runs are kept.
        values.removeIf(receipt -> receipt.done() && receipt.run().equals(run) && now - receipt.at() >= KEEP_MS);
        if (values.size() != before) write(persisted, values);
        return before - values.size();
    }

    public static List<Receipt> open(CompoundTag persisted, String run) {
        var values = read(persisted);
        // What remains is every receipt not yet confirmed by this run.
        values.removeIf(receipt -> receipt.done() && receipt.run().equals(run));
        return values;
    }

    public static boolean confirm(CompoundTag persisted, String run, long at,
                                  BiPredicate<String, String> possible) {
        var old = read(persisted);
        List<Receipt> next = new ArrayList<>();
        boolean changed = false;
        for (Receipt receipt : old) {
            // Receipts already confirmed in this run are kept as they are. Every other receipt is
            // offered to possible with its op and event, and a true answer reconfirms it under
            // this run and time.
            if (!receipt.done() || !receipt.run().equals(run)) {
                if (possible.test(receipt.op(), receipt.event())) {
                    next.add(receipt.confirmed(run, at));
                    changed = true;
                    continue;
                }
            }
            next.add(receipt);
        }
        if (changed) write(persisted, next);
        return changed;
    }

    static int bytes(ListTag values) { return values.toString().length(); }
}
