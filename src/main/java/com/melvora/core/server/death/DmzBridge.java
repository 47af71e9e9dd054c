/*
 * Reaches an optional external game API only through reflection, so this code loads and runs
 * whether or not those classes are present. Every request goes through call, which resolves a
 * static method once per owner, name and argument count, caches the outcome (including absence) in
 * METHODS, and turns any lookup or invocation failure into null. The helpers read party members,
 * the current instance and appearance snapshots, rescale health and energy through decimal strings
 * built by scaled, and add or remove a timed pair of damage multipliers under one rule name. Only
 * healthPercent has a local fallback when the API gives no answer.
 */
package com.melvora.core.server.death;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The Champions DragonMineZ integration, called by reflection: when the API is
 * not present every call returns null and falls back where a fallback exists.
 */
final class DmzBridge {
    /**
     * Fully qualified class names that call loads by name, so a class that cannot be found only
     * makes that call return null.
     */
    private static final String NUMERIC = "com.dragonminez.champions.api.numeric.ChampionsNumericApi";
    private static final String DAMAGE = "com.dragonminez.champions.api.combat.ChampionsDamageApi";
    private static final String PARTY = "com.dragonminez.champions.api.party.ChampionsPartyApi";
    private static final String INSTANCE = "com.dragonminez.champions.api.instance.ChampionsInstanceApi";
    private static final String APPEARANCE = "com.dragonminez.champions.api.appearance.ChampionsAppearanceApi";
    /** Snapshots larger than this are discarded. */
    private static final int MAX_APPEARANCE_CHARS = 262_144;

    /**
     * Rule name under which penalty adds both multipliers and clearPenalty removes them, so both
     * methods must keep using this same string.
     */
    static final String PENALTY_RULE = "championscore:spirit_weakness";
    static final String FLOORLESS_TYPE = "dragonminez:space";
    static final double FLOORLESS_SAFETY = -30_000D;
    static final double FLOORLESS_CORPSE_Y = 2_040D;

    private DmzBridge() {
    }

    static Set<UUID> partyMembers(ServerPlayer player) {
        Set<UUID> result = new HashSet<>();
        Object value = call(PARTY, "memberUuids", new Class<?>[]{String.class}, player.m_36316_().getName());
        // Ids must arrive as a String array; any other return, including null when the API is
        // missing, leaves the set empty.
        if (value instanceof String[] ids) {
            for (String id : ids) {
                // A malformed id is skipped so that one bad entry does not discard the rest.
                try {
                    result.add(UUID.fromString(id));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return result;
    }

    /** Checks the dimension type, not the dimension. */
    static boolean floorless(Level level) {
        // Compares the string form of the chained key with FLOORLESS_TYPE; a null level counts as
        // not floorless.
        return level != null && FLOORLESS_TYPE.equals(level.m_220362_().m_135782_().toString());
    }

    /** The instance id a player currently occupies, or null. */
    static String instanceOf(ServerPlayer player) {
        Object value = call(INSTANCE, "instanceOfPlayer", new Class<?>[]{String.class}, player.m_36316_().getName());
        return value instanceof String text ? text : null;
    }

    /**
     * A copy of the player's appearance snapshot. Null without the API, on an
     * empty snapshot or on one that is too large.
     */
    static CompoundTag appearance(ServerPlayer player) {
        Object value = call(APPEARANCE, "snapshot", new Class<?>[]{Player.class}, player);
        // Rejects empty tags and tags whose string form is longer than MAX_APPEARANCE_CHARS, which
        // means the whole tag is serialized once just to measure it.
        if (value instanceof CompoundTag tag && !tag.m_128456_()
                && tag.toString().length() <= MAX_APPEARANCE_CHARS) {
            return tag.m_6426_();
        }
        return null;
    }

    static void healthPercent(ServerPlayer player, int percent) {
        String name = player.m_36316_().getName();
        Object max = call(NUMERIC, "getMaxHealth", new Class<?>[]{String.class}, name);
        // The API's max health is scaled and sent back as a plain decimal string; if scaling fails
        // or setHealth does not return TRUE, the fallback below sets percent of the local max,
        // never below 1. Example: percent 50 of 40.0 gives 20.0, while percent 1 of 40.0 gives
        // 0.4, raised to 1.0.
        BigDecimal target = scaled(max, percent);
        if (target == null || !Boolean.TRUE.equals(
                call(NUMERIC, "setHealth", new Class<?>[]{String.class, String.class}, name, target.toPlainString()))) {
            player.m_21153_(Math.max(1.0F, player.m_21233_() * percent / 100.0F));
        }
    }

    static void energyPercent(ServerPlayer player, int percent) {
        String name = player.m_36316_().getName();
        // The target is percent of the current energy, not of a maximum, and there is no fallback:
        // without a usable energy value nothing changes.
        BigDecimal target = scaled(call(NUMERIC, "getEnergy", new Class<?>[]{String.class}, name), percent);
        if (target != null) {
            call(NUMERIC, "setEnergy", new Class<?>[]{String.class, String.class}, name, target.toPlainString());
        }
    }

    /** True when at least one of the penalty multipliers was applied. */
    static boolean penalty(ServerPlayer player, int percent, int seconds) {
        // A non-positive percent or duration applies nothing and reports false without touching
        // the API.
        if (percent <= 0 || seconds <= 0) {
            return false;
        }
        String name = player.m_36316_().getName();
        // Moving the decimal point turns percent into a fraction: 25 becomes 0.25, so outgoing
        // damage is set to 0.75 and incoming to 1.25, both for the given seconds.
        BigDecimal p = BigDecimal.valueOf(percent).movePointLeft(2);
        Class<?>[] signature = {String.class, String.class, String.class, String.class, int.class};
        boolean out = Boolean.TRUE.equals(call(DAMAGE, "setMultiplierByName", signature,
                name, PENALTY_RULE, "outgoing", BigDecimal.ONE.subtract(p).toPlainString(), seconds));
        // The second call runs even if the first fails, so one multiplier can be in place without
        // the other; the result is true if either call returned TRUE.
        boolean in = Boolean.TRUE.equals(call(DAMAGE, "setMultiplierByName", signature,
                name, PENALTY_RULE, "incoming", BigDecimal.ONE.add(p).toPlainString(), seconds));
        return out || in;
    }

    static void clearPenalty(ServerPlayer player) {
        String name = player.m_36316_().getName();
        Class<?>[] signature = {String.class, String.class, String.class};
        // Both directions are always requested and the results are ignored.
        call(DAMAGE, "removeMultiplierByName", signature, name, PENALTY_RULE, "outgoing");
        call(DAMAGE, "removeMultiplierByName", signature, name, PENALTY_RULE, "incoming");
    }

    private static BigDecimal scaled(Object raw, int percent) {
        // Only a non-blank String is accepted; null, other types, zero, negative or unparsable
        // values give null so that callers can fall back.
        if (!(raw instanceof String text) || text.isBlank()) {
            return null;
        }
        try {
            BigDecimal value = new BigDecimal(text);
            if (value.signum() <= 0) {
                return null;
            }
            // Computes value × percent / 100 to six decimals with half-up rounding, floors the
            // result at 1 and strips trailing zeros. Example: "250" at 40 gives 100.000000,
            // stripped to 1E+2, which toPlainString prints as 100; "1.5" at 10 gives 0.15, which
            // is raised to 1.
            return value.multiply(BigDecimal.valueOf(percent)).divide(BigDecimal.valueOf(100L), 6, RoundingMode.HALF_UP)
                    .max(BigDecimal.ONE).stripTrailingZeros();
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    /**
     * Keyed by owner, method name and parameter count, so a missing method is probed only once per
     * key; two signatures of equal length under the same name share one entry.
     */
    private static final Map<String, Optional<Method>> METHODS = new ConcurrentHashMap<>();

    private static Object call(String owner, String method, Class<?>[] signature, Object... args) {
        // LinkageError is caught as well, so a class that is present but fails to load is recorded
        // as absent.
        Method target = METHODS.computeIfAbsent(owner + '#' + method + '/' + signature.length, ignored -> {
            try {
                Method found = Class.forName(owner).getMethod(method, signature);
                return Optional.of(found);
            } catch (ReflectiveOperationException | LinkageError absent) {
                return Optional.<Method>empty();
            }
        }).orElse(null);
        if (target == null) {
            return null;
        }
        try {
            // The receiver is null, so only static methods work; any exception from the call,
            // including one wrapped by invoke, becomes null, which callers treat the same as a
            // missing API.
            return target.invoke(null, args);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }
}
