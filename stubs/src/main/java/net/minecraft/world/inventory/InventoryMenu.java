// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    /** BLOCK_ATLAS */
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");
    /** EMPTY_ARMOR_SLOT_HELMET */
    public static final ResourceLocation f_39693_ = new ResourceLocation("item/empty_armor_slot_helmet");
    /** EMPTY_ARMOR_SLOT_CHESTPLATE */
    public static final ResourceLocation f_39694_ = new ResourceLocation("item/empty_armor_slot_chestplate");
    /** EMPTY_ARMOR_SLOT_LEGGINGS */
    public static final ResourceLocation f_39695_ = new ResourceLocation("item/empty_armor_slot_leggings");
    /** EMPTY_ARMOR_SLOT_BOOTS */
    public static final ResourceLocation f_39696_ = new ResourceLocation("item/empty_armor_slot_boots");
    /** EMPTY_ARMOR_SLOT_SHIELD */
    public static final ResourceLocation f_39697_ = new ResourceLocation("item/empty_armor_slot_shield");

    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        // 0-4 crafting (absent here), then armour 5-8, main 9-35, hotbar 36-44, offhand 45, as in the host's layout.
        for (int i = 0; i < 5; i++) m_38897_(new Slot(new net.minecraft.world.SimpleContainer(1), 0, 0, 0));
        // The game's armour slots take only matching armour, one item each; these plain slots take
        // anything.
        for (int i = 0; i < 4; i++) m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                m_38897_(new Slot(inventory, column + (row + 1) * 9, 8 + column * 18, 84 + row * 18));
        for (int column = 0; column < 9; column++)
            m_38897_(new Slot(inventory, column, 8 + column * 18, 142));
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    /** The crafting grid is not modelled: nothing to clear. */
    public void m_150429_() {
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // The game also routes armour to empty armour slots and shields to the offhand; this stub
        // does not.
        boolean moved = index >= 9 && index < 36 ? m_38903_(stack, 36, 45, false) : m_38903_(stack, 9, 36, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        return copy;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
