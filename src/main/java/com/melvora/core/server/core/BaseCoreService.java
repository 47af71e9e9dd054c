/*
 * Keeps every Base Core in an in-memory map backed by SQLite documents, and applies changes to a
 * core's level, power, energy, integrity and siege state. Command-style methods validate their
 * input, mutate the live record and persist it; if persistence fails they restore a copy taken
 * earlier with copyOf and copyState, and if it succeeds they post a BaseCoreEvent. Siege and
 * removal flows instead stage writes into a caller's transaction and return a Runnable that
 * applies the same change to memory. load must run first, and a recovery flag raised there makes
 * several operations return RECOVERY_REQUIRED and halts the tick loop. tick drives the timed work:
 * upgrade completion, breach and recovery expiry, energy billing with integrity regeneration,
 * physical block repair, and unpowered warnings to clan members.
 */
package com.melvora.core.server.core;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.event.BaseCoreEvent;
import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.CoreLevelDefinition;
import com.melvora.core.api.model.CoreState;
import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.common.blockentity.BaseCoreBlockEntity;
import com.melvora.core.common.item.ManagedBlockPlacement;
import com.melvora.core.server.CoreClock;
import com.melvora.core.server.CoreConfiguration;
import com.melvora.core.server.Diagnostics;
import com.melvora.core.server.clan.ClanService;
import com.melvora.core.server.persistence.CoreWorldCleanup;
import com.melvora.core.server.persistence.SqliteStore;
import com.melvora.core.server.resource.ResourceBridge;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;

/**
 * Authoritative, transactional store for Base Cores and their upkeep state.
 */
public final class BaseCoreService {
	/**
	 * Document collection under which each core is stored, keyed by its id string. Dragon refill
	 * markers use the separate "dragon_refill" collection.
	 */
	private static final String DOC = "base_core";
	private final MinecraftServer server;
	private final SqliteStore store;
	private final CoreConfiguration config;
	private final ClanService clans;
	private final ResourceBridge resources;
	private final CoreClock clock;
	/**
	 * Wired after construction through setProtection. While it is null, place skips the player
	 * protection check entirely.
	 */
	private ProtectionService protection;
	/**
	 * Live cores keyed by core id. Entries are added only after their record is persisted, and
	 * mutating methods change the entry in place, so a BaseCore obtained from find or live
	 * reflects later updates.
	 */
	private final Map<UUID, BaseCore> cores = new ConcurrentHashMap<>();
	/** Denial reasons of the last failed placement, one slot per actor, consumed via takePlacementDenial. */
	private final Map<UUID, Component> placementDenials = new ConcurrentHashMap<>();
	/** Cores whose clans were already warned during the current unpowered episode (cleared when power returns). */
	private final java.util.Set<UUID> warnedSiegeable = java.util.concurrent.ConcurrentHashMap.newKeySet();
	/**
	 * Raised by load when a record cannot be parsed, names a missing clan, duplicates a clan, or
	 * invalid documents remain. Nothing in this class resets it, so once raised it holds for the
	 * lifetime of this instance. It is volatile so other threads see the latest value.
	 */
	private volatile boolean recoveryRequired;

	public BaseCoreService(MinecraftServer server, SqliteStore store, CoreConfiguration config, ClanService clans, ResourceBridge resources, CoreClock clock) {
		this.server = server;
		this.store = store;
		this.config = config;
		this.clans = clans;
		this.resources = resources;
		this.clock = clock;
	}

	/**
	 * Call this before any placement for protection checks to apply; passing null turns them off.
	 */
	public void setProtection(ProtectionService protection) { this.protection = protection; }

	/**
	 * Rebuilds the map from storage. A record is dropped, and the recovery flag raised, when it
	 * fails to parse, when its clan is unknown, or when its clan already received a core from an
	 * earlier document. Records that still owe the energy migration are filled to their level's
	 * capacity, rescheduled one billing interval from now, moved out of the upkeep-failure states
	 * and saved at once. A SQL failure is rethrown as IllegalStateException.
	 */
	public void load() {
		try {
			// Holds the clan ids that already have a core, so only the first stored core per clan
			// is kept.
			var seen = new HashSet<>();
			for (SqliteStore.Document document : store.load(DOC)) {
				BaseCore core = BaseCore.fromJson(document.payload(), config);
				if (core == null) {
					recoveryRequired = true;
					System.err.println("[ChampionsCore] Ignoring invalid Base Core record: " + document.id());
					continue;
				}
				// Legacy (timer-era) records mark themselves explicitly.
				if (core != null) core.legacyTimers = !document.payload().isJsonObject() || !document.payload().getAsJsonObject().has("timerVersion") || document.payload().getAsJsonObject().get("timerVersion").getAsInt() < 1 || document.payload().getAsJsonObject().has("legacyPending") && document.payload().getAsJsonObject().get("legacyPending").getAsBoolean();
				// A missing clan snapshot, or a clan already seen in this load, rejects the
				// record. The order of the stored documents therefore decides which of two
				// duplicates survives.
				if (clans.snapshot(core.clanId) == null || !seen.add(core.clanId)) {
					recoveryRequired = true;
					System.err.println("[ChampionsCore] Ignoring Base Core with missing/conflicting clan: " + document.id());
					continue;
				}
				// One-time migration for records without stored energy: they start at a full cell.
				if (core.energyMigrationPending) {
					core.energyMigrationPending = false;
					core.energy = config.energyCapacity(core.level);
					core.nextBillingTick = clock.now() + config.energyIntervalTicks;
					// Example: a record stored in GRACE with powerIntent true becomes ACTIVE with
					// a full cell; with powerIntent false it becomes DISABLED. Other states, such
					// as UNDER_SIEGE, keep their stored value.
					if (core.state == CoreState.LOW_ENERGY || core.state == CoreState.GRACE
							|| core.state == CoreState.VULNERABLE || core.state == CoreState.PROVIDER_PAUSED) {
						core.state = core.powerIntent ? CoreState.ACTIVE : CoreState.DISABLED;
					}
					// Saved immediately so the next load does not repeat the migration, because
					// the stored JSON now carries an energy field.
					saveQuiet(core);
				}
				if (core != null) cores.put(core.id, core);
			}
			// Documents the store itself could not accept stay in storage. Their presence alone
			// raises the recovery flag, even when every parsed core was valid.
			if (!store.invalidDocuments(DOC).isEmpty()) {
				recoveryRequired = true;
				System.err.println("[ChampionsCore] Base Core recovery is required; invalid documents were retained for review");
			}
		} catch (SQLException exception) { throw new IllegalStateException("Could not load Base Cores", exception); }
	}

	/**
	 * Checks run in this order: flags, arguments, clan permission, player protection, one core per
	 * clan, territory, block state and radius overlap. A block is written and the record saved
	 * only after all of them pass, so any rejection before the write leaves the world untouched.
	 * Example: a clan that already owns a core gets CONFLICT before any territory lookup.
	 */
	public ResultCode place(UUID actorId, UUID clanId, ServerLevel level, BlockPos position) {
		if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
		if (!config.enabled) return ResultCode.DENIED;
		if (actorId == null || clanId == null || level == null || position == null) return ResultCode.INVALID;
		if (!clans.can(clanId, actorId, "core.place")) return ResultCode.NO_PERMISSION;
		// The actor may be offline, which leaves player null. In that case the protection check
		// and the player-based facing are both skipped.
		ServerPlayer player = server.m_6846_().m_11259_(actorId);
		if (protection != null && player != null && !protection.canPlace(player, position)) return ResultCode.DENIED;
		// Enforces one core per clan, counting cores in every dimension.
		if (cores.values().stream().anyMatch(core -> core.clanId.equals(clanId))) return ResultCode.CONFLICT;
		// Territory rules: unclaimable territories are closed to cores; claimed ones belong to one clan.
		placementDenials.remove(actorId);
		// Territory is resolved from the dimension id string and the block position. A null result
		// means no territory rule applies at this spot.
		var territory = CoreTerritories.resolve(level.m_46472_().m_135782_().toString(), position);
		if (territory != null) {
			if (!territory.claimable()) {
				placementDenials.put(actorId, territory.denial());
				return ResultCode.DENIED;
			}
			// Looks for another clan's core that resolves to the same territory key. The placing
			// clan's own cores are excluded, and the one-core rule above already rules them out
			// anyway.
			if (territoryHolder(territory.key(), clanId) != null) {
				var reserved = Component.m_237110_("championscore.territory.claimed", territory.label());
				placementDenials.put(actorId, reserved);
				return ResultCode.TERRITORY_CLAIMED;
			}
		}
		BlockState current = level.m_8055_(position);
		// Accepts either an existing core block, which is adopted without a write, or a state that
		// passes the second check. Anything else returns INVALID.
		if (!current.m_60713_(CoreBlocks.BASE_CORE.get()) && !current.m_247087_()) return ResultCode.INVALID;
		CoreLevelDefinition level1 = config.level(1);
		// The level-one radius is used because a new core always starts at level one. A missing
		// level-one definition also yields CONFLICT.
		if (level1 == null || overlaps(level, position, level1.radius(), null)) return ResultCode.CONFLICT;
		UUID id = UUID.randomUUID();
		// Facing comes from an existing block's FACING property when it has one. Otherwise it
		// comes from the placing player when that direction passes the check below, and otherwise
		// it stays NORTH.
		net.minecraft.core.Direction facing = net.minecraft.core.Direction.NORTH;
		if (current.m_61138_(com.melvora.core.common.block.BaseCoreBlock.FACING)) {
			facing = current.m_61143_(com.melvora.core.common.block.BaseCoreBlock.FACING);
		} else if (player != null && player.m_6350_().m_122434_().m_122479_()) {
			facing = player.m_6350_().m_122424_();
		}
		// The core block is written here when the position does not already hold one.
		boolean materialized = false;
		// Captured before the write so a vetoed placement can restore exactly what stood there
		// before.
		var beforeWrite = net.minecraftforge.common.util.BlockSnapshot.create(level.m_46472_(), level, position);
		if (!current.m_60713_(CoreBlocks.BASE_CORE.get())) {
			if (!level.m_7731_(position, CoreBlocks.BASE_CORE.get().m_49966_()
					.m_61124_(com.melvora.core.common.block.BaseCoreBlock.FACING, facing), 3)) return ResultCode.INVALID;
			materialized = true;
		}
		// The record is built before persisting so its id can be bound to the block entity once
		// the save succeeds.
		BaseCore core = newPlacement(id, clanId, level.m_46472_().m_135782_().toString(), position, clock.now());
		core.facing = facing;
		try {
			// A vetoed placement rolls the block write back before anything is persisted.
			if (materialized && ManagedBlockPlacement.placementVetoed(level, beforeWrite)) {
				beforeWrite.restore(true, false);
				return ResultCode.DENIED;
			}
			// The save runs only after the veto check, so a vetoed placement writes nothing to
			// storage.
			save(core, actorId, "core.place");
		} catch (RuntimeException exception) {
			// The earlier block state is restored only if a core block still occupies the
			// position, so a block changed there in the meantime is not overwritten.
			if (materialized && level.m_8055_(position).m_60713_(CoreBlocks.BASE_CORE.get())) level.m_7731_(position, current, 3);
			return ResultCode.PERSISTENCE_FAILURE;
		}
		// The core enters memory only after its save succeeded; a failed save never leaves an
		// unsaved core in the map.
		cores.put(id, core);
		// Binds the existing or freshly written block entity to the new id. If this misses, tick's
		// periodic block check rebinds it later.
		if (level.m_7702_(position) instanceof BaseCoreBlockEntity block) block.setCoreId(id);
		post(BaseCoreEvent.Type.CREATED, core, actorId, "core.place");
		return ResultCode.SUCCESS;
	}

	/** Consumes the denial reason for an actor's most recent failed placement attempt, if any. */
	public Component takePlacementDenial(UUID actorId) {
		// Removing the entry instead of reading it makes each reason readable exactly once; a
		// second call returns null.
		return actorId == null ? null : placementDenials.remove(actorId);
	}

	/** The territory a Core stands on, resolved from its stored position; null when none applies. */
	public com.melvora.core.api.territory.CoreTerritory territoryOf(BaseCore core) {
		return core == null ? null : CoreTerritories.resolve(core.dimension, core.position);
	}

	/** The other clan whose claim occupies this territory, if any. */
	private BaseCore territoryHolder(String territory, UUID excludingClan) {
		// Scans every core, resolving each one's territory, and returns the first core of another
		// clan with the same key. place only tests the result for null.
		if (territory == null) return null;
		for (BaseCore other : cores.values()) {
			if (other.clanId.equals(excludingClan)) continue;
			var claim = territoryOf(other);
			if (claim != null && territory.equals(claim.key())) return other;
		}
		return null;
	}

	/**
	 * Builds a freshly-placed level-one Core. A Base Core always starts <b>DISABLED</b> with no energy;
	 * the clan must deliberately power it on for it to be operational.
	 */
	BaseCore newPlacement(UUID id, UUID clanId, String dimension, BlockPos position, long now) {
		// Throws NullPointerException when level one is undefined. place checks this earlier and
		// returns CONFLICT instead.
		CoreLevelDefinition level1 = config.level(1);
		Objects.requireNonNull(level1, "Missing level-one definition");
		// Integrity and max integrity both start at the level-one value. The first billing is due
		// one energy interval after now, but tick never bills a DISABLED core, so billing waits
		// until the core is powered on.
		return new BaseCore(id, clanId, dimension, position.m_7949_(), 1,
				level1.integrity(), level1.integrity(), CoreState.DISABLED, now + config.energyIntervalTicks);
	}

	/**
	 * Charges the upgrade cost first, then puts the core into UPGRADING with a completion tick,
	 * and tick later calls finishUpgrade. A core that is already upgrading, under siege or
	 * recovering cannot start another upgrade. Example: a level 2 core with a defined level 3
	 * whose radius fits is charged the level 3 cost and stores pendingLevel 3.
	 */
	public ResultCode upgrade(UUID actorId, UUID coreId) {
		if (actorId == null || coreId == null) return ResultCode.INVALID;
		if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
		if (!config.enabled) return ResultCode.DENIED;
		BaseCore core = cores.get(coreId);
		if (core == null) return ResultCode.NOT_FOUND;
		if (!clans.can(core.clanId, actorId, "core.upgrade")) return ResultCode.NO_PERMISSION;
		if (core.state == CoreState.UNDER_SIEGE || core.state == CoreState.RECOVERY || core.state == CoreState.UPGRADING) return ResultCode.INVALID_STATE;
		CoreLevelDefinition next = config.level(core.level + 1);
		if (next == null) return ResultCode.INVALID_STATE;
		// An unparsable dimension id resolves to the overworld key through ResourceKeyHelper.
		ServerLevel level = server.m_129880_(ResourceKeyHelper.levelKey(core.dimension));
		// The next level's radius must be free before anything is charged.
		if (level == null || overlaps(level, core.position, next.radius(), core.id)) return ResultCode.CONFLICT;
		// The idempotency key names the core and the target level. A repeated request for the same
		// level therefore presents the same key to chargeIdempotent, while a later upgrade to
		// another level gets a new key.
		String key = "core.upgrade:" + core.id + ":" + next.level();
		var transaction = resources.chargeIdempotent(actorId, next.upgradeResource(), next.upgradeCost(), "core.upgrade:" + core.id, key);
		// Only APPROVED continues. INSUFFICIENT maps to INSUFFICIENT, and every other decision
		// maps to PROVIDER_UNAVAILABLE.
		if (transaction.decision() != ResourceDecision.APPROVED) {
			return transaction.decision() == ResourceDecision.INSUFFICIENT ? ResultCode.INSUFFICIENT : ResultCode.PROVIDER_UNAVAILABLE;
		}
		// Copied after charging, so a failed save restores the core's earlier fields exactly.
		BaseCore expected = copyOf(core);
		core.state = CoreState.UPGRADING;
		core.upgradeCompleteTick = clock.now() + next.upgradeTicks();
		core.pendingLevel = next.level();
		// The charge's transaction id stays on the record until finishUpgrade clears it.
		core.pendingTransaction = transaction.id();
		try { save(core, actorId, "core.upgrade.begin"); } catch (RuntimeException exception) {
			copyState(core, expected); return ResultCode.PERSISTENCE_FAILURE;
		}
		post(BaseCoreEvent.Type.UPGRADE_STARTED, core, actorId, "core.upgrade.begin");
		return ResultCode.SUCCESS;
	}

	/** Atomically replaces a clan's raid windows. */
	public ResultCode setRaidWindows(UUID actorId, UUID coreId, java.util.Collection<com.melvora.core.api.model.RaidWindow> windows) {
		// Replaces the whole list. An empty collection clears every window, which raidWindowOpen
		// then treats as always open. More than 32 windows are refused.
		if (actorId == null || coreId == null || windows == null) return ResultCode.INVALID;
		if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
		if (!config.enabled) return ResultCode.DENIED;
		BaseCore core = cores.get(coreId);
		if (core == null || windows == null || windows.size() > 32) return ResultCode.NO_PERMISSION;
		if (!clans.can(core.clanId, actorId, "core.raid_windows")) return ResultCode.NO_PERMISSION;
		final java.util.List<com.melvora.core.api.model.RaidWindow> normalized;
		// List.copyOf throws on a null element, which turns such input into INVALID. The copy also
		// detaches the stored list from the caller's collection.
		try { normalized = java.util.List.copyOf(windows); } catch (RuntimeException exception) { return ResultCode.INVALID; }
		var expected = copyOf(core);
		core.raidWindows = normalized;
		try { save(core, actorId, "core.raid_windows"); } catch (RuntimeException exception) {
			copyState(core, expected); return ResultCode.PERSISTENCE_FAILURE;
		}
		return ResultCode.SUCCESS;
	}

	/** True when the Core declares no raid windows or one of its windows contains the given time. */
	public boolean raidWindowOpen(BaseCore core, long localMinute) {
		// A null core returns false.
		return core != null && (core.raidWindows.isEmpty()
				|| core.raidWindows.stream().anyMatch(window -> window.contains(localMinute)));
	}

	/**
	 * Returns null for a null or unknown id.
	 */
	public BaseCoreSnapshot snapshot(UUID coreId) { BaseCore core = find(coreId); return core == null ? null : core.snapshot(config); }
	/** A widened, read-model view (snapshot + live economics). */
	public com.melvora.core.api.model.BaseCoreDetails details(UUID coreId) {
		// Built from the live fields on every call. Capacity follows the current level, and
		// operational status is evaluated at call time.
		BaseCore core = coreId == null ? null : cores.get(coreId);
		return core == null ? null : new com.melvora.core.api.model.BaseCoreDetails(
				core.snapshot(config), core.energyGraceUntilTick, core.upgradeCompleteTick,
				core.pendingLevel, core.raidWindows, core.legacyTimers,
				core.energy, config.energyCapacity(core.level), core.powerIntent, isOperational(core));
	}
	/**
	 * The list is built at call time; later changes to the cores do not appear in it.
	 */
	public Collection<BaseCoreSnapshot> snapshots() { return cores.values().stream().map(core -> core.snapshot(config)).toList(); }
	public BaseCore find(UUID coreId) { return coreId == null ? null : cores.get(coreId); }
	/**
	 * Read-only view over the live map. Changes to the map show through, and each element is the
	 * mutable live record itself.
	 */
	public Collection<BaseCore> live() { return Collections.unmodifiableCollection(cores.values()); }
	/**
	 * Returns the first match; place keeps at most one core per clan.
	 */
	public BaseCore findForClan(UUID clanId) { return clanId == null ? null : cores.values().stream().filter(core -> clanId.equals(core.clanId)).findFirst().orElse(null); }
	/** Cores still carrying legacy timers; operators must confirm a server-local reconstruction. */
	public java.util.Collection<UUID> legacyTimerCoreIds() { return cores.values().stream().filter(core -> core.legacyTimers).map(core -> core.id).toList(); }
	public boolean recoveryRequired() { return recoveryRequired; }
	/**
	 * The single definition of an <b>operational</b> Base Core: powered on, has energy, and not in
	 * DISABLED / NO_ENERGY / PROVIDER_PAUSED / BREACHED / RECOVERY.
	 */
	public boolean isOperational(UUID coreId) { return isOperational(coreId == null ? null : cores.get(coreId)); }
	/**
	 * Example: a powered core with energy 10 that is UNDER_SIEGE counts as operational. The same
	 * core with energy 0 does not, whatever its state.
	 */
	public boolean isOperational(BaseCore core) {
		return core != null && core.powerIntent && core.energy > 0
				&& core.state != CoreState.DISABLED && core.state != CoreState.NO_ENERGY
				&& core.state != CoreState.PROVIDER_PAUSED && core.state != CoreState.BREACHED
				&& core.state != CoreState.RECOVERY;
	}

	/** Switches a Core on or off; requires physical access to the Core. */
	public ResultCode setPower(UUID actorId, UUID coreId, boolean on) {
		// The actor must be online and have physical access to this core, so offline or remote
		// actors get DENIED. Switching on picks ACTIVE when energy remains and NO_ENERGY
		// otherwise; switching off always yields DISABLED.
		if (actorId == null || coreId == null) return ResultCode.INVALID;
		if (recoveryRequired || !config.enabled) return recoveryRequired ? ResultCode.RECOVERY_REQUIRED : ResultCode.DENIED;
		BaseCore core = cores.get(coreId);
		if (core == null) return ResultCode.NOT_FOUND;
		if (!clans.can(core.clanId, actorId, "core.power")) return ResultCode.NO_PERMISSION;
		ServerPlayer player = server.m_6846_().m_11259_(actorId);
		if (player == null || !com.melvora.core.server.ui.CoreUiSessions.physicalAccess(
				com.melvora.core.server.ChampionsCoreServer.get(), player, coreId)) return ResultCode.DENIED;
		if (powerToggleBlocked(core)) return ResultCode.INVALID_STATE;
		// A toggle is a no-op only when both the intent and the state already match it.
		boolean alreadyThere = core.powerIntent == on
				&& (on ? core.state != CoreState.DISABLED : core.state == CoreState.DISABLED);
		// Example: intent true and state NO_ENERGY with on=true returns CONFLICT. Intent true but
		// state DISABLED with on=true goes ahead and lands in ACTIVE or NO_ENERGY, so intent and
		// state match again.
		if (alreadyThere) return ResultCode.CONFLICT;
		BaseCore expected = copyOf(core);
		core.powerIntent = on;
		core.state = on ? (core.energy > 0 ? CoreState.ACTIVE : CoreState.NO_ENERGY) : CoreState.DISABLED;
		try { save(core, actorId, on ? "core.power.on" : "core.power.off"); } catch (RuntimeException exception) {
			copyState(core, expected); return ResultCode.PERSISTENCE_FAILURE; }
		post(BaseCoreEvent.Type.STATE_CHANGED, core, actorId, on ? "core.power.on" : "core.power.off");
		return ResultCode.SUCCESS;
	}

	/** Adds fuel energy to a Core that is not yet full; requires physical access to the Core. */
	public ResultCode refill(UUID actorId, UUID coreId, long energy) {
		// The energy amount must be positive. A core already at or above its level's capacity
		// reports LIMIT_REACHED without saving. The new amount comes from CoreEnergyPolicy.refill,
		// and the state is then reconciled, so a powered NO_ENERGY core may become operational
		// again.
		if (actorId == null || coreId == null || energy <= 0L) return ResultCode.INVALID;
		if (recoveryRequired || !config.enabled) return recoveryRequired ? ResultCode.RECOVERY_REQUIRED : ResultCode.DENIED;
		BaseCore core = cores.get(coreId);
		if (core == null) return ResultCode.NOT_FOUND;
		if (!clans.can(core.clanId, actorId, "core.refuel")) return ResultCode.NO_PERMISSION;
		ServerPlayer player = server.m_6846_().m_11259_(actorId);
		if (player == null || !com.melvora.core.server.ui.CoreUiSessions.physicalAccess(
				com.melvora.core.server.ChampionsCoreServer.get(), player, coreId)) return ResultCode.DENIED;
		long capacity = config.energyCapacity(core.level);
		if (core.energy >= capacity) return ResultCode.LIMIT_REACHED;
		BaseCore expected = copyOf(core);
		core.energy = CoreEnergyPolicy.refill(core.energy, capacity, energy);
		core.state = CoreEnergyPolicy.reconcile(core.state, core.powerIntent, core.energy);
		try { save(core, actorId, "core.refuel"); } catch (RuntimeException exception) {
			copyState(core, expected); return ResultCode.PERSISTENCE_FAILURE; }
		post(BaseCoreEvent.Type.STATE_CHANGED, core, actorId, "core.refuel");
		return ResultCode.SUCCESS;
	}

	/**
	 * Dragon Sanctuary: credits energy for the elapsed time at the core's normal drain rate.
	 * Applied exactly once per dragon request, atomically with the core and idempotency record.
	 */
	public com.melvora.core.api.ChampionsDragonApi.Delivery dragonRefill(java.util.UUID requestId,
			java.util.UUID requestedBy, java.util.UUID clanId, java.util.UUID coreId, long elapsedTicks) {
		// Any exception inside this block, including an overflow in the credit calculation,
		// returns UNCERTAIN. The live core changes only after the transaction has committed.
		try {
			// Idempotency is persisted with the credit itself, so a retried request is not applied twice.
			if (store.load("dragon_refill").stream().anyMatch(document -> document.id().equals(requestId.toString()))) {
				return com.melvora.core.api.ChampionsDragonApi.Delivery.APPLIED;
			}
			BaseCore core = cores.get(coreId);
			// A wrong clan, unknown core, disabled service or power-locked core yields UNCERTAIN
			// and stores nothing, so the same request id can be retried later.
			if (recoveryRequired || !config.enabled || core == null || !core.clanId.equals(clanId)
					|| powerToggleBlocked(core)) {
				return com.melvora.core.api.ChampionsDragonApi.Delivery.UNCERTAIN;
			}
			// Credit is the whole number of divisor units in the elapsed time multiplied by the
			// level's drain. Example: elapsedTicks 120000 with energyIntervalTicks 20 gives a
			// divisor of 1000, so 120 units; with a drain of 5 the credit is 600. The divisor
			// never drops below 50, negative elapsed time counts as zero, and multiplyExact throws
			// on overflow.
			long credit = Math.multiplyExact(Math.max(0L, elapsedTicks) / Math.max(50L, config.energyIntervalTicks * 50L),
					config.energyDrain(core.level));
			// The change is computed on a copy so the live core is untouched until the transaction
			// commits.
			BaseCore updated = copyOf(core);
			updated.energy = CoreEnergyPolicy.refill(core.energy, config.energyCapacity(core.level), credit);
			updated.state = CoreEnergyPolicy.reconcile(core.state, core.powerIntent, updated.energy);
			var marker = new JsonObject();
			marker.addProperty("core", coreId.toString());
			// Records the energy actually added after the capacity clamp, which may be less than
			// the credit.
			marker.addProperty("energy", updated.energy - core.energy);
			// The core record, the request marker and the audit entry commit together, so a marker
			// exists only if the credit was stored.
			store.transaction(transaction -> {
				transaction.save(DOC, coreId.toString(), updated.toJson());
				transaction.save("dragon_refill", requestId.toString(), marker);
				transaction.audit(requestedBy.toString(), "dragon.sanctuary", requestId.toString(), coreId.toString());
				return null;
			});
			copyState(core, updated);
			post(BaseCoreEvent.Type.STATE_CHANGED, core, requestedBy, "dragon.sanctuary");
			return com.melvora.core.api.ChampionsDragonApi.Delivery.APPLIED;
		} catch (Exception exception) {
			// Failures report UNCERTAIN; the persisted request id keeps retries to a single application.
			return com.melvora.core.api.ChampionsDragonApi.Delivery.UNCERTAIN;
		}
	}

	/** Sieged, upgrading, breached or recovering cores cannot toggle power; a failed siege lookup does not block. */
	private boolean powerToggleBlocked(BaseCore core) {
		if (core.state == CoreState.UNDER_SIEGE || core.state == CoreState.UPGRADING
				|| core.state == CoreState.BREACHED || core.state == CoreState.RECOVERY) return true;
		try {
			// A null from getIfRunning means no server instance is available, and in that case
			// nothing blocks.
			return com.melvora.core.server.ChampionsCoreServer.getIfRunning() != null
					&& com.melvora.core.server.ChampionsCoreServer.get().sieges().blocksPower(core.id);
		} catch (RuntimeException exception) { return false; }
	}

	/**
	 * Atomically destroys every Base Core owned by a clan and then notifies in-memory observers.
	 */
	public void destroyForClan(UUID clanId) {
		// Opens its own transaction and, after commit, posts a REMOVED event for each core;
		// stageClanRemoval does neither. A SQL failure throws IllegalStateException before memory
		// changes, so the cores stay live.
		if (clanId == null) return;
		// Captured before the transaction so exactly the same cores are deleted from storage and
		// then from memory.
		var owned = cores.values().stream().filter(core -> clanId.equals(core.clanId)).toList();
		if (owned.isEmpty()) return;
		try {
			store.transaction(transaction -> {
				for (BaseCore core : owned) {
					transaction.delete(DOC, core.id.toString());
					transaction.audit("system", "core.destroy.clan_dissolve", core.id.toString(), clanId.toString());
					// World cleanup is staged in the same transaction, so the block removal is
					// recorded only together with the deleted record.
					CoreWorldCleanup.stage(transaction, "core:" + core.id, core.dimension, core.position,
							"championscore:base_core", core.id);
				}
				return null;
			});
		} catch (SQLException exception) {
			throw new IllegalStateException("Could not remove clan Base Core", exception);
		}
		for (BaseCore core : owned) {
			// The snapshot is taken before removal so the event still describes the core.
			var before = core.snapshot(config);
			// The two-argument remove drops the entry only if it still maps to this same object.
			cores.remove(core.id, core);
			try { MinecraftForge.EVENT_BUS.post(new BaseCoreEvent(BaseCoreEvent.Type.REMOVED, before, null, "clan_dissolve")); }
			catch (RuntimeException exception) { System.err.println("[ChampionsCore] Base Core event listener failed: " + exception.getMessage()); }
		}
	}
	/** Finds a live Core at an exact physical position. */
	public BaseCore findAt(String dimension, BlockPos position) {
		// Matches the exact dimension string and block position; findContaining is the
		// footprint-based lookup.
		if (dimension == null || position == null) return null;
		return cores.values().stream().filter(core -> core.dimension.equals(dimension)
				&& core.position.equals(position)).findFirst().orElse(null);
	}

	/** Stages removal of an already-breached Core and its world block. */
	public Runnable stageBreachRemoval(SqliteStore.Transaction transaction, UUID coreId, UUID actorId) throws SQLException {
		BaseCore core = find(coreId);
		// Throws instead of returning a result code, leaving the caller's transaction to handle
		// the failure.
		if (core == null || core.state != CoreState.BREACHED) throw new IllegalStateException("Core is not breached");
		return stageRemoval(transaction, core, actorId, "breach");
	}

	/** Stages a player-initiated dismantle, allowed only by the dismantle policy. */
	public Runnable stageDismantleRemoval(SqliteStore.Transaction transaction, UUID coreId, UUID actorId) throws SQLException {
		BaseCore core = find(coreId);
		com.melvora.core.api.model.ClanSnapshot clan = core == null ? null : clans.snapshot(core.clanId);
		if (core == null || clan == null || CoreDismantlePolicy.evaluate(java.util.Objects.equals(clan.owner(), actorId),
				true, core.state, core.pendingLevel > 0, false) != ResultCode.SUCCESS) {
			throw new IllegalStateException("Core cannot be dismantled");
		}
		return stageRemoval(transaction, core, actorId, "dismantle");
	}

	/** Stages a cataclysm removal; reasons outside {@code [a-z0-9_.]{1,48}} fall back to "cataclysm". */
	public Runnable stageCataclysmRemoval(SqliteStore.Transaction transaction, UUID coreId, UUID actorId, String rawReason) throws SQLException {
		BaseCore core = find(coreId);
		if (core == null) throw new IllegalStateException("Core not found");
		// Example: "lava_flood.v2" is kept, while "Lava Flood" or a 49-character reason falls back
		// to "cataclysm". The reason becomes part of the audit action "core.destroy.<reason>".
		String reason = rawReason != null && rawReason.matches("[a-z0-9_.]{1,48}") ? rawReason : "cataclysm";
		return stageRemoval(transaction, core, actorId, reason);
	}

	/**
	 * Stages the delete, the audit entry and the world cleanup. The memory removal and the REMOVED
	 * event are deferred to the returned Runnable, so running it before the transaction commits
	 * would leave memory ahead of storage. The snapshot is captured now, while the core is still
	 * intact.
	 */
	private Runnable stageRemoval(SqliteStore.Transaction transaction, BaseCore core, UUID actorId, String reason) throws SQLException {
		UUID coreId = core.id;
		BaseCoreSnapshot before = core.snapshot(config);
		transaction.delete(DOC, coreId.toString());
		transaction.audit(actorId == null ? "system" : actorId.toString(), "core.destroy." + reason,
				coreId.toString(), core.clanId.toString());
		CoreWorldCleanup.stage(transaction, "core:" + coreId, core.dimension, core.position,
				"championscore:base_core", coreId);
		return () -> {
			cores.remove(coreId, core);
			try { MinecraftForge.EVENT_BUS.post(new BaseCoreEvent(BaseCoreEvent.Type.REMOVED, before, actorId, reason)); }
			catch (RuntimeException exception) { Diagnostics.transition("CORE", "removal_listener_failed=" + exception.getClass().getSimpleName()); }
		};
	}

	/** Atomically destroys all of a dissolved clan's Cores and returns the matching in-memory publication. */
	public Runnable stageClanRemoval(SqliteStore.Transaction transaction, UUID clanId) throws SQLException {
		// A null clanId throws from the equals call. The returned Runnable removes cores from
		// memory without posting REMOVED events.
		var owned = cores.values().stream().filter(core -> clanId.equals(core.clanId)).toList();
		for (BaseCore core : owned) {
			transaction.delete(DOC, core.id.toString());
			transaction.audit("system", "core.destroy.clan_dissolve", core.id.toString(), clanId.toString());
			CoreWorldCleanup.stage(transaction, "core:" + core.id, core.dimension, core.position,
					"championscore:base_core", core.id);
		}
		return () -> owned.forEach(core -> cores.remove(core.id, core));
	}

	/** Returns a cancelled siege's Core to ordinary power/upkeep state without leaving a lock behind. */
	public Runnable stageSiegeCancellation(SqliteStore.Transaction transaction, UUID coreId) throws SQLException {
		BaseCore existing = find(coreId);
		// A core that is missing, or no longer under siege, gets a no-op Runnable and no write.
		if (existing == null || existing.state != CoreState.UNDER_SIEGE) return () -> {};
		BaseCore updated = copyOf(existing);
		// Uses the same power mapping as setPower: DISABLED when switched off, otherwise ACTIVE
		// with energy and NO_ENERGY without.
		updated.state = updated.powerIntent ? (updated.energy > 0 ? CoreState.ACTIVE : CoreState.NO_ENERGY) : CoreState.DISABLED;
		transaction.save(DOC, coreId.toString(), updated.toJson());
		return () -> copyState(existing, updated);
	}

	/** Stages a siege's authoritative Core outcome and its recovery transition atomically. */
	public Runnable stageSiegeEnd(SqliteStore.Transaction transaction, UUID coreId, com.melvora.core.api.model.SiegeState outcome, long nowTick) throws SQLException {
		return stageSiegeEnd(transaction, coreId, outcome, nowTick, null);
	}

	/** Stages a siege outcome; a breach records the siege that caused it. */
	public Runnable stageSiegeEnd(SqliteStore.Transaction transaction, UUID coreId, com.melvora.core.api.model.SiegeState outcome, long nowTick, UUID breachSourceSiege) throws SQLException {
		// Example: a BREACHED outcome at nowTick 1000 with breachWindowTicks 600 sets
		// breachUntilTick to 1600 and records the siege, and tick then moves the core to RECOVERY
		// at tick 1600. DISARMED and DEFENDED go straight to RECOVERY. A missing core stages
		// nothing.
		BaseCore existing = find(coreId);
		if (existing == null) return () -> {};
		BaseCore updated = copyOf(existing);
		if (outcome == com.melvora.core.api.model.SiegeState.BREACHED) {
			updated.state = CoreState.BREACHED;
			updated.breachUntilTick = nowTick + config.breachWindowTicks;
			updated.breachSourceSiege = breachSourceSiege;
		} else if (outcome == com.melvora.core.api.model.SiegeState.DISARMED
				|| outcome == com.melvora.core.api.model.SiegeState.DEFENDED) {
			updated.state = CoreState.RECOVERY;
			updated.recoveryUntilTick = nowTick + config.defaultRecoveryTicks;
			updated.breachSourceSiege = null;
		} else if (updated.state == CoreState.UNDER_SIEGE) {
			// Other outcomes restore ordinary power/upkeep state only while the Core is still under siege.
			updated.state = updated.powerIntent ? (updated.energy > 0 ? CoreState.ACTIVE : CoreState.NO_ENERGY)
					: CoreState.DISABLED;
			updated.breachSourceSiege = null;
		}
		// The record is written even when no branch changed anything, for example when another
		// outcome arrives after the core already left UNDER_SIEGE.
		transaction.save(DOC, coreId.toString(), updated.toJson());
		return () -> copyState(existing, updated);
	}

	public Runnable stageSiegeStart(SqliteStore.Transaction transaction, UUID coreId) throws SQLException {
		// Checks no current state, so any existing core is staged into UNDER_SIEGE. Only a missing
		// core throws.
		BaseCore existing = find(coreId);
		if (existing == null) throw new IllegalStateException("Missing siege core");
		BaseCore updated = copyOf(existing);
		updated.state = CoreState.UNDER_SIEGE;
		transaction.save(DOC, coreId.toString(), updated.toJson());
		return () -> copyState(existing, updated);
	}
	/** Finds a live core in a dimension containing a block/position. */
	public BaseCore findContaining(String dimension, double x, double y, double z) {
		// Returns the first core whose current-level footprint contains the point. When footprints
		// overlap, the map's iteration order decides which one is returned. A null dimension
		// returns null.
		if (dimension == null) return null;
		return cores.values().stream().filter(core -> core.dimension.equals(dimension) && core.contains(x, y, z, config)).findFirst().orElse(null);
	}

	/** Positions inside any Core footprint are not freely interactable. */
	public boolean canInteract(String dimension, BlockPos position) {
		if (dimension == null || position == null) return true;
		// Offsets each of the three position components by 0.5 before the footprint test. A null
		// dimension or position counts as freely interactable.
		return findContaining(dimension, position.m_123341_() + 0.5, position.m_123342_() + 0.5, position.m_123343_() + 0.5) == null;
	}

	/** Replaces a Core's legacy timers with server-local ones once an operator confirms the cutover. */
	public ResultCode confirmLegacyTimers(UUID coreId, long nextUpkeepTicks, long activeStateTicks) {
		// Rewrites the next billing and the one deadline that matches the current state, both
		// relative to now. Example: a RECOVERY core with activeStateTicks 6000 at now 100000 ends
		// recovery at 106000. Negative inputs return INVALID, and a core without legacy timers
		// returns CONFLICT.
		if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
		if (coreId == null) return ResultCode.INVALID;
		BaseCore core = cores.get(coreId);
		if (core == null) return ResultCode.NOT_FOUND;
		if (!core.legacyTimers) return ResultCode.CONFLICT;
		if (nextUpkeepTicks < 0 || activeStateTicks < 0) return ResultCode.INVALID;
		BaseCore expected = copyOf(core);
		long now = clock.now();
		// Clamp before adding: a huge operator value must not overflow the tick domain.
		final long MAX_TICKS = 30L * 24 * 3600 * 20;
		core.nextBillingTick = now + Math.min(nextUpkeepTicks, MAX_TICKS);
		switch (core.state) {
			case UPGRADING -> core.upgradeCompleteTick = now + activeStateTicks;
			case RECOVERY -> core.recoveryUntilTick = now + activeStateTicks;
			case BREACHED -> core.breachUntilTick = now + activeStateTicks;
			case LOW_ENERGY, GRACE, VULNERABLE -> core.energyGraceUntilTick = now + activeStateTicks;
			default -> {}
		}
		// Cleared before the save, so tick resumes this core's timers only once the confirmation
		// is stored; a failed save restores the legacy flag.
		core.legacyTimers = false;
		try { saveQuiet(core); } catch (RuntimeException exception) {
			copyState(core, expected); return ResultCode.PERSISTENCE_FAILURE; }
		return ResultCode.SUCCESS;
	}

	/** Applies direct integrity damage to a Core under siege. */
	public void damage(UUID coreId, long integrity) {
		// Only a core UNDER_SIEGE takes damage. Integrity floors at zero, but unlike stageDamage,
		// reaching zero here neither advances the layer nor breaches. No event is posted, and a
		// failed save restores the core and rethrows.
		if (coreId == null) return;
		BaseCore core = cores.get(coreId);
		if (core == null || integrity <= 0 || core.state != CoreState.UNDER_SIEGE) return;
		BaseCore expected = copyOf(core);
		core.integrity = Math.max(0, core.integrity - integrity);
		try { saveQuiet(core); } catch (RuntimeException exception) {
			copyState(core, expected); throw exception; }
	}

	/** Moves a Core to a layer at full integrity with the given overload deadline. */
	public void resetLayer(UUID coreId, int layer, long overloadUntilTick) {
		// Example: with 3 layers, a requested layer 5 is clamped to 2 and a layer of -1 to 0.
		// Integrity and max integrity reset to the current level's value. A missing definition
		// leaves the core unchanged.
		if (coreId == null) return;
		BaseCore core = cores.get(coreId);
		if (core == null) return;
		CoreLevelDefinition definition = config.level(core.level);
		if (definition == null) return;
		BaseCore expected = copyOf(core);
		core.layer = Math.max(0, Math.min(definition.layers() - 1, layer));
		core.integrity = core.maxIntegrity = definition.integrity();
		core.overloadUntilTick = overloadUntilTick;
		try { saveQuiet(core); } catch (RuntimeException exception) {
			copyState(core, expected); throw exception; }
	}

	/** Atomically applies a siege damage event at its single authoritative layer. */
	public DamageStage stageDamage(SqliteStore.Transaction transaction, UUID coreId, long amount, UUID breachSourceSiege, long nowTick) throws SQLException {
		// Example: integrity 30, amount 50, layer 0 of 3. Integrity reaches 0, the core moves to
		// layer 1 at full integrity with a new overload deadline, and the excess 20 is not carried
		// over. The same hit on the last layer breaches the core instead. Memory changes only when
		// the returned publication runs.
		if (transaction == null || coreId == null || amount <= 0) throw new IllegalArgumentException("Invalid Core damage");
		BaseCore existing = cores.get(coreId);
		if (existing == null || existing.state != CoreState.UNDER_SIEGE) throw new IllegalStateException("Core is not under siege");
		BaseCore updated = copyOf(existing);
		updated.integrity = Math.max(0, updated.integrity - amount);
		boolean breached = false;
		if (updated.integrity <= 0) {
			CoreLevelDefinition definition = config.level(updated.level);
			if (definition == null) throw new IllegalStateException("Missing Core level definition");
			if (updated.layer + 1 < definition.layers()) {
				updated.layer++;
				updated.overloadUntilTick = nowTick + definition.overloadTicks();
				updated.integrity = updated.maxIntegrity = definition.integrity();
			} else {
				breached = true;
				updated.state = CoreState.BREACHED;
				updated.breachUntilTick = nowTick + config.breachWindowTicks;
				updated.breachSourceSiege = breachSourceSiege;
			}
		}
		transaction.save(DOC, updated.id.toString(), updated.toJson());
		// The audit entry's payload is the damage amount.
		transaction.audit("system", "core.damage", updated.id.toString(), Long.toString(amount));
		return new DamageStage(() -> copyState(existing, updated), updated.layer, updated.overloadUntilTick, breached);
	}

	/**
	 * Posts STATE_CHANGED even when the stored state did not change. Example: requesting ACTIVE
	 * for a switched-off core stores DISABLED, and for a powered core with zero energy it stores
	 * NO_ENERGY.
	 */
	public void setState(UUID coreId, CoreState state) {
		if (coreId == null) return;
		BaseCore core = cores.get(coreId);
		if (core == null || state == null) return;
		BaseCore expected = copyOf(core);
		// Never grant ACTIVE to a switched-off or fuel-less core.
		core.state = state == CoreState.ACTIVE && !core.powerIntent ? CoreState.DISABLED
				: state == CoreState.ACTIVE && core.energy <= 0 ? CoreState.NO_ENERGY : state;
		// Only BREACHED carries a breach source; every other state clears it.
		if (state != CoreState.BREACHED) core.breachSourceSiege = null;
		try { saveQuiet(core); } catch (RuntimeException exception) {
			copyState(core, expected); throw exception; }
		post(BaseCoreEvent.Type.STATE_CHANGED, core, null, "core.state");
	}

	/**
	 * A negative deadline becomes zero, and tick never expires a breach whose deadline is zero
	 * because it requires breachUntilTick > 0. No breach source is recorded here, and any existing
	 * one is kept.
	 */
	public void setBreached(UUID coreId, long breachUntilTick) {
		if (coreId == null) return;
		BaseCore core = cores.get(coreId);
		if (core == null) return;
		BaseCore expected = copyOf(core);
		core.state = CoreState.BREACHED;
		core.breachUntilTick = Math.max(0, breachUntilTick);
		try { saveQuiet(core); } catch (RuntimeException exception) {
			copyState(core, expected); throw exception; }
		post(BaseCoreEvent.Type.STATE_CHANGED, core, null, "core.breached");
	}

	/**
	 * Called by tick when a breach window ends. A deadline floored at zero lets tick finish
	 * recovery on its next pass.
	 */
	public void setRecovery(UUID coreId, long recoveryUntilTick) {
		if (coreId == null) return;
		BaseCore core = cores.get(coreId);
		if (core == null) return;
		BaseCore expected = copyOf(core);
		core.state = CoreState.RECOVERY;
		core.breachSourceSiege = null; // recovery clears any breach source
		core.recoveryUntilTick = Math.max(0, recoveryUntilTick);
		try { saveQuiet(core); } catch (RuntimeException exception) {
			copyState(core, expected); throw exception; }
		post(BaseCoreEvent.Type.STATE_CHANGED, core, null, "core.recovery");
	}

	/**
	 * Resets the layer, integrity and every siege deadline, then derives the state from power
	 * intent and energy. A missing level definition leaves the core in RECOVERY, so tick retries
	 * it on each pass.
	 */
	private void finishRecovery(BaseCore core) {
		CoreLevelDefinition definition = config.level(core.level);
		if (definition == null) return;
		BaseCore expected = copyOf(core);
		core.layer = 0;
		core.integrity = core.maxIntegrity = definition.integrity();
		core.overloadUntilTick = 0L;
		core.breachUntilTick = 0L;
		core.recoveryUntilTick = 0L;
		core.breachSourceSiege = null;
		// A deliberately disabled Core comes back disabled; recovery must not power a core the clan switched off.
		core.state = !core.powerIntent ? CoreState.DISABLED
				: (core.energy <= 0 ? CoreState.NO_ENERGY : CoreState.ACTIVE);
		try { saveQuiet(core); } catch (RuntimeException exception) {
			copyState(core, expected); throw exception; }
		post(BaseCoreEvent.Type.STATE_CHANGED, core, null, "core.recovered");
	}

	/**
	 * Each core is handled in this order: block check, upgrade completion, breach expiry, recovery
	 * completion, billing, unpowered tracking. A core that finishes its upgrade in this pass can
	 * be billed in the same pass. Block checks run on ticks divisible by 20 and unpowered tracking
	 * on ticks with remainder 5, so the two never share a tick. Exceptions from persistence steps
	 * propagate and skip the remaining cores for this tick.
	 */
	public void tick(long tick) {
		if (recoveryRequired) return;
		for (BaseCore core : cores.values()) {
			// The physical block is checked even for cores whose timers are paused.
			if (tick % 20L == 0L) ensurePhysicalBlock(core);
			// Legacy (timer-era) cores keep their migrated schedules untouched.
			if (core.legacyTimers) continue;
			if (core.state == CoreState.UPGRADING && tick >= core.upgradeCompleteTick) finishUpgrade(core, tick);
			if (core.state == CoreState.BREACHED && core.breachUntilTick > 0 && tick >= core.breachUntilTick)
				setRecovery(core.id, tick + config.defaultRecoveryTicks);
			if (core.state == CoreState.RECOVERY && tick >= core.recoveryUntilTick) finishRecovery(core);
			// Switched-off and DISABLED cores are not billed, so their nextBillingTick can fall
			// behind. Billing then fires on the first pass after they are powered on again.
			if (core.powerIntent && core.state != CoreState.DISABLED && tick >= core.nextBillingTick)
				drainEnergy(core, tick);
			// Unpowered tracking runs on its own once-per-second cadence, independent of the drain cadence.
			if (tick % 20L == 5L) trackUnpowered(core, tick);
		}
	}

	/**
	 * The physical defense block: a core that lost its block is re-materialized and its block entity
	 * identity restored; a block of another kind occupying the position is never overwritten.
	 */
	private void ensurePhysicalBlock(BaseCore core) {
		// Returns without action when there is no server, when the level is missing, or when the
		// position check fails.
		if (server == null) return;
		ServerLevel level = server.m_129880_(ResourceKeyHelper.levelKey(core.dimension));
		if (level == null || !level.m_46805_(core.position)) return;
		BlockState state = level.m_8055_(core.position);
		if (state.m_60795_() || state.m_247087_()) {
			BlockState placed = CoreBlocks.BASE_CORE.get().m_49966_()
					.m_61124_(com.melvora.core.common.block.BaseCoreBlock.FACING, core.facing);
			// A failed write is logged and retried on the next 20-tick check.
			if (!level.m_7731_(core.position, placed, 3)) {
				Diagnostics.transition("CORE", "physical_materialization_failed core=" + core.id);
				return;
			}
		} else if (state.m_60713_(CoreBlocks.BASE_CORE.get())
				&& state.m_61138_(com.melvora.core.common.block.BaseCoreBlock.FACING)) {
			// External rotation rebinds the position's authoritative facing.
			core.facing = state.m_61143_(com.melvora.core.common.block.BaseCoreBlock.FACING);
		}
		// Rebinds a block entity carrying another id, including one for a block just written
		// above.
		if (level.m_7702_(core.position) instanceof BaseCoreBlockEntity be && !core.id.equals(be.coreId())) {
			be.setCoreId(core.id);
		}
	}

	/**
	 * Applies the pending level on a copy, commits the record and its audit entry together, then
	 * copies the result into the live core. A missing definition or a SQL failure throws out of
	 * tick with the core still UPGRADING, so the next pass retries it.
	 */
	private void finishUpgrade(BaseCore core, long tick) {
		CoreLevelDefinition definition = config.level(core.pendingLevel);
		if (definition == null) throw new IllegalStateException("Missing pending upgrade definition for " + core.id);
		BaseCore updated = copyOf(core);
		updated.level = definition.level();
		// Integrity restarts at the new level's full value instead of carrying over.
		updated.integrity = definition.integrity();
		updated.maxIntegrity = definition.integrity();
		updated.state = updated.powerIntent ? (updated.energy > 0 ? CoreState.ACTIVE : CoreState.NO_ENERGY)
				: CoreState.DISABLED;
		updated.pendingLevel = 0;
		updated.upgradeCompleteTick = 0L;
		updated.pendingTransaction = null;
		try { store.transaction(transaction -> {
			transaction.save(DOC, updated.id.toString(), updated.toJson());
			transaction.audit("system", "core.upgrade.complete", updated.id.toString(), Integer.toString(updated.level));
			return null;
		}); } catch (SQLException exception) {
			throw new IllegalStateException("Could not finish upgrade", exception);
		}
		copyState(core, updated);
		post(BaseCoreEvent.Type.UPGRADE_COMPLETED, core, null, "core.upgrade.complete");
	}

	/**
	 * Example: energy 100 with a drain of 30 at tick 5000 and an interval of 1200 leaves energy 70
	 * and next billing at 6200. Energy never drops below zero, and dragon boons may rescale the
	 * drain while the server instance is running. A failed save restores the core and rethrows.
	 */
	private void drainEnergy(BaseCore core, long tick) {
		BaseCore before = copyOf(core);
		long drain = config.energyDrain(core.level);
		// Active dragon boons may scale the upkeep drain.
		var server = com.melvora.core.server.ChampionsCoreServer.getIfRunning();
		if (server != null) drain = server.dragonBoons().drain(
				core.id, core.clanId, drain, tick, config.energyIntervalTicks);
		core.energy = Math.max(0L, core.energy - drain);
		core.nextBillingTick = tick + config.energyIntervalTicks;
		core.state = CoreEnergyPolicy.reconcile(core.state, core.powerIntent, core.energy);
		// Integrity regeneration is an energy cost paid out of normal upkeep, and only while operational.
		regenerate(core);
		try { saveQuiet(core); } catch (RuntimeException exception) {
			copyState(core, before); throw exception; }
		// Posts only when this billing moved the state, always with reason "core.energy.empty"
		// whichever way it moved.
		if (before.state != core.state) post(BaseCoreEvent.Type.STATE_CHANGED, core, null, "core.energy.empty");
	}

	/** Spends energy to heal integrity when operational, not facing a siege, and affordable; skipped silently otherwise. */
	private void regenerate(BaseCore core) {
		// Called only from drainEnergy, before its save, so the energy spent and the integrity
		// gained are stored together with the billing. The cost is taken after the drain, from
		// what remains.
		int bp = config.integrityRegenBasisPoints;
		long cost = config.integrityRegenEnergyCost;
		if (CoreUpkeepPolicy.regenApplies(core.state, isOperational(core), core.integrity, core.maxIntegrity,
				core.energy, cost, bp) && !siegePending(core)) {
			core.energy -= cost;
			core.integrity += CoreUpkeepPolicy.regenAmount(core.integrity, core.maxIntegrity, bp);
		}
	}

	/**
	 * Whether a siege blocks this Core. A failed lookup counts as a pending siege, so regeneration
	 * fails closed.
	 */
	private boolean siegePending(BaseCore core) {
		try {
			var server = com.melvora.core.server.ChampionsCoreServer.getIfRunning();
			return server != null && server.sieges() != null && server.sieges().blocksPower(core.id);
		} catch (RuntimeException exception) {
			return true;
		}
	}

	/** Stamps when a Core is continuously unpowered, clears it on recovery, and warns once it is siege-eligible. */
	private void trackUnpowered(BaseCore core, long tick) {
		// Stores a new unpowered stamp whenever CoreUpkeepPolicy computes one. The start of an
		// episode sends the initial notice, and a return to power re-arms the siege-eligible
		// warning. A failed save rolls the stamp back and stops before any notice is sent.
		int graceHours = config.noEnergySiegeAfterHours;
		long next = CoreUpkeepPolicy.nextUnpoweredSince(core.state, isOperational(core), core.unpoweredSinceTick,
				tick, graceHours);
		if (next != core.unpoweredSinceTick) {
			// The previous stamp serves both for rollback and for detecting the start of a new
			// episode (zero or less before, positive now).
			long previous = core.unpoweredSinceTick;
			core.unpoweredSinceTick = next;
			try { saveQuiet(core); } catch (RuntimeException exception) {
				// Roll the stamp back so it can't drift ahead of the persisted state; retried next cadence.
				core.unpoweredSinceTick = previous;
				Diagnostics.transition("CORE", "unpowered_stamp_failed core=" + core.id);
				return;
			}
			// warnedSiegeable lives only in memory, so after a restart a siege-eligible core can
			// be warned again.
			if (next <= 0L) { warnedSiegeable.remove(core.id); return; } // power restored: re-arm the warning
			// Initial notice, once per unpowered episode, that the countdown has started.
			if (previous <= 0L) tellClan(core.clanId, unpoweredNotice(core, graceHours,
					CoreUpkeepPolicy.windowTicks(graceHours)));
		}
		// Once-per-episode warning the moment the siege-eligibility window has passed.
		if (core.unpoweredSinceTick > 0L
				&& CoreUpkeepPolicy.unpoweredSiegeable(core.state, core.unpoweredSinceTick, tick, graceHours)
				&& warnedSiegeable.add(core.id)) {
			// add returns true only for the first warning of an episode, so the clan is told once.
			tellClan(core.clanId, unpoweredNotice(core, graceHours, 0L));
		}
	}

	/** True while a Core is fully unpowered and its siege-eligibility window has elapsed. */
	public boolean unpoweredSiegeable(BaseCore core, long tick) {
		// Cores with legacy timers never count as siegeable here.
		return core != null && !core.legacyTimers
				&& CoreUpkeepPolicy.unpoweredSiegeable(core.state, core.unpoweredSinceTick, tick, config.noEnergySiegeAfterHours);
	}

	/** Reminds a player of their clan Core's unpowered countdown, if one is running. */
	public void remindUnpowered(ServerPlayer player) {
		// Looks up the player's clan core. A player without one, or whose core has legacy timers,
		// gets nothing. A negative remaining count suppresses the message, and zero sends the
		// already-eligible notice.
		if (player == null || clans == null || clock == null) return;
		try {
			BaseCore core = findForClan(clans.clanOf(player.m_20148_()));
			if (core == null || core.legacyTimers) return;
			int graceHours = config.noEnergySiegeAfterHours;
			long remaining = CoreUpkeepPolicy.ticksUntilSiegeable(core.state, core.unpoweredSinceTick,
					clock.now(), graceHours);
			if (remaining >= 0) player.m_213846_(unpoweredNotice(core, graceHours, remaining));
		} catch (RuntimeException exception) {
			Diagnostics.transition("CORE", "unpowered_reminder_failed=" + exception.getClass().getSimpleName());
		}
	}

	/**
	 * Single source for the unpowered messages. {@code ticksRemaining <= 0} is the "already
	 * siege-eligible" notice; a full window is the initial notice; anything else is the countdown.
	 */
	static Component unpoweredNotice(BaseCore core, int graceHours, long ticksRemaining) {
		// Builds one of the three Portuguese texts. A switched-off or DISABLED core is told to
		// power on, and also to refuel when its energy is empty; any other core is told to refuel.
		boolean needsPower = core.state == CoreState.DISABLED || !core.powerIntent;
		String cause = needsPower ? "desligado" : "sem energia";
		String fix = needsPower
				? (core.energy > 0 ? "Ligue o Core" : "Ligue e recarregue o Core")
				: "Recarregue o Core";
		String text;
		ChatFormatting color;
		if (ticksRemaining <= 0) {
			text = "[Core] O Core do seu clã está " + cause + " há " + graceHours + " h de servidor ligado: a base já pode receber declaração de cerco de outro clã. " + fix + " para encerrar isso.";
			color = ChatFormatting.RED;
		} else if (ticksRemaining < CoreUpkeepPolicy.windowTicks(graceHours)) {
			// Rounds up to whole hours. Example: a remaining count of 1.5 × TICKS_PER_HOUR shows
			// as 2 h.
			long hours = (ticksRemaining + CoreUpkeepPolicy.TICKS_PER_HOUR - 1) / CoreUpkeepPolicy.TICKS_PER_HOUR;
			text = "[Core] O Core do seu clã está " + cause + ". Em cerca de " + hours + " h de servidor ligado a base poderá receber declaração de cerco. " + fix + " para zerar a contagem.";
			color = ChatFormatting.YELLOW;
		} else {
			text = "[Core] O Core do seu clã ficou " + cause + ". Se continuar assim por " + graceHours + " h de servidor ligado, outros clãs poderão declarar cerco contra a base. " + fix + " para zerar a contagem.";
			color = ChatFormatting.YELLOW;
		}
		return Component.m_237113_(text).m_130940_(color);
	}

	/** Sends a notice to every online member of a clan (best-effort; offline members are skipped). */
	private void tellClan(UUID clanId, Component message) {
		// Reaches only members online at this moment. Any exception is logged through Diagnostics
		// and swallowed, so a notice never interrupts tick.
		if (server == null || clans == null || clanId == null) return;
		try {
			for (UUID member : clans.memberIds(clanId)) {
				ServerPlayer online = server.m_6846_().m_11259_(member);
				if (online != null) online.m_213846_(message);
			}
		} catch (RuntimeException exception) {
			Diagnostics.transition("CORE", "unpowered_notice_failed=" + exception.getClass().getSimpleName());
		}
	}

	/**
	 * Tests the candidate radius against every other core in the same dimension, skipping the
	 * ignored id and cores whose level is undefined.
	 */
	private boolean overlaps(ServerLevel level, BlockPos position, int adding, UUID ignored) {
		for (BaseCore other : cores.values()) {
			if (ignored != null && ignored.equals(other.id) || !other.dimension.equals(level.m_46472_().m_135782_().toString())) continue;
			CoreLevelDefinition shape = config.level(other.level);
			if (shape == null) continue;
			// An in-flight upgrade already reserves the new level's radius.
			int existingRadius = shape.radius();
			if (other.state == CoreState.UPGRADING && other.pendingLevel > other.level) {
				CoreLevelDefinition pending = config.level(other.pendingLevel);
				if (pending != null) existingRadius = Math.max(existingRadius, pending.radius());
			}
			// The two radii are added and the sum squared for the comparison. Example: adding 16
			// against an existing 24 gives a radiusSum of 40 and a threshold of 1600.
			double radiusSum = adding + existingRadius;
			if (other.position.m_123331_(position) <= radiusSum * radiusSum) return true;
		}
		return false;
	}

	/**
	 * Writes the record and its audit entry in one transaction, so neither is stored without the
	 * other. A SQLException is wrapped in IllegalStateException, which callers catch as
	 * RuntimeException.
	 */
	private void save(BaseCore core, UUID actorId, String audit) {
		try { store.transaction(transaction -> {
			transaction.save(DOC, core.id.toString(), core.toJson());
			transaction.audit(actorId == null ? null : actorId.toString(), audit, core.id.toString(), core.dimension);
			return null;
		}); } catch (SQLException exception) { throw new IllegalStateException(exception); }
	}

	/**
	 * The copy shares the immutable id, clan, dimension and position, and gets its own raidWindows
	 * list.
	 */
	private static BaseCore copyOf(BaseCore core) {
		var copy = new BaseCore(core.id, core.clanId, core.dimension, core.position, core.level,
				core.integrity, core.maxIntegrity, core.state, core.nextBillingTick);
		copyState(copy, core);
		return copy;
	}

	/**
	 * Every mutable BaseCore field must appear here. A new field left out would be lost on
	 * rollback and in staged publications. A null source list becomes an empty list.
	 */
	private static void copyState(BaseCore target, BaseCore source) {
		target.level = source.level;
		target.state = source.state;
		target.integrity = source.integrity;
		target.maxIntegrity = source.maxIntegrity;
		target.nextBillingTick = source.nextBillingTick;
		target.recoveryUntilTick = source.recoveryUntilTick;
		target.upgradeCompleteTick = source.upgradeCompleteTick;
		target.overloadUntilTick = source.overloadUntilTick;
		target.energyGraceUntilTick = source.energyGraceUntilTick;
		target.energy = source.energy;
		target.powerIntent = source.powerIntent;
		target.energyMigrationPending = source.energyMigrationPending;
		target.breachUntilTick = source.breachUntilTick;
		target.layer = source.layer;
		target.pendingLevel = source.pendingLevel;
		target.pendingTransaction = source.pendingTransaction;
		target.legacyTimers = source.legacyTimers;
		target.breachSourceSiege = source.breachSourceSiege;
		target.unpoweredSinceTick = source.unpoweredSinceTick;
		target.facing = source.facing;
		target.raidWindows = source.raidWindows == null ? java.util.List.of() : java.util.List.copyOf(source.raidWindows);
	}
	/**
	 * Saves without an audit entry; a SQLException is wrapped like in save.
	 */
	private void saveQuiet(BaseCore core) {
		try { store.save(DOC, core.id.toString(), core.toJson()); }
		catch (SQLException exception) { throw new IllegalStateException("Could not persist Base Core", exception); }
	}

	private void audit(String actor, String action, String subject, String payload) {
		try { store.audit(actor, action, subject, payload); }
		catch (SQLException exception) { throw new IllegalStateException("Could not persist Base Core audit " + action, exception); }
	}
	/**
	 * The snapshot is taken when the event is posted. Listener exceptions are printed and
	 * swallowed, so a failing listener cannot undo a change that is already stored.
	 */
	private void post(BaseCoreEvent.Type type, BaseCore core, UUID actorId, String reason) {
		try { MinecraftForge.EVENT_BUS.post(new BaseCoreEvent(type, core.snapshot(config), actorId, reason)); }
		catch (RuntimeException exception) { System.err.println("[ChampionsCore] Base Core event listener failed: " + exception.getMessage()); }
	}

	/**
	 * Explicit integrity adjustment within 0..current max, recorded on the Core's audit trail.
	 * Returns SUCCESS / NOT_FOUND / INVALID (or RECOVERY_REQUIRED / PERSISTENCE_FAILURE).
	 */
	public ResultCode setIntegrity(UUID actorId, UUID coreId, long integrity) {
		// Works in any core state. Setting the current value returns SUCCESS with no save and no
		// event.
		if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
		if (coreId == null) return ResultCode.INVALID;
		BaseCore core = cores.get(coreId);
		if (core == null) return ResultCode.NOT_FOUND;
		if (integrity < 0 || integrity > core.maxIntegrity) return ResultCode.INVALID;
		if (core.integrity == integrity) return ResultCode.SUCCESS;
		BaseCore expected = copyOf(core);
		core.integrity = integrity;
		try { save(core, actorId, "core.integrity.set"); } catch (RuntimeException exception) {
			copyState(core, expected); return ResultCode.PERSISTENCE_FAILURE; }
		post(BaseCoreEvent.Type.STATE_CHANGED, core, actorId, "core.integrity.set");
		return ResultCode.SUCCESS;
	}

	public ResultCode resetIntegrity(UUID actorId, UUID coreId) {
		// NOT_FOUND is checked here before setIntegrity's recovery-flag check.
		BaseCore core = find(coreId); if (core == null) return ResultCode.NOT_FOUND;
		return setIntegrity(actorId, coreId, core.maxIntegrity);
	}

	public ResultCode adjustIntegrity(UUID actorId, UUID coreId, long delta) {
		BaseCore core = find(coreId); if (core == null) return ResultCode.NOT_FOUND;
		// Example with integrity 80 and max 100: delta 50 gives 100, delta -30 gives 50, and delta
		// -90 gives 0.
		long target = delta >= 0 ? core.integrity + Math.min(delta, core.maxIntegrity - core.integrity)
				: delta <= -core.integrity ? 0 : core.integrity + delta;
		return setIntegrity(actorId, coreId, target);
	}

	/** ChampionsSoul repair bridge: transactional integrity restoration for an ACTIVE Core. */
	public ResultCode repairFromSoul(UUID coreId, long requestedIntegrity) {
		// Example: integrity 70, max 100 and a request of 50 gives 100. No event is posted, and
		// the audit entry has a null actor.
		BaseCore core = cores.get(coreId); if (core == null) return ResultCode.NOT_FOUND;
		if (requestedIntegrity <= 0 || core.state != CoreState.ACTIVE || core.legacyTimers)
			return ResultCode.INVALID_STATE;
		BaseCore before = copyOf(core);
		core.integrity += Math.min(requestedIntegrity, core.maxIntegrity - core.integrity);
		try { save(core, null, "core.soul_repair"); return ResultCode.SUCCESS; }
		catch (RuntimeException exception) { copyState(core, before); return ResultCode.PERSISTENCE_FAILURE; }
	}

	/**
	 * Outcome of stageDamage: the memory publication plus the resulting layer, overload deadline
	 * and whether the hit breached the core.
	 */
	public record DamageStage(Runnable publication, int layer, long overloadUntilTick, boolean breached) {}

	/**
	 * Mutable live record shared by every caller of the service. Only id, clan, dimension and
	 * position are fixed; every other field round-trips through toJson and fromJson.
	 */
	public static final class BaseCore {
		public final UUID id; public final UUID clanId; public final String dimension; public final BlockPos position;
		public int level; public CoreState state; public long integrity; public long maxIntegrity;
		public long nextBillingTick; public long recoveryUntilTick; public long upgradeCompleteTick;
		public long overloadUntilTick;
		/** End of the low-energy grace window. */
		public long energyGraceUntilTick;
		/** Remaining stored energy. */
		public long energy;
		/** Power intent: false = switched off (no consumption, disabled); true = powered (drains energy). */
		public boolean powerIntent;
		/** True while a record without stored energy still owes its one-time energy migration. */
		public boolean energyMigrationPending;
		public long breachUntilTick;
		public int layer; public int pendingLevel; public UUID pendingTransaction;
		/** Raid windows in which this clan's Core may be declared (none means always open). */
		public java.util.List<com.melvora.core.api.model.RaidWindow> raidWindows = java.util.List.of();
		/** True for records migrated from the legacy timer model until an operator confirms them. */
		public boolean legacyTimers;
		/** The siege whose breach put this Core in BREACHED; cleared by any other state or recovery. */
		public UUID breachSourceSiege;
		/**
		 * Tick at which this Core became continuously unpowered; zero while powered. Once the configured
		 * window of server uptime has passed, other clans may declare a siege against it.
		 */
		public long unpoweredSinceTick;
		/** Block front face. Horizontal only; derived from a block state or the placer's direction. */
		public net.minecraft.core.Direction facing = net.minecraft.core.Direction.NORTH;

		/**
		 * Fields not set here start at zero, false or null, with empty raid windows and NORTH
		 * facing.
		 */
		public BaseCore(UUID id, UUID clanId, String dimension, BlockPos position, int level, long integrity, long maxIntegrity, CoreState state, long nextBillingTick) {
			this.id = id; this.clanId = clanId; this.dimension = dimension; this.position = position; this.level = level;
			this.integrity = integrity; this.maxIntegrity = maxIntegrity; this.state = state; this.nextBillingTick = nextBillingTick;
		}

		/**
		 * Uses the current level's radius; a pending upgrade's larger radius is counted only by
		 * overlaps.
		 */
		public boolean contains(double x, double y, double z, CoreConfiguration config) {
			CoreLevelDefinition definition = config.level(level);
			return definition != null && position.m_203198_(x, y, z) <= definition.radius() * (double) definition.radius();
		}

		/**
		 * A level without a definition reports zero layers and zero radius.
		 */
		public BaseCoreSnapshot snapshot(CoreConfiguration config) {
			CoreLevelDefinition definition = config.level(level);
			return new BaseCoreSnapshot(id, clanId, dimension, position, level, state, integrity, maxIntegrity,
					definition == null ? 0 : definition.layers(), layer, definition == null ? 0 : definition.radius(), nextBillingTick);
		}

		/**
		 * Optional fields (unpowered stamp, transaction, breach source) are written only when set,
		 * and fromJson reads their absence back as zero or null.
		 */
		public JsonObject toJson() {
			JsonObject object = new JsonObject();
			object.addProperty("timerVersion", legacyTimers ? 0 : 1);
			if (legacyTimers) object.addProperty("legacyPending", true);
			object.addProperty("id", id.toString()); object.addProperty("clan", clanId.toString());
			object.addProperty("dimension", dimension); object.addProperty("x", position.m_123341_());
			object.addProperty("y", position.m_123342_()); object.addProperty("z", position.m_123343_());
			object.addProperty("level", level); object.addProperty("state", state.name());
			object.addProperty("integrity", integrity); object.addProperty("maxIntegrity", maxIntegrity); object.addProperty("layer", layer); object.addProperty("facing", facing.m_122433_());
			object.addProperty("overloadUntil", overloadUntilTick);
			object.addProperty("nextBilling", nextBillingTick); object.addProperty("recoveryUntil", recoveryUntilTick);
			object.addProperty("energyGraceUntil", energyGraceUntilTick);
			object.addProperty("breachUntil", breachUntilTick);
			object.addProperty("upgradeComplete", upgradeCompleteTick); object.addProperty("pendingLevel", pendingLevel);
			object.addProperty("energy", energy); object.addProperty("powerIntent", powerIntent);
			var windows = new com.google.gson.JsonArray();
			raidWindows.forEach(window -> {
				var entry = new JsonObject();
				entry.addProperty("day", window.dayOfWeek());
				entry.addProperty("start", window.startMinute());
				entry.addProperty("end", window.endMinute());
				windows.add(entry);
			});
			object.add("raidWindows", windows);
			if (unpoweredSinceTick > 0) object.addProperty("unpoweredSince", unpoweredSinceTick);
			if (pendingTransaction != null) object.addProperty("transaction", pendingTransaction.toString());
			if (breachSourceSiege != null) object.addProperty("breachSourceSiege", breachSourceSiege.toString());
			return object;
		}

		/**
		 * Any RuntimeException, such as a missing field, a malformed UUID or an unknown state
		 * name, returns null, which load treats as an invalid record. maxIntegrity comes from the
		 * current level definition, not from the stored value, and integrity is clamped to it.
		 */
		public static BaseCore fromJson(com.google.gson.JsonElement element, CoreConfiguration config) {
			try {
				JsonObject object = element.getAsJsonObject(); int level = object.get("level").getAsInt();
				CoreLevelDefinition definition = config.level(level); if (definition == null) return null;
				var core = new BaseCore(UUID.fromString(object.get("id").getAsString()),
						UUID.fromString(object.get("clan").getAsString()), object.get("dimension").getAsString(),
						new BlockPos(object.get("x").getAsInt(), object.get("y").getAsInt(), object.get("z").getAsInt()),
						level, Math.max(0, object.get("integrity").getAsLong()), definition.integrity(),
						CoreState.valueOf(object.get("state").getAsString()), Math.max(0, object.get("nextBilling").getAsLong()));
				core.legacyTimers = !object.has("timerVersion") || object.get("timerVersion").getAsInt() < 1 || object.has("legacyPending") && object.get("legacyPending").getAsBoolean();
				// A record without an energy field is marked for migration and starts at full
				// capacity.
				core.energyMigrationPending = !object.has("energy");
				core.energy = Math.max(0L, Math.min(config.energyCapacity(level), object.has("energy")
						? object.get("energy").getAsLong() : config.energyCapacity(level)));
				// Records without an explicit power intent count as powered unless they were disabled.
				core.powerIntent = object.has("powerIntent") ? object.get("powerIntent").getAsBoolean() : core.state != CoreState.DISABLED;
				// Example: a stored layer 7 on a 3-layer level becomes 2; a missing layer becomes
				// 0.
				core.layer = Math.max(0, Math.min(definition.layers() - 1, object.has("layer") ? object.get("layer").getAsInt() : 0));
				core.integrity = Math.min(core.integrity, core.maxIntegrity);
				if (object.has("facing")) {
					net.minecraft.core.Direction facing = net.minecraft.core.Direction.m_122402_(object.get("facing").getAsString());
					if (facing != null && facing.m_122434_().m_122479_()) core.facing = facing;
				}
				core.overloadUntilTick = object.has("overloadUntil") ? Math.max(0, object.get("overloadUntil").getAsLong()) : 0L;
				core.recoveryUntilTick = object.has("recoveryUntil") ? Math.max(0, object.get("recoveryUntil").getAsLong()) : 0L;
				core.energyGraceUntilTick = object.has("energyGraceUntil") ? Math.max(0, object.get("energyGraceUntil").getAsLong()) : 0L;
				core.breachUntilTick = object.has("breachUntil") ? Math.max(0, object.get("breachUntil").getAsLong()) : 0L;
				core.upgradeCompleteTick = object.has("upgradeComplete") ? Math.max(0, object.get("upgradeComplete").getAsLong()) : 0L;
				core.pendingLevel = object.has("pendingLevel") ? Math.max(0, object.get("pendingLevel").getAsInt()) : 0;
				if (object.has("raidWindows")) {
					var windows = new java.util.ArrayList<com.melvora.core.api.model.RaidWindow>();
					for (var value : object.getAsJsonArray("raidWindows")) {
						var entry = value.getAsJsonObject();
						windows.add(new com.melvora.core.api.model.RaidWindow(entry.get("day").getAsInt(),
								entry.get("start").getAsInt(), entry.get("end").getAsInt()));
					}
					core.raidWindows = java.util.List.copyOf(windows);
				}
				if (object.has("transaction")) core.pendingTransaction = UUID.fromString(object.get("transaction").getAsString());
				if (object.has("breachSourceSiege")) core.breachSourceSiege = UUID.fromString(object.get("breachSourceSiege").getAsString());
				core.unpoweredSinceTick = object.has("unpoweredSince") ? Math.max(0, object.get("unpoweredSince").getAsLong()) : 0L;
				return core;
			} catch (RuntimeException exception) { return null; }
		}
	}

	/** Resolves a stored dimension id to a level key, defaulting to the overworld when it cannot be parsed. */
	private static final class ResourceKeyHelper {
		static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> levelKey(String dimension) {
			var location = net.minecraft.resources.ResourceLocation.m_135820_(dimension);
			return location == null ? net.minecraft.world.level.Level.f_46428_
					: net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, location);
		}
	}
}
