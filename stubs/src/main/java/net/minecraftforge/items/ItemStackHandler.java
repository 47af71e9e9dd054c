// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.items;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots. */
public class ItemStackHandler {
    protected NonNullList<ItemStack> stacks;

    public ItemStackHandler(int size) {
        stacks = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    /** Inserts what fits; returns the rest (the whole stack when nothing fits). */
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        // Forge first returns the stack unchanged when isItemValid rejects it; this stub has no
        // such check.
        ItemStack existing = stacks.get(slot);
        int limit = Math.min(64, stack.m_41741_());
        if (!existing.m_41619_()) {
            if (!ItemStack.m_150942_(stack, existing)) return stack;
            limit -= existing.m_41613_();
        }
        if (limit <= 0) return stack;
        boolean reachedLimit = stack.m_41613_() > limit;
        // Forge calls onContentsChanged(slot) after a real insert; this stub notifies nothing.
        if (!simulate) {
            if (existing.m_41619_()) {
                stacks.set(slot, reachedLimit ? stack.m_255036_(limit) : stack);
            } else {
                existing.m_41764_(existing.m_41613_() + (reachedLimit ? limit : stack.m_41613_()));
            }
        }
        return reachedLimit ? stack.m_255036_(stack.m_41613_() - limit) : ItemStack.f_41583_;
    }
}
