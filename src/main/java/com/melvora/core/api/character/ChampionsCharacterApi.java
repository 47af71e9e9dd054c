/*
 * Static entry point for the character roster: each call fetches CharacterRosterService.get() or
 * goes to the CharacterProviders registry and delegates. Most methods reject a null account or
 * player with a NullPointerException naming the argument. isSwitching and lastBlockReason instead
 * answer false or empty for a null account. The active-variable helpers resolve the active slot
 * first and then call the slot-scoped variable methods.
 */
package com.melvora.core.api.character;

import com.melvora.core.server.character.CharacterProviders;
import com.melvora.core.server.character.CharacterRosterService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Facade over the character roster service and its data providers. */
public final class ChampionsCharacterApi {
    private ChampionsCharacterApi() { }

    /**
     * The service is looked up on every call rather than cached, so each call uses whatever
     * instance get() returns at that moment.
     */
    private static CharacterRosterService service() { return CharacterRosterService.get(); }

    public static void registerProvider(CharacterDataProvider provider) { CharacterProviders.register(provider); }

    public static boolean unregisterProvider(String id) { return CharacterProviders.unregister(id); }

    /**
     * The ids are copied into a new list, so changing the returned list does not change the
     * collection returned by CharacterProviders.ids().
     */
    public static List<String> providers() { return new ArrayList<>(CharacterProviders.ids()); }

    public static int activeSlot(UUID account) { return service().activeSlot(Objects.requireNonNull(account, "account")); }

    public static int slotLimit(ServerPlayer player) { return service().slotLimit(Objects.requireNonNull(player, "player")); }

    public static List<CharacterSlotView> slots(UUID account) {
        return service().slots(Objects.requireNonNull(account, "account"));
    }

    /**
     * A null account short-circuits to false without fetching the service.
     */
    public static boolean isSwitching(UUID account) { return account != null && service().isSwitching(account); }

    public static Optional<Component> lastBlockReason(UUID account) {
        return account == null ? Optional.empty() : service().lastBlockReason(account);
    }

    /** Switches the player to the given character slot. */
    public static CharacterResult switchTo(ServerPlayer player, int slot, String reason) {
        // switchTo, create, delete and rename all pass a fixed false as their final argument.
        return service().switchTo(Objects.requireNonNull(player, "player"), slot, reason, false);
    }

    public static CharacterResult create(ServerPlayer player, int slot) {
        return service().create(Objects.requireNonNull(player, "player"), slot, false);
    }

    public static CharacterResult delete(ServerPlayer player, int slot) {
        // delete and rename hand the service only the value from m_20148_, while switchTo and
        // create pass the whole player.
        return service().delete(Objects.requireNonNull(player, "player").m_20148_(), slot, false);
    }

    public static CharacterResult rename(ServerPlayer player, int slot, String name) {
        return service().rename(Objects.requireNonNull(player, "player").m_20148_(), slot, name, false);
    }

    public static void setSlotLimitOverride(UUID account, Integer limitOrNull) {
        service().setLimitOverride(Objects.requireNonNull(account, "account"), limitOrNull);
    }

    public static void openScreen(ServerPlayer player) { service().open(Objects.requireNonNull(player, "player")); }

    /** Variables scoped to an account and character slot. */
    public static String getVar(UUID account, int slot, String key) {
        return service().getVar(Objects.requireNonNull(account, "account"), slot, key);
    }

    public static void setVar(UUID account, int slot, String key, String value) {
        service().setVar(Objects.requireNonNull(account, "account"), slot, key, value);
    }

    /**
     * Removal is setVar with a null value, so it shares setVar's null check on the account.
     */
    public static void removeVar(UUID account, int slot, String key) { setVar(account, slot, key, null); }

    public static Map<String, String> vars(UUID account, int slot) {
        return service().vars(Objects.requireNonNull(account, "account"), slot);
    }

    /**
     * A null account fails in activeSlot before getVar runs; otherwise the slot read there is the
     * one the key is looked up in.
     */
    public static String getActiveVar(UUID account, String key) { return getVar(account, activeSlot(account), key); }

    public static void setActiveVar(UUID account, String key, String value) {
        setVar(account, activeSlot(account), key, value);
    }
}
