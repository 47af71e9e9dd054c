/*
 * A nine-slot container block that opens as a one-row chest menu and saves its items with the
 * block. Items are held in a list of nine empty stacks that is replaced whole on load, and the
 * m_59631_ and m_59634_ checks decide whether the item list is read or written at all. Whether an
 * item may be placed is decided per slot, and only the first seven slots accept an item, and only
 * one tagged by DragonCycleService.
 */
package com.melvora.core.common.blockentity;

import com.melvora.core.common.CoreBlocks;
import com.melvora.core.server.dragon.DragonCycleService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class DragonPedestalBlockEntity extends RandomizableContainerBlockEntity {

    /**
     * Its length must stay equal to the size returned by m_6643_ and to the list rebuilt on load.
     */
    private NonNullList<ItemStack> items = NonNullList.m_122780_(9, ItemStack.f_41583_);

    public DragonPedestalBlockEntity(BlockPos pos, BlockState state) {
        super(CoreBlocks.DRAGON_PEDESTAL_BE.get(), pos, state);
    }

    @Override
    public int m_6643_() {
        return 9;
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237115_("block.championscore.dragon_pedestal");
    }

    @Override
    protected NonNullList<ItemStack> m_7086_() {
        return this.items;
    }

    @Override
    protected void m_6520_(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected AbstractContainerMenu m_6555_(int id, Inventory inv) {
        // The trailing 1 is the row count, so the menu shows one row of nine slots bound to this
        // container.
        return new ChestMenu(MenuType.f_39957_, id, inv, this, 1);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Starts from nine empty stacks so that slots missing from the tag load as empty instead
        // of keeping old items.
        this.items = NonNullList.m_122780_(9, ItemStack.f_41583_);
        // Stored items are read only when the m_59631_ check returns false.
        if (!this.m_59631_(tag)) ContainerHelper.m_18980_(tag, this.items);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Items are written under the same condition, using the m_59634_ check.
        if (!this.m_59634_(tag)) ContainerHelper.m_18973_(tag, this.items);
    }

    /** Só os sete primeiros slots aceitam itens marcados pelo ciclo do dragão; os demais recusam tudo.*/
    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        // Slots 7 and 8 reject every item, whatever its tag.
        return slot < 7 && DragonCycleService.tagged(stack);
    }
}
