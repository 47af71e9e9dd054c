/*
 * Connects the server-side cosmetics system to the Forge event bus and exposes static entry points
 * for network handlers and commands. install registers the network channels and listeners once.
 * start builds the catalog, disk stores, service, ownership, pending store, directory, admin
 * service and two purchase services into static fields, and stop or a failed start sets them back
 * to null. Login, respawn and dimension changes run sync, which reconciles the player's state and
 * sends it out, while logout drops per-player caches. Accessors such as service() require the
 * server thread and a running service. Player requests pass per-player rate windows first, and a
 * thread-local cause string, set through Cause scopes, tags equip events.
 */
package com.melvora.core.cosmetics.server;

import com.melvora.core.api.event.CosmeticAccessEvent;
import com.melvora.core.api.event.CosmeticEquipEvent;
import com.melvora.core.api.event.CosmeticPurchaseEvent;
import com.melvora.core.cosmetics.api.ChampionsCosmeticsApi;
import com.melvora.core.cosmetics.api.CosmeticBundles;
import com.melvora.core.cosmetics.api.CosmeticCollections;
import com.melvora.core.cosmetics.api.CosmeticProvider;
import com.melvora.core.cosmetics.api.CosmeticPurchase;
import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.api.CosmeticsAdmin;
import com.melvora.core.cosmetics.network.CosmeticsAdminNetwork;
import com.melvora.core.cosmetics.network.CosmeticsNetwork;
import com.melvora.core.cosmetics.network.CosmeticsShopNetwork;
import com.melvora.core.cosmetics.server.economy.AtomicPurchaseJournal;
import com.melvora.core.cosmetics.server.economy.CoreLumensEconomy;
import com.melvora.core.cosmetics.server.economy.CosmeticBundleSales;
import com.melvora.core.cosmetics.server.economy.CosmeticPurchaseService;
import com.melvora.core.server.pause.PauseMenuContributions;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static holder only; the private constructor prevents instances, and all state lives in the
 * static fields below.
 */
public final class CosmeticsForge {
    private static final Logger LOG = LoggerFactory.getLogger("ChampionsCore/Cosmetics");

    /**
     * Non-null only between a successful start and stop; available() and every player entry point
     * test it before doing anything.
     */
    private static CosmeticService service;
    /**
     * Volatile so that a read from a thread other than the server's, as in registerProviders, sees
     * the value most recently written by start or stop.
     */
    private static volatile MinecraftServer server;
    private static CosmeticOwnershipService ownership;
    private static CosmeticAdminService administration;
    private static CosmeticPlayerDirectory directory;
    /**
     * Single-item purchases; bundles go through the separate service below, which keeps its own
     * journal folder.
     */
    private static CosmeticPurchaseService purchases;
    private static CosmeticPurchaseService bundlePurchases;
    /** No bundle config is loaded anywhere, so the empty config applies: no bundle is on sale. */
    private static final CosmeticBundleSales.Source BUNDLES = new CosmeticBundleSales.Source() {
        @Override public CosmeticBundles.Config config() { return CosmeticBundles.Config.empty(); }
        @Override public Cosmetics.Snapshot snapshot(UUID player) throws IOException { return service.snapshot(player); }
        @Override public String eligible(UUID player, String item) { return service.purchaseEligible(player, item); }
        @Override public long now() { return System.currentTimeMillis(); }
    };
    private static CosmeticPendingStore pending;
    /**
     * Set once by install and never cleared, not even by stop, so a second install call always
     * fails.
     */
    private static boolean installed;
    /**
     * Denies every node until install replaces it with the caller's resolver.
     */
    private static BiPredicate<ServerPlayer, String> permissions = (player, node) -> false;
    /**
     * Accepted once per successful start, before any provider in EXTRA_PROVIDERS.
     */
    private static Consumer<ChampionsCosmeticsApi> registration = api -> {};
    /**
     * Copy-on-write because registerProviders appends without a thread check while start may be
     * iterating the list.
     */
    private static final List<Consumer<ChampionsCosmeticsApi>> EXTRA_PROVIDERS = new CopyOnWriteArrayList<>();
    /**
     * Defaults to "player" on every thread; Cause scopes overwrite it temporarily and the equip
     * transition listener reads it.
     */
    private static final ThreadLocal<String> CAUSE = ThreadLocal.withInitial(() -> "player");
    /**
     * Millisecond time of each player's last accepted open, used by open for its 500 ms throttle;
     * cleared on logout and stop.
     */
    private static final Map<UUID, Long> openedAt = new HashMap<>();
    /**
     * Timestamps of recent player requests, oldest first, for the sliding window in action.
     */
    private static final Map<UUID, ArrayDeque<Long>> requestWindows = new HashMap<>();
    /**
     * Same shape as requestWindows but a separate budget, shared by openAdmin and adminAction.
     */
    private static final Map<UUID, ArrayDeque<Long>> adminWindows = new HashMap<>();
    private CosmeticsForge() {}

    /**
     * installed is set before any other step, so if a later step throws, a retry still fails
     * instead of registering channels and listeners twice. A null resolver or providers argument
     * is rejected at this point.
     */
    public static void install(BiPredicate<ServerPlayer, String> permissionResolver, Consumer<ChampionsCosmeticsApi> providers) {
        if (installed) throw new IllegalStateException("cosmetics_already_installed");
        installed = true;
        permissions = Objects.requireNonNull(permissionResolver);
        registration = Objects.requireNonNull(providers);
        CosmeticsNetwork.register();
        CosmeticsAdminNetwork.register();
        CosmeticsShopNetwork.register();
        IEventBus bus = MinecraftForge.EVENT_BUS;
        // Forge matches each method reference to its event type from the parameter; these handlers
        // do the whole lifecycle described for start, stop, login and the others.
        bus.addListener(CosmeticsForge::start); bus.addListener(CosmeticsForge::stop);
        bus.addListener(CosmeticsForge::login); bus.addListener(CosmeticsForge::logout); bus.addListener(CosmeticsForge::tracking);
        bus.addListener(CosmeticsForge::respawn); bus.addListener(CosmeticsForge::dimension); bus.addListener(CosmeticsAdminCommands::register);
        try {
            // add returns null on success or a refusal reason. LinkageError is caught as well, so
            // if the pause menu classes cannot be loaded, only a warning is logged and install
            // still completes.
            String refused = PauseMenuContributions.add(PAUSE_ENTRY, false);
            if (refused != null) LOG.warn("Cosmetics pause menu entry refused: {}", refused);
        } catch (RuntimeException | LinkageError failure) { LOG.warn("Cosmetics pause menu entry unavailable", failure); }
    }

    /**
     * The consumer is stored permanently and therefore runs at every later start. If a server is
     * already running, it also runs once now, queued onto the server thread with execute, and is
     * skipped if the service has gone away by the time the task runs.
     */
    public static void registerProviders(Consumer<ChampionsCosmeticsApi> providers) {
        Objects.requireNonNull(providers);
        EXTRA_PROVIDERS.add(providers);
        var running = server;
        if (running != null) running.execute(() -> {
            if (service != null) {
                try { providers.accept(api()); }
                catch (RuntimeException failure) { LOG.error("Cosmetics provider registration failed", failure); }
            }
        });
    }

    public static boolean available() { return service != null; }
    /**
     * Builds a new wrapper on each call. Its catalog replacement callback goes through
     * admin().replace with a trusted actor named SERVER_API, so the callback must run on the
     * server thread, and an IOException is rethrown as UncheckedIOException.
     */
    public static ChampionsCosmeticsApi api() {
        if (service == null) throw new IllegalStateException("cosmetics_server_unavailable");
        return new ChampionsCosmeticsApi(service, catalog -> {
            try { admin().replace(new CosmeticsAdmin.Actor(null, "SERVER_API", true), catalog); }
            catch (IOException failure) { throw new UncheckedIOException(failure); }
        });
    }
    public static MinecraftServer currentServer() { return server; }
    /**
     * Throws unless a server is set and its m_18695_ returns true; start passes this method to the
     * services as their thread check.
     */
    public static void assertThread() { if (server == null || !server.m_18695_()) throw new IllegalStateException("cosmetics_requires_server_thread"); }
    /**
     * Checks the thread before availability, so a call from another thread fails with the thread
     * error even when the service is down.
     */
    public static CosmeticService service() { assertThread(); if (service == null) throw new IllegalStateException("cosmetics_server_unavailable"); return service; }
    /**
     * Calls service() only for its checks. After a successful start, every field it guards is
     * non-null together, because a failure anywhere in start nulls them all.
     */
    public static CosmeticAdminService admin() { service(); if (administration == null) throw new IllegalStateException("cosmetics_admin_unavailable"); return administration; }
    public static CosmeticOwnershipService ownership() { service(); return ownership; }
    public static CosmeticPurchaseService purchases() { service(); return purchases; }
    public static CosmeticPlayerDirectory directory() { service(); return directory; }
    public static CosmeticPendingStore pending() { service(); if (pending == null) throw new IllegalStateException("cosmetics_pending_unavailable"); return pending; }
    public static CosmeticsAdmin.ItemPolicy policy(String item) { return admin().policy(item); }

    /**
     * Creates a fresh economy handle per call; any RuntimeException turns into an empty string,
     * which callers receive in place of a balance.
     */
    public static String balance(UUID player) {
        assertThread();
        try { return new CoreLumensEconomy().balance(player); }
        catch (RuntimeException unavailable) { return ""; }
    }

    /**
     * Denies a null player and, if the resolver throws, logs the failure and denies, so a broken
     * permission service never grants admin.
     */
    public static boolean mayAdmin(ServerPlayer player) {
        assertThread();
        try { return player != null && permissions.test(player, "championscore.cosmetics.admin"); }
        catch (RuntimeException failure) { LOG.error("Admin permission service unavailable", failure); return false; }
    }

    /**
     * The display name is cut to its first 24 characters and joined with "@" and the UUID from
     * m_20148_, so a 30-character name keeps only 24. The actor is never marked as the trusted
     * server.
     */
    public static CosmeticsAdmin.Actor actor(ServerPlayer player) {
        String name = player.m_36316_().getName();
        return new CosmeticsAdmin.Actor(player.m_20148_(), name.substring(0, Math.min(24, name.length())) + "@" + player.m_20148_(), false);
    }

    /**
     * Scoped override of CAUSE. Nested scopes restore in reverse order: inside an "admin" scope,
     * opening and closing a "reconcile" scope puts "admin" back.
     */
    public static final class Cause implements AutoCloseable {
        /**
         * The field initializer runs before the constructor body, so previous captures the outer
         * cause before CAUSE.set replaces it.
         */
        private final String previous = CAUSE.get(); private boolean closed; private Cause(String cause) { CAUSE.set(cause); }
        /**
         * The closed flag makes a second close a no-op, so it cannot restore a stale value over a
         * newer scope.
         */
        @Override public void close() { if (closed) return; closed = true; CAUSE.set(previous); }
    }

    public static Cause cause(String cause) { return new Cause(Objects.requireNonNull(cause)); }
    /**
     * Listener failures are logged and swallowed, so callers that have already written state, such
     * as a purchase grant, continue normally.
     */
    private static void post(Event event) {
        try { MinecraftForge.EVENT_BUS.post(event); }
        catch (RuntimeException failure) { LOG.error("Cosmetics event listener failed: {}", event.getClass().getSimpleName(), failure); }
    }

    /**
     * Reads the bundled default price table, keeping only entries for items of
     * the given catalog. A missing or malformed table yields an empty map, so
     * items without a policy stay GRANT-only; a bad entry is skipped.
     */
    private static Map<String, CosmeticsAdmin.ItemPolicy> defaultPrices(Cosmetics.Catalog catalog) {
        Map<String, CosmeticsAdmin.ItemPolicy> out = new LinkedHashMap<>();
        // try-with-resources closes the stream on every path, including the early return for a
        // missing resource.
        try (var in = CosmeticsForge.class.getResourceAsStream("/assets/championscore/cosmetics/precos_padrao.json")) {
            if (in == null) { LOG.warn("Cosmetics: no bundled price table; items without a policy are GRANT only"); return out; }
            var root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("policies");
            for (var entry : root.entrySet()) {
                // Entries for items absent from the catalog are dropped silently, without a
                // warning.
                if (!catalog.items().containsKey(entry.getKey())) continue;
                var policy = entry.getValue().getAsJsonObject();
                // valueOf throws on an unknown access name and getAsLong throws on a missing or
                // non-numeric price; either way only this entry is skipped.
                try {
                    out.put(entry.getKey(), new CosmeticsAdmin.ItemPolicy(
                            CosmeticsAdmin.AccessMode.valueOf(policy.get("access").getAsString()),
                            policy.get("priceLumens").getAsLong()));
                } catch (RuntimeException bad) { LOG.warn("Cosmetics: bad default price for {}: {}", entry.getKey(), bad.getMessage()); }
            }
        } catch (IOException | RuntimeException failure) {
            // A failure outside the per-entry catch, such as unparseable JSON or a missing
            // "policies" object, stops the loop; the policies collected so far are still returned.
            LOG.warn("Cosmetics: could not read the bundled price table", failure);
        }
        return out;
    }

    /**
     * server is assigned first, so assertThread already passes while the services below are built.
     * Any exception in the try block leaves every service null but keeps server set.
     */
    private static void start(ServerStartedEvent event) {
        server = event.getServer();
        try {
            Path folder = FMLPaths.CONFIGDIR.get().resolve("championscore/cosmetics");
            Files.createDirectories(folder);
            Path catalogFile = folder.resolve("catalogo.json");
            // The bundled catalog is copied only when the config file is absent, so an existing
            // file is never overwritten.
            if (!Files.exists(catalogFile)) {
                try (InputStream in = CosmeticsForge.class.getResourceAsStream("/assets/championscore/cosmetics/catalogo.json")) {
                    if (in == null) throw new IOException("missing_bundled_catalog"); Files.copy(in, catalogFile);
                }
            }
            // The size limit is 786,432 bytes (768 × 1024) and is checked before the file is read
            // into memory.
            if (Files.size(catalogFile) > 768 * 1024) throw new IOException("catalog_too_large");
            // The file catalog is parsed with revision 1 and serves as the base for the default
            // prices and the admin config below.
            Cosmetics.Catalog bundled = CosmeticJson.catalog(Files.readString(catalogFile, StandardCharsets.UTF_8), 1L);
            Map<String, CosmeticsAdmin.ItemPolicy> prices = defaultPrices(bundled);
            // Defaults are set globally before the admin store exists, so policy lookups made
            // during loading can already see them.
            CosmeticsAdmin.setDefaultPolicies(prices);
            // The store receives a default config built from the file catalog, its prices and an
            // empty list; the catalog actually used is whatever load() returns, which can differ
            // from the file.
            CosmeticAdminService.DiskStore configStore = new CosmeticAdminService.DiskStore(
                    folder.resolve("administracao.json"), new CosmeticsAdmin.Config(bundled, prices, List.of()));
            Cosmetics.Catalog catalog = configStore.load().catalog();
            // Per-world data lives under the path returned by m_129843_ for
            // LevelResource.f_78182_, so each world keeps its own loadouts, grants, pending
            // changes and journals.
            Path world = server.m_129843_(LevelResource.f_78182_).resolve("data/championscore/cosmetics");
            AtomicCosmeticRepository repository = new AtomicCosmeticRepository(world);
            // The permission check denies when the lookup finds no online player. The clock is
            // monotonic milliseconds derived from nanoTime. The change callback rebroadcasts the
            // effective state only to an online player, logging I/O failures, and reads the static
            // service field at call time.
            service = new CosmeticService(catalog, repository,
                    (uuid, node) -> { ServerPlayer player = server.m_6846_().m_11259_(uuid); return player != null && permissions.test(player, node); },
                    () -> System.nanoTime() / 1_000_000L, CosmeticsForge::assertThread,
                    (uuid, state) -> { ServerPlayer player = server.m_6846_().m_11259_(uuid); if (player != null) { try { CosmeticsNetwork.broadcast(player, service.effectiveState(uuid)); } catch (IOException failure) { LOG.error("Cosmetics sync failed", failure); } } },
                    failure -> LOG.error("Cosmetics operation failed", failure));
            // Each loadout transition becomes a CosmeticEquipEvent tagged with the current
            // thread's CAUSE; the player argument is null when the lookup finds nobody online.
            service.transitions((uuid, before, after, revision) -> post(new CosmeticEquipEvent(uuid, server.m_6846_().m_11259_(uuid), before, after, revision, CAUSE.get())));
            // The built-in provider always reports itself available with an empty detail string.
            service.register(new CosmeticProvider() { @Override public String id() { return "champions:native"; } @Override public Cosmetics.ProviderStatus status(UUID player) { return new Cosmetics.ProviderStatus(true, ""); } });
            ownership = new CosmeticOwnershipService(new CosmeticOwnershipService.DiskStore(world.resolve("grants")), System::currentTimeMillis, CosmeticsForge::assertThread);
            pending = new CosmeticPendingStore(world.resolve("pending"));
            directory = new CosmeticPlayerDirectory(server, FMLPaths.GAMEDIR.get().resolve("usercache.json"),
                    failure -> LOG.warn("Known player cache unavailable", failure));
            // An actor passes if it is the trusted server or mayAdmin accepts its online player;
            // when the lookup gives null, mayAdmin denies, so offline actors are refused.
            administration = new CosmeticAdminService(configStore, service, ownership, directory,
                    actor -> actor.trustedServer() || mayAdmin(server.m_6846_().m_11259_(actor.id())), CosmeticsForge::assertThread,
                    System::currentTimeMillis, CosmeticsForge::refreshAll, CosmeticsForge::refreshUUID,
                    failure -> LOG.error("Cosmetics administration failed", failure));
            administration.accessListener((uuid, item, operation, actor) -> post(new CosmeticAccessEvent(uuid, item, operation, actor.name())));
            // Entitlement checks combine the admin policy with grant and revocation records, so
            // the service itself never reads the stores.
            service.entitlements(new CosmeticService.Entitlements() {
                @Override public CosmeticsAdmin.ItemPolicy policy(String item) { return administration.policy(item); }
                @Override public boolean owns(UUID player, String item) throws IOException { return ownership.owns(player, item); }
                @Override public boolean revoked(UUID player, String item) throws IOException { return ownership.revoked(player, item); }
            });
            // A quote carries the current catalog revision, the policy price, a for-sale flag that
            // is true only for SHOP access, and the service's eligibility string for this player.
            purchases = new CosmeticPurchaseService((player, item) -> {
                CosmeticsAdmin.ItemPolicy policy = administration.policy(item);
                return new CosmeticPurchaseService.Quote(service.catalog().revision(), policy.priceLumens(),
                        policy.access() == CosmeticsAdmin.AccessMode.SHOP, service.purchaseEligible(player, item));
            }, new CosmeticPurchaseService.Ownership() {
                @Override public boolean owns(UUID player, String item) throws IOException { return ownership.owns(player, item); }
                @Override public CosmeticPurchaseService.Proof purchase(UUID player, UUID tx) throws IOException {
                    // A null proof means ownership has no record of this transaction.
                    CosmeticOwnershipService.PurchaseGrant proof = ownership.purchase(player, tx);
                    return proof == null ? null : new CosmeticPurchaseService.Proof(proof.itemId(), proof.active());
                }
                @Override public void grantPurchase(UUID player, String item, UUID tx) throws IOException {
                    // Ownership is read before the grant, so the access event fires only when the
                    // item is newly owned, not when a purchase repeats an existing grant.
                    boolean had = ownership.owns(player, item);
                    ownership.grantPurchase(player, item, tx);
                    if (!had) post(new CosmeticAccessEvent(player, item, "purchase", "PURCHASE"));
                }
                @Override public void rollbackPurchase(UUID player, UUID tx) throws IOException { ownership.rollbackPurchase(player, tx); }
            }, new CoreLumensEconomy(), new AtomicPurchaseJournal(world.resolve("purchases")),
                    CosmeticsForge::assertThread, System::currentTimeMillis, failure -> LOG.error("Cosmetics purchase failed", failure));
            // Uses the same economy class and journal type as single purchases but a separate
            // journal folder; the callback posts an access event for every item the bundle
            // ownership reports.
            bundlePurchases = new CosmeticPurchaseService(CosmeticBundleSales.authority(BUNDLES),
                    CosmeticBundleSales.ownership(BUNDLES, ownership, (player, item) -> post(new CosmeticAccessEvent(player, item, "purchase", "PURCHASE"))),
                    new CoreLumensEconomy(), new AtomicPurchaseJournal(world.resolve("bundle_purchases")),
                    CosmeticsForge::assertThread, System::currentTimeMillis, failure -> LOG.error("Cosmetics bundle purchase failed", failure));
            // Audit history and reconciliation for admins read the single-item purchase service.
            administration.purchases(new CosmeticAdminService.Purchases() {
                @Override public List<CosmeticsAdmin.PurchaseAudit> history(UUID player) throws IOException {
                    // Each journal entry becomes one audit row, with its phase and result enums
                    // stored by name.
                    return CosmeticsForge.purchases.history(player).stream().map(e -> new CosmeticsAdmin.PurchaseAudit(
                            e.request().requestId(), e.transactionId(), e.request().itemId(), e.phase().name(), e.result().name(),
                            e.priceLumens(), e.updatedAt(), e.detail())).toList();
                }
                @Override public CosmeticPurchase.Result reconcile(UUID player, UUID request) throws IOException { return CosmeticsForge.purchases.reconcile(player, request); }
                @Override public String balance(UUID player) { return CosmeticsForge.balance(player); }
            });
            // A failure in the main registration propagates to the catch below and disables
            // cosmetics, while a failing extra provider is only logged.
            registration.accept(api());
            for (Consumer<ChampionsCosmeticsApi> extra : EXTRA_PROVIDERS) {
                try { extra.accept(api()); }
                catch (RuntimeException failure) { LOG.error("Cosmetics provider registration failed", failure); }
            }
        } catch (Exception ex) {
            // Everything is reset together so that no accessor can hand out a partial set of
            // services; server stays assigned.
            service = null; administration = null; ownership = null; purchases = null; bundlePurchases = null; directory = null; pending = null;
            LOG.error("Cosmetics disabled; source assets/configuration require repair", ex);
        }
    }

    /**
     * Clears every service, the server and the per-player throttles. installed and EXTRA_PROVIDERS
     * persist, so the next start rebuilds everything and reruns all providers.
     */
    private static void stop(ServerStoppedEvent event) { service = null; administration = null; ownership = null; purchases = null; bundlePurchases = null; directory = null; pending = null; server = null; openedAt.clear(); requestWindows.clear(); adminWindows.clear(); }

    private static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (directory != null) directory.remember(player);
            // Pending changes are applied before sync, so the first state sent already includes
            // them.
            applyPending(player);
            sync(player);
        }
    }
    private static void respawn(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer player) sync(player); }
    private static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) sync(player); }

    /**
     * Each service is checked for null because logout can occur while cosmetics are disabled.
     */
    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID uuid = event.getEntity().m_20148_();
        if (service != null) service.logout(uuid);
        if (ownership != null) ownership.forget(uuid);
        if (purchases != null) purchases.logout(uuid);
        if (bundlePurchases != null) bundlePurchases.logout(uuid);
        openedAt.remove(uuid); requestWindows.remove(uuid); adminWindows.remove(uuid);
    }

    /**
     * Sends only the observer the target's effective appearance when the observer starts tracking
     * another player.
     */
    private static void tracking(PlayerEvent.StartTracking event) {
        if (service != null && event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer target) {
            try { CosmeticsNetwork.appearance(observer, target.m_20148_(), service.effectiveState(target.m_20148_())); }
            catch (IOException | RuntimeException ex) { LOG.error("Cosmetics tracking sync failed", ex); }
        }
    }

    /**
     * Runs under the "reconcile" cause, so equip events produced by reconciliation are tagged that
     * way. A refused reconciliation is logged, but the snapshot and broadcast still go out.
     */
    private static void sync(ServerPlayer player) {
        if (service == null) return;
        try (Cause cause = cause("reconcile")) {
            Cosmetics.Result reconciliation = service.reconcile(player.m_20148_());
            if (!reconciliation.accepted()) LOG.error("Cosmetics reconciliation requires attention for {}: {}", player.m_20148_(), reconciliation.detail());
            CosmeticsNetwork.owner(player, service.snapshot(player.m_20148_()), false);
            CosmeticsNetwork.broadcast(player, service.effectiveState(player.m_20148_()));
        } catch (IOException | RuntimeException ex) { LOG.error("Cosmetics state unavailable for {}", player.m_20148_(), ex); }
    }

    /**
     * Applies category changes queued while the player was offline. The
     * pending file is cleared unless a change failed with an I/O error, in
     * which case it is kept and retried at the next login.
     */
    private static void applyPending(ServerPlayer player) {
        if (service == null || pending == null) return;
        UUID id = player.m_20148_();
        List<CosmeticPendingStore.Change> changes;
        try { changes = pending.load(id); }
        catch (IOException failure) { LOG.error("Pending cosmetics unreadable for {} (file kept)", id, failure); return; }
        // An empty list returns early without clearing the file.
        if (changes.isEmpty()) return;
        boolean keep = false;
        try (Cause cause = cause("pending")) {
            for (CosmeticPendingStore.Change change : changes) {
                try {
                    // State is read again for each change, so the expected revision matches
                    // whatever the previous change wrote.
                    Cosmetics.State state = service.state(id);
                    // A mutable copy keeps the category order; a null selection removes the
                    // category.
                    LinkedHashMap<String, Cosmetics.Selection> equipment = new LinkedHashMap<>(state.loadout().equipment());
                    if (change.selection() == null) equipment.remove(change.categoryId());
                    else equipment.put(change.categoryId(), change.selection());
                    Cosmetics.Result result = service.applyTrusted(id, new Cosmetics.ApplyRequest(service.catalog().revision(), state.revision(), new Cosmetics.Loadout(equipment)));
                    // A refusal is logged and dropped, not kept for retry; only an IOException
                    // sets keep.
                    if (!result.accepted()) LOG.warn("Pending cosmetic {} for {} refused at login: {} {}", change.categoryId(), id, result.code(), result.detail());
                } catch (IOException failure) { keep = true; LOG.error("Pending cosmetic {} for {} not applied (kept)", change.categoryId(), id, failure); }
                catch (RuntimeException failure) { LOG.error("Pending cosmetic {} for {} rejected", change.categoryId(), id, failure); }
            }
        }
        if (!keep) {
            try { pending.clear(id); }
            catch (IOException failure) { LOG.error("Pending cosmetics for {} could not be cleared", id, failure); }
        }
    }

    /**
     * Queues a change of one category for a player, applied at their next
     * login. The category, item and tint are checked against the catalog, and
     * the target must be known to the player directory.
     */
    public static void equipOffline(CosmeticsAdmin.Actor actor, UUID target, String categoryId,
            Cosmetics.Selection selection) throws IOException {
        Cosmetics.Catalog catalog = service().catalog();
        if (!catalog.categories().containsKey(categoryId))
            throw new IllegalArgumentException("category_unknown");
        if (selection != null) {
            Cosmetics.Item item = catalog.items().get(selection.itemId());
            if (item == null) throw new IllegalArgumentException("item_unknown");
            if (!item.categoryId().equals(categoryId))
                throw new IllegalArgumentException("wrong_category");
            if (selection.tint() != null && !item.tintable())
                throw new IllegalArgumentException("invalid_tint");
        }
        if (directory().known(target) == null)
            throw new IllegalArgumentException("unknown_player");
        pending().put(target, categoryId, selection, System.currentTimeMillis(), actor.name());
    }

    /** Reads the selection one category resolves to: the live loadout for an
     *  online player; for an absent one, a queued pending change if any, else
     *  the stored loadout. Reading an absent player does not leave them
     *  registered in the service. */
    public static Cosmetics.Selection selection(UUID target, String categoryId) throws IOException {
        CosmeticService cosmetics = service();
        // service() has already confirmed the server thread, so server is set here.
        if (server.m_6846_().m_11259_(target) == null) {
            // The first pending change for the category wins, and a null selection there is
            // returned as is, meaning the category will be cleared.
            for (CosmeticPendingStore.Change change : pending().load(target))
                if (change.categoryId().equals(categoryId)) return change.selection();
            try { return cosmetics.state(target).loadout().equipment().get(categoryId); }
            finally { cosmetics.logout(target); } // undo only the temporary registration
        }
        return cosmetics.state(target).loadout().equipment().get(categoryId);
    }

    /**
     * Grants every item of one collection to a known player through the
     * ordinary admin grant operation. Items already owned and not revoked are
     * skipped; returns how many grants completed with OK.
     */
    public static int grantCollection(CosmeticsAdmin.Actor actor, UUID target, String collectionId) throws IOException {
        Cosmetics.Catalog catalog = service().catalog();
        CosmeticCollections.Collection look = CosmeticCollections.read(catalog).stream()
                .filter(c -> c.id().equals(collectionId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("collection_unknown"));
        if (directory().known(target) == null)
            throw new IllegalArgumentException("unknown_player");
        int granted = 0;
        for (Cosmetics.Item item : look.items()) {
            // The grant snapshot is read again per item, so each request carries the revision left
            // by the previous grant.
            CosmeticOwnershipService.GrantSnapshot grants = ownership().snapshot(target);
            if (grants.grants().contains(item.id()) && !grants.revoked().contains(item.id())) continue;
            CosmeticsAdmin.AdminResult result = admin().perform(actor, new CosmeticsAdmin.AdminRequest(
                    "grant", service().catalog().revision(), item.id(), null, null, null,
                    target, grants.revision(), null));
            // A refused grant throws with its code, and grants made earlier in the loop remain.
            if (!result.accepted()) throw new IllegalStateException(result.code());
            // Accepted results whose code is not "OK" are not counted.
            if ("OK".equals(result.code())) granted++;
        }
        return granted;
    }

    /**
     * Opens within 500 ms of the last accepted one are refused: opens at 1000 and 1300 ms leave
     * the second refused, while 1500 is allowed because 500 is not under 500. The time is recorded
     * before sending, so a failed send still counts.
     */
    public static boolean open(ServerPlayer player) {
        if (service == null) return false;
        long now = System.nanoTime() / 1_000_000L; Long last = openedAt.get(player.m_20148_());
        if (last != null && now - last < 500L) return false;
        openedAt.put(player.m_20148_(), now);
        try { CosmeticsNetwork.owner(player, service.snapshot(player.m_20148_()), true); return true; }
        catch (IOException | RuntimeException ex) { LOG.error("Cosmetics open failed for {}", player.m_20148_(), ex); return false; }
    }

    public static void action(ServerPlayer player, String json) {
        if (service == null) return;
        // Entries a full second old leave the window. With requests at 0, 200, 400 and 600 ms, one
        // at 800 is refused, and one at 1000 passes because the 0 entry has expired. Refused
        // requests are not added.
        UUID uuid = player.m_20148_(); long now = System.nanoTime() / 1_000_000L;
        // Sliding one-second window: at most four requests per player.
        ArrayDeque<Long> window = requestWindows.computeIfAbsent(uuid, id -> new ArrayDeque<>());
        while (!window.isEmpty() && now - window.peekFirst() >= 1_000L) window.removeFirst();
        // The rate-limit receipt is always labelled "apply", whatever operation was sent, and a
        // failure to read state for it is ignored.
        if (window.size() >= 4) { try { CosmeticsNetwork.receipt(player, new Cosmetics.Result(Cosmetics.Code.RATE_LIMIT, "four_requests_per_second", service.state(uuid)), "apply"); } catch (IOException ignored) {} return; }
        window.addLast(now);
        try (Cause cause = cause("player")) {
            CosmeticsNetwork.Request action = CosmeticJson.read(json, CosmeticsNetwork.Request.class);
            // The operation name is limited to 24 characters and checked before dispatch.
            if (action.operation() == null || action.operation().length() > 24) throw new IllegalArgumentException("operation_missing_or_too_long");
            Cosmetics.Result result;
            switch (action.operation()) {
                case "apply" -> result = service.apply(uuid, new Cosmetics.ApplyRequest(action.catalogRevision(), action.expectedRevision(), action.loadout()));
                // A missing preset throws inside requireNonNull and is reported through the
                // invalid_request branch below.
                case "save_preset" -> result = service.savePreset(uuid, action.expectedRevision(), Objects.requireNonNull(action.preset()));
                case "delete_preset" -> result = service.deletePreset(uuid, action.expectedRevision(), action.presetId());
                default -> result = new Cosmetics.Result(Cosmetics.Code.INVALID_REQUEST, "unknown_operation", service.state(uuid));
            }
            CosmeticsNetwork.receipt(player, result, action.operation());
            // A stale catalog result also sends a fresh snapshot so the client can retry against
            // the current revision.
            if (result.code() == Cosmetics.Code.STALE_CATALOG) CosmeticsNetwork.owner(player, service.snapshot(uuid), false);
        } catch (RuntimeException ex) {
            try { CosmeticsNetwork.receipt(player, new Cosmetics.Result(Cosmetics.Code.INVALID_REQUEST, "invalid_request", service.state(uuid)), "apply"); }
            catch (IOException ignored) { LOG.error("Cosmetics state unavailable for {}", uuid); }
        } catch (IOException ex) { LOG.error("Cosmetics request failed for {}", uuid, ex); CosmeticsNetwork.unavailable(player, "state_recovery_required"); }
    }

    /**
     * The new catalog's revision is the current one plus one: current 7 gives 8. It is installed
     * through the admin service as the trusted SERVER_RELOAD actor, and admin() enforces the
     * server thread.
     */
    public static void reload(String json) {
        if (service == null) throw new IllegalStateException("cosmetics_server_unavailable");
        Cosmetics.Catalog replacement = CosmeticJson.catalog(json, service.catalog().revision() + 1L);
        try { admin().replace(new CosmeticsAdmin.Actor(null, "SERVER_RELOAD", true), replacement); }
        catch (IOException error) { throw new UncheckedIOException(error); }
    }

    public static void refresh(ServerPlayer player) { sync(player); }

    /**
     * Offline players are skipped; their state is sent at their next login.
     */
    public static void refreshUUID(UUID id) {
        assertThread(); ServerPlayer online = server.m_6846_().m_11259_(id); if (online != null) sync(online);
    }

    private static void refreshAll() { for (ServerPlayer player : server.m_6846_().m_11314_()) sync(player); }

    /**
     * Four actions per sliding second per admin, shared by opening the screen and performing
     * actions.
     */
    private static boolean adminRate(UUID actor) {
        long now = System.nanoTime() / 1_000_000L; ArrayDeque<Long> times = adminWindows.computeIfAbsent(actor, x -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() >= 1_000L) times.removeFirst();
        if (times.size() >= 4) return false; times.addLast(now); return true;
    }

    public static boolean openAdmin(ServerPlayer player) {
        // The forbidden message is sent only to a non-null player; a rate-limited open returns
        // false without any message.
        if (service == null || !mayAdmin(player)) { if (player != null) player.m_213846_(Component.m_237115_("championscore.cosmetics.admin.forbidden")); return false; }
        if (!adminRate(player.m_20148_())) return false;
        try { CosmeticsAdminNetwork.snapshot(player, admin().snapshot(actor(player), "", null), true); return true; }
        catch (IOException | RuntimeException failure) { LOG.error("Cosmetics admin open failed", failure); return false; }
    }

    /**
     * Checks run in order: availability, permission, rate, parsing; then the action runs under the
     * "admin" cause. If delivering the result fails, a SYNC_REQUIRED receipt that keeps the
     * accepted flag tells the client to reopen.
     */
    public static void adminAction(ServerPlayer player, String json) {
        if (service == null) return;
        if (!mayAdmin(player)) { CosmeticsAdminNetwork.receipt(player, new CosmeticsAdmin.AdminResult(false, "FORBIDDEN", CosmeticAdminService.message("permission_lost"), null)); return; }
        if (!adminRate(player.m_20148_())) { CosmeticsAdminNetwork.receipt(player, new CosmeticsAdmin.AdminResult(false, "RATE_LIMIT", CosmeticAdminService.message("rate_limit"), null)); return; }
        CosmeticsAdmin.AdminRequest request; try { request = CosmeticJson.read(json, CosmeticsAdmin.AdminRequest.class); }
        catch (RuntimeException invalid) { CosmeticsAdminNetwork.receipt(player, new CosmeticsAdmin.AdminResult(false, "INVALID_REQUEST", CosmeticAdminService.message("invalid_request"), null)); return; }
        CosmeticsAdmin.AdminResult result; try (Cause cause = cause("admin")) { result = admin().perform(actor(player), request); }
        try { CosmeticsAdminNetwork.receipt(player, result); }
        catch (RuntimeException transport) { LOG.error("Cosmetics admin result delivery failed after operation {} (accepted={})", request.operation(), result.accepted(), transport); CosmeticsAdminNetwork.receipt(player, new CosmeticsAdmin.AdminResult(result.accepted(), "SYNC_REQUIRED", CosmeticAdminService.message(result.accepted() ? "done_reopen" : "reopen"), null)); }
    }

    /**
     * The receipt goes out before sync, and the purchase event is posted for every result,
     * including refusals. Any RuntimeException on this path, even after the receipt, is logged as
     * a malformed request.
     */
    public static void purchase(ServerPlayer player, String json) {
        if (service == null) return;
        try {
            CosmeticPurchase.Request request = CosmeticJson.read(json, CosmeticPurchase.Request.class);
            CosmeticPurchase.Result result = purchases.buy(player.m_20148_(), request);
            CosmeticsShopNetwork.receipt(player, result);
            sync(player); purchased(player.m_20148_(), result, "player");
        } catch (RuntimeException invalid) { LOG.warn("Malformed cosmetics purchase from {}", player.m_20148_()); }
    }

    /**
     * Same flow as purchase, but through the bundle service and its own journal.
     */
    public static void purchaseBundle(ServerPlayer player, String json) {
        if (service == null) return;
        try {
            CosmeticPurchase.Result result = bundlePurchases.buy(player.m_20148_(), CosmeticJson.read(json, CosmeticPurchase.Request.class));
            CosmeticsShopNetwork.receipt(player, result);
            sync(player); purchased(player.m_20148_(), result, "player");
        } catch (RuntimeException invalid) { LOG.warn("Malformed cosmetics bundle purchase from {}", player.m_20148_()); }
    }

    /**
     * Offers are computed from BUNDLES' config and the current wall-clock time.
     */
    public static List<CosmeticBundles.Offer> bundles(Cosmetics.Snapshot snapshot) { return CosmeticBundles.offers(BUNDLES.config(), snapshot, BUNDLES.now()); }

    public static void purchased(UUID player, CosmeticPurchase.Result result, String source) { post(new CosmeticPurchaseEvent(player, result, source)); }

    /**
     * Handed to PauseMenuContributions in install. Keys starting with "@" are looked up in its own
     * translations table, and the action runs the command given as its value.
     */
    static final String PAUSE_ENTRY = """
    {
      "id": "cosmeticos",
      "category": "colecao",
      "after": "rewards",
      "title": "@cosmeticos",
      "subtitle": "@cosmeticos_s",
      "description": "@cosmeticos_d",
      "icon": "glyph:presente",
      "action": {"type": "command", "value": "cosmeticos", "label": "@cosmeticos_abrir"},
      "translations": {
        "@cosmeticos": {"pt_br": "COSMÉTICOS", "en_us": "COSMETICS", "es_es": "COSMÉTICOS", "fr_fr": "COSMÉTIQUES"},
        "@cosmeticos_s": {"pt_br": "Seu estilo, em tempo real", "en_us": "Your style, in real time", "es_es": "Tu estilo, en tiempo real", "fr_fr": "Votre style, en temps réel"},
        "@cosmeticos_d": {"pt_br": "Asas, chapéus, auras, acessórios, rastros e companheiros. Experimente antes de aplicar.",
          "en_us": "Wings, hats, auras, accessories, trails and companions. Try them on before applying.",
          "es_es": "Alas, sombreros, auras, accesorios, estelas y compañeros. Pruébalos antes de aplicar.",
          "fr_fr": "Ailes, chapeaux, auras, accessoires, traînées et compagnons. Essayez avant d'appliquer."},
        "@cosmeticos_abrir": {"pt_br": "Abrir", "en_us": "Open", "es_es": "Abrir", "fr_fr": "Ouvrir"}
      }
    }
    """;
}
