/*
 * Validated, immutable definition of a soul: identity, rarity and level cap, an optional JSON NPC
 * profile, a function set, evolution cost, a periodic interval with heal, repair and production
 * amounts, an icon, attribute multipliers and care defaults. The canonical constructor fills
 * defaults for null optional fields, copies the collections, and throws IllegalArgumentException
 * with a short code naming the failed group of checks. The shorter constructors and withIcon all
 * route through it, so every instance passes the same checks.
 */
package com.melvora.core.api.model;

import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record SoulDefinition(
    String id,
    String name,
    int rarity,
    int maxLevel,
    String npcProfile,
    Set<String> functions,
    String evolutionResource,
    long evolutionCost,
    int intervalTicks,
    double healAmount,
    long repairAmount,
    String productionItem,
    int productionCount,
    String iconItem,
    Map<String, Double> baseMultipliers,
    SoulDefinition.CareDefaults careDefaults
) {
    /**
     * Null care defaults become 0.1% regeneration with a 10 second delay. Multipliers become an
     * immutable copy whose keys must be one of the six attributes, with finite values from 0 to
     * 1000.
     */
    public SoulDefinition {
        careDefaults = careDefaults == null ? new CareDefaults(0.1D, 10) : careDefaults;
        // Map.copyOf throws NullPointerException on a null key or value before the range check
        // runs.
        baseMultipliers = baseMultipliers == null ? Map.of() : Map.copyOf(baseMultipliers);
        Set<String> attributes = Set.of(
            "STRENGTH",
            "STRIKE_POWER",
            "RESISTANCE",
            "VITALITY",
            "KI_POWER",
            "ENERGY");
        if (baseMultipliers.entrySet().stream().anyMatch(e -> !attributes.contains(e.getKey())
            || !Double.isFinite(e.getValue()) || e.getValue() < 0.0D || e.getValue() > 1_000.0D)) {
            throw new IllegalArgumentException("soul_base_multipliers");
        }
        // A null icon becomes an empty string, which is allowed; a non-empty icon must be at most
        // 128 characters and give a non-null ResourceLocation.m_135820_ result.
        iconItem = iconItem == null ? "" : iconItem;
        if (iconItem.length() > 128 || !iconItem.isEmpty() && ResourceLocation.m_135820_(iconItem) == null) {
            throw new IllegalArgumentException("soul_icon");
        }
        // Besides ranges such as rarity 0 to 6, maxLevel 1 to 1,000 and intervalTicks 20 to
        // 72,000, this rejects a null npcProfile, which the JSON check below relies on.
        if (id == null || ResourceLocation.m_135820_(id) == null || id.length() > 96
            || name == null || name.isBlank() || name.length() > 64
            || rarity < 0 || rarity > 6 || maxLevel < 1 || maxLevel > 1_000
            || npcProfile == null || npcProfile.length() > 4_096
            || evolutionCost < 0 || intervalTicks < 20 || intervalTicks > 72_000
            || !Double.isFinite(healAmount) || healAmount < 0.0D || healAmount > 1_000_000.0D
            || repairAmount < 0 || productionCount < 0 || productionCount > 64) {
            throw new IllegalArgumentException("soul_definition_bounds");
        }
        // A null set or a null element makes Set.copyOf throw NullPointerException here rather
        // than the soul_functions code.
        functions = Set.copyOf(functions);
        // A blank profile skips parsing; anything else must be a JSON object, and malformed text
        // makes Gson throw its own parse exception.
        if (!npcProfile.isBlank() && !JsonParser.parseString(npcProfile).isJsonObject()) {
            throw new IllegalArgumentException("soul_profile_json");
        }
        // Allows 1 to 16 functions, each 1 to 64 characters of lowercase letters, digits,
        // underscore, dot, colon or hyphen.
        if (functions.isEmpty() || functions.size() > 16
            || functions.stream().anyMatch(f -> f == null || !f.matches("[a-z0-9_.:-]{1,64}"))) {
            throw new IllegalArgumentException("soul_functions");
        }
        evolutionResource = evolutionResource == null ? "" : evolutionResource;
        productionItem = productionItem == null ? "" : productionItem;
        // Because && binds before ||, a positive evolutionCost needs a non-blank resource and a
        // positive productionCount needs a non-empty item; a non-empty item must also give a
        // non-null m_135820_ result.
        if (evolutionResource.length() > 96 || evolutionCost > 0 && evolutionResource.isBlank()
            || !productionItem.isEmpty() && ResourceLocation.m_135820_(productionItem) == null
            || productionCount > 0 && productionItem.isEmpty()) {
            throw new IllegalArgumentException("soul_resources");
        }
    }

    /**
     * Omits care defaults, so the canonical constructor sets them to 0.1 and 10.
     */
    public SoulDefinition(String id, String name, int rarity, int maxLevel,
                          String npcProfile, Set<String> functions, String evolutionResource,
                          long evolutionCost, int intervalTicks, double healAmount,
                          long repairAmount, String productionItem, int productionCount,
                          String iconItem, Map<String, Double> baseMultipliers) {
        this(id, name, rarity, maxLevel, npcProfile, functions, evolutionResource,
            evolutionCost, intervalTicks, healAmount, repairAmount, productionItem,
            productionCount, iconItem, baseMultipliers, null);
    }

    /**
     * Also omits multipliers, passing an empty map.
     */
    public SoulDefinition(String id, String name, int rarity, int maxLevel,
                          String npcProfile, Set<String> functions, String evolutionResource,
                          long evolutionCost, int intervalTicks, double healAmount,
                          long repairAmount, String productionItem, int productionCount,
                          String iconItem) {
        this(id, name, rarity, maxLevel, npcProfile, functions, evolutionResource,
            evolutionCost, intervalTicks, healAmount, repairAmount, productionItem,
            productionCount, iconItem, Map.of());
    }

    /**
     * Also omits the icon, passing an empty string.
     */
    public SoulDefinition(String id, String name, int rarity, int maxLevel,
                          String npcProfile, Set<String> functions, String evolutionResource,
                          long evolutionCost, int intervalTicks, double healAmount,
                          long repairAmount, String productionItem, int productionCount) {
        this(id, name, rarity, maxLevel, npcProfile, functions, evolutionResource,
            evolutionCost, intervalTicks, healAmount, repairAmount, productionItem,
            productionCount, "");
    }

    /**
     * Rebuilds the definition with a new icon and reruns every check, so an invalid icon throws
     * soul_icon.
     */
    public SoulDefinition withIcon(String icon) {
        return new SoulDefinition(id, name, rarity, maxLevel, npcProfile, functions,
            evolutionResource, evolutionCost, intervalTicks, healAmount, repairAmount,
            productionItem, productionCount, icon, baseMultipliers, careDefaults);
    }

    /**
     * Regeneration percent must be finite and within 0 to 100, and the damage delay within 0 to
     * 3,600 seconds; any other value throws soul_care_defaults.
     */
    public record CareDefaults(double regenerationPercent, int damageDelaySeconds) {
        public CareDefaults {
            if (!Double.isFinite(regenerationPercent) || regenerationPercent < 0.0
                    || regenerationPercent > 100.0 || damageDelaySeconds < 0
                    || damageDelaySeconds > 3_600) {
                throw new IllegalArgumentException("soul_care_defaults");
            }
        }
    }
}
