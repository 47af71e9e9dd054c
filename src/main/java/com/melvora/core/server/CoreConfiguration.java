/*
 * Holds the server's tuning values for clans, core energy, sieges, souls, clan storage, mining and
 * clan rank, with defaults taken from the field initializers and the constructor. load reads
 * config/championscore/core.json under the path from server.m_6237_(). If the file is absent, load
 * writes the defaults there; otherwise it migrates the file by siegeRulesVersion up to 3,
 * deserializes it with Gson and runs sanitize, which clamps values and fills per-level tables from
 * defaults. Three reload methods re-read only their own keys from the same file into a live
 * instance and leave every other field untouched. The lookup methods resolve per-level values with
 * fallbacks, so callers get in-range numbers even for levels missing from the maps.
 */
package com.melvora.core.server;

import com.melvora.core.api.model.CoreLevelDefinition;
import com.melvora.core.api.rank.ClanRankLadder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;

/**
 * Fields are public and mutable so Gson can write and fill them by name, with no naming policy
 * set; the keys in core.json are these field names, so renaming a field changes the file format,
 * and the key strings in the reload methods must match.
 */
public final class CoreConfiguration {
    public boolean enabled = true;
    public boolean clanTagsInNativeChat = true;
    public int maxActiveClans = 128;
    public int maxMembersPerClan = 64;
    public int clanRejoinCooldownMinutes = 60;
    public boolean clanRejoinCooldownAfterKick = false;
    public int maxSieges = 128;
    /**
     * sanitize raises this field and the other grace, recovery, billing and energy tick intervals
     * to at least 20.
     */
    public int defaultGraceTicks = 1200;
    public int defaultRecoveryTicks = 1200;
    /** Migration marker for older config files; see load(). */
    public int siegeRulesVersion = 3;
    /**
     * The default of 6000 equals the value that the unversioned-file migration in load writes;
     * sanitize clamps it to 20..72,000.
     */
    public int breachWindowTicks = 6000;
    public int billingIntervalTicks = 1200;
    public int energyGraceTicks = 1200;
    public int energyIntervalTicks = 1200;
    /**
     * Keyed by core level. sanitize fills levels 1..5 from these defaults, replaces null values,
     * clamps to 1..1,000,000 and drops keys below 1; energyCapacity falls back to 1440 per level
     * for a missing key, which matches every default entry.
     */
    public Map<Integer, Integer> energyCapacityByLevel =
            new LinkedHashMap<>(Map.of(1, 1440, 2, 2880, 3, 4320, 4, 5760, 5, 7200));
    /**
     * Handled like the capacity table but clamped to 1..100,000; sanitize turns a null value into
     * the level number itself, and energyDrain uses max(1, level) for a missing key.
     */
    public Map<Integer, Integer> energyDrainByLevel =
            new LinkedHashMap<>(Map.of(1, 1, 2, 2, 3, 3, 4, 4, 5, 5));
    /** Em pontos básicos: 100 = 1%. */
    public int integrityRegenBasisPoints = 100;
    public long integrityRegenEnergyCost = 1;
    public int noEnergySiegeAfterHours = 72;
    public boolean debug = false;
    public boolean debugVerbose = false;
    /**
     * Migration to version 3 raises this to at least 3, but sanitize only enforces at least 1, so
     * a later edit to 1 or 2 in an already migrated file is kept.
     */
    public int minDefenders = 3;
    public int noticeTicks = 1200;
    public int armingTicks = 600;
    public int siegeDamageIntervalTicks = 20;
    public int siegeDamageBasisPoints = 100;
    public long siegeManualDamage = 10;
    public int siegeManualCooldownTicks = 10;
    /**
     * sanitize replaces the array with these defaults unless it has exactly three entries, then
     * clamps each entry to 20..1200.
     */
    public int[] disarmCheckpointTicks = {160, 240, 320};
    public int disarmPromptTicks = 16;
    /**
     * sanitize bounds this between 3 and disarmPromptTicks, so a burst prompt never lasts longer
     * than a normal prompt.
     */
    public int disarmBurstPromptTicks = 9;
    public int disarmNetworkGraceTicks = 2;
    public int disarmMaxPacketsPerTick = 2;
    public int maxSiegeDevicesPerCore = 1;
    /**
     * The version 3 migration replaces a missing or non-positive cost with 100,000, yet sanitize
     * accepts 0, so a zero set after migration stays.
     */
    public long siegeDeclarationCost = 100_000L;
    public String siegeDeclarationResource = "zeni";
    public int siegeShieldDefendedHours = 24;
    public int siegeShieldBreachedHours = 72;
    public int siegeMaxDeclarationsPerDay = 2;
    public int siegeSameTargetCooldownHours = 72;
    /**
     * sanitize clamps the ratio to 0..1 and resets NaN or infinite values to 0.5;
     * siegeRepeatLootFactor and clanRankRepeatFactor get the same treatment.
     */
    public double siegeMinPowerRatio = 0.50D;
    public int siegeMaxCoreLevelGap = 1;
    public double siegeRepeatLootFactor = 0.50D;
    public int siegePowerMemoryDays = 7;
    public boolean siegeRequireScouting = true;
    public boolean siegeHideCoreLocation = true;
    public int siegeSearchRadius = 192;
    public int siegeScoutSightRange = 32;
    public int siegeScoutDwellTicks = 40;
    /**
     * This table and the next three pass through sanitizeSoulMap, which merges defaults with file
     * values; slots are clamped to 0..16, attribute caps to 0..1,000,000 and technique tiers to
     * 0..10.
     */
    public Map<Integer, Integer> soulSlotsByLevel =
            new LinkedHashMap<>(Map.of(1, 1, 2, 2, 3, 3, 4, 4, 5, 5));
    public Map<Integer, Integer> soulAttributeCapByLevel =
            new LinkedHashMap<>(Map.of(1, 100, 2, 250, 3, 500, 4, 1000, 5, 2000));
    public Map<Integer, Integer> soulTechniqueSlotsByLevel =
            new LinkedHashMap<>(Map.of(1, 1, 2, 2, 3, 3, 4, 4, 5, 5));
    public Map<Integer, Integer> soulTechniqueTierByLevel =
            new LinkedHashMap<>(Map.of(1, 1, 2, 1, 3, 2, 4, 2, 5, 3));
    public long soulAttributeBaseTpCost = 100;
    public long soulAttributeTpCostStep = 10;
    public int soulCollectionCap = 64;
    public boolean soulOffensivePlan = false;
    public boolean soulsRework = true;
    public boolean soulPermanentDeath = false;
    /**
     * reloadAlmas refuses values outside 1..168, while sanitize silently clamps into the same
     * range, so load accepts a value that a reload would reject.
     */
    public int soulFeridaHoras = 24;
    /**
     * Same split as soulFeridaHoras with the range 0..1,000,000: clamped on load, refused on
     * reload.
     */
    public long almaVinculoTetoHora = 600L;
    public boolean soulExpedicoes = true;
    public boolean soulGuardiaoTabela = true;
    /** Peso por raridade, chaves 1..6. */
    public Map<Integer, Integer> almaDesejoPesos =
            new LinkedHashMap<>(Map.of(1, 20, 2, 25, 3, 25, 4, 18, 5, 10, 6, 0));

    public boolean clanStorageEnabled = true;
    /**
     * Merged with its defaults by sanitizeSoulMap and clamped to 0..10,000,000 per level.
     */
    public Map<Integer, Integer> clanStorageCapacityByLevel = new LinkedHashMap<>(Map.of(1, 1728, 2, 3456, 3, 5184, 4, 8064, 5, 11520));
    public boolean clanStorageRaidEnabled = true;
    /** 0 <= X <= 1. */
    public double clanStorageRaidShare = 1.0D;

    public boolean miningEnabled = true;
    /**
     * sanitize clamps the rate to 0..1000 and the capacity multiplier to 0.01..1000, and resets
     * non-finite values to 1.0.
     */
    public double miningRateMultiplier = 1.0D;
    public double miningCapacityMultiplier = 1.0D;
    public boolean miningPauseDuringSiege = true;
    public boolean miningRequiresEnergy = true;

    public boolean clanRankEnabled = true;
    /**
     * Each instance gets its own map, so the removals in sanitize never reach other instances;
     * sanitize restores defaults only when the whole map is null, so event keys missing from the
     * file are not filled in.
     */
    public Map<String,Long> clanRankPoints = new LinkedHashMap<>(defaultRankPoints());
    public boolean clanRankOpponentScaling = true;
    /**
     * Clamped to 100..1,000,000 by sanitize; the repeat window below is clamped to 0..720 hours.
     */
    public long clanRankScalingSpan = 2_000L;
    public double clanRankRepeatFactor = 0.50D;
    public int clanRankRepeatWindowHours = 24;
    public boolean clanRankTierFloor = true;
    public boolean clanRankDuelRequiresRival = true;
    public boolean clanRankBroadcast = true;
    /** 0 = sem teto. */
    public long clanRankMaxPoints = 0L;

    /**
     * sanitize only turns null sound ids into empty strings; the id text itself is not checked.
     */
    public String clanRankSoundGain = "dragonminez:pip_menu";
    public String clanRankSoundBuild = "dragonminez:champions_orbs_converge";
    public String clanRankSoundImpact = "dragonminez:transform_on";
    public String clanRankSoundDown = "dragonminez:transform_off";
    /**
     * Kept as raw JSON and never checked by sanitize; its shape is whatever ClanRankLadder's
     * toConfigJson produces.
     */
    public JsonArray clanRankTiers = ClanRankLadder.defaults().toConfigJson();
    /**
     * The constructor fills this with levels 1 to 5; Gson replaces the whole map when core.json
     * has a levels key, and sanitize then puts back any missing default levels.
     */
    public Map<Integer, LevelJson> levels = new LinkedHashMap<>();

    /**
     * Builds a new map on each call, so callers may change the result; entries keep the order of
     * the put calls, with wins and defenses positive and losses and failures negative.
     */
    public static Map<String,Long> defaultRankPoints(){
        Map<String,Long>m=new LinkedHashMap<>();
        m.put("siege_win",60L);m.put("siege_core_destroyed",25L);m.put("siege_defended",45L);
        m.put("siege_lost",-35L);m.put("siege_failed",-20L);m.put("duel_win",40L);m.put("duel_loss",-15L);
        return m;
    }

    /**
     * Each LevelJson takes radius, integrity, layers, overloadTicks, siegeLimitTicks,
     * upgradeResource, upgradeCost and upgradeTicks in that order; level 1, for example, has
     * radius 16, integrity 1,000 and an upgrade cost of 100 core_energy. sanitize builds several
     * throwaway instances to read these defaults, so anything added here runs repeatedly.
     */
    public CoreConfiguration() {
        levels.put(1, new LevelJson(16, 1_000, 1, 1200, 14_400, "core_energy", 100, 6000));
        levels.put(2, new LevelJson(24, 1_600, 2, 1500, 21_600, "core_energy", 250, 12000));
        levels.put(3, new LevelJson(32, 2_400, 3, 1800, 28_800, "core_energy", 500, 18000));
        levels.put(4, new LevelJson(40, 3_400, 4, 2100, 36_000, "core_energy", 900, 24000));
        levels.put(5, new LevelJson(48, 4_800, 5, 2400, 43_200, "core_energy", 1_500, 36000));
    }

    /** Lê config/championscore/core.json, migrando arquivos antigos; em erro usa os padrões. */
    public static CoreConfiguration load(MinecraftServer server) {
        try {
            // createDirectories below makes the championscore folder on first start.
            Path path = server.m_6237_().toPath()
                    .resolve("config")
                    .resolve("championscore")
                    .resolve("core.json");
            Files.createDirectories(path.getParent());
            Gson save = new GsonBuilder().setPrettyPrinting().create();
            // With no file, the defaults are written out and returned as they are, without running
            // sanitize.
            if (!Files.exists(path)) {
                CoreConfiguration configuration = new CoreConfiguration();
                Files.writeString(path, save.toJson(configuration));
                return configuration;
            }
            // Migration edits the raw JSON tree rather than a deserialized object, so it can tell
            // a missing key from one that holds the default.
            JsonObject migration = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            // Example: an unversioned file with breachWindowTicks 1200, minDefenders 2 and
            // siegeDeclarationCost 0 gets breachWindowTicks 6000 and version 2 here and is
            // written; the next block gives it minDefenders 3, cost 100,000 and version 3 and
            // writes it again; it is rewritten once more after sanitize.
            if (!migration.has("siegeRulesVersion")) {
                // Arquivo sem versão: a janela antiga de 1200 ticks sobe para 6000 uma única vez.
                if (!migration.has("breachWindowTicks") || migration.get("breachWindowTicks").getAsInt() == 1200) {
                    migration.addProperty("breachWindowTicks", 6000);
                }
                migration.addProperty("siegeRulesVersion", 2);
                Files.writeString(path, save.toJson(migration));
            }
            // A version value that is not a number makes getAsInt throw, which sends load to the
            // catch and so to the defaults.
            int from = migration.get("siegeRulesVersion").getAsInt();
            // Files already at version 3 or higher skip this block and are not rewritten by it.
            boolean migrated = from < 3;
            if (migrated) {
                // Versão 3: piso de 3 defensores e custo de declaração positivo.
                migration.addProperty("minDefenders", Math.max(3, migration.has("minDefenders")
                        ? migration.get("minDefenders").getAsInt() : 1));
                // A missing minDefenders counts as 1 and is raised to 3; the cost is replaced only
                // when missing or not positive, so a positive custom cost survives.
                if (!migration.has("siegeDeclarationCost")
                        || migration.get("siegeDeclarationCost").getAsLong() <= 0L) {
                    migration.addProperty("siegeDeclarationCost", 100_000L);
                }
                migration.addProperty("siegeRulesVersion", 3);
                Files.writeString(path, save.toJson(migration));
            }
            // Gson fills an instance built by the no-arg constructor, so keys absent from the file
            // keep the initializer and constructor defaults.
            CoreConfiguration configuration = save.fromJson(migration, CoreConfiguration.class);
            if (configuration == null) {
                configuration = new CoreConfiguration();
            }
            // sanitize runs on every load, but only migrated files get the clamped values written
            // back; an unmigrated file keeps its out-of-range values on disk while memory holds
            // the clamped ones.
            configuration.sanitize();
            if (migrated) {
                // Grava os valores já sanitizados.
                Files.writeString(path, save.toJson(configuration));
            }
            return configuration;
        } catch (Exception exception) {
            System.err.println("[ChampionsCore] Could not load config, using safe defaults: " + exception.getMessage());
            return new CoreConfiguration();
        }
    }

    /** Relê só as chaves de manutenção; sem a chave vale o padrão e o arquivo não é alterado. */
    public static List<String> reloadCoreUpkeep(MinecraftServer server, CoreConfiguration live){
        // The server form only resolves the same core.json path and hands it to the Path overload,
        // which holds all the logic.
        if (server == null || live == null) {
            return List.of("core.json: servidor indisponível");
        }
        return reloadCoreUpkeep(server.m_6237_().toPath()
                .resolve("config").resolve("championscore").resolve("core.json"), live);
    }

    static List<String> reloadCoreUpkeep(Path path, CoreConfiguration live) {
        List<String> out = new ArrayList<>();
        try {
            // Values start from a fresh default instance, not from live, so a key removed from the
            // file resets the live value to the default instead of keeping the current one.
            CoreConfiguration defaults = new CoreConfiguration();
            List<String> missing = new ArrayList<>();
            if (Files.exists(path)) {
                // A parse error or a wrong value type throws before live is touched, so a bad file
                // leaves all three live values unchanged.
                JsonObject raw = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                if (raw.has("integrityRegenBasisPoints")) {
                    defaults.integrityRegenBasisPoints = raw.get("integrityRegenBasisPoints").getAsInt();
                } else {
                    missing.add("integrityRegenBasisPoints");
                }
                if (raw.has("integrityRegenEnergyCost")) {
                    defaults.integrityRegenEnergyCost = raw.get("integrityRegenEnergyCost").getAsLong();
                } else {
                    missing.add("integrityRegenEnergyCost");
                }
                if (raw.has("noEnergySiegeAfterHours")) {
                    defaults.noEnergySiegeAfterHours = raw.get("noEnergySiegeAfterHours").getAsInt();
                } else {
                    missing.add("noEnergySiegeAfterHours");
                }
            } else {
                missing.add("core.json inteiro");
            }
            // Clamps after reading: integrityRegenBasisPoints 25,000 becomes 10,000 and
            // noEnergySiegeAfterHours -5 becomes 0, and neither is reported as an error.
            defaults.sanitizeUpkeep();
            // live is written only after all parsing and clamping have succeeded, and only these
            // three fields change.
            live.integrityRegenBasisPoints = defaults.integrityRegenBasisPoints;
            live.integrityRegenEnergyCost = defaults.integrityRegenEnergyCost;
            live.noEnergySiegeAfterHours = defaults.noEnergySiegeAfterHours;
            out.add("core.json: integrityRegenBasisPoints=" + live.integrityRegenBasisPoints
                    + ", integrityRegenEnergyCost=" + live.integrityRegenEnergyCost
                    + ", noEnergySiegeAfterHours=" + live.noEnergySiegeAfterHours);
            // Missing keys are only reported; nothing is written into the file.
            if (!missing.isEmpty()) {
                out.add("sem a chave, vale o padrão (o arquivo não foi alterado): " + missing);
            }
        } catch (Exception e) {
            out.add("ERRO core.json: recusado, valores atuais mantidos: " + e.getMessage());
        }
        return out;
    }
    public static String reloadClanCooldowns(MinecraftServer server, CoreConfiguration live) {
        if (server == null || live == null) {
            return "core.json: servidor indisponível";
        }
        try {
            Path path = server.m_6237_().toPath()
                    .resolve("config").resolve("championscore").resolve("core.json");
            // Starting from defaults means an absent key resets the live value to 60 minutes or
            // false rather than keeping the current one.
            CoreConfiguration defaults = new CoreConfiguration();
            int minutes = defaults.clanRejoinCooldownMinutes;
            boolean afterKick = defaults.clanRejoinCooldownAfterKick;
            if (Files.exists(path)) {
                JsonObject raw = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                if (raw.has("clanRejoinCooldownMinutes")) {
                    minutes = raw.get("clanRejoinCooldownMinutes").getAsInt();
                }
                if (raw.has("clanRejoinCooldownAfterKick")) {
                    afterKick = raw.get("clanRejoinCooldownAfterKick").getAsBoolean();
                }
            }
            // Uses the same 0..43,200-minute bound as sanitize, so 50,000 becomes 43,200; the
            // boolean needs no clamp.
            live.clanRejoinCooldownMinutes = Math.max(0, Math.min(43200, minutes));
            live.clanRejoinCooldownAfterKick = afterKick;
            return "core.json: clanRejoinCooldownMinutes=" + live.clanRejoinCooldownMinutes
                    + ", clanRejoinCooldownAfterKick=" + live.clanRejoinCooldownAfterKick;
        } catch (Exception exception) {
            return "core.json não foi lido (" + exception.getMessage() + "); valores atuais mantidos";
        }
    }

    /** Relê almaVinculoTetoHora, soulFeridaHoras e almaDesejoPesos; valores fora da faixa recusam a releitura. */
    public static List<String> reloadAlmas(MinecraftServer server, CoreConfiguration live) {
        List<String> out = new ArrayList<>();
        try {
            Path path = server.m_6237_().toPath()
                    .resolve("config").resolve("championscore").resolve("core.json");
            // A missing file is reported, and nothing is created.
            if (!Files.exists(path)) {
                out.add("core.json: ainda não existe, valores atuais mantidos");
                return out;
            }
            JsonObject raw = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            CoreConfiguration defaults = new CoreConfiguration();
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // The default instance is turned into a JSON tree so a missing key can be seeded with
            // the same JSON shape Gson would write for it.
            JsonObject tree = gson.toJsonTree(defaults).getAsJsonObject();
            List<String> sowed = new ArrayList<>();
            // Chaves ausentes recebem o valor padrão e são gravadas no arquivo.
            for (String key : List.of("almaVinculoTetoHora", "soulFeridaHoras", "almaDesejoPesos")) {
                // deepCopy keeps the seeded element separate from the defaults tree.
                if (!raw.has(key)) { raw.add(key, tree.get(key).deepCopy()); sowed.add(key); }
            }
            // These checks refuse rather than clamp: almaVinculoTetoHora 2,000,000 or
            // soulFeridaHoras 0 throws, the message ends up in the ERRO line, and live keeps its
            // values.
            long vinculoTeto = raw.get("almaVinculoTetoHora").getAsLong();
            int ferida = raw.get("soulFeridaHoras").getAsInt();
            if (vinculoTeto < 0 || vinculoTeto > 1_000_000L) {
                throw new IllegalArgumentException("almaVinculoTetoHora = " + vinculoTeto + ", faixa 0 a 1000000");
            }
            if (ferida < 1 || ferida > 168) {
                throw new IllegalArgumentException("soulFeridaHoras = " + ferida + ", faixa 1 a 168");
            }
            // Só as três chaves da alma passam para a configuração viva.
            CoreConfiguration r = gson.fromJson(raw, CoreConfiguration.class);
            // sanitize still matters for almaDesejoPesos, which the checks above do not cover: a
            // table with no positive weight becomes the default table, and negative weights are
            // dropped. A malformed value under any other key makes fromJson throw, which refuses
            // the whole reload.
            r.sanitize();
            live.almaVinculoTetoHora = r.almaVinculoTetoHora;
            live.soulFeridaHoras = r.soulFeridaHoras;
            // The sanitized map replaces the live table as a whole.
            live.almaDesejoPesos = r.almaDesejoPesos;
            // The file is written only after validation has passed and only when keys were seeded,
            // so a refused reload never changes the file.
            if (!sowed.isEmpty()) {
                Files.writeString(path, gson.toJson(raw));
                out.add("core.json: acrescentei " + sowed);
            }
            out.add("core.json (almaVinculoTetoHora, soulFeridaHoras, almaDesejoPesos): ok");
        } catch (Exception exception) {
            out.add("ERRO core.json: recusado, valores anteriores mantidos: " + exception.getMessage());
        }
        return out;
    }

    /** Limita os valores a faixas seguras e completa as tabelas por nível com os padrões. */
    public void sanitize() {
        enabled = enabled;
        // Integer fields are clamped in place with Math.max(min, Math.min(max, v)); fields with
        // only a lower bound use Math.max alone.
        maxActiveClans = Math.max(1, Math.min(10_000, maxActiveClans));
        maxMembersPerClan = Math.max(1, Math.min(1_000, maxMembersPerClan));
        clanRejoinCooldownMinutes = Math.max(0, Math.min(43_200, clanRejoinCooldownMinutes));
        maxSieges = Math.max(1, Math.min(10_000, maxSieges));
        defaultGraceTicks = Math.max(20, defaultGraceTicks);
        defaultRecoveryTicks = Math.max(20, defaultRecoveryTicks);
        breachWindowTicks = Math.max(20, Math.min(72_000, breachWindowTicks));
        // Non-finite doubles are reset to a fixed default rather than clamped, because NaN passes
        // straight through Math.max and Math.min.
        miningRateMultiplier = Double.isFinite(miningRateMultiplier)
                ? Math.max(0.0D, Math.min(1_000.0D, miningRateMultiplier)) : 1.0D;
        miningCapacityMultiplier = Double.isFinite(miningCapacityMultiplier)
                ? Math.max(0.01D, Math.min(1_000.0D, miningCapacityMultiplier)) : 1.0D;
        // Only a null map is replaced; entries with a null key or value are then removed one by
        // one.
        if (clanRankPoints == null) clanRankPoints = new LinkedHashMap<>(defaultRankPoints());
        clanRankPoints.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        clanRankScalingSpan = Math.max(100L, Math.min(1_000_000L, clanRankScalingSpan));
        clanRankRepeatFactor = Double.isFinite(clanRankRepeatFactor)
                ? Math.max(0.0D, Math.min(1.0D, clanRankRepeatFactor)) : 0.50D;
        clanRankRepeatWindowHours = Math.max(0, Math.min(720, clanRankRepeatWindowHours));
        clanRankMaxPoints = Math.max(0L, clanRankMaxPoints);
        if (clanRankSoundGain == null) clanRankSoundGain = "";
        if (clanRankSoundBuild == null) clanRankSoundBuild = "";
        if (clanRankSoundImpact == null) clanRankSoundImpact = "";
        if (clanRankSoundDown == null) clanRankSoundDown = "";
        billingIntervalTicks = Math.max(20, billingIntervalTicks);
        energyGraceTicks = Math.max(20, energyGraceTicks);
        energyIntervalTicks = Math.max(20, energyIntervalTicks);
        // Shares the upkeep clamping with reloadCoreUpkeep, so load and reload apply the same
        // ranges to those three fields.
        sanitizeUpkeep();
        noticeTicks = Math.max(20, noticeTicks);
        armingTicks = Math.max(20, armingTicks);
        siegeDamageIntervalTicks = Math.max(20, siegeDamageIntervalTicks);
        siegeDamageBasisPoints = Math.max(1, Math.min(10_000, siegeDamageBasisPoints));
        siegeManualDamage = Math.max(1L, siegeManualDamage);
        siegeManualCooldownTicks = Math.max(1, siegeManualCooldownTicks);
        minDefenders = Math.max(1, minDefenders);
        // This must run before the next line, which uses disarmPromptTicks as the upper bound for
        // the burst prompt; prompt 2 becomes 4, and burst 9 then becomes 4.
        disarmPromptTicks = Math.max(4, Math.min(100, disarmPromptTicks));
        disarmBurstPromptTicks = Math.max(3, Math.min(disarmPromptTicks, disarmBurstPromptTicks));
        disarmNetworkGraceTicks = Math.max(0, Math.min(6, disarmNetworkGraceTicks));
        disarmMaxPacketsPerTick = Math.max(1, Math.min(20, disarmMaxPacketsPerTick));
        maxSiegeDevicesPerCore = Math.max(1, Math.min(8, maxSiegeDevicesPerCore));
        siegeDeclarationCost = Math.max(0L, siegeDeclarationCost);
        if (siegeDeclarationResource == null || siegeDeclarationResource.isBlank()) {
            siegeDeclarationResource = "zeni";
        }
        siegeShieldDefendedHours = Math.max(0, Math.min(720, siegeShieldDefendedHours));
        siegeShieldBreachedHours = Math.max(0, Math.min(720, siegeShieldBreachedHours));
        siegeMaxDeclarationsPerDay = Math.max(0, Math.min(100, siegeMaxDeclarationsPerDay));
        siegeSameTargetCooldownHours = Math.max(0, Math.min(720, siegeSameTargetCooldownHours));
        siegeMinPowerRatio = Double.isFinite(siegeMinPowerRatio) ? Math.max(0.0D, Math.min(1.0D, siegeMinPowerRatio)) : 0.50D;
        siegeMaxCoreLevelGap = Math.max(-1, Math.min(10, siegeMaxCoreLevelGap));
        siegePowerMemoryDays = Math.max(0, Math.min(60, siegePowerMemoryDays));
        siegeRepeatLootFactor = Double.isFinite(siegeRepeatLootFactor) ? Math.max(0.0D, Math.min(1.0D, siegeRepeatLootFactor)) : 0.50D;
        siegeSearchRadius = Math.max(32, Math.min(2048, siegeSearchRadius));
        siegeScoutSightRange = Math.max(0, Math.min(128, siegeScoutSightRange));
        siegeScoutDwellTicks = Math.max(10, Math.min(1200, siegeScoutDwellTicks));
        soulAttributeBaseTpCost = Math.max(1L, Math.min(1_000_000_000L, soulAttributeBaseTpCost));
        soulAttributeTpCostStep = Math.max(0L, Math.min(1_000_000_000L, soulAttributeTpCostStep));
        soulCollectionCap = Math.max(1, Math.min(4096, soulCollectionCap));
        soulFeridaHoras = Math.max(1, Math.min(168, soulFeridaHoras));
        almaVinculoTetoHora = Math.max(0L, Math.min(1_000_000L, almaVinculoTetoHora));
        // Sem nenhum peso positivo, volta à tabela padrão.
        if (almaDesejoPesos == null
                || almaDesejoPesos.values().stream().noneMatch(v -> v != null && v > 0)) {
            // Example: {1: 0, 2: -5} has no positive weight and is replaced by the defaults; {1:
            // 10, 2: -5} is kept, and the next line removes key 2.
            almaDesejoPesos = new CoreConfiguration().almaDesejoPesos;
        }
        almaDesejoPesos.values().removeIf(v -> v == null || v < 0);
        // A null array or one of the wrong length is replaced; the array is then clamped entry by
        // entry in place.
        if (disarmCheckpointTicks == null || disarmCheckpointTicks.length != 3) {
            disarmCheckpointTicks = new int[] {160, 240, 320};
        }
        for (int index = 0; index < disarmCheckpointTicks.length; index++) {
            disarmCheckpointTicks[index] = Math.max(20, Math.min(1_200, disarmCheckpointTicks[index]));
        }
        Map<Integer, LevelJson> defaults = new CoreConfiguration().levels;
        // A null or empty map takes every default; otherwise only levels 1..5 missing from the
        // file are filled, so a file can add levels above 5 but cannot remove 1..5. The LevelJson
        // numbers themselves are clamped later, in level().
        if (levels == null || levels.isEmpty()) levels = new LinkedHashMap<>(defaults);
        else defaults.forEach(levels::putIfAbsent);
        // Runs after filling, so keys below 1 and null definitions that came from the file are
        // dropped.
        levels.entrySet().removeIf(entry -> entry.getKey() == null || entry.getKey() < 1 || entry.getValue() == null);
        Map<Integer,Integer> energyDefaults = new CoreConfiguration().energyCapacityByLevel;
        Map<Integer,Integer> drainDefaults = new CoreConfiguration().energyDrainByLevel;
        if (energyCapacityByLevel == null) energyCapacityByLevel = new LinkedHashMap<>();
        if (energyDrainByLevel == null) energyDrainByLevel = new LinkedHashMap<>();
        // putIfAbsent fills only absent keys; a key that is present with a null value is fixed by
        // replaceAll below.
        energyDefaults.forEach(energyCapacityByLevel::putIfAbsent);
        drainDefaults.forEach(energyDrainByLevel::putIfAbsent);
        // Example: a file entry {6: null} becomes getOrDefault(6, 8640) = 8640, since level 6 has
        // no default, and {2: 0} becomes 1.
        energyCapacityByLevel.replaceAll((level,value) -> Math.max(1, Math.min(1_000_000,
                value == null ? energyDefaults.getOrDefault(level,1440*level) : value)));
        energyDrainByLevel.replaceAll((level,value) -> Math.max(1, Math.min(100_000,
                value == null ? level : value)));
        // Keys below 1 are removed only after defaults and clamping have been applied.
        energyCapacityByLevel.keySet().removeIf(level -> level == null || level < 1);
        energyDrainByLevel.keySet().removeIf(level -> level == null || level < 1);
        // sanitizeSoulMap returns a new map, so these fields are reassigned rather than changed in
        // place.
        soulSlotsByLevel = sanitizeSoulMap(soulSlotsByLevel, new CoreConfiguration().soulSlotsByLevel, 0, 16);
        soulAttributeCapByLevel = sanitizeSoulMap(soulAttributeCapByLevel,
                new CoreConfiguration().soulAttributeCapByLevel, 0, 1_000_000);
        soulTechniqueSlotsByLevel = sanitizeSoulMap(soulTechniqueSlotsByLevel,
                new CoreConfiguration().soulTechniqueSlotsByLevel, 0, 16);
        soulTechniqueTierByLevel = sanitizeSoulMap(soulTechniqueTierByLevel,
                new CoreConfiguration().soulTechniqueTierByLevel, 0, 10);
        clanStorageCapacityByLevel = sanitizeSoulMap(clanStorageCapacityByLevel,
                new CoreConfiguration().clanStorageCapacityByLevel, 0, 10_000_000);
        // A non-finite share falls back to 1.0, the default.
        clanStorageRaidShare = Double.isFinite(clanStorageRaidShare)
                ? Math.max(0.0D, Math.min(1.0D, clanStorageRaidShare)) : 1.0D;
    }

    /**
     * Clamps regeneration to 0..10,000 basis points, that is 0% to 100%, and the energy cost to
     * 0..1,000,000.
     */
    void sanitizeUpkeep(){
        integrityRegenBasisPoints=Math.max(0,Math.min(10_000,integrityRegenBasisPoints));
        integrityRegenEnergyCost=Math.max(0L,Math.min(1_000_000L,integrityRegenEnergyCost));
        // Teto de 8760 horas (um ano).
        noEnergySiegeAfterHours=Math.max(0,Math.min(8_760,noEnergySiegeAfterHours));
    }

    /** Junta padrões e valores configurados (estes prevalecem), descartando níveis < 1 e limitando a min..max. */
    private static Map<Integer, Integer> sanitizeSoulMap(Map<Integer, Integer> current,
                                                         Map<Integer, Integer> defaults,
                                                         int min, int max) {
        // Example with the slot table and range 0..16: a file table {3: 999, 7: 20} gives level 3
        // = 16 and level 7 = 16, while levels 1, 2, 4 and 5 keep their defaults.
        LinkedHashMap<Integer, Integer> out = new LinkedHashMap<>();
        if (defaults != null) {
            defaults.forEach((level, value) -> {
                if (level != null && level >= 1 && value != null) {
                    out.put(level, Math.max(min, Math.min(max, value)));
                }
            });
        }
        if (current != null) {
            current.forEach((level, value) -> {
                if (level != null && level >= 1 && value != null) {
                    out.put(level, Math.max(min, Math.min(max, value)));
                }
            });
        }
        // Always a new LinkedHashMap, so the current map passed in is never modified.
        return out;
    }

    /**
     * A missing level falls back to 1440 per level, with levels below 1 treated as 1: an absent
     * level 7 gives 10,080 and an absent level 0 gives 1,440. The result is at least 1.
     */
    public long energyCapacity(int level){
        return Math.max(1L,energyCapacityByLevel==null?1440L*Math.max(1,level)
                :energyCapacityByLevel.getOrDefault(level,1440*Math.max(1,level)));
    }

    /**
     * A level absent from its table gets a fallback (100 for the attribute cap, 1 for technique
     * slots and tier), and soulLimit clamps every result to 0..max, so even an unsanitized table
     * stays in range.
     */
    public int soulAttributeCap(int level) { return soulLimit(soulAttributeCapByLevel, level, 100, 1_000_000); }
    public int soulTechniqueSlots(int level) { return soulLimit(soulTechniqueSlotsByLevel, level, 1, 16); }
    public int soulTechniqueTier(int level) { return soulLimit(soulTechniqueTierByLevel, level, 1, 10); }
    private static int soulLimit(Map<Integer,Integer> source, int level, int defaultValue, int max) {
        Integer value = source == null ? null : source.get(level);
        return Math.max(0, Math.min(max, value == null ? defaultValue : value));
    }
    /**
     * A missing level drains max(1, level), so level 0 or below drains 1 and an absent level 8
     * drains 8.
     */
    public long energyDrain(int level){
        return Math.max(1,energyDrainByLevel==null?Math.max(1,level)
                :energyDrainByLevel.getOrDefault(level,Math.max(1,level)));
    }

    /**
     * Returns null for an undefined level, so callers must handle that; otherwise each number is
     * clamped as the definition is built: radius, layers, overloadTicks and integrity at least 1,
     * siegeLimitTicks at least 20, cost and upgradeTicks at least 0, and a null resource becomes
     * core_energy.
     */
    public CoreLevelDefinition level(int level) {
        LevelJson json = levels.get(level);
        if (json == null) return null;
        return new CoreLevelDefinition(level, Math.max(1, json.radius),
                Math.max(1L, json.integrity), Math.max(1, json.layers),
                Math.max(1, json.overloadTicks), Math.max(20, json.siegeLimitTicks),
                json.upgradeResource == null ? "core_energy" : json.upgradeResource,
                Math.max(0L, json.upgradeCost), Math.max(0, json.upgradeTicks));
    }

    /**
     * Keys are sorted so iteration runs from the lowest level up whatever the map order; the merge
     * function never runs because keys are unique, and the result is read-only. Collectors.toMap
     * rejects null values, so this relies on every key in levels having a definition.
     */
    public Map<Integer, CoreLevelDefinition> levelDefinitions() {
        return levels.keySet().stream().sorted().collect(Collectors.collectingAndThen(
                Collectors.toMap(level -> level, this::level, (a, b) -> a, LinkedHashMap::new),
                Collections::unmodifiableMap));
    }

    /**
     * Component order matches the positional arguments in the constructor, so reordering the
     * components silently changes what each default number means.
     */
    public record LevelJson(int radius, long integrity, int layers, int overloadTicks,
                            int siegeLimitTicks, String upgradeResource, long upgradeCost, int upgradeTicks) {}
}
