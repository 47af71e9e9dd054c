// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    /** Merges into matching stacks, then fills free slots; false when something is left over. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // The game tries the selected hotbar slot and the offhand first; this stub merges into
        // main slots in index order, never the offhand.
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack there = f_35974_.get(i);
            if (!there.m_41619_() && ItemStack.m_150942_(there, stack)) {
                int put = Math.min(stack.m_41613_(), Math.min(there.m_41741_(), m_6893_()) - there.m_41613_());
                if (put > 0) { there.m_41769_(put); stack.m_41774_(put); }
            }
        }
        while (!stack.m_41619_()) {
            int free = m_36062_();
            if (free < 0) return false;
            f_35974_.set(free, stack.m_41620_(Math.min(stack.m_41613_(), stack.m_41741_())));
        }
        return true;
    }

    /** dropAll: the player drops every stack it carries. */
    public void m_36071_() {
        for (NonNullList<ItemStack> list : java.util.List.of(f_35974_, f_35975_, f_35976_)) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (stack.m_41619_()) continue;
                f_35978_.m_36176_(stack, true);
                list.set(i, ItemStack.f_41583_);
            }
        }
    }

    /** Adds the stack; what does not fit is dropped at the player's feet. */
    public void m_150079_(ItemStack stack) {
        if (!m_36054_(stack) && !stack.m_41619_()) f_35978_.m_36176_(stack, false);
    }

    private NonNullList<ItemStack> compartment(int[] slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot[0] < list.size()) return list;
            slot[0] -= list.size();
        }
        return null;
    }

    /** Saves the stacks with their "Slot": 0-35 main, 100-103 armour, 150 offhand. */
    public ListTag m_36026_(ListTag out) {
        int[] bases = {0, 100, 150};
        for (int c = 0; c < compartments.size(); c++) {
            NonNullList<ItemStack> list = compartments.get(c);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).m_41619_()) continue;
                CompoundTag entry = new CompoundTag();
                // The game writes Slot as a byte tag; this stub writes an int.
                entry.m_128405_("Slot", bases[c] + i);
                list.get(i).m_41739_(entry);
                out.add(entry);
            }
        }
        return out;
    }

    public void m_36035_(ListTag in) {
        m_6211_();
        for (int i = 0; i < in.size(); i++) {
            CompoundTag entry = in.m_128728_(i);
            int slot = entry.m_128451_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(entry);
            if (slot < f_35974_.size()) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < 100 + f_35975_.size()) f_35975_.set(slot - 100, stack);
            else if (slot >= 150 && slot < 150 + f_35976_.size()) f_35976_.set(slot - 150, stack);
        }
    }

    @Override public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }

    @Override
    public boolean m_7983_() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack stack : list) if (!stack.m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        int[] at = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(at);
        return list == null ? ItemStack.f_41583_ : list.get(at[0]);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        return stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41620_(amount);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        int[] at = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(at);
        if (list == null) return ItemStack.f_41583_;
        return list.set(at[0], ItemStack.f_41583_);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        int[] at = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(at);
        if (list != null) list.set(at[0], stack);
    }

    /**
     * The game counts each change here; this stub keeps no count.
     */
    @Override public void m_6596_() { }
    /**
     * The game accepts any player within 8 blocks of an owner that is not removed; this stub
     * accepts only the living owner itself.
     */
    @Override public boolean m_6542_(Player player) { return player == f_35978_ && player.m_6084_(); }

    @Override
    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) list.clear();
    }
}
