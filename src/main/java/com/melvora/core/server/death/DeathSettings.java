/*
 * Holds one shared, mutable set of death-system options, reached through INSTANCE. activeFor
 * decides per player whether the system applies by checking a player override, then a dimension
 * override, then the enabled flag. set takes a key and a text value, checks it, and returns a
 * status string instead of throwing. toJson writes out every scalar option and the dimension
 * overrides, but only a count of player overrides. Each field is volatile and the maps are
 * concurrent, so reads and writes can come from different threads, but a reader that reads several
 * fields gets no consistent snapshot.
 */
package com.melvora.core.server.death;

import com.melvora.core.api.death.DeathPolicy;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Death configuration. Rules resolve as player, then dimension, then the common default. */
public final class DeathSettings {

    /**
     * The constructor is private, so this is the only instance and every caller shares its state.
     */
    public static final DeathSettings INSTANCE = new DeathSettings();

    /**
     * The fallback used by activeFor when neither the player nor the dimension has an override.
     */
    public volatile boolean enabled = false;
    /**
     * Keys are stored trimmed and lower-cased by the dimension setter; a value of false can switch
     * the system off in a dimension even when enabled is true.
     */
    private final Map<String, Boolean> dimensions = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> players = new ConcurrentHashMap<>();

    public volatile DeathPolicy.Loot loot = DeathPolicy.Loot.OWNER_THEN_ALL;
    public volatile int ownerExclusiveSeconds = 600;
    public volatile int corpseLifetimeSeconds = 1800;
    public volatile int expiryWarningSeconds = 300;
    public volatile DeathPolicy.Expiry expiry = DeathPolicy.Expiry.DROP;
    public volatile DeathPolicy.Respawn respawn = DeathPolicy.Respawn.PENALTY;
    public volatile int spiritDelaySeconds = 60;
    public volatile int penaltySeconds = 120;
    public volatile int penaltyPercent = 50;
    public volatile double resurrectRadius = 8.0D;
    public volatile int resurrectHoldTicks = 30;
    public volatile int ghostSpeedPercent = 25;
    public volatile int resurrectHealthPercent = 50;
    public volatile int resurrectEnergyPercent = 50;
    public volatile int protectionSeconds = 5;
    public volatile DeathPolicy.Visibility visibility = DeathPolicy.Visibility.ALLIES;
    public volatile boolean keepExperience = true;
    public volatile boolean respectKeepInventory = true;
    public volatile boolean skipInstances = true;
    public volatile int maxCorpsesPerPlayer = 3;
    public volatile int releaseDelayPerDeath = 5;
    public volatile int releaseDelayCap = 30;
    public volatile int recentDeathWindowSeconds = 300;
    public volatile boolean screenEffects = true;
    public volatile boolean soundEffects = true;

    private DeathSettings() {
    }

    /**
     * An existing override wins even when it is false. For example, with enabled true, the
     * dimension set to false and the player set to true, the result is true.
     */
    public boolean activeFor(ServerPlayer player) {
        if (player == null) return false;
        Boolean own = players.get(player.m_20148_());
        if (own != null) return own;
        Boolean dimension = dimensions.get(player.m_9236_().m_46472_().m_135782_().toString());
        return dimension != null ? dimension : enabled;
    }

    /**
     * Passing null as active clears the override, so that dimension falls back to enabled again;
     * null or blank ids are ignored.
     */
    public void dimension(String id, Boolean active) {
        if (id == null || id.isBlank()) return;
        String key = id.trim().toLowerCase(Locale.ROOT);
        if (active == null) dimensions.remove(key);
        else dimensions.put(key, active);
    }

    /**
     * Returns null when no override exists, which lets callers tell "not set" apart from an
     * explicit false.
     */
    public Boolean dimension(String id) {
        return id == null ? null : dimensions.get(id.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * As with dimensions, null removes the override and a null id does nothing.
     */
    public void player(UUID id, Boolean active) {
        if (id == null) return;
        if (active == null) players.remove(id);
        else players.put(id, active);
    }

    public Boolean player(UUID id) {
        return id == null ? null : players.get(id);
    }

    /**
     * Keys are matched case-sensitively after trimming. The result is "OK", "INVALID_KEY" for an
     * unknown key, or "INVALID_VALUE" for a null argument or a value that fails parsing or range
     * checks. A rejected value leaves the field unchanged.
     */
    public String set(String key, String raw) {
        if (key == null || raw == null) return "INVALID_VALUE";
        String value = raw.trim();
        try {
            switch (key.trim()) {
                case "enabled" -> enabled = bool(value);
                case "loot" -> loot = required(DeathPolicy.parse(DeathPolicy.Loot.class, value));
                case "ownerExclusiveSeconds" -> ownerExclusiveSeconds = range(value, 0, 86400);
                case "corpseLifetimeSeconds" -> corpseLifetimeSeconds = range(value, 30, 604800);
                case "expiryWarningSeconds" -> expiryWarningSeconds = range(value, 0, 86400);
                case "expiry" -> expiry = required(DeathPolicy.parse(DeathPolicy.Expiry.class, value));
                case "respawn" -> respawn = required(DeathPolicy.parse(DeathPolicy.Respawn.class, value));
                case "spiritDelaySeconds" -> spiritDelaySeconds = range(value, 0, 3600);
                case "penaltySeconds" -> penaltySeconds = range(value, 0, 3600);
                case "penaltyPercent" -> penaltyPercent = range(value, 0, 95);
                // range returns an int, so a fractional radius is rounded before it is stored. For
                // example, "8.5" becomes 9.0.
                case "resurrectRadius" -> resurrectRadius = range(value, 2, 64);
                case "resurrectHoldTicks" -> resurrectHoldTicks = range(value, 0, 200);
                case "ghostSpeedPercent" -> ghostSpeedPercent = range(value, 0, 200);
                case "resurrectHealthPercent" -> resurrectHealthPercent = range(value, 1, 100);
                case "resurrectEnergyPercent" -> resurrectEnergyPercent = range(value, 0, 100);
                case "protectionSeconds" -> protectionSeconds = range(value, 0, 60);
                case "visibility" -> visibility = required(DeathPolicy.parse(DeathPolicy.Visibility.class, value));
                case "keepExperience" -> keepExperience = bool(value);
                case "respectKeepInventory" -> respectKeepInventory = bool(value);
                case "skipInstances" -> skipInstances = bool(value);
                case "maxCorpsesPerPlayer" -> maxCorpsesPerPlayer = range(value, 1, 20);
                case "releaseDelayPerDeath" -> releaseDelayPerDeath = range(value, 0, 120);
                case "releaseDelayCap" -> releaseDelayCap = range(value, 0, 600);
                case "recentDeathWindowSeconds" -> recentDeathWindowSeconds = range(value, 0, 86400);
                case "screenEffects" -> screenEffects = bool(value);
                case "soundEffects" -> soundEffects = bool(value);
                // The return here skips the "OK" below, so an unknown key changes nothing.
                default -> {
                    return "INVALID_KEY";
                }
            }
            return "OK";
        } catch (IllegalArgumentException invalid) {
            return "INVALID_VALUE";
        }
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("enabled", enabled);
        json.addProperty("loot", loot.name());
        json.addProperty("ownerExclusiveSeconds", ownerExclusiveSeconds);
        json.addProperty("corpseLifetimeSeconds", corpseLifetimeSeconds);
        json.addProperty("expiryWarningSeconds", expiryWarningSeconds);
        json.addProperty("expiry", expiry.name());
        json.addProperty("respawn", respawn.name());
        json.addProperty("spiritDelaySeconds", spiritDelaySeconds);
        json.addProperty("penaltySeconds", penaltySeconds);
        json.addProperty("penaltyPercent", penaltyPercent);
        json.addProperty("resurrectRadius", resurrectRadius);
        json.addProperty("resurrectHoldTicks", resurrectHoldTicks);
        json.addProperty("ghostSpeedPercent", ghostSpeedPercent);
        json.addProperty("resurrectHealthPercent", resurrectHealthPercent);
        json.addProperty("resurrectEnergyPercent", resurrectEnergyPercent);
        json.addProperty("protectionSeconds", protectionSeconds);
        json.addProperty("visibility", visibility.name());
        json.addProperty("keepExperience", keepExperience);
        json.addProperty("respectKeepInventory", respectKeepInventory);
        json.addProperty("skipInstances", skipInstances);
        json.addProperty("maxCorpsesPerPlayer", maxCorpsesPerPlayer);
        json.addProperty("releaseDelayPerDeath", releaseDelayPerDeath);
        json.addProperty("releaseDelayCap", releaseDelayCap);
        json.addProperty("recentDeathWindowSeconds", recentDeathWindowSeconds);
        json.addProperty("screenEffects", screenEffects);
        json.addProperty("soundEffects", soundEffects);
        // Each dimension override is written as an id-to-boolean property.
        JsonObject dims = new JsonObject();
        dimensions.forEach(dims::addProperty);
        json.add("dimensions", dims);
        // Only the number of player overrides is exported, not the ids or their values.
        json.addProperty("playerOverrides", players.size());
        return json;
    }

    /**
     * Accepts true/on/1 and false/off/0, ignoring case for the words. Anything else, such as
     * "yes", throws and is reported as INVALID_VALUE.
     */
    private static boolean bool(String value) {
        if (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("on")) return true;
        if (value.equalsIgnoreCase("false") || value.equals("0") || value.equalsIgnoreCase("off")) return false;
        throw new IllegalArgumentException(value);
    }

    /**
     * Bounds are checked on the unrounded number, before rounding. For example, with the range 0
     * to 95, "94.6" passes and becomes 95, while "95.4" is rejected. NaN and Infinity parse
     * successfully but are rejected by the isFinite test.
     */
    private static int range(String value, int min, int max) {
        double parsed = Double.parseDouble(value);
        if (!Double.isFinite(parsed) || parsed < min || parsed > max) throw new IllegalArgumentException(value);
        return (int) Math.round(parsed);
    }

    /**
     * Turns a null result from DeathPolicy.parse into an exception so the caller reports
     * INVALID_VALUE.
     */
    private static <T> T required(T value) {
        if (value == null) throw new IllegalArgumentException("null");
        return value;
    }
}
