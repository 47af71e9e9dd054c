/*
 * Performs core and siege-device placement for managed block items on the server. place checks the
 * player, position and item, dispatches a ManagedBlockActionEvent, re-checks everything listeners
 * could have changed, then asks the core or siege service to place and reports the result. Three
 * static maps and fields carry state between calls: BUSY marks players mid-placement,
 * activePlacement exposes the current use context to placementVetoed, and LAST_DEPLOYMENT_MESSAGE
 * throttles repeated deployment messages. activePlacement and the level's captureBlockSnapshots
 * are set before the work starts and restored in a finally block.
 */
package com.melvora.core.common.item;

import com.melvora.core.api.ChampionsBlockApi;
import com.melvora.core.api.ResultCode;
import com.melvora.core.api.event.ManagedBlockActionEvent;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.siege.SiegeDeploymentDecision;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

public final class ManagedBlockPlacement {
    /**
     * Player UUIDs currently inside place; a second call for the same player fails at BUSY.add and
     * must not remove the entry owned by the first call.
     */
    private static final Set<UUID> BUSY = new HashSet<>();
    /**
     * Last deployment reason and its tick per player; an entry is replaced only when a message is
     * actually sent.
     */
    private static final Map<UUID, ThrottledReason> LAST_DEPLOYMENT_MESSAGE = new HashMap<>();
    /**
     * Non-null only while a place call is inside its try block; nested placements are refused
     * while it is set.
     */
    private static UseOnContext activePlacement;

    /**
     * True only during an active placement on the same level when ForgeEventFactory.onBlockPlace
     * reports the place event as canceled for that player and face.
     */
    public static boolean placementVetoed(ServerLevel level, BlockSnapshot before) {
        UseOnContext active = activePlacement;
        return active != null && active.m_43725_() == level
                && ForgeEventFactory.onBlockPlace(active.m_43723_(), before, active.m_43719_());
    }

    private ManagedBlockPlacement() { }

    public static InteractionResult place(UseOnContext use, ManagedBlockActionEvent.Kind kind) {
        if (use.m_43725_().f_46443_) return InteractionResult.SUCCESS;
        if (!(use.m_43723_() instanceof ServerPlayer player)) return InteractionResult.FAIL;
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        // If core is null, BUSY.add is never evaluated, so nothing needs undoing on this early
        // return.
        if (core == null || !BUSY.add(player.m_20148_())) return InteractionResult.FAIL;
        boolean previousCapture = use.m_43725_().captureBlockSnapshots;
        UseOnContext previousPlacement = activePlacement;
        // Checked after BUSY.add, so the mark is released by hand here because the finally block
        // is not reached yet.
        if (previousPlacement != null) {
            BUSY.remove(player.m_20148_());
            return InteractionResult.FAIL;
        }
        use.m_43725_().captureBlockSnapshots = false;
        activePlacement = use;
        try {
            BlockPlaceContext context = new BlockPlaceContext(use);
            BlockPos pos = context.m_8083_();
            ItemStack stack = use.m_43722_();
            // Fails before any event fires on an empty stack, a position that cannot be replaced,
            // a player without permission at that position, a position outside the level bounds,
            // or a squared distance to the block centre above 64.0.
            if (stack.m_41619_() || !context.m_7059_() || !player.m_36326_()
                    || !player.m_284548_().m_7966_(player, pos)
                    || !player.m_36204_(pos, context.m_43719_(), stack)
                    || !player.m_284548_().m_6857_().m_61937_(pos) || !player.m_284548_().m_46805_(pos)
                    || player.m_284548_().m_151570_(pos)
                    || player.m_20238_(pos.m_252807_()) > 64.0D) return InteractionResult.FAIL;
            // CORE places BASE_CORE and every other kind places FUTURISTIC_ENERGY_CORE; the chosen
            // block is used for the collision check and the success sound.
            Block block = kind == ManagedBlockActionEvent.Kind.CORE
                    ? CoreBlocks.BASE_CORE.get() : CoreBlocks.FUTURISTIC_ENERGY_CORE.get();
            if (!player.m_284548_().m_45752_(block.m_49966_(), pos, CollisionContext.m_82750_(player)))
                return InteractionResult.FAIL;
            // The siege target, if any, is taken from the held item's tag.
            UUID target = stack.m_41782_() && stack.m_41783_().m_128403_("ChampionsSiegeId")
                    ? stack.m_41783_().m_128342_("ChampionsSiegeId") : null;
            // The target read from the tag is only the event's starting value; the siege branch
            // later takes event.getSiegeId(), so listeners can change it.
            ManagedBlockActionEvent event = new ManagedBlockActionEvent(player, pos, kind,
                    ManagedBlockActionEvent.Action.PLACE, target);
            // A false result from dispatch is shown as DENIED.
            if (!ChampionsBlockApi.dispatch(event)) return report(player, ResultCode.DENIED);
            // Listeners ran in between, so the same stack instance must still be in that hand and
            // the player must still be alive, on the same level, in range and allowed to build
            // there.
            if (player.m_21120_(use.m_43724_()) != stack || stack.m_41619_() || !player.m_6084_()
                    || player.m_284548_() != use.m_43725_() || player.m_20238_(pos.m_252807_()) > 64.0D
                    || !context.m_7059_() || !player.m_36326_()
                    || !player.m_284548_().m_7966_(player, pos)) return InteractionResult.FAIL;
            ResultCode result;
            if (kind == ManagedBlockActionEvent.Kind.CORE) {
                UUID clan = core.clans().clanOf(player.m_20148_());
                // A player without a clan gets NO_PERMISSION without reaching the core service.
                result = clan == null ? ResultCode.NO_PERMISSION
                        : core.cores().place(player.m_20148_(), clan, player.m_284548_(), pos);
            } else {
                target = event.getSiegeId();
                SiegeDeploymentDecision decision = core.sieges()
                        .deployDeviceDetailed(player.m_20148_(), target, player.m_284548_(), pos);
                result = decision.result();
                // A refused deployment returns through the throttled message path, before result
                // is checked.
                if (!decision.allowed()) return reportDeployment(player, decision.reason());
            }
            if (result == ResultCode.SUCCESS) {
                // The event decides whether the item is used up, and no item is taken when
                // f_35937_ is set.
                if (event.shouldConsumeItem() && !player.m_150110_().f_35937_) stack.m_41774_(1);
                SoundType sound = block.m_49966_().m_60827_();
                // Plays the block's own sound at volume 1.0 and pitch 0.8.
                player.m_284548_().m_5594_(null, pos, sound.m_56777_(), SoundSource.BLOCKS, 1.0F, 0.8F);
                return InteractionResult.CONSUME;
            }
            if (kind == ManagedBlockActionEvent.Kind.CORE) {
                // A specific denial from the core service, if one is waiting, is shown in gold
                // instead of the generic result text.
                Component denial = core.cores().takePlacementDenial(player.m_20148_());
                if (denial != null) {
                    player.m_5661_(denial.m_6881_().m_130940_(ChatFormatting.GOLD), true);
                    return InteractionResult.FAIL;
                }
            }
            return report(player, result);
        } finally {
            // Restored on every exit, including the FAIL returns inside the try, so a failed
            // placement cannot leave the level or the busy set changed.
            activePlacement = previousPlacement;
            use.m_43725_().captureBlockSnapshots = previousCapture;
            BUSY.remove(player.m_20148_());
        }
    }

    private static InteractionResult report(ServerPlayer player, ResultCode code) {
        // The key is built from the lowercased code name, e.g. DENIED gives
        // screen.championscore.result.denied; the method always returns FAIL.
        player.m_5661_(Component.m_237115_(
                "screen.championscore.result." + code.name().toLowerCase(Locale.ROOT)), true);
        return InteractionResult.FAIL;
    }

    private static InteractionResult reportDeployment(ServerPlayer player, SiegeDeploymentDecision.Reason reason) {
        long now = player.m_284548_().m_46467_();
        ThrottledReason previous = LAST_DEPLOYMENT_MESSAGE.get(player.m_20148_());
        // Sends when there is no record, the reason changed, or 20 ticks have passed. With the
        // same reason recorded at tick 100, tick 110 is silent and tick 120 sends and records 120.
        if (previous == null || previous.reason() != reason || now - previous.tick() >= 20L) {
            LAST_DEPLOYMENT_MESSAGE.put(player.m_20148_(), new ThrottledReason(reason, now));
            player.m_5661_(Component.m_237115_(
                    "message.championscore.siege.deploy." + reason.name().toLowerCase(Locale.ROOT)), true);
        }
        return InteractionResult.FAIL;
    }

    private record ThrottledReason(SiegeDeploymentDecision.Reason reason, long tick) { }
}
