// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Opening, closing, stack limit and slot checks are not forwarded in this stub, so Container's
 * defaults apply; Minecraft's CompoundContainer hands these to its halves.
 */
public class CompoundContainer implements Container {
    private final Container container1;
    private final Container container2;

    public CompoundContainer(Container first, Container second) {
        this.container1 = first;
        this.container2 = second;
    }

    public boolean m_18927_(Container container) {
        return container1 == container || container2 == container;
    }

    @Override public int m_6643_() { return container1.m_6643_() + container2.m_6643_(); }
    @Override public boolean m_7983_() { return container1.m_7983_() && container2.m_7983_(); }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= container1.m_6643_() ? container2.m_8020_(slot - container1.m_6643_()) : container1.m_8020_(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        return slot >= container1.m_6643_() ? container2.m_7407_(slot - container1.m_6643_(), amount) : container1.m_7407_(slot, amount);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return slot >= container1.m_6643_() ? container2.m_8016_(slot - container1.m_6643_()) : container1.m_8016_(slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= container1.m_6643_()) container2.m_6836_(slot - container1.m_6643_(), stack);
        else container1.m_6836_(slot, stack);
    }

    @Override public void m_6596_() { container1.m_6596_(); container2.m_6596_(); }
    @Override public boolean m_6542_(Player player) { return container1.m_6542_(player) && container2.m_6542_(player); }
    @Override public void m_6211_() { container1.m_6211_(); container2.m_6211_(); }
}
