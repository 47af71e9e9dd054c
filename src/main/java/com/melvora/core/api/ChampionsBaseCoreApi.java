package com.melvora.core.api;

import com.melvora.core.api.model.BaseCoreDetails;
import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.CoreLevelDefinition;
import com.melvora.core.api.model.RaidWindow;
import com.melvora.core.api.territory.CoreTerritory;
import com.melvora.core.api.territory.CoreTerritoryResolver;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.core.BaseCoreService;
import com.melvora.core.server.core.CoreTerritories;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Synchronous API for base-core administration and consumers.
 * Most calls must run on the Minecraft server thread.
 */
public final class ChampionsBaseCoreApi {
    private ChampionsBaseCoreApi() {}

    /** Dismantles a core on behalf of a player. */
    public static ResultCode dismantle(ServerPlayer player, UUID coreId) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().dismantleCore(player, coreId);
    }

    /**
     * Sets the item returned when a core is dismantled.
     * Accepts a native ItemStack or a Bukkit/Skript item, converted through CraftItemStack.asNMSCopy.
     */
    public static void dismantleReturnItem(Object item) throws Exception {
        ChampionsCoreServer.requireServerThreadStatic();
        ItemStack stack;
        // Native stacks are used as given, with no copy at this point.
        if (item instanceof ItemStack native_) stack = native_;
        else {
            Object check = Objects.requireNonNull(item, "item");
            // Skript item types are first turned into a concrete Bukkit stack through getRandom.
            if (check.getClass().getName().startsWith("ch.njol.skript.")) check = check.getClass().getMethod("getRandom").invoke(check);
            Object server = Class.forName("org.bukkit.Bukkit").getMethod("getServer").invoke(null);
            // CraftItemStack lives in the same package as the running server class, so its name is
            // found from the server at runtime.
            Class<?> craft = Class.forName(server.getClass().getPackageName() + ".inventory.CraftItemStack");
            stack = null;
            // Picks the first asNMSCopy overload whose single parameter accepts the value.
            for (Method conversion : craft.getMethods())
                if (conversion.getName().equals("asNMSCopy") && conversion.getParameterCount() == 1
                        && conversion.getParameterTypes()[0].isInstance(check)) {
                    stack = (ItemStack) conversion.invoke(null, check);
                    break;
                }
            // Anything with no matching conversion is rejected rather than configured as null.
            if (stack == null) throw new IllegalArgumentException("unsupported_item");
        }
        ChampionsCoreServer.get().dismantleReturns().configure(stack);
    }

    /** Clears the dismantle return item. */
    public static void disableDismantleReturn() throws SQLException {
        ChampionsCoreServer.requireServerThreadStatic();
        // An empty stack is what marks dismantle returns as off.
        ChampionsCoreServer.get().dismantleReturns().configure(ItemStack.f_41583_);
    }

    /** Sets the dismantle return item from an SNBT string of at most 64 KiB. */
    public static void dismantleReturnSnbt(String snbt) throws Exception {
        ChampionsCoreServer.requireServerThreadStatic();
        // Limit is 64 × 1024 = 65,536 characters, checked before parsing.
        if (snbt == null || snbt.length() > 64 * 1024) throw new IllegalArgumentException("invalid_item");
        ItemStack stack = ItemStack.m_41712_(TagParser.m_129359_(snbt));
        // Unknown item ids decode to empty and are rejected here.
        if (stack.m_41619_()) throw new IllegalArgumentException("unknown_or_empty_item");
        ChampionsCoreServer.get().dismantleReturns().configure(stack);
    }

    /** Returns the queued dismantle returns as JSON. */
    public static String pendingDismantleReturns() {
        ChampionsCoreServer.requireServerThreadStatic();
        return new Gson().toJson(ChampionsCoreServer.get().dismantleReturns().pending());
    }

    /** Resolves a queued dismantle return by id. */
    public static boolean resolveDismantleReturn(String id, boolean alreadyDelivered) throws SQLException {
        ChampionsCoreServer.requireServerThreadStatic();
        // A malformed id throws IllegalArgumentException from UUID.fromString.
        return ChampionsCoreServer.get().dismantleReturns().resolve(UUID.fromString(id), alreadyDelivered);
    }

    public static ResultCode setIntegrity(UUID actor, UUID coreId, long value) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().cores().setIntegrity(actor, coreId, value);
    }

    public static ResultCode resetIntegrity(UUID actor, UUID coreId) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().cores().resetIntegrity(actor, coreId);
    }

    public static ResultCode adjustIntegrity(UUID actor, UUID coreId, long delta) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().cores().adjustIntegrity(actor, coreId, delta);
    }

    /** Places a core for a clan at a position. */
    public static ResultCode place(UUID actor, UUID clanId, ServerLevel level, BlockPos pos) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().cores().place(actor, clanId, level, pos);
    }

    public static ResultCode upgrade(UUID actor, UUID coreId) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().cores().upgrade(actor, coreId);
    }

    public static BaseCoreSnapshot info(UUID coreId) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().cores().snapshot(coreId);
    }

    public static BaseCoreDetails details(UUID coreId) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().cores().details(coreId);
    }

    /** Returns the snapshot of the core at a position, or null if there is none. */
    public static BaseCoreSnapshot at(String dimension, BlockPos pos) {
        ChampionsCoreServer.requireServerThreadStatic();
        BaseCoreService.BaseCore core = ChampionsCoreServer.get().cores().findAt(dimension, pos);
        return core == null ? null : core.snapshot(ChampionsCoreServer.get().config());
    }

    /** Returns snapshots of all cores. */
    public static Collection<BaseCoreSnapshot> list() {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().cores().snapshots();
    }

    /** Returns the configured level definitions. */
    public static Map<Integer, CoreLevelDefinition> levels() {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().config().levelDefinitions();
    }

    /** Sets the raid windows of a core. */
    public static ResultCode setRaidWindows(UUID actor, UUID coreId, Collection<RaidWindow> windows) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().cores().setRaidWindows(actor, coreId, windows);
    }

    public static ResultCode setPower(UUID actor, UUID coreId, boolean on) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().cores().setPower(actor, coreId, on);
    }

    /** Refills a core by the given amount. */
    public static ResultCode refill(UUID actor, UUID coreId, long amount) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().cores().refill(actor, coreId, amount);
    }

    public static boolean isOperational(UUID coreId) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().cores().isOperational(coreId);
    }

    /** Returns true when the core service forbids interaction at a position. */
    public static boolean isProtected(String dimension, BlockPos pos) {
        ChampionsCoreServer.requireServerThreadStatic();
        // Inverts canInteract: protected means interaction is not allowed.
        return !ChampionsCoreServer.get().cores().canInteract(dimension, pos);
    }

    /** Registers a territory resolver under an id. */
    public static void registerTerritoryResolver(String id, CoreTerritoryResolver resolver) {
        // No server-thread check here, unlike most calls in this class.
        CoreTerritories.register(id, resolver);
    }

    public static void unregisterTerritoryResolver(String id) { CoreTerritories.unregister(id); }

    /** Returns the territory of a core, or null when resolving it failed. */
    public static CoreTerritory territory(UUID coreId) {
        ChampionsCoreServer.requireServerThreadStatic();
        BaseCoreService.BaseCore core = ChampionsCoreServer.get().cores().find(coreId);
        CoreTerritory territory = ChampionsCoreServer.get().cores().territoryOf(core);
        // The FAILED sentinel is mapped to null for callers.
        return territory == CoreTerritories.FAILED ? null : territory;
    }

    /** Removes a core together with its world state, passing the actor and cause. */
    public static ResultCode removeWithWorld(UUID actor, UUID coreId, String cause) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().removeCoreWithWorld(coreId, actor, cause);
    }
}
