package com.melvora.core.common.block;

import com.melvora.core.common.blockentity.FuturisticEnergyCoreBlockEntity;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.network.SiegePackets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * O dispositivo de cerco. Usar o bloco pede ao servidor o início do desarme; o servidor decide
 * (defensor do cerco ativo, operador válido) e responde com o prompt.
 */
public final class FuturisticEnergyCoreBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public FuturisticEnergyCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new FuturisticEnergyCoreBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Only the client sends the request; the server fills in the dimension from the sender
        // and checks every condition itself, so the server-side use does nothing.
        if (level.f_46443_) {
            if (hand == InteractionHand.MAIN_HAND) {
                NetworkHandler.sendToServer(new SiegePackets.DisarmBeginC2S(pos.m_7949_()));
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.CONSUME;
    }
}
