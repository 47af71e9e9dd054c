/*
 * Exposes tutorial operations to addon code as static calls that resolve a player argument and
 * forward to the service from ChampionsCoreServer.get().tutorials(). Every method except skipped
 * routes its work through call, which runs the server-thread check and then turns a SQLException
 * into a "storage_error: " string and any other exception into an "invalid: " string. Boolean
 * queries reuse that path by turning the service result into text and comparing it with "true", so
 * any error reads as false. skipped instead catches faults itself and runs no thread check.
 */
package com.melvora.core.api;

import com.melvora.core.server.ChampionsCoreServer;

import java.sql.SQLException;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/** Server-thread facade for addons that register or drive tutorials. */
public final class ChampionsTutorialApi {
    public static final int API_VERSION = 1;

    /**
     * Lets lambdas throw checked exceptions such as SQLException, which a Supplier could not, so
     * call can sort the failures by type.
     */
    @FunctionalInterface private interface Work { String run() throws Exception; }

    /**
     * No instances; every entry point is static.
     */
    private ChampionsTutorialApi() {}

    private static String call(Work work) {
        // Runs before the try, so whatever this check does off the server thread reaches the
        // caller directly instead of becoming a result string.
        ChampionsCoreServer.requireServerThreadStatic();
        // SQLException is caught before the general Exception so storage faults keep their own
        // prefix; for example player(null) throws "Player required" and the caller receives
        // "invalid: Player required", while a null message yields "invalid: null".
        try { return work.run(); }
        catch (SQLException e) { return "storage_error: " + e.getMessage(); }
        catch (Exception e) { return "invalid: " + e.getMessage(); }
    }

    /** Resolves an online player by UUID string, falling back to a player name. */
    private static ServerPlayer player(String who) {
        if (who == null) throw new IllegalArgumentException("Player required");
        PlayerList list = ChampionsCoreServer.get().server().m_6846_();
        ServerPlayer p;
        // UUID.fromString throws IllegalArgumentException for text that is not a UUID, and that
        // failure is what passes the string to m_11255_; a well-formed UUID never reaches the
        // fallback, even if the first lookup finds nobody.
        try { p = list.m_11259_(UUID.fromString(who)); }
        catch (IllegalArgumentException ignored) { p = list.m_11255_(who); }
        // Either lookup may leave p null; once call catches this, the caller sees "invalid: Player
        // offline".
        if (p == null) throw new IllegalArgumentException("Player offline");
        return p;
    }

    /** Registers a JSON tutorial definition. */
    public static String register(String json) {
        return call(() -> ChampionsCoreServer.get().tutorials().register(json));
    }

    /** Starts a tutorial for one online player. */
    public static String start(String who, String tutorial) {
        return call(() -> ChampionsCoreServer.get().tutorials()
                .start(player(who).m_20148_(), tutorial));
    }

    /** Delivers a gameplay event by its event identifier. */
    public static String signal(String who, String tutorial, String event) {
        return call(() -> ChampionsCoreServer.get().tutorials()
                .signal(player(who).m_20148_(), tutorial, event));
    }

    /** Runs the action of the player's current step. */
    public static String runCurrentAction(String who, String tutorial) {
        return call(() -> ChampionsCoreServer.get().tutorials()
                .runCurrentAction(player(who).m_20148_(), tutorial));
    }

    /** Skips the tutorial for the player. */
    public static String skip(String who, String tutorial) {
        // Skip and resume share one service method and differ only in the flag passed here.
        return call(() -> ChampionsCoreServer.get().tutorials()
                .skip(player(who).m_20148_(), tutorial, true));
    }

    /** Clears the player's skip so the tutorial can resume. */
    public static String resume(String who, String tutorial) {
        return call(() -> ChampionsCoreServer.get().tutorials()
                .skip(player(who).m_20148_(), tutorial, false));
    }

    /** Has the player skipped this tutorial? Any fault reports false. */
    public static boolean skipped(String who, String tutorial) {
        // Not wrapped in call, so any exception, including an offline or unknown player, yields
        // false rather than an error string.
        try {
            return ChampionsCoreServer.get().tutorials()
                    .skipped(player(who).m_20148_(), tutorial);
        } catch (Exception e) {
            return false;
        }
    }

    /** The player's current step. */
    public static String currentStep(String who, String tutorial) {
        return call(() -> ChampionsCoreServer.get().tutorials()
                .current(player(who).m_20148_(), tutorial));
    }

    public static boolean weaponPracticeAvailable(String who) {
        // Concatenating with "" turns the service result into text; only an exact "true" counts,
        // so "storage_error: ..." or "invalid: ..." from call both give false.
        return "true".equals(call(() -> ""
                + ChampionsCoreServer.get().tutorials().weaponPracticeAvailable(player(who).m_20148_())));
    }

    public static String claimWeaponPractice(String who, String operation) {
        return call(() -> ChampionsCoreServer.get().tutorials()
                .claimWeaponPractice(player(who).m_20148_(), operation));
    }

    public static boolean weaponPracticeUsed(String who) {
        return "true".equals(call(() -> ""
                + ChampionsCoreServer.get().tutorials().weaponPracticeUsed(player(who).m_20148_())));
    }

    /** The operation weapon practice is tied to for the player. */
    public static String weaponPracticeOperation(String who) {
        return call(() -> ChampionsCoreServer.get().tutorials()
                .weaponPracticeOperation(player(who).m_20148_()));
    }

    /**
     * Uses the same string comparison as weaponPracticeAvailable, so a failure cannot be told
     * apart from a false answer.
     */
    public static boolean completed(String who, String tutorial, String step) {
        return "true".equals(call(() -> ""
                + ChampionsCoreServer.get().tutorials().completed(player(who).m_20148_(), tutorial, step)));
    }

    public static String status(String who, String tutorial) {
        return call(() -> ChampionsCoreServer.get().tutorials().status(player(who).m_20148_(), tutorial));
    }

    public static String diagnostics(String who, String tutorial) {
        return call(() -> ChampionsCoreServer.get().tutorials()
                .diagnostics(player(who).m_20148_(), tutorial));
    }

    /** True when the given objective of the given step has been done by the player. */
    public static boolean objectiveDone(String who, String tutorial, String step,
            String objective) {
        // An offline player or a storage fault reads as false here, like every boolean query that
        // goes through call.
        return "true".equals(call(() -> ""
                + ChampionsCoreServer.get().tutorials()
                        .objectiveDone(player(who).m_20148_(), tutorial, step, objective)));
    }

    public static String open(String who, String tutorial) {
        return call(() -> ChampionsCoreServer.get().tutorials().open(player(who).m_20148_(), tutorial));
    }
    public static String adminFinish(String who, String tutorial) {
        return call(() -> ChampionsCoreServer.get().tutorials().adminFinish(player(who).m_20148_(), tutorial));
    }
    public static String adminAdvance(String who, String tutorial) {
        return call(() -> ChampionsCoreServer.get().tutorials().adminAdvance(player(who).m_20148_(), tutorial));
    }
    public static String adminReset(String who, String tutorial) {
        return call(() -> ChampionsCoreServer.get().tutorials().adminReset(player(who).m_20148_(), tutorial));
    }
}
