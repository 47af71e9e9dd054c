/*
 * Builds the text values for one server player's pause menu placeholders: player name, level,
 * battle power, clan name and clan tag. Level, battle power and a has-character check come from an
 * optional numeric API reached by reflection, and a separate optional formatter compacts the power
 * text. The method handles are looked up once and cached in static fields until reset clears them,
 * so the next builtins call searches again. A missing class or method, or a failing call, yields
 * an empty string rather than an error.
 */
package com.melvora.core.server.pause;

import com.melvora.core.api.ChampionsClanApi;
import com.melvora.core.api.model.ClanSnapshot;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

final class PauseMenuPlaceholders {

    private static final String NUMERIC = "com.dragonminez.champions.api.numeric.ChampionsNumericApi";

    private static final String FORMAT = "com.dragonminez.champions.api.numeric.ChampionsNumberFormatApi";

    private static boolean searched;

    private static Method level;

    private static Method battlePower;

    private static Method created;

    private static Method compact;

    private PauseMenuPlaceholders() {
    }

    static Map<String, String> builtins(final ServerPlayer player) {
        Map<String, String> values = new HashMap<>();
        values.put("player", player.m_36316_().getName());

        lookup();
        String id = player.m_20148_().toString();
        // If the has-character method was not found, the player counts as having a character;
        // otherwise only a Boolean TRUE result counts, so a null or failed call hides both level
        // and power.
        boolean character = created == null || Boolean.TRUE.equals(call(created, id));

        Object rawLevel = character && level != null ? call(level, id) : null;
        // Only an Integer of at least 1 is shown; zero, negatives, other types or null become an
        // empty string.
        values.put("level", rawLevel instanceof Integer value && value >= 1
                ? Integer.toString(value) : "");

        Object rawPower = character && battlePower != null ? call(battlePower, id) : null;
        values.put("bp", power(rawPower instanceof String text ? text : ""));

        String clan = "";
        String tag = "";
        // Clan lookup failures are swallowed, so a clan error leaves both clan fields empty
        // instead of breaking the whole map.
        try {
            ClanSnapshot snapshot = ChampionsClanApi.infoByPlayer(player.m_20148_());
            if (snapshot != null) {
                clan = snapshot.name() == null ? "" : snapshot.name();
                tag = snapshot.tag() == null ? "" : snapshot.tag();
            }
        } catch (RuntimeException ignored) {
        }
        values.put("clan", clan);
        values.put("clan_tag", tag);
        return values;
    }

    private static String power(final String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        // For example, a raw "1234567" is passed to numFormat, and a non-blank String result
        // replaces it; otherwise the raw text is kept if it is short enough.
        Object formatted = compact == null ? null : call(compact, raw);
        if (formatted instanceof String text && !text.isBlank()) {
            return text;
        }
        // Unformatted values that are too long are dropped instead of shown raw
        return raw.length() <= 24 ? raw : "";
    }

    // Resolves the optional numeric API once; missing classes or methods leave the handles null
    private static void lookup() {
        if (searched) {
            return;
        }
        // This flag is set before the lookups, so a failed search is not retried on every call;
        // only reset clears it.
        searched = true;
        try {
            Class<?> numeric = Class.forName(NUMERIC);
            level = optional(numeric, "getLevel");
            battlePower = optional(numeric, "getBattlePower");
            created = optional(numeric, "hasCreatedCharacter");
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        try {
            compact = Class.forName(FORMAT).getMethod("numFormat", Object.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            compact = null;
        }
    }

    private static Method optional(final Class<?> type, final String name) {
        try {
            return type.getMethod(name, String.class);
        } catch (NoSuchMethodException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * The method is invoked as a static method with a null receiver, and any exception, including
     * one thrown by the target itself, becomes null, which callers treat as absent.
     */
    private static Object call(final Method method, final Object argument) {
        try {
            return method.invoke(null, argument);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    static void reset() {
        searched = false;
        level = null;
        battlePower = null;
        created = null;
        compact = null;
    }
}
