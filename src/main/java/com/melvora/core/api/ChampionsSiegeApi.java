/*
 * Exposes siege operations to other code: every method first asserts it runs on the server thread,
 * then forwards to the service from ChampionsCoreServer.get().sieges() and returns its result
 * unchanged. Declaration, device deployment, disarming by directional input, breach destruction,
 * damage and read-only snapshots all go through that one service. Later disarm and breach calls
 * take an attempt id along with the siege id. Only declareWithSouls does its own input parsing,
 * turning a JSON string array into UUIDs.
 */
package com.melvora.core.api;

import com.melvora.core.api.model.PromptDirection;
import com.melvora.core.api.model.SiegeDeploymentDiagnosis;
import com.melvora.core.api.model.SiegeDetails;
import com.melvora.core.api.model.SiegeSnapshot;
import com.melvora.core.server.ChampionsCoreServer;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Server-side siege lifecycle operations. */
public final class ChampionsSiegeApi {
    private ChampionsSiegeApi() {
    }

    /**
     * Overload with no soul list; the service receives only the actor and the victim core id.
     */
    public static ResultCode declare(UUID actor, UUID victimCoreId) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges().declare(actor, victimCoreId);
    }

    /** Declares a siege with the selected souls. */
    public static ResultCode declare(UUID actor, UUID victimCoreId,
                                     List<UUID> selectedSoulIds) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges().declare(actor, victimCoreId,
                selectedSoulIds);
    }

    /** JSON variant taking the selected soul ids as a string array. */
    public static String declareWithSouls(String actorUuid, String victimCoreId,
                                          String soulIdsJson) {
        ChampionsCoreServer.requireServerThreadStatic();
        try {
            // Null or text over 1,024 characters gives INVALID without calling the service.
            if (soulIdsJson == null || soulIdsJson.length() > 1_024) {
                return ResultCode.INVALID.name();
            }
            List<UUID> selected = new java.util.ArrayList<>();
            // Text that is not JSON, a non-array body, a non-string element or a malformed UUID
            // throws JsonParseException, IllegalStateException, UnsupportedOperationException or
            // IllegalArgumentException, all mapped to INVALID below.
            for (var element : com.google.gson.JsonParser.parseString(soulIdsJson)
                    .getAsJsonArray()) {
                selected.add(UUID.fromString(element.getAsString()));
            }
            // Actor and victim ids are parsed after the soul list, so a malformed one also ends as
            // INVALID; an empty array passes an empty list through.
            return declare(UUID.fromString(actorUuid), UUID.fromString(victimCoreId),
                    selected).name();
        } catch (IllegalArgumentException | IllegalStateException
                 | com.google.gson.JsonParseException | UnsupportedOperationException ignored) {
            return ResultCode.INVALID.name();
        }
    }

    public static ResultCode deployDevice(UUID player, UUID siege,
                                           net.minecraft.server.level.ServerLevel level,
                                           net.minecraft.core.BlockPos position) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges().deployDevice(player, siege, level, position);
    }

    /**
     * Asks for a diagnosis instead of deploying, and hands the off-hand stack through to the
     * service's check.
     */
    public static SiegeDeploymentDiagnosis diagnoseDeployment(
            UUID actor, UUID siege, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos position,
            net.minecraft.world.item.ItemStack offHand) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges()
                .deploymentDiagnosis(actor, siege, level, position, offHand);
    }

    /**
     * Disarm starts from a dimension string and block position, not from a siege id.
     */
    public static ResultCode beginDisarm(ServerPlayer player, String dimension,
                                          net.minecraft.core.BlockPos position) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges().beginDisarm(player, dimension, position);
    }

    /**
     * One step of a disarm attempt, placed by checkpoint and index within the attempt.
     */
    public static ResultCode input(ServerPlayer player, UUID attempt, UUID siege,
                                    int checkpoint, int index,
                                    PromptDirection direction) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges().disarmInput(player, attempt, siege,
                checkpoint, index, direction);
    }

    /** Revision-bound variant. */
    public static ResultCode input(ServerPlayer player, UUID attempt, UUID siege,
                                    int checkpoint, int index,
                                    int revision, PromptDirection direction) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges().disarmInput(player, attempt, siege,
                checkpoint, index, revision, direction);
    }

    /**
     * Cancels by player alone and returns no result code.
     */
    public static void cancelDisarm(ServerPlayer player) {
        ChampionsCoreServer.requireServerThreadStatic();
        ChampionsCoreServer.get().sieges().cancelDisarm(player);
    }

    /**
     * Breach destruction is a three-call flow of begin, heartbeat and cancel, and the later calls
     * pass the attempt id and siege id back.
     */
    public static ResultCode beginBreachDestroy(ServerPlayer player, UUID siege,
                                                 net.minecraft.core.BlockPos position) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges().beginBreachDestroy(player, siege, position);
    }

    public static ResultCode heartbeatBreachDestroy(ServerPlayer player, UUID attempt,
                                                     UUID siege, net.minecraft.core.BlockPos position) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges().heartbeatBreachDestroy(player, attempt, siege, position);
    }

    public static ResultCode cancelBreachDestroy(ServerPlayer player, UUID attempt, UUID siege) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges().cancelBreachDestroy(player, attempt, siege);
    }

    /**
     * The long amount is forwarded without checks; any limit on it rests with the service.
     */
    public static ResultCode damage(UUID actor, UUID siege, long amount) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges().applyDamage(actor, siege, amount);
    }

    /**
     * info returns the snapshot type and details the fuller details type; list returns every
     * snapshot the service holds.
     */
    public static SiegeSnapshot info(UUID siegeId) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges().snapshot(siegeId);
    }

    public static SiegeDetails details(UUID siegeId) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges().details(siegeId);
    }

    public static Collection<SiegeSnapshot> list() {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().sieges().snapshots();
    }
}
