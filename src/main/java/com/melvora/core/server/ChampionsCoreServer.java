/*
 * Runs the clan, Core, siege and related game services as one process-wide singleton. start builds
 * and wires every service against a single SqliteStore, tick drives them from the server loop, and
 * stop tears them down before closing that store. Login, logout and dimension changes share one
 * cleanup path that makes the services drop per-player transient state. Cross-service operations
 * (dismantling a Core, removing it with its world block, dissolving a clan) check their rules
 * first, stage all writes in one store transaction and only after commit run the publications it
 * returned. The static command tree under championscore reaches these services through get() and
 * turns ResultCodes into chat replies.
 */
package com.melvora.core.server;

import com.melvora.core.Reference;
import com.melvora.core.api.ChampionsCombatLedgerApi;
import com.melvora.core.api.ResultCode;
import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.api.model.SiegeDeploymentDiagnosis;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.server.clan.ClanCooldowns;
import com.melvora.core.server.clan.ClanPowerService;
import com.melvora.core.server.clan.ClanProtectionService;
import com.melvora.core.server.clan.ClanRankService;
import com.melvora.core.server.clan.ClanService;
import com.melvora.core.server.clan.ClanStorageService;
import com.melvora.core.server.clan.TruceService;
import com.melvora.core.server.core.BaseCoreService;
import com.melvora.core.server.core.CoreDismantlePolicy;
import com.melvora.core.server.core.CoreDismantleReturns;
import com.melvora.core.server.core.CoreMiningService;
import com.melvora.core.server.core.CoreTravelService;
import com.melvora.core.server.core.ProtectionService;
import com.melvora.core.server.death.DeathService;
import com.melvora.core.server.dragon.DragonBoons;
import com.melvora.core.server.dragon.DragonCycleService;
import com.melvora.core.server.duel.ClanDuelService;
import com.melvora.core.server.pause.PauseMenuCommands;
import com.melvora.core.server.persistence.CoreRecoveryService;
import com.melvora.core.server.persistence.SqliteStore;
import com.melvora.core.server.resource.ResourceBridge;
import com.melvora.core.server.siege.SiegeService;
import com.melvora.core.server.soul.SoulService;
import com.melvora.core.server.tutorial.TutorialService;
import com.melvora.core.server.ui.CoreUiSessions;
import com.melvora.core.server.ui.UiSessionManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ChampionsCoreServer {
    /**
     * Set only by start and cleared by stop or by a failed start. get() throws while it is null,
     * while getIfRunning() returns it as is. The field is volatile, so a write is visible to other
     * threads that read it.
     */
    private static volatile ChampionsCoreServer INSTANCE;

    private final MinecraftServer server;
    /**
     * Loaded once in the constructor. Its enabled flag gates most of tick() and is read again on
     * every tick. The core recarregar command passes this same object to reloadCoreUpkeep.
     */
    private final CoreConfiguration config;
    /**
     * Every service receives this same store. The constructor closes it if startup fails, and
     * stop() closes it as its last cleanup step.
     */
    private final SqliteStore store;
    /**
     * clock.now() is the value clans, cores, sieges and mining receive on each tick, and it is
     * what logicalTick() returns. The clock is paused whenever config.enabled is false.
     */
    private final CoreClock clock;
    private final ResourceBridge resources;
    private final ClanService clans;
    private final BaseCoreService cores;
    private final ProtectionService protection;
    private final SiegeService sieges;
    private final UiSessionManager uiSessions;
    private final CoreRecoveryService recovery;
    private final SoulService souls;
    private final DragonCycleService dragons;
    private final DragonBoons dragonBoons;
    private final TutorialService tutorials;
    private final CoreDismantleReturns dismantleReturns;
    private final CoreTravelService coreTravel;
    private final ClanDuelService duels;
    private final DeathService death;
    private final TruceService truces;
    private final ClanProtectionService clanProtections;
    private final ClanPowerService clanPower;
    private final ClanStorageService clanStorage;
    private final CoreMiningService mining;
    private final ClanRankService ranks;
    /**
     * Assigned near the end of the constructor, after clanPower has already been bound to
     * accountPower. Until that assignment, accountPower sees null here and returns null.
     */
    private final com.melvora.core.server.character.CharacterRosterService characters;

    /**
     * Builds the services in a fixed order against one opened store. Later services take earlier
     * ones as constructor arguments or through setters: ProtectionService is built from cores and
     * then handed back through cores.setProtection, and sieges receives protection, truces, clan
     * protections, power and souls one setter at a time. Loads run in this order: clans, truces,
     * clan protections, clan power, cores, sieges, souls, then death, storage, mining and ranks.
     */
    private ChampionsCoreServer(MinecraftServer server) throws Exception {
        this.server = server;
        this.config = CoreConfiguration.load(server);
        Diagnostics.configure(config.debug, config.debugVerbose);
        // Opened before the try, so the catch below can close it whichever later step throws.
        SqliteStore openedStore = SqliteStore.open(server);
        try {
            this.store = openedStore;
            this.clock = CoreClock.load(store, server);
            // The clock starts paused when config.enabled is false, and tick() applies the same
            // rule again on every call.
            clock.setPaused(!config.enabled);
            this.resources = new ResourceBridge(store);
            this.clans = new ClanService(server, store, config, clock);
            this.cores = new BaseCoreService(server, store, config, clans, resources, clock);
            this.protection = new ProtectionService(cores);
            // Two-way link: protection was built from cores, and cores receives protection back
            // here.
            cores.setProtection(protection);
            this.sieges = new SiegeService(server, store, config, clans, cores, resources, clock);
            sieges.setProtection(protection);
            this.uiSessions = new UiSessionManager(server);
            CoreUiSessions.register();
            clans.load();
            this.truces = new TruceService(store);
            // Member lookup is bound to clans.memberIds, and clans.load() has already run at this
            // point.
            truces.bindMembers(clans::memberIds);
            truces.load();
            sieges.setTruces(truces);
            this.clanProtections = new ClanProtectionService(store);
            clanProtections.load();
            sieges.setProtections(clanProtections);
            this.clanPower = new ClanPowerService(store);
            // accountPower reads characters, which is still null at this point. Any call to it
            // before characters is assigned yields null.
            clanPower.bindAccountPower(this::accountPower);
            clanPower.memoryDays(config.siegePowerMemoryDays);
            clanPower.load();
            // Syncs the stored Clan Power of each clan that clans.snapshots() returns, using its
            // current member list, before sieges receives the power service.
            for (ClanSnapshot clan : clans.snapshots()) {
                clanPower.sync(clan.id(), clans.memberIds(clan.id()));
            }
            sieges.setPower(clanPower);
            // Runs after sieges has received protection, truces, clan protections and power, and
            // before the recovery service is built and sieges.load() runs.
            cores.load();
            this.recovery = new CoreRecoveryService(cores, store);
            sieges.load();
            this.souls = new SoulService(this, store);
            this.souls.load();
            sieges.setSoulService(souls);
            this.dragonBoons = new DragonBoons(this, store);
            this.dragons = new DragonCycleService(this, store);
            this.tutorials = new TutorialService(this, store);
            this.dismantleReturns = new CoreDismantleReturns(store, server);
            this.coreTravel = new CoreTravelService(this, store);
            this.duels = new ClanDuelService(this, store);
            this.death = new DeathService(this, store);
            this.death.load();
            this.clanStorage = new ClanStorageService(this, store);
            this.clanStorage.load();
            this.mining = new CoreMiningService(this, store);
            this.mining.load();
            this.ranks = new ClanRankService(this, store);
            this.ranks.load();
            // Each settled duel is forwarded to ranks.duelOutcome. This hook is registered only
            // after ranks.load() has run.
            this.duels.onSettled(this.ranks::duelOutcome);
            this.characters = new com.melvora.core.server.character.CharacterRosterService(this, store);
            com.melvora.core.server.clan.finder.ClanFinderRuntime.start(this, store);
            ClanCooldowns.install(this);
        } catch (Exception | Error startFailure) {
            try {
                openedStore.close();
            } catch (Exception closeFailure) {
                startFailure.addSuppressed(closeFailure);
            }
            throw startFailure;
        }
    }

    /**
     * Does nothing when already running. INSTANCE is assigned before the travel API install, the
     * dragon admin registration, the tutorial UI setup and the demo registration. An Exception
     * from those later steps is therefore caught with INSTANCE set, and the catch stops the finder
     * runtime, uninstalls the travel API and closes the store. Admin and dragon API state is
     * cleared in either case. Any caught Exception ends as an IllegalStateException with INSTANCE
     * back to null.
     */
    public static void start(MinecraftServer server) {
        if (INSTANCE != null) {
            return;
        }
        try {
            INSTANCE = new ChampionsCoreServer(server);
            com.melvora.core.api.ChampionsCoreTravelApi.install(INSTANCE.coreTravel);
            INSTANCE.dragons.registerAdmin();
            INSTANCE.tutorials.initUi();
            com.melvora.core.server.ui.ChampionsUiDemos.register();
        } catch (Exception exception) {
            // Each cleanup call sits in its own try, so one failure does not skip the rest.
            try { com.melvora.core.api.ChampionsAdminApi.clear(); } catch (Exception ignored) { }
            try { com.melvora.core.api.ChampionsDragonApi.clearPersistentMessages(); } catch (Exception ignored) { }
            // INSTANCE is still null here when the constructor itself threw, and in that case the
            // constructor's own catch has already closed the store.
            if (INSTANCE != null) {
                try { com.melvora.core.server.clan.finder.ClanFinderRuntime.stop(); } catch (Exception ignored) { }
                try { com.melvora.core.api.ChampionsCoreTravelApi.uninstall(INSTANCE.coreTravel); } catch (Exception ignored) { }
                try { INSTANCE.store.close(); } catch (Exception ignored) { }
            }
            INSTANCE = null;
            throw new IllegalStateException("ChampionsCore could not start", exception);
        }
    }

    /**
     * Throws IllegalStateException when start has not succeeded or stop has already run. Every
     * command executor reaches the services through this call.
     */
    public static ChampionsCoreServer get() {
        if (INSTANCE == null) {
            throw new IllegalStateException("ChampionsCore is not running");
        }
        return INSTANCE;
    }

    /**
     * May return null. Use it where code must tolerate the module not running instead of throwing.
     */
    public static ChampionsCoreServer getIfRunning() {
        return INSTANCE;
    }

    public static boolean isRunning() {
        return INSTANCE != null;
    }

    /**
     * Throws IllegalStateException unless server.m_18695_() is true. tick(), protectClan,
     * addTruce, removeTruce, the dismantle checks, removeCoreWithWorld and dissolveClan all call
     * it first.
     */
    public void requireServerThread() {
        if (!server.m_18695_()) throw new IllegalStateException("ChampionsCore API must be called on the Minecraft server thread");
    }

    /**
     * Throws from get() when not running, before the thread check is reached.
     */
    public static void requireServerThreadStatic() { get().requireServerThread(); }

    /**
     * Calls ChampionsCombatLedgerApi.clear() even when not running, then tears services and API
     * registries down in the order below. Each step has its own try, so a failing step never skips
     * later ones. Only a duel stop failure is logged; other failures are swallowed. The clock
     * checkpoint comes before the siege clear and the final store close, and INSTANCE is set to
     * null last.
     */
    public static void stop() {
        ChampionsCombatLedgerApi.clear();
        if (INSTANCE == null) {
            return;
        }
        try { INSTANCE.death.shutdown(); } catch (Exception ignored) { }
        try { INSTANCE.clanStorage.shutdown(); } catch (Exception ignored) { }
        try { INSTANCE.mining.shutdown(); } catch (Exception ignored) { }
        try { INSTANCE.ranks.shutdown(); } catch (Exception ignored) { }
        try { INSTANCE.characters.shutdown(); } catch (Exception ignored) { }
        try { com.melvora.core.server.clan.finder.ClanFinderRuntime.stop(); } catch (Exception ignored) { }
        try { INSTANCE.duels.stop(); } catch (Exception e) { Diagnostics.transition("DUEL", "stop_persistence_failure"); }
        try { INSTANCE.coreTravel.stop(); } catch (Exception ignored) { }
        try { com.melvora.core.api.ChampionsCoreTravelApi.uninstall(INSTANCE.coreTravel); } catch (Exception ignored) { }
        try { INSTANCE.tutorials.close(); } catch (Exception ignored) { }
        try { com.melvora.core.server.ui.ChampionsUiDemos.clear(); } catch (Exception ignored) { }
        try { com.melvora.core.api.ChampionsUiScriptApi.unloadAll(); } catch (Exception ignored) { }
        try { com.melvora.core.api.ChampionsBlockApi.clear(); } catch (Exception ignored) { }
        try { com.melvora.core.server.core.CoreTerritories.clear(); } catch (Exception ignored) { }
        try { INSTANCE.uiSessions.clear(); } catch (Exception ignored) { }
        try { INSTANCE.resources.clear(); } catch (Exception ignored) { }
        try { INSTANCE.protection.clearExternal(); } catch (Exception ignored) { }
        try { com.melvora.core.api.ChampionsProtectionApi.clearPublicAdapters(); } catch (Exception ignored) { }
        try { INSTANCE.clock.checkpoint(); } catch (Exception ignored) { }
        // Calls NetworkHandler.forget for every player in the m_6846_().m_11314_() list, the same
        // list tick() iterates for syncing.
        try { INSTANCE.server.m_6846_().m_11314_().forEach(NetworkHandler::forget); } catch (Exception ignored) { }
        try { INSTANCE.sieges.clear(); } catch (Exception ignored) { }
        try { com.melvora.core.api.ChampionsAdminApi.clear(); } catch (Exception ignored) { }
        try { com.melvora.core.api.ChampionsDragonApi.clearPersistentMessages(); } catch (Exception ignored) { }
        try { INSTANCE.store.close(); } catch (Exception ignored) { }
        INSTANCE = null;
    }

    /**
     * souls.reconcileLoaded runs whether or not the module is enabled. The ready banner and the
     * BOOT diagnostic are emitted only when it is enabled.
     */
    public void finishStartup() {
        souls.reconcileLoaded();
        if (!config.enabled) {
            return;
        }
        System.out.println("[ChampionsCore] v" + Reference.VERSION + " (Release) ready; SQLite is installation-global");
        Diagnostics.transition("BOOT", "protocol=" + com.melvora.core.Reference.PROTOCOL
                + " forge=47.4.10 minecraft=1.20.1");
    }

    /**
     * Per-tick driver that must run on the server thread. Duels, core travel, tutorials, death,
     * the soul editor and UI sessions run on every call. Dragons, and everything from clans
     * onward, run only when config.enabled is true. Periodic work is keyed off server.m_129921_()
     * with distinct remainders: dismantle returns and world cleanup at %20==3, soul pause at
     * %20==11 while disabled, the clan power refresh at %6000==1500 and the clan power sync at
     * %200==50.
     */
    public void tick() {
        requireServerThread();
        // Only an SQLException from duels.tick is caught; it is logged and the rest of the tick
        // continues.
        try { duels.tick(); } catch (java.sql.SQLException persistenceFailure) { Diagnostics.transition("DUEL", "tick_persistence_failure"); }
        coreTravel.tick();
        tutorials.tick();
        death.tick();
        if (config.enabled) {
            dragons.tick();
        }
        souls.editor().tick();
        // Applied again on every call, so the clock follows the current config.enabled value.
        clock.setPaused(!config.enabled);
        // Runs once every 20 values. World cleanup also runs right after each dismantle or world
        // removal. If it throws here, the failure is logged and the cleanup runs again 20 values
        // later.
        if (server.m_129921_() % 20 == 3) {
            dismantleReturns.tick();
            try { com.melvora.core.server.persistence.CoreWorldCleanup.tick(store, server); }
            catch (java.sql.SQLException | RuntimeException e) {
                Diagnostics.transition("PERSISTENCE", "world_cleanup_pending=" + e.getClass().getSimpleName());
            }
        }
        // Disabled branch: only the soul pause and the UI session tick run before returning.
        // Clans, cores, sieges, storage, mining, ranks, souls.tick, the clan finder, power upkeep
        // and player syncs are all skipped.
        if (!config.enabled) {
            if (server.m_129921_() % 20 == 11) souls.pause();
            uiSessions.tick();
            return;
        }
        // Read once and reused for every modulo below.
        long tick = server.m_129921_();
        clans.tick(clock.now());
        cores.tick(clock.now());
        sieges.tick(clock.now());
        clanStorage.tick();
        mining.tick(clock.now());
        ranks.tick();
        souls.tick();
        uiSessions.tick();
        com.melvora.core.server.clan.finder.ClanFinderRuntime.tick(tick);
        clock.checkpointIfDue();
        // Remainder 1500 of 6000 is 0 mod 20, and remainder 50 of 200 is 10 mod 20. Together with
        // 3 and 11 above, no two of these periodic batches fall on the same value.
        if (tick % 6000L == 1500L) {
            clanPower.refreshAll(server.m_6846_().m_11314_().stream().map(p -> p.m_20148_()).toList());
        }
        if (tick % 200L == 50L) {
            // Goes through syncClanPower for every clan snapshot, refreshing each clan's stored
            // power from its current members.
            clans.snapshots().forEach(clan -> syncClanPower(clan.id()));
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Spreads network syncs over 20 values by UUID hash: a player is synced when tick plus
            // the hash is a multiple of 20. floorMod keeps the result in 0..19 even for a negative
            // hash. Example: hash -7 syncs at ticks 7, 27, 47, and access revalidation follows
            // each sync.
            if (Math.floorMod(tick + player.m_20148_().hashCode(), 20) != 0) continue;
            NetworkHandler.sync(player, this);
            CoreUiSessions.revalidateAccess(this, player);
        }
    }

    /**
     * Ignores a null player. Order: soul item migration, power refresh, network reset, then a full
     * sync. onChangedDimension reuses this path after clearing state.
     */
    public void onLogin(ServerPlayer player) {
        if (player == null) return;
        souls.migrateVisualItems(player);
        clanPower.refresh(player.m_20148_());
        NetworkHandler.reset(player);
        NetworkHandler.sync(player, this);
    }

    /**
     * Leaves any duel first, logging an SQLException instead of throwing it, then clears transient
     * state. A null player does nothing.
     */
    public void onLogout(ServerPlayer player) {
        if (player != null) {
            try { duels.leave(player.m_20148_()); }
            catch (java.sql.SQLException persistenceFailure) { Diagnostics.transition("DUEL", "logout_persistence_failure"); }
            clearTransientPlayerState(player);
        }
    }

    /**
     * Clears transient state and then replays onLogin. Unlike onLogout, it does not call
     * duels.leave, so duel participation is kept.
     */
    public void onChangedDimension(ServerPlayer player) {
        if (player == null) return;
        clearTransientPlayerState(player);
        onLogin(player);
    }

    /**
     * Shared cleanup for logout and dimension change, keyed by player UUID. It refreshes the
     * player's power and ends core travel. It then makes tutorials, the soul editor, clan storage,
     * sieges (disarm, breach, damage, intel), UI sessions and NetworkHandler forget the player. A
     * core travel SQLException is logged as deferred, and the remaining steps still run.
     */
    private void clearTransientPlayerState(ServerPlayer player) {
        if (player == null) return;
        clanPower.refresh(player.m_20148_());
        try { coreTravel.logout(player.m_20148_()); }
        catch (java.sql.SQLException persistenceFailure) { Diagnostics.transition("CORE_TRAVEL", "logout_cleanup_deferred"); }
        tutorials.forget(player.m_20148_());
        souls.editor().forget(player.m_20148_());
        clanStorage.forget(player.m_20148_());
        sieges.cancelDisarm(player);
        sieges.cancelBreachDestroy(player);
        sieges.forgetDamage(player.m_20148_());
        sieges.intel().forget(player.m_20148_());
        uiSessions.close(player, "player_left");
        uiSessions.forgetHuds(player);
        uiSessions.forgetOpenRequests(player);
        NetworkHandler.forget(player);
    }

    public MinecraftServer server() { return server; }
    public ClanDuelService duels() { return duels; }
    public DeathService death() { return death; }
    public TutorialService tutorials() { return tutorials; }
    public DragonCycleService dragons() { return dragons; }
    public DragonBoons dragonBoons() { return dragonBoons; }
    /**
     * Returns clock.now(), the value handed to services in tick(), not server.m_129921_().
     */
    public long logicalTick() { return clock.now(); }
    public CoreConfiguration config() { return config; }
    public ResourceBridge resources() { return resources; }
    public CoreDismantleReturns dismantleReturns() { return dismantleReturns; }
    public ClanService clans() { return clans; }
    public com.melvora.core.server.clan.TruceService truces() { return truces; }
    public com.melvora.core.server.clan.ClanProtectionService protections() { return clanProtections; }
    public com.melvora.core.server.clan.ClanPowerService power() { return clanPower; }
    /** Mayor Power Level entre los personajes de la cuenta; null si no hay ninguno. */
    private Long accountPower(UUID playerId) {
        if (characters == null || playerId == null) return null;
        // Takes the highest powerLevel over non-empty slots, and a best of 0 also yields null.
        // Example: slots with powers 0 and 12 give 12, while all-zero or all-empty slots give
        // null.
        long best = 0;
        for (var view : characters.slots(playerId)) {
            if (!view.empty()) best = Math.max(best, view.summary().powerLevel());
        }
        return best > 0 ? best : null;
    }

    /** Clan Power efectivo del clan; refresca a los miembros sin poder registrado. */
    public long clanPowerOf(UUID clanId) {
        // A null clan gives 0. Members whose playerPower is 0 or less are refreshed first, so
        // effectivePower works from refreshed values. Because of this, even read-only callers such
        // as the protection check and siegecheck may refresh member power.
        if (clanId == null) return 0L;
        var members = clans.memberIds(clanId);
        for (UUID m : members) {
            if (clanPower.playerPower(m) <= 0) clanPower.refresh(m);
        }
        return clanPower.effectivePower(clanId, members);
    }

    /** Recalcula el Clan Power guardado del clan. */
    public void syncClanPower(UUID clanId) {
        if (clanId != null && clanPower != null) {
            clanPower.sync(clanId, clans.memberIds(clanId));
        }
    }

    /**
     * Valida (`check`) o, con `purchase`, aplica la protección del Core del
     * clan. Falla si el clan no tiene Core o está en un cerco sin resolver.
     */
    public ResultCode protectClan(UUID clanId, long seconds, long shieldSeconds, String actor, boolean purchase) {
        requireServerThread();
        if (clanId == null || clans.snapshot(clanId) == null) return ResultCode.NOT_FOUND;
        if (cores.findForClan(clanId) == null) return ResultCode.INVALID_STATE;
        // An unresolved siege where the clan is attacker or defender blocks protection.
        // CoreDismantlePolicy.unresolved is the same test that guards dismantling and dissolving.
        if (sieges.snapshots().stream().anyMatch(s -> (clanId.equals(s.attackerClan())
                || clanId.equals(s.defenderClan()))
                && com.melvora.core.server.core.CoreDismantlePolicy.unresolved(s.state()))) {
            return ResultCode.CONFLICT;
        }
        ResultCode code = clanProtections.check(clanId, seconds, shieldSeconds);
        // Check-only calls, and any non-success check, return here without writing. Only purchase
        // with a passing check reaches extend, and a successful extend logs the remaining ms.
        if (code != ResultCode.SUCCESS || !purchase) return code;
        code = clanProtections.extend(clanId, seconds, shieldSeconds, actor);
        if (code == ResultCode.SUCCESS) {
            com.melvora.core.server.Diagnostics.transition("CLAN", "protection_extend"
                    + " clan=" + clanId + " seconds=" + seconds + " by=" + actor
                    + " left_ms=" + clanProtections.remainingMillis(clanId));
        }
        return code;
    }

    public com.melvora.core.server.clan.ClanStorageService clanStorage() { return clanStorage; }
    public CoreMiningService mining() { return mining; }
    public com.melvora.core.server.clan.ClanRankService ranks() { return ranks; }
    public com.melvora.core.server.character.CharacterRosterService characters() { return characters; }
    public CoreClock clock() { return clock; }

    /** Resuelve un clan por UUID, tag o nombre (comandos admin). */
    public UUID resolveClan(String reference) {
        // Lookup order on the trimmed text: a parsed UUID if a clan has that id, then the tag,
        // then the name. A valid UUID with no matching clan falls through to tag and name lookup
        // of the same text. Null or blank input gives null.
        if (reference == null || reference.isBlank()) return null;
        try {
            UUID id = UUID.fromString(reference.trim());
            if (clans.snapshot(id) != null) return id;
        } catch (IllegalArgumentException ignored) {
            // no es UUID
        }
        com.melvora.core.api.model.ClanSnapshot byTag = clans.findByTag(reference.trim());
        if (byTag != null) return byTag.id();
        com.melvora.core.api.model.ClanSnapshot byName = clans.findByName(reference.trim());
        return byName == null ? null : byName.id();
    }

    /** Crea la trégua, cancela los sieges entre ambos clanes y avisa a sus miembros. */
    public ResultCode addTruce(UUID a, UUID b, String actor, String reason) {
        // Both clans must exist. The truce is stored before sieges.cancelBetween runs, and the
        // cancelled count feeds both announcements and the log. A non-success code from
        // truces.add, such as ALREADY_EXISTS or INVALID (the truce command reports INVALID as the
        // same clan twice), is returned before any siege is cancelled.
        requireServerThread();
        if (a == null || b == null) return ResultCode.NOT_FOUND;
        if (clans.snapshot(a) == null || clans.snapshot(b) == null) {
            return ResultCode.NOT_FOUND;
        }
        ResultCode added = truces.add(a, b, actor, reason);
        if (added != ResultCode.SUCCESS) return added;
        int cancelled = sieges.cancelBetween(a, b);
        announceTruce(a, b, true, cancelled);
        announceTruce(b, a, true, cancelled);
        com.melvora.core.server.Diagnostics.transition("CLAN",
                "truce_add first=" + a + " second=" + b + " cancelled_sieges=" + cancelled);
        return ResultCode.SUCCESS;
    }

    /** Quita la trégua y avisa a AMBOS clanes. */
    public ResultCode removeTruce(UUID a, UUID b, String actor) {
        // Unlike addTruce, this does not require the clans to exist, so a truce with a dissolved
        // clan can still be removed. announceTruce skips a notification whose other side has no
        // snapshot.
        requireServerThread();
        if (a == null || b == null) return ResultCode.NOT_FOUND;
        ResultCode removed = truces.remove(a, b, actor);
        if (removed != ResultCode.SUCCESS) return removed;
        announceTruce(a, b, false, 0);
        announceTruce(b, a, false, 0);
        com.melvora.core.server.Diagnostics.transition("CLAN",
                "truce_remove first=" + a + " second=" + b);
        return ResultCode.SUCCESS;
    }

    /**
     * Formats a clan as "[tag] name", for example "[ABC] North". An unknown id gives "?".
     */
    public String clanLabel(UUID id) {
        com.melvora.core.api.model.ClanSnapshot clan = clans.snapshot(id);
        return clan == null ? "?" : "[" + clan.tag() + "] " + clan.name();
    }

    /**
     * Sends the members of notifyClan one translated line naming otherClan, in AQUA for a start
     * and GRAY for an end. Members that m_11259_ does not return are skipped. The extra
     * siege-cancelled line is sent only on creation, and only when at least one siege was
     * cancelled.
     */
    private void announceTruce(UUID notifyClan, UUID otherClan, boolean created, int cancelledSieges) {
        com.melvora.core.api.model.ClanSnapshot other = clans.snapshot(otherClan);
        if (other == null) return;
        net.minecraft.network.chat.MutableComponent line = Component.m_237110_(
                created ? "championscore.truce.started" : "championscore.truce.ended",
                clanLabel(otherClan)).m_130940_(created ? net.minecraft.ChatFormatting.AQUA : net.minecraft.ChatFormatting.GRAY);
        for (UUID memberId : clans.memberIds(notifyClan)) {
            ServerPlayer member = server.m_6846_().m_11259_(memberId);
            if (member == null) continue;
            member.m_213846_(line);
            if (created && cancelledSieges > 0) {
                member.m_213846_(Component.m_237115_("championscore.truce.siege_cancelled")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY));
            }
        }
    }
    public BaseCoreService cores() { return cores; }
    public com.melvora.core.server.core.CoreTravelService coreTravel() { return coreTravel; }
    public ProtectionService protection() { return protection; }
    public SiegeService sieges() { return sieges; }
    public UiSessionManager uiSessions() { return uiSessions; }
    public CoreRecoveryService recovery() { return recovery; }
    public SoulService souls() { return souls; }

    public ResultCode canDismantleCore(ServerPlayer player, UUID coreId) {
        return canDismantleCore(player, coreId, false);
    }

    public ResultCode canDismantleCoreRemote(ServerPlayer player, UUID coreId) {
        return canDismantleCore(player, coreId, true);
    }

    /**
     * Checks run in this order. Null arguments give INVALID. A disabled module or a failing
     * player-state check gives DENIED. Any service needing recovery gives RECOVERY_REQUIRED. An
     * unknown core gives NOT_FOUND, and a clan in a duel gives CONFLICT. Next comes
     * CoreDismantlePolicy.evaluate with the owner flag, access, core state, pending upgrade and
     * siege flag, and last the external protection hook. Remote mode treats access as granted and
     * asks externalAllowsCoreRemoval with the dimension; local mode asks externalAllowsSiegeAttack
     * with the position only.
     */
    private ResultCode canDismantleCore(ServerPlayer player, UUID coreId, boolean remoteMap) {
        requireServerThread();
        if (player == null || coreId == null) return ResultCode.INVALID;
        if (!config.enabled || player.m_5833_() || !player.m_6084_() || player.m_213877_()) return ResultCode.DENIED;
        if (clans.recoveryRequired() || cores.recoveryRequired() || sieges.recoveryRequired()) {
            return ResultCode.RECOVERY_REQUIRED;
        }
        BaseCoreService.BaseCore core = cores.find(coreId);
        if (core == null) return ResultCode.NOT_FOUND;
        // A missing clan snapshot makes the owner flag false rather than failing the lookup.
        ClanSnapshot clan = clans.snapshot(core.clanId);
        if (duels.clanInConflict(core.clanId)) return ResultCode.CONFLICT;
        boolean siege = sieges.snapshots().stream().anyMatch(targetSiege ->
                (core.clanId.equals(targetSiege.attackerClan())
                        || core.clanId.equals(targetSiege.defenderClan()))
                        && CoreDismantlePolicy.unresolved(targetSiege.state()));
        ResultCode policy = CoreDismantlePolicy.evaluate(clan != null
                        && Objects.equals(clan.owner(), player.m_20148_()),
                remoteMap || CoreUiSessions.physicalAccess(this, player, coreId),
                core.state, core.pendingLevel > 0, siege);
        if (policy != ResultCode.SUCCESS) return policy;
        boolean external = remoteMap
                ? protection.externalAllowsCoreRemoval(player, core.dimension, core.position)
                : protection.externalAllowsSiegeAttack(player, core.position);
        return external ? ResultCode.SUCCESS : ResultCode.DENIED;
    }

    /**
     * Runs the full check right before committing, so nothing is written unless that check returns
     * SUCCESS.
     */
    public ResultCode dismantleCore(ServerPlayer player, UUID coreId) {
        ResultCode check = canDismantleCore(player, coreId);
        return check == ResultCode.SUCCESS ? commitDismantleCore(player, coreId) : check;
    }

    /** Desmantelamento remoto: sin acceso físico; siege y duelos activos
     *  siguen bloqueando. */
    public ResultCode dismantleCoreRemote(ServerPlayer player, UUID coreId) {
        ResultCode check = canDismantleCoreRemote(player, coreId);
        return check == ResultCode.SUCCESS ? commitDismantleCore(player, coreId) : check;
    }

    /**
     * Refuses while clans.publishingEvent() is true. Souls, cores and dismantle returns each stage
     * their part into one transaction and return a Runnable, and these Runnables run only after
     * the transaction returns. An SQL or runtime failure is logged and returns PERSISTENCE_FAILURE
     * with no publication run. World cleanup then runs once right away; if it throws, tick() runs
     * it again at its %20==3 slot.
     */
    private ResultCode commitDismantleCore(ServerPlayer player, UUID coreId) {
        if (clans.publishingEvent()) return ResultCode.INVALID_STATE;
        List<Runnable> committed;
        try {
            committed = store.transaction(transaction -> List.of(
                    souls.stageCoreRemoval(transaction, coreId),
                    cores.stageDismantleRemoval(transaction, coreId, player.m_20148_()),
                    dismantleReturns.stage(transaction, coreId, player.m_20148_())));
        } catch (java.sql.SQLException | RuntimeException exception) {
            Diagnostics.transition("PERSISTENCE", "core_dismantle_failed core="
                    + coreId + " cause=" + exception.getClass().getSimpleName());
            return ResultCode.PERSISTENCE_FAILURE;
        }
        runCommittedPublications(committed);
        try { com.melvora.core.server.persistence.CoreWorldCleanup.tick(store, server); }
        catch (java.sql.SQLException | RuntimeException ignored) {
            Diagnostics.transition("CORE", "dismantle_cleanup_deferred");
        }
        return ResultCode.SUCCESS;
    }

    /** Retira un Core existente junto con su bloque en el mundo (cataclismo). */
    public ResultCode removeCoreWithWorld(UUID coreId, UUID actor, String detail) {
        // Follows the same staging pattern as commitDismantleCore, but stages siege core loss and
        // cataclysm removal instead of dismantle returns, and has no player or policy checks.
        // sieges.cancelForCore runs before the transaction and outside it.
        requireServerThread();
        if (coreId == null) return ResultCode.INVALID;
        if (cores.recoveryRequired() || sieges.recoveryRequired()) return ResultCode.RECOVERY_REQUIRED;
        if (cores.find(coreId) == null) return ResultCode.NOT_FOUND;
        if (clans.publishingEvent()) return ResultCode.INVALID_STATE;
        sieges.cancelForCore(coreId);
        List<Runnable> committed;
        try {
            committed = store.transaction(transaction -> List.of(
                    souls.stageCoreRemoval(transaction, coreId),
                    sieges.stageCoreLoss(transaction, coreId),
                    cores.stageCataclysmRemoval(transaction, coreId, actor, detail)));
        } catch (java.sql.SQLException | RuntimeException exception) {
            Diagnostics.transition("PERSISTENCE", "core_world_removal_failed core="
                    + coreId + " cause=" + exception.getClass().getSimpleName());
            return ResultCode.PERSISTENCE_FAILURE;
        }
        runCommittedPublications(committed);
        try { com.melvora.core.server.persistence.CoreWorldCleanup.tick(store, server); }
        catch (java.sql.SQLException | RuntimeException ignored) {
            Diagnostics.transition("CORE", "world_removal_cleanup_deferred");
        }
        return ResultCode.SUCCESS;
    }

    /**
     * Only the clan owner may dissolve. The clan must not be in a duel or an unresolved siege, and
     * every Core it owns must pass CoreDismantlePolicy. A Core that fails the policy maps to
     * CONFLICT, whatever code evaluate returned.
     */
    public ResultCode dissolveClan(UUID playerId) {
        requireServerThread();
        if (clans.publishingEvent()) return ResultCode.INVALID_STATE;
        if (!config.enabled) return ResultCode.DENIED;
        if (clans.recoveryRequired() || cores.recoveryRequired() || sieges.recoveryRequired()) {
            return ResultCode.RECOVERY_REQUIRED;
        }
        UUID clanId = clans.clanOf(playerId);
        ClanSnapshot clan = clanId == null ? null : clans.snapshot(clanId);
        if (clan == null) return ResultCode.NOT_FOUND;
        if (!Objects.equals(clan.owner(), playerId)) return ResultCode.NO_PERMISSION;
        if (duels.clanInConflict(clanId)) return ResultCode.CONFLICT;
        boolean siege = sieges.snapshots().stream().anyMatch(candidate ->
                (clanId.equals(candidate.attackerClan()) || clanId.equals(candidate.defenderClan()))
                        && CoreDismantlePolicy.unresolved(candidate.state()));
        if (siege) return ResultCode.CONFLICT;
        for (var coreSnapshot : cores.snapshots()) {
            if (!clanId.equals(coreSnapshot.clanId())) continue;
            BaseCoreService.BaseCore core = cores.find(coreSnapshot.id());
            // Owner and access are passed as true and siege as false, since the owner and siege
            // checks already ran above. The pending upgrade counts only when the live core is
            // found.
            ResultCode policy = CoreDismantlePolicy.evaluate(true, true, coreSnapshot.state(),
                    core != null && core.pendingLevel > 0, false);
            if (policy != ResultCode.SUCCESS) return ResultCode.CONFLICT;
        }
        try {
            // Siege cancellation, core removal and clan dissolution are staged in one transaction.
            // Their publications run after commit, and publishDissolved comes after them.
            List<Runnable> committed = store.transaction(transaction -> List.of(
                    sieges.stageClanCancellation(transaction, clanId),
                    cores.stageClanRemoval(transaction, clanId),
                    clans.stageDissolution(transaction, playerId)));
            runCommittedPublications(committed);
            clans.publishDissolved(clan, playerId, "dissolve");
            return ResultCode.SUCCESS;
        } catch (java.sql.SQLException | RuntimeException exception) {
            Diagnostics.transition("PERSISTENCE", "clan_dissolve_failed clan=" + clanId
                    + " cause=" + exception.getClass().getSimpleName());
            return ResultCode.PERSISTENCE_FAILURE;
        }
    }

    /**
     * Runs post-commit publications in list order, skipping a null list and null entries. A
     * RuntimeException from one is logged under POST_COMMIT and the loop continues, so one failing
     * publication does not block the rest.
     */
    static void runCommittedPublications(List<Runnable> publications) {
        if (publications == null) return;
        for (Runnable publication : publications) {
            if (publication == null) continue;
            try { publication.run(); }
            catch (RuntimeException exception) {
                Diagnostics.transition("POST_COMMIT", "publication_failed="
                        + exception.getClass().getSimpleName());
            }
        }
    }

    /**
     * Builds the championscore tree: the clan, core, siege, recovery, ui, admin, truce, protection
     * and siegecheck branches plus the pause, character and clan finder subtrees. Each executor
     * looks up the runtime through get() when it runs, so a command used while stopped throws from
     * get(). Executors return 1 for success and 0 otherwise, unless they pass a count through
     * replyText.
     */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("championscore");
        LiteralArgumentBuilder<CommandSourceStack> clan = Commands.m_82127_("clan");
        // Name and tag are single-word arguments, passed straight to clans.create with the
        // sender's UUID.
        clan.then(Commands.m_82127_("create").then(Commands.m_82129_("name", StringArgumentType.word()).then(Commands.m_82129_("tag", StringArgumentType.word()).executes(context -> {
            ServerPlayer player = context.getSource().m_81375_();
            ChampionsCoreServer core = get();
            return reply(context.getSource(), core.clans.create(player.m_20148_(), StringArgumentType.getString(context, "name"), StringArgumentType.getString(context, "tag")));
        }))));
        clan.then(Commands.m_82127_("leave").executes(context -> {
            ChampionsCoreServer core = get();
            return reply(context.getSource(), core.clans.leave(context.getSource().m_81375_().m_20148_()));
        }));
        clan.then(Commands.m_82127_("dissolve").executes(context -> {
            ChampionsCoreServer core = get();
            return reply(context.getSource(), core.dissolveClan(context.getSource().m_81375_().m_20148_()));
        }));
        // The target is looked up by name through m_11255_. A missing target, or a sender without
        // a clan, gives NOT_FOUND. The invite is created with config.defaultGraceTicks as its
        // duration.
        clan.then(Commands.m_82127_("invite").then(Commands.m_82129_("player", StringArgumentType.word()).executes(context -> {
            ServerPlayer source = context.getSource().m_81375_();
            ChampionsCoreServer core = get();
            ServerPlayer target = core.server.m_6846_().m_11255_(StringArgumentType.getString(context, "player"));
            UUID clanId = core.clans.clanOf(source.m_20148_());
            return reply(context.getSource(), target == null || clanId == null ? ResultCode.NOT_FOUND : core.clans.inviteForTicks(source.m_20148_(), clanId, target.m_20148_(), core.config.defaultGraceTicks));
        })));
        // Takes the clan UUID, not a tag or name. An unparsable UUID replies INVALID.
        clan.then(Commands.m_82127_("join").then(Commands.m_82129_("clan", StringArgumentType.word()).executes(context -> {
            ServerPlayer player = context.getSource().m_81375_();
            ChampionsCoreServer core = get();
            try { return reply(context.getSource(), core.clans.accept(player.m_20148_(), UUID.fromString(StringArgumentType.getString(context, "clan")))); }
            catch (IllegalArgumentException e) { return reply(context.getSource(), ResultCode.INVALID); }
        })));
        // The target is resolved by name only through m_11255_, so a target that lookup does not
        // find gives NOT_FOUND.
        clan.then(Commands.m_82127_("kick").then(Commands.m_82129_("player", StringArgumentType.word()).executes(context -> {
            ServerPlayer source = context.getSource().m_81375_();
            ChampionsCoreServer core = get();
            ServerPlayer target = core.server.m_6846_().m_11255_(StringArgumentType.getString(context, "player"));
            return reply(context.getSource(), target == null ? ResultCode.NOT_FOUND : core.clans.kick(source.m_20148_(), target.m_20148_()));
        })));
        // Replies with the snapshots' toString and returns their count as the command result.
        clan.then(Commands.m_82127_("list").executes(context -> { ChampionsCoreServer core = get(); return replyText(context.getSource(), core.clans.snapshots().toString(), core.clans.snapshots().size()); }));
        // Reset administrativo de cooldowns de clã por jogador (ver/limpar).
        LiteralArgumentBuilder<CommandSourceStack> clanAdmin = Commands
                .<CommandSourceStack>m_82127_("admin")
                .requires(source -> source.m_6761_(2));
        // The bare player name, or the ver literal, shows the cooldowns; limpar clears them.
        RequiredArgumentBuilder<CommandSourceStack, String> clanCooldown = Commands
                .m_82129_("jogador", StringArgumentType.word())
                .executes(context -> clanCooldownCommand(context.getSource(),
                        StringArgumentType.getString(context, "jogador"), false));
        clanCooldown.then(Commands.<CommandSourceStack>m_82127_("ver")
                .executes(context -> clanCooldownCommand(context.getSource(),
                        StringArgumentType.getString(context, "jogador"), false)));
        clanCooldown.then(Commands.<CommandSourceStack>m_82127_("limpar")
                .executes(context -> clanCooldownCommand(context.getSource(),
                        StringArgumentType.getString(context, "jogador"), true)));
        clanAdmin.then(Commands.<CommandSourceStack>m_82127_("cooldown").then(clanCooldown));
        // Recarga la configuración de cooldowns de clan sin reiniciar.
        clanAdmin.then(Commands.<CommandSourceStack>m_82127_("recarregar")
                .executes(context -> {
                    java.util.List<String> summary = com.melvora.core.server.clan.ClanCooldowns
                            .reload();
                    context.getSource().m_288197_(
                            () -> Component.m_237113_(String.join("\n", summary)), true);
                    return 1;
                }));
        clan.then(clanAdmin);
        LiteralArgumentBuilder<CommandSourceStack> core = Commands.m_82127_("core");
        LiteralArgumentBuilder<CommandSourceStack> integrity = Commands
                .<CommandSourceStack>m_82127_("integrity")
                .requires(source -> source.m_6761_(2));
        // Builds reset, set and add under integrity from one template. Each lambda captures its
        // own loop value of action, so every branch switches on its own name. reset takes no
        // amount, set takes a long of 0 or more, and add takes any long, negatives included. On
        // success the reply shows integrity/max read from a fresh snapshot.
        for (String action : new String[] { "reset", "set", "add" }) {
            RequiredArgumentBuilder<CommandSourceStack, UUID> coreArgument = Commands
                    .m_82129_("core", UuidArgument.m_113850_());
            com.mojang.brigadier.Command<CommandSourceStack> execute = context -> {
                CommandSourceStack source = context.getSource();
                // The actor is null when the source has no m_81373_() entity.
                UUID actorId = source.m_81373_() == null ? null : source.m_81373_().m_20148_();
                UUID coreId = UuidArgument.m_113853_(context, "core");
                BaseCoreService service = get().cores();
                ResultCode result = switch (action) {
                    case "reset" -> service.resetIntegrity(actorId, coreId);
                    case "set" -> service.setIntegrity(actorId, coreId,
                            LongArgumentType.getLong(context, "amount"));
                    default -> service.adjustIntegrity(actorId, coreId,
                            LongArgumentType.getLong(context, "amount"));
                };
                if (result != ResultCode.SUCCESS) return reply(source, result);
                BaseCoreSnapshot snapshot = service.snapshot(coreId);
                return replyText(source, coreId + ": " + snapshot.integrity()
                        + "/" + snapshot.maxIntegrity(), 1);
            };
            if (action.equals("reset")) coreArgument.executes(execute);
            else coreArgument.then(Commands.m_82129_("amount",
                    action.equals("set")
            ? LongArgumentType.longArg(0) : LongArgumentType.longArg())
                    .executes(execute));
            integrity.then(Commands.<CommandSourceStack>m_82127_(action).then(coreArgument));
        }
        core.then(integrity);
        // Recarrega a configuração de upkeep dos Cores sem reiniciar.
        core.then(Commands.<CommandSourceStack>m_82127_("recarregar")
                .requires(source -> source.m_6761_(2))
                .executes(context -> {
                    ChampionsCoreServer runtime = get();
                    java.util.List<String> summary = com.melvora.core.server.CoreConfiguration
                            .reloadCoreUpkeep(runtime.server, runtime.config);
                    context.getSource().m_288197_(() -> Component.m_237113_(
                            String.join("\n", summary)), true);
                    return 1;
                }));
        core.then(Commands.<CommandSourceStack>m_82127_("place").requires(source -> source.m_6761_(2)).executes(context -> { ServerPlayer player = context.getSource().m_81375_(); ChampionsCoreServer corePlugin = get(); UUID clanId = corePlugin.clans.clanOf(player.m_20148_()); return reply(context.getSource(), clanId == null ? ResultCode.NOT_FOUND : corePlugin.cores.place(player.m_20148_(), clanId, player.m_284548_(), player.m_20183_())); }));
        core.then(Commands.<CommandSourceStack>m_82127_("list").executes(context -> { ChampionsCoreServer corePlugin = get(); return replyText(context.getSource(), corePlugin.cores.snapshots().toString(), corePlugin.cores.snapshots().size()); }));
        core.then(Commands.<CommandSourceStack>m_82127_("upgrade").then(Commands.m_82129_("core", StringArgumentType.word()).executes(context -> { ServerPlayer player = context.getSource().m_81375_(); ChampionsCoreServer corePlugin = get(); try { return reply(context.getSource(), corePlugin.cores.upgrade(player.m_20148_(), UUID.fromString(StringArgumentType.getString(context, "core")))); } catch (IllegalArgumentException e) { return reply(context.getSource(), ResultCode.INVALID); } })));
        core.then(Commands.<CommandSourceStack>m_82127_("info").then(Commands.m_82129_("core", StringArgumentType.word()).executes(context -> { ChampionsCoreServer corePlugin = get(); try { return replyText(context.getSource(), String.valueOf(corePlugin.cores.snapshot(UUID.fromString(StringArgumentType.getString(context, "core")))), 1); } catch (IllegalArgumentException e) { return reply(context.getSource(), ResultCode.INVALID); } })));
        LiteralArgumentBuilder<CommandSourceStack> siege = Commands.m_82127_("siege");
        siege.then(Commands.<CommandSourceStack>m_82127_("list").executes(context -> { ChampionsCoreServer corePlugin = get(); return replyText(context.getSource(), corePlugin.sieges.snapshots().toString(), corePlugin.sieges.snapshots().size()); }));
        siege.then(Commands.<CommandSourceStack>m_82127_("declare").then(Commands.m_82129_("core", StringArgumentType.word()).executes(context -> { ServerPlayer player = context.getSource().m_81375_(); ChampionsCoreServer corePlugin = get(); try { return reply(context.getSource(), corePlugin.sieges.declare(player.m_20148_(), UUID.fromString(StringArgumentType.getString(context, "core")))); } catch (IllegalArgumentException e) { return reply(context.getSource(), ResultCode.INVALID); } })));
        siege.then(Commands.<CommandSourceStack>m_82127_("deploy").then(Commands.m_82129_("siege", StringArgumentType.word()).then(Commands.m_82129_("x", IntegerArgumentType.integer()).then(Commands.m_82129_("y", IntegerArgumentType.integer()).then(Commands.m_82129_("z", IntegerArgumentType.integer()).executes(context -> { ServerPlayer player = context.getSource().m_81375_(); ChampionsCoreServer corePlugin = get(); try { return reply(context.getSource(), corePlugin.sieges.deployDevice(player.m_20148_(), UUID.fromString(StringArgumentType.getString(context, "siege")), player.m_284548_(), new BlockPos(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"), IntegerArgumentType.getInteger(context, "z")))); } catch (IllegalArgumentException e) { return reply(context.getSource(), ResultCode.INVALID); } }))))));
        siege.then(Commands.<CommandSourceStack>m_82127_("info").then(Commands.m_82129_("siege", StringArgumentType.word()).executes(context -> { ChampionsCoreServer corePlugin = get(); try { return replyText(context.getSource(), String.valueOf(corePlugin.sieges.snapshot(UUID.fromString(StringArgumentType.getString(context, "siege")))), 1); } catch (IllegalArgumentException e) { return reply(context.getSource(), ResultCode.INVALID); } })));
        // Gated by m_6761_(2). It takes the same siege and x y z shape as deploy but only reports
        // a diagnosis, and it also passes the item from player.m_21205_().
        siege.then(Commands.<CommandSourceStack>m_82127_("diagnose-deployment").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("siege", StringArgumentType.word())
                .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                .then(Commands.m_82129_("y", IntegerArgumentType.integer())
                .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                .executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    ChampionsCoreServer corePlugin = get();
                    try {
                        String raw = StringArgumentType.getString(context, "siege");
                        // The word auto, in any case, passes a null siege id. Any other text must
                        // parse as a UUID, or the command replies INVALID.
                        UUID siegeId = "auto".equalsIgnoreCase(raw) ? null : UUID.fromString(raw);
                        SiegeDeploymentDiagnosis diagnosis = corePlugin.sieges.deploymentDiagnosis(
                                player.m_20148_(), siegeId, player.m_284548_(),
                                new BlockPos(IntegerArgumentType.getInteger(context, "x"),
                                        IntegerArgumentType.getInteger(context, "y"),
                                        IntegerArgumentType.getInteger(context, "z")),
                                player.m_21205_());
                        return replyText(context.getSource(), diagnosis.toString(), diagnosis.allowed() ? 1 : 0);
                    } catch (IllegalArgumentException ignored) {
                        return reply(context.getSource(), ResultCode.INVALID);
                    }
                }))))));
        LiteralArgumentBuilder<CommandSourceStack> recovery = Commands.<CommandSourceStack>m_82127_("recovery").requires(source -> source.m_6761_(2));
        recovery.then(Commands.<CommandSourceStack>m_82127_("list").executes(context -> { ChampionsCoreServer corePlugin = get(); return replyText(context.getSource(), corePlugin.recovery.pendingLegacyTimers().toString(), corePlugin.recovery.pendingLegacyTimers().size()); }));
        recovery.then(Commands.<CommandSourceStack>m_82127_("invalid").then(Commands.m_82129_("type", StringArgumentType.word()).executes(context -> { List<String> ids = get().recovery.pendingInvalidDocuments(StringArgumentType.getString(context, "type")).stream().map(document -> document.id()).toList(); return replyText(context.getSource(), ids.toString(), ids.size()); })));
        // billingTicks and stateTicks arrive as words and are parsed with Long.parseLong. A bad
        // UUID or number throws a RuntimeException subtype, which replies INVALID.
        recovery.then(Commands.<CommandSourceStack>m_82127_("confirm").then(Commands.m_82129_("core", StringArgumentType.word()).then(Commands.m_82129_("billingTicks", StringArgumentType.word()).then(Commands.m_82129_("stateTicks", StringArgumentType.word()).executes(context -> { ChampionsCoreServer corePlugin = get(); try { UUID id = UUID.fromString(StringArgumentType.getString(context, "core")); long billing = Long.parseLong(StringArgumentType.getString(context, "billingTicks")); long state = Long.parseLong(StringArgumentType.getString(context, "stateTicks")); return reply(context.getSource(), corePlugin.recovery.confirm(id, billing, state)); } catch (RuntimeException e) { return reply(context.getSource(), ResultCode.INVALID); } })))));
        // Only gacha requires m_6761_(2); market, dungeons, hud and hide-hud have no requirement.
        // hud and hide-hud both pass 0 as their second argument.
        LiteralArgumentBuilder<CommandSourceStack> ui = Commands.m_82127_("ui")
                .then(Commands.<CommandSourceStack>m_82127_("demo")
                        .then(Commands.<CommandSourceStack>m_82127_("gacha").requires(source -> source.m_6761_(2))
                                .executes(context -> openUiDemo(context.getSource(), com.melvora.core.server.ui.ChampionsUiDemos.GACHA)))
                        .then(Commands.<CommandSourceStack>m_82127_("market")
                                .executes(context -> openUiDemo(context.getSource(), com.melvora.core.server.ui.ChampionsUiDemos.MARKET)))
                        .then(Commands.<CommandSourceStack>m_82127_("dungeons")
                                .executes(context -> openUiDemo(context.getSource(), com.melvora.core.server.ui.ChampionsUiDemos.DUNGEONS)))
                        .then(Commands.<CommandSourceStack>m_82127_("hud").executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            return reply(context.getSource(), com.melvora.core.api.ChampionsUiApi.showHud(
                                    player.m_20148_(), 0, com.melvora.core.server.ui.ChampionsUiDemos.HUD,
                                    com.melvora.core.server.ui.ChampionsUiDemos.hudDocument()));
                        }))
                        .then(Commands.<CommandSourceStack>m_82127_("hide-hud")
                                .executes(context -> reply(context.getSource(), com.melvora.core.api.ChampionsUiApi
                                        .hideHud(context.getSource().m_81375_().m_20148_(), 0)))));
        // One gated command per listed name. reward builds its model from PortalDemos, stamps a
        // new random eventId on every run, and sends it through ChampionsPortalApi.reward instead
        // of opening a menu.
        for (String portal : java.util.List.of("main", "dungeons", "rifts", "market", "limit", "reward", "rtp", "pass", "pass_event", "duel_shop", "rift_shop", "last_stand", "farms")) {
            ui.then(Commands.<CommandSourceStack>m_82127_("portal-" + portal)
                    .requires(source -> source.m_6761_(2))
                    .executes(context -> {
                        if (portal.equals("reward")) {
                            com.google.gson.JsonObject model = com.melvora.core.api.portal.PortalDemos.model("reward");
                            model.addProperty("eventId", java.util.UUID.randomUUID().toString());
                            return reply(context.getSource(), com.melvora.core.api.ChampionsPortalApi.reward(
                                            context.getSource().m_81375_().m_20148_(), 0,
                                            com.melvora.core.server.ui.PortalDemoRegistration.id("reward"), model.toString()));
                        }
                        return openUiDemo(context.getSource(), com.melvora.core.server.ui.PortalDemoRegistration.id(portal));
                    }));
        }
        // Forwards to ChampionsAdminApi. set and run pass the source's m_81368_() as actor, and
        // run without an argument sends an empty string.
        LiteralArgumentBuilder<CommandSourceStack> admin = Commands.<CommandSourceStack>m_82127_("admin").requires(source -> source.m_6761_(2));
        admin.then(Commands.<CommandSourceStack>m_82127_("modules").executes(context -> replyText(context.getSource(), com.melvora.core.api.ChampionsAdminApi.modules().toString(), 1)));
        admin.then(Commands.<CommandSourceStack>m_82127_("inspect").then(Commands.m_82129_("module", StringArgumentType.word()).executes(context -> replyText(context.getSource(), com.melvora.core.api.ChampionsAdminApi.describe(StringArgumentType.getString(context, "module")), 1))));
        admin.then(Commands.<CommandSourceStack>m_82127_("get").then(Commands.m_82129_("module", StringArgumentType.word()).then(Commands.m_82129_("key", StringArgumentType.word()).executes(context -> replyText(context.getSource(), com.melvora.core.api.ChampionsAdminApi.get(StringArgumentType.getString(context, "module"), StringArgumentType.getString(context, "key")), 1)))));
        admin.then(Commands.<CommandSourceStack>m_82127_("set").then(Commands.m_82129_("module", StringArgumentType.word()).then(Commands.m_82129_("key", StringArgumentType.word()).then(Commands.m_82129_("value", StringArgumentType.greedyString()).executes(context -> replyText(context.getSource(), com.melvora.core.api.ChampionsAdminApi.set(StringArgumentType.getString(context, "module"), StringArgumentType.getString(context, "key"), StringArgumentType.getString(context, "value"), context.getSource().m_81368_()), 1))))));
        admin.then(Commands.<CommandSourceStack>m_82127_("run").then(Commands.m_82129_("module", StringArgumentType.word()).then(Commands.m_82129_("action", StringArgumentType.word()).executes(context -> replyText(context.getSource(), com.melvora.core.api.ChampionsAdminApi.execute(StringArgumentType.getString(context, "module"), StringArgumentType.getString(context, "action"), "", context.getSource().m_81368_()), 1)).then(Commands.m_82129_("argument", StringArgumentType.greedyString()).executes(context -> replyText(context.getSource(), com.melvora.core.api.ChampionsAdminApi.execute(StringArgumentType.getString(context, "module"), StringArgumentType.getString(context, "action"), StringArgumentType.getString(context, "argument"), context.getSource().m_81368_()), 1))))));

        // Pacto de no-agresión entre clanes; solo operadores.
        LiteralArgumentBuilder<CommandSourceStack> truce = Commands
                .<CommandSourceStack>m_82127_("truce").requires(source -> source.m_6761_(2));
        // reason is optional greedy text. Without it, an empty reason is passed, and the list
        // output then shows no reason suffix.
        truce.then(Commands.<CommandSourceStack>m_82127_("add")
                .then(Commands.m_82129_("first", StringArgumentType.word())
                .then(Commands.m_82129_("second", StringArgumentType.word())
                .executes(context -> truceCommand(context.getSource(), "add",
                        StringArgumentType.getString(context, "first"),
                        StringArgumentType.getString(context, "second"), ""))
                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                .executes(context -> truceCommand(context.getSource(), "add",
                        StringArgumentType.getString(context, "first"),
                        StringArgumentType.getString(context, "second"),
                        StringArgumentType.getString(context, "reason")))))));
        truce.then(Commands.<CommandSourceStack>m_82127_("remove")
                .then(Commands.m_82129_("first", StringArgumentType.word())
                .then(Commands.m_82129_("second", StringArgumentType.word())
                .executes(context -> truceCommand(context.getSource(), "remove",
                        StringArgumentType.getString(context, "first"),
                        StringArgumentType.getString(context, "second"), "")))));
        truce.then(Commands.<CommandSourceStack>m_82127_("check")
                .then(Commands.m_82129_("first", StringArgumentType.word())
                .then(Commands.m_82129_("second", StringArgumentType.word())
                .executes(context -> truceCommand(context.getSource(), "check",
                        StringArgumentType.getString(context, "first"),
                        StringArgumentType.getString(context, "second"), "")))));
        truce.then(Commands.<CommandSourceStack>m_82127_("list")
                .executes(context -> truceCommand(context.getSource(), "list", "", "", "")));
        // Saca a un jugador de las tréguas en que aún figura.
        truce.then(Commands.<CommandSourceStack>m_82127_("release")
                .then(Commands.m_82129_("player", StringArgumentType.word())
                .executes(context -> truceRelease(context.getSource(),
                        StringArgumentType.getString(context, "player")))));

        // Protección del Core administrada por operadores.
        LiteralArgumentBuilder<CommandSourceStack> protection = Commands
                .<CommandSourceStack>m_82127_("protection").requires(source -> source.m_6761_(2));
        // The argument type limits hours to 1..8760, and protectionCommand multiplies by 3600L, so
        // 8760 becomes 31,536,000 seconds.
        protection.then(Commands.<CommandSourceStack>m_82127_("add")
                .then(Commands.m_82129_("clan", StringArgumentType.word())
                .then(Commands.m_82129_("hours",
                        IntegerArgumentType.integer(1, 8760))
                .executes(context -> protectionCommand(context.getSource(), "add",
                        StringArgumentType.getString(context, "clan"),
                        IntegerArgumentType.getInteger(context, "hours"))))));
        protection.then(Commands.<CommandSourceStack>m_82127_("remove")
                .then(Commands.m_82129_("clan", StringArgumentType.word())
                .executes(context -> protectionCommand(context.getSource(), "remove",
                        StringArgumentType.getString(context, "clan"), 0))));
        protection.then(Commands.<CommandSourceStack>m_82127_("check")
                .then(Commands.m_82129_("clan", StringArgumentType.word())
                .executes(context -> protectionCommand(context.getSource(), "check",
                        StringArgumentType.getString(context, "clan"), 0))));
        protection.then(Commands.<CommandSourceStack>m_82127_("list")
                .executes(context -> protectionCommand(context.getSource(), "list", "", 0)));
        protection.then(Commands.<CommandSourceStack>m_82127_("removeshield")
                .then(Commands.m_82129_("clan", StringArgumentType.word())
                .executes(context -> protectionCommand(context.getSource(), "removeshield",
                        StringArgumentType.getString(context, "clan"), 0))));

        // Diagnóstico sin efectos de si un clan podría invadir a otro.
        LiteralArgumentBuilder<CommandSourceStack> siegeCheck = Commands
                .<CommandSourceStack>m_82127_("siegecheck").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("attacker", StringArgumentType.word())
                .then(Commands.m_82129_("defender", StringArgumentType.word())
                .executes(context -> siegeCheckCommand(context.getSource(),
                        StringArgumentType.getString(context, "attacker"),
                        StringArgumentType.getString(context, "defender")))));

        // Every branch is attached under the single championscore literal in one register call.
        dispatcher.register(root.then(clan).then(core).then(siege).then(recovery).then(ui).then(admin).then(truce).then(protection).then(siegeCheck).then(PauseMenuCommands.build())
                .then(com.melvora.core.server.character.CharacterCommands.build())
                .then(com.melvora.core.server.clan.finder.ClanFinderCommands.build()));
    }

    /**
     * A null result from openMenu maps to INVALID_STATE; anything else counts as SUCCESS.
     */
    private static int openUiDemo(CommandSourceStack source, ResourceLocation screen) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return reply(source, com.melvora.core.api.ChampionsUiApi.openMenu(
                source.m_81375_().m_20148_(), screen) == null
                ? ResultCode.INVALID_STATE : ResultCode.SUCCESS);
    }

    /** Núcleo dos subcomandos `truce`: `list` lista as tréguas; `add`,
     * `remove` e `check` resolvem os clãs por tag, nome ou UUID (UUIDs de
     * clãs já desfeitos só quando a trégua os conhece). */
    private static int truceCommand(CommandSourceStack source, String mode,
                                    String first, String second, String reason) {
        // list calls truces.sync() before reading. It prints each pair with member counts and the
        // optional reason, and returns the truce count, so an empty list returns 0.
        ChampionsCoreServer server = get();
        if (mode.equals("list")) {
            server.truces.sync();
            java.util.List<TruceService.Truce> all = server.truces.list();
            if (all.isEmpty()) {
                return replyText(source, "Nenhuma trégua ativa.", 0);
            }
            StringBuilder lines = new StringBuilder("Tréguas ativas (").append(all.size()).append("):");
            for (TruceService.Truce truce : all) {
                lines.append("\n- ").append(server.truceLabel(truce.first()))
                        .append(" <-> ").append(server.truceLabel(truce.second()))
                        .append(" (").append(truce.firstMembers().size())
                        .append(" x ").append(truce.secondMembers().size()).append(" jogadores)");
                if (!truce.reason().isBlank()) {
                    lines.append(" — ").append(truce.reason());
                }
            }
            return replyText(source, lines.toString(), all.size());
        }
        // Both sides resolve through resolveTruceClan, so the id of a dissolved clan is accepted
        // only if a truce still knows it. When both fail, the first reference is the one named.
        UUID idA = server.resolveTruceClan(first);
        UUID idB = server.resolveTruceClan(second);
        if (idA == null || idB == null) {
            return replyText(source, "Clã não encontrado: "
                    + (idA == null ? first : second) + " (use tag, nome ou UUID).", 0);
        }
        String pair = server.truceLabel(idA) + " e " + server.truceLabel(idB);
        return switch (mode) {
            case "add" -> {
                ResultCode added = server.addTruce(idA, idB, source.m_81368_(), reason);
                yield replyText(source, switch (added) {
                    case SUCCESS -> "Trégua criada entre " + pair
                            + ": nenhum dos dois pode dar siege no outro.";
                    case ALREADY_EXISTS -> "Já existe trégua entre " + pair + ".";
                    case INVALID -> "Uma trégua precisa de dois clãs diferentes.";
                    default -> "Não foi possível criar a trégua (" + added.name() + ").";
                }, added == ResultCode.SUCCESS ? 1 : 0);
            }
            case "remove" -> {
                ResultCode removed = server.removeTruce(idA, idB, source.m_81368_());
                yield replyText(source, removed == ResultCode.SUCCESS
                        ? "Trégua encerrada entre " + pair + "."
                        : removed == ResultCode.NOT_FOUND
                        ? "Não há trégua entre " + pair + "."
                        : "Não foi possível encerrar a trégua (" + removed.name() + ").",
                        removed == ResultCode.SUCCESS ? 1 : 0);
            }
            // blocking(idA, idB) can return a truce that does not name both clans itself. In that
            // case the reply names that truce's own pair instead of the two requested clans.
            default -> {
                TruceService.Truce truce = server.truces.blocking(idA, idB);
                yield truce == null
                        ? replyText(source, "Sem trégua: " + pair + ".", 0)
                        : replyText(source, "Em trégua: " + pair
                        + (truce.involves(idA) && truce.involves(idB) ? "."
                        : " (jogadores da trégua " + server.truceLabel(truce.first())
                        + " <-> " + server.truceLabel(truce.second()) + ").")
                        , 1);
            }
        };
    }

    /** Tira um jogador das tréguas em que ainda figura. */
    private static int truceRelease(CommandSourceStack source, String target) {
        // Resolves the target as a UUID first, then as an online name through m_11255_, then
        // through m_129927_().m_10996_ when that is present. After truces.release, stillBlocked is
        // true while any truce still lists the player on a side (side != 0). Returns the number of
        // truces released, 0 when nothing changed.
        ChampionsCoreServer server = get();
        UUID playerId = null;
        try { playerId = UUID.fromString(target.trim()); } catch (IllegalArgumentException ignored) { }
        if (playerId == null) {
            var online = server.server.m_6846_().m_11255_(target);
            if (online != null) {
                playerId = online.m_20148_();
            } else if (server.server.m_129927_() != null) {
                // O cache de perfis resolve o jogador também offline.
                playerId = server.server.m_129927_().m_10996_(target)
                        .map(com.mojang.authlib.GameProfile::getId).orElse(null);
            }
        }
        if (playerId == null) {
            return replyText(source, "Jogador não encontrado: " + target + ".", 0);
        }
        UUID releasedId = playerId;
        int revoked = server.truces.release(releasedId, source.m_81368_());
        if (revoked > 0) {
            com.melvora.core.server.Diagnostics.transition("CLAN", "truce_release"
                    + " player=" + releasedId + " truces=" + revoked);
        }
        // clanId is used only in the still-blocked message, and truceLabel prints "?" when it is
        // null.
        UUID clanId = server.clans.clanOf(releasedId);
        boolean stillBlocked = server.truces.list().stream().anyMatch(truce -> truce.side(releasedId) != 0);
        return replyText(source, revoked > 0
                ? target + " saiu de " + revoked + " trégua(s)"
                + (stillBlocked ? "; continua nas tréguas do clã atual." : ".")
                : stillBlocked
                ? target + " ainda é membro de um clã em trégua ("
                + server.truceLabel(clanId) + "); tire-o do clã antes."
                : target + " não está em nenhuma trégua.", revoked);
    }

    /** Gerencia a proteção do Core (timer + escudo pós-cerco). */
    private static int protectionCommand(CommandSourceStack source, String mode,
                                         String clanRef, int hours) {
        // list prints each active clan with the remaining time from activeClans and returns the
        // count. Other modes resolve the clan with resolveClan, which accepts only existing clans,
        // unlike the truce path.
        ChampionsCoreServer server = get();
        if (mode.equals("list")) {
            java.util.Map<UUID, Long> active = server.clanProtections.activeClans();
            if (active.isEmpty()) {
                return replyText(source, "Nenhum clã com proteção do Core.", 0);
            }
            StringBuilder lines = new StringBuilder("Clãs protegidos (").append(active.size()).append("):");
            active.forEach((clanId, millis) -> lines.append("\n- ")
                    .append(server.truceLabel(clanId)).append(": ").append(duration(millis)));
            return replyText(source, lines.toString(), active.size());
        }
        UUID clanId = server.resolveClan(clanRef);
        if (clanId == null) {
            return replyText(source, "Clã não encontrado: " + clanRef
                    + " (use tag, nome ou UUID).", 0);
        }
        String label = server.clanLabel(clanId);
        return switch (mode) {
            case "add" -> {
                // Seconds are computed as a long and shield seconds are 0, so add extends only the
                // timer and never the post-siege shield.
                ResultCode added = server.protectClan(clanId, hours * 3600L, 0L, source.m_81368_(), true);
                yield replyText(source, switch (added) {
                    case SUCCESS -> "Proteção do Core de " + label + ": "
                            + duration(server.clanProtections.remainingMillis(clanId))
                            + " restantes.";
                    case INVALID_STATE -> label + " não tem Core.";
                    case CONFLICT -> label + " está num cerco em andamento; tente depois"
                            + " que ele terminar.";
                    default -> "Não foi possível proteger " + label
                            + " (" + added.name() + ").";
                }, added == ResultCode.SUCCESS ? 1 : 0);
            }
            case "remove" -> {
                ResultCode removed = server.clanProtections.clear(clanId, source.m_81368_());
                yield replyText(source, removed == ResultCode.SUCCESS
                        ? "Proteção do Core removida de " + label + "."
                        : label + " não tem proteção do Core.",
                        removed == ResultCode.SUCCESS ? 1 : 0);
            }
            case "removeshield" -> {
                ResultCode removed = server.clanProtections.clearShield(clanId, source.m_81368_());
                yield replyText(source, removed == ResultCode.SUCCESS
                        ? "Escudo pós-cerco removido de " + label + "."
                        : label + " não tem escudo pós-cerco.",
                        removed == ResultCode.SUCCESS ? 1 : 0);
            }
            // Reports the timer and the shield separately and appends the clan power from
            // clanPowerOf. Returns 1 only while the timer is active, even if a shield remains.
            default -> {
                long remaining = server.clanProtections.remainingMillis(clanId);
                long shield = server.clanProtections.shieldMillis(clanId);
                yield replyText(source, (remaining > 0
                        ? label + " protegido por mais " + duration(remaining) + "."
                        : label + " sem proteção do Core.")
                        + (shield > 0 ? " Escudo pós-cerco: " + duration(shield) + "." : "")
                        + " Poder do clã: " + ClanPowerService.label(
                        server.clanPowerOf(clanId)) + ".",
                        remaining > 0 ? 1 : 0);
            }
        };
    }

    /** Prevê liberação/erro de uma invasão sem produzir efeitos colaterais. */
    private static int siegeCheckCommand(CommandSourceStack source, String attackerRef, String defenderRef) {
        // Order of checks: a missing Core on either side gives INVALID_STATE, a protected defender
        // CORE_PROTECTED, a protected attacker PROTECTION_ACTIVE, a shielded defender
        // SIEGE_SHIELD, a truce TRUCE. Otherwise sieges.abuseCheck runs with a null first argument
        // and both Core levels. The summary line with power and levels is built before any check.
        ChampionsCoreServer server = get();
        UUID attackerClan = server.resolveClan(attackerRef);
        UUID defenderClan = server.resolveClan(defenderRef);
        if (attackerClan == null || defenderClan == null) {
            return replyText(source, "Clã não encontrado: "
                    + (attackerClan == null ? attackerRef : defenderRef) + ".", 0);
        }
        BaseCoreService.BaseCore attackerCore = server.cores.findForClan(attackerClan);
        BaseCoreService.BaseCore defenderCore = server.cores.findForClan(defenderClan);
        long attackerPower = server.clanPowerOf(attackerClan);
        long defenderPower = server.clanPowerOf(defenderClan);
        StringBuilder summary = new StringBuilder()
                .append(server.clanLabel(attackerClan))
                .append(" (poder ").append(ClanPowerService.label(attackerPower))
                .append(", Core nível ")
                .append(attackerCore == null ? "-" : Integer.valueOf(attackerCore.level))
                .append(") -> ")
                .append(server.clanLabel(defenderClan))
                .append(" (poder ").append(ClanPowerService.label(defenderPower))
                .append(", Core nível ")
                .append(defenderCore == null ? "-" : Integer.valueOf(defenderCore.level))
                .append(")\n");
        ResultCode result;
        if (attackerCore == null || defenderCore == null) {
            result = ResultCode.INVALID_STATE;
        } else if (server.clanProtections.active(defenderClan)) {
            result = ResultCode.CORE_PROTECTED;
        } else if (server.clanProtections.active(attackerClan)) {
            result = ResultCode.PROTECTION_ACTIVE;
        } else if (server.clanProtections.shielded(defenderClan)) {
            result = ResultCode.SIEGE_SHIELD;
        } else if (server.truces.between(attackerClan, defenderClan)) {
            result = ResultCode.TRUCE;
        } else {
            result = server.sieges.abuseCheck(null, attackerClan, defenderClan,
                    attackerCore.level, defenderCore.level);
        }
        summary.append(result == ResultCode.SUCCESS
                ? "Liberado pelas regras de clã (scouting, horário e defensores online ainda contam)."
                : "Bloqueado: " + result.name());
        return replyText(source, summary.toString(), result == ResultCode.SUCCESS ? 1 : 0);
    }

    /**
     * Truncates to whole minutes and clamps negatives to 0. It shows days and hours, else hours
     * and minutes, else minutes. Example: 90,061,000 ms is 1501 min, which gives "1d 1h";
     * 5,400,000 ms is 90 min, which gives "1h 30min"; -5000 gives "0min".
     */
    private static String duration(long millis) {
        long minutes = Math.max(0L, millis / 60000L);
        long days = minutes / 1440L;
        long hours = (minutes % 1440L) / 60L;
        return days > 0 ? days + "d " + hours + "h"
                : hours > 0 ? hours + "h " + (minutes % 60L) + "min"
                : (minutes % 60L) + "min";
    }

    /** Rótulo legível de um clã de trégua, aunque o clã ya se haya desecho. */
    String truceLabel(UUID clanId) {
        // null gives "?", and an existing clan falls through to clanLabel.
        if (clanId == null) return "?";
        if (clans.snapshot(clanId) == null) return "(clã desfeito " + clanId + ")";
        return clanLabel(clanId);
    }

    /** Referencia de trégua por tag/nombre voltando al clan; UUID aceito solo si la trégua
     * ya lo conoce. */
    UUID resolveTruceClan(String reference) {
        // resolveClan is tried first. A null reference leaves both steps with null, and an
        // unparsable string returns null here.
        UUID resolved = resolveClan(reference);
        if (resolved != null) return resolved;
        if (reference == null) return null;
        try {
            UUID id = UUID.fromString(reference.trim());
            return truces.knows(id) ? id : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * An unknown player is reported through m_81352_ and returns 0. Clear chooses one of three
     * messages: a save failure, nothing to clear (no rejoin wait and zero declines), or a summary.
     * It returns 1 only when the clear was saved. The view path always returns 1.
     */
    private static int clanCooldownCommand(CommandSourceStack source, String name, boolean clear) {
        UUID playerId = com.melvora.core.server.clan.ClanCooldowns.resolve(name);
        if (playerId == null) {
            source.m_81352_(Component.m_237113_("Jogador desconhecido: " + name));
            return 0;
        }
        if (clear) {
            com.melvora.core.server.clan.ClanCooldowns.Cleared cleared =
                    com.melvora.core.server.clan.ClanCooldowns.clear(playerId, source.m_81368_());
            String text = !cleared.saved()
                    ? "Falha ao salvar a liberação; veja o log do servidor."
                    : (!cleared.rejoin() && cleared.declines() == 0)
                    ? name + " não tinha cooldown de clã ativo."
                    : "Cooldowns de clã de " + name + " liberados: "
                    + (cleared.rejoin() ? "espera para entrar/criar zerada" : "sem espera para entrar")
                    + ", " + cleared.declines() + " recusa(s) apagada(s).";
            source.m_288197_(() -> Component.m_237113_(text), true);
            return cleared.saved() ? 1 : 0;
        }
        java.util.List<String> lines =
                com.melvora.core.server.clan.ClanCooldowns.describe(playerId);
        source.m_288197_(() -> Component.m_237113_(String.join("\n", lines)), false);
        return 1;
    }

    /**
     * Sends the ResultCode name and returns 1 only for SUCCESS; that number becomes the command
     * result.
     */
    private static int reply(CommandSourceStack source, ResultCode code) { source.m_288197_(() -> Component.m_237113_(code.name()), false); return code == ResultCode.SUCCESS ? 1 : 0; }
    /**
     * Returns the caller's number, often a list size, as the command result, whatever the text
     * says.
     */
    private static int replyText(CommandSourceStack source, String text, int result) { source.m_288197_(() -> Component.m_237113_(text), false); return result; }
}
