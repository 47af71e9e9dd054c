/*
 * Ties a pedestal block to its block entity. The block creates the entity, draws itself as a plain
 * model, passes the entity to the player as the menu to open on use, and spills the entity's
 * contents when the block is really removed.
 */
package com.melvora.core.common.block;

import com.melvora.core.common.blockentity.DragonPedestalBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Pedestal de uma fileira: abre o próprio menu e solta o conteúdo quando é removido. */
public final class DragonPedestalBlock extends BaseEntityBlock {

    public DragonPedestalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // BaseEntityBlock otherwise defaults to an invisible render shape.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DragonPedestalBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client only reports success; the menu is opened by the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (level.m_7702_(pos) instanceof DragonPedestalBlockEntity pedestal) {
            player.m_5893_(pedestal);
        }
        // CONSUME is returned even when no pedestal entity is found, so the use ends here either
        // way.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only a real removal drops the items; a state change of the same block keeps them.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof DragonPedestalBlockEntity pedestal) {
            // This runs before super, which removes the block entity, so the contents are still
            // there to drop at pos.
            Containers.m_19002_(level, pos, pedestal);
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}
