/*
 * Static entry points for block break, place and interact permission checks, region lookup and
 * external protection provider registration, all forwarded to the protection service of the
 * running ChampionsCoreServer. Every method first calls the static server-thread check and only
 * then resolves the service through ChampionsCoreServer.get(), so callers must be on the server
 * thread. Two overloads each exist for registering and unregistering external providers: one takes
 * the service's own nested provider type, the other the API-package type.
 */
package com.melvora.core.api;

import com.melvora.core.api.protection.ExternalProtectionProvider;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.core.ProtectionService;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** Helper facade for protection checks and external protection providers. */
public final class ChampionsProtectionApi {
    private ChampionsProtectionApi() {}

    public static boolean canBreak(Player player, BlockPos position) {
        // The thread check comes before get(), so an off-thread call is handled by that check
        // before any protection state is touched.
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().protection().canBreak(player, position);
    }

    public static boolean canPlace(Player player, BlockPos position) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().protection().canPlace(player, position);
    }

    public static boolean canInteract(Player player, BlockPos position) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().protection().canInteract(player, position);
    }

    public static boolean isProtected(String dimension, BlockPos position) {
        ChampionsCoreServer.requireServerThreadStatic();
        // Unlike the three player checks, this asks only whether the position lies inside a
        // protected area of the named dimension, with no player involved.
        return ChampionsCoreServer.get().protection().isInside(dimension, position);
    }

    /**
     * This overload takes the service's nested provider type and passes it straight through, with
     * no null check here, unlike the API-type overload below.
     */
    public static void registerExternal(ProtectionService.ExternalProtectionProvider provider) {
        ChampionsCoreServer.requireServerThreadStatic();
        ChampionsCoreServer.get().protection().registerExternal(provider);
    }

    public static void unregisterExternal(ProtectionService.ExternalProtectionProvider provider) {
        ChampionsCoreServer.requireServerThreadStatic();
        ChampionsCoreServer.get().protection().unregisterExternal(provider);
    }

    /** Registers an external protection adapter through the ChampionsCore-owned API. */
    public static void registerExternal(ExternalProtectionProvider provider) {
        ChampionsCoreServer.requireServerThreadStatic();
        // Null is rejected at the facade, so the service never receives a null API-type provider.
        if (provider == null) throw new IllegalArgumentException("provider is required");
        ChampionsCoreServer.get().protection().registerExternal(provider);
    }

    /** Unregisters one external provider instance; null is ignored. */
    public static void unregisterExternal(ExternalProtectionProvider provider) {
        ChampionsCoreServer.requireServerThreadStatic();
        if (provider == null) return;
        ChampionsCoreServer.get().protection().unregisterExternal(provider);
    }

    /** Does nothing. */
    public static void clearPublicAdapters() {}
}
