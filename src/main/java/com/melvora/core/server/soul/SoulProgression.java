/*
 * Holds a Soul's invested attribute points, attribute multipliers, role, learned ability ids and
 * abilities equipped by slot, as an immutable value. Every change method builds a new instance
 * through the canonical constructor, so each result is copied and checked against all bounds
 * again. `initial` derives a starting role and ability from a legacy function string, and its
 * second overload can then apply base multipliers. `effective` combines the invested points, a
 * caller's hard cap and the multiplier.
 */
package com.melvora.core.server.soul;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Immutable, bounded Soul development state. */
public record SoulProgression(int version, Map<Attribute, Integer> attributes,
        Map<Attribute, Double> multipliers, Role role, Set<String> learned, Map<Integer, String> equipped) {
    public enum Attribute { STRENGTH, STRIKE_POWER, RESISTANCE, VITALITY, KI_POWER, ENERGY }
    public enum Role { COMBAT, SUPPORT, COLLECTION }

    public SoulProgression {
        if (version != 1 || role == null) throw new IllegalArgumentException("soul_progression_version");
        // `Map.copyOf` and `Set.copyOf` make unmodifiable copies and throw NullPointerException on
        // null keys, values or elements.
        attributes = Map.copyOf(attributes); multipliers = Map.copyOf(multipliers); learned = Set.copyOf(learned); equipped = Map.copyOf(equipped);
        // A local copy is needed because `learned` was reassigned above, so the lambda cannot
        // capture it directly.
        Set<String> known = learned;
        // Points must be 0 to 1,000,000 and multipliers finite 0 to 1000. At most 128 learned ids
        // may match the lowercase pattern. Slots 0 to 15 may hold only learned abilities, and no
        // ability may sit in two slots.
        if (attributes.values().stream().anyMatch(value -> value < 0 || value > 1_000_000)
                || multipliers.values().stream().anyMatch(value -> !Double.isFinite(value) || value < 0 || value > 1000)
                || learned.size() > 128 || learned.stream().anyMatch(id -> !id.matches("[a-z0-9_.:-]{1,96}"))
                || equipped.entrySet().stream().anyMatch(entry -> entry.getKey() < 0 || entry.getKey() >= 16 || !known.contains(entry.getValue()))
                || new HashSet<>(equipped.values()).size() != equipped.size()) throw new IllegalArgumentException("soul_progression_bounds");
    }

    public static SoulProgression initial(String legacyFunction) {
        // "production" gives COLLECTION, "heal" or "repair" gives SUPPORT, and any other non-null
        // value gives COMBAT.
        Role role = "production".equals(legacyFunction) ? Role.COLLECTION
                : Set.of("heal", "repair").contains(legacyFunction) ? Role.SUPPORT : Role.COMBAT;
        // "repair" gets the SUPPORT role but no ability; "production" and "heal" get their ability
        // both learned and equipped in slot 0.
        String ability = "production".equals(legacyFunction) ? "championscore:production"
                : "heal".equals(legacyFunction) ? "championscore:heal" : null;
        return new SoulProgression(1, Map.of(), Map.of(), role, ability == null ? Set.of() : Set.of(ability), ability == null ? Map.of() : Map.of(0, ability));
    }
    /** Legacy initial state with the given base multipliers applied. */
    public static SoulProgression initial(String legacyFunction, Map<String, Double> baseMultipliers) {
        SoulProgression result = initial(legacyFunction);
        // Keys must be exact Attribute constant names, since `valueOf` throws
        // IllegalArgumentException otherwise; each step is checked through `multiplier`.
        for (Map.Entry<String, Double> base : baseMultipliers.entrySet()) result = result.multiplier(Attribute.valueOf(base.getKey()), base.getValue());
        return result;
    }

    public int invested(Attribute attribute) { return attributes.getOrDefault(attribute, 0); }
    public double multiplier(Attribute attribute) { return multipliers.getOrDefault(attribute, 1.0); }
    /**
     * Example: 50 invested, hard cap 30 and multiplier 1.5 give 45.0; a negative cap counts as 0.
     */
    public double effective(Attribute attribute, int hardCap) { return Math.min(invested(attribute), Math.max(0, hardCap)) * multiplier(attribute); }
    public SoulProgression buy(Attribute attribute) { return buy(attribute, 1); }
    public SoulProgression buy(Attribute attribute, int amount) {
        if (amount < 1 || amount > 1000) throw new IllegalArgumentException("soul_batch");
        EnumMap<Attribute, Integer> next = new EnumMap<>(Attribute.class);
        // `addExact` guards int overflow, and a total above 1,000,000 is rejected by the
        // constructor.
        next.putAll(attributes); next.put(attribute, Math.addExact(invested(attribute), amount));
        return new SoulProgression(version, next, multipliers, role, learned, equipped);
    }
    public SoulProgression multiplier(Attribute attribute, double value) {
        EnumMap<Attribute, Double> next = new EnumMap<>(Attribute.class);
        next.putAll(multipliers);
        // Replaces any earlier value; an out-of-range value throws when the new record is built.
        next.put(attribute, value);
        return new SoulProgression(version, attributes, next, role, learned, equipped);
    }
    public SoulProgression role(Role value) { return new SoulProgression(version, attributes, multipliers, value, learned, equipped); }
    /**
     * Learning an id already present only copies the record; a 129th id or one that breaks the
     * pattern throws.
     */
    public SoulProgression learn(String ability) { HashSet<String> next = new HashSet<>(learned); next.add(ability); return new SoulProgression(version, attributes, multipliers, role, next, equipped); }
    public SoulProgression equip(int slot, String ability) {
        HashMap<Integer, String> next = new HashMap<>(equipped);
        // A null or blank ability clears the slot. Otherwise the ability must already be learned
        // and not be in another slot, or the constructor throws.
        if (ability == null || ability.isBlank()) next.remove(slot); else next.put(slot, ability);
        return new SoulProgression(version, attributes, multipliers, role, learned, next);
    }
}
