// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity holding a list of item slots (chests, barrels, hoppers); it opens its own menu. */
public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    /** The loot table not yet rolled into the slots, and its seed. */
    protected ResourceLocation f_59605_;
    protected long f_59606_;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** tryLoadLootTable: reads "LootTable" and "LootTableSeed"; true when the tag holds a loot table. */
    protected boolean m_59631_(CompoundTag tag) {
        if (!tag.m_128425_("LootTable", 8)) return false;
        this.f_59605_ = new ResourceLocation(tag.m_128461_("LootTable"));
        this.f_59606_ = tag.m_128454_("LootTableSeed");
        return true;
    }

    /** trySaveLootTable: writes the loot table and its seed; false when there is none. */
    protected boolean m_59634_(CompoundTag tag) {
        if (this.f_59605_ == null) return false;
        tag.m_128359_("LootTable", this.f_59605_.toString());
        if (this.f_59606_ != 0L) tag.m_128356_("LootTableSeed", this.f_59606_);
        return true;
    }

    protected abstract NonNullList<ItemStack> m_7086_();

    protected abstract void m_6520_(NonNullList<ItemStack> items);

    protected abstract Component m_6820_();

    protected abstract AbstractContainerMenu m_6555_(int id, Inventory inventory);

    /** getDisplayName. */
    @Override
    public Component m_5446_() {
        return m_6820_();
    }

    /** createMenu: the container's own menu when the player may open it. */
    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return m_6542_(player) ? m_6555_(id, inventory) : null;
    }

    public boolean m_7983_() {
        return m_7086_().stream().allMatch(ItemStack::m_41619_);
    }

    public ItemStack m_8020_(int slot) {
        return m_7086_().get(slot);
    }

    public ItemStack m_7407_(int slot, int amount) {
        ItemStack taken = ContainerHelper.m_18969_(m_7086_(), slot, amount);
        if (!taken.m_41619_()) m_6596_();
        return taken;
    }

    public ItemStack m_8016_(int slot) {
        return ContainerHelper.m_18966_(m_7086_(), slot);
    }

    public void m_6836_(int slot, ItemStack stack) {
        m_7086_().set(slot, stack);
        if (stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    public boolean m_6542_(Player player) {
        return true;
    }

    public void m_6211_() {
        m_7086_().clear();
    }
}
