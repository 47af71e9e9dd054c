// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Forge's item-handler view of a vanilla container. */
public class InvWrapper {
    private final Container inv;

    public InvWrapper(Container inv) {
        this.inv = inv;
    }

    /**
     * Only extraction exists here; Forge's InvWrapper also inserts and implements
     * IItemHandlerModifiable.
     */
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) return ItemStack.f_41583_;
        ItemStack inSlot = inv.m_8020_(slot);
        if (inSlot.m_41619_()) return ItemStack.f_41583_;
        if (simulate) return inSlot.m_41613_() < amount ? inSlot.m_41777_() : inSlot.m_255036_(amount);
        int m = Math.min(inSlot.m_41613_(), amount);
        ItemStack taken = inv.m_7407_(slot, m);
        inv.m_6596_();
        return taken;
    }
}
