/*
 * Runs the clan siege lifecycle on the server: declaration checks and charging, device placement,
 * the timed phase machine driven by tick(), core damage and breach, the defenders' directional
 * disarm sequence, the attackers' held breach-destroy action, and cancellation with refunds. Every
 * Siege lives in `sieges`, and `hot` is the subset tick() walks; activeByCore, breachByCore and
 * devices are indexes from core or block position back to a siege id. Durable changes go through
 * SqliteStore transactions that return a Runnable for in-memory effects, which runs only after the
 * commit. Damage, advance, finish and core removal work on a detached copy, so a failed write
 * leaves the live siege unchanged. Optional collaborators arrive through setters, and each rule
 * that needs one is skipped while it is null.
 */
package com.melvora.core.server.siege;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.event.BreachCoreDestroyEvent;
import com.melvora.core.api.event.SiegeEvent;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.api.model.CoreLevelDefinition;
import com.melvora.core.api.model.CoreState;
import com.melvora.core.api.model.DisarmPrompt;
import com.melvora.core.api.model.PromptDirection;
import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.api.model.SiegeDeploymentDiagnosis;
import com.melvora.core.api.model.SiegeDetails;
import com.melvora.core.api.model.SiegePlayerRole;
import com.melvora.core.api.model.SiegeSnapshot;
import com.melvora.core.api.model.SiegeState;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.common.blockentity.BaseCoreBlockEntity;
import com.melvora.core.common.blockentity.FuturisticEnergyCoreBlockEntity;
import com.melvora.core.common.item.ManagedBlockPlacement;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.network.SiegeConclusionPacket;
import com.melvora.core.network.SiegeEffectPacket;
import com.melvora.core.network.SiegePackets;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.CoreClock;
import com.melvora.core.server.CoreConfiguration;
import com.melvora.core.server.Diagnostics;
import com.melvora.core.server.clan.ClanPowerService;
import com.melvora.core.server.clan.ClanProtectionService;
import com.melvora.core.server.clan.ClanService;
import com.melvora.core.server.clan.TruceService;
import com.melvora.core.server.core.BaseCoreService;
import com.melvora.core.server.core.CoreUpkeepPolicy;
import com.melvora.core.server.core.ProtectionService;
import com.melvora.core.server.dragon.DragonBoons;
import com.melvora.core.server.persistence.CoreWorldCleanup;
import com.melvora.core.server.persistence.SqliteStore;
import com.melvora.core.server.resource.ResourceBridge;
import com.melvora.core.server.soul.SoulService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;

public final class SiegeService {
    /**
     * Document collection under which every siege record is saved, loaded and listed as invalid.
     */
    private static final String DOC = "siege";
    /**
     * Length of the breach-destroy hold. It sets each attempt's completeAtTick and is sent as the
     * total in every progress packet, so the client bar and the server deadline always agree.
     */
    public static final int BREACH_DESTROY_DURATION_TICKS = 40;
    /**
     * Largest gap allowed between breach-destroy heartbeats. Both heartbeatBreachDestroy and
     * tickBreachDestroyAttempts cancel an attempt whose last heartbeat is older than this.
     */
    private static final int BREACH_DESTROY_HEARTBEAT_TIMEOUT_TICKS = 10;
    private final MinecraftServer server;
    private final SqliteStore store;
    private final CoreConfiguration config;
    private final ClanService clans;
    private final BaseCoreService cores;
    private final ResourceBridge resources;
    private final CoreClock clock;
    /**
     * Set after construction through setProtection. While it is null, deployment skips the
     * external placement veto, and the external fact passed to the core-interaction policy is
     * false.
     */
    private ProtectionService protection;
    /**
     * Every siege known since load, in any state, keyed by id. Only clear() removes entries, so
     * finished sieges remain available to snapshots, history queries and the declaration counter.
     */
    private final Map<UUID, Siege> sieges = new ConcurrentHashMap<>();
    /**
     * Working set walked by tick(). A siege is added at declaration or load and removed at the end
     * of a tick pass once hot(siege) turns false, so finished sieges drop out unless a refund is
     * pending or a breach is still live.
     */
    private final Map<UUID, Siege> hot = new ConcurrentHashMap<>();
    /**
     * Maps a core to its single live siege. declare() refuses with CONFLICT while an entry exists,
     * and the DAMAGE interaction resolves its siege through this map. Removals pass the siege id
     * so a newer mapping is never removed by mistake.
     */
    private final Map<UUID, UUID> activeByCore = new ConcurrentHashMap<>();
    /**
     * Maps a breached core to the siege that breached it. Breach-destroy, canAttackerBreak and
     * liveBreach all require the siege to match this entry as well as the core's
     * breachSourceSiege.
     */
    private final Map<UUID, UUID> breachByCore = new ConcurrentHashMap<>();
    /**
     * Maps a "dimension:packedPosition" key from deviceKey to the siege whose device stands there.
     * It is used to find the siege when a player interacts with a device block.
     */
    private final Map<String, UUID> devices = new ConcurrentHashMap<>();
    /**
     * Disarm attempts keyed by the operator's player id, so one player holds at most one attempt.
     * beginDisarm also refuses a second attempt for a siege that already has one.
     */
    private final Map<UUID, DisarmAttempt> attempts = new ConcurrentHashMap<>();
    /**
     * Breach-destroy attempts keyed by player id, one per player. Every removal is conditional on
     * the same attempt object, so a cancellation and a completion cannot both act on one attempt.
     */
    private final Map<UUID, BreachDestroyAttempt> breachDestroyAttempts = new ConcurrentHashMap<>();
    /**
     * Per-player damage counter bumped by recordDamage. A disarm attempt stores the value it last
     * saw, and wasDamaged treats any difference as a hit, so no hit timestamps are needed.
     */
    private final Map<UUID, Long> damageGenerations = new ConcurrentHashMap<>();
    private final SiegeIntel intel;

    /**
     * Set by load() when a record cannot be parsed, refers to missing clans or cores, or the store
     * reports invalid documents. While true, declare, deployment, disarm, damage and the phase
     * part of tick() refuse to run.
     */
    private volatile boolean recoveryRequired;

    private SoulService soulService;

    /** Optional offensive-soul service; required only when a soul plan is declared. */
    public void setSoulService(final SoulService service) {
        this.soulService = service;
    }

    /**
     * With the offensive-soul option off, any requested souls are dropped, so no soul plan is
     * validated or staged. Otherwise it returns an immutable copy; declare() has already rejected
     * null elements, which List.copyOf would not accept.
     */
    static List<UUID> effectiveSoulSelection(final boolean enabled, final List<UUID> souls) {
        return enabled ? List.copyOf(souls) : List.of();
    }

    private TruceService truces;

    /** Optional: clans under a truce cannot besiege each other. */
    public void setTruces(final TruceService service) {
        this.truces = service;
    }

    private ClanPowerService power;

    /** Optional: balance abuse checks weigh Power, not just core levels. */
    public void setPower(final ClanPowerService service) {
        this.power = service;
    }

    private final SiegeHistory history;

    public SiegeHistory history() {
        return this.history;
    }

    private ClanProtectionService protections;

    /** Optional: protected clans cannot be declared against. */
    public void setProtections(final ClanProtectionService service) {
        this.protections = service;
        // Intel hides clans for which the protection service reports an active protection. A null
        // service passes null, which clears that filter.
        this.intel.hideClans(service == null ? null : service::active);
    }

    public SiegeService(
            final MinecraftServer server,
            final SqliteStore store,
            final CoreConfiguration config,
            final ClanService clans,
            final BaseCoreService cores,
            final ResourceBridge resources,
            final CoreClock clock
    ) {
        this.server = server;
        this.store = store;
        this.config = config;
        this.clans = clans;
        this.cores = cores;
        this.resources = resources;
        this.clock = clock;
        // Intel and history share the store and config. The discovery callback below lets a spy's
        // find reach both rosters through announceLocated.
        this.intel = new SiegeIntel(server, store, config, clans, cores);
        this.history = new SiegeHistory(store);
        this.intel.onDiscovered(this::announceLocated);
    }

    /** Attacker scouting state. */
    public SiegeIntel intel() {
        return this.intel;
    }

    public void setProtection(final ProtectionService protection) {
        this.protection = protection;
    }

    /**
     * Rebuilds the in-memory state from the store at startup. Intel loads first, and a history
     * failure is only logged, but a store failure while reading sieges throws
     * IllegalStateException and stops the load. Unreadable or dangling records set
     * recoveryRequired instead of aborting.
     */
    public void load() {
        this.intel.load();
        try {
            this.history.load();
        } catch (final SQLException e) {
            Diagnostics.transition("SIEGE",
                    "history_load_failed=" + e.getClass().getSimpleName());
        }
        try {
            for (final SqliteStore.Document document : this.store.load(DOC)) {
                final Siege siege = Siege.fromJson(document.payload());
                // Siege.fromJson returns null for any record that fails to parse. The record is
                // skipped, and recovery mode keeps new sieges from starting alongside it.
                if (siege == null) {
                    this.recoveryRequired = true;
                    System.err.println("[ChampionsCore] Ignoring invalid Siege record: " + document.id());
                    continue;
                }
                // Only active sieges are checked for missing clans or cores. A finished siege
                // whose clan has since dissolved still loads for history and snapshots.
                if (siege.active()
                        && (this.clans.snapshot(siege.attackerClan) == null
                        || this.clans.snapshot(siege.defenderClan) == null
                        || this.cores.find(siege.coreId) == null)) {
                    this.recoveryRequired = true;
                    System.err.println("[ChampionsCore] Ignoring Siege with missing domain references: "
                            + document.id());
                    continue;
                }
                // A live phase cannot resume after a restart, because phase deadlines are tick
                // values from the previous run. Each active siege is rewritten as INTERRUPTED with
                // zero remaining ticks, its device is staged for world cleanup, and its core's
                // siege state is staged for cancellation, all in one transaction.
                if (siege.active()) {
                    final JsonObject interrupted = siege.toJson();
                    interrupted.addProperty("state", SiegeState.INTERRUPTED.name());
                    interrupted.addProperty("remaining", 0);
                    final Runnable coreMutation = this.store.transaction(transaction -> {
                        transaction.save(DOC, siege.id.toString(), interrupted);
                        transaction.audit("system", "siege.recover.interrupted", siege.id.toString(),
                                "server_restart");
                        if (siege.devicePosition != null && siege.deviceDimension != null) {
                            CoreWorldCleanup.stage(transaction, "siege:" + siege.id,
                                    siege.deviceDimension, siege.devicePosition,
                                    "championscore:futuristic_energy_core",
                                    siege.id);
                        }
                        return this.cores.stageSiegeCancellation(transaction, siege.coreId);
                    });
                    // Memory is updated only after the transaction returns. If the transaction
                    // throws SQLException, control jumps to the outer catch and the whole load
                    // fails, with nothing half-applied to this siege.
                    siege.state = SiegeState.INTERRUPTED;
                    siege.remainingTicks = 0L;
                    coreMutation.run();
                }
                // A record with an empty roster is filled from the clan's current members, so the
                // roster checks in deployment, damage and disarm have something to test.
                if (siege.attackerRoster.isEmpty()) {
                    siege.attackerRoster.addAll(this.clans.memberIds(siege.attackerClan));
                }
                if (siege.defenderRoster.isEmpty()) {
                    siege.defenderRoster.addAll(this.clans.memberIds(siege.defenderClan));
                }
                this.sieges.put(siege.id, siege);
                final BaseCoreService.BaseCore core = this.cores.find(siege.coreId);
                // The breach index is restored only when the core still names this siege as its
                // breach source. A BREACHED record whose core has moved on therefore gets no
                // destroy rights back.
                if (siege.state == SiegeState.BREACHED && core != null
                        && siege.id.equals(core.breachSourceSiege)) {
                    this.breachByCore.put(siege.coreId, siege.id);
                }
            }
            // Hot membership is computed in a second pass because hot() reads breachByCore, which
            // is complete only after every record has been processed.
            for (final Siege siege : this.sieges.values()) {
                if (this.hot(siege)) {
                    this.hot.put(siege.id, siege);
                }
            }
            // The store may hold documents it could not use as siege records. They are kept for
            // review, and their presence alone puts the service into recovery mode.
            if (!this.store.invalidDocuments(DOC).isEmpty()) {
                this.recoveryRequired = true;
                System.err.println("[ChampionsCore] Siege recovery is required; invalid documents were retained for review");
            }
        } catch (final SQLException exception) {
            throw new IllegalStateException("Could not load Sieges", exception);
        }
    }

    /**
     * Declares without a soul plan.
     */
    public ResultCode declare(final UUID attacker, final UUID coreId) {
        return this.declare(attacker, coreId, List.of());
    }

    /**
     * Checks run in a fixed order, and the first failure decides the ResultCode, so callers see
     * the most basic problem first. The soul list is checked before even the recovery and enabled
     * flags. For example, [a, a] gives a set of size 1 against a list of size 2, and returns
     * INVALID.
     */
    public ResultCode declare(final UUID attacker, final UUID coreId, final List<UUID> attackingSoulIds) {
        if (attackingSoulIds == null || attackingSoulIds.size() > 16
                || attackingSoulIds.stream().anyMatch(Objects::isNull)
                || new HashSet<>(attackingSoulIds).size() != attackingSoulIds.size()) {
            return ResultCode.INVALID;
        }
        final List<UUID> soulPlan = effectiveSoulSelection(
                this.config.soulOffensivePlan, attackingSoulIds);
        // The soul service is required only when the effective plan is non-empty. Its validation
        // result is returned unchanged when it is not SUCCESS.
        if (!soulPlan.isEmpty()) {
            if (this.soulService == null) return ResultCode.PROVIDER_UNAVAILABLE;
            final ResultCode soulResult = this.soulService.validateOffensivePlan(
                    attacker, soulPlan);
            if (soulResult != ResultCode.SUCCESS) return soulResult;
        }
        if (this.recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
        if (!this.config.enabled) return ResultCode.DENIED;
        final UUID attackerClan = this.clans.clanOf(attacker);
        final BaseCoreService.BaseCore core = this.cores.find(coreId);
        if (attackerClan == null || core == null) return ResultCode.NOT_FOUND;
        // The attacker needs the clan's siege.declare permission and may not target a core of its
        // own clan. Both cases return NO_PERMISSION.
        if (!this.clans.can(attackerClan, attacker, "siege.declare")
                || attackerClan.equals(core.clanId))
            return ResultCode.NO_PERMISSION;
        // The dragon shield is consulted only while the server singleton is running. The singleton
        // is fetched twice, so the check is skipped if it stops in between.
        final DragonBoons boons = ChampionsCoreServer.getIfRunning() == null
                ? null : ChampionsCoreServer.getIfRunning().dragonBoons();
        if (boons != null && boons.siegeShielded(core.clanId)) return ResultCode.DRAGON_SHIELD;
        // Protection checks run in this order: defender protected (CORE_PROTECTED), attacker
        // protected (PROTECTION_ACTIVE), defender under a post-siege shield (SIEGE_SHIELD), then a
        // truce between the two clans.
        if (this.protections != null && this.protections.active(core.clanId)) {
            return ResultCode.CORE_PROTECTED;
        }
        if (this.protections != null && this.protections.active(attackerClan)) {
            return ResultCode.PROTECTION_ACTIVE;
        }
        if (this.protections != null && this.protections.shielded(core.clanId)) {
            return ResultCode.SIEGE_SHIELD;
        }
        if (this.truces != null && this.truces.between(attackerClan, core.clanId)) {
            return ResultCode.TRUCE;
        }
        // Only cores the attacking clan has scouted can be declared against.
        if (!this.intel.knows(attackerClan, core.id)) return ResultCode.NOT_SCOUTED;
        // The attacker must own a core in a participating state (ACTIVE, LOW_ENERGY, GRACE or
        // VULNERABLE). Its level feeds the level-gap rule in abuseCheck.
        final BaseCoreService.BaseCore ownCore = this.cores.findForClan(attackerClan);
        if (ownCore == null || !coreCanParticipate(ownCore)) return ResultCode.INVALID_STATE;
        final ResultCode abuse = this.abuseCheck(attacker, attackerClan,
                core.clanId, ownCore.level, core.level);
        if (abuse != ResultCode.SUCCESS) return abuse;
        // One live siege per core, checked after the abuse rules but before any resource charge.
        if (this.activeByCore.containsKey(core.id)) return ResultCode.CONFLICT;
        // The upkeep policy decides from the target core's state and whether it is unpowered but
        // siegeable at the current tick.
        if (!CoreUpkeepPolicy.siegeTargetAllowed(core.state,
                this.cores.unpoweredSiegeable(core, this.clock.now()))) {
            return ResultCode.INVALID_STATE;
        }
        final CoreLevelDefinition definition = this.config.level(core.level);
        if (definition == null) return ResultCode.INVALID_STATE;
        // The core's dimension must resolve to a loaded level, and the raid window is checked
        // against a value read from that level. An unloaded dimension counts as a closed window.
        final ServerLevel coreLevel = this.server.m_129880_(levelKey(core.dimension));
        if (coreLevel == null || !this.cores.raidWindowOpen(core, coreLevel.m_46468_())) {
            return ResultCode.INVALID_STATE;
        }
        // Global cap across all cores: once the number of active sieges reaches maxSieges, further
        // declarations return LIMIT_REACHED.
        final long active = this.sieges.values().stream().filter(Siege::active).count();
        if (active >= this.config.maxSieges) return ResultCode.LIMIT_REACHED;
        // Counts every stored siege ever made against this core, in any state. Each new
        // declaration therefore gets a fresh idempotency key, while a retry before the siege is
        // stored reuses the same one. With two earlier sieges on the core, the key ends in ":2".
        final long coreAttempts = this.sieges.values().stream().filter(existing -> existing.coreId.equals(coreId)).count();
        final ResourceBridge.ResourceTransaction charge = this.resources.chargeIdempotent(
                attacker, this.config.siegeDeclarationResource, this.config.siegeDeclarationCost,
                "siege.declare:" + coreId, "siege.declare:" + coreId + ":" + coreAttempts);
        // Only APPROVED continues. INSUFFICIENT passes through as INSUFFICIENT, and every other
        // decision is reported as PROVIDER_UNAVAILABLE.
        if (charge.decision() != ResourceDecision.APPROVED) {
            return charge.decision() == ResourceDecision.INSUFFICIENT
                    ? ResultCode.INSUFFICIENT : ResultCode.PROVIDER_UNAVAILABLE;
        }
        // The notice phase ends noticeTicks from now. Integrity and layer count come from the core
        // level's definition and stay fixed on the siege.
        final Siege siege = new Siege(
                UUID.randomUUID(), attackerClan, core.clanId, core.id,
                core.level, definition.integrity(), definition.layers(),
                this.clock.now() + this.config.noticeTicks
        );
        // Both rosters are frozen here. Later eligibility checks use these sets together with the
        // live clan, so a player who joins later never counts for this siege.
        siege.attackerRoster.addAll(this.clans.memberIds(attackerClan));
        siege.defenderRoster.addAll(this.clans.memberIds(core.clanId));
        siege.reservedTransaction = charge.id();
        // Moves from DECLARED to NOTICE before the first save, so the stored record never shows
        // DECLARED.
        transition(siege, SiegeState.NOTICE, "declared");
        // The maps are filled before the write so the siege is visible at once. On failure, the
        // value-conditional removes below undo only this siege's entries.
        this.sieges.put(siege.id, siege);
        this.hot.put(siege.id, siege);
        this.activeByCore.put(core.id, siege.id);
        try {
            // The soul plan is staged in the same transaction as the siege record. Its Runnable
            // runs only after the commit, and a plan-less declaration gets a no-op.
            this.store.<Runnable>transaction(transaction -> {
                transaction.save(DOC, siege.id.toString(), siege.toJson());
                transaction.audit(attacker.toString(), "siege.declare", siege.id.toString(), siege.state.name());
                return soulPlan.isEmpty() ? (() -> {}) : this.soulService.stageOffensivePlan(
                        transaction, attacker, siege.id, soulPlan);
            }).run();
        } catch (final RuntimeException | SQLException exception) {
            this.activeByCore.remove(core.id, siege.id);
            this.sieges.remove(siege.id, siege);
            this.hot.remove(siege.id, siege);
            return ResultCode.PERSISTENCE_FAILURE;
        }
        // History feeds abuseCheck and raidLootFactor. A failure here is only logged, and the
        // declaration still succeeds.
        try {
            this.history.record(siege.id, attackerClan, core.clanId,
                    System.currentTimeMillis(),
                    Set.copyOf(siege.attackerRoster),
                    Set.copyOf(siege.defenderRoster));
        } catch (final Exception exception) {
            Diagnostics.transition("SIEGE",
                    "history_record_failed=" + exception.getClass().getSimpleName());
        }
        this.post(SiegeEvent.Type.DECLARED, siege, attacker, "siege.declare");
        this.announce(siege, SiegeState.NOTICE);
        return ResultCode.SUCCESS;
    }

    /**
     * Convenience form that returns only the ResultCode of deployDeviceDetailed.
     */
    public ResultCode deployDevice(final UUID actor, final UUID siegeId,
                                   final ServerLevel level, final BlockPos position) {
        return this.deployDeviceDetailed(actor, siegeId, level, position).result();
    }

    /**
     * Runs the dry run, then applies it to the siege it selected. The block is placed first, then
     * the device is registered, the siege moves to ARMING and is saved. Each failure after
     * placement restores the block and returns the siege to DEPLOYMENT.
     */
    public SiegeDeploymentDecision deployDeviceDetailed(
            final UUID actor, final UUID siegeId, final ServerLevel level,
            final BlockPos position) {
        final SiegeDeploymentDecision candidate =
                this.deploymentDecision(actor, siegeId, level, position);
        if (!candidate.allowed()) return candidate;
        final UUID resolvedSiegeId = candidate.siegeId();
        // Mutate exactly the siege the dry run selected.
        final Siege siege = this.sieges.get(resolvedSiegeId);
        final BaseCoreService.BaseCore core = this.cores.find(siege.coreId);
        final CoreLevelDefinition definition = this.config.level(core.level);
        final String key = deviceKey(level, position);
        // The block state before placement, kept so a persistence failure can put the original
        // block back.
        final BlockState restoredState = level.m_8055_(position);
        // The device fields are set before the block is placed. The failure paths below clear all
        // three together, so they are never left partly set.
        siege.deviceId = UUID.randomUUID();
        siege.deviceDimension = level.m_46472_().m_135782_().toString();
        siege.devicePosition = position.m_7949_();
        // The snapshot is taken before the block changes. The placement veto check and restore
        // therefore see the earlier block.
        final BlockSnapshot placedBlock = BlockSnapshot.create(
                level.m_46472_(), level, position);
        // A false return means the block could not be set. Nothing has been registered yet, so
        // clearing the fields is enough, and the siege stays in DEPLOYMENT.
        if (!level.m_7731_(position,
                CoreBlocks.FUTURISTIC_ENERGY_CORE.get().m_49966_(), 3)) {
            siege.deviceId = null; siege.deviceDimension = null; siege.devicePosition = null;
            return SiegeDeploymentDecision.deny(
                    SiegeDeploymentDecision.Reason.BLOCK_OCCUPIED_OR_COLLISION,
                    ResultCode.INVALID, resolvedSiegeId);
        }
        // The block entity is stamped with the siege and device ids. tickDeviceDamage and
        // validDisarmOperator later compare these ids, and a mismatch cancels the siege or refuses
        // the disarm.
        if (level.m_7702_(position) instanceof FuturisticEnergyCoreBlockEntity device) {
            device.setIds(siege.id, siege.deviceId);
        }
        this.devices.put(key, siege.id);
        transition(siege, SiegeState.ARMING, "device_deployed");
        // The active phase's length is set now from the level definition. advance() sets it again
        // when the siege becomes ACTIVE.
        siege.remainingTicks = definition.siegeLimitTicks();
        siege.armUntilTick = this.clock.now() + this.config.armingTicks;
        try {
            // An external placement veto is checked after placement against the snapshot. On veto,
            // the mapping is dropped, the earlier block is restored and the siege goes back to
            // DEPLOYMENT with result DENIED.
            if (ManagedBlockPlacement.placementVetoed(level, placedBlock)) {
                this.devices.remove(key, siege.id);
                placedBlock.restore(true, false);
                siege.deviceId = null; siege.deviceDimension = null;
                siege.devicePosition = null;
                transition(siege, SiegeState.DEPLOYMENT, "device_place_cancelled");
                return SiegeDeploymentDecision.deny(
                        SiegeDeploymentDecision.Reason.EXTERNAL_VETO,
                        ResultCode.DENIED, resolvedSiegeId);
            }
            // save() wraps SQLException in IllegalStateException, which the catch below handles as
            // a persistence failure.
            this.save(siege, actor, "siege.device.deploy");
        } catch (final RuntimeException exception) {
            this.devices.remove(key, siege.id);
            // The earlier block is put back only if the device block is still there, so a block
            // placed there in the meantime is not overwritten.
            if (level.m_8055_(position).m_60713_(
                    CoreBlocks.FUTURISTIC_ENERGY_CORE.get())) {
                level.m_7731_(position, restoredState, 3);
            }
            siege.deviceId = null; siege.deviceDimension = null; siege.devicePosition = null;
            transition(siege, SiegeState.DEPLOYMENT, "device_persist_failed");
            return SiegeDeploymentDecision.deny(
                    SiegeDeploymentDecision.Reason.PERSISTENCE_FAILURE,
                    ResultCode.PERSISTENCE_FAILURE, resolvedSiegeId);
        }
        this.post(SiegeEvent.Type.DEVICE_CHANGED, siege, actor, "siege.device.deploy");
        this.announce(siege, SiegeState.ARMING);
        return SiegeDeploymentDecision.allow(resolvedSiegeId);
    }

    /**
     * Dry-runs device placement without changing any state. An explicit siege ID
     * that is not known is rejected as bound to another siege.
     */
    public SiegeDeploymentDecision deploymentDecision(
            final UUID actor, final UUID requestedSiegeId, final ServerLevel level,
            final BlockPos position) {
        // Checks run in order: invalid request, disabled service, recovery mode. Then an explicit
        // siege id is evaluated directly, and without one the single matching siege is found.
        if (actor == null || level == null || position == null) {
            return SiegeDeploymentDecision.deny(
                    SiegeDeploymentDecision.Reason.INVALID_REQUEST, ResultCode.INVALID,
                    requestedSiegeId);
        }
        if (!this.config.enabled) {
            return SiegeDeploymentDecision.deny(
                    SiegeDeploymentDecision.Reason.SERVICE_DISABLED, ResultCode.DENIED,
                    requestedSiegeId);
        }
        if (this.recoveryRequired) {
            return SiegeDeploymentDecision.deny(
                    SiegeDeploymentDecision.Reason.RECOVERY_REQUIRED,
                    ResultCode.RECOVERY_REQUIRED, requestedSiegeId);
        }
        // An explicit id must name a known siege. An unknown id is reported as
        // ITEM_BOUND_TO_OTHER_SIEGE with NOT_FOUND.
        if (requestedSiegeId != null) {
            final Siege stackSiege = this.sieges.get(requestedSiegeId);
            if (stackSiege == null) {
                return SiegeDeploymentDecision.deny(
                        SiegeDeploymentDecision.Reason.ITEM_BOUND_TO_OTHER_SIEGE,
                        ResultCode.NOT_FOUND, requestedSiegeId);
            }
            return evaluateDeploymentCandidate(actor, stackSiege, level, position);
        }
        // Without an id, the candidates are the DEPLOYMENT sieges where the actor is on the frozen
        // attacker roster and still in the attacking clan.
        final UUID actorClan = this.clans.clanOf(actor);
        final List<Siege> candidates = this.sieges.values().stream()
                .filter(siege -> siege.state == SiegeState.DEPLOYMENT)
                .filter(siege -> siege.attackerRoster.contains(actor)
                        && siege.attackerClan.equals(actorClan))
                .toList();
        if (candidates.isEmpty()) {
            return SiegeDeploymentDecision.deny(
                    SiegeDeploymentDecision.Reason.NO_ELIGIBLE_SIEGE, ResultCode.NOT_FOUND,
                    null);
        }
        // Candidates are narrowed to those whose core is in this dimension and whose deployment
        // radius contains the position. With no candidates the result is NO_ELIGIBLE_SIEGE, and
        // with no position match it is INVALID_POSITION_OR_DIMENSION.
        final List<Siege> matches = candidates.stream().filter(candidate -> {
            final BaseCoreService.BaseCore core = this.cores.find(candidate.coreId);
            return core != null
                    && core.dimension.equals(level.m_46472_().m_135782_().toString())
                    && this.deploymentPosition(core, position);
        }).toList();
        if (matches.isEmpty()) {
            return SiegeDeploymentDecision.deny(
                    SiegeDeploymentDecision.Reason.INVALID_POSITION_OR_DIMENSION,
                    ResultCode.INVALID, null);
        }
        // Two sieges of the clan whose deployment areas both cover the position cannot be told
        // apart, so the answer is CONFLICT rather than a guess.
        if (matches.size() > 1) {
            return SiegeDeploymentDecision.deny(
                    SiegeDeploymentDecision.Reason.AMBIGUOUS_SIEGE, ResultCode.CONFLICT,
                    null);
        }
        return evaluateDeploymentCandidate(actor, matches.get(0), level, position);
    }

    /** Read-only state, stack binding, position and budget inputs for the item dry run. */
    public SiegeDeploymentDiagnosis deploymentDiagnosis(
            final UUID actor, final UUID requestedSiegeId, final ServerLevel level,
            final BlockPos position, final ItemStack stack) {
        // A null stack is treated as the empty stack, so the tag reads below never see null.
        final ItemStack item =
                stack == null ? ItemStack.f_41583_ : stack;
        // Reads the siege id stored in the stack's tag under ChampionsSiegeId, if there is one. An
        // explicit request id takes precedence over the stack's id.
        final UUID stackSiegeId = item.m_41782_() && item.m_41783_().m_128403_("ChampionsSiegeId")
                ? item.m_41783_().m_128342_("ChampionsSiegeId") : null;
        final UUID evaluatedRequestId = requestedSiegeId == null
                ? stackSiegeId : requestedSiegeId;
        final SiegeDeploymentDecision decision = this.deploymentDecision(
                actor, evaluatedRequestId, level, position);
        // The diagnosis describes whichever siege the dry run resolved, even when the decision is
        // a denial, so the caller can see that siege's state and device.
        final Siege selected = decision.siegeId() == null ? null : this.sieges.get(decision.siegeId());
        return new SiegeDeploymentDiagnosis(decision.allowed(), decision.reason().name(),
                decision.result(), evaluatedRequestId, decision.siegeId(),
                selected == null ? null : selected.state, position,
                BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).toString(),
                stackSiegeId, selected == null ? null : selected.deviceId,
                selected == null ? null : selected.devicePosition);
    }

    /**
     * Checks run in a fixed order: phase, roster and live clan, position (dimension, level checks,
     * deployment radius), device limits, block fit, and finally the external veto. The first
     * failure decides the result.
     */
    private SiegeDeploymentDecision evaluateDeploymentCandidate(
            final UUID actor, final Siege siege, final ServerLevel level,
            final BlockPos position) {
        if (siege.state != SiegeState.DEPLOYMENT) {
            return SiegeDeploymentDecision.deny(SiegeDeploymentDecision.Reason.WRONG_PHASE,
                    ResultCode.INVALID_STATE, siege.id);
        }
        if (!siege.attackerRoster.contains(actor)
                || !siege.attackerClan.equals(this.clans.clanOf(actor))) {
            return SiegeDeploymentDecision.deny(SiegeDeploymentDecision.Reason.NOT_ELIGIBLE,
                    ResultCode.NO_PERMISSION, siege.id);
        }
        final BaseCoreService.BaseCore core = this.cores.find(siege.coreId);
        final CoreLevelDefinition definition = core == null ? null : this.config.level(core.level);
        // The position must be in the core's dimension, pass the level's load and bounds checks
        // and the world-border check, and lie within the level definition's radius around the
        // core.
        if (core == null || definition == null
                || !core.dimension.equals(level.m_46472_().m_135782_().toString())
                || !level.m_46805_(position) || level.m_151570_(position)
                || !level.m_6857_().m_61937_(position)
                || !this.deploymentPosition(core, position)) {
            return SiegeDeploymentDecision.deny(SiegeDeploymentDecision.Reason.INVALID_POSITION_OR_DIMENSION,
                    ResultCode.INVALID, siege.id);
        }
        // Counts active sieges on the same core that already have a device. When it reaches
        // maxSiegeDevicesPerCore, or this siege already has a device, or the exact spot is
        // registered, the result is DEVICE_ALREADY_EXISTS.
        final long currentDevices = this.sieges.values().stream()
                .filter(candidate -> candidate.active()
                        && candidate.coreId.equals(siege.coreId)
                        && candidate.deviceId != null).count();
        if (siege.deviceId != null || currentDevices >= this.config.maxSiegeDevicesPerCore
                || this.devices.containsKey(deviceKey(level, position))) {
            return SiegeDeploymentDecision.deny(SiegeDeploymentDecision.Reason.DEVICE_ALREADY_EXISTS,
                    ResultCode.CONFLICT, siege.id);
        }
        final BlockState blockState = level.m_8055_(position);
        final ServerPlayer player = this.server.m_6846_().m_11259_(actor);
        // With the actor online, the collision test uses the actor's own context, otherwise the
        // empty context. The actor's own body can then block the spot.
        final CollisionContext context = player == null
                ? CollisionContext.m_82749_()
                : CollisionContext.m_82750_(player);
        // The existing block must pass one of two state checks, and the device's default state
        // must fit at the position without collision. Otherwise the result is
        // BLOCK_OCCUPIED_OR_COLLISION.
        if ((!blockState.m_60795_() && !blockState.m_247087_())
                || !level.m_45752_(
                CoreBlocks.FUTURISTIC_ENERGY_CORE.get().m_49966_(), position, context)) {
            return SiegeDeploymentDecision.deny(
                    SiegeDeploymentDecision.Reason.BLOCK_OCCUPIED_OR_COLLISION,
                    ResultCode.INVALID, siege.id);
        }
        // The external placement veto needs an online player, so an offline actor is never vetoed
        // here.
        if (this.protection != null && player != null
                && !this.protection.externalAllowsSiegePlacement(player, position)) {
            return SiegeDeploymentDecision.deny(SiegeDeploymentDecision.Reason.EXTERNAL_VETO,
                    ResultCode.DENIED, siege.id);
        }
        return SiegeDeploymentDecision.allow(siege.id);
    }

    /** Read-only list of sieges the actor could deploy a device for at this position. */
    public List<UUID> deploymentCandidates(final UUID actor, final UUID requestedSiegeId,
                                           final ServerLevel level, final BlockPos position) {
        // Applies the same roster, phase, dimension and radius filters as the dry run, but returns
        // every match. More than one id means deploymentDecision would answer AMBIGUOUS_SIEGE.
        if (actor == null || level == null || position == null) return List.of();
        final UUID actorClan = this.clans.clanOf(actor);
        return (requestedSiegeId == null
                ? this.sieges.values().stream()
                : Stream.ofNullable(this.sieges.get(requestedSiegeId)))
                .filter(siege -> siege.state == SiegeState.DEPLOYMENT)
                .filter(siege -> siege.attackerRoster.contains(actor)
                        && siege.attackerClan.equals(actorClan))
                .filter(siege -> {
                    final BaseCoreService.BaseCore core = this.cores.find(siege.coreId);
                    return core != null
                            && core.dimension.equals(level.m_46472_().m_135782_().toString())
                            && deploymentPosition(core, position);
                })
                .map(siege -> siege.id)
                .toList();
    }

    /** True only for an attacker's device of a siege that is still arming. */
    public boolean authorizedPlacedDevice(final UUID actor, final String dimension,
                                          final BlockPos position) {
        // Resolves the siege through the device index, then requires ARMING, a frozen-roster
        // attacker and an exact match of both the stored position and the dimension.
        final Siege siege = this.findAtDevice(dimension, position);
        return siege != null
                && siege.state == SiegeState.ARMING
                && siege.attackerRoster.contains(actor)
                && Objects.equals(siege.devicePosition, position)
                && Objects.equals(siege.deviceDimension, dimension);
    }

    /**
     * A core without a level definition allows no deployment position at all.
     */
    private boolean deploymentPosition(final BaseCoreService.BaseCore core, final BlockPos position) {
        final CoreLevelDefinition definition = core == null ? null : this.config.level(core.level);
        return definition != null && SiegeDeploymentPolicy.allows(
                core.position, definition.radius(), position);
    }

    /**
     * Starts the defender's three-checkpoint disarm sequence on an ACTIVE siege's device. The
     * player must be on the frozen defender roster and pass validDisarmOperator.
     */
    public ResultCode beginDisarm(final ServerPlayer player, final String dimension, final BlockPos position) {
        if (this.recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
        if (!this.config.enabled) return ResultCode.DENIED;
        if (player == null || dimension == null || position == null) return ResultCode.INVALID;
        final UUID siegeId = this.devices.get(deviceKey(dimension, position));
        final Siege siege = siegeId == null ? null : this.sieges.get(siegeId);
        if (siege == null || siege.state != SiegeState.ACTIVE
                || !siege.defenderRoster.contains(player.m_20148_())) return ResultCode.DENIED;
        if (!this.validDisarmOperator(player, siege)) return ResultCode.DENIED;
        // One attempt per operator and one per siege. A second defender on the same device gets
        // CONFLICT.
        if (this.attempts.containsKey(player.m_20148_())
                || this.attempts.values().stream().anyMatch(attempt -> attempt.siegeId.equals(siege.id))) {
            return ResultCode.CONFLICT;
        }
        final DisarmAttempt attempt = new DisarmAttempt(
                UUID.randomUUID(), siege.id, siege.deviceId, player.m_20148_(), this.clock.now());
        // Stores the current damage counter, so any later recordDamage for this player shows up as
        // a difference in wasDamaged.
        attempt.lastHurtTime = player.f_20916_;
        attempt.damageGeneration = this.damageGenerations.getOrDefault(player.m_20148_(), 0L);
        // Replaces the constructor's defaults with configured values: checkpoint 0's duration and
        // the first prompt deadline.
        attempt.checkpointUntilTick = this.clock.now() + this.checkpointTicks(0);
        attempt.promptDeadlineTick = this.clock.now() + this.config.disarmPromptTicks;
        this.attempts.put(player.m_20148_(), attempt);
        Diagnostics.transition("QTE", "start siege=" + siege.id + " device=" + siege.deviceId
                + " operator=" + player.m_20148_());
        this.sendPrompt(player, siege, attempt, true);
        return ResultCode.SUCCESS;
    }

    public ResultCode disarmInput(final ServerPlayer player, final UUID attemptId,
                                  final UUID siegeId, final int checkpoint,
                                  final int nextIndex, final PromptDirection direction) {
        // Passes revision -1, which the full overload rejects with INVALID once its recovery and
        // enabled checks pass.
        return this.disarmInput(player, attemptId, siegeId, checkpoint, nextIndex, -1, direction);
    }

    /**
     * Handles one direction input. Inputs that do not match the current state are treated as stale
     * and get REPLAY. A correct input moves forward, and a checkpoint completes on the first
     * correct input after its time window has run out. Passing checkpoint 2 disarms the siege.
     */
    public ResultCode disarmInput(final ServerPlayer player, final UUID attemptId,
                                  final UUID siegeId, final int checkpoint,
                                  final int nextIndex, final int revision,
                                  final PromptDirection direction) {
        if (this.recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
        if (!this.config.enabled) return ResultCode.DENIED;
        if (player == null || attemptId == null || siegeId == null || direction == null || revision < 0) {
            return ResultCode.INVALID;
        }
        final DisarmAttempt attempt = this.attempts.get(player.m_20148_());
        final Siege siege = this.sieges.get(siegeId);
        // Every identifying field must match the current attempt: attempt, siege, checkpoint,
        // index and operator, and the siege must still be ACTIVE. Late or duplicated packets
        // therefore return REPLAY without changing anything.
        if (attempt == null || siege == null || !attempt.id.equals(attemptId)
                || !attempt.siegeId.equals(siegeId) || attempt.checkpoint != checkpoint
                || attempt.nextIndex != nextIndex || !attempt.operator.equals(player.m_20148_())
                || siege.state != SiegeState.ACTIVE) return ResultCode.REPLAY;
        if (attempt.revision != revision) return ResultCode.REPLAY;
        // A replaced device or an operator who is no longer eligible ends the attempt outright
        // instead of restarting it.
        if (!Objects.equals(attempt.deviceId, siege.deviceId)
                || !this.validDisarmOperator(player, siege)) {
            this.cancelDisarm(player);
            return ResultCode.DENIED;
        }
        final long now = this.clock.now();
        // Rate limit per tick. For example, with a limit of 2, the third packet in the same tick
        // gets DENIED without moving forward. The first packet of a new tick resets the count to
        // 1.
        if (attempt.lastPacketTick == now) {
            attempt.packetsThisTick++;
            if (attempt.packetsThisTick > this.config.disarmMaxPacketsPerTick) {
                return ResultCode.DENIED;
            }
        } else {
            attempt.lastPacketTick = now;
            attempt.packetsThisTick = 1;
        }
        if (nextIndex < 0 || nextIndex >= attempt.sequence.length
                || attempt.nextIndex >= attempt.sequence.length) return ResultCode.REPLAY;
        // Walking out of range, taking damage, or missing the prompt deadline plus the network
        // grace restarts the current checkpoint with a new sequence and returns EXPIRED.
        if (!this.stillNearDevice(player, siege) || this.wasDamaged(player, attempt)
                || now > attempt.promptDeadlineTick + this.config.disarmNetworkGraceTicks) {
            this.restartCheckpoint(player, siege, attempt);
            return ResultCode.EXPIRED;
        }
        // A wrong direction also restarts the checkpoint, so progress within a checkpoint cannot
        // survive a mistake.
        if (direction != attempt.sequence[attempt.nextIndex]) {
            this.restartCheckpoint(player, siege, attempt);
            return ResultCode.DENIED;
        }
        attempt.nextIndex++;
        attempt.progress++;
        // Completion depends on time, not on the number of inputs. The operator must keep entering
        // correct directions until checkpointUntilTick passes, and the next correct input then
        // closes the checkpoint.
        if (now >= attempt.checkpointUntilTick) {
            if (attempt.checkpoint >= 2) {
                this.completeDisarm(siege, player);
            } else {
                attempt.checkpoint++;
                // Raising the revision makes any input still in flight for the old checkpoint fail
                // with REPLAY.
                attempt.revision++;
                Diagnostics.transition("QTE", "checkpoint=" + attempt.checkpoint
                        + " siege=" + siege.id + " operator=" + player.m_20148_());
                attempt.nextIndex = 0;
                attempt.progress = 0;
                attempt.checkpointUntilTick = now + this.checkpointTicks(attempt.checkpoint);
                // Each checkpoint gets a new sequence built from the siege id, attempt id and
                // checkpoint number.
                attempt.sequence = sequence(attempt.siegeId, attempt.id, attempt.checkpoint);
                this.sendPrompt(player, siege, attempt, true);
            }
        } else {
            this.scheduleNextPrompt(player, siege, attempt);
        }
        return ResultCode.SUCCESS;
    }

    public void cancelDisarm(final ServerPlayer player) {
        if (player == null) return;
        // Only an attempt that actually existed triggers the stop packet, so repeated calls stay
        // silent.
        final DisarmAttempt removed = this.attempts.remove(player.m_20148_());
        if (removed != null) {
            NetworkHandler.sendTo(player,
                    new SiegePackets.DisarmStoppedS2C(removed.siegeId));
        }
    }

    /**
     * Used when a player's session changes. The attempt is cancelled with reason player_lifecycle,
     * which also notifies the client.
     */
    public void cancelBreachDestroy(final ServerPlayer player) {
        if (player == null) return;
        final BreachDestroyAttempt attempt = this.breachDestroyAttempts.get(player.m_20148_());
        if (attempt != null) {
            this.cancelBreachDestroyInternal(player, attempt, "player_lifecycle");
        }
    }

    public void recordDamage(final UUID playerId) {
        // The counter starts at 1 on the first hit. Only changes to it matter, not its value.
        if (playerId != null) this.damageGenerations.merge(playerId, 1L, Long::sum);
    }

    public void forgetDamage(final UUID playerId) {
        // Dropping the entry makes the counter read 0 again. An attempt that stored a nonzero
        // value, such as 3, then sees 0 and treats it as damage.
        if (playerId != null) this.damageGenerations.remove(playerId);
    }

    /**
     * Empties only the in-memory maps. Stored records are untouched, so a later load() rebuilds
     * them.
     */
    public void clear() {
        this.attempts.clear();
        this.breachDestroyAttempts.clear();
        this.damageGenerations.clear();
        this.activeByCore.clear();
        this.breachByCore.clear();
        this.devices.clear();
        this.sieges.clear();
        this.hot.clear();
    }

    /** True once this siege's attackers may see its core's true location. */
    public boolean coreLocated(final UUID siegeId) {
        final Siege siege = siegeId == null ? null : this.sieges.get(siegeId);
        return siege != null && this.coreLocated(siege);
    }

    /**
     * The location counts as known when hiding is off or intel has seen the core. Otherwise it
     * becomes known once the siege reaches ARMING or any later state listed here.
     */
    private boolean coreLocated(final Siege siege) {
        if (!this.config.siegeHideCoreLocation || this.intel.hasSeen(siege.attackerClan, siege.coreId)) {
            return true;
        }
        return switch (siege.state) {
            case ARMING, ACTIVE, BREACHED, CORE_DESTROYED -> true;
            default -> false;
        };
    }

    /**
     * Whether {@code viewer} may see this siege's exact core position: always
     * for the defending clan, otherwise only once the core is located.
     */
    public boolean coreVisibleTo(final UUID siegeId, final ServerPlayer viewer) {
        final Siege siege = siegeId == null ? null : this.sieges.get(siegeId);
        if (siege == null || viewer == null) {
            return false;
        }
        // Defenders are matched by their live clan, not the frozen roster, so a player who joined
        // the defending clan later also sees the core.
        return siege.defenderClan.equals(this.clans.clanOf(viewer.m_20148_()))
                || this.coreLocated(siege);
    }

    /** The attackers' search area, or null once the core is located. */
    public SiegeSearchZone searchZone(final UUID siegeId) {
        final Siege siege = siegeId == null ? null : this.sieges.get(siegeId);
        if (siege == null || this.coreLocated(siege)) {
            return null;
        }
        final BaseCoreService.BaseCore core = this.cores.find(siege.coreId);
        final CoreLevelDefinition definition = core == null ? null : this.config.level(core.level);
        if (core == null || core.position == null || definition == null) {
            return null;
        }
        // Phase 1 marks the narrowed zone shown during DEPLOYMENT, and phase 0 every other state
        // before the location is known.
        final int phase = siege.state == SiegeState.DEPLOYMENT ? 1 : 0;
        return SiegeSearchZone.of(siege.id, phase, core.position,
                definition.radius(), this.config.siegeSearchRadius);
    }

    /** Search zones the player may see (attacker only, location still hidden). */
    public Map<UUID, SiegeSearchZone> searchZonesFor(final ServerPlayer player) {
        if (player == null || !this.config.siegeHideCoreLocation) {
            return Map.of();
        }
        final UUID clan = this.clans.clanOf(player.m_20148_());
        final String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        final Map<UUID, SiegeSearchZone> zones = new LinkedHashMap<>();
        // Only hot, active sieges where the player is both on the frozen attacker roster and still
        // in the attacking clan, and whose core is in the player's dimension, give a zone. A null
        // zone means the core is already located.
        for (final Siege siege : this.hot.values()) {
            if (siege.active() && siege.attackerRoster.contains(player.m_20148_())
                    && siege.attackerClan.equals(clan)) {
                final BaseCoreService.BaseCore core = this.cores.find(siege.coreId);
                if (core != null && dimension.equals(core.dimension)) {
                    final SiegeSearchZone zone = this.searchZone(siege.id);
                    if (zone != null) {
                        zones.put(siege.id, zone);
                    }
                }
            }
        }
        return zones;
    }

    /** Tells both rosters of every live siege on this core that the attackers found it. */
    private void announceLocated(final ServerPlayer spy, final UUID attackerClan,
                                 final BaseCoreService.BaseCore core) {
        for (final Siege siege : this.sieges.values()) {
            if (!siege.active() || !siege.attackerClan.equals(attackerClan)
                    || !siege.coreId.equals(core.id)) {
                continue;
            }
            final ClanSnapshot defender = this.clans.snapshot(siege.defenderClan);
            // A dissolved defending clan shows as "?" instead of failing the message.
            final String tag = defender == null ? "?" : "[" + defender.tag() + "] " + defender.name();
            for (final UUID attackerMember : siege.attackerRoster) {
                final ServerPlayer player = this.server.m_6846_().m_11259_(attackerMember);
                if (player != null) {
                    player.m_5661_(Component.m_237110_(
                            "championscore.siege.core_located",
                            new Object[]{spy.m_36316_().getName(), tag}).m_130940_(
                            ChatFormatting.GOLD), true);
                }
            }
            for (final UUID defenderMember : siege.defenderRoster) {
                final ServerPlayer player = this.server.m_6846_().m_11259_(defenderMember);
                if (player != null) {
                    player.m_5661_(Component.m_237115_(
                            "championscore.siege.core_spotted").m_130940_(
                            ChatFormatting.RED), true);
                }
            }
        }
    }

    /**
     * Applies a positive amount of damage from a rostered attacker to an ACTIVE siege's core. The
     * core and the siege copy are staged in one transaction, and memory, announcements and a
     * possible breach are applied only after the commit.
     */
    public ResultCode applyDamage(final UUID attacker, final UUID siegeId, final long amount) {
        // The enabled check comes before argument validation, so a disabled service answers DENIED
        // even for null arguments.
        if (!this.config.enabled) return ResultCode.DENIED;
        if (attacker == null || siegeId == null) return ResultCode.INVALID;
        if (this.recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
        final Siege siege = this.sieges.get(siegeId);
        if (siege == null || siege.state != SiegeState.ACTIVE || amount <= 0L
                || !siege.attackerRoster.contains(attacker)) return ResultCode.DENIED;
        final BaseCoreService.BaseCore core = this.cores.find(siege.coreId);
        // While the core's overload window runs, every hit is refused with INVALID_STATE, whether
        // manual or from the device.
        if (core == null || core.overloadUntilTick > this.clock.now()) return ResultCode.INVALID_STATE;
        final long now = this.clock.now();
        final DamageCommit commit;
        try {
            commit = this.store.transaction(transaction -> {
                final BaseCoreService.DamageStage core_stage = this.cores.stageDamage(
                        transaction, core.id, amount, siege.id, now);
                // The detached copy takes the new layer and overload deadline. The live siege
                // changes only after the commit.
                final Siege nextSiege = siege.detachedCopy();
                nextSiege.layer = core_stage.layer();
                nextSiege.overloadUntilTick = core_stage.overloadUntilTick();
                // A breaching hit records the attacker as breach source and stages the device
                // block for world cleanup inside the same transaction.
                if (core_stage.breached()) {
                    nextSiege.state = SiegeState.BREACHED;
                    nextSiege.breachSourcePlayer = attacker;
                    if (nextSiege.devicePosition != null && nextSiege.deviceDimension != null) {
                        CoreWorldCleanup.stage(transaction, "siege:" + nextSiege.id,
                                nextSiege.deviceDimension, nextSiege.devicePosition,
                                "championscore:futuristic_energy_core",
                                nextSiege.id);
                    }
                }
                transaction.save(DOC, nextSiege.id.toString(), nextSiege.toJson());
                transaction.audit(attacker.toString(), "siege.damage", nextSiege.id.toString(), Long.toString(amount));
                return new DamageCommit(core_stage, nextSiege);
            });
        } catch (final SQLException | RuntimeException exception) {
            Diagnostics.transition("SIEGE", "damage_commit_failed=" + exception.getClass().getSimpleName());
            return ResultCode.PERSISTENCE_FAILURE;
        }
        // The core's staged changes are published first, then the live siege takes the copy's
        // fields, and the breach announcements use the updated state.
        commit.coreStage().publication().run();
        copyState(siege, commit.siege());
        if (commit.coreStage().breached()) {
            this.publishTerminalAfterCommit(siege, SiegeState.BREACHED);
        }
        return ResultCode.SUCCESS;
    }

    /** Manual Core hit by a player, rate-limited per player. */
    public ResultCode attackCore(final ServerPlayer player, final BlockPos position) {
        // The interaction policy decides first and supplies the siege id. Its denial result is
        // returned unchanged.
        final SiegeCoreInteractionPolicy.Decision authority =
                this.canDamageCore(player, position);
        if (!authority.allowed()) return authority.result();
        final Siege siege = this.sieges.get(authority.siegeId());
        if (siege == null) return ResultCode.NOT_FOUND;
        final long nowTick = this.clock.now();
        // Per-player cooldown. For example, with a cooldown of 10 ticks and a last hit at tick
        // 100, a hit at tick 105 returns DENIED. The hit time is recorded before applyDamage runs,
        // so a refused apply still uses up the cooldown.
        final Long previous = siege.manualHits.get(player.m_20148_());
        if (previous != null && nowTick - previous < this.config.siegeManualCooldownTicks) {
            return ResultCode.DENIED;
        }
        siege.manualHits.put(player.m_20148_(), nowTick);
        return this.applyDamage(player.m_20148_(), siege.id, this.config.siegeManualDamage);
    }

    /**
     * Periodic automatic damage from a deployed device, credited to the first
     * frozen attacker. A missing or foreign device cancels the siege.
     */
    private void tickDeviceDamage(final Siege siege, final long now) {
        // Runs only on ticks that are a multiple of the damage interval and only once a device
        // exists. An unloaded device position skips the tick without penalty.
        if (now % this.config.siegeDamageIntervalTicks != 0 || siege.devicePosition == null
                || siege.deviceDimension == null) return;
        final ServerLevel level = this.server.m_129880_(levelKey(siege.deviceDimension));
        if (level == null || !level.m_46805_(siege.devicePosition)) return;
        // A device block that is missing, or whose ids belong to another siege or device, cancels
        // the siege.
        if (!(level.m_7702_(siege.devicePosition) instanceof FuturisticEnergyCoreBlockEntity device)
                || !siege.id.equals(device.siegeId()) || !Objects.equals(siege.deviceId, device.deviceId())) {
            this.cancel(siege);
            return;
        }
        final BaseCoreService.BaseCore core = this.cores.find(siege.coreId);
        if (core == null || core.overloadUntilTick > now) return;
        final long damage = SiegeDamagePolicy.automaticDamage(
                core.integrity, core.maxIntegrity, core.layer, siege.totalLayers,
                this.config.siegeDamageBasisPoints);
        // Damage is credited to the first attacker roster member in insertion order, the first
        // member recorded for the siege. applyDamage's roster check then always passes.
        if (damage <= 0L || siege.attackerRoster.isEmpty()) return;
        final UUID frozenAttacker = siege.attackerRoster.iterator().next();
        this.applyDamage(frozenAttacker, siege.id, damage);
    }

    /** Announces a state only after the transaction which produced it committed. */
    private void publishTerminalAfterCommit(final Siege siege, final SiegeState terminal) {
        transition(siege, terminal, "damage");
        this.activeByCore.remove(siege.coreId, siege.id);
        if (terminal == SiegeState.BREACHED) this.breachByCore.put(siege.coreId, siege.id);
        // Iterates a copy so attempts can be removed during the loop. Each removed operator gets a
        // stop packet if online.
        for (final DisarmAttempt existing : new ArrayList<>(this.attempts.values())) {
            if (!existing.siegeId.equals(siege.id)) continue;
            this.attempts.remove(existing.operator, existing);
            final ServerPlayer operator = this.server.m_6846_().m_11259_(existing.operator);
            if (operator != null) NetworkHandler.sendTo(operator, new SiegePackets.DisarmStoppedS2C(siege.id));
        }
        if (siege.devicePosition != null) {
            this.devices.remove(deviceKey(siege.deviceDimension, siege.devicePosition));
        }
        this.post(SiegeEvent.Type.STATE_CHANGED, siege, siege.breachSourcePlayer, "siege." + terminal.name().toLowerCase(Locale.ROOT));
        this.shieldAfter(siege, terminal);
        this.announce(siege, terminal);
    }

    /**
     * Unscoped snapshot, or null for an unknown id.
     */
    public SiegeSnapshot snapshot(final UUID siegeId) {
        final Siege siege = siegeId == null ? null : this.sieges.get(siegeId);
        return siege == null ? null : snapshotOf(siege, this.clock.now());
    }

    /** Projection not scoped to any player. */
    private SiegeSnapshot snapshotOf(final Siege siege, final long now) {
        return snapshotOf(siege, now, null);
    }

    /**
     * Builds the client projection. With a requester, it also reports the requester's role,
     * whether their frozen membership still matches their clan, and a reason code, which for
     * attackers comes from the same interaction policy used by the real actions.
     */
    private SiegeSnapshot snapshotOf(final Siege siege, final long now, final ServerPlayer requester) {
        final BaseCoreService.BaseCore core = this.cores.find(siege.coreId);
        final long integrity = core == null ? -1L : core.integrity;
        UUID operator = null;
        int checkpoint = 0;
        int progress = 0;
        // Reports the first disarm attempt found for this siege. beginDisarm allows at most one
        // per siege.
        for (final DisarmAttempt attempt : this.attempts.values()) {
            if (attempt.siegeId.equals(siege.id)) {
                operator = attempt.operator;
                checkpoint = attempt.checkpoint;
                progress = attempt.progress;
                break;
            }
        }
        // While BREACHED, the remaining time is the core's breach countdown. Otherwise it is the
        // phase clock's value. Both are also sent separately.
        final long phaseRemaining = SiegePhaseClock.remaining(
                siege.state, now, siege.phaseUntilTick, siege.armUntilTick, siege.remainingTicks);
        final long breachCountdown = core == null ? 0L : Math.max(0L, core.breachUntilTick - now);
        final long remaining = siege.state == SiegeState.BREACHED ? breachCountdown : phaseRemaining;
        SiegePlayerRole role = SiegePlayerRole.OBSERVER;
        boolean membershipCurrent = false;
        String reason = "NOT_PROJECTED";
        if (requester != null) {
            final UUID playerId = requester.m_20148_();
            final UUID requesterClan = this.clans.clanOf(playerId);
            if (siege.attackerRoster.contains(playerId)) {
                role = SiegePlayerRole.ATTACKER;
                // Frozen roster membership is rechecked against the live clan.
                membershipCurrent = siege.attackerClan.equals(requesterClan);
                if (!membershipCurrent) {
                    reason = "LEFT_ATTACKER_CLAN";
                } else if (core == null || core.position == null) {
                    reason = "CORE_NOT_FOUND";
                } else if (siege.state == SiegeState.ACTIVE) {
                    // During ACTIVE, the attacker's reason is exactly what canDamageCore would
                    // decide at the core position. During BREACHED, it is what
                    // canBeginBreachDestroy would decide.
                    reason = this.canDamageCore(requester, core.position).reason().name();
                } else if (siege.state == SiegeState.BREACHED) {
                    reason = this.canBeginBreachDestroy(requester, siege.id, core.position)
                            .reason().name();
                } else {
                    reason = "INVALID_PHASE";
                }
            } else if (siege.defenderRoster.contains(playerId)) {
                role = SiegePlayerRole.DEFENDER;
                membershipCurrent = siege.defenderClan.equals(requesterClan);
                reason = membershipCurrent ? "DEFENDER" : "LEFT_DEFENDER_CLAN";
            } else {
                reason = "NOT_IN_FROZEN_ROSTER";
            }
        }
        // Revision derived from the projected state; changes whenever any of it changes.
        final long revision = Integer.toUnsignedLong(Objects.hash(
                siege.state, siege.layer, integrity, siege.deviceId,
                siege.overloadUntilTick, core == null ? null : core.state));
        // Unscoped snapshots always include the core position. Scoped ones hide it until
        // coreVisibleTo allows.
        final boolean located = (requester == null || this.coreVisibleTo(siege.id, requester));
        return new SiegeSnapshot(
                siege.id, siege.attackerClan, siege.defenderClan, siege.coreId, siege.deviceId, siege.state,
                siege.coreLevel, integrity, siege.maxIntegrity, siege.layer, siege.totalLayers,
                remaining, operator, checkpoint, progress,
                siege.devicePosition,
                core == null || !located ? null : core.position, core != null,
                core == null ? null : core.state,
                core == null ? 0L : Math.max(0L, core.overloadUntilTick - now),
                phaseRemaining, breachCountdown, role, membershipCurrent, reason, revision);
    }

    public SiegeDetails details(final UUID siegeId) {
        final Siege siege = siegeId == null ? null : this.sieges.get(siegeId);
        // Adds the frozen rosters and the pending reservation id to the unscoped snapshot.
        return siege == null ? null : new SiegeDetails(snapshotOf(siege, this.clock.now()),
                siege.attackerRoster, siege.defenderRoster, siege.reservedTransaction);
    }

    /** Ticks until the device's final hit, or -1 when there is no forecast. */
    public long deviceForecastTicks(final UUID siegeId) {
        final Siege siege = siegeId == null ? null : this.sieges.get(siegeId);
        // A forecast exists only while a device is placed and the siege is ARMING or ACTIVE.
        if (siege == null || siege.devicePosition == null
                || (siege.state != SiegeState.ARMING && siege.state != SiegeState.ACTIVE)) {
            return -1L;
        }
        final BaseCoreService.BaseCore core = this.cores.find(siege.coreId);
        final CoreLevelDefinition definition = core == null ? null : this.config.level(core.level);
        if (core == null || definition == null) return -1L;
        final long now = this.clock.now();
        // Remaining arming time comes first, and only the overload time left after arming is
        // passed on. For example, arming ends at now+40 and overload at now+100: arming is 40 and
        // overload 60, and the result is 40 plus the forecast.
        final long arming = siege.state == SiegeState.ARMING ? Math.max(0L, siege.armUntilTick - now) : 0L;
        final long overload = Math.max(0L, core.overloadUntilTick - now - arming);
        final long after = SiegeDeviceForecast.ticksToFinalHit(
                core.integrity, core.maxIntegrity, core.layer, siege.totalLayers,
                this.config.siegeDamageBasisPoints, this.config.siegeDamageIntervalTicks,
                overload, definition.overloadTicks());
        if (after < 0L) return -1L;
        // Saturates at Long.MAX_VALUE instead of overflowing when the two parts are added.
        return after > Long.MAX_VALUE - arming ? Long.MAX_VALUE : arming + after;
    }

    public Collection<SiegeSnapshot> snapshots() {
        // Unscoped snapshots of every known siege.
        final long now = this.clock.now();
        return this.sieges.values().stream().map(siege -> snapshotOf(siege, now)).toList();
    }

    public Collection<SiegeSnapshot> snapshotsFor(final ServerPlayer player) {
        final long nowTick = this.clock.now();
        // Per-player list from the hot set, limited to live sieges and breaches whose destroy
        // window is still open.
        return this.hot.values().stream()
                .filter(siege -> siege.active() || liveBreach(siege, nowTick))
                .map(siege -> snapshotOf(siege, nowTick, player)).toList();
    }

    public List<SiegeSnapshot> liveSnapshots() {
        final long nowTick = this.clock.now();
        // Includes every hot siege, also cancelled or interrupted ones still waiting for a refund.
        final List<SiegeSnapshot> result = new ArrayList<>(this.hot.size());
        for (final Siege siege : this.hot.values()) result.add(this.snapshotOf(siege, nowTick));
        return result;
    }

    public List<SiegeDetails> liveDetails() {
        final long nowTick = this.clock.now();
        final List<SiegeDetails> result = new ArrayList<>(this.hot.size());
        for (final Siege siege : this.hot.values()) {
            result.add(new SiegeDetails(this.snapshotOf(siege, nowTick),
                    siege.attackerRoster, siege.defenderRoster, siege.reservedTransaction));
        }
        return result;
    }

    /**
     * Scans all known sieges, finished ones included, for either side being the given clan.
     */
    public List<SiegeSnapshot> snapshotsInvolving(final UUID clanId) {
        if (clanId == null) return List.of();
        final long nowTick = this.clock.now();
        final List<SiegeSnapshot> result = new ArrayList<>();
        for (final Siege siege : this.sieges.values()) {
            if (clanId.equals(siege.attackerClan) || clanId.equals(siege.defenderClan)) {
                result.add(snapshotOf(siege, nowTick));
            }
        }
        return result;
    }

    /**
     * A siege stays hot while active, in RECOVERY, cancelled or interrupted with a reservation
     * still to refund, or BREACHED while it is the core's recorded breach.
     */
    private boolean hot(final Siege siege) {
        return siege.active() || siege.state == SiegeState.RECOVERY
                || ((siege.state == SiegeState.CANCELLED || siege.state == SiegeState.INTERRUPTED)
                && siege.reservedTransaction != null)
                || (siege.state == SiegeState.BREACHED && siege.id.equals(this.breachByCore.get(siege.coreId)));
    }

    /**
     * A breach is live only while the core is BREACHED, its timer has not run out, and both the
     * core and breachByCore name this siege.
     */
    private boolean liveBreach(final Siege siege, final long now) {
        if (siege.state != SiegeState.BREACHED) return false;
        final BaseCoreService.BaseCore core = this.cores.find(siege.coreId);
        return core != null && core.state == CoreState.BREACHED
                && now < core.breachUntilTick && siege.id.equals(core.breachSourceSiege)
                && siege.id.equals(this.breachByCore.get(siege.coreId));
    }

    /** True while any live Siege targets this Core. */
    public boolean blocksPower(final UUID coreId) {
        // Scans every known siege, not just the hot set. Any active one on the core blocks power.
        return coreId != null && this.sieges.values().stream().anyMatch(
                siege -> coreId.equals(siege.coreId) && siege.active());
    }

    public boolean recoveryRequired() {
        return this.recoveryRequired;
    }

    /**
     * Stages cancellation of the clan's active sieges inside the caller's transaction. Nothing in
     * memory changes until the caller runs the returned Runnable after its commit. The reservation
     * stays on each siege, so hot() still holds and tick() later handles the refund.
     */
    public Runnable stageClanCancellation(final SqliteStore.Transaction transaction, final UUID clanId) throws SQLException {
        final List<Runnable> coreMutations = new ArrayList<>();
        final Map<UUID, List<UUID>> attemptOperators = new LinkedHashMap<>();
        final List<Siege> affected = this.sieges.values().stream()
                .filter(siege -> siege.active() && (clanId.equals(siege.attackerClan)
                        || clanId.equals(siege.defenderClan))).toList();
        for (final Siege siege : affected) {
            // Operators are collected before any attempt is removed, so the Runnable can still
            // notify them once their attempts are gone.
            attemptOperators.put(siege.id, this.attempts.values().stream()
                    .filter(attempt -> attempt.siegeId.equals(siege.id))
                    .map(attempt -> attempt.operator).toList());
            // The stored record becomes CANCELLED while the live siege keeps its state until the
            // Runnable runs.
            final JsonObject next = siege.toJson();
            next.addProperty("state", SiegeState.CANCELLED.name());
            transaction.save(DOC, siege.id.toString(), next);
            transaction.audit("system", "siege.cancel.clan_dissolve", siege.id.toString(), clanId.toString());
            coreMutations.add(this.cores.stageSiegeCancellation(transaction, siege.coreId));
            if (siege.devicePosition != null && siege.deviceDimension != null) {
                CoreWorldCleanup.stage(transaction, "siege:" + siege.id,
                        siege.deviceDimension, siege.devicePosition,
                        "championscore:futuristic_energy_core",
                        siege.id);
            }
        }
        return () -> {
            // Core mutations run before the sieges are marked CANCELLED, in the order they were
            // staged.
            coreMutations.forEach(Runnable::run);
            for (final Siege siege : affected) {
                siege.state = SiegeState.CANCELLED;
                this.activeByCore.remove(siege.coreId, siege.id);
                if (siege.devicePosition != null) {
                    this.devices.remove(deviceKey(siege.deviceDimension, siege.devicePosition));
                }
                this.attempts.entrySet().removeIf(entry -> entry.getValue().siegeId.equals(siege.id));
            }
            for (final Siege siege : affected) for (final UUID operator : attemptOperators.getOrDefault(siege.id, List.of())) {
                final ServerPlayer player = this.server.m_6846_().m_11259_(operator);
                if (player != null) {
                    // A failed stop packet is only logged, so one broken connection does not stop
                    // the remaining notifications.
                    try {
                        NetworkHandler.sendTo(player,
                                new SiegePackets.DisarmStoppedS2C(siege.id));
                    } catch (final RuntimeException exception) {
                        Diagnostics.transition("NETWORK", "qte_stop_failed siege=" + siege.id
                                + " cause=" + exception.getClass().getSimpleName());
                    }
                }
            }
        };
    }

    /**
     * Null dimension or position returns null instead of building a key.
     */
    public Siege findAtDevice(final String dimension, final BlockPos position) {
        if (dimension == null || position == null) return null;
        final UUID siegeId = this.devices.get(deviceKey(dimension, position));
        return siegeId == null ? null : this.sieges.get(siegeId);
    }

    public SiegeSnapshot snapshotAtDevice(final String dimension, final BlockPos position) {
        final Siege siege = this.findAtDevice(dimension, position);
        return siege == null ? null : snapshotOf(siege, this.clock.now());
    }

    public boolean isDisarmOperator(final UUID player) {
        return player != null && this.attempts.containsKey(player);
    }

    /** Completes a pending breach destroy only once its delay has elapsed. */
    @Deprecated
    public ResultCode destroyBreachedCore(final ServerPlayer player, final BlockPos position) {
        if (player == null || position == null) return ResultCode.INVALID;
        final BreachDestroyAttempt attempt = this.breachDestroyAttempts.get(player.m_20148_());
        if (attempt == null || !attempt.position.equals(position)) return ResultCode.INVALID_STATE;
        if (this.clock.now() < attempt.completeAtTick) return ResultCode.INVALID_STATE;
        return this.completeBreachDestroy(player, attempt);
    }

    /**
     * Starts a hold of BREACH_DESTROY_DURATION_TICKS. The client must then send heartbeats at most
     * BREACH_DESTROY_HEARTBEAT_TIMEOUT_TICKS apart, and the heartbeat at or after the deadline
     * completes the destroy.
     */
    public ResultCode beginBreachDestroy(final ServerPlayer player, final UUID siegeId, final BlockPos position) {
        if (player == null || siegeId == null || position == null) return ResultCode.INVALID;
        if (this.breachDestroyAttempts.containsKey(player.m_20148_())) return ResultCode.CONFLICT;
        final SiegeCoreInteractionPolicy.Decision authority =
                this.canBeginBreachDestroy(player, siegeId, position);
        if (!authority.allowed()) {
            // A refusal still sends a CANCELLED packet with a new attempt id and the lower-case
            // reason, so the client can clear its progress display.
            NetworkHandler.sendTo(player, new SiegePackets.BreachDestroyProgressS2C(
                    UUID.randomUUID(), siegeId, position, 0, BREACH_DESTROY_DURATION_TICKS,
                    SiegePackets.BreachDestroyStatus.CANCELLED,
                    authority.reason().name().toLowerCase(Locale.ROOT)));
            return authority.result();
        }
        final long now = this.clock.now();
        final BreachDestroyAttempt attempt = new BreachDestroyAttempt(
                UUID.randomUUID(), player.m_20148_(), siegeId, position.m_7949_(), now,
                now + BREACH_DESTROY_DURATION_TICKS);
        this.breachDestroyAttempts.put(player.m_20148_(), attempt);
        this.sendBreachProgress(player, attempt, SiegePackets.BreachDestroyStatus.STARTED, 0);
        Diagnostics.transition("SIEGE", "breach_destroy_start siege=" + siegeId
                + " player=" + player.m_20148_());
        return ResultCode.SUCCESS;
    }

    public ResultCode heartbeatBreachDestroy(final ServerPlayer player, final UUID attemptId,
                                             final UUID siegeId, final BlockPos position) {
        if (player == null || attemptId == null || siegeId == null || position == null) return ResultCode.INVALID;
        final BreachDestroyAttempt attempt = this.breachDestroyAttempts.get(player.m_20148_());
        if (attempt == null || !attempt.id.equals(attemptId) || !attempt.siegeId.equals(siegeId)
                || !attempt.position.equals(position)) return ResultCode.REPLAY;
        final long now = this.clock.now();
        // A gap of more than 10 ticks since the last heartbeat cancels with heartbeat_timeout and
        // returns EXPIRED.
        if (now - attempt.lastHeartbeatTick > BREACH_DESTROY_HEARTBEAT_TIMEOUT_TICKS) {
            this.cancelBreachDestroyInternal(player, attempt, "heartbeat_timeout");
            return ResultCode.EXPIRED;
        }
        // Every heartbeat re-runs the full interaction policy, so leaving reach or losing line of
        // sight cancels the hold.
        final SiegeCoreInteractionPolicy.Decision authority =
                this.canContinueBreachDestroy(player, siegeId, position);
        if (!authority.allowed()) {
            this.cancelBreachDestroyInternal(player, attempt,
                    "invalidated_" + authority.reason().name().toLowerCase(Locale.ROOT));
            return authority.result();
        }
        attempt.lastHeartbeatTick = now;
        // Elapsed ticks are clamped to 0..40. For example, a start at tick 100 and a heartbeat at
        // 125 report 25.
        final int elapsed = (int) Math.max(0L, Math.min(BREACH_DESTROY_DURATION_TICKS,
                now - attempt.startedAtTick));
        if (now >= attempt.completeAtTick) {
            return this.completeBreachDestroy(player, attempt);
        }
        this.sendBreachProgress(player, attempt, SiegePackets.BreachDestroyStatus.PROGRESS, elapsed);
        return ResultCode.SUCCESS;
    }

    public ResultCode cancelBreachDestroy(final ServerPlayer player, final UUID attemptId, final UUID siegeId) {
        if (player == null || attemptId == null || siegeId == null) return ResultCode.INVALID;
        final BreachDestroyAttempt attempt = this.breachDestroyAttempts.get(player.m_20148_());
        if (attempt == null || !attempt.id.equals(attemptId) || !attempt.siegeId.equals(siegeId)) {
            return ResultCode.REPLAY;
        }
        this.cancelBreachDestroyInternal(player, attempt, "released");
        return ResultCode.SUCCESS;
    }

    private ResultCode completeBreachDestroy(final ServerPlayer player, final BreachDestroyAttempt attempt) {
        // The conditional remove claims the attempt first. A second completion or a racing cancel
        // then finds nothing and returns REPLAY.
        if (!this.breachDestroyAttempts.remove(player.m_20148_(), attempt)) return ResultCode.REPLAY;
        final SiegeCoreInteractionPolicy.Decision authority =
                this.canContinueBreachDestroy(player, attempt.siegeId, attempt.position);
        if (!authority.allowed()) {
            this.sendBreachProgress(player, attempt,
                    SiegePackets.BreachDestroyStatus.CANCELLED,
                    0, authority.reason().name().toLowerCase(Locale.ROOT));
            return authority.result();
        }
        // The core at the held position must still name this siege as its breach source. Otherwise
        // the hold ends with anchor_mismatch.
        final BaseCoreService.BaseCore core = this.cores.findAt(
                player.m_9236_().m_46472_().m_135782_().toString(), attempt.position);
        if (core == null || core.breachSourceSiege == null || !attempt.siegeId.equals(core.breachSourceSiege)) {
            this.sendBreachProgress(player, attempt,
                    SiegePackets.BreachDestroyStatus.CANCELLED,
                    0, "anchor_mismatch");
            return ResultCode.INVALID_STATE;
        }
        final Siege siege = this.sieges.get(core.breachSourceSiege);
        if (siege == null) {
            this.sendBreachProgress(player, attempt,
                    SiegePackets.BreachDestroyStatus.CANCELLED,
                    0, "siege_not_found");
            return ResultCode.NOT_FOUND;
        }
        try {
            // Forge listeners can veto the removal. A vetoed event, or a listener that throws,
            // cancels the hold with external_veto before anything is written.
            final BreachCoreDestroyEvent veto =
                    new BreachCoreDestroyEvent(
                            player, attempt.id, attempt.position, core.snapshot(this.config),
                            this.snapshotOf(siege, this.clock.now()));
            if (MinecraftForge.EVENT_BUS.post(veto)) {
                this.sendBreachProgress(player, attempt,
                        SiegePackets.BreachDestroyStatus.CANCELLED,
                        0, "external_veto");
                Diagnostics.transition("SIEGE", "core_removal_veto siege=" + siege.id
                        + " player=" + player.m_20148_());
                return ResultCode.DENIED;
            }
        } catch (final RuntimeException exception) {
            // A failing listener denies the removal.
            this.sendBreachProgress(player, attempt,
                    SiegePackets.BreachDestroyStatus.CANCELLED,
                    0, "external_veto");
            Diagnostics.transition("SIEGE", "core_removal_pre_event_failed="
                    + exception.getClass().getSimpleName());
            return ResultCode.DENIED;
        }

        final Runnable mutation;
        try {
            mutation = this.store.transaction(transaction -> {
                final Runnable core_mutation = this.cores.stageBreachRemoval(
                        transaction, core.id, player.m_20148_());
                // Removal needs the soul service. Throwing inside the transaction rolls it back
                // and reports a persistence failure.
                if (this.soulService == null) {
                    throw new IllegalStateException("Soul service is unavailable");
                }
                // Soul and Core removal share one transaction, so a failure in either aborts both.
                final Runnable soul_mutation = this.soulService.stageCoreRemoval(
                        transaction, core.id);
                final Siege destroyed = siege.detachedCopy();
                destroyed.state = SiegeState.CORE_DESTROYED;
                transaction.save(DOC, siege.id.toString(), destroyed.toJson());
                transaction.audit(player.m_20148_().toString(), "siege.core_destroyed",
                        siege.id.toString(), core.id.toString());
                // After commit, the live siege takes the CORE_DESTROYED copy and the breach index
                // is cleared, then the soul and core mutations run.
                return () -> {
                    copyState(siege, destroyed);
                    this.breachByCore.remove(core.id, siege.id);
                    soul_mutation.run();
                    core_mutation.run();
                };
            });
        } catch (final SQLException | RuntimeException exception) {
            Diagnostics.transition("SIEGE", "core_removal_failed="
                    + exception.getClass().getSimpleName());
            this.sendBreachProgress(player, attempt,
                    SiegePackets.BreachDestroyStatus.CANCELLED,
                    0, "persistence_failure");
            return ResultCode.PERSISTENCE_FAILURE;
        }
        mutation.run();
        try {
            // Tries the staged world cleanup at once. A failure is only logged, since the cleanup
            // stays staged in the store.
            CoreWorldCleanup.tick(this.store, this.server);
        } catch (final SQLException | RuntimeException exception) {
            Diagnostics.transition("SIEGE", "core_world_cleanup_deferred="
                    + exception.getClass().getSimpleName());
        }
        this.post(SiegeEvent.Type.STATE_CHANGED, siege, player.m_20148_(), "siege.core_destroyed");
        this.sendBreachProgress(player, attempt,
                SiegePackets.BreachDestroyStatus.COMPLETED,
                BREACH_DESTROY_DURATION_TICKS);
        this.announce(siege, SiegeState.CORE_DESTROYED);
        return ResultCode.SUCCESS;
    }

    public SiegeCoreInteractionPolicy.Decision canDamageCore(final ServerPlayer player,
                                                             final BlockPos position) {
        // DAMAGE takes no siege id. The siege is resolved from the core's active entry.
        return coreInteractionDecision(SiegeCoreInteractionPolicy.Action.DAMAGE,
                player, null, position);
    }

    public SiegeCoreInteractionPolicy.Decision canBeginBreachDestroy(
            final ServerPlayer player, final UUID siegeId, final BlockPos position) {
        return coreInteractionDecision(SiegeCoreInteractionPolicy.Action.BEGIN_BREACH_DESTROY,
                player, siegeId, position);
    }

    public SiegeCoreInteractionPolicy.Decision canContinueBreachDestroy(
            final ServerPlayer player, final UUID siegeId, final BlockPos position) {
        return coreInteractionDecision(SiegeCoreInteractionPolicy.Action.CONTINUE_BREACH_DESTROY,
                player, siegeId, position);
    }

    /** Gathers every fact the Core-interaction policy evaluates. */
    private SiegeCoreInteractionPolicy.Decision coreInteractionDecision(
            final SiegeCoreInteractionPolicy.Action action, final ServerPlayer player,
            final UUID requestedSiegeId, final BlockPos position) {
        // validRequest is false for a missing action, player or position, or for a breach action without a
        // siege id. In that case no core is looked up and every later fact is false.
        final boolean validRequest = action != null && player != null && position != null
                && (action == SiegeCoreInteractionPolicy.Action.DAMAGE || requestedSiegeId != null);
        final String dimension = player == null ? null
                : player.m_9236_().m_46472_().m_135782_().toString();
        final BaseCoreService.BaseCore core = validRequest ? this.cores.findAt(dimension, position) : null;
        final UUID activeSiegeId = core == null ? null : (action == SiegeCoreInteractionPolicy.Action.DAMAGE
                ? this.activeByCore.get(core.id) : this.breachByCore.get(core.id));
        final UUID siegeId = action == SiegeCoreInteractionPolicy.Action.DAMAGE
                ? activeSiegeId : requestedSiegeId;
        final Siege siege = siegeId == null ? null : this.sieges.get(siegeId);
        final boolean breached = action != SiegeCoreInteractionPolicy.Action.DAMAGE;
        // The anchor holds when the siege belongs to this core and is the one the index names. For
        // breach actions it must also be the core's breach source.
        final boolean anchor = core != null && siege != null
                && core.id.equals(siege.coreId) && siegeId.equals(activeSiegeId)
                && (!breached || siegeId.equals(core.breachSourceSiege));
        final boolean state = core != null && siege != null && (breached
                ? core.state == CoreState.BREACHED && siege.state == SiegeState.BREACHED
                : core.state == CoreState.UNDER_SIEGE && siege.state == SiegeState.ACTIVE);
        final long now = this.clock.now();
        // reserved is true once the breach timer has run out, meaning the destroy window has
        // closed.
        final boolean reserved = breached && core != null && core.breachUntilTick <= now;
        final boolean roster = siege != null && player != null
                && siege.attackerRoster.contains(player.m_20148_());
        // Membership needs the player to still be in the attacking clan and no truce between the
        // clans.
        final boolean membership = siege != null && player != null
                && siege.attackerClan.equals(this.clans.clanOf(player.m_20148_()))
                && !this.truce(siege);
        final boolean alive = player != null && player.m_6084_() && !player.m_5833_();
        // The block checks run only for an anchored siege in the right state, and only while the
        // player's level has the position loaded.
        final boolean dimensionLoaded = anchor && state && player != null
                && player.m_284548_().m_46805_(position);
        final boolean blockType = dimensionLoaded && core != null
                && player.m_9236_().m_8055_(position).m_60713_(CoreBlocks.BASE_CORE.get())
                && player.m_9236_().m_7702_(position) instanceof BaseCoreBlockEntity block
                && core.id.equals(block.coreId());
        // Reach is measured from the eye to the block centre against the square of 5, so 25.
        final Vec3 center = position == null
                ? Vec3.f_82478_ : Vec3.m_82512_(position);
        final double reach = 5.0D;
        final boolean distance = player != null && position != null
                && player.m_146892_().m_82557_(center) <= reach * reach;
        boolean exact = false;
        // The ray test runs only when the block and distance checks pass and, for breach actions,
        // while the breach timer still runs. The first solid block hit must be this exact
        // position.
        if (blockType && distance && (!breached || core.breachUntilTick > now)) {
            final BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                    player.m_146892_(), center, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            exact = hit.m_6662_() == HitResult.Type.BLOCK && position.equals(hit.m_82425_());
        }
        // Without the protection service, external is false.
        final boolean external = exact && this.protection != null
                && this.protection.externalAllowsSiegeAttack(player, position);
        return SiegeCoreInteractionPolicy.evaluate(new SiegeCoreInteractionPolicy.Facts(
                action, siegeId, core == null ? null : core.id, validRequest,
                this.config.enabled, this.recoveryRequired, alive, core != null,
                siege != null, anchor, state, reserved, roster, membership,
                dimensionLoaded, blockType, distance, exact, external));
    }

    private void cancelBreachDestroyInternal(final ServerPlayer player,
                                             final BreachDestroyAttempt attempt,
                                             final String reason) {
        // Only the caller that actually removes the attempt sends the packet and the log line, so
        // duplicate cancels are silent.
        if (!this.breachDestroyAttempts.remove(player.m_20148_(), attempt)) return;
        this.sendBreachProgress(player, attempt, SiegePackets.BreachDestroyStatus.CANCELLED, 0, reason);
        Diagnostics.transition("SIEGE", "breach_destroy_cancel siege=" + attempt.siegeId
                + " player=" + player.m_20148_() + " reason=" + reason);
    }

    private void sendBreachProgress(final ServerPlayer player, final BreachDestroyAttempt attempt,
                                    final SiegePackets.BreachDestroyStatus status,
                                    final int progress) {
        sendBreachProgress(player, attempt, status, progress, "");
    }

    private void sendBreachProgress(final ServerPlayer player, final BreachDestroyAttempt attempt,
                                    final SiegePackets.BreachDestroyStatus status,
                                    final int progress, final String message) {
        // Send failures are logged rather than thrown, so a broken connection cannot interrupt a
        // completion or cancellation that has already been committed.
        if (player == null || attempt == null) return;
        try {
            NetworkHandler.sendTo(player, new SiegePackets.BreachDestroyProgressS2C(
                    attempt.id, attempt.siegeId, attempt.position, progress,
                    BREACH_DESTROY_DURATION_TICKS, status, message));
        } catch (final RuntimeException exception) {
            Diagnostics.transition("NETWORK", "breach_destroy_progress_failed="
                    + exception.getClass().getSimpleName());
        }
    }

    /**
     * Breach-phase rights for a player: core BREACHED with its timer running, breach source and
     * index both naming the siege, and the player on the frozen roster, in the attacking clan and
     * not under a truce.
     */
    public boolean canAttackerBreak(final UUID coreId, final UUID player) {
        if (coreId == null || player == null) return false;
        final BaseCoreService.BaseCore core = this.cores.find(coreId);
        if (core == null || core.state != CoreState.BREACHED
                || this.clock.now() >= core.breachUntilTick) return false;
        final UUID siegeId = core.breachSourceSiege;
        final Siege siege = siegeId == null ? null : this.sieges.get(siegeId);
        return siege != null && siegeId.equals(this.breachByCore.get(coreId))
                && siege.state == SiegeState.BREACHED
                && siege.attackerRoster.contains(player)
                && siege.attackerClan.equals(this.clans.clanOf(player))
                && !this.truce(siege);
    }

    private boolean truce(final Siege siege) {
        return this.truces != null && siege != null
                && this.truces.between(siege.attackerClan, siege.defenderClan);
    }

    /** Cancels every live Siege between the two clans, in either direction. */
    public int cancelBetween(final UUID firstClan, final UUID secondClan) {
        if (firstClan == null || secondClan == null) return 0;
        int cancelled = 0;
        // Iterates a copy because cancel() leads to finish(), which changes the maps and the siege
        // states.
        for (final Siege siege : new ArrayList<>(this.sieges.values())) {
            if (!siege.active()) continue;
            final boolean involvesPair = (firstClan.equals(siege.attackerClan)
                    && secondClan.equals(siege.defenderClan))
                    || (secondClan.equals(siege.attackerClan)
                    && firstClan.equals(siege.defenderClan));
            if (involvesPair) {
                this.cancel(siege);
                cancelled++;
            }
        }
        return cancelled;
    }

    /** Cancels every live Siege against this Core. */
    public void cancelForCore(final UUID coreId) {
        if (coreId == null) return;
        for (final Siege siege : new ArrayList<>(this.sieges.values())) {
            if (coreId.equals(siege.coreId) && siege.active()) this.cancel(siege);
        }
    }

    /** Stages the breaching Siege as CORE_DESTROYED when its Core is lost. */
    public Runnable stageCoreLoss(final SqliteStore.Transaction transaction, final UUID coreId) throws SQLException {
        final UUID siegeId = coreId == null ? null : this.breachByCore.get(coreId);
        final Siege siege = siegeId == null ? null : this.sieges.get(siegeId);
        if (siege == null || siege.state != SiegeState.BREACHED) {
            return () -> { if (coreId != null) this.breachByCore.remove(coreId); };
        }
        final Siege next = siege.detachedCopy();
        next.state = SiegeState.CORE_DESTROYED;
        transaction.save(DOC, siege.id.toString(), next.toJson());
        transaction.audit("system", "siege.core_lost", siege.id.toString(), coreId.toString());
        // After commit, the live siege takes the copy, the breach entry is removed only if it
        // still names this siege, and listeners and clients are updated.
        return () -> {
            copyState(siege, next);
            this.breachByCore.remove(coreId, siege.id);
            this.post(SiegeEvent.Type.STATE_CHANGED, siege, null, "siege.core_lost");
            this.pushState(siege);
        };
    }

    /** Cancels every live Siege of the clan and removes devices left by its finished ones. */
    public void cancelForClan(final UUID clanId) {
        if (clanId == null) return;
        for (final Siege siege : new ArrayList<>(this.sieges.values())) {
            if (clanId.equals(siege.attackerClan) || clanId.equals(siege.defenderClan)) {
                // Active sieges are cancelled. Finished ones still holding a device get the block
                // cleared, if it is still a device block, and the device index entry removed.
                if (siege.active()) {
                    this.cancel(siege);
                } else if (siege.devicePosition != null && siege.deviceDimension != null) {
                    final ServerLevel level = this.server.m_129880_(
                            levelKey(siege.deviceDimension));
                    if (level != null && level.m_8055_(siege.devicePosition).m_60713_(
                            CoreBlocks.FUTURISTIC_ENERGY_CORE.get())) {
                        level.m_7471_(siege.devicePosition, false);
                    }
                    this.devices.remove(deviceKey(siege.deviceDimension, siege.devicePosition));
                }
            }
        }
    }

    /**
     * Breach-destroy holds are checked even in recovery mode or while the service is disabled.
     * Phase work, intel and refunds are then skipped.
     */
    public void tick(final long now) {
        this.tickBreachDestroyAttempts(now);
        if (this.recoveryRequired || !this.config.enabled) return;
        this.intel.tick(now);
        // A global Siege moves forward regardless of where human players stand.
        for (final Siege siege : this.hot.values()) {
            // Every 20 ticks a pending refund is retried. A reservation already marked refunded
            // counts as done. If the save after a refund fails, the reservation is put back and
            // the exception leaves tick().
            if (now % 20L == 0L && (siege.state == SiegeState.CANCELLED
                    || siege.state == SiegeState.INTERRUPTED) && siege.reservedTransaction != null) {
                final UUID reservationId = siege.reservedTransaction;
                final ResourceBridge.ResourceTransaction resource =
                        this.resources.transaction(reservationId);
                if ((resource != null && resource.refunded()) || this.resources.refund(reservationId)) {
                    siege.reservedTransaction = null;
                    try {
                        this.saveQuiet(siege);
                    } catch (final RuntimeException exception) {
                        siege.reservedTransaction = reservationId;
                        throw exception;
                    }
                }
            }
            switch (siege.state) {
                // NOTICE is followed by a 20-tick READY_CHECK window.
                case NOTICE -> {
                    if (now >= siege.phaseUntilTick) {
                        this.advance(siege, SiegeState.READY_CHECK, now + 20L);
                    }
                }
                case READY_CHECK -> {
                    // Enough online defenders starts DEPLOYMENT with a noticeTicks deadline. Too
                    // few by the deadline cancels the siege.
                    if (this.defendersOnline(siege) >= this.requiredDefenders(siege)) {
                        this.advance(siege, SiegeState.DEPLOYMENT, now + this.config.noticeTicks);
                    } else if (now >= siege.phaseUntilTick) {
                        this.cancel(siege);
                    }
                }
                case DEPLOYMENT -> {
                    if (now >= siege.phaseUntilTick) this.cancel(siege);
                }
                case ARMING -> {
                    // When arming ends, the siege becomes ACTIVE only if enough defenders are
                    // online. Otherwise it is cancelled.
                    if (now >= siege.armUntilTick) {
                        if (this.defendersOnline(siege) >= this.requiredDefenders(siege)) {
                            this.advance(siege, SiegeState.ACTIVE, siege.phaseUntilTick);
                        } else {
                            this.cancel(siege);
                        }
                    }
                }
                case ACTIVE -> {
                    // Counts down once per tick and never below zero. For example, remainingTicks
                    // 1 becomes 0 on this tick and the siege ends as DEFENDED.
                    siege.remainingTicks = Math.max(0L, siege.remainingTicks - 1L);
                    if (siege.remainingTicks <= 0L) {
                        this.finish(siege, SiegeState.DEFENDED);
                    } else {
                        this.tickDeviceDamage(siege, now);
                        // Device damage may breach the siege, so disarm timeouts run only if it is
                        // still ACTIVE.
                        if (siege.state == SiegeState.ACTIVE) this.tickAttemptTimeout(siege, now);
                    }
                }
                default -> {
                    // Other states have nothing to advance.
                }
            }
            // Removing with the siege value only removes this entry. The ConcurrentHashMap
            // iteration allows removal during the loop.
            if (!this.hot(siege)) this.hot.remove(siege.id, siege);
        }
    }

    private void tickBreachDestroyAttempts(final long now) {
        for (final BreachDestroyAttempt attempt : new ArrayList<>(this.breachDestroyAttempts.values())) {
            final ServerPlayer player = this.server.m_6846_().m_11259_(attempt.playerId);
            // A player who went offline is dropped silently, because there is no one to send the
            // packet to.
            if (player == null) {
                this.breachDestroyAttempts.remove(attempt.playerId, attempt);
            } else if (now - attempt.lastHeartbeatTick > BREACH_DESTROY_HEARTBEAT_TIMEOUT_TICKS
                    || !this.canContinueBreachDestroy(player, attempt.siegeId, attempt.position)
                    .allowed()) {
                this.cancelBreachDestroyInternal(player, attempt, "tick_revalidation");
            }
        }
    }

    private void tickAttemptTimeout(final Siege siege, final long now) {
        // Iterates the live map. Removing entries during iteration is allowed by the
        // ConcurrentHashMap.
        for (final DisarmAttempt attempt : this.attempts.values()) {
            if (!attempt.siegeId.equals(siege.id)) continue;
            final ServerPlayer player = this.server.m_6846_().m_11259_(attempt.operator);
            if (player == null) {
                this.attempts.remove(attempt.operator);
                continue;
            }
            // Changing dimension stops the attempt outright.
            if (!player.m_9236_().m_46472_().m_135782_().toString().equals(siege.deviceDimension)) {
                this.attempts.remove(attempt.operator, attempt);
                NetworkHandler.sendTo(player,
                        new SiegePackets.DisarmStoppedS2C(siege.id));
                continue;
            }
            // A replaced device or an operator who fails the eligibility, distance or
            // line-of-sight checks stops the attempt, logged with the reason distance.
            if (!Objects.equals(attempt.deviceId, siege.deviceId)
                    || !this.validDisarmOperator(player, siege)) {
                this.attempts.remove(attempt.operator, attempt);
                NetworkHandler.sendTo(player,
                        new SiegePackets.DisarmStoppedS2C(siege.id));
                Diagnostics.transition("QTE", "cancel siege=" + siege.id
                        + " operator=" + player.m_20148_() + " reason=distance");
                continue;
            }
            if (this.wasDamaged(player, attempt)) {
                this.restartCheckpoint(player, siege, attempt);
                continue;
            }
            // Records the current hurt time before the deadline check, so later changes are
            // measured from this tick.
            attempt.lastHurtTime = player.f_20916_;
            if (now > attempt.promptDeadlineTick + this.config.disarmNetworkGraceTicks) {
                this.restartCheckpoint(player, siege, attempt);
            }
        }
    }

    /**
     * Saves the next phase from a detached copy, and only after the commit updates the live siege,
     * posts the event and announces. For ACTIVE it also resets remainingTicks from the level
     * definition and stages the core's siege start in the same transaction.
     */
    private void advance(final Siege siege, final SiegeState next, final long phaseUntil) {
        final Siege updated = siege.detachedCopy();
        updated.state = next;
        updated.phaseUntilTick = phaseUntil;
        if (next == SiegeState.ACTIVE) {
            updated.remainingTicks = this.config.level(siege.coreLevel).siegeLimitTicks();
        }
        try {
            this.store.<Runnable>transaction(transaction -> {
                transaction.save(DOC, updated.id.toString(), updated.toJson());
                transaction.audit("system", "siege.advance", updated.id.toString(), next.name());
                return next == SiegeState.ACTIVE
                        ? this.cores.stageSiegeStart(transaction, siege.coreId)
                        : () -> { };
            }).run();
        } catch (final SQLException exception) {
            throw new IllegalStateException("Could not advance siege", exception);
        }
        siege.state = next;
        siege.phaseUntilTick = updated.phaseUntilTick;
        siege.remainingTicks = updated.remainingTicks;
        this.post(SiegeEvent.Type.STATE_CHANGED, siege, null, "siege.advance");
        this.announce(siege, next);
    }

    private void scheduleNextPrompt(final ServerPlayer player, final Siege siege,
                                    final DisarmAttempt attempt) {
        // Positions 8 to 11 of every block of 12 inputs are burst prompts on checkpoints 1 and 2.
        // For example, progress 20 gives 20 % 12 = 8, so a burst on checkpoint 1, but never on
        // checkpoint 0.
        final int sequencePosition = attempt.progress % 12;
        attempt.burst = attempt.checkpoint > 0 && sequencePosition >= 8 ? 1 : 0;
        attempt.promptDurationTicks = attempt.burst > 0
                ? this.config.disarmBurstPromptTicks : this.config.disarmPromptTicks;
        attempt.promptDeadlineTick = this.clock.now() + attempt.promptDurationTicks;
        this.sendPrompt(player, siege, attempt, false);
    }

    private void sendPrompt(final ServerPlayer player, final Siege siege,
                            final DisarmAttempt attempt, final boolean newCheckpoint) {
        // An index past the sequence restarts the checkpoint instead of reading out of bounds.
        if (attempt.nextIndex >= attempt.sequence.length) { this.restartCheckpoint(player, siege, attempt); return; }
        if (newCheckpoint) {
            attempt.burst = 0;
            attempt.promptDurationTicks = this.config.disarmPromptTicks;
            attempt.promptDeadlineTick = this.clock.now() + attempt.promptDurationTicks;
        }
        // Sends the next three directions as a preview, clamped to the last index. For example,
        // nextIndex 510 of 512 previews indices 511, 511 and 511.
        final PromptDirection[] upcoming = new PromptDirection[3];
        for (int index = 0; index < upcoming.length; index++) {
            upcoming[index] = attempt.sequence[Math.min(attempt.sequence.length - 1,
                    attempt.nextIndex + 1 + index)];
        }
        final DisarmPrompt prompt = new DisarmPrompt(
                siege.id, siege.deviceId, attempt.id, attempt.checkpoint, attempt.nextIndex,
                attempt.sequence[attempt.nextIndex], upcoming,
                (int) Math.max(0L, Math.min(Integer.MAX_VALUE,
                        attempt.promptDeadlineTick - this.clock.now())),
                attempt.burst, attempt.revision, attempt.promptDurationTicks);
        NetworkHandler.sendTo(player,
                new SiegePackets.DisarmPromptS2C(prompt));
    }

    /**
     * Keeps the checkpoint number but resets progress, raises the revision, restarts the
     * checkpoint timer and draws a new sequence. Any input still in flight then gets REPLAY.
     */
    private void restartCheckpoint(final ServerPlayer player, final Siege siege, final DisarmAttempt attempt) {
        attempt.nextIndex = 0;
        attempt.progress = 0;
        attempt.revision++;
        attempt.checkpointUntilTick = this.clock.now() + this.checkpointTicks(attempt.checkpoint);
        attempt.sequence = sequence(siege.id, attempt.id, attempt.checkpoint);
        attempt.burst = 0;
        this.sendPrompt(player, siege, attempt, true);
    }

    private void completeDisarm(final Siege siege, final ServerPlayer player) {
        this.finish(siege, SiegeState.DISARMED);
    }

    /**
     * Ends an active siege: the record is saved in the terminal state, the device is staged for
     * world cleanup, and the core's end is staged. After commit, memory, attempts, device index,
     * event, shield and announcements follow. A siege that is already inactive is left untouched.
     */
    private void finish(final Siege siege, final SiegeState terminal) {
        if (!siege.active()) return;
        final Runnable coreMutation;
        try { coreMutation = this.store.transaction(transaction -> {
            final JsonObject next = siege.toJson();
            next.addProperty("state", terminal.name());
            transaction.save(DOC, siege.id.toString(), next);
            transaction.audit("system", "siege.finish", siege.id.toString(), terminal.name());
            if (siege.devicePosition != null && siege.deviceDimension != null) {
                CoreWorldCleanup.stage(transaction, "siege:" + siege.id,
                        siege.deviceDimension, siege.devicePosition,
                        "championscore:futuristic_energy_core",
                        siege.id);
            }
            // The breaching siege's id is passed only for BREACHED, so the core can record its
            // breach source.
            return this.cores.stageSiegeEnd(transaction, siege.coreId, terminal, this.clock.now(),
                    terminal == SiegeState.BREACHED ? siege.id : null);
        }); } catch (final SQLException exception) { throw new IllegalStateException("Could not finish siege", exception); }
        coreMutation.run();
        transition(siege, terminal, "terminal");
        this.activeByCore.remove(siege.coreId, siege.id);
        if (terminal == SiegeState.BREACHED) this.breachByCore.put(siege.coreId, siege.id);
        for (final DisarmAttempt attempt : new ArrayList<>(this.attempts.values())) {
            if (!attempt.siegeId.equals(siege.id)) continue;
            this.attempts.remove(attempt.operator, attempt);
            final ServerPlayer player = this.server.m_6846_().m_11259_(attempt.operator);
            if (player != null) {
                NetworkHandler.sendTo(player,
                        new SiegePackets.DisarmStoppedS2C(siege.id));
            }
        }
        if (siege.devicePosition != null) this.devices.remove(deviceKey(siege.deviceDimension, siege.devicePosition));
        this.post(SiegeEvent.Type.STATE_CHANGED, siege, siege.breachSourcePlayer, "siege." + terminal.name().toLowerCase(Locale.ROOT));
        this.shieldAfter(siege, terminal);
        this.announce(siege, terminal);
    }

    /**
     * Whether this pairing is allowed now: core-level gap, Power ratio, daily
     * declaration limit and same-target cooldown. Returns SUCCESS or the exact
     * blocking reason.
     */
    public ResultCode abuseCheck(final UUID actor,
                                 final UUID attackerClan,
                                 final UUID defenderClan,
                                 final int attackerCoreLevel,
                                 final int defenderCoreLevel) {
        // Only an attacker ahead by more than the gap is blocked. For example, gap 2, attacker
        // level 7 and defender 4: 3 > 2 gives POWER_GAP. A negative gap turns the rule off.
        if (this.config.siegeMaxCoreLevelGap >= 0
                && attackerCoreLevel - defenderCoreLevel > this.config.siegeMaxCoreLevelGap) {
            return ResultCode.POWER_GAP;
        }
        final Set<UUID> attackerRoster = this.clans.memberIds(attackerClan);
        final Set<UUID> defenderRoster = this.clans.memberIds(defenderClan);
        if (this.power != null) {
            // Refresh the actor and every member whose Power has not been observed yet.
            if (actor != null) this.power.refresh(actor);
            for (final UUID playerId : attackerRoster) {
                if (this.power.playerPower(playerId) <= 0L) this.power.refresh(playerId);
            }
            for (final UUID playerId : defenderRoster) {
                if (this.power.playerPower(playerId) <= 0L) this.power.refresh(playerId);
            }
            final long attackerPower = this.power.effectivePower(attackerClan, attackerRoster);
            final long defenderPower = this.power.effectivePower(defenderClan, defenderRoster);
            if (!ClanPowerService.allowed(attackerPower, defenderPower,
                    this.config.siegeMinPowerRatio)) {
                return ResultCode.POWER_GAP;
            }
        }
        final long nowMillis = System.currentTimeMillis();
        // Counts declarations over the last 24 hours (86,400,000 ms), by clan and roster. Reaching
        // the limit returns ATTACK_LIMIT, and a limit of zero or less turns the rule off.
        if (this.config.siegeMaxDeclarationsPerDay > 0
                && this.history.declaredSince(attackerClan, attackerRoster,
                nowMillis - 86_400_000L) >= this.config.siegeMaxDeclarationsPerDay) {
            return ResultCode.ATTACK_LIMIT;
        }
        final long lastSameTarget = this.history.lastAgainst(
                attackerClan, attackerRoster, defenderClan, defenderRoster);
        // The cooldown is in hours, converted at 3,600,000 ms each. A last time of zero means no
        // earlier siege against this target.
        if (this.config.siegeSameTargetCooldownHours > 0 && lastSameTarget > 0L
                && nowMillis - lastSameTarget
                < this.config.siegeSameTargetCooldownHours * 3_600_000L) {
            return ResultCode.TARGET_COOLDOWN;
        }
        return ResultCode.SUCCESS;
    }

    /** Shields the defending clan after a siege, for hours depending on the outcome. */
    private void shieldAfter(final Siege siege, final SiegeState terminal) {
        if (this.protections == null || siege == null || terminal == null) return;
        // Breached and destroyed outcomes use one duration and defended or disarmed ones another.
        // Any other state gives no shield.
        final int hours = switch (terminal) {
            case BREACHED, CORE_DESTROYED -> this.config.siegeShieldBreachedHours;
            case DEFENDED, DISARMED -> this.config.siegeShieldDefendedHours;
            default -> 0;
        };
        if (hours > 0) {
            // The hours are converted to seconds for the shield duration.
            this.protections.shield(siege.defenderClan, hours * 3_600L,
                    "siege:" + terminal.name().toLowerCase(Locale.ROOT));
        }
    }

    /** Live loot factor of one Siege, derived from its already-recorded raids. */
    public double raidLootFactor(final UUID siegeId) {
        final Siege siege = siegeId == null ? null : this.sieges.get(siegeId);
        if (siege == null) return 1.0D;
        // Counts earlier raids between the same pair over the last 7 days, with this siege's id
        // passed along.
        final int raids = this.history.pairSince(siege.attackerClan,
                Set.copyOf(siege.attackerRoster),
                siege.defenderClan,
                Set.copyOf(siege.defenderRoster),
                System.currentTimeMillis() - 7L * 86_400_000L, siege.id);
        // Each repeat multiplies loot. For example, factor 0.5 with 2 raids gives 0.25, and a
        // defender Power ratio of 0.1 is floored at 0.25, which gives 0.0625.
        double factor = Math.pow(this.config.siegeRepeatLootFactor, raids);
        if (this.power != null) {
            final long attackerPower = this.power.effectivePower(siege.attackerClan,
                    this.clans.memberIds(siege.attackerClan));
            final long defenderPower = this.power.effectivePower(siege.defenderClan,
                    this.clans.memberIds(siege.defenderClan));
            if (attackerPower > 0L && defenderPower > 0L && defenderPower < attackerPower) {
                // Weaker defenders scale loot down by their Power ratio, to no less than a quarter.
                factor *= Math.max(0.25D, (double) defenderPower / attackerPower);
            }
        }
        // Clamped to 0..1 whatever the configured factor.
        return Math.max(0.0D, Math.min(1.0D, factor));
    }

    private void cancel(final Siege siege) {
        // The reservation is read before finish(), which saves the record with the reservation
        // still present.
        final UUID reservation = siege.reservedTransaction;
        this.finish(siege, SiegeState.CANCELLED);
        if (reservation != null) {
            if (this.resources.refund(reservation)) {
                siege.reservedTransaction = null;
                this.saveQuiet(siege);
            } else {
                // The reservation is kept so tick() retries the refund.
                this.saveQuiet(siege);
            }
        }
    }

    /**
     * For example, minDefenders 3 with a roster of 2 gives 2, and an empty roster still needs 1.
     */
    private int requiredDefenders(final Siege siege) {
        // Configured minimum, capped at the frozen defender roster, never below one.
        return Math.max(1, Math.min(this.config.minDefenders, siege.defenderRoster.size()));
    }

    /**
     * Counts online players on the frozen defender roster, whether or not they are still in the
     * defending clan.
     */
    private int defendersOnline(final Siege siege) {
        return (int) this.server.m_6846_().m_11314_().stream()
                .filter(player -> siege.defenderRoster.contains(player.m_20148_())).count();
    }

    private static boolean coreCanParticipate(final BaseCoreService.BaseCore core) {
        return core.state == CoreState.ACTIVE || core.state == CoreState.LOW_ENERGY
                || core.state == CoreState.GRACE || core.state == CoreState.VULNERABLE;
    }

    /**
     * After the eligibility rule, the device position must be loaded, its block entity must carry
     * this siege's ids, and the player needs line of sight.
     */
    private boolean validDisarmOperator(final ServerPlayer player, final Siege siege) {
        if (!DisarmEligibility.allows(player.m_6084_(), player.m_5833_(),
                siege.defenderRoster.contains(player.m_20148_()),
                Objects.equals(this.clans.clanOf(player.m_20148_()), siege.defenderClan),
                this.stillNearDevice(player, siege))) {
            return false;
        }
        if (!player.m_284548_().m_46805_(siege.devicePosition)) return false;
        return player.m_284548_().m_7702_(siege.devicePosition) instanceof FuturisticEnergyCoreBlockEntity device
                && siege.id.equals(device.siegeId())
                && Objects.equals(siege.deviceId, device.deviceId())
                && this.hasLineOfSight(player, siege);
    }

    /**
     * Same dimension, and within 5 blocks of the device block's centre, compared as a squared
     * distance of 25.
     */
    private boolean stillNearDevice(final ServerPlayer player, final Siege siege) {
        return player.m_9236_().m_46472_().m_135782_().toString().equals(siege.deviceDimension)
                && siege.devicePosition != null
                && player.m_20275_(siege.devicePosition.m_123341_() + 0.5,
                siege.devicePosition.m_123342_() + 0.5,
                siege.devicePosition.m_123343_() + 0.5) <= 25.0D;
    }

    /**
     * The first solid block on the ray from the eye to the device centre must be the device
     * itself.
     */
    private boolean hasLineOfSight(final ServerPlayer player, final Siege siege) {
        if (siege.devicePosition == null || !(player.m_9236_() instanceof ServerLevel level)) return false;
        final Vec3 eye = player.m_146892_();
        final Vec3 target = Vec3.m_82512_(siege.devicePosition);
        final BlockHitResult hit = level.m_45547_(new ClipContext(eye, target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(siege.devicePosition);
    }

    /**
     * Stores the new counter value when it reports damage, so one hit restarts a checkpoint only
     * once.
     */
    private boolean wasDamaged(final ServerPlayer player, final DisarmAttempt attempt) {
        final long current = this.damageGenerations.getOrDefault(player.m_20148_(), 0L);
        if (current != attempt.damageGeneration) {
            attempt.damageGeneration = current;
            attempt.lastHurtTime = player.f_20916_;
            return true;
        }
        return false;
    }

    private static String deviceKey(final ServerLevel level, final BlockPos position) {
        return deviceKey(level.m_46472_().m_135782_().toString(), position);
    }

    /**
     * The dimension id and the packed position joined with a colon, such as "<dimension>:<packed
     * long>".
     */
    private static String deviceKey(final String dimension, final BlockPos position) {
        return dimension + ":" + position.m_121878_();
    }

    /**
     * Changes only memory. Callers persist the record themselves, and a log line is written only
     * when the state actually changes.
     */
    private static void transition(final Siege siege, final SiegeState next, final String reason) {
        final SiegeState previous = siege.state;
        siege.state = next;
        if (previous != next) {
            Diagnostics.transition("SIEGE", "id=" + siege.id + " " + previous + " -> " + next
                    + " reason=" + reason);
        }
    }

    /**
     * An unparsable dimension falls back to the fixed level key Level.f_46428_ instead of null.
     */
    private static ResourceKey<Level> levelKey(final String value) {
        final ResourceLocation location = ResourceLocation.m_135820_(value);
        return location == null ? Level.f_46428_
                : ResourceKey.m_135785_(Registries.f_256858_, location);
    }

    /**
     * The checkpoint is clamped to the array. For example, with three configured durations,
     * checkpoint 5 uses index 2.
     */
    private int checkpointTicks(final int checkpoint) {
        return this.config.disarmCheckpointTicks[
                Math.max(0, Math.min(this.config.disarmCheckpointTicks.length - 1, checkpoint))];
    }

    /**
     * Each sequence has 512 directions, which is the upper bound disarmInput checks nextIndex
     * against.
     */
    private static PromptDirection[] sequence(final UUID siegeId, final UUID attemptId, final int checkpoint) {
        return DisarmSequence.generate(siegeId, attemptId, checkpoint, 512);
    }

    /**
     * Saves and audits the siege as it is now, turning SQLException into IllegalStateException for
     * callers that roll back on RuntimeException.
     */
    private void save(final Siege siege, final UUID actor, final String action) {
        try { this.store.transaction(transaction -> {
            transaction.save(DOC, siege.id.toString(), siege.toJson());
            transaction.audit(actor.toString(), action, siege.id.toString(), siege.state.name());
            return null;
        }); } catch (final SQLException exception) { throw new IllegalStateException(exception); }
    }

    /**
     * Saves without an audit entry, logs a failure and still throws, so callers must handle the
     * exception.
     */
    private void saveQuiet(final Siege siege) {
        try { this.store.transaction(transaction -> {
            transaction.save(DOC, siege.id.toString(), siege.toJson());
            return null;
        }); } catch (final SQLException exception) {
            Diagnostics.transition("PERSISTENCE", "siege=" + siege.id
                    + " save_failed=" + exception.getClass().getSimpleName());
            throw new IllegalStateException("Could not persist Siege " + siege.id, exception);
        }
    }


    /**
     * Copies the mutable fields and replaces both rosters, so the target keeps its own set
     * instances. manualHits are not copied.
     */
    private static void copyState(final Siege target, final Siege source) {
        target.state = source.state; target.deviceId = source.deviceId;
        target.reservedTransaction = source.reservedTransaction;
        target.breachSourcePlayer = source.breachSourcePlayer;
        target.deviceDimension = source.deviceDimension;
        target.devicePosition = source.devicePosition == null ? null : source.devicePosition.m_7949_();
        target.phaseUntilTick = source.phaseUntilTick;
        target.armUntilTick = source.armUntilTick; target.remainingTicks = source.remainingTicks;
        target.overloadUntilTick = source.overloadUntilTick; target.layer = source.layer;
        target.attackerRoster.clear(); target.attackerRoster.addAll(source.attackerRoster);
        target.defenderRoster.clear(); target.defenderRoster.addAll(source.defenderRoster);
    }

    /**
     * Listeners get an unscoped snapshot. A listener exception is logged so it cannot undo a state
     * change that has already been committed.
     */
    private void post(final SiegeEvent.Type type, final Siege siege, final UUID actor, final String action) {
        try {
            MinecraftForge.EVENT_BUS.post(new SiegeEvent(
                    type, snapshotOf(siege, this.clock.now()), actor, action));
        } catch (final RuntimeException exception) { Diagnostics.transition("SIEGE", "event_listener_failed=" + exception.getClass().getSimpleName()); }
    }

    /**
     * Pushes a sync and plays the outcome effect first. Conclusion packets then go only for
     * NOTICE, DEPLOYMENT, ACTIVE and concluding states.
     */
    private void announce(final Siege siege, final SiegeState state) {
        if (siege == null || state == null) return;
        this.pushState(siege);
        // A breach plays the victory effect, a defended or disarmed siege the defense effect.
        if (state == SiegeState.BREACHED) {
            this.effect(siege, SiegeEffectPacket.Kind.VICTORY);
        } else if (state == SiegeState.DEFENDED || state == SiegeState.DISARMED) {
            this.effect(siege, SiegeEffectPacket.Kind.DEFENSE);
        }
        final boolean terminal = SiegeConclusionPacket.concludes(state);
        // Both frozen rosters learn of notice, deployment, active and every concluding state.
        if (state != SiegeState.NOTICE && state != SiegeState.DEPLOYMENT
                && state != SiegeState.ACTIVE && !terminal) return;
        for (final ServerPlayer player : this.server.m_6846_().m_11314_()) {
            final boolean attacker = siege.attackerRoster.contains(player.m_20148_());
            final boolean defender = siege.defenderRoster.contains(player.m_20148_());
            if (!attacker && !defender) continue;
            try {
                NetworkHandler.sendTo(player,
                        new SiegeConclusionPacket(
                                siege.id, state, attacker));
            } catch (final RuntimeException exception) {
                Diagnostics.transition("NETWORK", (terminal
                        ? "siege_conclusion_failed=" : "siege_phase_failed=")
                        + exception.getClass().getSimpleName());
            }
            // Attackers who have not located the core yet get a search hint during DEPLOYMENT.
            if (!terminal && attacker && state == SiegeState.DEPLOYMENT
                    && !this.coreLocated(siege)) {
                // Attackers who have not located the core yet get a search hint.
                player.m_5661_(Component.m_237115_(
                        "championscore.siege.search_narrowed")
                        .m_130940_(ChatFormatting.YELLOW), true);
            }
        }
    }

    /** Pushes a fresh sync to every online player involved in the siege. */
    private void pushState(final Siege siege) {
        // The real-time toggle disables only this push. Announcements still send their own
        // packets.
        if (!realTimeSync()) return;
        final ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null) return;
        for (final ServerPlayer player : this.server.m_6846_().m_11314_()) {
            final UUID playerId = player.m_20148_();
            final UUID clanId = this.clans.clanOf(playerId);
            // Involvement covers the frozen rosters and the current members of either clan, so a
            // newcomer to a clan also gets synced.
            final boolean involved = siege.attackerRoster.contains(playerId)
                    || siege.defenderRoster.contains(playerId)
                    || (clanId != null && (clanId.equals(siege.attackerClan)
                    || clanId.equals(siege.defenderClan)));
            if (!involved) continue;
            try {
                NetworkHandler.syncNow(player, core);
            } catch (final RuntimeException exception) {
                Diagnostics.transition("NETWORK", "siege_push_failed="
                        + exception.getClass().getSimpleName());
            }
        }
    }

    /**
     * Sends the siege effect to every player in the same dimension within 96
     * blocks of the core (victory) or the device (defense).
     */
    private void effect(final Siege siege, final SiegeEffectPacket.Kind kind) {
        final BaseCoreService.BaseCore core = this.cores.find(siege.coreId);
        // Victory plays at the core, falling back to the device when the core is gone. Defense
        // always plays at the device.
        final BlockPos position = kind == SiegeEffectPacket.Kind.VICTORY
                && core != null ? core.position : siege.devicePosition;
        final String dimension = kind == SiegeEffectPacket.Kind.VICTORY
                && core != null ? core.dimension : siege.deviceDimension;
        if (position == null || dimension == null) return;
        final long revision = this.snapshotOf(siege, this.clock.now()).revision();
        // A name-based UUID from siege, kind and revision. Resending the same outcome with an
        // unchanged state gives the same scene id.
        final UUID sceneId = UUID.nameUUIDFromBytes((siege.id + ":" + kind + ":" + revision)
                .getBytes(StandardCharsets.UTF_8));
        final SiegeEffectPacket packet =
                new SiegeEffectPacket(dimension, position, kind, sceneId, revision);
        for (final ServerPlayer player : this.server.m_6846_().m_11314_()) {
            if (!player.m_9236_().m_46472_().m_135782_().toString().equals(dimension)) {
                continue;
            }
            // 96 blocks from the effect position.
            if (player.m_20238_(Vec3.m_82512_(position)) > 96.0D * 96.0D) {
                continue;
            }
            try {
                NetworkHandler.sendTo(player, packet);
            } catch (final RuntimeException exception) {
                Diagnostics.transition("NETWORK",
                        "siege_effect_failed=" + exception.getClass().getSimpleName());
            }
        }

    }


    /** Siege-specific real-time toggle, falling back to the general one; on unless set to false. */
    static boolean realTimeSync() {
        // The siege-specific property wins. When it is unset or blank, the general property is
        // used.
        String value = System.getProperty("dragonminez.champions.cutsceneRealTime.siege");
        if (value == null || value.isBlank()) {
            value = System.getProperty("dragonminez.champions.cutsceneRealTime");
        }
        // Anything except "false", ignoring case and surrounding spaces, leaves sync on, including
        // when both properties are missing.
        return value == null || value.isBlank() || !"false".equalsIgnoreCase(value.trim());
    }

    /**
     * One siege's record. It is mutated in place by the service, copied through detachedCopy for
     * transactional changes, and saved through toJson and fromJson.
     */
    public static final class Siege {
        public final UUID id;
        public final UUID attackerClan;
        public final UUID defenderClan;
        public final UUID coreId;
        public final int coreLevel;
        public final int totalLayers;
        public final Set<UUID> attackerRoster = new LinkedHashSet<>();
        public final Set<UUID> defenderRoster = new LinkedHashSet<>();
        /**
         * Per-player tick of the last manual hit, used for the attack cooldown. It is neither
         * saved nor copied, so the cooldowns reset after a restart.
         */
        private final Map<UUID, Long> manualHits = new HashMap<>();
        /**
         * Stays DECLARED only until declare() moves the siege to NOTICE.
         */
        public SiegeState state = SiegeState.DECLARED;
        public UUID deviceId;
        public UUID reservedTransaction;
        public UUID breachSourcePlayer;
        public final long maxIntegrity;
        public String deviceDimension;
        public BlockPos devicePosition;
        public long phaseUntilTick;
        public long armUntilTick;
        public long remainingTicks;
        public long overloadUntilTick;
        public int layer;

        private Siege(final UUID id, final UUID attackerClan, final UUID defenderClan,
                      final UUID coreId, final int coreLevel, final long maxIntegrity,
                      final int totalLayers, final long phaseUntil) {
            this.id = id; this.attackerClan = attackerClan; this.defenderClan = defenderClan;
            this.coreId = coreId; this.coreLevel = coreLevel; this.maxIntegrity = maxIntegrity;
            this.totalLayers = totalLayers;
            this.phaseUntilTick = phaseUntil;
        }

        /**
         * The states during which a siege can still progress. Every other state is terminal or
         * awaiting recovery.
         */
        boolean active() {
            return switch (this.state) {
                case DECLARED, NOTICE, READY_CHECK, DEPLOYMENT, ARMING, ACTIVE -> true;
                default -> false;
            };
        }

        /**
         * Fresh rosters with the same members, so changing the copy's sets does not touch the live
         * siege. manualHits starts empty.
         */
        public Siege detachedCopy() {
            final Siege copy = new Siege(this.id, this.attackerClan, this.defenderClan,
                    this.coreId, this.coreLevel, this.maxIntegrity, this.totalLayers,
                    this.phaseUntilTick);
            copy.state = this.state; copy.deviceId = this.deviceId;
            copy.reservedTransaction = this.reservedTransaction;
            copy.breachSourcePlayer = this.breachSourcePlayer;
            copy.deviceDimension = this.deviceDimension;
            copy.devicePosition = this.devicePosition == null ? null : this.devicePosition.m_7949_();
            copy.phaseUntilTick = this.phaseUntilTick; copy.armUntilTick = this.armUntilTick;
            copy.remainingTicks = this.remainingTicks; copy.overloadUntilTick = this.overloadUntilTick;
            copy.layer = this.layer; copy.attackerRoster.addAll(this.attackerRoster);
            copy.defenderRoster.addAll(this.defenderRoster);
            return copy;
        }

        JsonObject toJson() {
            final JsonObject object = new JsonObject();
            object.addProperty("id", this.id.toString());
            object.addProperty("attacker", this.attackerClan.toString());
            object.addProperty("defender", this.defenderClan.toString());
            object.addProperty("core", this.coreId.toString());
            object.addProperty("level", this.coreLevel);
            object.addProperty("maxIntegrity", this.maxIntegrity);
            object.addProperty("layers", this.totalLayers);
            object.addProperty("state", this.state.name());
            object.addProperty("layer", this.layer);
            object.addProperty("phaseUntil", this.phaseUntilTick);
            object.addProperty("armUntil", this.armUntilTick);
            object.addProperty("remaining", this.remainingTicks);
            object.addProperty("overloadUntil", this.overloadUntilTick);
            final JsonArray attackerMembers = new JsonArray();
            this.attackerRoster.forEach(member -> attackerMembers.add(member.toString()));
            object.add("attackerRoster", attackerMembers);
            final JsonArray defenderMembers = new JsonArray();
            this.defenderRoster.forEach(member -> defenderMembers.add(member.toString()));
            object.add("defenderRoster", defenderMembers);
            // Device, dimension, position, reservation and breach source are written only when
            // set. fromJson treats missing keys as null.
            if (this.deviceId != null) object.addProperty("device", this.deviceId.toString());
            if (this.deviceDimension != null) object.addProperty("dimension", this.deviceDimension);
            if (this.devicePosition != null) {
                object.addProperty("x", this.devicePosition.m_123341_());
                object.addProperty("y", this.devicePosition.m_123342_());
                object.addProperty("z", this.devicePosition.m_123343_());
            }
            if (this.reservedTransaction != null) object.addProperty("transaction", this.reservedTransaction.toString());
            if (this.breachSourcePlayer != null) object.addProperty("breachSourcePlayer", this.breachSourcePlayer.toString());
            return object;
        }

        static Siege fromJson(final JsonElement element) {
            try {
                final JsonObject object = element.getAsJsonObject();
                // A record without maxIntegrity uses the integrity key instead. Missing layers
                // default to 1, and missing tick fields default to 0.
                final long maxIntegrity = object.has("maxIntegrity")
                        ? object.get("maxIntegrity").getAsLong() : object.get("integrity").getAsLong();
                final Siege siege = new Siege(
                        UUID.fromString(object.get("id").getAsString()),
                        UUID.fromString(object.get("attacker").getAsString()),
                        UUID.fromString(object.get("defender").getAsString()),
                        UUID.fromString(object.get("core").getAsString()),
                        object.get("level").getAsInt(), maxIntegrity,
                        object.has("layers") ? object.get("layers").getAsInt() : 1,
                        object.has("phaseUntil") ? object.get("phaseUntil").getAsLong() : 0L);
                siege.state = SiegeState.valueOf(object.get("state").getAsString());
                siege.layer = object.has("layer") ? object.get("layer").getAsInt() : 0;
                siege.armUntilTick = object.has("armUntil") ? object.get("armUntil").getAsLong() : 0L;
                siege.remainingTicks = object.has("remaining") ? object.get("remaining").getAsLong() : 0L;
                siege.overloadUntilTick = object.has("overloadUntil") ? object.get("overloadUntil").getAsLong() : 0L;
                if (object.has("attackerRoster")) for (final JsonElement member : object.getAsJsonArray("attackerRoster")) siege.attackerRoster.add(UUID.fromString(member.getAsString()));
                if (object.has("defenderRoster")) for (final JsonElement member : object.getAsJsonArray("defenderRoster")) siege.defenderRoster.add(UUID.fromString(member.getAsString()));
                if (object.has("device")) siege.deviceId = UUID.fromString(object.get("device").getAsString());
                if (object.has("dimension")) siege.deviceDimension = object.get("dimension").getAsString();
                // The presence of x means y and z are expected as well. A missing one throws and
                // the whole record returns null.
                if (object.has("x")) siege.devicePosition = new BlockPos(
                        object.get("x").getAsInt(), object.get("y").getAsInt(), object.get("z").getAsInt());
                if (object.has("transaction")) siege.reservedTransaction = UUID.fromString(object.get("transaction").getAsString());
                if (object.has("breachSourcePlayer")) siege.breachSourcePlayer = UUID.fromString(object.get("breachSourcePlayer").getAsString());
                return siege;
            } catch (final RuntimeException exception) { return null; }
        }
    }

    /**
     * State of one defender's disarm attempt: the current checkpoint, position in the sequence,
     * timing and anti-replay counters.
     */
    private static final class DisarmAttempt {
        final UUID id;
        final UUID siegeId;
        final UUID deviceId;
        final UUID operator;
        int checkpoint;
        int nextIndex;
        int progress;
        int burst;
        int revision;
        /**
         * The 16 and 160 defaults are overwritten from config by beginDisarm right after
         * construction.
         */
        int promptDurationTicks = 16;
        int packetsThisTick;
        int lastHurtTime;
        long damageGeneration;
        /**
         * Starts at -1 so the first packet always starts a new per-tick count.
         */
        long lastPacketTick = -1L;
        long checkpointUntilTick;
        long promptDeadlineTick;
        PromptDirection[] sequence;

        DisarmAttempt(final UUID id, final UUID siegeId, final UUID deviceId,
                      final UUID operator, final long now) {
            this.id = id; this.siegeId = siegeId; this.deviceId = deviceId; this.operator = operator;
            this.sequence = SiegeService.sequence(siegeId, id, 0);
            this.checkpointUntilTick = now + 160L;
            this.promptDeadlineTick = now + 16L;
        }
    }

    /**
     * One held breach-destroy action. Its id, siege and position must match every heartbeat, and
     * only the heartbeat time changes.
     */
    private static final class BreachDestroyAttempt {
        private final UUID id;
        private final UUID playerId;
        private final UUID siegeId;
        private final BlockPos position;
        private final long startedAtTick;
        private final long completeAtTick;
        private long lastHeartbeatTick;

        private BreachDestroyAttempt(final UUID id, final UUID playerId, final UUID siegeId,
                                     final BlockPos position, final long startedAtTick,
                                     final long completeAtTick) {
            this.id = id; this.playerId = playerId; this.siegeId = siegeId;
            this.position = position.m_7949_(); this.startedAtTick = startedAtTick;
            this.completeAtTick = completeAtTick;
            // The first heartbeat is measured from the start tick, so a client must send one
            // within the timeout.
            this.lastHeartbeatTick = startedAtTick;
        }
    }

    /**
     * Carries the core's staged damage and the updated siege copy out of the transaction, so both
     * can be applied after the commit.
     */
    private record DamageCommit(
            BaseCoreService.DamageStage coreStage,
            Siege siege
    ) {
    }
}
