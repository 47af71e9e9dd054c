/*
 * Builds a 90-slot menu that shows a 54-slot corpse container above the viewer's own inventory,
 * where corpse slots only let items be taken out. On the server, server() wires in the real
 * container and a Hooks object that is told about take-all presses, items removed and closing. On
 * the client, client() decodes the fields that writeOpenData wrote and uses a new empty
 * SimpleContainer with null hooks, so every hook call is guarded by a null check. Swap and clone
 * clicks on corpse slots are ignored, and quick-move only works from corpse slots to the player's
 * slots.
 */
package com.melvora.core.common.menu;

import com.melvora.core.common.CoreMenus;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class CorpseMenu extends AbstractContainerMenu {
    /**
     * SLOTS is both the corpse container size and the first menu index of the player's slots,
     * because all corpse slots are added first: menu slots 0 to 53 are corpse slots and 54 to 89
     * are the player's.
     */
    public static final int SLOTS = 54;
    public static final int WIDTH = 214;
    public static final int HEIGHT = 290;
    public static final int EQUIP_X = 12;
    public static final int GRID_X = 40;
    public static final int MAIN_Y = 44;
    public static final int HOTBAR_Y = 122;
    public static final int EXTRA_Y = 150;
    public static final int INV_Y = 206;
    public static final int INV_HOTBAR_Y = 264;
    /**
     * Button id for take-all; m_6366_ accepts it on both sides, but only a server player with
     * hooks acts on it.
     */
    public static final int TAKE_ALL = 0;
    private final Container container;
    private final UUID corpse;
    private final Hooks hooks;
    public final String ownerName;
    public final boolean owner;
    /**
     * openedAt is read when each menu object is built, so the server menu and the client menu each
     * hold their own time.
     */
    public final long expiresIn, openedAt = System.currentTimeMillis();

    public interface Hooks {
        boolean valid(UUID corpse);
        /** Player-aware validation; by default falls back to the corpse-only check. */
        default boolean valid(Player viewer, UUID corpse) { return valid(corpse); }
        void takeAll(ServerPlayer player, UUID corpse);
        void closed(ServerPlayer player, UUID corpse);
        default void taken(ServerPlayer player, UUID corpse, int amount) {}
    }

    private CorpseMenu(int window, Inventory inventory, Container container,
        UUID corpse, Hooks hooks, String ownerName, boolean owner, long expiresIn) {
        super(CoreMenus.CORPSE.get(), window);
        m_38869_(container, SLOTS);
        this.container = container; this.corpse = corpse; this.hooks = hooks;
        this.ownerName = ownerName; this.owner = owner; this.expiresIn = expiresIn;
        // Paired with container.m_5785_ in m_6877_, so the container sees both the open and the
        // close for this viewer.
        container.m_5856_(inventory.f_35978_);
        // Container indices 9-35 go in three rows at MAIN_Y; for example, index 20 is row 1,
        // column 2, which gives x = 40 + 36 = 76 and y = 44 + 18 = 62.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                m_38897_(new TakeOnly(container, 9 + row * 9 + column,
                    GRID_X + column * 18, MAIN_Y + row * 18));
        for (int column = 0; column < 9; column++)
            m_38897_(new TakeOnly(container, column, GRID_X + column * 18, HOTBAR_Y));
        // Indices 39 down to 36 fill a column left of the grid, each with its own background icon,
        // and index 40 sits beside the hotbar row.
        m_38897_(new TakeOnly(container, 39, EQUIP_X, MAIN_Y)
            .setBackground(InventoryMenu.f_39692_, InventoryMenu.f_39693_));
        m_38897_(new TakeOnly(container, 38, EQUIP_X, MAIN_Y + 18)
            .setBackground(InventoryMenu.f_39692_, InventoryMenu.f_39694_));
        m_38897_(new TakeOnly(container, 37, EQUIP_X, MAIN_Y + 36)
            .setBackground(InventoryMenu.f_39692_, InventoryMenu.f_39695_));
        m_38897_(new TakeOnly(container, 36, EQUIP_X, MAIN_Y + 54)
            .setBackground(InventoryMenu.f_39692_, InventoryMenu.f_39696_));
        m_38897_(new TakeOnly(container, 40, EQUIP_X, HOTBAR_Y)
            .setBackground(InventoryMenu.f_39692_, InventoryMenu.f_39697_));
        // The 13 extra indices 41-53 wrap every 9 columns; for example, index 50 gives extra 9,
        // which is column 0 of row 1, at x 40 and y 168.
        for (int index = 41; index < SLOTS; index++) {
            int extra = index - 41;
            m_38897_(new TakeOnly(container, index,
                GRID_X + (extra % 9) * 18, EXTRA_Y + (extra / 9) * 18));
        }
        // The viewer's slots 9-35 and 0-8 follow, mirroring the corpse grid's x positions lower
        // down.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                m_38897_(new Slot(inventory, 9 + row * 9 + column,
                    GRID_X + column * 18, INV_Y + row * 18));
        for (int column = 0; column < 9; column++)
            m_38897_(new Slot(inventory, column, GRID_X + column * 18, INV_HOTBAR_Y));
    }

    public static CorpseMenu server(int window, Inventory inventory, Container container,
        UUID corpse, Hooks hooks, String ownerName, boolean owner, long expiresIn) {
        return new CorpseMenu(window, inventory, container, corpse, hooks, ownerName, owner, expiresIn);
    }
    public static CorpseMenu client(int window, Inventory inventory, FriendlyByteBuf buf) {
        // Reads the fields in the same order and with the same 64-character name limit that
        // writeOpenData writes them, so the two methods must change together.
        UUID corpse = buf.m_130259_(); String owner = buf.m_130136_(64);
        boolean own = buf.readBoolean(); long expires = buf.readLong();
        return new CorpseMenu(window, inventory, new SimpleContainer(SLOTS), corpse, null, owner, own, expires);
    }
    public static void writeOpenData(FriendlyByteBuf buf, UUID corpse, String ownerName,
        boolean owner, long expiresIn) {
        buf.m_130077_(corpse); buf.m_130072_(ownerName, 64); buf.writeBoolean(owner); buf.writeLong(expiresIn);
    }

    public UUID corpse() { return corpse; }
    public boolean hasItems() {
        for (int index = 0; index < SLOTS; index++)
            if (!container.m_8020_(index).m_41619_()) return true;
        return false;
    }
    @Override public boolean m_6366_(Player player, int id) {
        // Returns true for TAKE_ALL on either side so the press counts as handled; any other id
        // returns false.
        if (id == TAKE_ALL && hooks != null && player instanceof ServerPlayer server) {
            hooks.takeAll(server, corpse);
            return true;
        }
        return id == TAKE_ALL;
    }
    @Override public void m_150399_(int slot, int button, ClickType clickType, Player player) {
        // Menu indices 0-53 are the corpse slots, so SWAP and CLONE are dropped only there.
        if (slot >= 0 && slot < SLOTS && (clickType == ClickType.SWAP || clickType == ClickType.CLONE))
            return;
        // Totals are taken before and after the normal click handling; for example, 40 items
        // before and 24 after reports 16 taken, while a rise or no change reports nothing.
        int before = hooks == null ? 0 : stored();
        super.m_150399_(slot, button, clickType, player);
        if (hooks == null || !(player instanceof ServerPlayer server)) return;
        // Report only what actually left the corpse container during this click.
        int taken = before - stored();
        if (taken > 0) hooks.taken(server, corpse, taken);
    }
    private int stored() {
        int total = 0;
        for (int index = 0; index < SLOTS; index++) total += container.m_8020_(index).m_41613_();
        return total;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Indices from SLOTS up belong to the player, so quick-moving from them does nothing.
        if (index < 0 || index >= SLOTS) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        // The copy keeps the stack as it was before the move for the return value, while m_38903_
        // works on the live stack over menu slots SLOTS to the last one.
        ItemStack stack = slot.m_7993_(); ItemStack copy = stack.m_41777_();
        if (!m_38903_(stack, SLOTS, f_38839_.size(), true)) return ItemStack.f_41583_;
        // A fully emptied stack is replaced by the empty stack; otherwise the slot's m_6654_ is
        // called with the remainder still in place.
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_); else slot.m_6654_();
        return copy;
    }

    @Override public boolean m_6875_(Player player) {
        // Without hooks, as on the client, the menu never closes itself; on the server, the
        // two-argument valid decides.
        return hooks == null || hooks.valid(player, corpse);
    }
    @Override public void m_6877_(Player player) {
        super.m_6877_(player); container.m_5785_(player);
        // Runs after the base close and the container close, so the hook sees the menu already
        // torn down.
        if (hooks != null && player instanceof ServerPlayer server) hooks.closed(server, corpse);
    }

    private static final class TakeOnly extends Slot {
        TakeOnly(Container container, int index, int x, int y) { super(container, index, x, y); }
        /**
         * Refuses every stack, so nothing can ever be placed into a corpse slot.
         */
        @Override public boolean m_5857_(ItemStack stack) { return false; }
        // Extra slots are only shown while at least one of them holds an item.
        @Override public boolean m_6659_() {
            // Each extra slot scans all of 41-53, so the extras show or hide together.
            if (this.m_150661_() < 41) return true;
            for (int index = 41; index < SLOTS; index++)
                if (!this.f_40218_.m_8020_(index).m_41619_()) return true;
            return false;
        }
    }
}
