/*
 * Turns player deaths into corpses that hold the dropped gear and experience, and into ghost
 * states that end in resurrection. A death moves through onDeath, which records a pending
 * snapshot, then onExperience and onDrops, which need that snapshot and build the corpse and a
 * pending ghost record, then onRespawn, which makes the ghost active. tick() drives expiry, loot
 * notices, ghost presence packets and a check that no other system kept the inventory. Corpse and
 * ghost records live in in-memory maps mirrored to SQLite documents by the save and remove
 * helpers. All viewers of one corpse share one menu container, kept in step with the corpse
 * entries through a slot map.
 */
package com.melvora.core.server.death;

import com.melvora.core.api.ChampionsWaypointApi;
import com.melvora.core.api.death.DeathPolicy;
import com.melvora.core.api.event.ChampionsDeathEvent;
import com.melvora.core.api.waypoint.Waypoint;
import com.melvora.core.api.waypoint.WaypointOptions;
import com.melvora.core.api.waypoint.WaypointPresentation;
import com.melvora.core.common.entity.CorpseEntity;
import com.melvora.core.common.menu.CorpseMenu;
import com.melvora.core.network.DeathPackets;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.dragon.DragonCycleService;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonObject;
import com.mojang.authlib.properties.Property;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.ResourceLocationException;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.network.NetworkHooks;

/**
 * Player death handling: corpses, ghosts and resurrection. Corpses and ghosts
 * are stored in SQLite and survive restarts.
 */
public final class DeathService {

    /**
     * Document kinds under which SqliteStore keeps corpse and ghost JSON; load() reads both back,
     * and the save and remove helpers write or delete by corpse id or player id.
     */
    private static final String CORPSE_DOC = "death_corpse";
    private static final String GHOST_DOC = "death_ghost";
    /**
     * Fixed key of the ghost speed modifier. applyGhost adds it only while it is absent and
     * clearGhost removes it by this key, so repeated applyGhost calls do not stack the bonus.
     */
    private static final UUID SPEED_ID = UUID.fromString("5f0e6f1c-9a54-4f0a-bb2f-6c1a7d3e9b41");
    /** Persistent-data key holding the flight permission the player had before becoming a ghost. */
    private static final String GHOST_FLIGHT_TAG = "ChampionsGhostFlight";

    private final ChampionsCoreServer core;
    private final SqliteStore store;
    /**
     * Shared settings instance read at each decision, so every check uses whatever
     * DeathSettings.INSTANCE holds at the moment of the call.
     */
    private final DeathSettings settings = DeathSettings.INSTANCE;

    /**
     * Corpses by corpse id. Insertion order is kept, but owned() still sorts by createdAt before
     * any oldest-first or newest-first choice.
     */
    private final Map<UUID, CorpseRecord> corpses = new LinkedHashMap<>();
    /**
     * Ghost records by player id. A record with pending set means the player died but has not
     * respawned yet; isGhost counts only records that are not pending.
     */
    private final Map<UUID, GhostRecord> ghosts = new HashMap<>();
    /**
     * Corpse id to the id of its spawned CorpseEntity. ensureEntity fills it and removeCorpse
     * clears it and discards the entity.
     */
    private final Map<UUID, UUID> corpseEntities = new HashMap<>();
    /**
     * Death in progress per player, from onDeath until tick() drops it once more than 100 ticks
     * have passed. onExperience, onDrops and verifyDeaths look it up here.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();

    /**
     * Millisecond timestamps of each player's recent deaths. releaseDelay prunes entries older
     * than the window and uses the rest to lengthen the release delay.
     */
    private final Map<UUID, Deque<Long>> recentDeaths = new HashMap<>();
    /**
     * Running resurrection hold per player. It is removed on cancel, completion, logout and
     * removeGhost, so a hold cannot survive the ghost state.
     */
    private final Map<UUID, Attempt> attempts = new HashMap<>();
    /**
     * Millisecond end time of post-revival protection per player; entries whose time has passed
     * are purged every 20 ticks.
     */
    private final Map<UUID, Long> protection = new HashMap<>();
    private final Map<UUID, Long> penaltyUntil = new HashMap<>();
    /**
     * Last solid, non-lava position sampled once a second by playerTick; safePosition falls back
     * to it when the death spot has no usable ground.
     */
    private final Map<UUID, SafeSpot> safeSpots = new HashMap<>();
    /**
     * Last ghost list sent to each viewer. broadcastPresence sends only when a viewer's list
     * changed, and login or logout removes the entry so the next broadcast resends it.
     */
    private final Map<UUID, List<UUID>> sentPresence = new HashMap<>();
    /**
     * One shared 54-slot menu container per corpse, the ids of players viewing it, and per corpse
     * a map from container slot to the index of the corpse entry shown there, or -1.
     */
    private final Map<UUID, SimpleContainer> containers = new HashMap<>();
    private final Map<UUID, Set<UUID>> viewers = new HashMap<>();
    private final Map<UUID, int[]> slotMaps = new HashMap<>();
    /**
     * True while fillContainer writes into a container, so that the change listener syncContainer
     * ignores those writes instead of copying them back into the corpse.
     */
    private boolean syncing;
    private final Set<UUID> spawnFailures = new HashSet<>();
    /**
     * Service tick counter, advanced in tick(). It times one-death-per-tick, resurrection holds
     * and periodic work. It is not persisted, so it starts from zero on each start.
     */
    private long ticks;

    public DeathService(ChampionsCoreServer core, SqliteStore store) {
        this.core = core;
        this.store = store;
    }

    public static DeathService current() {
        // Returns null when the core server is not running, so static entry points such as input()
        // must check the result.
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        return core == null ? null : core.death();
    }

    // --- lifecycle -----------------------------------------------------------

    public void load() throws SQLException {
        // Each stored document is parsed on its own; a payload that fails to parse is logged and
        // skipped, so one broken row does not stop the rest from loading.
        for (SqliteStore.Document document : store.load(CORPSE_DOC)) {
            try {
                CorpseRecord corpse = CorpseRecord.fromJson(document.id(), document.payload().getAsJsonObject());
                corpses.put(corpse.id, corpse);
            } catch (Exception invalid) {
                System.err.println("[ChampionsCore][DEATH] corpse " + document.id() + " ignored: " + invalid.getMessage());
            }
        }
        for (SqliteStore.Document document : store.load(GHOST_DOC)) {
            try {
                GhostRecord ghost = GhostRecord.fromJson(document.id(), document.payload().getAsJsonObject());
                ghosts.put(ghost.player, ghost);
            } catch (Exception invalid) {
                System.err.println("[ChampionsCore][DEATH] ghost " + document.id() + " ignored: " + invalid.getMessage());
            }
        }
        // The handler is registered after both maps are filled, so valid() answers from loaded
        // data. Corpse entities ask valid() whether their record still exists, and clicks on them
        // are routed to access().
        CorpseEntity.handler(new CorpseEntity.Handler() {
            @Override
            public boolean valid(UUID corpse) {
                return corpses.containsKey(corpse);
            }

            @Override
            public void interact(ServerPlayer player, UUID corpse, boolean secondary) {
                access(player, corpse, secondary);
            }
        });
    }

    public void shutdown() {
        // Detaches the entity handler so corpse entities stop calling into a service that is
        // shutting down.
        CorpseEntity.handler(null);
    }

    // --- death ---------------------------------------------------------------

    /** First, while the inventory still holds everything. */
    public void onDeath(ServerPlayer player, DamageSource source) {
        // Players rejected by these checks get no pending entry, so onExperience, onDrops and
        // verifyDeaths do nothing for them and vanilla handling stands.
        if (isGhost(player.m_20148_()) || player.m_5833_() || player.m_7500_()) {
            return;
        }
        if (!settings.activeFor(player)) {
            return;
        }
        Pending already = pending.get(player.m_20148_());
        // A second death in the same tick returns early so the first snapshot is not overwritten;
        // a death in a later tick replaces the entry.
        if (already != null && already.death.tick() == ticks) {
            return; // one death per tick
        }
        // With respectKeepInventory set and the checked game rule on, no corpse is made and the
        // death stays entirely vanilla.
        if (settings.respectKeepInventory && player.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) {
            return;
        }
        if (settings.skipInstances) {
            String instance = DmzBridge.instanceOf(player);
            if (instance != null && !instance.isEmpty()) {
                return; // players inside an instance are skipped
            }
        }
        Inventory inventory = player.m_150109_();
        List<Snapshot> snapshot = new ArrayList<>();
        // Each non-empty slot is recorded with its index, so that onDrops can later give each
        // dropped stack back the slot it came from.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_41619_()) {
                snapshot.add(new Snapshot(slot, stack.m_41777_()));
            }
        }
        // The pending entry keeps the killer name, death position, dimension id string, current
        // tick and appearance tag; onDrops reads all of them.
        pending.put(player.m_20148_(), new Pending(new PendingDeath(snapshot, killerName(player, source),
                player.m_20182_(), player.m_9236_().m_46472_().m_135782_().toString(), ticks,
                DmzBridge.appearance(player))));
    }

    /** Moves the dropped experience into the corpse. */
    public void onExperience(ServerPlayer player, LivingExperienceDropEvent event) {
        // Experience only moves for a known death with keepExperience on and a positive drop.
        Pending death = pending.get(player.m_20148_());
        if (death == null || !settings.keepExperience || event.getDroppedExperience() <= 0) {
            return;
        }
        int amount = event.getDroppedExperience();
        // Zeroing the event amount keeps vanilla from spawning orbs. The amount goes onto the
        // corpse if it exists, else it is parked on the pending entry and copied into the corpse
        // when onDrops builds it; for example, 30 parked points become corpse.experience 30.
        event.setDroppedExperience(0);
        if (death.corpse != null) {
            death.corpse.experience += amount;
            saveCorpse(death.corpse);
        } else {
            death.experience += amount;
        }
    }

    /** The corpse forms now, in the same event pass — no waiting for any tick. */
    public void onDrops(ServerPlayer player, LivingDropsEvent event) {
        Pending death = pending.get(player.m_20148_());
        // No pending death or a corpse already built for it: a repeated drop event for the same
        // death returns here without making a second corpse.
        if (death == null || death.corpse != null) {
            return;
        }
        // Sphere-like items are not put in the corpse; they keep dropping
        // normally.
        List<ItemStack> drops = new ArrayList<>();
        boolean spheres = false;
        // Empty stacks are skipped, sphere-like stacks only set the flag, and every other stack
        // goes into the corpse.
        for (ItemEntity entity : event.getDrops()) {
            if (entity.m_32055_().m_41619_()) {
                continue;
            }
            if (DragonCycleService.sphereLike(entity.m_32055_())) {
                spheres = true;
                continue;
            }
            drops.add(entity.m_32055_().m_41777_());
        }
        ServerLevel level = player.m_284548_();
        Vec3 spot = safePosition(player, death.death);
        // Two deaths a moment apart in the same gap would resolve to the same
        // ground; the second body is offset a step behind the first so both
        // stay findable and individually selectable.
        String dimensionId = level.m_46472_().m_135782_().toString();
        // Example: another corpse in the same dimension, made 1 s ago at x 10.2, y 64, z 5.1, and
        // a new spot at x 10.5, y 64, z 5.3 differ by 0.3, 0 and 0.2, inside the 0.7, 1.0 and 0.7
        // limits. With yaw 0 the new spot moves 0.9 toward negative x and goes through
        // safePosition again. Only the first match shifts it, because of the break.
        long justNow = System.currentTimeMillis();
        for (CorpseRecord other : corpses.values()) {
            if (other.dimension.equals(dimensionId) && justNow - other.createdAt <= 3000L
                    && Math.abs(other.x - spot.f_82479_) < 0.7 && Math.abs(other.z - spot.f_82481_) < 0.7
                    && Math.abs(other.y - spot.f_82480_) < 1.0) {
                double yaw = Math.toRadians(player.m_146908_());
                spot = safePosition(player, new PendingDeath(death.death.snapshot(), death.death.killer(),
                        spot.m_82520_(-Math.cos(yaw) * 0.9, 0.0, -Math.sin(yaw) * 0.9),
                        death.death.dimension(), death.death.tick(), death.death.appearance()));
                break;
            }
        }
        // Sum of the stack counts of the kept drops; it feeds the create event and the death
        // screen packet.
        int itemCount = 0;
        for (ItemStack stack : drops) {
            itemCount += stack.m_41613_();
        }
        ChampionsDeathEvent.CorpseCreate hook = new ChampionsDeathEvent.CorpseCreate(player,
                level.m_46472_().m_135782_().toString(), BlockPos.m_274446_(spot), itemCount, death.death.killer());
        // Cancelled by a listener: the pending entry is removed, so later passes and verifyDeaths
        // ignore this death.
        if (MinecraftForge.EVENT_BUS.post(hook)) {
            // A listener cancelled the corpse: the drops stay as they are, and experience already
            // parked on the pending death is released as orbs.
            if (death.experience > 0) {
                ExperienceOrb.m_147082_(level, player.m_20182_(), death.experience);
            }
            pending.remove(player.m_20148_());
            return;
        }
        // The gear leaves the ground: cancelling the drop pipeline removes the
        // items without scattering them.
        if (spheres) {
            // Leave exactly the sphere-like items for Forge to scatter.
            event.getDrops().removeIf(entry -> !DragonCycleService.sphereLike(entry.m_32055_()));
        } else {
            event.setCanceled(true);
        }

        // Oldest corpses are expired with forced set, which skips the expire event and chunk
        // loading, until a slot is free. With a cap of 3 and three owned corpses, one is expired
        // and the new corpse becomes the third.
        List<CorpseRecord> owned = owned(player.m_20148_());
        while (owned.size() >= settings.maxCorpsesPerPlayer) {
            expire(owned.remove(0), true);
        }

        long now = System.currentTimeMillis();
        // Long.MAX_VALUE marks a corpse that does not expire; every reader turns it into -1 in
        // packets and JSON instead of a time.
        long expires = settings.expiry == DeathPolicy.Expiry.KEEP ? Long.MAX_VALUE
                : now + settings.corpseLifetimeSeconds * 1000L;
        // The first textures property of the player's profile, if any, supplies the skin value and
        // signature; without one both are stored as empty strings.
        Property skin = player.m_36316_().getProperties().get("textures").stream().findFirst().orElse(null);
        CorpseRecord corpse = new CorpseRecord(UUID.randomUUID(), player.m_20148_(), player.m_36316_().getName(),
                skin == null ? "" : skin.getValue(), skin == null ? "" : skin.getSignature(),
                level.m_46472_().m_135782_().toString(), spot.f_82479_, spot.f_82480_, spot.f_82481_,
                player.m_146908_(), now, expires, now + settings.ownerExclusiveSeconds * 1000L, death.death.killer());
        // Each drop takes the inventory slot of a matching snapshot entry, or
        // -1 when none matches.
        List<Snapshot> asLoose = new ArrayList<>(death.death.snapshot());
        // Each snapshot entry can match one drop, because it is removed once used. Two equal
        // stacks from slots 3 and 7 get 3 and then 7; a drop that matches nothing gets -1 and is
        // later placed in any free slot.
        for (ItemStack stack : drops) {
            int matched = -1;
            Iterator<Snapshot> it = asLoose.iterator();
            while (it.hasNext()) {
                Snapshot candidate = it.next();
                if (ItemStack.m_41728_(candidate.stack(), stack)) {
                    matched = candidate.slot();
                    it.remove();
                    break;
                }
            }
            corpse.add(matched, stack);
        }
        corpse.experience = death.experience;
        corpse.appearance = death.death.appearance();
        // Setting corpse on the pending entry makes a later onExperience add to the corpse
        // directly and lets verifyDeaths check this death once.
        death.corpse = corpse;
        corpses.put(corpse.id, corpse);
        saveCorpse(corpse);
        ensureEntity(corpse);

        // The ghost record starts pending and is saved at once, so a restart before respawn still
        // finds it; onRespawn or onLogin decide what happens next.
        GhostRecord ghost = ghosts.computeIfAbsent(player.m_20148_(), GhostRecord::new);
        ghost.pending = true;
        ghost.diedAt = now;
        ghost.corpse = corpse.id;
        ghost.since = 0;
        saveGhost(ghost);

        // The delay is computed before this death is appended, so the current death does not count
        // toward its own delay.
        int delay = releaseDelay(player.m_20148_(), now);
        recentDeaths.computeIfAbsent(player.m_20148_(), ignored -> new ArrayDeque<>()).addLast(now);
        BlockPos pos = corpse.blockPos();
        // Remaining lifetime is sent in milliseconds, or -1 for a corpse that does not expire,
        // together with the release delay and the item count.
        NetworkHandler.sendTo(player, new DeathPackets.DeathInfoS2C(corpse.killer, true, corpse.dimension,
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), expires == Long.MAX_VALUE ? -1 : expires - now,
                delay, itemCount, settings.respawn.ordinal()));
        sendState(player);
    }

    /** After respawning, a pending death turns into an active ghost. */
    public void onRespawn(ServerPlayer player) {
        // Without a pending ghost, respawn only refreshes the panel and waypoints.
        GhostRecord ghost = ghosts.get(player.m_20148_());
        if (ghost == null || !ghost.pending) {
            sendState(player);
            showWaypoints(player);
            return;
        }
        // The corpse vanished while the death screen was up: the ghost record is dropped and the
        // player comes back alive without a ghost phase.
        if (ghost.corpse == null || !corpses.containsKey(ghost.corpse)) {
            removeGhost(player.m_20148_());
            sendState(player);
            return;
        }
        long now = System.currentTimeMillis();
        ghost.pending = false;
        // since marks when the ghost became active, and spirit resurrection opens
        // spiritDelaySeconds later; for example, a delay of 30 puts spiritReadyAt 30 000 ms after
        // now.
        ghost.since = now;
        ghost.spiritReadyAt = now + settings.spiritDelaySeconds * 1000L;
        saveGhost(ghost);
        applyGhost(player);
        MinecraftForge.EVENT_BUS.post(new ChampionsDeathEvent.GhostStart(player, ghost.corpse));
        sendState(player);
        showWaypoints(player);
        broadcastPresence(true);
    }

    public void onLogin(ServerPlayer player) {
        GhostRecord ghost = ghosts.get(player.m_20148_());
        // A ghost whose corpses are all gone must not stay a ghost forever:
        // it is revived at its respawn point.
        if (ghost != null && !ghost.pending
                && (ghost.corpse == null || !corpses.containsKey(ghost.corpse))
                && owned(player.m_20148_()).isEmpty()) {
            // An active ghost with no corpse left goes through the expired revival and is moved to
            // its respawn point.
            reviveInPlace(player, "EXPIRED", false, true);
        }
        // A pending ghost whose corpse is gone is dropped so the death screen shows nothing.
        if (ghost != null && ghost.pending && (ghost.corpse == null || !corpses.containsKey(ghost.corpse))) {
            removeGhost(player.m_20148_());
        }
        // Checked after the cleanups above, so a record just removed or revived does not get ghost
        // effects back.
        if (isGhost(player.m_20148_())) {
            applyGhost(player);
        }
        // Reconnected while still on the death screen: the death info is resent with a release
        // delay of 0.
        if (ghost != null && ghost.pending && ghost.corpse != null && corpses.containsKey(ghost.corpse)) {
            // Reconnected before touching respawn: re-show the screen facts.
            CorpseRecord corpse = corpses.get(ghost.corpse);
            long now = System.currentTimeMillis();
            BlockPos pos = corpse.blockPos();
            NetworkHandler.sendTo(player, new DeathPackets.DeathInfoS2C(corpse.killer, true, corpse.dimension,
                    pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                    corpse.expiresAt == Long.MAX_VALUE ? -1 : corpse.expiresAt - now, 0,
                    corpse.itemCount(), settings.respawn.ordinal()));
        }
        sendState(player);
        showWaypoints(player);
        // Dropping the cached list makes the broadcast below send this player's ghost list even if
        // it matches what was last sent.
        sentPresence.remove(player.m_20148_());
        broadcastPresence(true);
        // Messages queued by notifyOwner while the player was offline are shown once and removed.
        List<Component> notices = offlineNotices.remove(player.m_20148_());
        if (notices != null) {
            notices.forEach(message -> player.m_5661_(message, false));
        }
    }

    public void onLogout(ServerPlayer player) {
        // Any running hold ends with the session, and the player leaves every corpse's viewer set.
        attempts.remove(player.m_20148_());
        sentPresence.remove(player.m_20148_());
        for (Set<UUID> open : viewers.values()) {
            open.remove(player.m_20148_());
        }
    }

    public void onDimensionChange(ServerPlayer player) {
        showWaypoints(player);
        sendState(player);
    }

    // --- the ghost's body ----------------------------------------------------

    public boolean isGhost(UUID player) {
        // A pending record does not count, so a player on the death screen is not yet treated as a
        // ghost.
        GhostRecord ghost = ghosts.get(player);
        return ghost != null && !ghost.pending;
    }

    public boolean protectedPlayer(UUID player) {
        Long until = protection.get(player);
        // Protection holds while its stored end time is strictly later than now; a missing entry
        // means no protection.
        return until != null && until > System.currentTimeMillis();
    }

    public void breakProtection(UUID player) {
        protection.remove(player);
    }

    private void applyGhost(ServerPlayer player) {
        // The ghost body: invisible, faster through the speed modifier, and able to fly.
        // ghostSpeedPercent 25 becomes 0.25 with MULTIPLY_TOTAL, so total speed is multiplied by
        // 1.25. The modifier is added only while it is absent and the percent is positive.
        player.m_6842_(true);
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null && speed.m_22111_(SPEED_ID) == null && settings.ghostSpeedPercent > 0) {
            speed.m_22118_(new AttributeModifier(SPEED_ID, "Champions ghost",
                    settings.ghostSpeedPercent / 100.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        grantGhostFlight(player);
    }

    private void clearGhost(ServerPlayer player) {
        // Invisibility is reset to whether the player has the f_19609_ effect, so that effect's
        // state is kept rather than cleared outright.
        player.m_6842_(player.m_21023_(MobEffects.f_19609_));
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null && speed.m_22111_(SPEED_ID) != null) {
            speed.m_22120_(SPEED_ID);
        }
        revokeGhostFlight(player);
    }

    /** Lets the ghost fly, remembering whether the player could fly before. */
    private static void grantGhostFlight(ServerPlayer player) {
        // The tag keeps the flag as it was before the first grant. Later calls find the tag and do
        // not overwrite it with the granted true. Being in persistent data, it survives a relog.
        CompoundTag data = player.getPersistentData();
        Abilities abilities = player.m_150110_();
        if (!data.m_128441_(GHOST_FLIGHT_TAG)) {
            data.m_128379_(GHOST_FLIGHT_TAG, abilities.f_35936_);
        }
        // The abilities update runs only when the flag actually changes.
        if (!abilities.f_35936_) {
            abilities.f_35936_ = true;
            player.m_6885_();
        }
    }

    /** Takes away flight granted by the ghost state; flight the player already had stays. */
    private static void revokeGhostFlight(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // No tag means this code granted nothing, so nothing is revoked. The tag is removed before
        // the checks, so each grant is undone at most once.
        if (!data.m_128441_(GHOST_FLIGHT_TAG)) {
            return;
        }
        boolean hadFlight = data.m_128471_(GHOST_FLIGHT_TAG);
        data.m_128473_(GHOST_FLIGHT_TAG);
        // Players who could fly before, and players for whom either of the two checks holds, keep
        // their flight.
        if (hadFlight || player.m_7500_() || player.m_5833_()) {
            return;
        }
        Abilities abilities = player.m_150110_();
        // Whether the player is in the air is read before the flags are cleared, and fall distance
        // is reset so the ghost's earlier height is not counted as a fall.
        boolean airborne = abilities.f_35935_ || !player.m_20096_();
        abilities.f_35936_ = false;
        abilities.f_35935_ = false;
        player.m_6885_();
        player.f_19789_ = 0.0f;
        if (airborne) {
            // Slow falling so losing flight mid-air is not a fatal fall.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 200, 0, false, false, true));
        }
    }

    public void playerTick(ServerPlayer player) {
        UUID id = player.m_20148_();
        // Once per second: remember the last solid ground outside lava of this
        // player, for when the world beneath their death turns out to be air
        // or lava.
        if (ticks % 20L == 0L && player.m_20096_() && !player.m_20077_()
                && !player.m_5833_() && !isGhost(id) && player.m_6084_()) {
            safeSpots.put(id, new SafeSpot(player.m_9236_().m_46472_().m_135782_().toString(), player.m_20182_()));
        }
        // For the living, flight left over from a ghost state is revoked once a second as a
        // backstop to clearGhost.
        if (!isGhost(id)) {
            if (ticks % 20L == 0L) {
                // Backstop: flight left over from a ghost state is taken away.
                revokeGhostFlight(player);
            }
            return;
        }
        // A ghost flies, stays invisible and is spared exhaustion, fire,
        // drowning and falls.
        if (!player.m_150110_().f_35936_) {
            grantGhostFlight(player);
        }
        if (!player.m_20145_()) {
            player.m_6842_(true);
        }
        player.m_36324_().m_150378_(0.0F);
        player.m_20095_();
        player.m_20301_(player.m_6062_());
        player.f_19789_ = 0;
        if (ticks % 40L == 0L) {
            applyGhost(player); // cheap idempotence against other systems
        }
        // Below the floor a ghost is sent to its respawn point; floorless
        // levels only stop at y = -30000.
        double floor = DmzBridge.floorless(player.m_9236_()) ? -30000.0 : player.m_9236_().m_141937_() - 16;
        if (player.m_20186_() < floor) {
            sendToRespawn(player);
        }
        Attempt attempt = attempts.get(id);
        if (attempt == null) {
            return;
        }
        // A hold is checked every tick and cancelled as soon as it becomes invalid. It completes
        // when the elapsed ticks reach resurrectHoldTicks; a hold of 60 started at tick 1000
        // completes at tick 1060.
        if (!attemptValid(player, attempt)) {
            cancel(player);
            return;
        }
        if (ticks - attempt.start() >= settings.resurrectHoldTicks) {
            complete(player, attempt);
        }
    }

    // --- resurrection --------------------------------------------------------

    public static void input(ServerPlayer player, int action) {
        // Static entry for network input; nothing happens while no service is running.
        DeathService service = current();
        if (service != null) {
            service.handleInput(player, action);
        }
    }

    /** Actions: 0 corpse resurrection, 1 spirit resurrection, 2 cancel, 3 recover items nearby. */
    private void handleInput(ServerPlayer player, int action) {
        if (action == 2) {
            cancel(player);
            return;
        }
        if (action == 3) {
            // No ghost rule here: a living player near their own corpse takes
            // the items back.
            recoverNearby(player);
            return;
        }
        // Resurrection needs an active ghost with no hold running, so repeated presses do not
        // restart the timer.
        if (!isGhost(player.m_20148_()) || attempts.containsKey(player.m_20148_())) {
            return;
        }
        Attempt attempt;
        if (action == 0) {
            // Corpse mode needs one of the player's own corpses within resurrectRadius in the same
            // dimension.
            CorpseRecord corpse = nearestOwnCorpse(player);
            if (corpse == null) {
                deny(player, "championscore.death.resurrect.too_far");
                return;
            }
            attempt = new Attempt(0, corpse.id, ticks);
        } else if (action == 1) {
            // Spirit mode is refused under CORPSE_ONLY and until spiritReadyAt has passed.
            if (settings.respawn == DeathPolicy.Respawn.CORPSE_ONLY) {
                deny(player, "championscore.death.resurrect.corpse_only");
                return;
            }
            GhostRecord ghost = ghosts.get(player.m_20148_());
            if (ghost == null || System.currentTimeMillis() < ghost.spiritReadyAt) {
                deny(player, "championscore.death.resurrect.not_ready");
                return;
            }
            attempt = new Attempt(1, null, ticks);
        } else {
            return;
        }
        attempts.put(player.m_20148_(), attempt);
        // Progress states: 0 started, 1 denied, 2 done.
        NetworkHandler.sendTo(player, new DeathPackets.ResurrectS2C(0,
                settings.resurrectHoldTicks, attempt.mode()));
        // A hold of zero or less completes in the same call instead of waiting for playerTick.
        if (settings.resurrectHoldTicks <= 0) {
            complete(player, attempt);
        }
    }

    private void deny(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
        NetworkHandler.sendTo(player, new DeathPackets.ResurrectS2C(1, 0, 0));
    }

    private void cancel(ServerPlayer player) {
        // Sends the denied state only when a hold was actually removed, so repeated cancels send
        // nothing more.
        if (attempts.remove(player.m_20148_()) != null) {
            NetworkHandler.sendTo(player, new DeathPackets.ResurrectS2C(1, 0, 0));
        }
    }

    private boolean attemptValid(ServerPlayer player, Attempt attempt) {
        // Spirit holds only need the ghost state. Corpse holds allow 1.5 blocks beyond the start
        // radius: with radius 4 a hold begins within 4 blocks and is cancelled only beyond 5.5.
        if (attempt.mode() != 0) {
            return true;
        }
        CorpseRecord corpse = corpses.get(attempt.corpse());
        return corpse != null && inRange(player, corpse, settings.resurrectRadius + 1.5);
    }

    private void complete(ServerPlayer player, Attempt attempt) {
        // The attempt is removed first so playerTick does not complete it a second time.
        attempts.remove(player.m_20148_());
        if (attempt.mode() == 0) {
            CorpseRecord corpse = corpses.get(attempt.corpse());
            if (corpse == null) {
                cancel(player);
                return;
            }
            reviveAtCorpse(player, corpse);
        } else {
            // Spirit revival carries the penalty only under the PENALTY respawn policy.
            reviveInPlace(player, "SPIRIT", settings.respawn == DeathPolicy.Respawn.PENALTY, false);
        }
    }

    private void reviveAtCorpse(ServerPlayer player, CorpseRecord corpse) {
        // The ghost state is cleared before the move, and viewers are closed before restore so no
        // open menu edits the entries while they are being returned.
        removeGhost(player.m_20148_());
        clearGhost(player);
        ServerLevel level = core.server().m_129880_(corpse.levelKey());
        if (level != null) {
            player.m_8999_(level, corpse.x, corpse.y, corpse.z, player.m_146908_(), player.m_146909_());
        }
        closeViewers(corpse.id); // the body is about to disappear from under the lid
        // When not everything fits, the rest stays in the corpse and the player is told with the
        // partial message.
        boolean everything = restore(player, corpse);
        finishRevive(player);
        if (!everything) {
            player.m_5661_(Component.m_237115_("championscore.death.corpse.partial"), false);
        }
        MinecraftForge.EVENT_BUS.post(new ChampionsDeathEvent.GhostRevive(player, "CORPSE", false));
        NetworkHandler.sendTo(player, new DeathPackets.ResurrectS2C(2, 0, 0));
        sendState(player);
        broadcastPresence(true);
    }

    public void reviveInPlace(ServerPlayer player, String mode, boolean penalty, boolean toRespawn) {
        // Order: ghost record and body cleared, optional move to the respawn point, then health,
        // energy and protection. A penalty end time is stored only when DmzBridge.penalty reports
        // it applied. The packet's last field is 1 for SPIRIT and 2 for any other mode.
        removeGhost(player.m_20148_());
        clearGhost(player);
        if (toRespawn) {
            sendToRespawn(player);
        }
        finishRevive(player);
        if (penalty && DmzBridge.penalty(player, settings.penaltyPercent, settings.penaltySeconds)) {
            penaltyUntil.put(player.m_20148_(),
                    System.currentTimeMillis() + settings.penaltySeconds * 1000L);
        }
        MinecraftForge.EVENT_BUS.post(new ChampionsDeathEvent.GhostRevive(player, mode, penalty));
        NetworkHandler.sendTo(player, new DeathPackets.ResurrectS2C(2, 0,
                mode.equals("SPIRIT") ? 1 : 2));
        sendState(player);
        broadcastPresence(true);
    }

    private void finishRevive(ServerPlayer player) {
        DmzBridge.healthPercent(player, settings.resurrectHealthPercent);
        DmzBridge.energyPercent(player, settings.resurrectEnergyPercent);
        // With protectionSeconds 10, protectedPlayer reports true for the next 10 000 ms unless
        // breakProtection ends it first.
        if (settings.protectionSeconds > 0) {
            protection.put(player.m_20148_(),
                    System.currentTimeMillis() + settings.protectionSeconds * 1000L);
        }
    }

    private void sendToRespawn(ServerPlayer player) {
        // Uses the player's respawn level and position when the shared player helper finds a spot
        // there; otherwise the player goes to the overworld's shared spawn, centred on the block
        // by the 0.5 offsets.
        ServerLevel level = core.server().m_129880_(player.m_8963_());
        BlockPos respawn = player.m_8961_();
        if (level != null && respawn != null) {
            Optional<Vec3> target = Player.m_36130_(level, respawn,
                    player.m_8962_(), player.m_8964_(), true);
            if (target.isPresent()) {
                Vec3 at = target.get();
                player.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, player.m_8962_(), 0.0f);
                return;
            }
        }
        ServerLevel overworld = core.server().m_129783_();
        BlockPos spawn = overworld.m_220360_();
        player.m_8999_(overworld, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5,
                overworld.m_220361_(), 0.0f);
    }

    // --- corpses and inventories ---------------------------------------------

    private List<CorpseRecord> owned(UUID owner) {
        // Returns a new list sorted oldest first. onDrops expires from index 0, the oldest, and
        // revive() takes the last entry, the newest.
        List<CorpseRecord> result = new ArrayList<>();
        for (CorpseRecord corpse : corpses.values()) {
            if (corpse.owner.equals(owner)) {
                result.add(corpse);
            }
        }
        result.sort(Comparator.comparingLong(record -> record.createdAt));
        return result;
    }

    private CorpseRecord nearestOwnCorpse(ServerPlayer player) {
        // Distances are compared squared; on a tie the earlier, older corpse stays chosen.
        CorpseRecord best = null;
        double bestDistance = Double.MAX_VALUE;
        for (CorpseRecord corpse : owned(player.m_20148_())) {
            if (!inRange(player, corpse, settings.resurrectRadius)) {
                continue;
            }
            double distance = player.m_20182_().m_82531_(corpse.x, corpse.y, corpse.z);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = corpse;
            }
        }
        return best;
    }

    private static boolean inRange(ServerPlayer player, CorpseRecord corpse, double radius) {
        // Same dimension id and squared distance within radius squared; radius 4 compares against
        // 16.
        return player.m_9236_().m_46472_().m_135782_().toString().equals(corpse.dimension)
                && player.m_20182_().m_82531_(corpse.x, corpse.y, corpse.z) <= radius * radius;
    }

    /**
     * Corpse interaction: the owner opens it or, with the secondary action,
     * takes everything back; others are checked against the loot rule.
     */
    private void access(ServerPlayer player, UUID id, boolean secondary) {
        // Ghosts cannot open corpses. The owner opens the menu, or with the secondary action takes
        // everything back. Others go through the loot policy, and the CorpseAccess event may
        // change the result.
        CorpseRecord corpse = corpses.get(id);
        if (corpse == null) {
            return;
        }
        if (isGhost(player.m_20148_())) {
            // A ghost cannot open bodies; touching its own gets a reminder.
            if (corpse.owner.equals(player.m_20148_())) {
                player.m_5661_(Component.m_237115_("championscore.death.corpse.hold_hint"), true);
            }
            return;
        }
        if (corpse.owner.equals(player.m_20148_())) {
            if (!secondary) {
                openMenu(player, corpse);
                return;
            }
            closeViewers(corpse.id);
            boolean everything = restore(player, corpse);
            player.m_5661_(Component.m_237115_(everything
                    ? "championscore.death.corpse.recovered" : "championscore.death.corpse.partial"), true);
            sendState(player);
            return;
        }
        // OWNER_THEN_ALL opens the corpse once exclusiveUntil has passed, and OWNER_AND_ALLIES to
        // clan mates or party members of the owner.
        boolean allowed = switch (settings.loot) {
            case OWNER_ONLY -> false;
            case OWNER_THEN_ALL -> System.currentTimeMillis() >= corpse.exclusiveUntil;
            case OWNER_AND_ALLIES -> allies(player, corpse.owner);
            case ANYONE -> true;
        };
        ChampionsDeathEvent.CorpseAccess hook =
                new ChampionsDeathEvent.CorpseAccess(player, corpse.id, corpse.owner, allowed);
        MinecraftForge.EVENT_BUS.post(hook);
        if (!hook.allowed()) {
            // While the exclusive window still runs, the locked message shows the wait; 75 000 ms
            // left shows as 1:15.
            long wait = corpse.exclusiveUntil - System.currentTimeMillis();
            if (settings.loot == DeathPolicy.Loot.OWNER_THEN_ALL && wait > 0) {
                player.m_5661_(Component.m_237110_("championscore.death.corpse.locked_timer",
                        corpse.ownerName, clock(wait)), true);
            } else {
                player.m_5661_(Component.m_237110_("championscore.death.corpse.locked",
                        corpse.ownerName), true);
            }
            return;
        }
        openMenu(player, corpse);
    }

    /** Gives back everything that fits; what does not fit stays in the corpse. */
    private boolean restore(ServerPlayer player, CorpseRecord corpse) {
        // The first pass puts entries back into their own slots. If slot 5 holds a torch, the
        // torch moves to the first free slot and the entry takes slot 5; with no free slot, the
        // entry waits. Entries with slot -1 or out of range also wait.
        Inventory inventory = player.m_150109_();
        for (CorpseRecord.Entry entry : corpse.items) {
            if (entry.stack.m_41619_() || entry.slot < 0 || entry.slot >= inventory.m_6643_()) {
                continue;
            }
            ItemStack occupant = inventory.m_8020_(entry.slot);
            if (!occupant.m_41619_()) {
                // The slot is taken: move the occupant into any free slot so
                // the item goes back to its own slot and nothing is dropped;
                // with no free slot, the item waits for the second pass.
                int free = inventory.m_36062_();
                if (free < 0) {
                    continue;
                }
                inventory.m_6836_(free, occupant);
            }
            inventory.m_6836_(entry.slot, entry.stack);
            entry.stack = ItemStack.f_41583_;
        }
        // The second pass adds each leftover stack anywhere it fits; whatever cannot be added
        // stays on the entry.
        for (CorpseRecord.Entry entry : corpse.items) {
            if (!entry.stack.m_41619_()) {
                ItemStack remaining = entry.stack.m_41777_();
                inventory.m_36054_(remaining);
                entry.stack = remaining.m_41619_() ? ItemStack.f_41583_ : remaining;
            }
        }
        if (corpse.experience > 0) {
            player.m_6756_(corpse.experience);
            corpse.experience = 0;
        }
        syncInventory(player);
        // Returns true only when the corpse ended up empty and was removed.
        return settleAfterTake(corpse, player);
    }

    /** Pushes the inventory changes to the client. */
    private static void syncInventory(ServerPlayer player) {
        // Broadcasts changes on the player's own inventory menu and, if another menu is open, also
        // on it.
        player.f_36095_.m_38946_();
        if (player.f_36096_ != player.f_36095_) {
            player.f_36095_.m_150429_();
        }
    }

    /** Everything that fits, in order, ignoring the original slots. */
    private boolean takeInto(ServerPlayer player, CorpseRecord corpse) {
        // Used for non-owners: stacks go wherever they fit in entry order, without the slot
        // placement restore uses.
        Inventory inventory = player.m_150109_();
        for (CorpseRecord.Entry entry : corpse.items) {
            if (entry.stack.m_41619_()) {
                continue;
            }
            ItemStack remaining = entry.stack.m_41777_();
            inventory.m_36054_(remaining);
            entry.stack = remaining.m_41619_() ? ItemStack.f_41583_ : remaining;
        }
        if (corpse.experience > 0) {
            player.m_6756_(corpse.experience);
            corpse.experience = 0;
        }
        syncInventory(player);
        return settleAfterTake(corpse, player);
    }

    /** After any taking: empty means removed, a remainder is saved and re-shown. */
    private boolean settleAfterTake(CorpseRecord corpse, ServerPlayer player) {
        // Empty entries are compacted away first. An empty corpse is removed, handing the taker to
        // removeCorpse only when the taker is its owner; otherwise the remainder is saved and the
        // open container and entity are refreshed.
        corpse.compact();
        if (corpse.empty()) {
            removeCorpse(corpse, corpse.owner.equals(player.m_20148_()) ? player : null);
            return true;
        }
        saveCorpse(corpse);
        refreshContainer(corpse);
        updateEntity(corpse);
        return false;
    }

    private void openMenu(ServerPlayer player, CorpseRecord corpse) {
        // One container per corpse, created on first open with 54 slots and a change listener, is
        // shared by every later viewer until the last one closes it.
        SimpleContainer container = containers.computeIfAbsent(corpse.id, id -> {
            SimpleContainer created = new SimpleContainer(54);
            fillContainer(corpse, created);
            created.m_19164_(changed -> syncContainer(corpse.id, changed));
            return created;
        });
        viewers.computeIfAbsent(corpse.id, ignored -> new HashSet<>()).add(player.m_20148_());
        boolean owner = corpse.owner.equals(player.m_20148_());
        long expiresIn = corpse.expiresAt == Long.MAX_VALUE ? -1
                : Math.max(0, corpse.expiresAt - System.currentTimeMillis());
        CorpseMenu.Hooks hooks = new CorpseMenu.Hooks() {
            @Override
            public boolean valid(UUID id) {
                return corpses.containsKey(id);
            }

            @Override
            public boolean valid(Player viewer, UUID id) {
                // Keeps the menu usable only for a living, non-ghost viewer within 8 blocks of a
                // corpse that still exists.
                CorpseRecord current = corpses.get(id);
                return current != null && viewer instanceof ServerPlayer server
                        && server.m_6084_() && !isGhost(server.m_20148_()) && inRange(server, current, 8.0);
            }

            @Override
            public void takeAll(ServerPlayer taker, UUID id) {
                takeAllFromMenu(taker, id);
            }

            @Override
            public void closed(ServerPlayer viewer, UUID id) {
                menuClosed(id, viewer);
            }

            @Override
            public void taken(ServerPlayer taker, UUID id, int amount) {
                CorpseRecord looted = corpses.get(id);
                if (looted != null) {
                    lootTaken(taker, looted, amount);
                }
            }
        };
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (window, inventory, ignored) -> CorpseMenu.server(window, inventory, container, corpse.id, hooks,
                        corpse.ownerName, owner, expiresIn),
                Component.m_237110_("championscore.death.corpse.title", corpse.ownerName)),
                buffer -> CorpseMenu.writeOpenData(buffer, corpse.id, corpse.ownerName, owner, expiresIn));
    }

    /** Fills the container from the corpse's entries. */
    private void fillContainer(CorpseRecord corpse, SimpleContainer container) {
        // Slots 0 to 40 hold entries in their original inventory slot; the rest fill 41 to 53.
        // Entries with slots 2, -1 and 2 give map[2]=0, map[41]=1 and map[42]=2. Past 13 extras,
        // entries get no container slot but stay in the corpse.
        int[] map = new int[54];
        Arrays.fill(map, -1);
        // Inventory slots 0..40 keep their own index; everything else fills
        // the container slots from 41 on.
        int extra = 41;
        for (int index = 0; index < corpse.items.size(); index++) {
            CorpseRecord.Entry entry = corpse.items.get(index);
            if (entry.stack.m_41619_()) {
                continue;
            }
            int inventoryIndex = entry.slot;
            if (inventoryIndex >= 0 && inventoryIndex <= 40 && map[inventoryIndex] < 0) {
                map[inventoryIndex] = index;
            } else if (extra < 54) {
                map[extra++] = index;
            }
        }
        slotMaps.put(corpse.id, map);
        // The flag is cleared in finally so an exception while filling cannot leave syncContainer
        // ignoring edits.
        syncing = true;
        try {
            for (int i = 0; i < 54; i++) {
                container.m_6836_(i, map[i] < 0 ? ItemStack.f_41583_ : corpse.items.get(map[i]).stack.m_41777_());
            }
        } finally {
            syncing = false;
        }
    }

    private void refreshContainer(CorpseRecord corpse) {
        SimpleContainer container = containers.get(corpse.id);
        if (container != null) {
            fillContainer(corpse, container);
        }
    }

    /** Container edits are written back to the corpse and saved at once. */
    private void syncContainer(UUID id, Container container) {
        // Each mapped container slot is copied back into the entry it came from, then the corpse
        // is saved and its entity status refreshed.
        if (syncing) {
            return;
        }
        CorpseRecord corpse = corpses.get(id);
        int[] map = slotMaps.get(id);
        if (corpse == null || map == null) {
            return;
        }
        for (int i = 0; i < 54; i++) {
            if (map[i] >= 0 && map[i] < corpse.items.size()) {
                corpse.items.get(map[i]).stack = container.m_8020_(i).m_41777_();
            }
        }
        saveCorpse(corpse);
        updateEntity(corpse);
    }

    /** Take-all from the open menu. */
    private void takeAllFromMenu(ServerPlayer player, UUID id) {
        CorpseRecord corpse = corpses.get(id);
        // Take-all is refused while the menu's m_142621_ stack is not empty.
        if (corpse == null || !player.f_36096_.m_142621_().m_41619_()) {
            return;
        }
        // Looters are charged the count that left: 40 before and 12 left reports 28. When
        // everything was taken the corpse is gone, so the whole 40 is charged.
        int before = corpse.itemCount();
        boolean owner = corpse.owner.equals(player.m_20148_());
        boolean everything = owner ? restore(player, corpse) : takeInto(player, corpse);
        if (!owner) {
            lootTaken(player, corpse, before - (everything ? 0 : corpse.itemCount()));
        }
        player.m_5661_(Component.m_237115_(everything
                ? "championscore.death.corpse.recovered" : "championscore.death.corpse.partial"), true);
        if (everything) {
            // A removed corpse is gone: close the menu that looked at it.
            player.m_6915_();
        }
        sendState(player);
    }

    // --- looter accountability ------------------------------------------------

    private static final class LootNotice {
        /**
         * One aggregate per corpse and looter, keyed by both ids; repeated takes add to amount and
         * move lastAt forward.
         */
        final UUID corpse;
        final UUID owner;
        final String looterName;
        int amount;
        long lastAt;
        boolean emptied;

        LootNotice(UUID corpse, UUID owner, String looterName) {
            this.corpse = corpse;
            this.owner = owner;
            this.looterName = looterName;
        }
    }

    /**
     * Notices wait here until a quiet spell; offline messages queue per owner; the two sets keep
     * each public warning and announcement to one per corpse and are trimmed to existing corpses
     * each second.
     */
    private final Map<String, LootNotice> lootNotices = new LinkedHashMap<>();
    private final Map<UUID, List<Component>> offlineNotices = new HashMap<>();
    private final Set<UUID> publicWarned = new HashSet<>();
    private final Set<UUID> publicAnnounced = new HashSet<>();

    /** Another player took something: the owner hears about it, aggregated. */
    private void lootTaken(ServerPlayer looter, CorpseRecord corpse, int amount) {
        // Takes by the owner, and zero or negative amounts, are ignored. emptied is recomputed on
        // every take, so it reflects the corpse after the latest one.
        if (looter == null || corpse == null || amount <= 0 || corpse.owner.equals(looter.m_20148_())) {
            return;
        }
        LootNotice notice = lootNotices.computeIfAbsent(corpse.id + ":" + looter.m_20148_(),
                key -> new LootNotice(corpse.id, corpse.owner, looter.m_36316_().getName()));
        notice.amount += amount;
        notice.lastAt = System.currentTimeMillis();
        notice.emptied = corpse.itemCount() == 0;
        MinecraftForge.EVENT_BUS.post(
                new ChampionsDeathEvent.CorpseLooted(looter, corpse.id, corpse.owner, amount));
    }

    /** Settles the notices whose looting streaks stopped (~2s of quiet). */
    private void flushLootNotices(long now) {
        // A notice is sent once 2000 ms pass without a new take. Takes at 10.0 s and 11.5 s are
        // flushed together on the first 20-tick pass at or after 13.5 s.
        Iterator<LootNotice> iterator = lootNotices.values().iterator();
        while (iterator.hasNext()) {
            LootNotice notice = iterator.next();
            if (now - notice.lastAt < 2000L) {
                continue;
            }
            iterator.remove();
            Component message = (notice.emptied
                    ? Component.m_237110_("championscore.death.corpse.looted_all",
                            notice.looterName, notice.amount)
                    : Component.m_237110_("championscore.death.corpse.looted",
                            notice.looterName, notice.amount)).m_130940_(ChatFormatting.RED);
            notifyOwner(notice.owner, message);
        }
    }

    private void notifyOwner(UUID owner, Component message) {
        // Online owners see the message in chat and on the action bar; offline owners get at most
        // 8 queued messages and later ones are dropped.
        ServerPlayer online = core.server().m_6846_().m_11259_(owner);
        if (online != null) {
            online.m_5661_(message, false);
            online.m_5661_(message, true); // also on the action bar
            return;
        }
        List<Component> queued = offlineNotices.computeIfAbsent(owner, ignored -> new ArrayList<>());
        if (queued.size() < 8) {
            queued.add(message);
        }
    }

    private void announcePublic(CorpseRecord corpse, long now) {
        // Only under OWNER_THEN_ALL and only for corpses that still hold items: one warning in the
        // last minute, one announcement when the corpse opens.
        if (settings.loot != DeathPolicy.Loot.OWNER_THEN_ALL || corpse.itemCount() == 0) {
            return;
        }
        long left = corpse.exclusiveUntil - now;
        if (left <= 0) {
            if (publicAnnounced.add(corpse.id)) {
                notifyOwner(corpse.owner, Component.m_237115_("championscore.death.corpse.public_now")
                        .m_130940_(ChatFormatting.GOLD));
            }
            return;
        }
        if (left <= 60_000 && publicWarned.add(corpse.id)) {
            notifyOwner(corpse.owner, Component.m_237110_("championscore.death.corpse.public_soon",
                    clock(left)).m_130940_(ChatFormatting.YELLOW));
        }
    }

    private void menuClosed(UUID corpseId, ServerPlayer player) {
        // When the last viewer leaves, the shared container and slot map are dropped; the corpse
        // is compacted and removed if it is empty, else saved.
        Set<UUID> open = viewers.get(corpseId);
        if (open != null) {
            open.remove(player.m_20148_());
        }
        if (open != null && !open.isEmpty()) {
            return;
        }
        viewers.remove(corpseId);
        containers.remove(corpseId);
        slotMaps.remove(corpseId);
        CorpseRecord corpse = corpses.get(corpseId);
        if (corpse == null) {
            return;
        }
        corpse.compact();
        if (corpse.empty()) {
            removeCorpse(corpse, null);
        } else {
            saveCorpse(corpse);
        }
    }

    private void closeViewers(UUID corpseId) {
        // The container and map are dropped even when nobody is viewing. Viewers still inside a
        // CorpseMenu have it closed, so nobody keeps editing a corpse that is about to change.
        Set<UUID> open = viewers.remove(corpseId);
        containers.remove(corpseId);
        slotMaps.remove(corpseId);
        if (open == null) {
            return;
        }
        for (UUID id : open) {
            ServerPlayer viewer = core.server().m_6846_().m_11259_(id);
            if (viewer != null && viewer.f_36096_ instanceof CorpseMenu) {
                viewer.m_6915_();
            }
        }
    }

    // --- expiry and removal ----------------------------------------------------

    private static final TicketType<UUID> CORPSE_TICKET =
            TicketType.m_9465_("champions_corpse_expiry", UUID::compareTo, 600);

    private void expire(CorpseRecord corpse, boolean forced) {
        // Unforced expiry may be postponed by a listener for 60 s. Outside DELETE, a corpse whose
        // chunk is not loaded gets a chunk ticket and a retry 5 s later, so its items drop into a
        // loaded world.
        if (!forced) {
            ChampionsDeathEvent.CorpseExpire hook =
                    new ChampionsDeathEvent.CorpseExpire(corpse.id, corpse.owner, corpse.itemCount());
            if (MinecraftForge.EVENT_BUS.post(hook)) {
                // A listener kept the corpse: ask again in a minute.
                corpse.expiresAt = System.currentTimeMillis() + 60_000L;
                saveCorpse(corpse);
                return;
            }
            ServerLevel live = core.server().m_129880_(corpse.levelKey());
            if (settings.expiry != DeathPolicy.Expiry.DELETE && live != null
                    && live.m_7726_().m_7131_(
                            corpse.blockPos().m_123341_() >> 4, corpse.blockPos().m_123343_() >> 4) == null) {
                // The chunk is not loaded: a ticket loads it and the expiry is
                // retried a few seconds later.
                live.m_7726_().m_8387_(CORPSE_TICKET, new ChunkPos(corpse.blockPos()), 0, corpse.id);
                corpse.expiresAt = System.currentTimeMillis() + 5_000L;
                saveCorpse(corpse);
                return;
            }
        }
        // Outside DELETE, each stack and the stored experience are dropped 0.3 blocks above the
        // corpse before the record is removed.
        closeViewers(corpse.id);
        ServerLevel level = core.server().m_129880_(corpse.levelKey());
        if (settings.expiry != DeathPolicy.Expiry.DELETE && level != null) {
            level.m_46865_(corpse.blockPos()); // make sure the chunk is there
            for (CorpseRecord.Entry entry : corpse.items) {
                if (entry.stack.m_41619_()) {
                    continue;
                }
                ItemEntity item = new ItemEntity(level, corpse.x, corpse.y + 0.3, corpse.z, entry.stack.m_41777_());
                item.m_32060_();
                level.m_7967_(item);
            }
            if (corpse.experience > 0) {
                ExperienceOrb.m_147082_(level, new Vec3(corpse.x, corpse.y + 0.3, corpse.z), corpse.experience);
            }
        }
        ServerPlayer owner = core.server().m_6846_().m_11259_(corpse.owner);
        removeCorpse(corpse, owner);
        if (owner != null) {
            owner.m_5661_(Component.m_237115_(settings.expiry == DeathPolicy.Expiry.DELETE
                    ? "championscore.death.corpse.expired_deleted" : "championscore.death.corpse.expired"), false);
        }
        GhostRecord ghost = ghosts.get(corpse.owner);
        if (ghost != null && corpse.id.equals(ghost.corpse)) {
            // An online active ghost whose expired corpse was its own body returns to life at its
            // respawn point; a pending ghost record is removed.
            if (owner != null && !ghost.pending) {
                // The body is gone but the soul is up: it rejoins the living.
                reviveInPlace(owner, "EXPIRED", false, true);
            } else if (ghost.pending) {
                removeGhost(corpse.owner);
            }
        }
    }

    private void removeCorpse(CorpseRecord corpse, ServerPlayer owner) {
        // Memory removal stands even if the database delete fails, which is only logged.
        corpses.remove(corpse.id);
        try {
            store.delete(CORPSE_DOC, corpse.id.toString());
        } catch (SQLException failure) {
            log("delete corpse", failure);
        }
        UUID entityId = corpseEntities.remove(corpse.id);
        ServerLevel level = core.server().m_129880_(corpse.levelKey());
        if (entityId != null && level != null) {
            Entity entity = level.m_8791_(entityId);
            if (entity != null) {
                entity.m_146870_();
            }
        }
        // An owner not passed in is looked up among online players, so the waypoint and panel
        // update reach them either way.
        ServerPlayer target = owner != null ? owner : core.server().m_6846_().m_11259_(corpse.owner);
        if (target != null) {
            ChampionsWaypointApi.remove(target, waypointId(corpse.id));
            sendState(target);
        }
        GhostRecord ghost = ghosts.get(corpse.owner);
        if (ghost != null && corpse.id.equals(ghost.corpse)) {
            // A pending ghost loses its record; an active one that is online is revived at its
            // respawn point through reviveInPlace.
            if (ghost.pending) {
                // They are still in the respawn screen: let it show nothing.
                removeGhost(corpse.owner);
                if (target != null) {
                    sendState(target);
                }
            } else if (target != null) {
                // The body is gone: the ghost returns at its respawn point.
                reviveInPlace(target, "EXPIRED", false, true);
            }
        }
    }

    // --- the corpse's body in the world ----------------------------------------

    private void ensureEntity(CorpseRecord corpse) {
        // Returns early when the level is missing or its check on the corpse position fails;
        // tick() calls this every second, so the view appears later.
        ServerLevel level = core.server().m_129880_(corpse.levelKey());
        if (level == null || !level.m_46805_(corpse.blockPos())) {
            return;
        }
        UUID entityId = corpseEntities.get(corpse.id);
        Entity existing = entityId == null ? null : level.m_8791_(entityId);
        // A live entity that is already linked is reused and only has its status refreshed.
        if (existing instanceof CorpseEntity view && !view.m_213877_()) {
            updateEntity(corpse);
            return;
        }
        CorpseEntity view = CorpseEntity.create(level, corpse.id, corpse.owner, corpse.ownerName,
                corpse.skinValue, corpse.appearance);
        view.m_7678_(corpse.x, corpse.y, corpse.z, corpse.yaw, 0.0f);
        // A refused spawn is logged once per corpse through spawnFailures, and the entry is
        // cleared when a later spawn succeeds.
        if (!level.m_7967_(view)) {
            // The spawn was refused: logged once per corpse and retried on
            // later ticks.
            if (spawnFailures.add(corpse.id)) {
                System.err.println("[ChampionsCore][DEATH] corpse view blocked at " + corpse.blockPos()
                        + " in " + corpse.dimension);
            }
            return;
        }
        spawnFailures.remove(corpse.id);
        corpseEntities.put(corpse.id, view.m_20148_());
        updateEntity(corpse);
    }

    private void updateEntity(CorpseRecord corpse) {
        UUID entityId = corpseEntities.get(corpse.id);
        ServerLevel level = core.server().m_129880_(corpse.levelKey());
        if (entityId == null || level == null || !(level.m_8791_(entityId) instanceof CorpseEntity view)) {
            return;
        }
        long now = System.currentTimeMillis();
        // Times go to the entity in whole seconds: 61 500 ms left gives 61. publicIn is 0 under
        // ANYONE and -1 under the policies that never open the corpse to all.
        int expiresIn = corpse.expiresAt == Long.MAX_VALUE ? -1 : (int) Math.max(0, (corpse.expiresAt - now) / 1000);
        int publicIn = settings.loot == DeathPolicy.Loot.OWNER_THEN_ALL
                ? (int) Math.max(0, (corpse.exclusiveUntil - now) / 1000)
                : settings.loot == DeathPolicy.Loot.ANYONE ? 0 : -1;
        view.status(expiresIn, publicIn, corpse.itemCount());
        view.armor(corpse.armor());
    }

    /**
     * A death whose inventory was kept by another system must not also leave
     * a corpse: once the drop pass has run, a player still holding anything
     * has the corpse withdrawn.
     */
    private void verifyDeaths() {
        for (Map.Entry<UUID, Pending> entry : pending.entrySet()) {
            Pending death = entry.getValue();
            // Each death is checked once, on the first tick after the one it was recorded in, so
            // the drop pass has already run.
            if (death.verified || death.corpse == null || ticks <= death.death.tick()) {
                continue;
            }
            death.verified = true;
            ServerPlayer player = core.server().m_6846_().m_11259_(entry.getKey());
            // An offline player, or an inventory that reports empty, leaves the corpse in place.
            if (player == null || player.m_150109_().m_7983_()) {
                continue;
            }
            CorpseRecord corpse = corpses.get(death.corpse.id);
            if (corpse == null) {
                continue;
            }
            closeViewers(corpse.id);
            removeCorpse(corpse, player);
            GhostRecord ghost = ghosts.get(entry.getKey());
            if (ghost != null && corpse.id.equals(ghost.corpse)) {
                removeGhost(entry.getKey());
            }
            sendState(player);
            System.out.println("[ChampionsCore][DEATH] inventory kept by another system for "
                    + player.m_36316_().getName() + "; corpse withdrawn to avoid duplication");
        }
    }

    private void recoverNearby(ServerPlayer player) {
        // A living, non-ghost player takes back the nearest own corpse within resurrectRadius.
        if (isGhost(player.m_20148_()) || !player.m_6084_()) {
            return;
        }
        CorpseRecord corpse = nearestOwnCorpse(player);
        if (corpse == null) {
            return;
        }
        closeViewers(corpse.id);
        boolean everything = restore(player, corpse);
        player.m_5661_(Component.m_237115_(everything
                ? "championscore.death.corpse.recovered" : "championscore.death.corpse.partial"), true);
        sendState(player);
    }

    // --- server tick -----------------------------------------------------------

    public void tick() {
        // Every tick: verification. Every 20: stale pending entries, expiry, warnings, public
        // notices, entity spawning, loot notice flushing and map pruning. Every 40: presence.
        // Every 200: ghost panels.
        ticks++;
        if (!pending.isEmpty()) {
            verifyDeaths();
        }
        if (ticks % 20 == 0) {
            pending.values().removeIf(death -> ticks - death.death.tick() > 100);
            long now = System.currentTimeMillis();
            // A copy is iterated because expire removes corpses from the map during the loop.
            for (CorpseRecord corpse : new ArrayList<>(corpses.values())) {
                if (corpse.expiresAt != Long.MAX_VALUE) {
                    long remaining = corpse.expiresAt - now;
                    if (remaining <= 0) {
                        expire(corpse, false);
                        continue;
                    }
                    // The warning is sent at most once per corpse; the saved flag keeps it from
                    // repeating after a restart.
                    if (!corpse.warned && remaining <= settings.expiryWarningSeconds * 1000L) {
                        corpse.warned = true;
                        saveCorpse(corpse);
                        ServerPlayer owner = core.server().m_6846_().m_11259_(corpse.owner);
                        if (owner != null) {
                            owner.m_5661_(Component.m_237110_(
                                    "championscore.death.corpse.warning", clock(remaining)), false);
                        }
                    }
                }
                announcePublic(corpse, now);
                ensureEntity(corpse); // spawns the view once its chunk is loaded
            }
            flushLootNotices(now);
            publicWarned.retainAll(corpses.keySet());
            publicAnnounced.retainAll(corpses.keySet());
            protection.values().removeIf(until -> until <= now);
            penaltyUntil.values().removeIf(until -> until <= now);
        }
        if (ticks % 40 == 0) {
            broadcastPresence(false);
        }
        if (ticks % 200 == 0) {
            // Keep ghost panels up to date without spamming packets.
            for (UUID id : ghosts.keySet()) {
                ServerPlayer player = core.server().m_6846_().m_11259_(id);
                if (player != null) {
                    sendState(player);
                }
            }
        }
    }

    private void broadcastPresence(boolean force) {
        // Each online viewer gets a list of ghost ids. Ghosts see every ghost, and every ghost
        // sees itself. Others follow the visibility policy, where ALLIES means the same clan or
        // the ghost's party. Party sets are fetched once per ghost, and unchanged lists are not
        // resent.
        List<ServerPlayer> online = core.server().m_6846_().m_11314_();
        List<ServerPlayer> active = new ArrayList<>();
        for (ServerPlayer player : online) {
            if (isGhost(player.m_20148_())) {
                active.add(player);
            }
        }
        Map<UUID, Set<UUID>> parties = new HashMap<>();
        if (settings.visibility == DeathPolicy.Visibility.ALLIES) {
            for (ServerPlayer ghost : active) {
                parties.put(ghost.m_20148_(), DmzBridge.partyMembers(ghost));
            }
        }
        for (ServerPlayer viewer : online) {
            List<UUID> visible = new ArrayList<>();
            boolean viewerGhost = isGhost(viewer.m_20148_());
            for (ServerPlayer ghost : active) {
                if (ghost == viewer || viewerGhost) {
                    visible.add(ghost.m_20148_());
                    continue;
                }
                boolean see = switch (settings.visibility) {
                    case ALL -> true;
                    case NONE -> false;
                    case ALLIES -> sameClan(viewer.m_20148_(), ghost.m_20148_())
                            || parties.getOrDefault(ghost.m_20148_(), Set.of()).contains(viewer.m_20148_());
                };
                if (see) {
                    visible.add(ghost.m_20148_());
                }
            }
            if (visible.equals(sentPresence.get(viewer.m_20148_()))) {
                continue;
            }
            sentPresence.put(viewer.m_20148_(), visible);
            NetworkHandler.sendTo(viewer, new DeathPackets.PresenceS2C(visible));
        }
    }

    private boolean sameClan(UUID first, UUID second) {
        // A player with no clan matches nobody.
        UUID clan = core.clans().clanOf(first);
        return clan != null && clan.equals(core.clans().clanOf(second));
    }

    private boolean allies(ServerPlayer player, UUID owner) {
        if (sameClan(player.m_20148_(), owner)) {
            return true;
        }
        return DmzBridge.partyMembers(player).contains(owner);
    }

    // --- state networking ------------------------------------------------------

    public void sendState(ServerPlayer player) {
        // Per own corpse, the remaining time and the public delay are in milliseconds, -1 meaning
        // never. Spirit and penalty waits are floored at 0, and spirit is 0 unless the ghost is
        // active.
        long now = System.currentTimeMillis();
        GhostRecord ghost = ghosts.get(player.m_20148_());
        List<DeathPackets.CorpseView> views = new ArrayList<>();
        for (CorpseRecord corpse : owned(player.m_20148_())) {
            long publicIn = settings.loot == DeathPolicy.Loot.OWNER_THEN_ALL
                    ? Math.max(0, corpse.exclusiveUntil - now)
                    : settings.loot == DeathPolicy.Loot.ANYONE ? 0 : -1;
            views.add(new DeathPackets.CorpseView(corpse.id, corpse.dimension, corpse.x, corpse.y, corpse.z,
                    corpse.expiresAt == Long.MAX_VALUE ? -1 : Math.max(0, corpse.expiresAt - now),
                    publicIn, corpse.itemCount()));
        }
        boolean active = ghost != null && !ghost.pending;
        long spirit = active ? Math.max(0, ghost.spiritReadyAt - now) : 0;
        long penalty = Math.max(0, penaltyUntil.getOrDefault(player.m_20148_(), 0L) - now);
        NetworkHandler.sendTo(player, new DeathPackets.StateS2C(active, ghost != null && ghost.pending,
                spirit, settings.respawn.ordinal(), settings.resurrectRadius, settings.resurrectHoldTicks,
                settings.penaltyPercent, settings.penaltySeconds, penalty,
                settings.screenEffects, settings.soundEffects, views));
    }

    private void showWaypoints(ServerPlayer player) {
        // One waypoint per own corpse; a corpse whose level key or id is rejected is logged and
        // skipped without stopping the rest.
        for (CorpseRecord corpse : owned(player.m_20148_())) {
            WaypointOptions options = new WaypointOptions(0xFF8FE3FF, 0.55f, 96.0f, 0.45f,
                    100000.0, true, true, true, true);
            WaypointPresentation presentation = new WaypointPresentation(
                    Component.m_237115_("championscore.death.waypoint.subtitle"), "", 0.0, null, 900, true, 0);
            try {
                ChampionsWaypointApi.show(player, waypointId(corpse.id),
                        new Waypoint(corpse.levelKey(), corpse.blockPos(),
                                Component.m_237115_("championscore.death.waypoint.label"), options, presentation));
            } catch (IllegalArgumentException | ResourceLocationException invalid) {
                log("waypoint", invalid);
            }
        }
    }

    private static ResourceLocation waypointId(UUID corpse) {
        // Hyphens are removed from the UUID string for the path, giving corpse/ followed by 32 hex
        // characters.
        return new ResourceLocation("championscore",
                "corpse/" + corpse.toString().replace("-", ""));
    }

    // --- pacing ------------------------------------------------------------------

    private int releaseDelay(UUID player, long now) {
        // Deaths older than the window are dropped, then the count is multiplied by the per-death
        // step and capped. With a 300 s window, a step of 5 and a cap of 20, deaths 400, 100 and
        // 20 s ago leave 2, giving 10.
        Deque<Long> deaths = recentDeaths.get(player);
        if (deaths == null) {
            return 0;
        }
        while (!deaths.isEmpty() && now - deaths.peekFirst() > settings.recentDeathWindowSeconds * 1000L) {
            deaths.pollFirst();
        }
        return Math.min(settings.releaseDelayCap, deaths.size() * settings.releaseDelayPerDeath);
    }

    /**
     * Finds solid ground under the death position, searching up to 48 blocks
     * down. Lava or the bottom of the world fall back to the player's last
     * safe spot in that dimension, else to the death position kept above the
     * minimum build height.
     */
    private Vec3 safePosition(ServerPlayer player, PendingDeath death) {
        ServerLevel level = player.m_284548_();
        Vec3 at = death.position();
        // Floorless levels keep the exact spot above -30000; elsewhere a spot in lava or below the
        // minimum height plus one skips the ground search.
        if (DmzBridge.floorless(level) && at.f_82480_ > -30000) {
            return at; // floorless levels keep the exact position
        }
        BlockPos pos = BlockPos.m_274446_(at);
        boolean dangerous = at.f_82480_ < level.m_141937_() + 1
                || level.m_6425_(pos).m_205070_(FluidTags.f_13132_);
        if (!dangerous) {
            // Walks down up to 48 blocks and returns the first block whose block beneath has a
            // non-empty collision shape; a death at y 80.6 over solid ground at 63 returns y 64.
            for (int down = 0; down <= 48; down++) {
                BlockPos check = pos.m_6625_(down);
                if (check.m_123342_() <= level.m_141937_()) {
                    break;
                }
                if (!level.m_8055_(check.m_7495_()).m_60812_(level, check.m_7495_()).m_83281_()) {
                    return new Vec3(at.f_82479_, check.m_123342_(), at.f_82481_); // solid ground below
                }
                // Lava stops the search.
                if (level.m_6425_(check).m_205070_(FluidTags.f_13132_)) {
                    break;
                }
            }
        }
        // The remembered spot is used only when it is in the death's dimension.
        SafeSpot spot = safeSpots.get(player.m_20148_());
        if (spot != null && spot.dimension().equals(death.dimension())) {
            return spot.position();
        }
        // No remembered spot: stay where it fell, above the minimum height.
        return new Vec3(at.f_82479_, Math.max(at.f_82480_, level.m_141937_() + 1), at.f_82481_);
    }

    private static String killerName(ServerPlayer player, DamageSource source) {
        // Without a direct entity in the source, the player's credited attacker is used. A player
        // killer is named by profile name, other entities by their name string, and no entity
        // gives an empty string.
        Entity entity = source.m_7639_();
        if (entity == null) {
            LivingEntity credit = player.m_21232_();
            entity = credit;
        }
        if (entity instanceof ServerPlayer killer) {
            return killer.m_36316_().getName();
        }
        return entity == null ? "" : entity.m_5446_().getString();
    }

    // --- persistence and helpers -----------------------------------------------

    private void removeGhost(UUID player) {
        // A running hold is cleared even when there is no record to delete.
        attempts.remove(player);
        if (ghosts.remove(player) == null) {
            return;
        }
        try {
            store.delete(GHOST_DOC, player.toString());
        } catch (SQLException failure) {
            log("delete ghost", failure);
        }
    }

    private void saveCorpse(CorpseRecord corpse) {
        // Save failures are only logged; the in-memory record stays current but the database copy
        // can lag behind until the next successful save.
        try {
            store.save(CORPSE_DOC, corpse.id.toString(), corpse.toJson());
        } catch (SQLException failure) {
            log("save corpse", failure);
        }
    }

    private void saveGhost(GhostRecord ghost) {
        try {
            store.save(GHOST_DOC, ghost.player.toString(), ghost.toJson());
        } catch (SQLException failure) {
            log("save ghost", failure);
        }
    }

    private static String clock(long millis) {
        // Whole seconds as minutes and two-digit seconds; 125 999 ms gives 2:05 and negative input
        // gives 0:00.
        long seconds = Math.max(0, millis / 1000);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static void log(String what, Exception failure) {
        System.err.println("[ChampionsCore][DEATH] " + what + " failed: " + failure.getMessage());
    }

    /** All corpses, read-only. */
    public Collection<CorpseRecord> corpses() {
        // A read-only view backed by the map, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(corpses.values());
    }

    public CorpseRecord corpse(UUID id) {
        return corpses.get(id);
    }

    public List<CorpseRecord> corpsesOf(UUID owner) {
        return owned(owner);
    }

    public GhostRecord ghost(UUID player) {
        return ghosts.get(player);
    }

    public boolean revive(ServerPlayer player, String mode, boolean penalty) {
        // Only active ghosts can be revived. CORPSE picks the newest own corpse regardless of
        // distance; other modes revive in place as ADMIN, and RESPAWN also moves the player to
        // their respawn point.
        if (!isGhost(player.m_20148_())) {
            return false;
        }
        if ("CORPSE".equalsIgnoreCase(mode)) {
            List<CorpseRecord> own = owned(player.m_20148_());
            if (own.isEmpty()) {
                return false;
            }
            reviveAtCorpse(player, own.get(own.size() - 1));
            return true;
        }
        reviveInPlace(player, "ADMIN", penalty, "RESPAWN".equalsIgnoreCase(mode));
        return true;
    }

    public boolean removeCorpse(UUID id, boolean dropItems) {
        CorpseRecord corpse = corpses.get(id);
        if (corpse == null) {
            return false;
        }
        // With dropItems, a forced expire drops the contents unless the policy is DELETE, and
        // tells the owner. Without it, the record is removed with its contents.
        if (dropItems) {
            expire(corpse, true);
        } else {
            closeViewers(id);
            removeCorpse(corpse, null);
        }
        return true;
    }

    public boolean returnCorpse(UUID id, ServerPlayer target) {
        CorpseRecord corpse = corpses.get(id);
        if (corpse == null || target == null) {
            return false;
        }
        // Items return by original slot into the target's inventory; the corpse is removed once
        // emptied.
        closeViewers(id);
        restore(target, corpse);
        return true;
    }

    /** Clears a player's protection and penalty. */
    public void forget(UUID player) {
        // The DmzBridge penalty is cleared only for an online player; the local entries are
        // removed either way.
        protection.remove(player);
        penaltyUntil.remove(player);
        ServerPlayer online = core.server().m_6846_().m_11259_(player);
        if (online != null) {
            DmzBridge.clearPenalty(online);
        }
    }

    public JsonObject describe(CorpseRecord corpse) {
        JsonObject json = new JsonObject();
        json.addProperty("id", corpse.id.toString());
        json.addProperty("owner", corpse.owner.toString());
        json.addProperty("ownerName", corpse.ownerName);
        json.addProperty("dimension", corpse.dimension);
        json.addProperty("x", corpse.x);
        json.addProperty("y", corpse.y);
        json.addProperty("z", corpse.z);
        long now = System.currentTimeMillis();
        // Times are whole seconds, with expiresIn -1 for a corpse that does not expire; publicIn
        // is computed from exclusiveUntil whatever the loot policy.
        json.addProperty("expiresIn", corpse.expiresAt == Long.MAX_VALUE ? -1 : Math.max(0, (corpse.expiresAt - now) / 1000));
        json.addProperty("publicIn", Math.max(0, (corpse.exclusiveUntil - now) / 1000));
        json.addProperty("items", corpse.itemCount());
        json.addProperty("experience", corpse.experience);
        json.addProperty("killer", corpse.killer);
        return json;
    }

    /** Whether the record lies in the given level. */
    static boolean levelMatches(Level level, CorpseRecord record) {
        // Matches by the level's dimension id string, the same form corpses store.
        return level.m_46472_().m_135782_().toString().equals(record.dimension);
    }

    /**
     * Facts taken in onDeath and read by onDrops; tick is the service tick, used for the
     * one-death-per-tick rule and pending expiry.
     */
    private record PendingDeath(List<Snapshot> snapshot, String killer, Vec3 position, String dimension,
                                long tick, CompoundTag appearance) {
    }

    private record Snapshot(int slot, ItemStack stack) {
    }

    /**
     * Mode 0 is corpse resurrection with its corpse id, mode 1 is spirit resurrection with null;
     * start is the tick the hold began.
     */
    private record Attempt(int mode, UUID corpse, long start) {
    }

    private record SafeSpot(String dimension, Vec3 position) {
    }

    /** The pipeline moves from snapshot to concrete body as each pass settles. */
    private static final class Pending {
        /**
         * corpse stays null until onDrops builds it; experience holds points that arrive before
         * then; verified marks the one check done by verifyDeaths.
         */
        final PendingDeath death;
        CorpseRecord corpse;
        int experience;
        boolean verified;

        Pending(PendingDeath death) {
            this.death = death;
        }
    }
}
