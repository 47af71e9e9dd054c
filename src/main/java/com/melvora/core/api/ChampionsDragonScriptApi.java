/*
 * Bridges scripts to the dragon-ball cycle using text and JSON. Most methods forward to
 * `ChampionsDragonApi` or to the running server's `DragonCycleService`, found through
 * `ChampionsCoreServer.get()`, and serialise results with Gson. Many methods return status strings
 * such as "success", "unknown_set" or "invalid_wish". Player names are resolved to online players
 * by `player()`, which checks the server thread and throws when the player is not online; several
 * other methods also check the thread before touching state. Grant, boon and clan ids are parsed
 * with `UUID.fromString`, which throws on malformed text wherever no catch surrounds it. The
 * JSON-reading methods that do catch turn any `RuntimeException` into an error code.
 */
package com.melvora.core.api;

import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.dragon.DragonCycle;
import com.melvora.core.server.dragon.DragonCycleService;
import com.melvora.core.server.dragon.DragonRewardRoll;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ChampionsDragonScriptApi {
    private ChampionsDragonScriptApi() {}

    /**
     * Meant to be paired with `rewardItem`: valid indexes run from 0 to this count minus one. Both
     * methods recompute `DragonRewardRoll.keys(grant)` on every call.
     */
    public static int rewardCount(DragonCycle.Grant grant) {
        return DragonRewardRoll.keys(grant).size();
    }

    /**
     * `List.get` throws `IndexOutOfBoundsException` for an index outside 0 to `rewardCount` minus
     * one.
     */
    public static String rewardItem(DragonCycle.Grant grant, int index) {
        return DragonRewardRoll.keys(grant).get(index);
    }

    /**
     * A null snapshot serialises to the text "null" through Gson.
     */
    public static String snapshot(String levelId) {
        return new Gson().toJson(ChampionsDragonApi.snapshot(levelId));
    }

    public static String sets() {
        return new Gson().toJson(ChampionsDragonApi.sets());
    }

    /**
     * The key is prefixed with "championscore.dragon.", so "fall" is registered as
     * "championscore.dragon.fall". JSON that fails to parse gives "invalid_translation".
     */
    public static String message(String key, String translationsJson) {
        try {
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> translations = new Gson().fromJson(translationsJson, type);
            ChampionsDragonApi.registerMessage("championscore.dragon." + key, translations);
            return "success";
        } catch (RuntimeException error) {
            return "invalid_translation";
        }
    }

    /**
     * Uses the same prefix as `message`, so `removeMessage("fall")` targets what `message("fall",
     * ...)` registered.
     */
    public static boolean removeMessage(String key) {
        return ChampionsDragonApi.unregisterMessage("championscore.dragon." + key);
    }

    public static String waitRadius(String levelId, double blocks) {
        return ChampionsCoreServer.get().dragons().setWaitRadius(levelId, blocks);
    }

    /**
     * Checks the server thread before reading the treasure snapshot.
     */
    public static String caches() {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        return new Gson().toJson(core.dragons().treasures().snapshot());
    }

    public static String diagnoseCaches() {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        return core.dragons().treasures().diagnosis();
    }

    /**
     * A malformed grant id makes `UUID.fromString` throw `IllegalArgumentException`, which is not
     * caught here.
     */
    public static String cancelTreasure(String grantId, String actor) {
        return ChampionsCoreServer.get().dragons().treasures()
                .cancel(UUID.fromString(grantId), actor);
    }

    public static String treasureSetting(String who, String key, String requested) {
        return ChampionsCoreServer.get().dragons().treasures().setSetting(who, key, requested);
    }

    /**
     * The status string comes from the dragon service unchanged; `resetConfiguredMessage` below
     * takes the same level, trigger and locale.
     */
    public static String configureMessage(String level, String trigger, String locale, String text) {
        return ChampionsCoreServer.get().dragons().setMessage(level, trigger, locale, text);
    }

    public static String resetConfiguredMessage(String level, String trigger, String locale) {
        return ChampionsCoreServer.get().dragons().resetMessage(level, trigger, locale);
    }

    /**
     * `apply` and `actor` go to the treasure service unchanged; a malformed grant id throws as in
     * `cancelTreasure`.
     */
    public static String reconcileCache(String grantId, boolean apply, String actor) {
        return ChampionsCoreServer.get().dragons().treasures()
                .reconcile(UUID.fromString(grantId), apply, actor);
    }

    /** Registers a shrine described as JSON. */
    public static String registerShrine(String json) {
        // A Gson parse error here reaches the caller, whereas `configure` and `setWish` turn their
        // parse errors into codes.
        return ChampionsDragonApi.registerShrine(
                new Gson().fromJson(json, DragonCycleService.Shrine.class));
    }

    public static String removeShrine(String id) {
        return ChampionsDragonApi.removeShrine(id);
    }

    public static String shrines() {
        return new Gson().toJson(ChampionsDragonApi.shrines());
    }

    public static String start(String levelId) {
        return ChampionsDragonApi.start(levelId);
    }

    /**
     * Same as the one-argument form, with a JSON config passed on to `ChampionsDragonApi.start` as
     * text.
     */
    public static String start(String levelId, String configJson) {
        return ChampionsDragonApi.start(levelId, configJson);
    }

    public static String recoverBall(String levelId, int star, String actor) {
        return ChampionsCoreServer.get().dragons().recoverBall(levelId, star, actor);
    }

    /**
     * Adds the `destroyTriesAndClaim` flag; the shorter overload calls the service without it.
     */
    public static String recoverBall(
            String levelId, int star, String actor, boolean destroyTriesAndClaim) {
        return ChampionsCoreServer.get().dragons().recoverBall(
                levelId, star, actor, destroyTriesAndClaim);
    }

    /**
     * Checks the server thread, then looks the name up among the server's online players. A miss
     * throws `online_player_required`, so every method that uses this rejects offline names.
     */
    private static ServerPlayer player(String name) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        ServerPlayer player = core.server().m_6846_().m_11255_(name);
        if (player == null) {
            throw new IllegalArgumentException("online_player_required");
        }
        return player;
    }

    public static String shrine(String playerName, String levelId) {
        return ChampionsDragonApi.shrine(player(playerName), levelId);
    }

    public static String invoke(String playerName, String shrineId) {
        return ChampionsDragonApi.invoke(player(playerName), shrineId);
    }

    public static String wish(String playerName, String wishId, String level, String itemId) {
        return ChampionsDragonApi.wish(player(playerName), wishId, level, itemId);
    }

    public static boolean canTravel(String playerName) {
        return ChampionsDragonApi.canTravel(player(playerName));
    }

    public static boolean refuseTravel(String playerName) {
        return ChampionsDragonApi.refuseTravel(player(playerName));
    }

    /** "kept" or "dropped" when carrying; "none" otherwise. */
    public static String dropForTeleport(String playerName) {
        ServerPlayer player = player(playerName);
        DragonCycleService dragons = ChampionsCoreServer.get().dragons();
        if (!dragons.carrying(player)) {
            return "none";
        }
        dragons.release(player, false);
        return dragons.carrying(player) ? "kept" : "dropped";
    }

    // Accepts a native or Bukkit/Skript-wrapped item; sphere-like items are never storable.
    public static boolean canStoreExternally(Object wrapped) {
        if (wrapped instanceof ItemStack nms) {
            return !DragonCycleService.sphereLike(nms);
        }
        if (wrapped == null) {
            return false;
        }
        try {
            Object item = wrapped;
            // Unwrap Skript values to the underlying Bukkit item.
            if (item.getClass().getName().startsWith("ch.njol.skript.")) {
                item = item.getClass().getMethod("getRandom").invoke(item);
            }
            // `CraftItemStack` is looked up in the package of the running server object's class
            // plus ".inventory", so the lookup follows whatever package that server uses.
            Class<?> craft = Class.forName(
                    Class.forName("org.bukkit.Bukkit").getMethod("getServer").invoke(null)
                            .getClass().getPackageName() + ".inventory.CraftItemStack");
            // Picks the one-argument `asNMSCopy` overload whose parameter type accepts the item,
            // without naming the Bukkit item type at compile time. The result must be a native
            // `ItemStack` that is not sphere-like.
            for (Method method : craft.getMethods()) {
                if (method.getName().equals("asNMSCopy") && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(item)) {
                    return method.invoke(null, item) instanceof ItemStack nms
                            && !DragonCycleService.sphereLike(nms);
                }
            }
            // No matching overload means the item cannot be converted, so it is reported as not
            // storable.
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return false; // an unresolvable item is treated as not storable
        }
    }

    public static void rewards(ChampionsDragonApi.Rewards hook) {
        ChampionsDragonApi.rewards(hook);
    }

    public static void registerScriptWish(String id, ChampionsDragonApi.WishProvider provider) {
        ChampionsDragonApi.registerScriptWish(id, provider);
    }

    /**
     * Takes the provider as well as the id; the result reports what `ChampionsDragonApi` returns.
     */
    public static boolean unregisterScriptWish(String id, ChampionsDragonApi.WishProvider provider) {
        return ChampionsDragonApi.unregisterScriptWish(id, provider);
    }

    public static boolean hasScriptProvider(String id) {
        return ChampionsDragonApi.hasScriptProvider(id);
    }

    /**
     * The try also covers `ChampionsDragonApi.configure` itself, so a `RuntimeException` thrown
     * there is also reported as "invalid_config".
     */
    public static String configure(String config, String provider) {
        try {
            return ChampionsDragonApi.configure(
                    new Gson().fromJson(config, DragonCycle.Config.class), provider);
        } catch (RuntimeException error) {
            return "invalid_config";
        }
    }

    /**
     * A malformed grant id throws from `UUID.fromString` before the service is reached.
     */
    public static String reconcileGrant(
            String levelId, String grantId, boolean apply, String actor) {
        return ChampionsCoreServer.get().dragons()
                .reconcileGrant(levelId, UUID.fromString(grantId), apply, actor);
    }

    /**
     * Performs the same release as `dropForTeleport` but reports nothing.
     */
    public static void releaseBeforeForcedTravel(String playerName) {
        ChampionsCoreServer.get().dragons().release(player(playerName), false);
    }

    /**
     * Checks the server thread on every use, so `config`, `wishes`, `setWish`, `removeWish`,
     * `setConfigField` and `treasureSettings` all require it.
     */
    private static DragonCycleService service() {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        return core.dragons();
    }

    /** Staged configuration of the set. */
    public static String config(String levelId) {
        // A null staged config means the level id names no set, reported as "unknown_set".
        DragonCycle.Config config = service().stagedConfig(levelId);
        return config == null ? "unknown_set" : new Gson().toJson(config);
    }

    public static String wishes(String levelId) {
        DragonCycle.Config config = service().stagedConfig(levelId);
        return config == null ? "unknown_set" : new Gson().toJson(config.wishes());
    }

    public static String setWish(String levelId, String wishJson, String actor) {
        try {
            DragonCycle.Wish wish = new Gson().fromJson(wishJson, DragonCycle.Wish.class);
            // Gson returns null for empty input, which is reported as "invalid_wish".
            if (wish == null) return "invalid_wish";
            if (wish.params() == null) {
                // Gson skips the record constructor, so missing fields arrive as null.
                wish = new DragonCycle.Wish(wish.id(), wish.category(), wish.effect(),
                        wish.zeni() == null ? "0" : wish.zeni(),
                        wish.essences() == null ? "0" : wish.essences(),
                        wish.durationMillis(), wish.multiplier(), Map.of());
            }
            // Anything other than "success" from validation stops the upsert. A missing actor is
            // recorded as "script".
            if (!"success".equals(ChampionsDragonApi.validateWishParameters(wish))) {
                return "invalid_wish_parameters";
            }
            return service().upsertWish(levelId, wish, actor == null ? "script" : actor);
        } catch (RuntimeException error) {
            return "invalid_wish";
        }
    }

    /**
     * Like `setConfigField` below, a null actor is recorded as "script".
     */
    public static String removeWish(String levelId, String wishId, String actor) {
        return service().removeWish(levelId, wishId, actor == null ? "script" : actor);
    }

    public static String setConfigField(String levelId, String field, String value, String actor) {
        return service().setConfigField(levelId, field, value, actor == null ? "script" : actor);
    }

    /**
     * The id must be 1 to 64 characters from lowercase letters, digits, underscore, dot or hyphen:
     * "heal_party" passes, "Heal" fails. Unlike `message`, the id is registered without a prefix,
     * and an empty translation map is rejected.
     */
    public static String wishText(String id, String translationsJson) {
        try {
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> translations = new Gson().fromJson(translationsJson, type);
            if (id == null || !id.matches("[a-z0-9_.-]{1,64}")
                    || translations == null || translations.isEmpty()) {
                return "invalid_translation";
            }
            ChampionsDragonApi.registerText(id, translations);
            return "success";
        } catch (RuntimeException error) {
            return "invalid_translation";
        }
    }

    /**
     * Scans the snapshot's grants for a matching UUID and serialises the first match, or returns
     * "unknown_grant". A malformed id throws outside any catch.
     */
    public static String grant(String levelId, String grantId) {
        DragonCycle.State state = ChampionsDragonApi.snapshot(levelId);
        if (state == null) {
            return "unknown_set";
        }
        UUID id = UUID.fromString(grantId);
        return state.grants().stream()
                .filter(grant -> grant.id().equals(id))
                .findFirst()
                .map(grant -> new Gson().toJson(grant))
                .orElse("unknown_grant");
    }

    public static String grants(String levelId) {
        DragonCycle.State state = ChampionsDragonApi.snapshot(levelId);
        return state == null ? "unknown_set" : new Gson().toJson(state.grants());
    }

    public static String boons() {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        // Reads the active boons only after the thread check.
        return new Gson().toJson(core.dragonBoons().active());
    }

    public static String removeBoon(String grantId, String actor) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        // A null actor is recorded as "script"; a malformed grant id throws.
        return core.dragonBoons().remove(UUID.fromString(grantId),
                actor == null ? "script" : actor);
    }

    public static long siegeShield(String clan) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        // The clan text must be a UUID; the remaining shield value comes from the boon service.
        return core.dragonBoons().siegeShieldRemaining(UUID.fromString(clan));
    }

    // Star to holder name; offline holders are reported by their UUID.
    public static String holders(String levelId) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        DragonCycle.State state = ChampionsDragonApi.snapshot(levelId);
        if (state == null) return "unknown_set";
        // `LinkedHashMap` keeps the order in which the snapshot lists its balls.
        Map<String, String> holders = new LinkedHashMap<>();
        for (DragonCycle.Ball ball : state.balls()) {
            // Only holders starting with "player:" are reported; any other holder kind is skipped.
            if (!ball.holder().startsWith("player:")) continue;
            // A holder whose text after the prefix is not a UUID throws `IllegalArgumentException`
            // and is skipped silently. For example, "player:" followed by a valid UUID of an
            // online player maps the star, as text such as "3", to that player's name.
            try {
                ServerPlayer player = core.server().m_6846_().m_11259_(
                        UUID.fromString(ball.holder().substring("player:".length())));
                holders.put(Integer.toString(ball.star()),
                        player == null ? ball.holder().substring("player:".length())
                                : player.m_36316_().getName());
            } catch (IllegalArgumentException ignored) {
            }
        }
        return new Gson().toJson(holders);
    }

    public static String treasureSettings() {
        // Goes through `service()`, so the thread check applies here too.
        return new Gson().toJson(service().treasures().settings());
    }
}
