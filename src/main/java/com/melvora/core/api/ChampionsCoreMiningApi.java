/*
 * Turns string and boxed inputs into calls on CoreMiningService. Setting writes go to the static
 * CoreMiningService.SETTINGS whether or not a server runs. Per-core reads and writes need the
 * running core's mining service and fall back to false, "{}", 0 or SERVER_UNAVAILABLE when it is
 * absent. Provider and ore-list changes then call invalidate() on the live service; the flag and
 * multiplier setters do not.
 */
package com.melvora.core.api;

import com.melvora.core.api.mining.CoreMiningProfile;
import com.melvora.core.api.mining.CoreMiningProvider;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.core.CoreMiningService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Facade for core mining settings and per-core mining state. */
public final class ChampionsCoreMiningApi {
    private ChampionsCoreMiningApi() {
    }

    public static void registerProvider(String id, CoreMiningProvider provider) {
        // The static registration happens even with no server; only the invalidate step needs a
        // running core.
        CoreMiningService.register(id, provider);
        invalidate();
    }

    public static void unregisterProvider(String id) {
        CoreMiningService.unregister(id);
        invalidate();
    }

    public static boolean isEnabled() {
        CoreMiningService service = service();
        return service != null && service.enabled();
    }

    public static void setEnabled(Boolean value) {
        // Null clears the override; set() passes null for "default".
        CoreMiningService.SETTINGS.enabled(value);
    }

    public static void setRateMultiplier(Double value) {
        CoreMiningService.SETTINGS.rateMultiplier(value);
    }

    public static void setCapacityMultiplier(Double value) {
        CoreMiningService.SETTINGS.capacityMultiplier(value);
    }

    public static void setPauseDuringSiege(Boolean value) {
        CoreMiningService.SETTINGS.pauseDuringSiege(value);
    }

    public static void setTerritoryMultiplier(String territoryId, Double value) {
        CoreMiningService.SETTINGS.territoryMultiplier(territoryId, value);
    }

    public static String setTerritoryOres(String territoryId, String oresJson) {
        try {
            // Any runtime failure while parsing or storing yields INVALID, and invalidate runs
            // only after the store succeeded.
            CoreMiningService.SETTINGS.territoryOres(territoryId, CoreMiningService.parseOres(oresJson));
            invalidate();
            return "OK";
        } catch (RuntimeException invalid) {
            return "INVALID";
        }
    }

    public static void addTerritoryOre(
            String territoryId,
            String item,
            long ratePerCycle,
            double cycleSeconds,
            long capacity
    ) {
        // Works on a copy of the current list and stores the new list, appending even when the
        // item is already listed.
        List<CoreMiningProfile.Ore> ores = new ArrayList<>();
        List<CoreMiningProfile.Ore> current = CoreMiningService.SETTINGS.territoryOres(territoryId);
        if (current != null) ores.addAll(current);
        // Seconds become ticks at 20 per second, rounded: 2.5 gives 50 and 0.02 gives 0.
        ores.add(new CoreMiningProfile.Ore(item, ratePerCycle, (int) Math.round(cycleSeconds * 20.0D), capacity));
        CoreMiningService.SETTINGS.territoryOres(territoryId, ores);
        invalidate();
    }

    public static void clearTerritoryOres(String territoryId) {
        // Null removes the territory's ore list override.
        CoreMiningService.SETTINGS.territoryOres(territoryId, null);
        invalidate();
    }

    public static void resetSettings() {
        CoreMiningService.SETTINGS.reset();
        invalidate();
    }

    /** Named-config adapter. Use default to clear one override at runtime. */
    public static String set(String key, String value) {
        if (key == null || value == null) return "INVALID";
        String k = key.trim();
        String v = value.trim();
        // "default" in any case clears the override; values are trimmed first, so " Default " also
        // counts.
        boolean reset = v.equalsIgnoreCase("default");
        try {
            switch (k) {
                // For example, set("rateMultiplier", "1.5") stores 1.5, while a non-number throws
                // NumberFormatException and returns INVALID.
                case "enabled" -> setEnabled(reset ? null : bool(v));
                case "rateMultiplier" -> setRateMultiplier(reset ? null : Double.parseDouble(v));
                case "capacityMultiplier" -> setCapacityMultiplier(reset ? null : Double.parseDouble(v));
                case "pauseDuringSiege" -> setPauseDuringSiege(reset ? null : bool(v));
                default -> {
                    // "territory.north" targets territory id "north"; whatever follows the prefix
                    // is passed through as the id, even an empty string.
                    if (k.startsWith("territory.")) {
                        setTerritoryMultiplier(k.substring("territory.".length()),
                                reset ? null : Double.parseDouble(v));
                    } else {
                        // Unknown keys return before any setter is called.
                        return "INVALID";
                    }
                }
            }
            return "OK";
        } catch (RuntimeException invalid) {
            return "INVALID";
        }
    }

    public static String coreJson(String coreId) {
        CoreMiningService service = service();
        // With no service, "{}" comes back without parsing coreId; otherwise a malformed id throws
        // from UUID.fromString.
        return service == null ? "{}" : service.json(UUID.fromString(coreId));
    }

    public static long waiting(String coreId, String item) {
        CoreMiningService service = service();
        return service == null ? 0L : service.waiting(UUID.fromString(coreId), item);
    }

    public static boolean setWaiting(String coreId, String item, long value) {
        CoreMiningService service = service();
        return service != null && service.setWaiting(UUID.fromString(coreId), item, value);
    }

    public static String collect(String coreId) {
        CoreMiningService service = service();
        // Returns the result code's name; null is passed as collect's first argument.
        return service == null
                ? ResultCode.SERVER_UNAVAILABLE.name()
                : service.collect(null, UUID.fromString(coreId)).name();
    }

    private static boolean bool(String value) {
        // Accepts only "true" and "false" in any case; anything else throws, which set turns into
        // INVALID.
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        throw new IllegalArgumentException(value);
    }

    private static void invalidate() {
        CoreMiningService service = service();
        // Does nothing while no core server runs.
        if (service != null) service.invalidate();
    }

    private static CoreMiningService service() {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        return core == null ? null : core.mining();
    }
}
