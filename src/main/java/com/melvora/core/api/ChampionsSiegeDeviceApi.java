/*
 * Addresses sieges by device location, a dimension id string plus block position, instead of by
 * siege id; each method asserts the server thread and forwards to the siege service. Lookups use
 * findAtDevice or snapshotAtDevice, and forecastTicksAt chains a snapshot lookup into the id-based
 * forecast. deploy, diagnose and beginDisarm call the same service methods that ChampionsSiegeApi
 * uses, so either entry point gives the same result.
 */
package com.melvora.core.api;

import com.melvora.core.api.model.SiegeDeploymentDiagnosis;
import com.melvora.core.api.model.SiegeSnapshot;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.siege.SiegeService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Siege operations addressed by device position. */
public final class ChampionsSiegeDeviceApi {
    private ChampionsSiegeDeviceApi() {}

    /**
     * True when findAtDevice returns a siege for that dimension and position.
     */
    public static boolean activeAt(String dimensionId, BlockPos position) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges()
                .findAtDevice(dimensionId, position) != null;
    }

    /**
     * Returns a detached copy of the siege at the device, or null.
     *
     * @deprecated use {@link #snapshotAt(String, BlockPos)} for a stable value contract
     */
    @Deprecated
    public static SiegeService.Siege infoAt(String dimensionId, BlockPos position) {
        ChampionsCoreServer.requireServerThreadStatic();
        SiegeService.Siege siege = ChampionsCoreServer.get().sieges()
                .findAtDevice(dimensionId, position);
        // Callers get a detached copy, never the service's own object, and null when no siege is
        // at the device.
        return siege == null ? null : siege.detachedCopy();
    }

    public static SiegeSnapshot snapshotAt(String dimensionId, BlockPos position) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges()
                .snapshotAtDevice(dimensionId, position);
    }

    public static ResultCode deploy(UUID player, UUID siege, ServerLevel level,
                                     BlockPos position) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges()
                .deployDevice(player, siege, level, position);
    }

    public static SiegeDeploymentDiagnosis diagnose(UUID actor, UUID siege,
                                                    ServerLevel level, BlockPos position,
                                                    ItemStack offHand) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges()
                .deploymentDiagnosis(actor, siege, level, position, offHand);
    }

    /**
     * Forecast by siege id; the value is whatever the service computes.
     */
    public static long forecastTicks(UUID siege) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges().deviceForecastTicks(siege);
    }

    public static long forecastTicksAt(String dimensionId, BlockPos position) {
        ChampionsCoreServer.requireServerThreadStatic();
        SiegeSnapshot snapshot = ChampionsCoreServer.get().sieges()
                .snapshotAtDevice(dimensionId, position);
        // -1 means no siege was found at the position; otherwise the forecast is looked up by the
        // snapshot's id.
        return snapshot == null ? -1L
                : ChampionsCoreServer.get().sieges().deviceForecastTicks(snapshot.id());
    }

    public static ResultCode beginDisarm(ServerPlayer player, String dimensionId,
                                          BlockPos position) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges()
                .beginDisarm(player, dimensionId, position);
    }
}
