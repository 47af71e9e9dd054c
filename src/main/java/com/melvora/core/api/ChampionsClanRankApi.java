/*
 * Gives scripts a static entry point to clan rank data held by the running server's rank service.
 * Each read or write looks up `service()` again. When the core is not running, reads return
 * neutral values (0, "", null, "{}", "[]" or the default ladder) and writes do nothing. Clan ids
 * arrive as text and are turned into UUIDs by `id()`, which yields null for blank or malformed
 * input instead of throwing. Settings, hooks and command templates are written straight to static
 * maps on `ClanRankService`, so those calls work even with no server. `set()` parses text
 * key/value pairs and routes them to the typed setters.
 */
package com.melvora.core.api;

import com.melvora.core.api.event.ClanRankEvent;
import com.melvora.core.api.rank.ClanRankLadder;
import com.melvora.core.api.rank.ClanRankPosition;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.clan.ClanRankBook;
import com.melvora.core.server.clan.ClanRankService;

import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class ChampionsClanRankApi {
    private ChampionsClanRankApi() {
    }

    /**
     * False both when no service exists and when the service reports itself disabled.
     */
    public static boolean isEnabled() {
        ClanRankService ranks = service();
        return ranks != null && ranks.enabled();
    }

    public static long points(String clanId) {
        ClanRankService ranks = service();
        return ranks == null ? 0L : ranks.pointsOf(id(clanId));
    }

    /**
     * Null when the core is not running; otherwise whatever the service returns for the parsed id,
     * which may be null for a blank or malformed id.
     */
    public static ClanRankPosition position(String clanId) {
        ClanRankService ranks = service();
        return ranks == null ? null : ranks.position(id(clanId));
    }

    /**
     * Builds on `position()`, so a missing service or missing position gives "" rather than null,
     * and otherwise the tier's own id.
     */
    public static String tier(String clanId) {
        ClanRankPosition position = position(clanId);
        return position == null ? "" : position.tier().id();
    }

    public static String division(String clanId) {
        ClanRankPosition position = position(clanId);
        return position == null ? "" : position.numeral();
    }

    /**
     * Returns 0 as the offline value, so callers cannot tell "no service" from a place of 0
     * reported by the service.
     */
    public static int place(String clanId) {
        ClanRankService ranks = service();
        return ranks == null ? 0 : ranks.place(id(clanId));
    }

    /**
     * Two null checks: no service at all, or no book entry for this clan. Both give 0 instead of a
     * peak.
     */
    public static long peak(String clanId) {
        ClanRankService ranks = service();
        ClanRankBook.Entry entry = ranks == null ? null : ranks.entry(id(clanId));
        return entry == null ? 0L : entry.peak();
    }

    public static int season() {
        ClanRankService ranks = service();
        return ranks == null ? 0 : ranks.season();
    }

    /**
     * "{}" keeps the result valid JSON when the core is not running.
     */
    public static String json(String clanId) {
        ClanRankService ranks = service();
        return ranks == null ? "{}" : ranks.json(id(clanId));
    }

    /**
     * `limit` is passed through unchecked; "[]" is the offline result.
     */
    public static String leaderboard(int limit) {
        ClanRankService ranks = service();
        return ranks == null ? "[]" : ranks.leaderboardJson(limit);
    }

    /**
     * Falls back to `ClanRankLadder.defaults()`, so callers always receive a ladder in the same
     * JSON shape even when no server is running.
     */
    public static String ladderJson() {
        ClanRankService ranks = service();
        return ranks == null ? ClanRankLadder.defaults().toJson().toString() : ranks.ladder().toJson().toString();
    }

    /**
     * Reads the configured point value for a trigger; a null Long means no value, and both that
     * and a missing service yield 0.
     */
    public static long reward(String trigger) {
        ClanRankService ranks = service();
        Long reward = ranks == null ? null : ranks.points(trigger);
        return reward == null ? 0L : reward;
    }

    /**
     * Same as the four-argument form with an empty label.
     */
    public static long add(String clanId, long rankPoints, String trigger) {
        return add(clanId, rankPoints, trigger, "");
    }

    /**
     * A blank or null trigger becomes "script", and longer triggers are cut to 64 characters by
     * `safe()`. The returned value is the delta the service reports, not `rankPoints` itself, and
     * 0 when there is no service or no result.
     */
    public static long add(String clanId, long rankPoints, String trigger, String label) {
        ClanRankService ranks = service();
        if (ranks == null) {
            return 0L;
        }
        ClanRankBook.Result result = ranks.change(
                id(clanId),
                rankPoints,
                safe(trigger, "script"),
                label,
                null,
                false);
        return result == null ? 0L : result.delta();
    }

    /**
     * Takes a UUID directly, so no text parsing happens here. Day, receipt, amount and cap go to
     * the service unchanged.
     */
    public static long awardFauna(UUID clan, long day, String receipt, long amount, long cap) {
        ClanRankService ranks = service();
        return ranks == null ? 0L : ranks.awardFauna(clan, day, receipt, amount, cap);
    }

    /**
     * The opponent goes through the same `id()` parsing, so a blank, null or malformed opponent
     * all reach the service as null. The trigger defaults to "script" as in `add()`.
     */
    public static long award(String clanId, String trigger, String opponent) {
        ClanRankService ranks = service();
        if (ranks == null) {
            return 0L;
        }
        ClanRankBook.Result result = ranks.award(id(clanId), safe(trigger, "script"), opponent == null || opponent.isBlank() ? null : id(opponent));
        return result == null ? 0L : result.delta();
    }

    public static long award(String clanId, String trigger) {
        return award(clanId, trigger, null);
    }

    /**
     * True only when a service exists and `set` returns a non-null result; the change is recorded
     * with the actor "admin".
     */
    public static boolean setPoints(String clanId, long rankPoints) {
        ClanRankService ranks = service();
        return ranks != null && ranks.set(id(clanId), rankPoints, "admin") != null;
    }

    /**
     * Delegates to `forget` and does nothing when the core is not running.
     */
    public static void reset(String clanId) {
        ClanRankService ranks = service();
        if (ranks != null) {
            ranks.forget(id(clanId));
        }
    }

    /**
     * `keepFraction` is passed on unchecked; the result is the service's count, or 0 offline.
     */
    public static int newSeason(double keepFraction) {
        ClanRankService ranks = service();
        return ranks == null ? 0 : ranks.newSeason(keepFraction);
    }

    /**
     * A null value is what `set()` passes for "default", and it is handed to the settings
     * unchanged.
     */
    public static void setReward(String trigger, Long value) {
        ClanRankService.SETTINGS.points(trigger, value);
    }

    public static void setEnabled(Boolean value) {
        ClanRankService.SETTINGS.enabled(value);
    }

    public static void setMultiplier(Double value) {
        ClanRankService.SETTINGS.multiplier(value);
    }

    public static void setTierFloor(Boolean value) {
        ClanRankService.SETTINGS.tierFloor(value);
    }

    public static void setOpponentScaling(Boolean value) {
        ClanRankService.SETTINGS.opponentScaling(value);
    }

    public static void setRepeatFactor(Double value) {
        ClanRankService.SETTINGS.repeatFactor(value);
    }

    public static void setBroadcast(Boolean value) {
        ClanRankService.SETTINGS.broadcast(value);
    }

    public static void setCelebrate(Boolean value) {
        ClanRankService.SETTINGS.celebrate(value);
    }

    public static void setDuelRequiresRival(Boolean value) {
        ClanRankService.SETTINGS.duelRequiresRival(value);
    }

    /**
     * @return OK or INVALID; null or blank resets the ladder to defaults.
     */
    public static String setLadder(String json) {
        if (json == null || json.isBlank()) {
            ClanRankService.SETTINGS.ladder(null);
            return "OK";
        }
        // `ClanRankLadder.parse` runs before `ladder(...)`, so if parsing throws, the current
        // ladder is left untouched and the caller gets "INVALID".
        try {
            ClanRankService.SETTINGS.ladder(ClanRankLadder.parse(json));
            return "OK";
        } catch (RuntimeException rejected) {
            return "INVALID";
        }
    }

    /** OK, or INVALID for an unknown key/value. {@code default} restores a key. */
    public static String set(String rawKey, String rawValue) {
        if (rawKey == null || rawValue == null) {
            return "INVALID";
        }
        // Key and value are trimmed. Key matching is case-sensitive, while "default" and the
        // boolean words are matched ignoring case.
        String key = rawKey.trim();
        String value = rawValue.trim();
        // Checked before the switch so each branch can pass null. For example, `set("multiplier",
        // "DEFAULT")` calls `setMultiplier(null)`.
        boolean reset = value.equalsIgnoreCase("default");
        try {
            switch (key) {
                case "enabled" -> setEnabled(reset ? null : bool(value));
                // `Double.parseDouble` accepts values such as "1.5". A value like "abc" throws
                // `NumberFormatException`, which the catch below turns into "INVALID".
                case "multiplier" -> setMultiplier(reset ? null : Double.parseDouble(value));
                case "tierFloor" -> setTierFloor(reset ? null : bool(value));
                case "opponentScaling" -> setOpponentScaling(reset ? null : bool(value));
                case "repeatFactor" -> setRepeatFactor(reset ? null : Double.parseDouble(value));
                case "broadcast" -> setBroadcast(reset ? null : bool(value));
                case "celebrate" -> setCelebrate(reset ? null : bool(value));
                case "duelRequiresRival" -> setDuelRequiresRival(reset ? null : bool(value));
                default -> {
                    // Any other key must be "reward." followed by at least one character. For
                    // example, "reward.kill" with "25" calls `setReward("kill", 25L)`, while a
                    // bare "reward." is rejected by the length check.
                    if (!key.startsWith("reward.") || key.length() <= "reward.".length()) {
                        return "INVALID";
                    }
                    setReward(key.substring("reward.".length()), reset ? null : Long.parseLong(value));
                }
            }
            return "OK";
        } catch (RuntimeException invalid) {
            return "INVALID";
        }
    }

    public static void resetSettings() {
        ClanRankService.SETTINGS.reset();
    }

    /** Register a change listener under the given id; a null hook removes it. */
    public static void registerHook(String id, Consumer<ClanRankEvent.Changed> hook) {
        // Unlike the other methods here, a blank id throws rather than returning a status, because
        // hooks are stored under this id.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("id");
        }
        if (hook == null) {
            ClanRankService.HOOKS.remove(id);
        } else {
            ClanRankService.HOOKS.put(id, hook);
        }
    }

    public static void unregisterHook(String id) {
        if (id != null) {
            ClanRankService.HOOKS.remove(id);
        }
    }

    /** OK, or INVALID for an unknown trigger. An empty template stops the command. */
    public static String setCommand(String trigger, String template) {
        // The null check must come first because the immutable set from `Set.of` throws on
        // `contains(null)`. Only these four exact, case-sensitive trigger names are stored.
        if (trigger == null
                || !Set.of("change", "promotion", "demotion", "tier").contains(trigger)) {
            return "INVALID";
        }
        if (template == null || template.isBlank()) {
            ClanRankService.COMMANDS.remove(trigger);
        } else {
            ClanRankService.COMMANDS.put(trigger, template);
        }
        return "OK";
    }

    public static void clearCommands() {
        ClanRankService.COMMANDS.clear();
    }

    /**
     * Strips surrounding whitespace and keeps at most 64 characters; a 70-character trigger keeps
     * only its first 64.
     */
    private static String safe(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String clean = value.strip();
        return clean.length() > 64 ? clean.substring(0, 64) : clean;
    }

    /**
     * Accepts only "true" or "false" in any case. "yes" or "1" throws, which `set()` reports as
     * "INVALID".
     */
    private static boolean bool(String s) {
        if (s.equalsIgnoreCase("true")) {
            return true;
        }
        if (s.equalsIgnoreCase("false")) {
            return false;
        }
        throw new IllegalArgumentException(s);
    }

    /**
     * Strips whitespace before parsing. A malformed id gives null instead of an exception, so
     * callers pass null on to the service.
     */
    private static UUID id(String clanId) {
        try {
            return clanId == null || clanId.isBlank() ? null : UUID.fromString(clanId.strip());
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * Looked up on every call rather than cached, so each call sees the server currently running,
     * or null when none is.
     */
    private static ClanRankService service() {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        return core == null ? null : core.ranks();
    }
}
