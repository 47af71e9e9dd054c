/*
 * Wraps one registered CoreTravelService behind static methods for scripts. install and uninstall
 * register and remove the service. Every other call goes through service(), which requires the
 * server thread and a service bound to the current server. Settings and the results of request,
 * status and review are serialized to JSON with Gson. Operation and player IDs arrive as strings,
 * and SQLException from the service propagates to the caller.
 */
package com.melvora.core.api;

import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.core.CoreTravelService;
import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.UUID;

public final class ChampionsCoreTravelApi {
    private static final Gson JSON = new Gson();
    /**
     * This static, mutable field is only read or written after a server-thread check, and nothing
     * synchronizes it.
     */
    private static CoreTravelService installed;

    private ChampionsCoreTravelApi() {}

    public static void install(CoreTravelService service) {
        ChampionsCoreServer.requireServerThreadStatic();
        // Rejects a service bound to a different server with "wrong_server".
        if (!service.belongsTo(ChampionsCoreServer.get())) {
            throw new IllegalArgumentException("wrong_server");
        }
        installed = service;
    }

    public static void uninstall(CoreTravelService expected) {
        ChampionsCoreServer.requireServerThreadStatic();
        // Clears the field only if the caller's instance is still the installed one. A late
        // uninstall from a replaced service therefore leaves its successor in place.
        if (installed == expected) {
            installed = null;
        }
    }

    private static CoreTravelService service() {
        ChampionsCoreServer.requireServerThreadStatic();
        // Also rejects a service left installed from an earlier server instance.
        if (installed == null || !installed.belongsTo(ChampionsCoreServer.get())) {
            throw new IllegalStateException("core_travel_not_running");
        }
        return installed;
    }

    public static String configure(
            boolean enabled,
            boolean ownerOnly,
            String resource,
            long cost,
            int cooldownTicks
    ) throws SQLException {
        // policyRequired defaults to true.
        return configure(enabled, ownerOnly, resource, cost, cooldownTicks, true);
    }

    public static String configure(
            boolean enabled,
            boolean ownerOnly,
            String resource,
            long cost,
            int cooldownTicks,
            boolean policyRequired
    ) throws SQLException {
        CoreTravelService service = service();
        service.configure(new CoreTravelService.Settings(
                enabled,
                ownerOnly,
                resource,
                cost,
                cooldownTicks,
                policyRequired
        ));
        // Returns the settings read back from the service rather than echoing the arguments.
        return config();
    }

    public static String config() {
        return JSON.toJson(service().settings());
    }

    public static void disable() throws SQLException {
        CoreTravelService service = service();
        CoreTravelService.Settings current = service.settings();
        // Copies every current setting and changes only enabled to false.
        service.configure(new CoreTravelService.Settings(
                false,
                current.ownerOnly(),
                current.resource(),
                current.cost(),
                current.cooldownTicks(),
                current.policyRequired()
        ));
    }

    public static void policy(CoreTravelService.Policy adapter) {
        service().policy(adapter);
    }

    public static void resetPolicy() {
        service().resetPolicy();
    }

    public static boolean policyReady() {
        return service().policyReady();
    }

    public static String request(String playerName) throws SQLException {
        // Each call gets a new random operation ID. Use the two-argument form to know the ID for
        // later status or resolve calls.
        return request(playerName, UUID.randomUUID().toString());
    }

    public static String request(String playerName, String operationId) throws SQLException {
        CoreTravelService service = service();
        var player = ChampionsCoreServer.get()
                .server()
                .m_6846_()
                .m_11255_(playerName);
        // The named player must be online. The lookup happens before operationId is parsed.
        if (player == null) {
            throw new IllegalArgumentException("online_player_required");
        }
        // operationId must be UUID text, otherwise UUID.fromString throws
        // IllegalArgumentException.
        return JSON.toJson(service.request(player, UUID.fromString(operationId)));
    }

    public static String status(String operationId) throws SQLException {
        return JSON.toJson(service().status(UUID.fromString(operationId)));
    }

    /**
     * Takes a player UUID, not an operation ID.
     */
    public static void cancel(String playerUuid) throws SQLException {
        service().cancel(UUID.fromString(playerUuid));
    }

    public static String pendingReview() {
        return JSON.toJson(service().review());
    }

    public static void resolve(String operationId, String outcome) throws SQLException {
        service().resolve(UUID.fromString(operationId), outcome);
    }
}
