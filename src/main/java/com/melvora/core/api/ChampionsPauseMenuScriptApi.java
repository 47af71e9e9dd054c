/*
 * Mirrors the pause menu API for scripts using only strings: results are ResultCode names, and
 * players are given as "*", a UUID string or a name. call() guards each operation: with no running
 * core it returns SERVER_UNAVAILABLE, a failed thread check gives WRONG_THREAD, and a
 * RuntimeException thrown inside becomes INVALID instead of propagating. target() adds the player
 * lookup on top of call(). Script action and open handlers are kept apart from Java ones so
 * unloadAll can clear them together with script contributions.
 */
package com.melvora.core.api;

import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.pause.PauseMenuContributions;
import com.melvora.core.server.pause.PauseMenuResolver;
import com.melvora.core.server.pause.PauseMenuService;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/** String-based script mirror of the pause menu API; results are ResultCode names. */
public final class ChampionsPauseMenuScriptApi {
    /**
     * Values are passed as plain strings: the actor's name, the actor's UUID as text, the entry id
     * and the action value.
     */
    @FunctionalInterface public interface Callback { void handle(String playerName, String playerUuid, String entryId, String value); }
    @FunctionalInterface public interface OpenCallback { void handle(String playerName, String playerUuid); }

    private ChampionsPauseMenuScriptApi() {}
    /**
     * The core is checked first because the thread check needs its server; e.g. a call made while
     * no core is running returns "SERVER_UNAVAILABLE".
     */
    private static String call(Supplier<ResultCode> action) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null) return ResultCode.SERVER_UNAVAILABLE.name();
        if (!core.server().m_18695_()) return ResultCode.WRONG_THREAD.name();
        try { return action.get().name(); } catch (RuntimeException failure) { return ResultCode.INVALID.name(); }
    }

    // "*" targets every player (passed on as null); anything else must name an online player.
    private static String target(String playerOrStar, Function<ServerPlayer, ResultCode> action) {
        // The lookup runs inside call(), so it happens only after the core and thread checks; an
        // offline or unknown player yields NOT_FOUND without running the action.
        return call(() -> {
            if ("*".equals(playerOrStar)) return action.apply(null);
            ServerPlayer player = player(playerOrStar);
            return player == null ? ResultCode.NOT_FOUND : action.apply(player);
        });
    }

    /**
     * Blank or null input gives null; otherwise the trimmed text is tried as a UUID first.
     */
    private static ServerPlayer player(String nameOrUuid) {
        if (nameOrUuid == null || nameOrUuid.isBlank()) return null;
        PlayerList players = ChampionsCoreServer.get().server().m_6846_();
        String value = nameOrUuid.trim();
        // UUID.fromString throws IllegalArgumentException for non-UUID text, so the catch falls
        // through to the name lookup; a valid UUID with no online match also falls through, looked
        // up by name.
        try { ServerPlayer byId = players.m_11259_(UUID.fromString(value)); if (byId != null) return byId; }
        catch (IllegalArgumentException ignored) {}
        return players.m_11255_(value);
    }

    private static boolean validId(String id) { return id != null && PauseMenuResolver.ID.matcher(id).matches(); }

    public static String setLayout(String json) { return call(() -> ChampionsPauseMenuApi.setLayout(json)); }
    /**
     * This is not wrapped in call(), so it returns the raw diagnosis text, not a ResultCode name,
     * and runs without core or thread checks.
     */
    public static String diagnoseLayout(String json) { return ChampionsPauseMenuApi.diagnoseLayout(json); }
    public static String reload() { return call(ChampionsPauseMenuApi::reload); }
    /**
     * Through target(), "*" becomes a null player and so refreshes everyone.
     */
    public static String refresh(String target) { return target(target, ChampionsPauseMenuApi::refresh); }
    /** Resolved menu JSON for one online player, or "" if unavailable/offline. */
    public static String resolved(String player) {
        // This returns JSON, not a code, so it does its own core and thread checks and returns ""
        // when either fails.
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null || !core.server().m_18695_()) return "";
        ServerPlayer online = player(player);
        return online == null ? "" : ChampionsPauseMenuApi.resolved(online);
    }
    public static String setBadge(String target, String entryId, String text) { return target(target, player -> ChampionsPauseMenuApi.setBadge(player, entryId, text)); }
    public static String setState(String target, String entryId, boolean state) { return target(target, player -> ChampionsPauseMenuApi.setState(player, entryId, state)); }
    public static String hide(String target, String entryId) { return target(target, player -> ChampionsPauseMenuApi.hide(player, entryId)); }
    public static String show(String target, String entryId) { return target(target, player -> ChampionsPauseMenuApi.show(player, entryId)); }
    public static String lock(String target, String entryId, String reason) { return target(target, player -> ChampionsPauseMenuApi.lock(player, entryId, reason)); }
    public static String unlock(String target, String entryId) { return target(target, player -> ChampionsPauseMenuApi.unlock(player, entryId)); }
    public static String setPlaceholder(String target, String key, String value) {
        // An empty string is mapped to null so scripts can pass "" where Java passes null.
        return target(target, player -> ChampionsPauseMenuApi.setPlaceholder(player, key, value == null || value.isEmpty() ? null : value));
    }
    public static String setWallet(String target, String json) {
        // As with placeholders, "" becomes null, which reaches the service as no wallet.
        return target(target, player -> ChampionsPauseMenuApi.setWallet(player, json == null || json.isEmpty() ? null : json));
    }
    /**
     * This calls the service directly with true rather than going through the Java API, so it
     * repeats the length check itself.
     */
    public static String addNews(String json) { return call(() -> json == null || json.length() > ChampionsPauseMenuApi.MAX_NEWS_JSON ? ResultCode.INVALID : PauseMenuService.get().addNews(json, true)); }
    public static String removeNews(String id) { return call(() -> ChampionsPauseMenuApi.removeNews(id)); }
    /**
     * The size check and the null-means-accepted mapping repeat the Java contribute, but pass true
     * to the registry.
     */
    public static String contribute(String json) { return call(() -> json == null || json.length() > 16384 ? ResultCode.INVALID : PauseMenuContributions.add(json, true) == null ? ResultCode.SUCCESS : ResultCode.INVALID); }
    public static String withdraw(String id) { return call(() -> ChampionsPauseMenuApi.withdraw(id)); }
    public static String diagnoseContribution(String json) { return ChampionsPauseMenuApi.diagnoseContribution(json); }

    /** Registers a script handler for one pause action id. */
    public static String onAction(String entryId, Callback callback) {
        return call(() -> {
            if (!validId(entryId) || callback == null) return ResultCode.INVALID;
            // The wrapper turns the acting player into its name and UUID text and adds the
            // captured entry id before calling the script.
            PauseMenuService.get().onScriptAction(entryId, (actor, value) -> callback.handle(
                    actor.m_36316_().getName(), actor.m_20148_().toString(), entryId, value));
            return ResultCode.SUCCESS;
        });
    }
    public static String removeAction(String entryId) {
        return call(() -> {
            if (!validId(entryId)) return ResultCode.INVALID;
            return PauseMenuService.get().removeScriptAction(entryId) ? ResultCode.SUCCESS : ResultCode.NOT_FOUND;
        });
    }
    /** Registers a script open hook under the given key; the callback gets the player's name and UUID. */
    public static String onOpen(String contributorId, OpenCallback callback) {
        return call(() -> {
            if (!validId(contributorId) || callback == null) return ResultCode.INVALID;
            // Only the player's name and UUID text reach the script; the key itself is not passed
            // to the callback.
            PauseMenuService.get().onScriptOpen(contributorId, p -> callback.handle(p.m_36316_().getName(), p.m_20148_().toString()));
            return ResultCode.SUCCESS;
        });
    }
    public static String removeOpen(String contributorId) {
        return call(() -> {
            if (!validId(contributorId)) return ResultCode.INVALID;
            return PauseMenuService.get().removeScriptOpen(contributorId) ? ResultCode.SUCCESS : ResultCode.NOT_FOUND;
        });
    }

    /**
     * This skips call() and any thread check; script contributions are cleared even when no
     * service is running.
     */
    public static void unloadAll() {
        PauseMenuService service = PauseMenuService.getIfRunning();
        if (service != null) service.clearScripts();
        PauseMenuContributions.clearScripts();
    }
}
