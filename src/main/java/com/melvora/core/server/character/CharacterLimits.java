/*
 * Holds the character-slot settings as an immutable record, built either from JSON file text or as
 * an error message. parse reads each key through the bool, integer and hooks helpers. These fall
 * back to DEFAULTS when a key is missing or null and otherwise throw IllegalArgumentException,
 * which parse catches and returns as Parsed.error. maxSlots is read before defaultSlots and the
 * rank values because both are bounded by it. resolve, unlockHint, maxRankSlots and visibleSlots
 * derive slot counts from the rank map, and toJson writes the same keys parse reads.
 */
package com.melvora.core.server.character;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

// Parsed, validated copy of personagens.json. Parsing does not touch the live limits and
// every rejection says why.
public record CharacterLimits(boolean enabled,
                              int defaultSlots,
                              int maxSlots,
                              Map<String, Integer> rankSlots,
                              int switchCooldownSeconds,
                              boolean allowDelete,
                              int deleteConfirmSeconds,
                              int newCharacterCooldownMinutes,
                              boolean recoverInterruptedSwitch,
                              List<String> requiredHooks) {

    /**
     * The only hook listed in DEFAULTS.requiredHooks.
     */
    public static final String SKRIPT_HOOK = "skript_personagens";
    /**
     * Fallback for each key that parse finds missing or null: 1 default slot, a ceiling of 8, a 60
     * s switch cooldown, deletion allowed with a 3 s confirm, and a 10 min creation cooldown.
     */
    public static final CharacterLimits DEFAULTS =
            new CharacterLimits(true, 1, 8, defaultRanks(), 60, true, 3, 10, true, List.of(SKRIPT_HOOK));

    // Exactly one of limits/error is non-null.
    public record Parsed(CharacterLimits limits, String error) {
    }

    public CharacterLimits {
        // Copies both collections into unmodifiable ones and maps null to empty, so a caller's
        // mutable map or list is never exposed. The LinkedHashMap copy keeps insertion order,
        // which unlockHint's tie-breaking and toJson's output depend on.
        rankSlots = rankSlots == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(rankSlots));
        requiredHooks = requiredHooks == null ? List.of() : List.copyOf(requiredHooks);
    }

    /**
     * Returns a new mutable map on each call; parse copies it through the record constructor.
     */
    public static Map<String, Integer> defaultRanks() {
        Map<String, Integer> ranks = new LinkedHashMap<>();
        ranks.put("championscore.rank.fighter", 2);
        ranks.put("championscore.rank.patroller", 2);
        ranks.put("championscore.rank.kingkai", 3);
        ranks.put("championscore.rank.supremekai", 3);
        ranks.put("championscore.rank.destroyer", 4);
        ranks.put("championscore.rank.angel", 5);
        return ranks;
    }

    // The slot count a player owns right now: an explicit per-player override wins;
    // otherwise the best rank permission the player has raises the limit from defaultSlots;
    // the result is clamped to [1, maxSlots].
    public int resolve(Predicate<String> hasPermission, Integer override) {
        // For example, with defaultSlots 1 and maxSlots 8, a player holding fighter and destroyer
        // goes 1, then 2, then 4. An override of 12 is clamped to 8, and an override of 0 becomes
        // 1.
        int limit;
        if (override != null) {
            limit = override;
        } else {
            limit = defaultSlots;
            for (Map.Entry<String, Integer> rank : rankSlots.entrySet()) {
                // The value comparison comes first, so the permission test runs only for ranks
                // that would raise the limit. A null predicate means no rank applies.
                if (rank.getValue() > limit && hasPermission != null && hasPermission.test(rank.getKey())) {
                    limit = rank.getValue();
                }
            }
        }
        return Math.max(1, Math.min(maxSlots, limit));
    }

    // Names the cheapest rank that would unlock the given slot (empty when no configured rank can).
    public String unlockHint(int slot) {
        // slot is zero-based, so unlocking it needs a rank worth more than slot. With the default
        // ranks, slot 2 matches kingkai (3), supremekai (3) and destroyer (4). The strict
        // less-than keeps the first of equal ranks, so kingkai is returned.
        String best = "";
        int bestSlots = Integer.MAX_VALUE;
        for (Map.Entry<String, Integer> rank : rankSlots.entrySet()) {
            int slots = Math.min(maxSlots, rank.getValue());
            if (slots > slot && slots < bestSlots) {
                bestSlots = slots;
                best = rank.getKey();
            }
        }
        return best;
    }

    // The highest slot count any configured rank unlocks (at least defaultSlots), clamped to maxSlots.
    public int maxRankSlots() {
        // With the default ranks and maxSlots 8, the result is 5; if maxSlots were 4, it would be
        // 4.
        int max = defaultSlots;
        for (int slots : rankSlots.values()) {
            max = Math.max(max, slots);
        }
        return Math.min(maxSlots, max);
    }

    // How many cards the screen lays out: enough for the player's limit, every rank-reachable
    // slot and the highest occupied slot - capped at maxSlots unless an occupied slot lies
    // beyond it, and never fewer than one.
    public int visibleSlots(int limit, int highestOccupied) {
        // The player's limit, the best rank count and the occupied range each count toward the
        // layout. Example: limit 2, rank max 5 and highestOccupied 6 give 7; the cap max(8, 7) = 8
        // leaves 7.
        int visible = Math.max(Math.max(limit, maxRankSlots()), highestOccupied + 1);
        // Raising the cap to highestOccupied + 1 keeps a character visible after maxSlots is
        // lowered. For example, maxSlots 4 with slot 6 occupied still shows 7 cards.
        return Math.max(1, Math.min(Math.max(maxSlots, highestOccupied + 1), visible));
    }

    public long switchCooldownMillis() {
        return switchCooldownSeconds * 1_000L;
    }

    /**
     * The L suffix makes the product long; the parse ceiling of 10,080 minutes gives 604,800,000
     * ms.
     */
    public long createCooldownMillis() {
        return newCharacterCooldownMinutes * 60_000L;
    }

    // Validation never throws (returns a message): wrong types and out-of-range numbers
    // are refused instead of silently clamped.
    public static Parsed parse(String text) {
        if (text == null || text.isBlank()) {
            return new Parsed(null, "arquivo vazio");
        }
        // A leading byte-order mark is removed before parsing, so files saved with one still load.
        String json = text.charAt(0) == '\uFEFF' ? text.substring(1) : text;
        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (RuntimeException invalid) {
            // Uses the wrapped cause's message when the parser supplies one, otherwise the
            // exception's own message.
            Throwable cause = invalid.getCause() != null ? invalid.getCause() : invalid;
            return new Parsed(null, "JSON inválido: " + cause.getMessage());
        }
        // Arrays, primitives and null at the top level are all refused.
        if (!(root instanceof JsonObject o)) {
            return new Parsed(null, "o arquivo precisa ser um objeto JSON");
        }
        try {
            boolean enabled = bool(o, "enabled", DEFAULTS.enabled());
            // maxSlots must be read first, since defaultSlots and every rank value are bounded by
            // it.
            int maxSlots = integer(o, "maxSlots", DEFAULTS.maxSlots(), 1, CharacterRoster.MAX_SLOTS);
            int defaultSlots = integer(o, "defaultSlots", DEFAULTS.defaultSlots(), 1, maxSlots);
            Map<String, Integer> ranks = new LinkedHashMap<>();
            JsonElement rankJson = o.get("rankSlots");
            // A missing or null rankSlots restores the default ranks, while an empty object yields
            // no ranks at all.
            if (rankJson == null || rankJson.isJsonNull()) {
                ranks.putAll(DEFAULTS.rankSlots());
            } else if (rankJson instanceof JsonObject rankObject) {
                for (Map.Entry<String, JsonElement> rank : rankObject.entrySet()) {
                    // Keys are trimmed, so two keys that differ only in surrounding spaces
                    // collapse into one and the later value wins.
                    String node = rank.getKey().trim();
                    if (node.isEmpty() || node.startsWith("_")) {
                        continue; // empty and comment-style keys are ignored
                    }
                    if (rank.getValue() instanceof JsonPrimitive p && p.isNumber()) {
                        int slots = p.getAsInt();
                        if (slots < 1 || slots > maxSlots) {
                            throw new IllegalArgumentException(
                                    "rankSlots." + node + " precisa ficar entre 1 e maxSlots (" + maxSlots + ")");
                        }
                        ranks.put(node, slots);
                    } else {
                        throw new IllegalArgumentException("rankSlots." + node + " precisa ser um número");
                    }
                }
            } else {
                throw new IllegalArgumentException("rankSlots precisa ser um objeto {\"permissão\": slots}");
            }
            // Ranges: the switch cooldown is 0..86,400 seconds, the delete confirm 0..30 seconds
            // and the creation cooldown 0..10,080 minutes.
            int cooldown = integer(o, "switchCooldownSeconds", DEFAULTS.switchCooldownSeconds(), 0, 86_400);
            boolean allowDelete = bool(o, "allowDelete", DEFAULTS.allowDelete());
            int confirm = integer(o, "deleteConfirmSeconds", DEFAULTS.deleteConfirmSeconds(), 0, 30);
            int create = integer(o, "newCharacterCooldownMinutes", DEFAULTS.newCharacterCooldownMinutes(), 0, 10_080);
            boolean recover = bool(o, "recoverInterruptedSwitch", DEFAULTS.recoverInterruptedSwitch());
            List<String> hooks = hooks(o, "requiredHooks", DEFAULTS.requiredHooks());
            return new Parsed(new CharacterLimits(enabled, defaultSlots, maxSlots, ranks,
                    cooldown, allowDelete, confirm, create, recover, hooks), null);
        } catch (IllegalArgumentException invalid) {
            return new Parsed(null, invalid.getMessage());
        }
    }

    /**
     * Writes the record components in declaration order; ranks and hooks follow their stored
     * order.
     */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("enabled", enabled);
        o.addProperty("defaultSlots", defaultSlots);
        o.addProperty("maxSlots", maxSlots);
        JsonObject ranks = new JsonObject();
        rankSlots.forEach(ranks::addProperty);
        o.add("rankSlots", ranks);
        o.addProperty("switchCooldownSeconds", switchCooldownSeconds);
        o.addProperty("allowDelete", allowDelete);
        o.addProperty("deleteConfirmSeconds", deleteConfirmSeconds);
        o.addProperty("newCharacterCooldownMinutes", newCharacterCooldownMinutes);
        o.addProperty("recoverInterruptedSwitch", recoverInterruptedSwitch);
        JsonArray hooks = new JsonArray();
        requiredHooks.forEach(hooks::add);
        o.add("requiredHooks", hooks);
        return o;
    }

    public String toPrettyJson() {
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(toJson());
    }

    private static boolean bool(JsonObject o, String key, boolean fallback) {
        JsonElement value = o.get(key);
        if (value == null || value.isJsonNull()) {
            return fallback;
        }
        // Only a real JSON boolean is accepted; the string "true" or a number is refused.
        if (value instanceof JsonPrimitive p && p.isBoolean()) {
            return p.getAsBoolean();
        }
        throw new IllegalArgumentException(key + " precisa ser true ou false");
    }

    /**
     * Entries are trimmed and must be 1 to 64 letters, digits, _, . or -. Duplicates after
     * trimming keep their first position, and an empty array gives an empty list rather than the
     * defaults.
     */
    private static List<String> hooks(JsonObject o, String key, List<String> fallback) {
        JsonElement value = o.get(key);
        if (value == null || value.isJsonNull()) {
            return fallback;
        }
        if (!(value instanceof JsonArray array)) {
            throw new IllegalArgumentException(key + " precisa ser uma lista de chaves");
        }
        List<String> out = new ArrayList<>();
        for (JsonElement item : array) {
            if (item instanceof JsonPrimitive p && p.isString()
                    && p.getAsString().trim().matches("[a-zA-Z0-9_.-]{1,64}")) {
                String hook = p.getAsString().trim();
                if (!out.contains(hook)) {
                    out.add(hook);
                }
                continue;
            }
            throw new IllegalArgumentException(key + " aceita só chaves de 1 a 64 letras, números, _ . -");
        }
        return out;
    }

    private static int integer(JsonObject o, String key, int fallback, int min, int max) {
        JsonElement value = o.get(key);
        if (value == null || value.isJsonNull()) {
            return fallback;
        }
        // Numbers are read as double so that 3.0 passes as 3, while 3.5 or anything outside [min,
        // max] is refused. For deleteConfirmSeconds, 30 passes and 31 fails. A numeric string such
        // as "5" is not a number primitive and is refused.
        if (value instanceof JsonPrimitive p && p.isNumber()) {
            double raw = p.getAsDouble();
            if (raw != Math.floor(raw) || raw < min || raw > max) {
                throw new IllegalArgumentException(key + " precisa ser um inteiro entre " + min + " e " + max);
            }
            return (int) raw;
        }
        throw new IllegalArgumentException(key + " precisa ser um número");
    }
}
