/*
 * Keeps one player's character roster: occupied slot indexes 0..15 mapped to Slot records, string
 * variables per slot, the active slot, a generation counter, an optional slot limit, timestamps
 * and an ordered set of provider ids. The mutators check slot indexes, keys and values and throw
 * on bad input. fromJson throws only when the root is not an object; bad entries are dropped or
 * clamped instead. After migrate, active(int) and fromJson, the active slot is always occupied,
 * and vacate refuses to remove it. toJson writes every field that fromJson reads back, plus a
 * version number that fromJson ignores.
 */
package com.melvora.core.server.character;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Estado do sistema de personagens de um jogador: quais slots estão ocupados,
 * com que identidade, qual está ativo, um contador de geração e um espaço de
 * variáveis string por slot. Serializa para e de JSON versionado.
 */
public final class CharacterRoster {
    /**
     * Written as "v" by toJson; fromJson does not check it.
     */
    public static final int VERSION = 1;
    /**
     * Slot indexes run 0..15, and this is also the upper bound of limitOverride.
     */
    public static final int MAX_SLOTS = 16;
    public static final int MAX_VARS = 512;
    public static final int MAX_KEY = 128;
    public static final int MAX_VALUE = 8192;
    public static final int MAX_NAME = 64;

    /** Identidade e carimbos de tempo de um slot ocupado. */
    public static final class Slot {
        /**
         * The setter cuts the name to MAX_NAME characters and turns null into "".
         */
        private String name = "";
        private long createdAt;
        private long lastPlayedAt;
        /**
         * Unlike name, the summary is not truncated; toJson omits it when it is empty.
         */
        private String summary = "";

        public String name() { return name; }
        /**
         * A 70-character name keeps only its first 64 characters.
         */
        public void name(String value) { this.name = value == null ? "" : bound(value, MAX_NAME); }
        public long createdAt() { return createdAt; }
        public void createdAt(long value) { this.createdAt = Math.max(0L, value); }
        public long lastPlayedAt() { return lastPlayedAt; }
        public void lastPlayedAt(long value) { this.lastPlayedAt = Math.max(0L, value); }
        public String summary() { return summary; }
        public void summary(String value) { this.summary = value == null ? "" : value; }

        /**
         * Every field is a String or a long, so copying the fields gives a copy that shares
         * nothing mutable with the original.
         */
        Slot copy() {
            Slot copy = new Slot();
            copy.name = this.name;
            copy.createdAt = this.createdAt;
            copy.lastPlayedAt = this.lastPlayedAt;
            copy.summary = this.summary;
            return copy;
        }
    }

    /**
     * Kept pointing at an occupied slot by migrate, active(int) and fromJson.
     */
    private int active;
    private long generation;
    /**
     * Null means no override; otherwise the value is within 1..16.
     */
    private Integer limitOverride;
    private long lastSwitchAt;
    private long lastCreateAt;
    private long migratedAt;
    /**
     * The TreeMap keeps slots sorted, so highestOccupied is lastKey and toJson writes slots in
     * ascending index order.
     */
    private final TreeMap<Integer, Slot> slots = new TreeMap<>();
    /**
     * A slot has an entry here only while it holds at least one variable: setVar drops a map that
     * becomes empty, and fromJson skips empty ones.
     */
    private final TreeMap<Integer, LinkedHashMap<String, String>> vars = new TreeMap<>();
    /**
     * Keeps insertion order and ignores duplicate ids.
     */
    private final LinkedHashSet<String> providers = new LinkedHashSet<>();

    /** Roster inicial: slot 0 ocupado e ativo, geração 1, sem limite extra. */
    public static CharacterRoster migrate(long now) {
        CharacterRoster roster = new CharacterRoster();
        roster.active = 0;
        roster.generation = 1L;
        roster.migratedAt = Math.max(0L, now);
        // occupy sets createdAt to now, clamped to zero or more, and lastPlayedAt is then set to
        // the same instant.
        Slot slot = roster.occupy(0, now);
        slot.lastPlayedAt(now);
        return roster;
    }

    public int active() { return this.active; }
    /**
     * Checks the range first, then creates a missing slot with createdAt 0 instead of failing; the
     * generation is not touched.
     */
    public void active(int slot) {
        checkSlot(slot);
        this.active = slot;
        if (!this.slots.containsKey(slot)) {
            occupy(slot, 0L);
        }
    }

    public long generation() { return this.generation; }
    public void generation(long value) { this.generation = Math.max(0L, value); }
    /** Avança a geração e devolve o novo valor. */
    public long bumpGeneration() { return ++this.generation; }

    public Integer limitOverride() { return this.limitOverride; }
    public void limitOverride(Integer value) {
        // Null clears the override; both bounds 1 and 16 are accepted.
        if (value != null && (value < 1 || value > MAX_SLOTS)) {
            throw new IllegalArgumentException("limite fora de 1..16");
        }
        this.limitOverride = value;
    }

    public long lastSwitchAt() { return this.lastSwitchAt; }
    public void lastSwitchAt(long value) { this.lastSwitchAt = Math.max(0L, value); }
    public long lastCreateAt() { return this.lastCreateAt; }
    public void lastCreateAt(long value) { this.lastCreateAt = Math.max(0L, value); }
    public long migratedAt() { return this.migratedAt; }

    public boolean occupied(int slot) { return this.slots.containsKey(slot); }
    public Slot slot(int slot) { return this.slots.get(slot); }

    /** Cria o slot se vazio; um já ocupado mantém sua identidade original. */
    public Slot occupy(int slot, long now) {
        checkSlot(slot);
        Slot existing = this.slots.get(slot);
        if (existing != null) {
            return existing;
        }
        Slot created = new Slot();
        created.createdAt(now);
        this.slots.put(slot, created);
        return created;
    }

    /** Esvazia um slot e apaga todas as suas variáveis. Nunca o slot ativo. */
    public boolean vacate(int slot) {
        // The check comes before any removal, so the active slot and its variables stay intact. An
        // index outside 0..15 is not checked here and simply returns false.
        if (slot == this.active) {
            throw new IllegalStateException("o slot ativo não pode ser esvaziado");
        }
        // The non-short-circuit |= removes the variables even when the slot itself was not
        // occupied; the result is true if either entry existed.
        boolean removed = this.slots.remove(slot) != null;
        removed |= this.vars.remove(slot) != null;
        return removed;
    }

    /**
     * Returns a copy, so changes to the returned set do not reach the roster.
     */
    public Set<Integer> occupiedSlots() { return new TreeSet<>(this.slots.keySet()); }
    public int count() { return this.slots.size(); }
    public int highestOccupied() { return this.slots.isEmpty() ? -1 : this.slots.lastKey(); }

    public String var(int slot, String key) {
        Map<String, String> values = this.vars.get(slot);
        // A null key or a slot with no variables yields "", the same as an empty value, which
        // matches setVar treating an empty value as a delete.
        String value = values == null || key == null ? null : values.get(key);
        return value == null ? "" : value;
    }

    public Map<String, String> vars(int slot) {
        Map<String, String> values = this.vars.get(slot);
        return values == null ? new LinkedHashMap<>() : new LinkedHashMap<>(values);
    }

    /**
     * Grava uma variável (valor vazio a remove). Chave com controle ou acima de
     * 128 caracteres, valor acima de 8192 e a variável #513 distinta são
     * recusados. Devolve se a variável mudou de fato.
     */
    public boolean setVar(int slot, String key, String value) {
        // Slot and key are checked before the value, so an invalid key throws even for a removal.
        checkSlot(slot);
        checkKey(key);
        // A null or empty value means delete; the result is true only if the key existed.
        if (value == null || value.isEmpty()) {
            Map<String, String> values = this.vars.get(slot);
            if (values != null && values.remove(key) != null) {
                if (values.isEmpty()) this.vars.remove(slot);
                return true;
            }
            return false;
        }
        if (value.length() > MAX_VALUE) {
            throw new IllegalArgumentException("valor passa de 8192 caracteres");
        }
        LinkedHashMap<String, String> values = this.vars.computeIfAbsent(slot, ignored -> new LinkedHashMap<>());
        // The limit counts distinct keys: with 512 stored, overwriting an existing key works, but
        // a new key throws.
        if (!values.containsKey(key) && values.size() >= MAX_VARS) {
            if (values.isEmpty()) this.vars.remove(slot);
            throw new IllegalStateException("o slot já tem 512 variáveis");
        }
        // put returns the previous value. A new key gives null, which is not equal, so the result
        // is true; storing the same value again returns false.
        return !value.equals(values.put(key, value));
    }

    public boolean clearVars(int slot) {
        // Does not check the slot range; an unknown index just returns false.
        return this.vars.remove(slot) != null;
    }

    /** Chave válida: não vazia, até 128 caracteres, sem caracteres de controle. */
    public static boolean validKey(String key) {
        if (key == null || key.isEmpty() || key.length() > MAX_KEY) {
            return false;
        }
        for (int i = 0; i < key.length(); i++) {
            // isISOControl rejects U+0000–U+001F and U+007F–U+009F. The length limit counts UTF-16
            // units.
            if (Character.isISOControl(key.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static void checkKey(String key) {
        if (!validKey(key)) {
            throw new IllegalArgumentException("chave inválida: use 1 a 128 caracteres sem controle");
        }
    }

    public Set<String> providers() { return new LinkedHashSet<>(this.providers); }

    /** Registra fontes conhecidas; ids inválidos são ignorados. */
    public boolean addProviders(Collection<String> ids) {
        boolean changed = false;
        for (String id : ids) {
            // Null ids and ids that do not match CharacterProviders.ID are skipped. The result is
            // true if at least one new id was added.
            if (id != null && CharacterProviders.ID.matcher(id).matches()) {
                changed |= this.providers.add(id);
            }
        }
        return changed;
    }

    public CharacterRoster copy() {
        CharacterRoster copy = new CharacterRoster();
        copy.active = this.active;
        copy.generation = this.generation;
        copy.limitOverride = this.limitOverride;
        copy.lastSwitchAt = this.lastSwitchAt;
        copy.lastCreateAt = this.lastCreateAt;
        copy.migratedAt = this.migratedAt;
        // Slots are copied with Slot.copy and variable maps are rebuilt, so the copy shares no
        // mutable state with this roster.
        this.slots.forEach((index, slot) -> copy.slots.put(index, slot.copy()));
        this.vars.forEach((index, values) -> copy.vars.put(index, new LinkedHashMap<>(values)));
        copy.providers.addAll(this.providers);
        return copy;
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("v", VERSION);
        root.addProperty("active", this.active);
        root.addProperty("generation", this.generation);
        // A missing override reads back in fromJson as -1, which becomes null.
        if (this.limitOverride != null) {
            root.addProperty("limitOverride", this.limitOverride);
        }
        root.addProperty("lastSwitchAt", this.lastSwitchAt);
        root.addProperty("lastCreateAt", this.lastCreateAt);
        root.addProperty("migratedAt", this.migratedAt);
        JsonObject slotsJson = new JsonObject();
        this.slots.forEach((index, slot) -> {
            JsonObject s = new JsonObject();
            s.addProperty("name", slot.name);
            s.addProperty("createdAt", slot.createdAt);
            s.addProperty("lastPlayedAt", slot.lastPlayedAt);
            if (!slot.summary.isEmpty()) {
                s.addProperty("summary", slot.summary);
            }
            // Index keys are decimal strings; index() parses them back on load.
            slotsJson.add(Integer.toString(index), s);
        });
        root.add("slots", slotsJson);
        JsonObject varsJson = new JsonObject();
        this.vars.forEach((index, values) -> {
            // Defensive skip; maps are not normally left empty.
            if (values.isEmpty()) return;
            JsonObject v = new JsonObject();
            values.forEach(v::addProperty);
            varsJson.add(Integer.toString(index), v);
        });
        root.add("vars", varsJson);
        JsonArray providersJson = new JsonArray();
        this.providers.forEach(providersJson::add);
        root.add("providers", providersJson);
        return root;
    }

    public static CharacterRoster fromJson(JsonElement element) {
        if (!(element instanceof JsonObject root)) {
            throw new IllegalArgumentException("o roster não é um objeto JSON");
        }
        CharacterRoster roster = new CharacterRoster();
        // A missing or non-numeric field falls back to the default before clamping.
        roster.generation = Math.max(0L, longOf(root, "generation", 0L));
        long override = longOf(root, "limitOverride", -1L);
        // The range check comes before the int cast, so 0 or 20 becomes null and 5 stays 5.
        roster.limitOverride = override < 1L || override > MAX_SLOTS ? null : (int) override;
        roster.lastSwitchAt = Math.max(0L, longOf(root, "lastSwitchAt", 0L));
        roster.lastCreateAt = Math.max(0L, longOf(root, "lastCreateAt", 0L));
        roster.migratedAt = Math.max(0L, longOf(root, "migratedAt", 0L));
        if (root.get("slots") instanceof JsonObject slotsJson) {
            for (Map.Entry<String, JsonElement> entry : slotsJson.entrySet()) {
                // Keys such as "16", "-1" or "abc" are skipped. Keys like "01" parse to 1, so a
                // later entry can replace an earlier one for the same index.
                int index = index(entry.getKey());
                if (index < 0 || !(entry.getValue() instanceof JsonObject s)) continue;
                Slot slot = new Slot();
                // The setter truncates the name to 64 characters.
                slot.name(textOf(s, "name"));
                slot.createdAt(longOf(s, "createdAt", 0L));
                slot.lastPlayedAt(longOf(s, "lastPlayedAt", 0L));
                slot.summary(textOf(s, "summary"));
                roster.slots.put(index, slot);
            }
        }
        if (root.get("vars") instanceof JsonObject varsJson) {
            for (Map.Entry<String, JsonElement> entry : varsJson.entrySet()) {
                int index = index(entry.getKey());
                if (index < 0 || !(entry.getValue() instanceof JsonObject v)) continue;
                LinkedHashMap<String, String> values = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> pair : v.entrySet()) {
                    // Entries beyond the first 512 kept, and entries with invalid keys, are
                    // dropped silently in document order.
                    if (values.size() >= MAX_VARS || !validKey(pair.getKey())) continue;
                    // Only non-empty strings of at most 8192 characters are kept; numbers,
                    // booleans and objects are dropped.
                    if (pair.getValue() instanceof JsonPrimitive p && p.isString()
                            && !p.getAsString().isEmpty() && p.getAsString().length() <= MAX_VALUE) {
                        values.put(pair.getKey(), p.getAsString());
                    }
                }
                if (!values.isEmpty()) {
                    roster.vars.put(index, values);
                }
            }
        }
        if (root.get("providers") instanceof JsonArray providersJson) {
            for (JsonElement id : providersJson) {
                if (id instanceof JsonPrimitive p && p.isString()
                        && CharacterProviders.ID.matcher(p.getAsString()).matches()) {
                    roster.providers.add(p.getAsString());
                }
            }
        }
        // The field is read as a long and cast to int, so 4294967297 becomes 1; any value outside
        // 0..15 then falls back to 0.
        int active = (int) longOf(root, "active", 0L);
        roster.active = active < 0 || active >= MAX_SLOTS ? 0 : active;
        // This runs after the slots are loaded, so an existing active slot is kept; a missing one
        // is created with createdAt 0.
        if (!roster.slots.containsKey(roster.active)) {
            roster.occupy(roster.active, 0L);
        }
        return roster;
    }

    static void checkSlot(int slot) {
        if (slot < 0 || slot >= MAX_SLOTS) {
            throw new IllegalArgumentException("slot fora de 0..15: " + slot);
        }
    }

    /**
     * Returns -1 as a sentinel both for text that is not a number and for indexes outside 0..15.
     */
    private static int index(String key) {
        try {
            int index = Integer.parseInt(key);
            return index >= 0 && index < MAX_SLOTS ? index : -1;
        } catch (NumberFormatException notANumber) {
            return -1;
        }
    }

    private static long longOf(JsonObject object, String key, long fallback) {
        // Returns the fallback when the field is missing, not a primitive, or not a number.
        return object.get(key) instanceof JsonPrimitive p && p.isNumber() ? p.getAsLong() : fallback;
    }

    private static String textOf(JsonObject object, String key) {
        return object.get(key) instanceof JsonPrimitive p && p.isString() ? p.getAsString() : "";
    }

    private static String bound(String value, int max) {
        return value.length() > max ? value.substring(0, max) : value;
    }
}
