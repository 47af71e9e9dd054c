/*
 * Connects Forge server events to the running ChampionsCoreServer. Lifecycle events start it,
 * finish its startup and stop it; every other handler fetches it through getIfRunning and does
 * nothing while that returns null. Break, place, interact, explosion, piston and fluid handlers
 * ask its protection service and cancel events that would change protected ground, passing many
 * protection touches on to siege intel. Base core blocks get special paths: breaking is refused,
 * left-clicks become siege attacks, and right-clicks open a raid for attackers or the core screen
 * for members.
 */
package com.melvora.core;

import com.melvora.core.api.ChampionsBlockApi;
import com.melvora.core.api.ResultCode;
import com.melvora.core.api.event.ManagedBlockActionEvent;
import com.melvora.core.api.model.CoreLevelDefinition;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.common.blockentity.BaseCoreBlockEntity;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.CoreConfiguration;
import com.melvora.core.server.core.BaseCoreService;
import com.melvora.core.server.ui.CoreUiSessions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.command.ConfigCommand;

/**
 * Subscribed on the FORGE bus, so every handler below is a static method found by annotation.
 */
@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ServerEvents {
    @SubscribeEvent public static void starting(ServerStartingEvent event) { ChampionsCoreServer.start(event.getServer()); }
    /**
     * Uses get() rather than getIfRunning, so it relies on the starting handler having already
     * created the instance.
     */
    @SubscribeEvent public static void started(ServerStartedEvent event) { ChampionsCoreServer.get().finishStartup(); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { ChampionsCoreServer.stop(); }
    @SubscribeEvent public static void serverTick(TickEvent.ServerTickEvent event) {
        ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
        // Only the END phase is handled, so the server's tick runs once per game tick rather than
        // twice.
        if (event.phase == TickEvent.Phase.END && server != null) server.tick();
    }
    @SubscribeEvent public static void playerTick(TickEvent.PlayerTickEvent event) {
        ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || server == null) return;
        // Runs at the end of each player tick while the siege service flags the player as a disarm
        // operator, so the value is set again every tick rather than once.
        if (server.sieges().isDisarmOperator(player.m_20148_())) player.m_20256_(Vec3.f_82478_);
    }
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        ChampionsCoreServer.registerCommands(event.getDispatcher());
        // Forge's own ConfigCommand is registered on the same dispatcher as the mod's commands.
        ConfigCommand.register(event.getDispatcher());
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
        if (server != null && event.getEntity() instanceof ServerPlayer player) {
            server.onLogin(player);
            // The unpowered-core reminder is sent only after onLogin has handled the player.
            server.cores().remindUnpowered(player);
        }
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
        if (server != null && event.getEntity() instanceof ServerPlayer player) server.onLogout(player);
    }
    @SubscribeEvent public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
        if (server != null && event.getEntity() instanceof ServerPlayer player) server.onChangedDimension(player);
    }
    @SubscribeEvent public static void death(LivingDeathEvent event) {
        ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
        // A player's death goes through the same onLogout path as leaving the server.
        if (server != null && event.getEntity() instanceof ServerPlayer player) server.onLogout(player);
    }

    @SubscribeEvent public static void damage(LivingDamageEvent event) {
        ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
        // Every damage event on a server player is recorded with the siege service, whatever the
        // amount or source.
        if (server != null && event.getEntity() instanceof ServerPlayer player) server.sieges().recordDamage(player.m_20148_());
    }

    /**
     * LOWEST priority lets handlers with higher priority see the break first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
        // A base core can be broken only if the server is running, no registered core is found at
        // that position, and the block entity there is a BaseCoreBlockEntity with a null coreId;
        // even then protection must allow it. Every other case, including a stopped server, is
        // cancelled.
        if (event.getState().m_60713_(CoreBlocks.BASE_CORE.get())) {
            boolean unregisteredDiscardedCore = server != null && server.cores().findAt(event.getPlayer().m_9236_().m_46472_().m_135782_().toString(), event.getPos()) == null && event.getPlayer().m_9236_().m_7702_(event.getPos()) instanceof BaseCoreBlockEntity core && core.coreId() == null;
            if (unregisteredDiscardedCore) {
                if (!server.protection().canBreak(event.getPlayer(), event.getPos())) event.setCanceled(true);
            } else event.setCanceled(true);
            // Returning here keeps core blocks out of the general protection check and the intel
            // report below.
            return;
        }
        // Breaks by anything other than a ServerPlayer skip the protection check.
        if (server != null && event.getPlayer() instanceof ServerPlayer player && !server.protection().canBreak(player, event.getPos())) {
            event.setCanceled(true);
            server.sieges().intel().touchedProtection(player, event.getPos());
        }
    }

    @SubscribeEvent public static void attackCore(PlayerInteractEvent.LeftClickBlock event) {
        // Only the START action counts, so one click triggers at most one attack.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
        if (server == null || !player.m_9236_().m_8055_(event.getPos()).m_60713_(CoreBlocks.BASE_CORE.get())) return;
        BaseCoreService.BaseCore owned = server.cores().findAt(player.m_9236_().m_46472_().m_135782_().toString(), event.getPos());
        if (owned != null && server.clans().isMember(owned.clanId, player.m_20148_())) {
            // Members of the owning clan can't break their own core; tell them how to dismantle it instead.
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("screen.championscore.core.dismantle_access"), true);
            return;
        }
        // If protection lets this player break here, the normal break goes ahead and no siege
        // attack is recorded.
        if (server.protection().canBreak(player, event.getPos())) return;
        event.setCanceled(true);
        // The click is cancelled and handed to the siege service as an attack on the core.
        server.sieges().attackCore(player, event.getPos());
    }
    @SubscribeEvent public static void placeBlock(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
        if (server == null) return;
        if (!(event.getLevel() instanceof Level level)) return;
        String dimension = level.m_46472_().m_135782_().toString();
        if (event.getPlacedBlock().m_60713_(CoreBlocks.FUTURISTIC_ENERGY_CORE.get())) {
            // The siege device skips the protection check entirely; it stays only if the siege
            // service has authorized that player, dimension and position.
            if (!server.sieges().authorizedPlacedDevice(player.m_20148_(), dimension, event.getPos())) event.setCanceled(true);
            return;
        }
        if (!server.protection().canPlace(player, event.getPos())) {
            event.setCanceled(true);
            server.sieges().intel().touchedProtection(player, event.getPos());
        }
    }
    @SubscribeEvent public static void explosion(ExplosionEvent.Detonate event) {
        ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
        List<BlockPos> affected = event.getAffectedBlocks();
        if (server == null || affected.isEmpty()) return;
        String dimension = event.getLevel().m_46472_().m_135782_().toString();
        // Sentinel values so the first affected position sets every bound; the list is known to be
        // non-empty here.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : affected) {
            minX = Math.min(minX, pos.m_123341_()); maxX = Math.max(maxX, pos.m_123341_());
            minY = Math.min(minY, pos.m_123342_()); maxY = Math.max(maxY, pos.m_123342_());
            minZ = Math.min(minZ, pos.m_123343_()); maxZ = Math.max(maxZ, pos.m_123343_());
        }
        CoreConfiguration config = server.config();
        List<BaseCoreService.BaseCore> relevant = null;
        for (BaseCoreService.BaseCore core : server.cores().live()) {
            if (!core.dimension.equals(dimension)) continue;
            // Cores whose level has no definition in the config are ignored and get no blast
            // protection.
            CoreLevelDefinition level = config.level(core.level);
            if (level == null) continue;
            // Distance from the core centre to the blast's bounding box
            double cx = core.position.m_123341_() + 0.5, cy = core.position.m_123342_() + 0.5, cz = core.position.m_123343_() + 0.5;
            // Distance along one axis from the core centre to the nearest face of the blast box,
            // zero when the centre lies between the faces. Example: minX 10, maxX 14, centre x
            // 20.5 gives max(-10, 6) = 6.
            double dx = Math.max(0.0, Math.max(minX + 0.5 - cx, cx - (maxX + 0.5)));
            double dy = Math.max(0.0, Math.max(minY + 0.5 - cy, cy - (maxY + 0.5)));
            double dz = Math.max(0.0, Math.max(minZ + 0.5 - cz, cz - (maxZ + 0.5)));
            double radius = level.radius();
            // Squared lengths are compared to avoid a square root; a core is kept when the box
            // comes within its level radius.
            if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
            // The list is allocated only when a core is in range; null means no core can be
            // affected.
            if (relevant == null) relevant = new ArrayList<>(2);
            relevant.add(core);
        }
        if (relevant == null) return;
        final List<BaseCoreService.BaseCore> coresInRange = relevant;
        // Removing a position from the affected list keeps the explosion from destroying that
        // block.
        affected.removeIf(pos -> {
            double x = pos.m_123341_() + 0.5, y = pos.m_123342_() + 0.5, z = pos.m_123343_() + 0.5;
            for (BaseCoreService.BaseCore core : coresInRange) if (core.contains(x, y, z, config))
                return core.position.equals(pos) || server.cores().isOperational(core);
            // Blocks outside every nearby core stay in the list and are destroyed.
            return false;
        });
    }
    @SubscribeEvent public static void piston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof Level level)) return;
        ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
        if (server == null) return;
        PistonStructureResolver structure = event.getStructureHelper();
        String dimension = level.m_46472_().m_135782_().toString();
        if (structure == null) return;
        // The push is cancelled if any position in either of the resolver's two lists lies inside
        // a protected area in this dimension.
        if (structure.m_60436_().stream().anyMatch(pos -> server.protection().isInside(dimension, pos))
                || structure.m_60437_().stream().anyMatch(pos -> server.protection().isInside(dimension, pos))) event.setCanceled(true);
    }
    @SubscribeEvent public static void fluid(BlockEvent.FluidPlaceBlockEvent event) {
        ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
        // Fluid placement is stopped wherever the protection service's blocksExplosion check holds
        // for that position.
        if (server != null && server.protection().blocksExplosion(event.getPos(), event.getLevel())) event.setCanceled(true);
    }

    /**
     * Checks run in a fixed order: siege device deployment, raid access on an enemy core, general
     * protection, then the owner's core screen; the first that applies ends the handler.
     */
    @SubscribeEvent public static void interact(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ChampionsCoreServer server = ChampionsCoreServer.getIfRunning();
        if (server == null) return;
        if (player.m_21120_(event.getHand()).m_150930_(CoreBlocks.FUTURISTIC_ENERGY_CORE_ITEM.get())) {
            // Keep the clicked block from reacting while the device can be deployed at this spot.
            ItemStack device = player.m_21120_(event.getHand());
            // The siege id comes from the item's ChampionsSiegeId tag when present; otherwise null
            // is passed to the siege service.
            UUID id = device.m_41782_() && device.m_41783_().m_128403_("ChampionsSiegeId") ? device.m_41783_().m_128342_("ChampionsSiegeId") : null;
            // A placement context built from the click gives the position the device would occupy,
            // which is what deployment candidates are checked against.
            var fake = new BlockPlaceContext(player, event.getHand(), device, event.getHitVec());
            if (!server.sieges().deploymentCandidates(player.m_20148_(), id, player.m_284548_(), fake.m_8083_()).isEmpty()) {
                // Only the clicked block's use is denied; the held item is still processed, so the
                // device can be placed.
                event.setUseBlock(Event.Result.DENY);
                return;
            }
        }
        if (event.getHand() == InteractionHand.MAIN_HAND && player.m_9236_().m_8055_(event.getPos()).m_60713_(CoreBlocks.BASE_CORE.get())) {
            BaseCoreService.BaseCore attack = server.cores().findAt(player.m_9236_().m_46472_().m_135782_().toString(), event.getPos());
            // Objects.equals treats a player with no clan as differing from any clan that owns a
            // core; the siege service must still allow this attacker to break the core.
            if (attack != null && !Objects.equals(attack.clanId, server.clans().clanOf(player.m_20148_())) && server.sieges().canAttackerBreak(attack.id, player.m_20148_())) {
                // A failed raid opening only sends a message; the click is still cancelled below.
                if (server.clanStorage().openRaid(player, attack.id) != ResultCode.SUCCESS)
                    player.m_5661_(Component.m_237115_("championscore.clan_storage.raid_unavailable"), true);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
        }
        // Unlike the core checks, this protection check applies to either hand.
        if (!server.protection().canInteract(player, event.getPos())) {
            event.setCanceled(true);
            server.sieges().intel().touchedProtection(player, event.getPos());
            return;
        }
        // The core screen paths below react only to main-hand clicks, so one click does not open
        // them twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (player.m_9236_().m_8055_(event.getPos()).m_60713_(CoreBlocks.BASE_CORE.get())) {
            // Looks up the player's own clan core, which must sit at the clicked position for
            // either path below to apply.
            BaseCoreService.BaseCore owned = server.cores().findForClan(server.clans().clanOf(player.m_20148_()));
            if (owned != null && owned.position.equals(event.getPos()) && CoreUiSessions.physicalAccess(server, player, owned.id)) {
                ManagedBlockActionEvent blockEvent = new ManagedBlockActionEvent(
                        player, event.getPos(), ManagedBlockActionEvent.Kind.CORE, ManagedBlockActionEvent.Action.INTERACT, null);
                // Cancels when dispatch returns false or a listener marked the event handled.
                // Handled and not cancelled gives SUCCESS; any other outcome gives FAIL.
                if (!ChampionsBlockApi.dispatch(blockEvent) || blockEvent.isHandled()) {
                    event.setCanceled(true);
                    event.setCancellationResult(blockEvent.isHandled() && !blockEvent.isCanceled() ? InteractionResult.SUCCESS : InteractionResult.FAIL);
                    return;
                }
            }
            // If openCore returns false the event is left alone and the block's normal use goes
            // ahead.
            if (owned != null && owned.position.equals(event.getPos()) && CoreUiSessions.openCore(server, player, owned.id)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
        }
    }
}
