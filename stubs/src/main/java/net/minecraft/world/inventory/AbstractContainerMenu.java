// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int f_38840_;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType */
    public MenuType<?> m_6772_() {
        return menuType;
    }

    protected static void m_38869_(Container container, int size) {
        if (container.m_6643_() < size) throw new IllegalArgumentException("Container size " + container.m_6643_() + " is smaller than expected " + size);
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /** getSlot. */
    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    public abstract ItemStack m_7648_(Player player, int index);

    public abstract boolean m_6875_(Player player);

    public boolean m_6366_(Player player, int id) {
        return false;
    }

    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            // The game drops the carried stack instead when the player is dead or disconnected;
            // this stub always puts it back.
            player.m_150109_().m_150079_(carried);
            carried = ItemStack.f_41583_;
        }
    }

    public ItemStack m_142621_() { return carried; }
    public void m_142503_(ItemStack stack) { this.carried = stack; }

    /** The client is in step with the server here: nothing to send. */
    public void m_38946_() {
    }

    public void m_182423_() {
    }

    /**
     * A click: PICKUP takes or puts the carried stack, QUICK_MOVE shift-moves via m_7648_, SWAP swaps with a hotbar
     * slot, THROW drops from the slot; the rest do nothing in the stand-in.
     */
    public void m_150399_(int index, int button, ClickType type, Player player) {
        // The game reads index -999 as a click outside the window that drops the carried stack;
        // here it is ignored.
        if (index < 0 || index >= f_38839_.size()) return;
        Slot slot = f_38839_.get(index);
        switch (type) {
            case PICKUP -> {
                ItemStack inSlot = slot.m_7993_();
                if (carried.m_41619_()) {
                    if (!inSlot.m_41619_()) carried = slot.m_6201_(button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2);
                } else if (slot.m_5857_(carried)) {
                    if (inSlot.m_41619_()) {
                        int put = Math.min(button == 0 ? carried.m_41613_() : 1, slot.m_5866_(carried));
                        slot.m_5852_(carried.m_41620_(put));
                    } else if (ItemStack.m_150942_(inSlot, carried)) {
                        int put = Math.min(button == 0 ? carried.m_41613_() : 1, slot.m_5866_(carried) - inSlot.m_41613_());
                        if (put > 0) { carried.m_41774_(put); inSlot.m_41769_(put); slot.m_6654_(); }
                    } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                        ItemStack old = inSlot;
                        slot.m_5852_(carried);
                        carried = old;
                    }
                }
            }
            case QUICK_MOVE -> m_7648_(player, index);
            case SWAP -> {
                // The game also accepts 40 for the offhand; this stub accepts only hotbar buttons
                // 0-8.
                if (button < 0 || button >= 9) return;
                ItemStack hotbar = player.m_150109_().m_8020_(button);
                ItemStack inSlot = slot.m_7993_();
                if (!hotbar.m_41619_() && !slot.m_5857_(hotbar)) return;
                player.m_150109_().m_6836_(button, inSlot);
                slot.m_5852_(hotbar);
            }
            // The game drops the removed items into the world; here they are taken out and
            // discarded.
            case THROW -> slot.m_6201_(button == 0 ? 1 : slot.m_7993_().m_41613_());
            default -> {
            }
        }
    }

    /** Moves as much of {@code stack} as fits into slots [start, end), merging first. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int k = 0; k < end - start && !stack.m_41619_(); k++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - k : start + k);
                ItemStack there = slot.m_7993_();
                if (pass == 0 && !there.m_41619_() && ItemStack.m_150942_(stack, there)) {
                    int put = Math.min(stack.m_41613_(), slot.m_5866_(there) - there.m_41613_());
                    if (put > 0) { stack.m_41774_(put); there.m_41769_(put); slot.m_6654_(); moved = true; }
                } else if (pass == 1 && there.m_41619_() && slot.m_5857_(stack)) {
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), slot.m_5866_(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
