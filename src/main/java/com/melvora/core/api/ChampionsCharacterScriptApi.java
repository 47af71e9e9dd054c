/*
 * Exposes the character roster to scripts through static methods that take and return plain
 * strings. Each public method resolves a player name or UUID text to an online player or an
 * account UUID, parses slot text with slot, and forwards the work to CharacterRosterService.
 * Mutations run through call and return a ResultCode or CharacterResult name. Lookups run through
 * read and return a value or an empty string. Both helpers first require a running core server on
 * which m_18695_ holds. Callback registrations wrap script callbacks as service hooks under a
 * validated key, and unloadAll clears them all.
 */
package com.melvora.core.api;

import com.melvora.core.api.character.CharacterResult;
import com.melvora.core.api.character.CharacterSlotView;
import com.melvora.core.api.character.CharacterSummary;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.character.CharacterRosterService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;

import org.jetbrains.annotations.Nullable;

/**
 * Script-facing character roster API. Results and values are returned as strings.
 */
public final class ChampionsCharacterScriptApi {
    /**
     * All arguments are text: slots are decimal strings and created is "true" or "false".
     */
    @FunctionalInterface
    public interface AfterSwitchCallback {
        void handle(String playerName, String uuid, String oldSlot, String newSlot, String created);
    }

    @FunctionalInterface
    public interface SlotCallback {
        void handle(String playerName, String uuid, String slot);
    }

    /**
     * The returned string is handed back to the service hook, with null turned into an empty
     * string.
     */
    @FunctionalInterface
    public interface BeforeSwitchCallback {
        String handle(String playerName, String uuid, String fromSlot, String toSlot);
    }

    /**
     * HTML escaping is disabled so characters such as <, > and & in names and vars stay literal in
     * the JSON.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private ChampionsCharacterScriptApi() {
    }

    @Nullable
    private static String unavailable() {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null) {
            return ResultCode.SERVER_UNAVAILABLE.name();
        }
        if (!core.server().m_18695_()) {
            return ResultCode.WRONG_THREAD.name();
        }
        return null;
    }

    /**
     * Gates a mutating action, then converts any RuntimeException from it into INVALID, so a
     * script always gets a code name back instead of an exception.
     */
    private static String call(java.util.function.Supplier<String> action) {
        String blocked = unavailable();
        if (blocked != null) {
            return blocked;
        }
        try {
            return action.get();
        } catch (RuntimeException ex) {
            return ResultCode.INVALID.name();
        }
    }

    private static String read(java.util.function.Supplier<String> action) {
        // Unavailable or failed lookups return empty strings.
        if (unavailable() != null) {
            return "";
        }
        try {
            // A null result is also mapped to an empty string, so scripts cannot tell a missing
            // value from an empty one.
            String value = action.get();
            return value == null ? "" : value;
        } catch (RuntimeException ex) {
            return "";
        }
    }

    private static CharacterRosterService service() {
        return CharacterRosterService.get();
    }

    @Nullable
    private static ServerPlayer online(String playerOrUuid) {
        if (playerOrUuid == null || playerOrUuid.isBlank()) {
            return null;
        }
        PlayerList players = ChampionsCoreServer.get().server().m_6846_();
        String value = playerOrUuid.trim();
        try {
            ServerPlayer byId = players.m_11259_(UUID.fromString(value));
            if (byId != null) {
                return byId;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return players.m_11255_(value);
    }

    @Nullable
    private static UUID account(String playerOrUuid) {
        ServerPlayer online = online(playerOrUuid);
        if (online != null) {
            return online.m_20148_();
        }
        if (playerOrUuid == null || playerOrUuid.isBlank()) {
            return null;
        }
        String value = playerOrUuid.trim();
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
        }
        GameProfileCache cache = ChampionsCoreServer.get().server().m_129927_();
        if (cache == null) {
            return null;
        }
        Optional<GameProfile> profile = cache.m_10996_(value);
        return profile.map(GameProfile::getId).orElse(null);
    }

    /**
     * Prefers the online player's profile name, then a cached profile name, then the UUID text
     * itself; cache failures are swallowed so hooks always receive a non-null name.
     */
    private static String nameOf(UUID account, @Nullable ServerPlayer online) {
        if (online != null) {
            return online.m_36316_().getName();
        }
        try {
            GameProfileCache cache = ChampionsCoreServer.get().server().m_129927_();
            if (cache != null) {
                Optional<GameProfile> known = cache.m_11002_(account);
                if (known.isPresent() && known.get().getName() != null) {
                    return known.get().getName();
                }
            }
        } catch (RuntimeException ignored) {
        }
        return account.toString();
    }


    /** Parses a whole slot number from 0 to 1000; anything else yields -1. */
    static int slot(String text) {
        if (text == null) {
            return -1;
        }
        String value = text.trim();
        if (value.isEmpty()) {
            return -1;
        }
        try {
            // Parsing as a double accepts "3.0" and "1e2" (100); "2.5" fails the floor check, NaN
            // fails because NaN never equals its floor, and Infinity fails the upper bound.
            double parsed = Double.parseDouble(value);
            if (parsed != Math.floor(parsed) || parsed < 0 || parsed > 1000) {
                return -1;
            }
            return (int) parsed;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Needs the player online; otherwise NOT_FOUND, and otherwise the name of the service's
     * CharacterResult.
     */
    private static String onlineResult(String playerOrUuid, Function<ServerPlayer, CharacterResult> action) {
        return call(() -> {
            ServerPlayer player = online(playerOrUuid);
            return player == null ? ResultCode.NOT_FOUND.name() : action.apply(player).name();
        });
    }

    /**
     * Unlike onlineResult, this also works for offline accounts, because account falls back to a
     * UUID or a cached profile.
     */
    private static String accountResult(String playerOrUuid, Function<UUID, CharacterResult> action) {
        return call(() -> {
            UUID account = account(playerOrUuid);
            return account == null ? ResultCode.NOT_FOUND.name() : action.apply(account).name();
        });
    }

    /**
     * Returns the active slot as decimal text, or an empty string when the account cannot be
     * resolved.
     */
    public static String activeSlot(String playerOrUuid) {
        return read(() -> {
            UUID account = account(playerOrUuid);
            return account == null ? "" : Integer.toString(service().activeSlot(account));
        });
    }

    /**
     * Uses the ServerPlayer overload of slotLimit when the player is online, and the account
     * overload otherwise.
     */
    public static String slotLimit(String playerOrUuid) {
        return read(() -> {
            ServerPlayer online = online(playerOrUuid);
            if (online != null) {
                return Integer.toString(service().slotLimit(online));
            }
            UUID account = account(playerOrUuid);
            return account == null ? "" : Integer.toString(service().slotLimit(account));
        });
    }

    /**
     * Builds a JSON array with one object per slot view, in the order the service returns them,
     * for example [{"index":0,"active":true,"empty":false,...}].
     */
    public static String slots(String playerOrUuid) {
        return read(() -> {
            UUID account = account(playerOrUuid);
            if (account == null) {
                return "";
            }
            JsonArray slots = new JsonArray();
            for (CharacterSlotView view : service().slots(account)) {
                CharacterSummary summary = view.summary();
                JsonObject object = new JsonObject();
                object.addProperty("index", view.index());
                object.addProperty("active", view.active());
                object.addProperty("empty", view.empty());
                object.addProperty("locked", view.locked());
                object.addProperty("lockedHint", view.lockedHint());
                object.addProperty("name", summary.name());
                object.addProperty("raceKey", summary.raceKey());
                object.addProperty("raceLabel", summary.raceLabel());
                object.addProperty("classLabel", summary.classLabel());
                object.addProperty("level", summary.level());
                object.addProperty("powerLevel", summary.powerLevel());
                object.addProperty("powerLabel", summary.powerLabel());
                object.addProperty("prestige", summary.prestige());
                object.addProperty("sagaLabel", summary.sagaLabel());
                object.addProperty("createdAt", summary.createdAt());
                object.addProperty("lastPlayedAt", summary.lastPlayedAt());
                slots.add(object);
            }
            return GSON.toJson(slots);
        });
    }

    /**
     * Returns the plain text of the last block reason component, or an empty string when there is
     * none.
     */
    public static String lastBlockReason(String playerOrUuid) {
        return read(() -> {
            UUID account = account(playerOrUuid);
            return account == null ? "" : service().lastBlockReason(account)
                .map(Component::getString).orElse("");
        });
    }

    /**
     * Returns "true" or "false", or an empty string when the account is unknown.
     */
    public static String isSwitching(String playerOrUuid) {
        return read(() -> {
            UUID account = account(playerOrUuid);
            return account == null ? "" : Boolean.toString(service().isSwitching(account));
        });
    }

    /**
     * A null or blank reason becomes "skript". An unparsable index reaches the service as -1, and
     * the service's result decides the outcome.
     */
    public static String switchTo(String playerOrUuid, String index, String reason) {
        return onlineResult(playerOrUuid, player -> service().switchTo(
            player, slot(index), reason == null || reason.isBlank() ? "skript" : reason, false));
    }

    /**
     * The int overloads go through the string form, so values outside 0 to 1000 also become -1.
     */
    public static String switchTo(String playerOrUuid, int index, String reason) {
        return switchTo(playerOrUuid, Integer.toString(index), reason);
    }

    /**
     * Creating a character requires the player to be online.
     */
    public static String create(String playerOrUuid, String index) {
        return onlineResult(playerOrUuid, player -> service().create(player, slot(index), false));
    }

    public static String create(String playerOrUuid, int index) {
        return create(playerOrUuid, Integer.toString(index));
    }

    /**
     * Works by account, so a character can be deleted while its owner is offline.
     */
    public static String delete(String playerOrUuid, String index) {
        return accountResult(playerOrUuid, account -> service().delete(account, slot(index), false));
    }

    public static String delete(String playerOrUuid, int index) {
        return delete(playerOrUuid, Integer.toString(index));
    }

    public static String rename(String playerOrUuid, String index, String name) {
        // A null name is passed as an empty string.
        return accountResult(playerOrUuid, account -> service().rename(account, slot(index), name == null ? "" : name, false));
    }

    public static String rename(String playerOrUuid, int index, String name) {
        return rename(playerOrUuid, Integer.toString(index), name);
    }

    /**
     * A null or blank limit clears the override by passing null. Otherwise the text must parse as
     * a whole number from 1 to 1000, so "0" or "abc" gives INVALID.
     */
    public static String setSlotLimit(String playerOrUuid, String limit) {
        return call(() -> {
            UUID account = account(playerOrUuid);
            if (account == null) {
                return ResultCode.NOT_FOUND.name();
            }
            Integer nullableLimit = null;
            if (limit != null && !limit.isBlank()) {
                int value = slot(limit);
                if (value < 1) {
                    return ResultCode.INVALID.name();
                }
                nullableLimit = value;
            }
            service().setLimitOverride(account, nullableLimit);
            return ResultCode.SUCCESS.name();
        });
    }

    public static String setSlotLimit(String playerOrUuid, int limit) {
        return setSlotLimit(playerOrUuid, Integer.toString(limit));
    }

    /**
     * Opens the roster for an online player only; any exception from the service becomes INVALID
     * through call.
     */
    public static String open(String playerOrUuid) {
        return call(() -> {
            ServerPlayer player = online(playerOrUuid);
            if (player == null) {
                return ResultCode.NOT_FOUND.name();
            }
            service().open(player);
            return ResultCode.SUCCESS.name();
        });
    }

    /**
     * Returns an empty string for an unknown account or an invalid slot, without calling the
     * service.
     */
    public static String getVar(String playerOrUuid, String index, String key) {
        return read(() -> {
            UUID account = account(playerOrUuid);
            int slot = slot(index);
            return account == null || slot < 0 ? "" : service().getVar(account, slot, key);
        });
    }

    public static String getVar(String playerOrUuid, int index, String key) {
        return getVar(playerOrUuid, Integer.toString(index), key);
    }

    public static String setVar(String playerOrUuid, String index, String key, String value) {
        return call(() -> {
            UUID account = account(playerOrUuid);
            if (account == null) {
                return ResultCode.NOT_FOUND.name();
            }
            int slot = slot(index);
            if (slot < 0) {
                return ResultCode.INVALID.name();
            }
            // An IllegalStateException from the service is reported as LIMIT_REACHED; any other
            // RuntimeException still becomes INVALID through call.
            try {
                service().setVar(account, slot, key, value);
            } catch (IllegalStateException ex) {
                return ResultCode.LIMIT_REACHED.name();
            }
            return ResultCode.SUCCESS.name();
        });
    }

    public static String setVar(String playerOrUuid, int index, String key, String value) {
        return setVar(playerOrUuid, Integer.toString(index), key, value);
    }

    /**
     * Reads from whichever slot is active at the moment of the call.
     */
    public static String activeVar(String playerOrUuid, String key) {
        return read(() -> {
            UUID account = account(playerOrUuid);
            return account == null ? "" : service().getVar(account, service().activeSlot(account), key);
        });
    }

    /**
     * Writes to the slot that is active right now; a limit failure gives LIMIT_REACHED, as in
     * setVar.
     */
    public static String setActiveVar(String playerOrUuid, String key, String value) {
        return call(() -> {
            UUID account = account(playerOrUuid);
            if (account == null) {
                return ResultCode.NOT_FOUND.name();
            }
            try {
                service().setVar(account, service().activeSlot(account), key, value);
            } catch (IllegalStateException ex) {
                return ResultCode.LIMIT_REACHED.name();
            }
            return ResultCode.SUCCESS.name();
        });
    }

    /**
     * Serialises the slot's variables as one flat JSON object of string keys to string values, for
     * example {"quest":"2"}.
     */
    public static String vars(String playerOrUuid, String index) {
        return read(() -> {
            UUID account = account(playerOrUuid);
            int slot = slot(index);
            if (account == null || slot < 0) {
                return "";
            }
            JsonObject vars = new JsonObject();
            for (Map.Entry<String, String> entry : service().vars(account, slot).entrySet()) {
                vars.addProperty(entry.getKey(), entry.getValue());
            }
            return GSON.toJson(vars);
        });
    }

    public static String vars(String playerOrUuid, int index) {
        return vars(playerOrUuid, Integer.toString(index));
    }

    /**
     * Keys must be 1 to 64 characters from letters, digits, underscore, dot and hyphen;
     * "my.hook-1" passes, while "" and "a b" fail.
     */
    private static boolean validKey(String key) {
        return key != null && key.matches("[a-zA-Z0-9_.-]{1,64}");
    }

    /**
     * Registers the callback under key; the hook receives the player's name, UUID text, and the
     * from and to slots as decimal text.
     */
    public static String onBeforeSwitch(String key, BeforeSwitchCallback callback) {
        return call(() -> {
            if (!validKey(key) || callback == null) {
                return ResultCode.INVALID.name();
            }
            service().onBefore(key, (player, index, target, reason) -> {
                String result = callback.handle(player.m_36316_().getName(), player.m_20148_().toString(),
                    Integer.toString(index), Integer.toString(target));
                return result == null ? "" : result;
            });
            return ResultCode.SUCCESS.name();
        });
    }

    /**
     * The hook's previous and current slots and its created flag are passed on as text.
     */
    public static String onAfterSwitch(String key, AfterSwitchCallback callback) {
        return call(() -> {
            if (!validKey(key) || callback == null) {
                return ResultCode.INVALID.name();
            }
            service().onAfter(key, (player, previous, current, created) -> callback.handle(
                player.m_36316_().getName(), player.m_20148_().toString(), Integer.toString(previous),
                Integer.toString(current), Boolean.toString(created)));
            return ResultCode.SUCCESS.name();
        });
    }

    public static String onCreate(String key, SlotCallback callback) {
        return call(() -> {
            if (!validKey(key) || callback == null) {
                return ResultCode.INVALID.name();
            }
            // The hook may supply no online player, so nameOf falls back to a cached name or the
            // UUID text.
            service().onCreate(key, (account, player, index) -> callback.handle(
                nameOf(account, player), account.toString(), Integer.toString(index)));
            return ResultCode.SUCCESS.name();
        });
    }

    public static String onDelete(String key, SlotCallback callback) {
        return call(() -> {
            if (!validKey(key) || callback == null) {
                return ResultCode.INVALID.name();
            }
            // Converts the delete hook's arguments in the same way as onCreate.
            service().onDelete(key, (account, player, index) -> callback.handle(
                nameOf(account, player), account.toString(), Integer.toString(index)));
            return ResultCode.SUCCESS.name();
        });
    }

    public static String removeCallback(String key) {
        return call(() -> {
            if (!validKey(key)) {
                return ResultCode.INVALID.name();
            }
            // NOT_FOUND when the service reports that no hook was removed under that key.
            return service().removeHook(key) ? ResultCode.SUCCESS.name() : ResultCode.NOT_FOUND.name();
        });
    }

    /**
     * Skips the server and m_18695_ gating of call, and does nothing when the roster service is
     * not running.
     */
    public static void unloadAll() {
        CharacterRosterService service = CharacterRosterService.getIfRunning();
        if (service != null) {
            service.clearHooks();
        }
    }
}
