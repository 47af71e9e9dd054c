/*
 * Gives Skript a string-based entry into the core server's soul manager. Each method parses UUID
 * strings, resolves actors by name where needed, calls ChampionsCoreServer.get().souls(), and
 * returns either the result enum's name or JSON produced by Gson. Actor-taking operations run the
 * server-thread check before reading the player list. A few JSON and INVALID-returning methods
 * catch bad identifiers and return fixed sentinels instead of throwing. isRedeemedItem stands
 * apart: it accepts native stacks, or Bukkit and Skript item objects reached by reflection, and
 * checks them for a SoulId tag.
 */
package com.melvora.core.api;

import com.melvora.core.api.model.SoulDefinition;
import com.melvora.core.server.ChampionsCoreServer;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Narrow Skript contract for the Core-owned Soul vertical. */
public final class ChampionsSoulApi {
    private ChampionsSoulApi() {}

    /** True only for an item carrying a SoulId tag, never by display label or item type. */
    public static boolean isRedeemedItem(Object itemObject) {
        // Native stacks skip reflection entirely; only the stack's tag is read.
        if (itemObject instanceof ItemStack nativeItem) return redeemedTag(nativeItem.m_41783_());
        if (itemObject == null) return false;
        try {
            Object item = itemObject;
            // A Skript item type is reduced to one concrete item with getRandom before conversion.
            if (item.getClass().getName().startsWith("ch.njol.skript.")) {
                item = item.getClass().getMethod("getRandom").invoke(item);
            }
            final Class<?> bukkit;
            // Without Bukkit on the classpath a non-native object cannot be converted, so it
            // counts as not redeemed.
            try { bukkit = Class.forName("org.bukkit.Bukkit"); }
            catch (ClassNotFoundException ignored) { return false; }
            Object server = bukkit.getMethod("getServer").invoke(null);
            // CraftItemStack is looked up in the inventory subpackage of the running server
            // class's package, so the lookup follows whatever package that class lives in.
            Class<?> craft = Class.forName(server.getClass().getPackageName() + ".inventory.CraftItemStack");
            // Picks the first public asNMSCopy whose single parameter accepts this object; if none
            // matches, the loop ends and the method returns false.
            for (Method method : craft.getMethods()) {
                if (!method.getName().equals("asNMSCopy")
                        || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(item)) continue;
                // A conversion result that is not a native ItemStack yields false at once rather
                // than trying other overloads.
                return method.invoke(null, item) instanceof ItemStack converted && redeemedTag(converted.m_41783_());
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        return false;
    }

    /**
     * A null tag counts as not redeemed, and only the SoulId key is checked.
     */
    static boolean redeemedTag(CompoundTag tag) { return tag != null && tag.m_128403_("SoulId"); }

    /**
     * Malformed UUID text throws IllegalArgumentException from UUID.fromString; like the other
     * forwarders without a try block, this method lets it propagate.
     */
    public static String setMultiplier(String coreUuid, String id, double value) {
        return ChampionsCoreServer.get().souls().setMultiplier(UUID.fromString(coreUuid), id, value).name(); }
    public static String progressionJson(String coreUuid) {
        // Serialises whatever progression returns with a fresh Gson instance.
        return new com.google.gson.Gson().toJson(ChampionsCoreServer.get().souls().progression(UUID.fromString(coreUuid))); }
    public static String purchaseAttribute(String actorName, String coreUuid, String soulUuid, String id, int expectedInvestment, String operationUuid) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        // The thread check comes before the name lookup; an unknown actor name gives a null
        // player, which is passed to the soul manager as is.
        core.requireServerThread();
        return core.souls().purchaseAttribute(core.server().m_6846_().m_11255_(actorName),
                UUID.fromString(coreUuid), UUID.fromString(soulUuid), id, expectedInvestment, operationUuid).name();
    }
    public static ItemStack learningItem(String soulUuid, String operationUuid) {
        return ChampionsCoreServer.get().souls().learningItem(soulUuid, operationUuid); }

    public static String learn(String actorName, String coreUuid, String itemUuid, String operationUuid) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        return core.souls().learn(core.server().m_6846_().m_11255_(actorName),
                UUID.fromString(coreUuid), UUID.fromString(itemUuid), operationUuid).name();
    }
    public static String equipTechnique(String actorName, String coreUuid, String soulUuid, int slot, String techniqueId) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        return core.souls().equipTechnique(core.server().m_6846_().m_11255_(actorName),
                UUID.fromString(coreUuid), UUID.fromString(soulUuid), slot, techniqueId).name();
    }
    public static String setRole(String actorName, String coreUuid, String soulUuid, String role) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        return core.souls().role(core.server().m_6846_().m_11255_(actorName),
                UUID.fromString(coreUuid), UUID.fromString(soulUuid), role).name();
    }
    public static String sendOffensive(String actorName, String coreUuid, String soulUuid, String siegeUuid) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        return core.souls().sendOffensive(core.server().m_6846_().m_11255_(actorName),
                UUID.fromString(coreUuid), UUID.fromString(soulUuid), UUID.fromString(siegeUuid)).name();
    }
    /**
     * Unlike sendOffensive, no core UUID is taken; only the soul and the siege are identified.
     */
    public static String summonOffensive(String actorName, String soulUuid, String siegeUuid) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        return core.souls().summonOffensive(core.server().m_6846_().m_11255_(actorName),
                UUID.fromString(soulUuid), UUID.fromString(siegeUuid)).name();
    }
    public static String offensiveTeamJson(String siegeUuid) {
        return ChampionsCoreServer.get().souls().offensiveTeamJson(UUID.fromString(siegeUuid)); }
    /**
     * The clan tag stays raw text, while the operation id must parse as a UUID, unlike learn and
     * purchaseAttribute, which pass operationUuid through as text.
     */
    public static String offerTransfer(String actorName, String originCoreUuid, String soulUuid, String beneficiaryClanTag, String operationUuid) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        return core.souls().offerTransfer(core.server().m_6846_().m_11255_(actorName),
                UUID.fromString(originCoreUuid), UUID.fromString(soulUuid), beneficiaryClanTag, UUID.fromString(operationUuid)).name();
    }
    /**
     * The offer is identified only by its UUID plus the destination core; cancelTransfer takes the
     * same kind of offer id together with the acting core.
     */
    public static String acceptTransfer(String actorName, String destinationCoreUuid, String offerUuid) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        return core.souls().acceptTransfer(core.server().m_6846_().m_11255_(actorName),
                UUID.fromString(destinationCoreUuid), UUID.fromString(offerUuid)).name();
    }
    public static String cancelTransfer(String actorName, String coreUuid, String offerUuid) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        return core.souls().cancelTransfer(core.server().m_6846_().m_11255_(actorName),
                UUID.fromString(coreUuid), UUID.fromString(offerUuid)).name();
    }
    public static String grantExtraLives(String soulUuid, int amount, String operationUuid) {
        return ChampionsCoreServer.get().souls().grantLives(UUID.fromString(soulUuid), amount, operationUuid).name(); }
    public static String setRespawnSeconds(String soulUuid, int seconds) {
        // Converts seconds to ticks at 20 per second in long arithmetic, so 3 becomes 60L and a
        // large int cannot overflow the product.
        return ChampionsCoreServer.get().souls().setRespawnTicks(UUID.fromString(soulUuid), seconds * 20L).name(); }
    public static String lifecycleJson(String soulUuid) {
        return new com.google.gson.Gson().toJson(ChampionsCoreServer.get().souls().life(UUID.fromString(soulUuid))); }
    public static void registerBackend(SoulNpcBackend backend) {
        ChampionsCoreServer.get().souls().registerBackend(backend); }
    /** Server-thread only; invalid identifiers return the stable JSON sentinel {@code null}. */
    public static String careJson(String soulUuid) {
        ChampionsCoreServer.requireServerThreadStatic();
        // The catch also covers an IllegalArgumentException raised inside care, not only a
        // malformed UUID.
        try { return new com.google.gson.Gson().toJson(ChampionsCoreServer.get().souls().care(UUID.fromString(soulUuid))); }
        catch (IllegalArgumentException ignored) { return "null"; }
    }
    public static boolean completedSenzuOperation(UUID owner, String operation) {
        // Takes an already-parsed UUID, so no string validation happens here.
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().souls().completedSenzuOperation(owner, operation);
    }
    /** Server-thread only; invalid identifiers return an INVALID reason object. */
    public static String routeDiagnosticJson(String coreUuid) {
        ChampionsCoreServer.requireServerThreadStatic();
        // The catch also covers an IllegalArgumentException from routeDiagnostic itself, returning
        // the same version-1 INVALID object.
        try { return ChampionsCoreServer.get().souls().routeDiagnostic(UUID.fromString(coreUuid)); }
        catch (IllegalArgumentException ignored) { return "{\"version\":1,\"reason\":\"INVALID\"}"; }
    }

    /**
     * Typed overload used by the string form below; it returns the ResultCode itself instead of
     * its name.
     */
    public static ResultCode setRegeneration(UUID soulUuid, double percent, int seconds) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().souls().configureRegeneration(soulUuid, percent, seconds);
    }

    public static String setRegeneration(String soulUuid, double percent, int seconds) {
        ChampionsCoreServer.requireServerThreadStatic();
        // Both parse failures and any IllegalArgumentException from configureRegeneration map to
        // INVALID.
        try { return setRegeneration(UUID.fromString(soulUuid), percent, seconds).name(); }
        catch (IllegalArgumentException ignored) { return ResultCode.INVALID.name(); }
    }
    /**
     * Has no server-thread check of its own; registerJson performs that check before calling it.
     */
    public static ResultCode register(SoulDefinition definition) { return ChampionsCoreServer.get().souls().register(definition); }
    public static String setIconItem(String definitionId, String itemStoreId) {
        return ChampionsCoreServer.get().souls().setIconItem(definitionId, itemStoreId).name();
    }

    /** Gameplay-thread-only JSON boundary for Skript; accepts a bounded Soul Definition record. */
    public static String registerJson(String json) {
        ChampionsCoreServer.get().requireServerThread();
        // Null input, or input over 8192 characters, is refused before parsing; a 9000-character
        // record returns INVALID without reaching Gson.
        if (json == null || json.length() > 8192) return ResultCode.INVALID.name();
        // Any RuntimeException, whether from malformed JSON or from register itself, becomes
        // INVALID.
        try { return register(new com.google.gson.Gson().fromJson(json, SoulDefinition.class)).name(); }
        catch (RuntimeException ignored) { return ResultCode.INVALID.name(); }
    }

    public static String create(String ownerUuid, String definitionId) {
        // A null id from create reaches the script as an empty string.
        UUID id = ChampionsCoreServer.get().souls().create(UUID.fromString(ownerUuid), definitionId);
        return id == null ? "" : id.toString();
    }

    public static String equip(String playerName, String coreUuid, String soulUuid, int offset) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        // An unknown name leaves player null, which is handed to equip unchanged; offset is passed
        // through here without any range check.
        ServerPlayer player = core.server().m_6846_().m_11255_(playerName);
        return core.souls().equip(player, UUID.fromString(coreUuid), UUID.fromString(soulUuid), offset).name();
    }

    public static String release(String playerName, String coreUuid, String soulUuid) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        ServerPlayer player = core.server().m_6846_().m_11255_(playerName);
        return core.souls().release(player, UUID.fromString(coreUuid), UUID.fromString(soulUuid)).name();
    }

    public static String setFunction(String playerName, String coreUuid, String soulUuid, String function) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        ServerPlayer player = core.server().m_6846_().m_11255_(playerName);
        return core.souls().function(player, UUID.fromString(coreUuid), UUID.fromString(soulUuid), function).name();
    }

    public static String evolve(String playerName, String coreUuid, String soulUuid, int expectedLevel) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        ServerPlayer player = core.server().m_6846_().m_11255_(playerName);
        return core.souls().evolve(player, UUID.fromString(coreUuid), UUID.fromString(soulUuid), expectedLevel).name();
    }

    public static String snapshotJson(String playerName, String selectedCore) {
        // Defaults to the first page, 0.
        return snapshotJson(playerName, selectedCore, 0);
    }

    public static String snapshotJson(String playerName, String selectedCore, int page) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        core.requireServerThread();
        ServerPlayer player = core.server().m_6846_().m_11255_(playerName);
        // Returns an empty JSON object when no online player has that name.
        if (player == null) return "{}";
        // Null or blank text means no core is selected; any other text must be a valid UUID, or
        // UUID.fromString throws.
        UUID selected = selectedCore == null || selectedCore.isBlank() ? null : UUID.fromString(selectedCore);
        // The projection is turned into the returned JSON string through its toString.
        return core.souls().projection(player, selected, page).toString();
    }

    public static String recoverMissingNpc(String soulUuid) {
        return ChampionsCoreServer.get().souls().recoverMissingNpc(UUID.fromString(soulUuid)).name();
    }
}
