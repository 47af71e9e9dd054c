/*
 * Exposes death and resurrection controls to scripts as static calls. Settings calls read and
 * write the shared DeathSettings.INSTANCE directly. Corpse, ghost and penalty calls go through
 * DeathService.current() and return false, an empty array or do nothing when no service is
 * current.
 */
package com.melvora.core.api;

import com.melvora.core.server.death.CorpseRecord;
import com.melvora.core.server.death.DeathService;
import com.melvora.core.server.death.DeathSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Operational script facade for the death and resurrection domain. */
public final class ChampionsDeathApi {
    private ChampionsDeathApi() {}

    public static boolean enabled() { return DeathSettings.INSTANCE.enabled; }
    public static void setEnabled(boolean value) { DeathSettings.INSTANCE.enabled = value; }
    /**
     * The Boolean parameter lets a caller pass null as well as true or false; what null means is
     * decided inside DeathSettings.
     */
    public static void setDimension(String id, Boolean value) {
        DeathSettings.INSTANCE.dimension(id, value);
    }
    public static Boolean dimension(String id) {
        return DeathSettings.INSTANCE.dimension(id);
    }
    public static void setPlayer(UUID id, Boolean value) {
        DeathSettings.INSTANCE.player(id, value);
    }
    public static Boolean player(UUID id) {
        return DeathSettings.INSTANCE.player(id);
    }
    public static boolean activeFor(ServerPlayer player) {
        return DeathSettings.INSTANCE.activeFor(player);
    }
    /**
     * Returns whatever text DeathSettings.set reports for the key and value.
     */
    public static String set(String key, String value) {
        return DeathSettings.INSTANCE.set(key, value);
    }
    public static JsonObject settings() { return DeathSettings.INSTANCE.toJson(); }
    /**
     * False when no service is current or the player id is null.
     */
    public static boolean isGhost(UUID player) {
        DeathService service = DeathService.current();
        return service != null && player != null && service.isGhost(player);
    }

    /**
     * A null filter lists every corpse; otherwise only that player's corpses are listed. Each
     * entry is the service's describe output.
     */
    public static JsonArray corpses(UUID filter) {
        JsonArray array = new JsonArray();
        DeathService service = DeathService.current();
        if (service == null) return array;
        for (CorpseRecord corpse : filter == null ? service.corpses() : service.corpsesOf(filter))
            array.add(service.describe(corpse));
        return array;
    }

    /**
     * A null mode defaults to "HERE"; returns false without a service or player.
     */
    public static boolean revive(ServerPlayer player, String mode, boolean keepDebuff) {
        DeathService service = DeathService.current();
        return service != null && player != null && service.revive(
                player, mode == null ? "HERE" : mode, keepDebuff);
    }

    public static boolean removeCorpse(UUID corpse, boolean drop) {
        DeathService service = DeathService.current();
        // False without a service or corpse id; otherwise the service's result is returned, with
        // drop passed through.
        return service != null && corpse != null && service.removeCorpse(corpse, drop);
    }

    public static boolean returnCorpse(UUID corpse, ServerPlayer target) {
        DeathService service = DeathService.current();
        return service != null && corpse != null && service.returnCorpse(corpse, target);
    }

    /**
     * Calls forget on the service for that player, and does nothing without a service or id.
     */
    public static void clearPenalty(UUID player) {
        DeathService service = DeathService.current();
        if (service != null && player != null) service.forget(player);
    }
}
