// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        f_41373_.put(block, this);
    }

    public Block m_40614_() {
        return block;
    }

    /** useOn: places the block against the clicked face. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    /**
     * place: the block's placement state goes where the context says if nothing stands there; Forge's place event
     * (with the state it replaced) may undo it; then the block is told who placed it and the stack shrinks.
     */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7059_()) return InteractionResult.FAIL;
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        Player player = context.m_43723_();
        BlockState state = block.m_5573_(context);
        if (state == null || !level.m_45752_(state, pos, player == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(player))) {
            return InteractionResult.FAIL;
        }
        BlockSnapshot before = BlockSnapshot.create(level.m_46472_(), level, pos);
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        if (player != null && !level.f_46443_ && ForgeEventFactory.onBlockPlace(player, before, context.m_43719_())) {
            before.restore(true, false);
            return InteractionResult.FAIL;
        }
        ItemStack stack = context.m_43722_();
        block.m_6402_(level, pos, state, player, stack);
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
