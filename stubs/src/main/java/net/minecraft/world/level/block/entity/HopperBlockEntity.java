// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

public abstract class HopperBlockEntity extends RandomizableContainerBlockEntity {
    private HopperBlockEntity() {
        super(null, null, null);
    }

    /** Moves stack into the first slots of destination that take it; returns what is left. */
    public static ItemStack m_59326_(Container source, Container destination, ItemStack stack, Direction face) {
        int size = destination.m_6643_();
        for (int slot = 0; slot < size && !stack.m_41619_(); slot++) {
            if (!destination.m_7013_(slot, stack)) continue;
            if (destination instanceof WorldlyContainer worldly && !worldly.m_7155_(slot, stack, face)) continue;
            ItemStack present = destination.m_8020_(slot);
            if (present.m_41619_()) {
                destination.m_6836_(slot, stack);
                stack = ItemStack.f_41583_;
            } else if (ItemStack.m_150942_(present, stack)) {
                int move = Math.min(stack.m_41613_(), present.m_41741_() - present.m_41613_());
                if (move > 0) {
                    stack.m_41774_(move);
                    present.m_41769_(move);
                }
            }
        }
        // A partial move marks nothing changed here, while Minecraft marks the destination changed
        // whenever any items moved.
        if (stack.m_41619_()) destination.m_6596_();
        return stack;
    }
}
