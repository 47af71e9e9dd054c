/*
 * Gives scripts blocking static calls over the cosmetics backend reached through CosmeticsForge:
 * granting and revoking items, equipping, presets, catalog and price administration, purchases and
 * JSON reports. Each public call goes through run. run clears the calling thread's lastError and
 * executes the body under a "script" cause on the server thread, either inline or by queuing it
 * and waiting up to five seconds. It turns any exception into a fallback value plus a
 * "ClassName:message" error string. Players are resolved by known, or by online when a connected
 * ServerPlayer is needed, and bus events reach a single script Listener through handlers that
 * registerListener installs once.
 */
package com.melvora.core.api;

import com.melvora.core.api.event.CosmeticAccessEvent;
import com.melvora.core.api.event.CosmeticEquipEvent;
import com.melvora.core.api.event.CosmeticPurchaseEvent;
import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.api.CosmeticsAdmin;
import com.melvora.core.cosmetics.server.CosmeticJson;
import com.melvora.core.cosmetics.server.CosmeticsForge;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Narrow, synchronous surface exposed to scripts. No service object escapes. Mutations authorize as
 * SCRIPT and run on the server thread; failures are reported through {@link #lastError()}.
 */
public final class ChampionsCosmeticsScriptApi {
    private ChampionsCosmeticsScriptApi() {}

    /**
     * kind is only ever "equip", "access" or "purchase", and player is the player's UUID rendered
     * as text.
     */
    @FunctionalInterface
    public interface Listener { void event(String kind, String player, String item, String code); }

    /**
     * Actor under which each admin request and offline equip in this class is authorized; one
     * instance is shared by all calls.
     */
    private static final CosmeticsAdmin.Actor SCRIPT =
            new CosmeticsAdmin.Actor(null, "SCRIPT", true);
    /**
     * Per-thread error text that run resets to "" before each call, so a thread that got a
     * fallback value reads the reason through lastError.
     */
    private static final ThreadLocal<String> LAST_ERROR = ThreadLocal.withInitial(() -> "");
    /**
     * Volatile so event threads see the latest listener without locking; writes happen under the
     * class lock.
     */
    private static volatile Listener listener;
    /**
     * Read and written only inside synchronized registerListener, so the bus handlers are added at
     * most once per class load.
     */
    private static boolean bridged;

    public static String lastError() { return LAST_ERROR.get(); }

    public static boolean give(String player, String item) {
        return access(player, item, "grant");
    }

    public static boolean revoke(String player, String item) {
        return access(player, item, "revoke");
    }

    public static boolean resetAccess(String player, String item) {
        return access(player, item, "reset_access");
    }

    /**
     * Shared by give, revoke and resetAccess, which differ only in the operation string. The
     * ownership snapshot is taken right before the request so its revision is sent along with the
     * current catalog revision. A rejected result becomes an exception in accepted, so the caller
     * sees false with the code in lastError.
     */
    private static boolean access(String player, String item, String operation) {
        return run(() -> {
            CosmeticsAdmin.Target target = known(player);
            var ownership = CosmeticsForge.ownership().snapshot(target.id());
            accepted(CosmeticsForge.admin().perform(SCRIPT,
                    new CosmeticsAdmin.AdminRequest(operation, revision(), item, null,
                            null, null, target.id(), ownership.revision(), null)));
            return true;
        }, false);
    }

    /**
     * Returns whatever grantCollection reports, or -1 when run fails.
     */
    public static int grantCollection(String player, String collectionId) {
        return run(() -> CosmeticsForge.grantCollection(SCRIPT, known(player).id(), collectionId), -1);
    }

    /**
     * False for an unknown item or a revoked one; otherwise true when the policy is FREE or the
     * player owns the item. Example: a FREE item that was revoked still reports false because the
     * revoke check comes first.
     */
    public static boolean has(String player, String item) {
        return run(() -> {
            var target = known(player);
            if (!CosmeticsForge.service().catalog().items().containsKey(item)) return false;
            return !CosmeticsForge.ownership().revoked(target.id(), item) && (CosmeticsForge.policy(item).access()
                    == CosmeticsAdmin.AccessMode.FREE || CosmeticsForge.ownership().owns(target.id(), item));
        }, false);
    }

    public static boolean equip(String player, String category, String item) {
        // New selections are visible and carry no tint.
        return run(() -> change(player, category, new Cosmetics.Selection(item, true, null)), false);
    }

    public static boolean unequip(String player, String category) {
        // A null selection clears the category.
        return run(() -> change(player, category, null), false);
    }

    /**
     * Keeps the item and tint and changes only visibility; fails with category_not_equipped when
     * the category has no selection.
     */
    public static boolean visible(String player, String category, boolean visible) {
        return run(() -> {
            var target = known(player);
            var old = CosmeticsForge.selection(target.id(), category);
            if (old == null) throw new IllegalArgumentException("category_not_equipped");
            return change(player, category, new Cosmetics.Selection(old.itemId(), visible, old.tint()));
        }, false);
    }

    public static boolean setTint(String player, String category, String tint) {
        return run(() -> {
            var target = known(player);
            var old = CosmeticsForge.selection(target.id(), category);
            if (old == null) throw new IllegalArgumentException("category_not_equipped");
            // Null, blank or "none" in any case clears the tint; other values are trimmed, so "
            // #ff0000 " is stored as "#ff0000".
            String value = tint == null || tint.isBlank() || tint.equalsIgnoreCase("none")
                    ? null : tint.trim();
            return change(player, category, new Cosmetics.Selection(old.itemId(), old.visible(), value));
        }, false);
    }

    /**
     * Picks the write path by whether the lookup finds a connected ServerPlayer. Absent players
     * are written through equipOffline, and present ones through an equip admin request that
     * carries the catalog revision and the player's current state revision. Both paths return
     * true, so a failure shows up only as an exception.
     */
    private static boolean change(String player, String category, Cosmetics.Selection selection) throws Exception {
        var target = known(player);
        ServerPlayer online = CosmeticsForge.currentServer().m_6846_().m_11259_(target.id());
        if (online == null) {
            CosmeticsForge.equipOffline(SCRIPT, target.id(), category, selection);
            return true;
        }
        accepted(CosmeticsForge.admin().perform(SCRIPT,
                CosmeticsAdmin.equipRequest(revision(), target.id(),
                        CosmeticsForge.service().state(target.id()).revision(), category, selection)));
        return true;
    }

    public static String pendingJson(String player) {
        return run(() -> CosmeticJson.write(CosmeticsForge.pending().load(known(player).id())), "[]");
    }

    /**
     * The name is trimmed and cut to 40 chars and the id is derived from it, so saving the same
     * name again, in any case, targets the same id.
     */
    public static boolean savePreset(String player, String name) {
        return run(() -> {
            var target = known(player);
            String clean = presetName(name);
            var service = CosmeticsForge.service();
            // When the player isn't connected, the state is read through service.state and the
            // finally block calls logout, so the access is paired with logout even when saving
            // fails.
            boolean temporary = CosmeticsForge.currentServer().m_6846_().m_11259_(target.id()) == null;
            try {
                var current = service.state(target.id());
                var result = service.savePreset(target.id(), current.revision(),
                        new Cosmetics.Preset(presetId(clean), clean, current.loadout()));
                if (!result.accepted()) throw new IllegalStateException(result.code() + ":" + result.detail());
                return true;
            } finally {
                if (temporary) service.logout(target.id());
            }
        }, false);
    }

    public static boolean applyPreset(String player, String nameOrId) {
        return run(() -> {
            var target = known(player);
            var service = CosmeticsForge.service();
            ServerPlayer online = CosmeticsForge.currentServer().m_6846_().m_11259_(target.id());
            Cosmetics.State state;
            try {
                state = service.state(target.id());
            } finally {
                // For an absent player, logout runs right after the state read and before anything
                // is applied, because that path then writes through equipOffline rather than the
                // service.
                if (online == null) service.logout(target.id());
            }
            var preset = findPreset(state, nameOrId);
            if (preset == null) throw new IllegalArgumentException("preset_unknown");
            if (online == null) {
                // Current categories come first in their existing order, then categories found
                // only in the preset; get yields null for any category the preset lacks.
                LinkedHashSet<String> categories = new LinkedHashSet<>(state.loadout().equipment().keySet());
                categories.addAll(preset.loadout().equipment().keySet());
                // Offline players get each category of the current or preset loadout written individually;
                // categories missing from the preset are cleared.
                for (String category : categories) {
                    CosmeticsForge.equipOffline(SCRIPT, target.id(), category,
                            preset.loadout().equipment().get(category));
                }
                return true;
            }
            // A connected player gets the whole preset loadout in one applyTrusted call against
            // the catalog revision and the state revision read above.
            var result = service.applyTrusted(target.id(), new Cosmetics.ApplyRequest(
                    service.catalog().revision(), state.revision(), preset.loadout()));
            if (!result.accepted()) throw new IllegalStateException(result.code() + ":" + result.detail());
            return true;
        }, false);
    }

    /**
     * Lookup follows findPreset's order, and the delete uses the matched preset's stored id, with
     * the same offline logout pairing as savePreset.
     */
    public static boolean deletePreset(String player, String nameOrId) {
        return run(() -> {
            var target = known(player);
            var service = CosmeticsForge.service();
            boolean temporary = CosmeticsForge.currentServer().m_6846_().m_11259_(target.id()) == null;
            try {
                var state = service.state(target.id());
                var preset = findPreset(state, nameOrId);
                if (preset == null) throw new IllegalArgumentException("preset_unknown");
                var result = service.deletePreset(target.id(), state.revision(), preset.id());
                if (!result.accepted()) throw new IllegalStateException(result.code() + ":" + result.detail());
                return true;
            } finally {
                if (temporary) service.logout(target.id());
            }
        }, false);
    }

    /**
     * Returns the presets as JSON, or "{}" on failure, with the same offline logout pairing as
     * savePreset.
     */
    public static String presetsJson(String player) {
        return run(() -> {
            var target = known(player);
            var service = CosmeticsForge.service();
            boolean temporary = CosmeticsForge.currentServer().m_6846_().m_11259_(target.id()) == null;
            try {
                return CosmeticJson.write(service.state(target.id()).presets());
            } finally {
                if (temporary) service.logout(target.id());
            }
        }, "{}");
    }

    /**
     * Example: "  Night Raid  " becomes "Night Raid", and a 50-char name keeps its first 40 chars.
     */
    private static String presetName(String name) {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("preset_name_required");
        String clean = name.trim();
        return clean.substring(0, Math.min(40, clean.length()));
    }

    /**
     * The id is "champions:visual_" plus the 32 hex digits of a name-based UUID built from a fixed
     * prefix and the lowercased name, so "Raid" and "RAID" share one id.
     */
    private static String presetId(String name) {
        return "champions:visual_" + UUID.nameUUIDFromBytes(
                ("champions-cosmetics-preset\n" + name.toLowerCase(Locale.ROOT))
                        .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /**
     * Tries three lookups in order: the trimmed value as a stored id, then the id derived from it
     * as a name (cut to 40 chars like presetName), then a case-insensitive scan of stored names.
     * Null or blank input returns null, which callers turn into preset_unknown.
     */
    private static Cosmetics.Preset findPreset(Cosmetics.State state, String nameOrId) {
        if (nameOrId == null || nameOrId.isBlank()) return null;
        String value = nameOrId.trim();
        Cosmetics.Preset byId = state.presets().get(value);
        if (byId != null) return byId;
        byId = state.presets().get(presetId(value.substring(0, Math.min(40, value.length()))));
        if (byId != null) return byId;
        for (Cosmetics.Preset candidate : state.presets().values())
            if (candidate.name().equalsIgnoreCase(value)) return candidate;
        return null;
    }

    /**
     * Zero means FREE, and any other value, including a negative one, means SHOP. Example:
     * setPrice("hat", 250) requests SHOP at 250.
     */
    public static boolean setPrice(String item, long lumens) {
        return setAccess(item, lumens == 0 ? "FREE" : "SHOP", lumens);
    }

    public static boolean setAccess(String item, String mode, long lumens) {
        return run(() -> {
            // Uppercasing makes the mode case-insensitive. An unknown mode makes valueOf throw
            // IllegalArgumentException and a null mode throws NullPointerException; both end as
            // false with the reason in lastError.
            var policy = new CosmeticsAdmin.ItemPolicy(CosmeticsAdmin.AccessMode.valueOf(
                    mode.toUpperCase(Locale.ROOT)), lumens);
            accepted(CosmeticsForge.admin().perform(SCRIPT, new CosmeticsAdmin.AdminRequest(
                    "set_policy", revision(), item, null, policy, null, null, 0, null)));
            return true;
        }, false);
    }

    /**
     * Unknown items and other failures both return -1; lastError carries the reason.
     */
    public static long price(String item) {
        return run(() -> {
            if (!CosmeticsForge.service().catalog().items().containsKey(item)) {
                throw new IllegalArgumentException("item_unknown");
            }
            return CosmeticsForge.policy(item).priceLumens();
        }, -1L);
    }

    public static boolean upsertItem(String json) {
        return run(() -> {
            // The item id comes from the parsed JSON, so JSON that fails to parse ends the call
            // before any request is sent.
            var item = CosmeticJson.item(json);
            accepted(CosmeticsForge.admin().perform(SCRIPT, new CosmeticsAdmin.AdminRequest(
                    "upsert_item", revision(), item.id(), item, null, null, null, 0, null)));
            return true;
        }, false);
    }

    public static boolean removeItem(String item) {
        return run(() -> {
            accepted(CosmeticsForge.admin().perform(SCRIPT, new CosmeticsAdmin.AdminRequest(
                    "remove_item", revision(), item, null, null, null, null, 0, null)));
            return true;
        }, false);
    }

    public static boolean upsertCategory(String json) {
        return run(() -> {
            var category = CosmeticJson.read(json, Cosmetics.Category.class);
            accepted(CosmeticsForge.admin().perform(SCRIPT, new CosmeticsAdmin.AdminRequest(
                    "upsert_category", revision(), null, null, null, category, null, 0, null)));
            return true;
        }, false);
    }

    public static boolean rollbackCatalog() {
        return run(() -> {
            accepted(CosmeticsForge.admin().perform(SCRIPT, new CosmeticsAdmin.AdminRequest(
                    "rollback_catalog", revision(), null, null, null, null, null, 0, null)));
            return true;
        }, false);
    }

    public static boolean importConfig(String json) {
        return run(() -> {
            // No result is checked here; success means importConfig returned without throwing.
            CosmeticsForge.admin().importConfig(SCRIPT,
                    CosmeticJson.read(json, CosmeticsAdmin.Config.class));
            return true;
        }, false);
    }

    public static boolean open(String player) {
        // Requires the player to be connected and returns whatever open reports.
        return run(() -> CosmeticsForge.open(online(player)), false);
    }

    public static boolean openAdmin(String player) {
        return run(() -> {
            ServerPlayer target = online(player);
            // Checks the target player's own admin permission before opening the admin screen.
            if (!CosmeticsForge.mayAdmin(target)) throw new SecurityException("admin_permission_required");
            return CosmeticsForge.openAdmin(target);
        }, false);
    }

    public static String catalogJson() {
        // Map.of rejects null values, so a null catalog or policy map ends as "{}" with a
        // NullPointerException in lastError.
        return run(() -> CosmeticJson.write(Map.of(
                "catalog", CosmeticsForge.service().catalog(),
                "policies", CosmeticsForge.admin().config().policies()), 327680), "{}");
    }

    public static String playerJson(String player) {
        return run(() -> {
            var target = known(player);
            var service = CosmeticsForge.service();
            boolean temporary = CosmeticsForge.currentServer().m_6846_().m_11259_(target.id()) == null;
            try {
                // Same offline logout pairing as savePreset around the state read.
                return CosmeticJson.write(Map.of(
                        "player", target,
                        "state", service.state(target.id()),
                        "ownership", CosmeticsForge.ownership().snapshot(target.id()),
                        "balanceLumens", CosmeticsForge.balance(target.id())));
            } finally {
                if (temporary) service.logout(target.id());
            }
        }, "{}");
    }

    public static String auditJson() {
        return run(() -> CosmeticJson.write(
                CosmeticsForge.admin().snapshot(SCRIPT, "", null).audit()), "[]");
    }

    public static String purchasesJson(String player) {
        return run(() -> CosmeticJson.write(
                CosmeticsForge.purchases().history(known(player).id())), "[]");
    }

    /**
     * Requires a connected buyer. After the purchase the player is refreshed and purchased is
     * called with the "script" source, and then the result is returned as JSON.
     */
    public static String buy(String player, String item, String operationKey) {
        return run(() -> {
            ServerPlayer online = online(player);
            // Its return value is discarded.
            Cosmetics.id(item);
            // The key must be 1 to 128 chars with no character below 32; for example, a key
            // containing a tab or newline is rejected.
            if (operationKey == null || operationKey.isBlank() || operationKey.length() > 128
                    || operationKey.chars().anyMatch(character -> character < 32)) {
                throw new IllegalArgumentException("operation_key_1_to_128_required");
            }
            // The request id is derived from player, item and operation key, so repeating a key repeats the request.
            UUID request = UUID.nameUUIDFromBytes(("champions-cosmetics-script\n" + online.m_20148_()
                    + "\n" + item + "\n" + operationKey).getBytes(StandardCharsets.UTF_8));
            var result = CosmeticsForge.purchases().buyServerQuoted(
                    online.m_20148_(), item, request);
            CosmeticsForge.refresh(online);
            CosmeticsForge.purchased(online.m_20148_(), result, "script");
            return CosmeticJson.write(result);
        }, "{}");
    }

    /**
     * requestId must parse as a UUID, and rendering it again gives canonical lowercase text, so
     * "ABC…" and "abc…" send the same value. The admin result is returned as JSON only when it was
     * accepted.
     */
    public static String reconcilePurchase(String player, String requestId) {
        return run(() -> {
            var target = known(player);
            var result = CosmeticsForge.admin().perform(SCRIPT, new CosmeticsAdmin.AdminRequest(
                    "reconcile_purchase", revision(), null, null, null, null, target.id(),
                    0, java.util.UUID.fromString(requestId).toString()));
            accepted(result);
            return CosmeticJson.write(result);
        }, "{}");
    }

    /**
     * Replaces any earlier listener, and a null value throws NullPointerException before anything
     * changes. The three bus handlers are added at LOWEST priority on the first call only and
     * forward through notify, so later calls just swap the target.
     */
    public static synchronized void registerListener(Listener value) {
        listener = Objects.requireNonNull(value);
        if (!bridged) {
            bridged = true;
            var bus = MinecraftForge.EVENT_BUS;
            bus.addListener(EventPriority.LOWEST, (CosmeticEquipEvent event) ->
                    notify("equip", event.playerId(), String.join(",", event.changedCategories()),
                            event.cause()));
            bus.addListener(EventPriority.LOWEST, (CosmeticAccessEvent event) ->
                    notify("access", event.playerId(), event.itemId(), event.operation()));
            bus.addListener(EventPriority.LOWEST, (CosmeticPurchaseEvent event) ->
                    notify("purchase", event.playerId(), event.itemId(), event.code()));
        }
    }

    /**
     * Uses a reference comparison, so only the registered instance can clear it; the bus handlers
     * stay installed and do nothing while listener is null.
     */
    public static synchronized boolean unregisterListenerIfSame(Listener value) {
        if (listener != value) return false;
        listener = null;
        return true;
    }

    private static void notify(String kind, UUID player, String item, String code) {
        // Reading the volatile field once keeps the null check and the call on the same listener,
        // even if another thread unregisters in between.
        Listener current = listener;
        if (current == null) return;
        try {
            // The LAST_ERROR written below belongs to the thread that fired the event, not to a
            // script caller's thread.
            current.event(kind, player.toString(), item, code);
        } catch (RuntimeException failure) {
            // A listener failure must not propagate; only the exception class is recorded.
            LAST_ERROR.set("listener:" + failure.getClass().getSimpleName());
        }
    }

    /**
     * Catalog revision sent with the admin requests here, read fresh on each call.
     */
    private static long revision() { return CosmeticsForge.service().catalog().revision(); }
    private static CosmeticsAdmin.Target known(String value) {
        CosmeticsAdmin.Target target = CosmeticsForge.directory().resolve(value);
        // A null from resolve means the directory found no online or cached profile for the value.
        if (target == null) throw new IllegalArgumentException("unknown_player_use_online_or_cached_profile");
        return target;
    }

    private static ServerPlayer online(String value) {
        var target = known(value);
        // A null result means the player isn't connected.
        ServerPlayer player = CosmeticsForge.currentServer().m_6846_().m_11259_(target.id());
        if (player == null) throw new IllegalArgumentException("player_must_be_online");
        return player;
    }

    /**
     * Turns a rejected admin result into an exception with the text "code:message", which run
     * records in lastError.
     */
    private static void accepted(CosmeticsAdmin.AdminResult result) {
        if (!result.accepted()) {
            throw new IllegalArgumentException(result.code() + ":" + result.message());
        }
    }

    /**
     * Returns the action's value, or unavailable on any failure with lastError set. Example: a
     * rejected request with code denied and message nope ends as false with lastError
     * "IllegalArgumentException:denied:nope".
     */
    private static <T> T run(Callable<T> action, T unavailable) {
        LAST_ERROR.set("");
        MinecraftServer server = CosmeticsForge.currentServer();
        if (server == null) { LAST_ERROR.set("cosmetics_server_unavailable"); return unavailable; }
        // The "script" cause scope is closed by try-with-resources whether the action returns or
        // throws.
        Callable<T> scripted = () -> {
            try (var cause = CosmeticsForge.cause("script")) { return action.call(); }
        };
        try {
            // When m_18695_ reports true the action runs inline on this thread; otherwise it is
            // queued with execute and awaited.
            if (server.m_18695_()) return scripted.call();
            CompletableFuture<T> result = new CompletableFuture<>();
            // Phase values are 0 queued, 1 running, 2 finished and 3 abandoned by the waiter. The
            // task runs only if it wins the move from 0 to 1, and the waiter cancels only if it
            // wins the move from 0 to 3, so only one side can claim a task that is still queued.
            AtomicInteger phase = new AtomicInteger();
            server.execute(() -> {
                if (!phase.compareAndSet(0, 1)) return;
                try {
                    result.complete(scripted.call());
                } catch (Throwable failure) {
                    result.completeExceptionally(failure);
                } finally {
                    phase.set(2);
                }
            });
            try {
                // Example: the server thread stays busy past 5 s and the wait times out. If the
                // task hadn't started, phase moves from 0 to 3, the task later returns without
                // running and the message says cancelled; if it had started, the message says the
                // outcome is unknown.
                return result.get(5, TimeUnit.SECONDS);
            } catch (TimeoutException timeout) {
                // Moving phase from 0 to 3 stops the queued task if it has not started yet.
                boolean cancelled = phase.compareAndSet(0, 3);
                throw new IllegalStateException(cancelled
                        ? "server_timeout_cancelled_before_execution"
                        : "server_timeout_outcome_unknown_query_state_or_same_purchase_key");
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag that the interrupted wait cleared.
                Thread.currentThread().interrupt();
                boolean cancelled = phase.compareAndSet(0, 3);
                throw new IllegalStateException(cancelled
                        ? "server_wait_interrupted_cancelled_before_execution"
                        : "server_wait_interrupted_outcome_unknown_query_state_or_same_purchase_key");
            }
        } catch (Exception failure) {
            if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            // Failures from the queued task arrive wrapped in ExecutionException, so the cause is
            // unwrapped to report the real exception class and message.
            Throwable cause = (failure instanceof ExecutionException)
                    && failure.getCause() != null ? failure.getCause() : failure;
            // A null message is reported as operation_failed.
            LAST_ERROR.set(cause.getClass().getSimpleName() + ":"
                    + (cause.getMessage() == null ? "operation_failed" : cause.getMessage()));
            return unavailable;
        }
    }
}
