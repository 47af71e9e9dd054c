package com.melvora.core.server.core;

import com.melvora.core.api.model.CoreState;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.Diagnostics;

import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Protection checks for Base Core claims, combined with any registered
 * external protection providers. A failing or refusing provider denies the action.
 */
public final class ProtectionService {

    /**
     * Compatibility alias of the API provider type.
     *
     * @deprecated New integrations should register
     * {@link com.melvora.core.api.protection.ExternalProtectionProvider}.
     */
    @Deprecated(forRemoval = false)
    @FunctionalInterface
    public interface ExternalProtectionProvider extends com.melvora.core.api.protection.ExternalProtectionProvider {}

    private final BaseCoreService cores;
    /**
     * Copy-on-write lets the check loops iterate without locking while providers register or
     * unregister from other threads; registration is expected to be rare compared with checks.
     */
    private final CopyOnWriteArrayList<com.melvora.core.api.protection.ExternalProtectionProvider> externalProviders =
        new CopyOnWriteArrayList<>();

    public ProtectionService(BaseCoreService cores) { this.cores = cores; }

    /** Registers an additional action provider. Exact duplicates are ignored. */
    public void registerExternal(com.melvora.core.api.protection.ExternalProtectionProvider provider) {
        // Null providers are dropped here, so the check loops never see a null element.
        // addIfAbsent compares with equals, so the same instance registered twice is consulted
        // once.
        if (provider != null) externalProviders.addIfAbsent(provider);
    }

    /** Removes a single external protection provider. */
    public void unregisterExternal(com.melvora.core.api.protection.ExternalProtectionProvider provider) {
        externalProviders.remove(provider);
    }

    /** Removes every external protection provider. */
    public void clearExternal() { externalProviders.clear(); }

    /** Asks only the external providers whether a siege attack may break the block. */
    public boolean externalAllowsSiegeAttack(Player player, BlockPos position) {
        // Siege checks reuse the ordinary break hook, so a provider cannot tell a siege attack
        // from a normal break.
        return externalAllowsBreak(player, position);
    }

    /** Asks only the external providers whether a siege placement is allowed. */
    public boolean externalAllowsSiegePlacement(Player player, BlockPos position) {
        return externalAllowsPlace(player, position);
    }

    int externalProviderCount() { return externalProviders.size(); }

    /** Asks protection integrations whether the player may remove a core device. */
    public boolean externalAllowsCoreRemoval(Player player, String dimension, BlockPos position) {
        // Any single refusal or runtime failure denies removal. Unlike the other external checks,
        // a failure here is not reported to Diagnostics.
        for (var provider : externalProviders) {
            try {
                if (!provider.canRemoveCore(player, dimension, position)) return false;
            } catch (RuntimeException unsafe) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether a player may break a block. Inside an operational, breached or
     * recovering claim this needs the "core.break" permission or, during a breach,
     * siege attacker rights.
     */
    public boolean canBreak(Player player, BlockPos pos) {
        // Missing player or position is treated as "not ours to judge" and allowed, so callers
        // must not rely on this to reject malformed events.
        if (player == null || pos == null) return true;
        var level = player.m_9236_();
        // The energy core block is refused while no server instance is running or while a siege is
        // registered at it, before claims or providers are consulted.
        if (level.m_8055_(pos).m_60713_(CoreBlocks.FUTURISTIC_ENERGY_CORE.get())) {
            ChampionsCoreServer coreService = ChampionsCoreServer.getIfRunning();
            if (coreService == null || coreService.sieges().findAtDevice(level.m_46472_().m_135782_().toString(), pos) != null) {
                return false;
            }
        }
        // External providers are asked before claim rules, so an external refusal wins even
        // outside any claim.
        if (!externalAllowsBreak(player, pos)) return false;
        // The block centre (+0.5 on each axis) is tested so a block exactly on a claim edge is
        // judged by its middle; block (10, 64, -3) is tested at (10.5, 64.5, -2.5).
        BaseCoreService.BaseCore c = cores.findContaining(level.m_46472_().m_135782_().toString(),
            pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        if (c == null) return true;
        // The core block itself can never be broken through this check.
        if (c.position.equals(pos)) return false;
        // Operational, breached and recovering claims are protected; other claims are open.
        if (cores.isOperational(c) || c.state == CoreState.BREACHED || c.state == CoreState.RECOVERY) {
            // Attacker rights only apply while BREACHED; in RECOVERY only the member permission
            // counts.
            return memberAllows(c, player, "core.break") || (c.state == CoreState.BREACHED
                && canAttackerBreak(c, player));
        }
        return true;
    }

    /** Generic block-placement hook for protected claims. */
    public boolean canPlace(Player player, BlockPos pos) {
        if (player == null || pos == null) return true;
        var level = player.m_9236_();
        if (!externalAllowsPlace(player, pos)) return false;
        BaseCoreService.BaseCore c = cores.findContaining(level.m_46472_().m_135782_().toString(),
            pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        if (c == null) return true;
        // As with breaking, the core block position refuses placement in any claim state.
        if (c.position.equals(pos)) return false;
        return (cores.isOperational(c) || c.state == CoreState.BREACHED || c.state == CoreState.RECOVERY)
            ? memberAllows(c, player, "core.build") : true;
    }

    /**
     * Allows interaction outside claims, lets members with "core.interact" use
     * blocks inside a claim, restricts the core block to clan members, and in a
     * breached claim lets only siege attackers with break rights interact.
     */
    public boolean canInteract(Player player, BlockPos pos) {
        if (player == null || pos == null) return true;
        var level = player.m_9236_();
        if (!externalAllowsInteract(player, pos)) return false;
        BaseCoreService.BaseCore c = cores.findContaining(level.m_46472_().m_135782_().toString(),
            pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        if (c == null) return true;
        // Members with interact rights reach every block except the core position, which is
        // handled separately below.
        if (!c.position.equals(pos) && memberAllows(c, player, "core.interact")) return true;
        // Only clan members may use the core block itself.
        if (c.position.equals(pos)
            && level.m_8055_(pos).m_60713_(CoreBlocks.BASE_CORE.get())) {
            // Only the BASE_CORE block at the core position is clan-only; any other block standing
            // there falls through to the state rules.
            ChampionsCoreServer serverService = ChampionsCoreServer.getIfRunning();
            return serverService != null
                && serverService.clans().isMember(c.clanId, player.m_20148_());
        }
        if (cores.isOperational(c) || c.state == CoreState.BREACHED || c.state == CoreState.RECOVERY) {
            // Non-members are refused in operational and recovering claims and allowed during a
            // breach only with attacker break rights. isBreachInteractable is not consulted, so
            // the block type does not matter.
            return c.state == CoreState.BREACHED && canAttackerBreak(c, player);
        }
        return true;
    }

    /** Explosions are blocked at the core block itself and inside an operational claim. */
    public boolean blocksExplosion(BlockPos pos, LevelAccessor level) {
        if (pos == null || level == null) return false;
        // Without a full Level the dimension is assumed to be the overworld, so explosions
        // reported through another accessor are matched against overworld claims.
        String dim = level instanceof Level world ? world.m_46472_().m_135782_().toString() : "minecraft:overworld";
        BaseCoreService.BaseCore c = cores.findContaining(dim, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        // Unlike break and place, BREACHED and RECOVERY claims do not block explosions; only the
        // core block itself and operational claims do.
        return c != null && (c.position.equals(pos) || cores.isOperational(c));
    }

    private boolean memberAllows(BaseCoreService.BaseCore core, Player player, String permission) {
        ChampionsCoreServer serverService = ChampionsCoreServer.getIfRunning();
        // With no running server nobody has permissions, so protected claims deny everything
        // except what the attacker path allows.
        return serverService != null && serverService.clans().can(core.clanId, player.m_20148_(), permission);
    }

    /**
     * Same rule as blocksExplosion, with the dimension given directly. A null position is not
     * guarded and will throw.
     */
    public boolean isInside(String dimension, BlockPos position) {
        BaseCoreService.BaseCore found = cores.findContaining(dimension,
            position.m_123341_() + 0.5, position.m_123342_() + 0.5, position.m_123343_() + 0.5);
        return found != null && (found.position.equals(position) || cores.isOperational(found));
    }

    private static boolean isBreachInteractable(BlockState state) {
        return state != null && (state.m_60734_() instanceof BaseEntityBlock
            || state.m_60734_() instanceof DoorBlock
            || state.m_60734_() instanceof TrapDoorBlock
            || state.m_60734_() instanceof FenceGateBlock
            || state.m_60734_() instanceof ButtonBlock
            || state.m_60734_() instanceof LeverBlock);
    }

    /**
     * Providers are asked in registration order and the first refusal stops the loop. A thrown
     * RuntimeException is logged with only its class name and counts as a refusal.
     */
    private boolean externalAllowsBreak(Player player, BlockPos position) {
        for (var provider : externalProviders) {
            try {
                if (!provider.canBreak(player, position)) return false;
            } catch (RuntimeException unsafe) {
                Diagnostics.transition("PROTECTION",
                    "external_break_provider_failed=" + unsafe.getClass().getSimpleName());
                return false;
            }
        }
        return true;
    }

    private boolean externalAllowsPlace(Player player, BlockPos position) {
        for (var provider : externalProviders) {
            try {
                if (!provider.canPlace(player, position)) return false;
            } catch (RuntimeException unsafe) {
                Diagnostics.transition("PROTECTION",
                    "external_place_provider_failed=" + unsafe.getClass().getSimpleName());
                return false;
            }
        }
        return true;
    }

    private boolean externalAllowsInteract(Player player, BlockPos position) {
        for (var provider : externalProviders) {
            try {
                if (!provider.canInteract(player, position)) return false;
            } catch (RuntimeException unsafe) {
                Diagnostics.transition("PROTECTION",
                    "external_interact_provider_failed=" + unsafe.getClass().getSimpleName());
                return false;
            }
        }
        return true;
    }

    private boolean canAttackerBreak(BaseCoreService.BaseCore c, Player player) {
        try {
            // get() is used rather than getIfRunning(), so server absence arrives as an
            // IllegalStateException instead of null.
            ChampionsCoreServer server = ChampionsCoreServer.get();
            return server.sieges().canAttackerBreak(c.id, player.m_20148_());
        } catch (IllegalStateException serviceUnavailable) {
            // Without a running server there is no attacker record; deny.
            return false;
        }
    }
}
