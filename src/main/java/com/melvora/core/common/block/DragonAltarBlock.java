package com.melvora.core.common.block;

import com.melvora.core.common.CoreBlocks;
import com.melvora.core.common.blockentity.DragonAltarBlockEntity;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.dragon.DragonCycleService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * O altar das esferas. Ao ser colocado, registra-se no ciclo que é dono da dimensão; usá-lo
 * deposita esferas ou invoca o dragão (agachado, retira); removê-lo devolve as esferas ao chão.
 */
public final class DragonAltarBlock extends BaseEntityBlock {

    public DragonAltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * The single registered altar serves whichever set owns its dimension, so it names no fixed
     * planet ("").
     */
    public String planet() {
        return "";
    }

    /** An altar without a fixed planet accepts any set; otherwise only its own. */
    public boolean accepts(String set) {
        String planet = planet();
        return planet.isEmpty() || planet.equals(set);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DragonAltarBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return m_152132_(type, CoreBlocks.DRAGON_ALTAR_BE.get(),
                level.f_46443_ ? DragonAltarBlockEntity::clientTick : DragonAltarBlockEntity::serverTick);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        DragonCycleService dragons = dragons();
        if (level.f_46443_ || dragons == null || !(placer instanceof ServerPlayer player)
                || !(level.m_7702_(pos) instanceof DragonAltarBlockEntity altar)) return;
        String result = dragons.registerAltar(player, altar);
        if ("success".equals(result)) return;
        // A refusal leaves the altar unbound; the placer is told why ("duplicate_altar x y z"
        // carries the other altar's position as arguments).
        String[] parts = result.split(" ");
        Object[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length, Object[].class);
        player.m_5661_(Component.m_237110_("championscore.dragon.altar." + parts[0], args), true);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        DragonCycleService dragons = dragons();
        if (dragons == null || !(player instanceof ServerPlayer user)
                || !(level.m_7702_(pos) instanceof DragonAltarBlockEntity altar)) return InteractionResult.PASS;
        dragons.useAltar(user, altar, user.m_6144_());
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only a real removal deregisters the altar; the balls go back to the ground through the
        // cycle, never as dropped items.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())
                && level.m_7702_(pos) instanceof DragonAltarBlockEntity altar) {
            DragonCycleService dragons = dragons();
            if (dragons != null) dragons.removeAltar(altar);
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Nullable
    private static DragonCycleService dragons() {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        return core == null ? null : core.dragons();
    }
}
