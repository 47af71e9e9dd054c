/*
 * Gives Java callers a typed, validated front over the pause menu service and the contributions
 * registry, reporting every outcome as a ResultCode. Most methods first go through service(),
 * which runs the server-thread check and then fetches the service. Calls that target an entry then
 * use known() to turn a malformed id into INVALID and an unknown id into NOT_FOUND before any
 * value is checked. A null player is passed on as a null UUID. diagnoseLayout, contribute,
 * withdraw and diagnoseContribution do not go through service().
 */
package com.melvora.core.api;

import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.pause.PauseMenuContributions;
import com.melvora.core.server.pause.PauseMenuResolver;
import com.melvora.core.server.pause.PauseMenuService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Typed Java API for the data-driven pause menu. All calls must run on the server thread. */
public final class ChampionsPauseMenuApi {
    /**
     * These limits are compared with String.length(), so they count UTF-16 chars, not bytes; a
     * 33-char badge is rejected.
     */
    public static final int MAX_BADGE = 32;
    public static final int MAX_REASON = 256;
    public static final int MAX_PLACEHOLDER = 256;
    public static final int MAX_WALLET_JSON = 2048;
    /**
     * The script mirror uses this same limit for its own news check.
     */
    public static final int MAX_NEWS_JSON = 16384;

    private ChampionsPauseMenuApi() {}

    /**
     * The thread check runs before the service is fetched, so callers that need the live service
     * pass it before any state is read or changed.
     */
    private static PauseMenuService service() {
        ChampionsCoreServer.requireServerThreadStatic();
        return PauseMenuService.get();
    }

    private static boolean validId(String id) { return id != null && PauseMenuResolver.ID.matcher(id).matches(); }
    @Nullable private static UUID uuid(@Nullable ServerPlayer player) { return player == null ? null : player.m_20148_(); }
    /**
     * The id format is checked before the lookup, so an id that fails the ID pattern gives INVALID
     * without asking the service whether it exists.
     */
    private static ResultCode known(PauseMenuService service, String entryId) {
        if (!validId(entryId)) return ResultCode.INVALID;
        return service.exists(entryId) ? ResultCode.SUCCESS : ResultCode.NOT_FOUND;
    }

    public static ResultCode setLayout(String json) {
        // The service returns null when it accepts the layout; any other value maps to INVALID.
        return service().setLayout(json) == null ? ResultCode.SUCCESS : ResultCode.INVALID;
    }
    /** Returns the layout's parse error; empty means valid. */
    public static String diagnoseLayout(String json) {
        // This only parses through the static PauseMenuService.parse, so it neither installs the
        // layout nor runs the thread check.
        String problem = PauseMenuService.parse(json).error();
        return problem == null ? "" : problem;
    }
    public static ResultCode reload() {
        return service().reload() == null ? ResultCode.SUCCESS : ResultCode.INVALID;
    }
    public static ResultCode refresh(@Nullable ServerPlayer player) {
        PauseMenuService service = service();
        // A null player sends the refresh through refreshAll; otherwise only that player is
        // refreshed.
        if (player == null) service.refreshAll(); else service.refresh(player);
        return ResultCode.SUCCESS;
    }
    /** Source JSON of the active layout. */
    public static String layout() { return service().layout().toString(); }
    /** Resolved menu JSON for one online player, or "" for no player. */
    public static String resolved(ServerPlayer player) {
        // A null player returns "" before service() is reached, so that case skips the thread
        // check.
        return player == null ? "" : service().resolvedJson(player);
    }

    public static ResultCode setBadge(@Nullable ServerPlayer player, String entryId, @Nullable String text) {
        // The entry check comes before the length check, so an unknown entry with over-long text
        // reports NOT_FOUND rather than INVALID.
        PauseMenuService service = service(); ResultCode known = known(service, entryId);
        if (known != ResultCode.SUCCESS) return known;
        // A null text skips the length check and is passed to the service as is.
        if (text != null && text.length() > MAX_BADGE) return ResultCode.INVALID;
        service.badge(uuid(player), entryId, text); return ResultCode.SUCCESS;
    }
    public static ResultCode setState(@Nullable ServerPlayer player, String entryId, boolean on) {
        PauseMenuService service = service(); ResultCode known = known(service, entryId);
        if (known != ResultCode.SUCCESS) return known;
        service.state(uuid(player), entryId, on); return ResultCode.SUCCESS;
    }
    public static ResultCode hide(@Nullable ServerPlayer player, String entryId) {
        PauseMenuService service = service(); ResultCode known = known(service, entryId);
        if (known != ResultCode.SUCCESS) return known;
        service.hide(uuid(player), entryId); return ResultCode.SUCCESS;
    }
    public static ResultCode show(@Nullable ServerPlayer player, String entryId) {
        PauseMenuService service = service(); ResultCode known = known(service, entryId);
        if (known != ResultCode.SUCCESS) return known;
        service.show(uuid(player), entryId); return ResultCode.SUCCESS;
    }
    public static ResultCode lock(@Nullable ServerPlayer player, String entryId, @Nullable String reason) {
        PauseMenuService service = service(); ResultCode known = known(service, entryId);
        if (known != ResultCode.SUCCESS) return known;
        // Like the badge text, a null reason skips the limit; a 257-char reason gives INVALID.
        if (reason != null && reason.length() > MAX_REASON) return ResultCode.INVALID;
        service.lock(uuid(player), entryId, reason); return ResultCode.SUCCESS;
    }
    public static ResultCode unlock(@Nullable ServerPlayer player, String entryId) {
        PauseMenuService service = service(); ResultCode known = known(service, entryId);
        if (known != ResultCode.SUCCESS) return known;
        service.unlock(uuid(player), entryId); return ResultCode.SUCCESS;
    }
    public static ResultCode setPlaceholder(@Nullable ServerPlayer player, String key, @Nullable String value) {
        PauseMenuService service = service();
        // Placeholders are keyed by PLACEHOLDER_KEY, not by entry id, so no existence check is
        // done here.
        if (key == null || !PauseMenuResolver.PLACEHOLDER_KEY.matcher(key).matches()) return ResultCode.INVALID;
        if (value != null && value.length() > MAX_PLACEHOLDER) return ResultCode.INVALID;
        service.placeholder(uuid(player), key, value); return ResultCode.SUCCESS;
    }
    public static ResultCode setWallet(@Nullable ServerPlayer player, @Nullable String json) {
        PauseMenuService service = service();
        // Null or blank JSON leaves wallet null and reaches the service as such.
        JsonArray wallet = null;
        if (json != null && !json.isBlank()) {
            if (json.length() > MAX_WALLET_JSON) return ResultCode.INVALID;
            // Text that is not an array, including "null" or an object, makes getAsJsonArray
            // throw, and the catch maps it to INVALID.
            try { wallet = JsonParser.parseString(json).getAsJsonArray(); } catch (RuntimeException malformed) { return ResultCode.INVALID; }
            // At most three elements are allowed, so a four-item array is rejected.
            if (wallet.size() > 3) return ResultCode.INVALID;
            for (JsonElement element : wallet) {
                // A missing "value" gives null, which is not a JsonPrimitive; e.g. [{"value":5}]
                // passes but [{"value":[1]}] and [{}] fail.
                if (!(element instanceof JsonObject object) || !(object.get("value") instanceof JsonPrimitive)) return ResultCode.INVALID;
            }
            // An empty array "[]" becomes null, the same as blank input.
            if (wallet.isEmpty()) wallet = null;
        }
        service.wallet(uuid(player), wallet); return ResultCode.SUCCESS;
    }
    public static ResultCode addNews(String json) {
        PauseMenuService service = service();
        if (json == null || json.length() > MAX_NEWS_JSON) return ResultCode.INVALID;
        // The service's own ResultCode is returned unchanged; the script mirror passes true here
        // instead of false.
        return service.addNews(json, false);
    }
    public static ResultCode removeNews(String id) {
        PauseMenuService service = service();
        if (!validId(id)) return ResultCode.INVALID;
        return service.removeNews(id) ? ResultCode.SUCCESS : ResultCode.NOT_FOUND;
    }
    /** Adds one contributed menu entry. */
    public static ResultCode contribute(String entryJson) {
        if (entryJson == null || entryJson.length() > 16384) return ResultCode.INVALID;
        // A null return from the registry means the entry was accepted.
        return PauseMenuContributions.add(entryJson, false) == null ? ResultCode.SUCCESS : ResultCode.INVALID;
    }
    public static ResultCode withdraw(String entryId) {
        if (!validId(entryId)) return ResultCode.INVALID;
        return PauseMenuContributions.remove(entryId) ? ResultCode.SUCCESS : ResultCode.NOT_FOUND;
    }
    public static String diagnoseContribution(String entryJson) {
        return PauseMenuContributions.diagnose(entryJson);
    }
    /** Registers the handler for one pause action id. */
    public static ResultCode onAction(String entryId, BiConsumer<ServerPlayer, String> handler) {
        PauseMenuService service = service();
        // There is no existence check, so a handler can be registered for any well-formed id, even
        // one not in the current layout.
        if (!validId(entryId) || handler == null) return ResultCode.INVALID;
        service.onAction(entryId, handler); return ResultCode.SUCCESS;
    }
    public static ResultCode removeAction(String entryId) {
        PauseMenuService service = service();
        if (!validId(entryId)) return ResultCode.INVALID;
        return service.removeAction(entryId) ? ResultCode.SUCCESS : ResultCode.NOT_FOUND;
    }
}
