/*
 * Holds the static registries that connect the dragon cycle to its add-ons, and routes each wish
 * grant through them. Grants pass eligible and then deliver. Both first run
 * validateWishParameters. Next comes the handler, chosen in a fixed order: a registered wish
 * provider for the effect, then the built-in boons for core effects, then a per-script provider,
 * then the installed Integration. Message templates resolve through three layers: persistent
 * overrides, registered overrides, then defaults read from the bundled lang files. The cycle
 * operations at the end forward to the server's DragonCycleService and must run on the server
 * thread.
 */
package com.melvora.core.api;

import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.dragon.DragonCycle;
import com.melvora.core.server.dragon.DragonCycleService;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ChampionsDragonApi {
    /**
     * deliver returns RETRY when no handler exists yet, and UNCERTAIN when the wish parameters are
     * invalid or a handler returns null.
     */
    public enum Delivery { APPLIED, RETRY, UNCERTAIN }
    /**
     * Fallback handler used by supportsEffect, eligibleChecked and deliver when no wish provider
     * matches; managed() reports whether one is installed.
     */
    public interface Integration {
        ItemStack sphere(String name, int stars);
        void radar(ServerPlayer player, String dimension, List<DragonCycle.Position> positions);
        void presentation(ServerPlayer player, String name, DragonCycle.Ritual ritual, long activationTick);
        String eligible(DragonCycle.Grant grant);
        Delivery grant(DragonCycle.Grant grant);
        default boolean supportsEffect(String effect) { return false; }
        default String formatAmount(String amount) { return amount; }
        default void delivered(DragonCycle.Grant grant) {}
    }
    public interface Rewards { Delivery credit(UUID player, UUID delivery, String source, String amount); }
    public interface WishProvider {
        String eligible(DragonCycle.Grant g);
        Delivery grant(DragonCycle.Grant g);
    }

    public interface ConditionProvider { String check(DragonCycle.Grant g); }

    /**
     * Keyed by effect id, with no size limit; an entry here takes precedence over both the core
     * effects and the per-script registry.
     */
    private static final Map<String, WishProvider> wishProviders = new ConcurrentHashMap<>();
    /**
     * Keyed by script id rather than effect, and capped at 128 entries by registerScriptWish.
     */
    private static final Map<String, WishProvider> scriptProviders = new ConcurrentHashMap<>();
    // name -> condition
    private static final Map<String, ConditionProvider> conditions = new ConcurrentHashMap<>();
    /**
     * Free translation table, returned only through translations(); message() never reads it.
     */
    private static final Map<String, Map<String, String>> texts = new ConcurrentHashMap<>();
    /**
     * Replacing an existing key is still allowed at the 512-key cap; only new keys are refused
     * there.
     */
    public static void registerText(String key, Map<String, String> values) { if (key == null || !key.matches("[a-z0-9_.:-]{1,96}") || values == null || values.size() > 8 || values.values().stream().anyMatch(v -> v == null || v.length() > 512)) throw new IllegalArgumentException("invalid_translation"); if (texts.size() >= 512 && !texts.containsKey(key)) throw new IllegalStateException("translation_limit"); texts.put(key, Map.copyOf(values)); }
    public static Map<String, Map<String, String>> translations() { return Map.copyOf(texts); }

    // -- message catalog: registered and persistent overrides on top of the
    // defaults loaded from the bundled lang files.
    private static final Map<String, Map<String, String>> messageTexts = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> persistentMessageTexts = new ConcurrentHashMap<>();
    /**
     * Built once during class initialisation, and clear() does not touch it, so the bundled
     * defaults outlive every reset.
     */
    private static final Map<String, Map<String, String>> defaultMessages = loadDefaultMessages();

    /**
     * Reads each bundled language file and keeps only keys under the championscore.dragon. prefix,
     * producing key to language to template. A missing file is skipped silently. A file that fails
     * while parsing is logged, and any entries added from it before the failure stay in the
     * result.
     */
    private static Map<String, Map<String, String>> loadDefaultMessages() {
        Map<String, Map<String, String>> out = new HashMap<>();
        for (String lang : List.of("pt_br", "en_us", "es_es", "fr_fr")) {
            try (var in = ChampionsDragonApi.class.getResourceAsStream("/assets/championscore/lang/" + lang + ".json")) {
                if (in == null) continue;
                try (var r = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) {
                    for (var e : com.google.gson.JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                        if (!e.getKey().startsWith("championscore.dragon.")) continue;
                        out.computeIfAbsent(e.getKey(), k -> new HashMap<>()).put(lang, e.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                org.slf4j.LoggerFactory.getLogger("ChampionsDragon").warn("Could not load default dragon messages for {}", lang, e);
            }
        }
        // Each inner map is copied as well, so no caller can modify the defaults through
        // messageTemplates.
        var immutable = new HashMap<String, Map<String, String>>();
        out.forEach((k, v) -> immutable.put(k, Map.copyOf(v)));
        return Map.copyOf(immutable);
    }

    private static void validateMessage(String key, Map<String, String> values) {
        // Language keys must look like en_us, lowercase with an underscore, because message()
        // lowercases the player's language and turns hyphens into underscores before lookup.
        if (key == null || !key.matches("championscore\\.dragon\\.[a-z0-9_.-]{1,64}") || values == null || values.isEmpty() || values.size() > 8 || values.entrySet().stream().anyMatch(e -> e.getKey() == null || !e.getKey().matches("[a-z]{2}_[a-z]{2}") || e.getValue() == null || e.getValue().length() > 512))
            throw new IllegalArgumentException("invalid_translation");
    }
    // each key maps language -> template with positional {0},{1}/%s placeholders
    public static void registerMessage(String key, Map<String, String> values) {
        validateMessage(key, values);
        // The cap of 128 counts only new keys; overwriting a key already present always succeeds.
        if (messageTexts.size() >= 128 && !messageTexts.containsKey(key)) throw new IllegalStateException("translation_limit");
        messageTexts.put(key, Map.copyOf(values));
    }
    /**
     * Removes only the registered layer; a persistent override or bundled default for the same key
     * still applies.
     */
    public static boolean unregisterMessage(String key) { return messageTexts.remove(key) != null; }
    public static void registerPersistentMessage(String key, Map<String, String> values) { validateMessage(key, values); if (persistentMessageTexts.size() >= 128 && !persistentMessageTexts.containsKey(key)) throw new IllegalStateException("translation_limit"); persistentMessageTexts.put(key, Map.copyOf(values)); }
    public static boolean unregisterPersistentMessage(String key) { return persistentMessageTexts.remove(key) != null; }
    public static void clearPersistentMessages() { persistentMessageTexts.clear(); }
    public static Map<String, Map<String, String>> persistentMessages() { return Map.copyOf(persistentMessageTexts); }
    /**
     * Merges the three layers in rising precedence (defaults, then registered, then persistent)
     * per language, matching the order template() checks. For example, if only a default en_us
     * exists and a persistent pt_br is added, both languages appear in the result.
     */
    public static Map<String, String> messageTemplates(String key) { var values = new HashMap<String, String>(defaultMessages.getOrDefault(key, Map.of())); values.putAll(messageTexts.getOrDefault(key, Map.of())); values.putAll(persistentMessageTexts.getOrDefault(key, Map.of())); return Map.copyOf(values); }
    /**
     * Checks one language across the layers, from persistent to registered to default, and returns
     * null when no layer has that language.
     */
    private static String template(String key, String language) {
        var persistent = persistentMessageTexts.getOrDefault(key, Map.of()).get(language);
        if (persistent != null) return persistent;
        var per = messageTexts.getOrDefault(key, Map.of()).get(language);
        if (per != null) return per;
        return defaultMessages.getOrDefault(key, Map.of()).get(language);
    }
    // resolve in the player's stored language (else the client language),
    // falling back to pt_br -> en_us -> a translatable component
    public static net.minecraft.network.chat.Component message(ServerPlayer player, String key, Object... args) {
        var managed = player.getPersistentData().m_128461_("dmz_champions_language");
        // A stored value such as "pt-BR" becomes "pt_br", matching the lang-file naming used by
        // the template keys.
        var language = (managed.isBlank() ? player.getLanguage() : managed).toLowerCase(java.util.Locale.ROOT).replace('-', '_');
        String text = template(key, language);
        if (text == null) text = template(key, "pt_br");
        if (text == null) text = template(key, "en_us");
        if (text == null) return net.minecraft.network.chat.Component.m_237110_(key, args);
        // Each argument fills its numbered placeholder and the next remaining %s. With template
        // "%s has %s" and arguments Ana and 5, the first pass gives "Ana has %s" and the second
        // gives "Ana has 5". Component arguments are reduced to their plain string first.
        for (int i = 0; i < args.length; i++) {
            String value = args[i] instanceof net.minecraft.network.chat.Component component ? component.getString() : String.valueOf(args[i]);
            // quoteReplacement is needed because replaceFirst treats $ and backslash in the
            // replacement as regex syntax, while plain replace takes the value literally.
            text = text.replace("{" + i + "}", value).replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(value));
        }
        return net.minecraft.network.chat.Component.m_237113_(text);
    }
    /**
     * message() runs once per recipient, so each player gets the text in that player's own
     * language.
     */
    public static void broadcast(MinecraftServer server, String key, Object... args) { server.m_6846_().m_11314_().forEach(p -> p.m_213846_(message(p, key, args))); }
    // set-specific variant of a message key when one exists, else the generic
    // key (the earth set always uses the generic one)
    public static String setKey(String setId, String kind) {
        if (setId == null || setId.isBlank() || "earth".equals(setId) || kind == null) return kind;
        String specific = kind + "_" + setId;
        // Only pt_br and en_us are checked when probing for the specific key. For example,
        // setKey("namek", "invoke") returns "invoke_namek" only if one of those two languages has
        // a template for it.
        return template(specific, "pt_br") != null || template(specific, "en_us") != null ? specific : kind;
    }
    public static void registerWishEffect(String effect, WishProvider p) {
        // Overwrites any provider already bound to the effect; unregisterWishEffect removes the
        // entry only while it still maps to the same provider instance.
        if (effect == null || !effect.matches("[a-z0-9_]{1,48}") || p == null) throw new IllegalArgumentException("invalid_provider"); wishProviders.put(effect, p);
    }
    public static boolean unregisterWishEffect(String effect, WishProvider p) { return wishProviders.remove(effect, p); }
    // Script wishes keep their ids in a separate provider registry.
    public static void registerScriptWish(String effect, WishProvider provider) { if (effect == null || !effect.matches("[a-z0-9_]{1,48}") || provider == null) throw new IllegalArgumentException("invalid_provider"); if (scriptProviders.size() >= 128 && !scriptProviders.containsKey(effect)) throw new IllegalStateException("provider_limit"); scriptProviders.put(effect, provider); }
    public static boolean unregisterScriptWish(String effect, WishProvider provider) { return scriptProviders.remove(effect, provider); }
    /**
     * True also when a generic "script" wish provider is registered, because providerFor consults
     * wishProviders before the per-script registry.
     */
    public static boolean hasScriptProvider(String effect) { return scriptProviders.containsKey(effect) || wishProviders.containsKey("script"); }
    /**
     * Looks up the effect id first. Only for the "script" effect does it fall back to the
     * per-script registry, keyed by the script param, which defaults to the wish id.
     */
    private static WishProvider providerFor(DragonCycle.Grant g) {
        WishProvider provider = wishProviders.get(g.wish().effect());
        if (provider != null) return provider;
        return g.wish().effect().equals("script") ? scriptProviders.get(g.wish().param("script", g.wish().id())) : null;
    }
    public static void registerCondition(String name, ConditionProvider provider) {
        // Null names or providers throw a NullPointerException. Every registered condition runs on
        // every eligibility check, in the map's unspecified iteration order.
        conditions.put(java.util.Objects.requireNonNull(name), java.util.Objects.requireNonNull(provider));
    }
    public static boolean unregisterCondition(String name, ConditionProvider provider) {
        return conditions.remove(name, provider);
    }

    // core effect ids, handled by DragonBoons unless a wish provider overrides them
    public static final java.util.Set<String> CORE_EFFECTS = java.util.Set.of(
            "siege_immunity","clan_resources","random_soul","clan_tp","crystal_hunt");

    // 1.0 when no server or boon registry is available
    public static double clanTpMultiplier(java.util.UUID clan) {
        var server = com.melvora.core.server.ChampionsCoreServer.get();
        // Uses get() here, whereas the cooldown code uses getIfRunning(); the neutral 1.0 covers a
        // server with no boon registry.
        return server == null || server.dragonBoons() == null ? 1.0 : server.dragonBoons().clanTpMultiplier(clan);
    }

    private static boolean coreEffect(String effect) {
        // A wish provider registered under a core id takes the effect over from the built-in
        // boons.
        return CORE_EFFECTS.contains(effect) && !wishProviders.containsKey(effect);
    }

    private static final List<java.util.function.Consumer<Event>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Reports whether any event listener at all is registered, not only script ones.
     */
    @Deprecated
    public static boolean hasScriptListener() { return !listeners.isEmpty(); }

    /**
     * For "script", the answer is whether any per-script provider exists. For any other id outside
     * the provider map and the core set, the installed integration decides, and the result is
     * false without one.
     */
    public static boolean supportsEffect(String effect) { return wishProviders.containsKey(effect) || CORE_EFFECTS.contains(effect) || ("script".equals(effect) ? !scriptProviders.isEmpty() : integration != null && integration.supportsEffect(effect)); }

    /**
     * Any runtime exception from validation, conditions, cooldown lookup or a handler becomes
     * "providers_unavailable" instead of reaching the caller.
     */
    public static String eligible(DragonCycle.Grant g) { try { return eligibleChecked(g); } catch (RuntimeException e) { org.slf4j.LoggerFactory.getLogger("ChampionsDragon").warn("Wish condition provider failed", e); return "providers_unavailable"; } }

    /**
     * Returns "success" or the first failing reason, in this order: parameter validation, effect
     * support, script provider presence, registered conditions, personal cooldown, and finally the
     * chosen handler's own check.
     */
    private static String eligibleChecked(DragonCycle.Grant g) {
        if (!"success".equals(validateWishParameters(g.wish()))) return "invalid_wish_parameters";
        if (!supportsEffect(g.wish().effect())) return "reward_provider_missing";
        // The extra script check is needed because supportsEffect("script") only confirms that
        // some script provider exists, not the one this wish names.
        var provider = providerFor(g); if (g.wish().effect().equals("script") && provider == null) return "reward_provider_missing";
        // The first condition that returns anything other than "success" ends the check, and its
        // reason becomes the result.
        for (var condition : conditions.values()) { String reason = condition.check(g); if (!"success".equals(reason)) return reason; }
        // personal cooldown: rejects re-wishes while the beneficiary is still
        // inside the wish's cooldown
        if ("personal".equals(g.wish().category())) { var s = com.melvora.core.server.ChampionsCoreServer.getIfRunning(); var boons = s == null ? null : s.dragonBoons(); if (boons != null) { String cooldown = boons.recentPersonal(g.player(), com.melvora.core.server.dragon.DragonBoons.cooldownKey(g.wish()), com.melvora.core.server.dragon.DragonBoons.repeatDays(g.wish())); if (!"success".equals(cooldown)) return cooldown; } }
        // core effects are decided by DragonBoons; otherwise the provider, else the integration
        if (coreEffect(g.wish().effect())) return com.melvora.core.server.ChampionsCoreServer.get().dragonBoons().eligible(g);
        // By the checks above, a null provider here means supportsEffect was answered by a
        // non-null integration.
        return provider == null ? integration.eligible(g) : provider.eligible(g);
    }

    /**
     * Does not re-run the conditions or the cooldown; it relies on eligible having been checked
     * beforehand.
     */
    public static Delivery deliver(DragonCycle.Grant g) {
        // Invalid parameters yield UNCERTAIN rather than RETRY, so a malformed wish is not
        // reported as merely waiting for a handler.
        if (!"success".equals(validateWishParameters(g.wish()))) return Delivery.UNCERTAIN;
        // core effects report their own outcome; an explicit provider decides
        // alone; otherwise the integration, and without one delivery is RETRY
        if (coreEffect(g.wish().effect())) { Delivery result = com.melvora.core.server.ChampionsCoreServer.get().dragonBoons().grant(g); if (result == Delivery.APPLIED) lembrarPessoal(g); return result; }
        // A script wish whose named provider is missing never falls through to the integration; it
        // is RETRY like the case with no integration at all.
        var provider = providerFor(g); if (provider == null && (g.wish().effect().equals("script") || integration == null)) return Delivery.RETRY;
        var delivery = provider == null ? integration.grant(g) : provider.grant(g);
        // Only APPLIED starts the personal cooldown; RETRY and UNCERTAIN leave the beneficiary
        // free to wish again.
        if (delivery == Delivery.APPLIED) lembrarPessoal(g);
        // A handler returning null is reported as UNCERTAIN.
        return delivery == null ? Delivery.UNCERTAIN : delivery;
    }
    // a personal grant starts its cooldown once the beneficiary RECEIVED it
    private static void lembrarPessoal(DragonCycle.Grant g) { if (!"personal".equals(g.wish().category())) return; var s = com.melvora.core.server.ChampionsCoreServer.getIfRunning(); if (s != null && s.dragonBoons() != null) s.dragonBoons().recordPersonal(g.player(), com.melvora.core.server.dragon.DragonBoons.cooldownKey(g.wish())); }

    /**
     * Parses "name:amount" pairs separated by commas, for example "gold:010, wood:5", into
     * {gold=10, wood=5} in insertion order. Leading zeros are removed through BigInteger. A zero
     * amount, a repeated name, a trailing comma or a string over 256 characters throws
     * IllegalArgumentException. A wish without the param gives an empty map.
     */
    public static Map<String, String> configuredResources(DragonCycle.Wish wish) {
        if (!wish.params().containsKey("resources")) return Map.of();
        String raw = wish.params().get("resources");
        if (raw == null || raw.isBlank() || raw.length() > 256) throw new IllegalArgumentException("invalid_wish_parameters");
        Map<String, String> out = new LinkedHashMap<>();
        // The limit of -1 keeps empty trailing pieces, so "gold:1," produces an empty pair and is
        // rejected instead of being silently dropped.
        for (String pair : raw.split(",", -1)) {
            String[] bits = pair.trim().split(":", -1);
            if (bits.length != 2 || !bits[0].trim().matches("[a-z0-9_]{1,32}") || !bits[1].trim().matches("[0-9]{1,32}")) throw new IllegalArgumentException("invalid_wish_parameters");
            String amount = new BigInteger(bits[1].trim()).toString();
            if (amount.equals("0") || out.putIfAbsent(bits[0].trim(), amount) != null) throw new IllegalArgumentException("invalid_wish_parameters");
        }
        return java.util.Collections.unmodifiableMap(out);
    }

    // Zeni range from <prefix>_min/<prefix>_max params: null when absent or
    // invalid, so the caller falls back to the fixed zeni field. Ranges are inclusive.
    public static long[] zeniRange(DragonCycle.Wish wish, String prefix) {
        // Both bounds must be present; the min and max values 5000 and 1000 come back normalised
        // as [1000, 5000]. A negative or unparseable bound gives null.
        String smin = wish.params().get(prefix + "_min"), smax = wish.params().get(prefix + "_max");
        if (smin == null || smax == null) return null;
        try {
            long min = Long.parseLong(smin.trim()), max = Long.parseLong(smax.trim());
            if (min < 0 || max < 0) return null;
            return new long[]{Math.min(min, max), Math.max(min, max)};
        } catch (NumberFormatException e) { return null; }
    }

    // Deterministic roll in [min, max] in steps of 1000, seeded by player and
    // key so the same inputs always pay the same amount
    public static long rollZeni(long min, long max, java.util.UUID player, String deliveryId) {
        // For min 5000 and max 12500, steps is 7500/1000+1 = 8, so the result is 5000 plus 0 to 7
        // thousands, landing between 5000 and 12000.
        if (max <= min) return min; long steps = (max - min) / 1000L + 1;
        // Masking off the sign bit keeps the offset non-negative, so the modulo below stays within
        // 0 to steps-1.
        long offset = java.util.UUID.nameUUIDFromBytes((player + ":" + deliveryId).getBytes(java.nio.charset.StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE;
        // The min with max keeps the result from passing max when the range is not a multiple of
        // 1000.
        return Math.min(max, min + (offset % steps) * 1000L);
    }

    // the zeni amount a grant pays: the wish's zeni_min/max roll for the
    // beneficiary, else the wish's fixed zeni
    public static String zeniFor(DragonCycle.Wish wish, java.util.UUID player) {
        // The delivery id passed is always "zeni", so a given player always rolls the same amount
        // for a given range.
        long[] range = zeniRange(wish, "zeni");
        return range == null ? wish.zeni() : Long.toString(rollZeni(range[0], range[1], player, "zeni"));
    }

    // equal share of a pool per participant, clipped per person (clip <= 0
    // means no clip), truncated to the 1000 block
    public static long poolShare(long poolAmount, int participants, long clip) {
        // Returns 0 rather than dividing by zero when nobody participates.
        if (participants <= 0 || poolAmount <= 0) return 0;
        // For a pool of 10500 and 4 participants: 10500/4 = 2625, truncated to 2000. With a clip
        // of 1500, the line below returns 1500.
        long share = poolAmount / participants / 1000L * 1000L;
        return Math.min(clip <= 0 ? Long.MAX_VALUE : clip, share);
    }

    // zeni_min/zeni_max & pool_zeni_min/max: both or neither, non-negative,
    // maximum at most 1T (inverted pairs are normalized by zeniRange)
    private static boolean zeniRangesValid(DragonCycle.Wish w) {
        // A pair present on only one side fails, as does any bound that zeniRange rejects or a
        // maximum above one trillion.
        for (String p : List.of("zeni", "pool_zeni")) {
            boolean hasMin = w.params().containsKey(p + "_min"), hasMax = w.params().containsKey(p + "_max");
            if (hasMin != hasMax) return false;
            if (!hasMin) continue;
            long[] r = zeniRange(w, p);
            if (r == null || r[1] > 1_000_000_000_000L) return false;
        }
        return true;
    }

    /**
     * Returns "success" or "invalid_wish_parameters". Any runtime exception from parsing, for
     * example a non-numeric min_rarity or zeni, is turned into the invalid result by the catch at
     * the end.
     */
    public static String validateWishParameters(DragonCycle.Wish wish) {
        try {
            if (!zeniRangesValid(wish)) return "invalid_wish_parameters";
            // These three effects act on a single beneficiary, so they are accepted only in the
            // personal category.
            if (java.util.Set.of("random_soul","character_recreation","attribute_reallocation").contains(wish.effect()) && !wish.category().equals("personal")) return "invalid_wish_parameters";
            // configuredResources throws on a malformed list, and the catch turns that into the
            // invalid result; a missing list is empty and also rejected.
            if (wish.effect().equals("clan_resources") && (!wish.category().equals("clan") || configuredResources(wish).isEmpty())) return "invalid_wish_parameters";
            if (wish.effect().equals("siege_immunity") && (!wish.category().equals("clan") || wish.durationMillis() <= 0)) return "invalid_wish_parameters";
            // clan_tp: timed clan boon with a multiplier in (1, 3]
            if (wish.effect().equals("clan_tp") && (!wish.category().equals("clan") || wish.durationMillis() <= 0 || wish.multiplier() <= 1.0 || wish.multiplier() > 3.0)) return "invalid_wish_parameters";
            // crystal_hunt: world category, at least one minute long
            if (wish.effect().equals("crystal_hunt") && (!wish.category().equals("world") || wish.durationMillis() < 60000)) return "invalid_wish_parameters";
            // When only one distance is given, the other takes its default. For example,
            // max_distance=250 alone leaves min at 300, which fails min < max.
            if (wish.effect().equals("crystal_hunt") && (wish.params().containsKey("min_distance") || wish.params().containsKey("max_distance"))) { long min = Long.parseLong(wish.param("min_distance","300").trim()), max = Long.parseLong(wish.param("max_distance","1200").trim()); if (min < 32 || max > 4096 || min >= max) return "invalid_wish_parameters"; }
            // min_rarity is meaningful only for random_soul and must lie in 1 to 6.
            if (wish.params().containsKey("min_rarity")) { int rarity = Integer.parseInt(wish.param("min_rarity","1").trim()); if (!wish.effect().equals("random_soul") || rarity < 1 || rarity > 6) return "invalid_wish_parameters"; }
            // repeat_days is accepted only on personal wishes and must be up to three digits with
            // a value of at most 365; zero passes.
            if (wish.params().containsKey("repeat_days") && (!wish.category().equals("personal") || !wish.param("repeat_days","").matches("[0-9]{1,3}") || Integer.parseInt(wish.param("repeat_days","0")) > 365)) return "invalid_wish_parameters";
            if (wish.params().containsKey("cooldown_key") && (!wish.category().equals("personal") || !wish.param("cooldown_key","").matches("[a-z0-9_]{1,48}"))) return "invalid_wish_parameters";
            // The script id, defaulting to the wish id, must follow the same pattern
            // registerScriptWish enforces, or providerFor could never find it.
            if (wish.effect().equals("script") && !wish.param("script", wish.id()).matches("[a-z0-9_]{1,48}")) return "invalid_wish_parameters";
            if (wish.effect().equals("caches")) {
                if (!wish.category().equals("world") || wish.durationMillis() <= 0) return "invalid_wish_parameters";
                // A cache wish must pay something: a resource list, a non-zero zeni or a non-zero
                // essences amount.
                if (configuredResources(wish).isEmpty() && new BigInteger(wish.zeni()).signum() == 0 && new BigInteger(wish.essences()).signum() == 0) return "invalid_wish_parameters";
                // Each optional numeric param must fall within its inclusive bounds, for example
                // count between 1 and 24 and spacing between 32 and 1024.
                for (var entry : Map.of("count", new long[]{1,24}, "spacing", new long[]{32,1024}, "activation_delay", new long[]{10,3600}, "public_delay", new long[]{0,3600}, "reveal_radius", new long[]{16,256}).entrySet()) if (wish.params().containsKey(entry.getKey())) { long v = Long.parseLong(wish.params().get(entry.getKey()).trim()); if (v < entry.getValue()[0] || v > entry.getValue()[1]) return "invalid_wish_parameters"; }
                // The public delay must end strictly before activation, so activation_delay=60
                // with public_delay=60 is rejected.
                if (wish.params().containsKey("activation_delay") && wish.params().containsKey("public_delay") && Long.parseLong(wish.params().get("public_delay").trim()) >= Long.parseLong(wish.params().get("activation_delay").trim())) return "invalid_wish_parameters";
            }
            return "success";
        } catch (RuntimeException e) { return "invalid_wish_parameters"; }
    }

    /**
     * Both defaults forward the position to allows(); they differ only in the summonRequest flag,
     * false for spawning and true for rituals.
     */
    public interface WorldPolicy {
        boolean allows(String dimension, int x, int y, int z, boolean summonRequest);
        default boolean spawnAllowed(ServerLevel level, BlockPos pos) { return allows(level.m_46472_().m_135782_().toString(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), false); }
        default boolean ritualAllowed(ServerLevel level, BlockPos pos) { return allows(level.m_46472_().m_135782_().toString(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), true); }
    }

    private static Integration integration;
    private static Rewards rewards;
    private static WorldPolicy policy;

    /**
     * Payload handed to every listener by publish(); revision lets listeners order updates for the
     * same cycle.
     */
    public record Event(String type, String set, UUID cycle, long revision) {}

    private ChampionsDragonApi() {}
    public static void integration(Integration value) { integration = value; }
    public static void rewards(Rewards value) { rewards = value; }
    /**
     * Clears the slot only when the given instance is the one installed, so one add-on cannot
     * remove another's handler.
     */
    public static boolean unregisterRewards(Rewards value) { if (rewards != value) return false; rewards = null; return true; }
    public static void worldPolicy(WorldPolicy value) { policy = value; }
    public static boolean unregisterWorldPolicy(WorldPolicy value) { if (policy != value) return false; policy = null; return true; }
    public static Integration integration() { return integration; }
    public static Rewards rewards() { return rewards; }
    public static WorldPolicy worldPolicy() { return policy; }
    /**
     * Closing the returned handle removes the listener; the copy-on-write list lets listeners be
     * added or removed while publish iterates.
     */
    public static AutoCloseable listen(java.util.function.Consumer<Event> listener) { listeners.add(listener); return () -> listeners.remove(listener); }
    /**
     * A failing listener is logged and skipped, so the remaining listeners still receive the
     * event.
     */
    public static void publish(Event event) { for (var listener : listeners) try { listener.accept(event); } catch (RuntimeException exception) { org.slf4j.LoggerFactory.getLogger("ChampionsDragon").warn("Dragon event listener failed", exception); } }

    /**
     * Every cycle operation below goes through here, so each must be called on the server thread.
     */
    private static DragonCycleService service() { var server = ChampionsCoreServer.get(); server.requireServerThread(); return server.dragons(); }
    public static DragonCycle.State snapshot(String cycle) { return service().repository().get(cycle); }
    // all Dragon Ball sets known to the repository
    public static List<DragonCycle.State> sets() { return service().repository().all(); }
    /**
     * Every wish in the config is validated before the service sees it; a single invalid wish
     * rejects the whole config.
     */
    public static String configure(DragonCycle.Config config, String actor) { if (config == null || config.wishes().stream().anyMatch(wish -> !"success".equals(validateWishParameters(wish)))) return "invalid_wish_parameters"; return service().configure(config, actor); }
    public static String registerShrine(DragonCycleService.Shrine shrine) { return service().registerShrine(shrine); }
    public static String removeShrine(String name) { return service().removeShrine(name); }
    public static List<DragonCycleService.Shrine> shrines() { return service().shrines(); }
    public static String start(String cycle) { return service().prepare(cycle); }
    public static String start(String cycle, String wish) { return service().prepare(cycle, wish); }
    public static String shrine(ServerPlayer player, String cycle) { return service().setShrine(player, cycle); }
    public static String invoke(ServerPlayer player, String cycle) { return service().invoke(player, cycle); }
    public static String wish(ServerPlayer player, String cycle, String wish, String option) { return service().wish(player, cycle, wish, option); }
    /**
     * Travel is refused while the service reports the player as carrying.
     */
    public static boolean canTravel(ServerPlayer player) { return !service().carrying(player); }
    public static boolean refuseTravel(ServerPlayer player) { return service().refuseTravel(player); }
    public static boolean managed() { return integration != null; }
    /**
     * Resets every registry and handler slot, but keeps the bundled default messages.
     */
    public static void clear() { integration = null; rewards = null; policy = null; listeners.clear(); conditions.clear(); wishProviders.clear(); scriptProviders.clear(); texts.clear(); messageTexts.clear(); persistentMessageTexts.clear(); }
}
