/*
 * Collects inbox entries for one claim and moves what the wish selects into a player's 36
 * inventory slots. Callers add entries and shape wish() first, then call commit() once; done() and
 * changes() only act after an OK or PARTIAL result. commit plans through InboxEngine, writes one
 * receipt per changed entry into the player's persisted tag, applies the changed slots and saves.
 * A failed save restores those slots and removes the receipts tagged with this op. The first
 * result fixes status, so later entry and commit calls change nothing.
 */
package com.melvora.core.server.inbox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class InboxClaim<S> {
    /**
     * commit returns one of these codes, or the non-empty text returned by Player.blocked().
     */
    public static final String OK = "ok";
    public static final String PARTIAL = "partial";
    public static final String SPACE = "space";
    public static final String EMPTY = "empty";
    public static final String SAVE = "save";

    private final InboxEngine.Goods<S> goods;
    private final Codec<S> codec;
    private final Player<S> player;
    private final String op;
    private final long now;
    private final String run;
    private final List<InboxEngine.Entry<S>> entries = new ArrayList<>();
    /**
     * Event ids already offered to entry; a repeated id is rejected even when its first offer held
     * no goods.
     */
    private final Set<String> events = new HashSet<>();
    private final InboxEngine.Wish wish = new InboxEngine.Wish();

    /**
     * Empty until commit reaches a result; any non-empty value freezes the claim.
     */
    private String status = "";
    /**
     * Set only on SPACE and on a successful save, so it stays null after EMPTY, SAVE or a block.
     */
    private InboxEngine.Plan<S> last;

    public InboxClaim(InboxEngine.Goods<S> goods, Codec<S> codec, Player<S> player, String op, String run, long now) {
        this.goods = goods;
        this.codec = codec;
        this.player = player;
        this.op = op;
        this.run = run;
        this.now = now;
    }

    public InboxEngine.Wish wish() {
        return wish;
    }

    public String status() {
        return status;
    }

    public InboxEngine.Plan<S> plan() {
        return last;
    }

    public String op() {
        return op;
    }

    /**
     * Returns false after commit, for a null or empty event, for a repeated event, or when the
     * items merge to nothing; a null rid becomes "" and a negative seq becomes 0.
     */
    public boolean entry(String event, String rid, long seq, Iterable<? extends S> items) {
        if (!status.isEmpty() || event == null || event.isEmpty() || !events.add(event)) {
            return false;
        }
        InboxEngine.Entry<S> e = new InboxEngine.Entry<>(event, rid == null ? "" : rid, Math.max(0L, seq), InboxEngine.merge(goods, items));
        if (e.empty()) return false;
        entries.add(e);
        return true;
    }

    public String commit() {
        if (!status.isEmpty()) return status;
        String block = player.blocked();
        if (!block.isEmpty()) return status = block;
        if (entries.isEmpty() || wish.empty()) return status = EMPTY;

        List<S> slots = player.slots();
        InboxEngine.Plan<S> plan = InboxEngine.plan(goods, slots, entries, wish);
        // Nothing in the entries matches the wish, so there is nothing to try.
        if (plan.wanted <= 0L) return status = EMPTY;
        if (plan.taken <= 0L) {
            last = plan;
            return status = SPACE;
        }

        // receipts returns null when the serialized remainders pass the size budget; the most
        // recently added entry is dropped and the plan redone. The loop ends because with one
        // entry left receipts never returns null.
        List<InboxReceipts.Receipt> draft = receipts(plan);
        while (draft == null) {
            entries.remove(entries.size() - 1);
            plan = InboxEngine.plan(goods, slots, entries, wish);
            if (plan.taken <= 0L) {
                last = plan;
                return status = SPACE;
            }
            draft = receipts(plan);
        }

        // Keeps the slot values as slots() returned them, for rollback; slots() must hold at least
        // SLOTS elements.
        List<S> before = new ArrayList<>(InboxEngine.SLOTS);
        for (int i = 0; i < InboxEngine.SLOTS; i++) before.add(slots.get(i));
        boolean saved;
        try {
            // Receipts are written before the slots change; any runtime exception or linkage error
            // counts as a failed save.
            CompoundTag data = player.persisted();
            InboxReceipts.prune(data, run, now);
            InboxReceipts.add(data, draft);
            for (int i = 0; i < InboxEngine.SLOTS; i++) {
                if (plan.space.changed(i)) player.set(i, plan.space.result(i));
            }
            saved = player.save(op);
        } catch (RuntimeException | LinkageError ex) {
            saved = false;
        }
        // Rollback touches only the slots the plan changed and then removes every receipt carrying
        // this op.
        if (!saved) {
            for (int i = 0; i < InboxEngine.SLOTS; i++) {
                if (plan.space.changed(i)) player.set(i, before.get(i));
            }
            InboxReceipts.removeOp(player.persisted(), op);
            player.changed();
            return status = SAVE;
        }
        player.changed();
        last = plan;
        // For example wanted 100 and taken 64 gives PARTIAL; taken 100 gives OK.
        return status = plan.taken == plan.wanted ? OK : PARTIAL;
    }

    /**
     * Builds one receipt per entry whose total dropped, carrying its event, rid, the increased
     * seq, the old and new totals and the remaining lots; used sums their byte sizes.
     */
    private List<InboxReceipts.Receipt> receipts(InboxEngine.Plan<S> plan) {
        List<InboxReceipts.Receipt> out = new ArrayList<>();
        int used = 0;
        for (int i = 0; i < plan.after.size(); i++) {
            if (!plan.changed(i)) continue;
            InboxEngine.Entry<S> old = plan.before.get(i);
            InboxEngine.Entry<S> rest = plan.after.get(i);
            ListTag rows = rest(rest);
            used += InboxReceipts.bytes(rows);
            // Receipt payload budget: give up when it overflows and entries can still be dropped
            if (used > 262144 && entries.size() > 1) return null;
            out.add(new InboxReceipts.Receipt(op, run, now, old.event(), old.rid(), rest.seq(), old.total(), rest.total(), rows, false));
        }
        return out;
    }

    /**
     * Each row pairs the sample, encoded by the codec under "i", with the lot amount under "n".
     */
    private ListTag rest(InboxEngine.Entry<S> entry) {
        ListTag list = new ListTag();
        for (InboxEngine.Lot<S> lot : entry.lots()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("i", codec.write(lot.sample()));
            tag.m_128356_("n", lot.amount());
            list.add(tag);
        }
        return list;
    }

    public boolean done() {
        if (!status.equals(OK) && !status.equals(PARTIAL)) return false;
        // Confirms only the receipts whose op equals this claim's op.
        return InboxReceipts.confirm(player.persisted(), run, now, (op, err) -> op.equals(this.op));
    }

    public interface Player<S> {
        String blocked();
        List<S> slots();
        void set(int slot, S item);
        CompoundTag persisted();
        boolean save(String op);
        void changed();
    }

    public interface Codec<S> {
        CompoundTag write(S item);
        S read(CompoundTag tag);
    }

    /**
     * taken is the entry's old total minus left; rest is the remainder split into stacks.
     */
    public record Change<S>(String event, String rid, long seq, long taken, long left, List<S> rest) {}

    /**
     * Empty unless the last commit ended in OK or PARTIAL; one Change per entry whose total
     * dropped.
     */
    public List<Change<S>> changes() {
        List<Change<S>> out = new ArrayList<>();
        if (last == null || !(status.equals(OK) || status.equals(PARTIAL))) return out;
        for (int i = 0; i < last.after.size(); i++) {
            if (!last.changed(i)) continue;
            InboxEngine.Entry<S> rest = last.after.get(i);
            out.add(new Change<>(rest.event(), rest.rid(), rest.seq(),
                    last.before.get(i).total() - rest.total(), rest.total(), InboxEngine.split(goods, rest.lots())));
        }
        return out;
    }

    /**
     * Rebuilds stacks from a receipt's rows, skipping rows whose sample decodes to null or empty
     * or whose amount is not positive; every row must be a CompoundTag.
     */
    public static <S> List<S> restored(InboxEngine.Goods<S> goods, Codec<S> codec, InboxReceipts.Receipt receipt) {
        List<InboxEngine.Lot<S>> out = new ArrayList<>();
        for (Tag tag : receipt.rest()) {
            CompoundTag item = (CompoundTag) tag;
            S sample = codec.read(item.m_128469_("i"));
            long amount = item.m_128454_("n");
            if (sample != null && !goods.empty(sample) && amount > 0L) {
                out.add(new InboxEngine.Lot<>(goods.key(sample), sample, amount));
            }
        }
        return InboxEngine.split(goods, out);
    }
}
