/*
 * Keeps every loaded or created clan in memory, indexed by id, lower-cased name, lower-cased tag
 * and member. It writes changes to a SQLite document store along with audit rows. Most mutations
 * follow one path: validate against the in-memory state, build the new state on a copy, commit the
 * copy in a store transaction, and only then publish it to the shared maps and post a Forge event.
 * load must run first: it rebuilds the indexes from stored documents and raises a recovery flag
 * that blocks most mutations when a document is unreadable or breaks an invariant. A second group
 * of maps, rebuilt from the audit log, tracks join times, past memberships and the rejoin
 * cooldown, while tick sweeps expired invites.
 */
package com.melvora.core.server.clan;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.event.ClanEvent;
import com.melvora.core.api.model.ClanDetails;
import com.melvora.core.api.model.ClanInviteSnapshot;
import com.melvora.core.api.model.ClanRole;
import com.melvora.core.api.model.ClanRoleSnapshot;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.server.CoreClock;
import com.melvora.core.server.CoreConfiguration;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public final class ClanService {
  /**
   * Collection name that load reads. The write paths spell "clan" literally, so the two must stay
   * equal.
   */
  private static final String DOC = "clan";
  private final MinecraftServer server;
  private final SqliteStore store;
  private final CoreConfiguration config;
  private final CoreClock clock;
  /**
   * Live clan objects by id. After a commit, copyState mutates these same instances in place, so
   * lookups through any index see the new state.
   */
  private final Map<UUID, Clan> clans = new ConcurrentHashMap<>();
  /**
   * Lower-cased, trimmed name mapped to clan id. create and customize read it for uniqueness, so
   * it must change in step with clans.
   */
  private final Map<String, UUID> byName = new ConcurrentHashMap<>();
  /**
   * Lower-cased, trimmed tag mapped to clan id, kept in step with byName.
   */
  private final Map<String, UUID> byTag = new ConcurrentHashMap<>();
  /**
   * Player mapped to clan id for every current member. A player maps to at most one clan, which
   * load enforces by skipping a clan whose members are already indexed.
   */
  private final Map<UUID, UUID> memberToClan = new ConcurrentHashMap<>();
  /**
   * Pending invites per clan, as target player mapped to expiry tick on the now() clock. Entries
   * leave on accept, decline, the tick sweep, and with the whole clan on dissolve.
   */
  private final Map<UUID, Map<UUID, Long>> invites = new ConcurrentHashMap<>();
  /**
   * Set by load whenever a document is skipped or the store reports invalid documents. Nothing
   * here resets it, so every mutation that checks it returns RECOVERY_REQUIRED.
   */
  private volatile boolean recoveryRequired;

  public ClanService(MinecraftServer server, SqliteStore store, CoreConfiguration config) {
    // Without a CoreClock, now() falls back to server.m_129921_().
    this(server, store, config, null);
  }

  public ClanService(
      MinecraftServer server, SqliteStore store, CoreConfiguration config, CoreClock clock) {
    this.server = server;
    this.store = store;
    this.config = config;
    this.clock = clock;
  }

  /**
   * Each document is checked in turn and skipped, raising recoveryRequired, if it fails to parse,
   * lacks exactly one OWNER equal to owner, reuses a name or tag already loaded, or shares a
   * member with an earlier clan. Which of two conflicting clans survives therefore depends on the
   * order store.load returns them. A SQLException aborts the whole load as IllegalStateException.
   */
  public void load() {
    try {
      for (SqliteStore.Document d : store.load(DOC)) {
        Clan clan = Clan.fromJson(d.payload());
        if (clan == null) {
          recoveryRequired = true;
          System.err.println("[ChampionsCore] Ignoring unreadable clan document: " + d.id());
          continue;
        }
        if (clan.owner == null
            || clan.members.get(clan.owner) != ClanRole.OWNER
            || clan.members.entrySet().stream()
                    .filter(entry -> entry.getValue() == ClanRole.OWNER)
                    .count()
                != 1L) {
          recoveryRequired = true;
          System.err.println(
              "[ChampionsCore] Ignoring clan with invalid owner invariant: " + d.id());
          continue;
        }
        // A duplicate name or tag is skipped without a log line, unlike the other rejections.
        if (byName.containsKey(normalize(clan.name)) || byTag.containsKey(normalizeTag(clan.tag))) {
          recoveryRequired = true;
          continue;
        }
        if (clan.members.keySet().stream().anyMatch(memberToClan::containsKey)) {
          recoveryRequired = true;
          System.err.println("[ChampionsCore] Ignoring clan with conflicting member index: " + d.id());
          continue;
        }
        clans.put(clan.id, clan);
        byName.put(normalize(clan.name), clan.id);
        byTag.put(normalizeTag(clan.tag), clan.id);
        clan.members.forEach((player, role) -> memberToClan.put(player, clan.id));
        // Invites live in the same document. Ones already expired at the current tick are dropped
        // in memory only; the stored document keeps them until the clan's next write.
        Map<UUID, Long> pending = parseInvites(d.payload());
        pending.entrySet().removeIf(entry -> entry.getValue() <= now());
        if (!pending.isEmpty()) invites.put(clan.id, new ConcurrentHashMap<>(pending));
      }
      // Documents the store itself reports as invalid also force recovery, even though nothing
      // here parsed them.
      if (!store.invalidDocuments(DOC).isEmpty()) {
        recoveryRequired = true;
        System.err.println(
            "[ChampionsCore] Clan recovery is required; invalid documents were retained for review");
      }
      // History must come last because clan.create rows consult clans and joinedOrPast consults
      // memberToClan, both filled above.
      loadHistory();
    } catch (SQLException e) {
      throw new IllegalStateException("Could not load clan documents", e);
    }
  }

  /**
   * Checks run in a fixed order, so a player in cooldown who asks for a taken name gets
   * CLAN_COOLDOWN, which is also reported to the block listener. The limit compares the current
   * clan count: maxActiveClans 50 rejects the 51st. The indexes are written only after the
   * transaction commits; on PERSISTENCE_FAILURE nothing is indexed and the random id is dropped.
   */
  public ResultCode create(UUID owner, String name, String tag) {
    // Refuses to run from inside a clan event listener on this thread, so state cannot change
    // while post is still delivering the previous event. Every mutator repeats this check.
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (!config.enabled) return ResultCode.DENIED;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    if (owner == null) return ResultCode.INVALID;
    if (!validName(name)) return ResultCode.INVALID_NAME;
    if (!validTag(tag)) return ResultCode.INVALID_TAG;
    if (memberToClan.containsKey(owner)) return ResultCode.ALREADY_IN_CLAN;
    if (rejoinCooldownMillis(owner) > 0L)
      return blocked(Block.CREATE, owner, null, owner, ResultCode.CLAN_COOLDOWN);
    if (byName.containsKey(normalize(name))) return ResultCode.NAME_TAKEN;
    if (byTag.containsKey(normalizeTag(tag))) return ResultCode.TAG_TAKEN;
    if (clans.size() >= config.maxActiveClans) return ResultCode.LIMIT_REACHED;
    // Name and tag keep their typed case once trimmed; only the index keys are lower-cased.
    Clan clan = new Clan(UUID.randomUUID(), name.trim(), tag.trim(), owner);
    clan.members.put(owner, ClanRole.OWNER);
    try {
      store.transaction(
          tx -> {
            tx.save("clan", clan.id.toString(), clan.toJson());
            tx.audit(owner.toString(), "clan.create", clan.id.toString(), clan.name);
            return null;
          });
    } catch (SQLException e) {
      return ResultCode.PERSISTENCE_FAILURE;
    }
    clans.put(clan.id, clan);
    byName.put(normalize(clan.name), clan.id);
    byTag.put(normalizeTag(clan.tag), clan.id);
    memberToClan.put(owner, clan.id);
    // Creation and join times are wall-clock millis from wallClock, separate from the tick clock
    // used for invites.
    long created = wallClock.getAsLong();
    clanCreatedAt.put(clan.id, created);
    memberJoinedAt.put(owner, created);
    post(new ClanEvent(ClanEvent.Type.CREATED, clan.snapshot(), owner, "create"));
    return ResultCode.SUCCESS;
  }

  /** What a cooldown kept a player from doing; reported to the block listener. */
  public enum Block {
    /** Creating a clan during the rejoin cooldown. */
    CREATE,
    /** Accepting an invite during the rejoin cooldown. */
    ACCEPT,
    /** An invite vetoed for the target (e.g. the target declined this clan recently). */
    INVITE,
    /** An invite stored for a target who is still in their rejoin cooldown. */
    INVITE_TARGET_WAIT
  }

  /** Told about each blocked action: who acted, the clan involved (if any) and the player it concerns. */
  @FunctionalInterface
  public interface BlockListener {
    void blocked(Block block, UUID actor, UUID clan, UUID player, ResultCode result);
  }

  /**
   * Volatile so a listener set from another thread is seen. Null means blocks go unreported.
   */
  private volatile BlockListener blockListener;

  public void blockListener(BlockListener listener) {
    this.blockListener = listener;
  }

  /** Reports a block to the listener and returns the result unchanged; a throwing listener is ignored. */
  private ResultCode blocked(Block block, UUID actor, UUID clan, UUID player, ResultCode result) {
    // Reads the volatile field once, so a concurrent replacement cannot null it between the check
    // and the call.
    BlockListener listener = blockListener;
    if (listener != null) {
      try {
        listener.blocked(block, actor, clan, player, result);
      } catch (RuntimeException exception) {
        System.err.println("[ChampionsCore] Clan block listener failed: " + exception.getMessage());
      }
    }
    return result;
  }

  /** Optional veto consulted before an invite is stored; a non-success result rejects it. */
  private volatile BiFunction<UUID, UUID, ResultCode> inviteBlocker;

  /**
   * Passing null removes the veto.
   */
  public void inviteBlocker(BiFunction<UUID, UUID, ResultCode> blocker) {
    this.inviteBlocker = blocker;
  }

  /**
   * Requires the clan.invite right of the actor.
   */
  public ResultCode invite(UUID actor, UUID clanId, UUID target, long expiryTick) {
    return invite(actor, clanId, target, expiryTick, "clan.invite");
  }

  /**
   * permission only chooses which right the actor must hold; the audit action is clan.invite
   * either way. Re-inviting a pending target replaces its expiry. The invite goes into the shared
   * map before persist, because persist serializes that live map, and it is rolled back if the
   * write throws.
   */
  public ResultCode invite(UUID actor, UUID clanId, UUID target, long expiryTick, String permission) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (!config.enabled) return ResultCode.DENIED;
    if (actor == null || clanId == null || target == null) return ResultCode.INVALID;
    if (!"clan.invite".equals(permission) && !"clan.recruit".equals(permission))
      return ResultCode.INVALID;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    Clan clan = clans.get(clanId);
    // A missing clan fails can and yields INVALID. The expiry must be strictly after now().
    if (("clan.recruit".equals(permission)
            ? !can(clan, actor, "clan.recruit")
            : !can(clan, actor, "clan.invite"))
        || target == null
        || expiryTick <= now()) return ResultCode.INVALID;
    if (memberToClan.containsKey(target)) return ResultCode.CONFLICT;
    // Capacity counts only current members, not pending invites, so more invites than free places
    // may be outstanding; accept checks capacity again.
    if (clan.members.size() >= config.maxMembersPerClan) return ResultCode.LIMIT_REACHED;
    BiFunction<UUID, UUID, ResultCode> blocker = inviteBlocker;
    if (blocker != null) {
      ResultCode vetoed;
      try {
        // A blocker that throws counts as no veto, as does a null or SUCCESS result.
        vetoed = blocker.apply(clanId, target);
      } catch (RuntimeException exception) {
        vetoed = null;
      }
      if (vetoed != null && vetoed != ResultCode.SUCCESS)
        return blocked(Block.INVITE, actor, clanId, target, vetoed);
    }
    // The per-clan map is created on the first invite and stays even after it empties.
    Map<UUID, Long> pending = invites.computeIfAbsent(clanId, ignored -> new ConcurrentHashMap<>());
    // The previous expiry is kept so a failed write can restore exactly what was there.
    Long previous = pending.put(target, expiryTick);
    try {
      persist(clan, pending, actor, "clan.invite", target.toString());
      post(new ClanEvent(ClanEvent.Type.INVITE_CHANGED, clan.snapshot(), actor, "invite"));
      // The invite stands, but a target still in the rejoin cooldown cannot accept it yet; both
      // sides are told how long that lasts.
      if (rejoinCooldownMillis(target) > 0L)
        blocked(Block.INVITE_TARGET_WAIT, actor, clanId, target, ResultCode.SUCCESS);
      return ResultCode.SUCCESS;
    } catch (SQLException | RuntimeException e) {
      // The two-argument remove takes back only the value this call inserted.
      if (previous == null) pending.remove(target, expiryTick);
      else pending.put(target, previous);
      return ResultCode.PERSISTENCE_FAILURE;
    }
  }

  /**
   * Turns a relative duration into an absolute expiry, capped at 1,728,000 ticks (24 × 60 × 60 ×
   * 20). At tick 1,000, a request for 2,000,000 ticks expires at tick 1,729,000. Zero or negative
   * durations are INVALID.
   */
  public ResultCode inviteForTicks(UUID actor, UUID clanId, UUID target, long durationTicks) {
    if (durationTicks <= 0L) return ResultCode.INVALID;
    return invite(actor, clanId, target, now() + Math.min(durationTicks, 24L * 60L * 60L * 20L));
  }

  public ResultCode accept(UUID target, UUID clanId) {
    return accept(target, clanId, now());
  }

  /**
   * currentTick decides expiry, so callers may judge against a tick other than now(). An expired
   * invite is removed, persisted as clan.invite.expire and answered with EXPIRED. If that write
   * fails, the invite is put back and PERSISTENCE_FAILURE returned. A joining player gets the
   * MEMBER role.
   */
  public ResultCode accept(UUID target, UUID clanId, long currentTick) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (!config.enabled) return ResultCode.DENIED;
    if (target == null || clanId == null) return ResultCode.INVALID;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    Clan clan = clans.get(clanId);
    Long expiry = invites.getOrDefault(clanId, Map.of()).get(target);
    if (clan == null || expiry == null) return ResultCode.NOT_FOUND;
    if (expiry <= currentTick) {
      Map<UUID, Long> pending = invites.get(clanId);
      // remove(target, expiry) succeeds only if tick or another call has not already taken this
      // entry, so an expiry is written once.
      if (pending != null && pending.remove(target, expiry)) {
        try {
          persist(clan, pending, "system", "clan.invite.expire", target.toString());
        } catch (SQLException e) {
          pending.putIfAbsent(target, expiry);
          return ResultCode.PERSISTENCE_FAILURE;
        }
      }
      return ResultCode.EXPIRED;
    }
    if (memberToClan.containsKey(target)) return ResultCode.CONFLICT;
    if (rejoinCooldownMillis(target) > 0L)
      return blocked(Block.ACCEPT, target, clanId, target, ResultCode.CLAN_COOLDOWN);
    if (clan.members.size() >= config.maxMembersPerClan) return ResultCode.LIMIT_REACHED;
    // The live invite is consumed before update, because update saves the current invite map and
    // the stored document must no longer carry it. putIfAbsent restores it if the update fails.
    Map<UUID, Long> pending = invites.get(clanId);
    if (pending != null) pending.remove(target, expiry);
    ResultCode result =
        update(clan, target, "clan.join", candidate -> candidate.members.put(target, ClanRole.MEMBER));
    if (result != ResultCode.SUCCESS) {
      if (pending != null) pending.putIfAbsent(target, expiry);
    } else {
      memberToClan.put(target, clanId);
      memberJoinedAt.put(target, wallClock.getAsLong());
    }
    return result;
  }

  /**
   * A copy of the invite map without the target is written first, and the live map changes only
   * after the commit, so a failed write leaves the invite pending. An invite already past its
   * expiry is still removed, but it is recorded and returned as expired.
   */
  public ResultCode decline(UUID target, UUID clanId) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (!config.enabled) return ResultCode.DENIED;
    if (target == null || clanId == null) return ResultCode.INVALID;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    Clan clan = clans.get(clanId);
    Map<UUID, Long> pending = invites.get(clanId);
    Long expiry = pending == null ? null : pending.get(target);
    if (clan == null || expiry == null) return ResultCode.NOT_FOUND;
    boolean expired = expiry <= now();
    Map<UUID, Long> remaining = new LinkedHashMap<>(pending);
    remaining.remove(target);
    try {
      persist(
          clan,
          remaining,
          target,
          expired ? "clan.invite.expire" : "clan.invite.decline",
          target.toString());
    } catch (SQLException e) {
      return ResultCode.PERSISTENCE_FAILURE;
    }
    pending.remove(target, expiry);
    post(new ClanEvent(ClanEvent.Type.INVITE_CHANGED, clan.snapshot(), target,
        expired ? "expire" : "decline"));
    return expired ? ResultCode.EXPIRED : ResultCode.SUCCESS;
  }

  /**
   * The owner cannot leave and gets INVALID_STATE; ownership moves only by transfer or ends by
   * dissolve. The member's custom role is removed here, and copyState drops their memberDenied and
   * memberGranted entries because those are kept only for members. A successful leave starts the
   * rejoin cooldown.
   */
  public ResultCode leave(UUID actor) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    if (actor == null) return ResultCode.INVALID;
    UUID clanId = memberToClan.get(actor);
    if (clanId == null) return ResultCode.NOT_FOUND;
    Clan clan = clans.get(clanId);
    if (clan == null) return ResultCode.NOT_FOUND;
    if (Objects.equals(clan.owner, actor)) return ResultCode.INVALID_STATE;
    ResultCode result =
        update(
            clan,
            actor,
            "clan.leave",
            candidate -> {
              candidate.members.remove(actor);
              candidate.customRoles.remove(actor);
            });
    if (result == ResultCode.SUCCESS) {
      memberToClan.remove(actor);
      recordExit(actor, clanId, wallClock.getAsLong(), true);
    }
    return result;
  }

  /**
   * Both players must be in the actor's clan, the actor needs clan.kick, and the owner cannot be
   * kicked. A clan.exit row with detail kick, keyed to the kicked player, is written in the same
   * transaction. From it loadHistory rebuilds their past membership and, when
   * clanRejoinCooldownAfterKick is set, their cooldown.
   */
  public ResultCode kick(UUID actor, UUID target) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    if (actor == null || target == null) return ResultCode.INVALID;
    UUID clanId = memberToClan.get(actor);
    if (clanId == null) return ResultCode.NO_PERMISSION;
    Clan clan = clans.get(clanId);
    if (!can(clan, actor, "clan.kick") || !Objects.equals(memberToClan.get(target), clanId))
      return ResultCode.NO_PERMISSION;
    if (Objects.equals(target, clan.owner)) return ResultCode.INVALID_STATE;
    ResultCode result =
        update(
            clan,
            actor,
            "clan.kick",
            candidate -> {
              candidate.members.remove(target);
              candidate.customRoles.remove(target);
            },
            tx -> tx.audit(target.toString(), EXIT_AUDIT, clanId.toString(), "kick"));
    if (result == ResultCode.SUCCESS) {
      memberToClan.remove(target);
      recordExit(target, clanId, wallClock.getAsLong(), config.clanRejoinCooldownAfterKick);
    }
    return result;
  }

  /**
   * The owner's role and the OWNER role are both off limits here, which keeps the single OWNER
   * entry intact; only transfer moves it. A null role is reported as NO_PERMISSION rather than
   * INVALID.
   */
  public ResultCode setRole(UUID actor, UUID target, ClanRole role) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    if (actor == null || target == null) return ResultCode.INVALID;
    UUID clanId = memberToClan.get(actor);
    if (clanId == null) return ResultCode.NO_PERMISSION;
    Clan clan = clans.get(clanId);
    if (!can(clan, actor, "clan.roles")
        || !Objects.equals(memberToClan.get(target), clanId)
        || role == null)
      return ResultCode.NO_PERMISSION;
    if (Objects.equals(target, clan.owner) || role == ClanRole.OWNER) return ResultCode.INVALID_STATE;
    return update(clan, actor, "clan.role", candidate -> candidate.members.put(target, role));
  }

  public ResultCode setMemberRoles(UUID actor, UUID target, ClanRole role, String custom) {
    return setMemberRoles(actor, target, role, custom, null);
  }

  /**
   * Sets the native role and the custom role in one update; an empty custom clears the custom
   * role. denied null leaves memberDenied untouched. Otherwise, once clan.recruit is stripped,
   * denied must be a subset of the eight area permissions, and it replaces the member's denials
   * while any existing clan.recruit denial is carried over. Example: denied {core.build} for a
   * member already denied clan.recruit stores {core.build, clan.recruit}; denied {} for a member
   * holding only {core.build} removes the entry.
   */
  public ResultCode setMemberRoles(
      UUID actor, UUID target, ClanRole role, String custom, Set<String> denied) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    if (actor == null || target == null || role == null || custom == null)
      return ResultCode.INVALID;
    UUID clanId = memberToClan.get(actor);
    Clan clan = clanId == null ? null : clans.get(clanId);
    if (clan == null
            || !can(clan, actor, "clan.roles")
            || !Objects.equals(memberToClan.get(target), clanId))
      return ResultCode.NO_PERMISSION;
    if (target.equals(clan.owner) || role == ClanRole.OWNER) return ResultCode.INVALID_STATE;
    Set<String> area = denied == null ? null : new HashSet<>(denied);
    if (area != null) area.remove("clan.recruit");
    if (area != null
        && !Set.of(
                "core.build",
                "core.break",
                "core.interact",
                "core.souls",
                "core.power",
                "core.refuel",
                "core.storage.deposit",
                "core.storage.withdraw")
            .containsAll(area)) return ResultCode.INVALID;
    // Custom role names match trimmed and lower-cased, the form createCustomRole stores.
    String key = custom.trim().toLowerCase(Locale.ROOT);
    if (!key.isEmpty() && !clan.customPermissions.containsKey(key)) return ResultCode.NOT_FOUND;
    return update(
        clan,
        actor,
        "clan.member.roles",
        candidate -> {
          candidate.members.put(target, role);
          if (key.isEmpty()) candidate.customRoles.remove(target);
          else candidate.customRoles.put(target, key);
          if (area != null) {
            Set<String> next = new HashSet<>(area);
            if (candidate.memberDenied.getOrDefault(target, Set.of()).contains("clan.recruit"))
              next.add("clan.recruit");
            if (next.isEmpty()) candidate.memberDenied.remove(target);
            else candidate.memberDenied.put(target, next);
          }
        });
  }

  /**
   * Replaces the catalog part of a custom role's grants. Every name in permissionCatalog is
   * removed and the given set added, so entries outside the catalog survive. An empty grants set
   * strips every catalog permission, including build, break and interact.
   */
  public ResultCode setRolePermissions(UUID actor, String role, Set<String> grants) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    if (actor == null
            || !validCustomRole(role)
            || grants == null
            || !permissionCatalog().containsAll(grants)) return ResultCode.INVALID;
    UUID clanId = memberToClan.get(actor);
    Clan clan = clanId == null ? null : clans.get(clanId);
    if (clan == null || !can(clan, actor, "clan.roles")) return ResultCode.NO_PERMISSION;
    String key = role.trim().toLowerCase(Locale.ROOT);
    if (!clan.customPermissions.containsKey(key)) return ResultCode.NOT_FOUND;
    // Copied up front so later changes to the caller's set cannot reach the mutation.
    Set<String> saved = Set.copyOf(grants);
    return update(
        clan,
        actor,
        "clan.role.permissions",
        candidate -> {
          Set<String> permissions = candidate.customPermissions.get(key);
          permissions.removeAll(permissionCatalog());
          permissions.addAll(saved);
        });
  }

  /** Creates a custom role that starts with the basic build, break and interact permissions. */
  public ResultCode createCustomRole(UUID actor, String role) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    if (actor == null) return ResultCode.INVALID;
    UUID clanId = memberToClan.get(actor);
    if (clanId == null) return ResultCode.NO_PERMISSION;
    Clan clan = clans.get(clanId);
    if (!can(clan, actor, "clan.roles")) return ResultCode.NO_PERMISSION;
    if (!validCustomRole(role)) return ResultCode.INVALID;
    // Keys are lower-cased, so a second role that differs only by case returns ALREADY_EXISTS.
    String normalized = role.trim().toLowerCase(Locale.ROOT);
    if (clan.customPermissions.containsKey(normalized)) return ResultCode.ALREADY_EXISTS;
    return update(clan, actor, "clan.custom_role.create", candidate -> candidate.customPermissions
        .put(normalized, new HashSet<>(Set.of("core.build", "core.break", "core.interact"))));
  }

  /**
   * Members holding the role move to replacement. native:member clears their custom role so only
   * the native role applies, and any other value must name an existing custom role. An empty
   * replacement is allowed only when nobody holds the role, and replacing a role with itself is
   * INVALID. The role's cosmetic tag is deleted with it.
   */
  public ResultCode deleteCustomRole(UUID actor, String role, String replacement) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    Clan clan =
        actor == null || memberToClan.get(actor) == null
            ? null
            : clans.get(memberToClan.get(actor));
    if (clan == null || !can(clan, actor, "clan.roles")) return ResultCode.NO_PERMISSION;
    if (!validCustomRole(role)) return ResultCode.INVALID;
    String key = normalize(role);
    String substitute = replacement == null ? "" : normalize(replacement);
    if (!clan.customPermissions.containsKey(key)) return ResultCode.NOT_FOUND;
    if (substitute.equals(key)) return ResultCode.INVALID;
    if (!substitute.isEmpty()
        && !substitute.equals("native:member")
        && !clan.customPermissions.containsKey(substitute)) return ResultCode.NOT_FOUND;
    if (clan.customRoles.containsValue(key) && substitute.isEmpty())
      return ResultCode.INVALID_STATE;
    return update(
        clan,
        actor,
        "clan.custom_role.delete",
        candidate -> {
          for (UUID member : new ArrayList<>(candidate.customRoles.keySet()))
            if (key.equals(candidate.customRoles.get(member)))
              if (substitute.equals("native:member")) candidate.customRoles.remove(member);
              else candidate.customRoles.put(member, substitute);
          candidate.customPermissions.remove(key);
          candidate.roleTags.remove("custom:" + key);
        });
  }

  /**
   * Maps a user-given role name to a roleTags key, or null when it names nothing. Native names
   * must match a ClanRole constant: "Native:Officer" becomes native:officer. A bare or
   * custom:-prefixed name becomes custom:<name> only if that custom role exists, so "scout" and
   * "custom:scout" both give custom:scout.
   */
  private static String roleKey(Clan clan, String role) {
    if (role == null) return null;
    String key = normalize(role);
    if (key.startsWith("native:")) {
      try {
        ClanRole.valueOf(key.substring(7).toUpperCase(Locale.ROOT));
        return key;
      } catch (IllegalArgumentException invalid) {
        return null;
      }
    }
    String custom = key.startsWith("custom:") ? key.substring(7) : key;
    return clan.customPermissions.containsKey(custom) ? "custom:" + custom : null;
  }

  /** Sets or removes (empty string) the cosmetic clan-local tag on a native or custom role. */
  public ResultCode setRoleTag(UUID actor, String role, String tag) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    Clan clan =
        actor == null || memberToClan.get(actor) == null
            ? null
            : clans.get(memberToClan.get(actor));
    if (clan == null || !can(clan, actor, "clan.roles")) return ResultCode.NO_PERMISSION;
    String key = roleKey(clan, role);
    if (key == null) return ResultCode.NOT_FOUND;
    // An empty tag removes the entry. Otherwise the tag must be 2 to 12 letters, digits,
    // underscores or hyphens.
    if (tag == null || (!tag.isEmpty() && !tag.matches("[A-Za-z0-9_-]{2,12}")))
      return ResultCode.INVALID;
    // Role tags are unique within a clan ignoring case, though a role may be given its own current
    // tag again.
    if (!tag.isEmpty()
        && clan.roleTags.entrySet().stream()
            .anyMatch(e -> !e.getKey().equals(key) && e.getValue().equalsIgnoreCase(tag)))
      return ResultCode.ALREADY_EXISTS;
    return update(
        clan,
        actor,
        "clan.role.tag",
        candidate -> {
          if (tag.isEmpty()) candidate.roleTags.remove(key);
          else candidate.roleTags.put(key, tag);
        });
  }

  /**
   * Returns an empty string, never null, for an unknown clan, an unknown role or an untagged role.
   */
  public String roleTag(UUID clanId, String role) {
    Clan clan = clanId == null ? null : clans.get(clanId);
    if (clan == null) return "";
    String key = roleKey(clan, role);
    return key == null ? "" : clan.roleTags.getOrDefault(key, "");
  }

  public String clanTagOfPlayer(UUID player) {
    ClanSnapshot snapshot = snapshotOf(player);
    return snapshot == null ? "" : snapshot.tag();
  }

  /**
   * A custom role's tag wins. If the player has no custom role or it is untagged, the native
   * role's tag is used, otherwise an empty string.
   */
  public String roleTagOfPlayer(UUID player) {
    UUID clanId = player == null ? null : memberToClan.get(player);
    Clan clan = clanId == null ? null : clans.get(clanId);
    if (clan == null) return "";
    String custom = clan.customRoles.get(player);
    String tag =
        custom == null ? "" : clan.roleTags.getOrDefault("custom:" + custom, "");
    return !tag.isEmpty()
        ? tag
        : clan.roleTags.getOrDefault(
            "native:" + clan.members.get(player).name().toLowerCase(Locale.ROOT), "");
  }

  /** Returns the combined prefix, with the clan tag and role tag each bracketed when present. */
  public String tagPrefixOfPlayer(UUID player) {
    String clan = clanTagOfPlayer(player);
    String role = roleTagOfPlayer(player);
    // Clan tag ABC with role tag vet gives "[ABC] [vet]". A role tag alone gives "[vet]" with no
    // leading space, and neither gives "".
    return (clan.isEmpty() ? "" : "[" + clan + "]")
        + (role.isEmpty() ? "" : (clan.isEmpty() ? "" : " ") + "[" + role + "]");
  }

  /**
   * The clan-specific fields are added only when the player is in a clan. customRole is null and
   * customRoleTag empty when no custom role is held.
   */
  public JsonObject tagsOfPlayer(UUID player) {
    JsonObject value = new JsonObject();
    UUID id = player == null ? null : memberToClan.get(player);
    value.addProperty("present", id != null);
    value.addProperty("clanTag", clanTagOfPlayer(player));
    value.addProperty("effectiveRoleTag", roleTagOfPlayer(player));
    value.addProperty("prefix", tagPrefixOfPlayer(player));
    if (id != null) {
      Clan clan = clans.get(id);
      value.addProperty("clanId", id.toString());
      value.addProperty("nativeRole", clan.members.get(player).name());
      value.addProperty("customRole", clan.customRoles.get(player));
      value.addProperty("nativeRoleTag", roleTag(id, "native:" + clan.members.get(player).name()));
      value.addProperty("customRoleTag", roleTag(id, clan.customRoles.get(player)));
    }
    return value;
  }

  /** Assigns an existing custom role to a member of the actor's clan. */
  public ResultCode assignCustomRole(UUID actor, UUID target, String role) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    if (actor == null || target == null) return ResultCode.INVALID;
    UUID clanId =
        memberToClan.get(actor);
    if (clanId == null) return ResultCode.NO_PERMISSION;
    Clan clan =
        clans.get(clanId);
    if (!can(clan, actor, "clan.roles")
        || !Objects.equals(memberToClan.get(target), clanId)
        || role == null)
      return ResultCode.NO_PERMISSION;
    // The role is stored trimmed and lower-cased, matching customPermissions keys.
    if (!clan.customPermissions.containsKey(role.trim().toLowerCase(Locale.ROOT)))
      return ResultCode.NOT_FOUND;
    return update(
        clan,
        actor,
        "clan.custom_role.assign",
        candidate -> candidate.customRoles.put(target, role.trim().toLowerCase(Locale.ROOT)));
  }

  /**
   * Toggles one permission string on a custom role. Unlike setRolePermissions, the string is not
   * checked against permissionCatalog; it is only trimmed and lower-cased. An invalid role name is
   * reported as NO_PERMISSION and an unknown one as NOT_FOUND.
   */
  public ResultCode setCustomPermission(
      UUID actor, String role, String permission, boolean enabled) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    if (actor == null) return ResultCode.INVALID;
    UUID clanId =
        memberToClan.get(actor);
    if (clanId == null) return ResultCode.NO_PERMISSION;
    Clan clan =
        clans.get(clanId);
    if (!can(clan, actor, "clan.roles") || !validCustomRole(role) || permission == null
        || permission.isBlank()) return ResultCode.NO_PERMISSION;
    Set<String> permissions = clan.customPermissions.get(role.trim().toLowerCase(Locale.ROOT));
    if (permissions == null) return ResultCode.NOT_FOUND;
    String normalizedPermission = permission.trim().toLowerCase(Locale.ROOT);
    return update(
        clan,
        actor,
        "clan.custom_role.permission",
        candidate -> {
          Set<String> targetPermissions =
              candidate.customPermissions.get(role.trim().toLowerCase(Locale.ROOT));
          if (targetPermissions != null) {
            if (enabled) targetPermissions.add(normalizedPermission);
            else targetPermissions.remove(normalizedPermission);
          }
        });
  }

  /**
   * Only the owner may transfer, and only to a member of the same clan. The old owner becomes
   * OFFICER and the target OWNER in the same update, so the stored document still has one OWNER
   * equal to owner.
   */
  public ResultCode transfer(UUID actor, UUID target) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    if (actor == null || target == null) return ResultCode.INVALID;
    UUID clanId = memberToClan.get(actor);
    if (clanId == null) return ResultCode.NO_PERMISSION;
    Clan clan = clans.get(clanId);
    if (clan == null
        || !Objects.equals(clan.owner, actor)
        || !Objects.equals(memberToClan.get(target), clanId)) return ResultCode.NO_PERMISSION;
    return update(
        clan,
        actor,
        "clan.transfer",
        candidate -> {
          candidate.members.put(actor, ClanRole.OFFICER);
          candidate.members.put(target, ClanRole.OWNER);
          candidate.owner = target;
        });
  }

  /**
   * Deletes the document and, in one transaction, writes a clan.dissolve row for the owner plus a
   * clan.exit row for every other member. Memory is cleared only after the commit.
   * recordDissolution then starts the rejoin cooldown for the owner alone. The event snapshot
   * still lists every member, because the Clan object itself is not emptied.
   */
  public ResultCode dissolve(UUID actor) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (!config.enabled) return ResultCode.DENIED;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    if (actor == null) return ResultCode.INVALID;
    UUID clanId = memberToClan.get(actor);
    if (clanId == null) return ResultCode.NOT_FOUND;
    Clan clan = clans.get(clanId);
    if (clan == null || !Objects.equals(clan.owner, actor)) return ResultCode.NO_PERMISSION;
    try {
      store.transaction(
          tx -> {
            tx.delete("clan", clan.id.toString());
            tx.audit(actor.toString(), "clan.dissolve", clan.id.toString(), clan.name);
            auditDissolvedMembers(tx, clan, actor);
            return null;
          });
    } catch (SQLException e) {
      return ResultCode.PERSISTENCE_FAILURE;
    }
    clans.remove(clan.id);
    byName.remove(normalize(clan.name));
    byTag.remove(normalizeTag(clan.tag));
    clan.members.keySet().forEach(memberToClan::remove);
    invites.remove(clan.id);
    recordDissolution(clan, actor);
    post(new ClanEvent(ClanEvent.Type.DISSOLVED, clan.snapshot(), actor, "dissolve"));
    return ResultCode.SUCCESS;
  }

  public UUID clanOf(UUID player) {
    return player == null ? null : memberToClan.get(player);
  }

  // ---- membership history (rejoin cooldown and membership recency) ----

  private static final String EXIT_AUDIT = "clan.exit";
  /**
   * Audit action marking a manual cooldown end; loadHistory applies these after all exits.
   */
  private static final String COOLDOWN_CLEAR_AUDIT = "clan.cooldown.clear";

  /** Audit horizon for past clan memberships: 30 days. */
  private static final long HISTORY_MILLIS = 30L * 24 * 60 * 60 * 1000;

  /**
   * Wall-clock creation time per clan, from create or a clan.create audit row; removed on
   * dissolve.
   */
  private final Map<UUID, Long> clanCreatedAt = new ConcurrentHashMap<>();
  /**
   * Wall-clock join time per current member; recordExit removes it.
   */
  private final Map<UUID, Long> memberJoinedAt = new ConcurrentHashMap<>();
  /**
   * Player mapped to clan mapped to latest departure time. On load, only departures inside
   * HISTORY_MILLIS are kept.
   */
  private final Map<UUID, Map<UUID, Long>> pastClans = new ConcurrentHashMap<>();
  /**
   * Latest voluntary exit per player; the rejoin cooldown counts from it.
   */
  private final Map<UUID, Long> lastExitAt = new ConcurrentHashMap<>();
  /**
   * Wall-clock source for all history maps, replaceable through wallClock(LongSupplier).
   */
  private volatile LongSupplier wallClock = System::currentTimeMillis;

  /** Clocks the membership history in wall time; null restores the system clock. */
  public void wallClock(LongSupplier clock) {
    this.wallClock = clock == null ? System::currentTimeMillis : clock;
  }

  /** Epoch millis a clan document was persisted; 0 when unknown (legacy or dissolved). */
  public long createdAtMillis(UUID clan) {
    return clan == null ? 0L : clanCreatedAt.getOrDefault(clan, 0L);
  }

  /** Epoch millis the member joined their current clan; 0 when unknown. */
  public long joinedAtMillis(UUID player) {
    // Requires current membership, so a stale join time is not returned after leaving.
    return player == null || !memberToClan.containsKey(player)
        ? 0L
        : memberJoinedAt.getOrDefault(player, 0L);
  }

  /**
   * Was {@code player} a member of {@code clan} at any instant inside the last {@code windowMillis},
   * including right now. Partial overlap counts: leaving ten seconds ago is still recent membership.
   */
  public boolean memberWithin(UUID player, UUID clan, long windowMillis) {
    if (player == null || clan == null) return false;
    if (clan.equals(memberToClan.get(player))) return true;
    Long left = pastClans.getOrDefault(player, Map.of()).get(clan);
    // Example: left at 990,000 ms, clock at 1,000,000, window 60,000 gives a cutoff of 940,000, so
    // true. A negative window counts as 0, leaving only departures at or after the current
    // instant.
    return left != null && left >= wallClock.getAsLong() - Math.max(0L, windowMillis);
  }

  /** Clans the player left inside the last {@code windowMillis}, keyed to the final departure. */
  public Map<UUID, Long> recentClans(UUID player, long windowMillis) {
    // Uses the same cutoff as memberWithin but lists only recorded departures, never the current
    // clan.
    long since = wallClock.getAsLong() - Math.max(0L, windowMillis);
    Map<UUID, Long> result = new java.util.LinkedHashMap<>();
    if (player != null)
      pastClans.getOrDefault(player, Map.of()).forEach((clan, at) -> {
        if (at >= since) result.put(clan, at);
      });
    return result;
  }

  /** Remaining voluntary-exit cooldown; 0 when the player may join a clan. */
  public long rejoinCooldownMillis(UUID player) {
    // clanRejoinCooldownMinutes 10 gives a 600,000 ms window. An exit at 1,000,000 with the clock
    // at 1,200,000 leaves 400,000 ms. A zero or negative setting disables the cooldown.
    long window = (long) config.clanRejoinCooldownMinutes * 60_000L;
    Long exit = player == null ? null : lastExitAt.get(player);
    return window <= 0L || exit == null ? 0L : Math.max(0L, exit + window - wallClock.getAsLong());
  }

  /**
   * Ends a running rejoin cooldown. The clearing is written to the audit log, so it outlives a
   * restart (loadHistory drops exits older than the latest clearing). Returns false when no
   * cooldown was running or the write failed.
   */
  public boolean clearRejoinCooldown(UUID player, String actor) {
    if (player == null || rejoinCooldownMillis(player) <= 0L) return false;
    try {
      // The audit write comes first, so memory is cleared only when the clearing will also hold
      // after a reload. A blank or null actor is recorded as system.
      store.audit(player.toString(), COOLDOWN_CLEAR_AUDIT, player.toString(),
          actor == null || actor.isBlank() ? "system" : actor);
    } catch (SQLException failure) {
      return false;
    }
    lastExitAt.remove(player);
    return true;
  }

  /**
   * Called only after a committed exit. Departure and exit times merge with max, so an older time
   * applied later cannot move them backwards. voluntary decides whether the exit starts the rejoin
   * cooldown.
   */
  private void recordExit(UUID player, UUID clan, long at, boolean voluntary) {
    if (player == null || clan == null) return;
    memberJoinedAt.remove(player);
    pastClans
        .computeIfAbsent(player, ignored -> new ConcurrentHashMap<>())
        .merge(clan, at, Math::max);
    if (voluntary) lastExitAt.merge(player, at, Math::max);
  }

  /**
   * The dissolving owner's exit is the clan.dissolve row itself. loadHistory reads these clan.exit
   * rows as involuntary and that row as voluntary.
   */
  private void auditDissolvedMembers(SqliteStore.Transaction tx, Clan clan, UUID actor)
      throws SQLException {
    for (UUID member : clan.members.keySet()) {
      if (!member.equals(actor))
        tx.audit(member.toString(), EXIT_AUDIT, clan.id.toString(), "dissolve_member");
    }
  }

  /**
   * All members share one timestamp, and only the actor's exit counts as voluntary.
   */
  private void recordDissolution(Clan clan, UUID actor) {
    long at = wallClock.getAsLong();
    clanCreatedAt.remove(clan.id);
    for (UUID member : clan.members.keySet()) recordExit(member, clan.id, at, member.equals(actor));
  }

  /**
   * Clears and refills the four history maps from audit rows that latestAudit returns for these
   * actions. Rows whose actor or target is not a UUID are skipped. clan.create and clan.join give
   * join times for current members and past memberships otherwise, while every other listed action
   * is an exit. Voluntary exits always feed lastExitAt, even outside HISTORY_MILLIS. On a read
   * failure the maps stay empty, so join times read as 0 and no cooldown applies.
   */
  private void loadHistory() {
    clanCreatedAt.clear();
    memberJoinedAt.clear();
    pastClans.clear();
    lastExitAt.clear();
    long since = wallClock.getAsLong() - HISTORY_MILLIS;
    List<SqliteStore.AuditLatest> rows;
    try {
      rows =
          store.latestAudit(
              List.of("clan.create", "clan.join", "clan.leave", "clan.dissolve", EXIT_AUDIT,
                  COOLDOWN_CLEAR_AUDIT), 0L);
    } catch (SQLException | RuntimeException failure) {
      // The audit log is best-effort context; its absence must never cost a clan its membership.
      System.err.println("[ChampionsCore] Clan membership history unavailable: " + failure.getMessage());
      return;
    }
    Map<UUID, Long> cleared = new java.util.HashMap<>();
    for (SqliteStore.AuditLatest row : rows) {
      UUID player;
      UUID clan;
      try {
        player = UUID.fromString(row.actor());
        clan = UUID.fromString(row.target());
      } catch (RuntimeException ignored) {
        continue;
      }
      switch (row.action()) {
        case "clan.create" -> {
          // Creation time is kept only for clans that loaded; the creator is then handled like a
          // join.
          if (clans.containsKey(clan)) clanCreatedAt.merge(clan, row.at(), Math::max);
          joinedOrPast(player, clan, row.at(), since);
        }
        case "clan.join" -> joinedOrPast(player, clan, row.at(), since);
        case COOLDOWN_CLEAR_AUDIT -> cleared.merge(player, row.at(), Math::max);
        default -> {
          // Leaves and dissolutions are voluntary; kicks only when the kick cooldown is enabled.
          boolean voluntary =
              !EXIT_AUDIT.equals(row.action())
                  || ("kick".equals(row.detail()) && config.clanRejoinCooldownAfterKick);
          if (voluntary) lastExitAt.merge(player, row.at(), Math::max);
          if (row.at() >= since)
            pastClans
                .computeIfAbsent(player, ignored -> new ConcurrentHashMap<>())
                .merge(clan, row.at(), Math::max);
        }
      }
    }
    // Rows arrive unordered, so clearings are applied last: an exit at or before the latest
    // clearing no longer holds a cooldown.
    cleared.forEach((player, at) -> lastExitAt.computeIfPresent(player, (id, exit) -> exit <= at ? null : exit));
  }

  /**
   * A row for the player's current clan sets their join time, and max keeps the latest after a
   * rejoin. A row for any other clan inside the horizon counts as a past membership, since they
   * are no longer in it.
   */
  private void joinedOrPast(UUID player, UUID clan, long at, long since) {
    if (clan.equals(memberToClan.get(player))) memberJoinedAt.merge(player, at, Math::max);
    else if (at >= since) pastClans
        .computeIfAbsent(player, ignored -> new ConcurrentHashMap<>())
        .merge(clan, at, Math::max);
  }

  /**
   * Stages an owner dissolution inside a caller-owned transaction. The caller publishes the returned
   * memory update only after the enclosing SQLite transaction commits.
   */
  public Runnable stageDissolution(SqliteStore.Transaction tx, UUID actor) throws SQLException {
    UUID id = clanOf(actor);
    Clan clan = id == null ? null : clans.get(id);
    // Unlike dissolve, this throws IllegalStateException instead of returning a code, and it
    // consults neither eventDepth nor config.enabled.
    if (clan == null || !Objects.equals(clan.owner, actor) || recoveryRequired)
      throw new IllegalStateException("Clan cannot be dissolved");
    tx.delete("clan", id.toString());
    tx.audit(actor.toString(), "clan.dissolve", id.toString(), clan.name);
    auditDissolvedMembers(tx, clan, actor);
    // The returned task repeats dissolve's memory steps but posts no event; publishDissolved sends
    // one separately.
    return () -> {
      clans.remove(id);
      byName.remove(normalize(clan.name));
      byTag.remove(normalizeTag(clan.tag));
      clan.members.keySet().forEach(memberToClan::remove);
      invites.remove(id);
      recordDissolution(clan, actor);
    };
  }

  public boolean recoveryRequired() {
    return recoveryRequired;
  }

  /**
   * True while post is delivering an event on the calling thread, the same condition that makes
   * mutations return INVALID_STATE.
   */
  public boolean publishingEvent() {
    return eventDepth.get() > 0;
  }

  /**
   * A null snapshot posts nothing, and a null cause becomes "dissolve".
   */
  public void publishDissolved(ClanSnapshot snapshot, UUID actor, String cause) {
    if (snapshot != null)
      post(new ClanEvent(ClanEvent.Type.DISSOLVED, snapshot, actor, cause == null ? "dissolve" : cause));
  }

  public UUID clanIdOfPlayer(UUID player) {
    return clanOf(player);
  }

  public ClanSnapshot snapshot(UUID id) {
    Clan clan = id == null ? null : clans.get(id);
    return clan == null ? null : clan.snapshot();
  }

  public ClanSnapshot snapshotOf(UUID player) {
    UUID id = clanOf(player);
    return id == null ? null : snapshot(id);
  }

  /**
   * Builds a read view with one ClanInviteSnapshot per pending invite, including any whose expiry
   * passed since the last tick sweep. It adds one ClanRoleSnapshot per member carrying their
   * custom role's permission set, or an empty set when they hold none.
   */
  public ClanDetails details(UUID id) {
    if (id == null) return null;
    Clan clan = clans.get(id);
    if (clan == null) return null;
    List<ClanInviteSnapshot> pending =
        invites.getOrDefault(id, Map.of()).entrySet().stream()
            .map(entry -> new ClanInviteSnapshot(id, entry.getKey(), entry.getValue()))
            .toList();
    List<ClanRoleSnapshot> roles =
        clan.members.entrySet().stream()
            .map(
                entry ->
                    new ClanRoleSnapshot(
                        entry.getKey(),
                        entry.getValue(),
                        clan.customRoles.get(entry.getKey()),
                        clan.customRoles.containsKey(entry.getKey())
                            ? clan.customPermissions.getOrDefault(
                                clan.customRoles.get(entry.getKey()), Set.of())
                            : Set.of()))
            .toList();
    return new ClanDetails(clan.snapshot(), pending, roles, clan.description);
  }

  public Collection<ClanInviteSnapshot> invites(UUID id) {
    // An unknown clan yields an empty list.
    return details(id) == null ? List.of() : details(id).invites();
  }

  /**
   * Sorted by role name and detached from live state: every permission set is copied.
   */
  public Map<String, Set<String>> customRoleDefinitions(UUID clanId) {
    Clan clan = clanId == null ? null : clans.get(clanId);
    if (clan == null) return Map.of();
    Map<String, Set<String>> copy = new TreeMap<>();
    clan.customPermissions.forEach((name, permissions) -> copy.put(name, Set.copyOf(permissions)));
    return Collections.unmodifiableMap(copy);
  }

  /**
   * The names setRolePermissions accepts; setCustomPermission and the area lists in setMemberRoles
   * and setMemberDenied do not consult it.
   */
  public Set<String> permissionCatalog() {
    return Set.of(
        "clan.view",
        "clan.invite",
        "clan.recruit",
        "clan.kick",
        "clan.roles",
        "clan.dissolve",
        "clan.customize",
        "core.souls.transfer",
        "core.place",
        "core.upgrade",
        "core.raid_windows",
        "core.power",
        "core.refuel",
        "siege.declare",
        "core.build",
        "core.break",
        "core.interact",
        "core.souls",
        "core.storage.withdraw");
  }

  /**
   * The owner or a holder of clan.roles may toggle this. It returns SUCCESS without writing when
   * the target's effective right already matches. Otherwise both recruit overrides are cleared and
   * at most one is set, so the override differs from what the role alone grants. An OFFICER with
   * allowed=false gets a clan.recruit denial, a plain MEMBER with allowed=true gets a grant, and
   * restoring the role's default leaves no override.
   */
  public ResultCode setMemberRecruit(UUID actor, UUID target, boolean allowed) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    if (actor == null || target == null) return ResultCode.INVALID;
    UUID id = clanOf(actor);
    Clan clan = id == null ? null : clans.get(id);
    if (clan == null || !isMember(id, target)) return ResultCode.NO_PERMISSION;
    if (!actor.equals(clan.owner) && !can(clan, actor, "clan.roles"))
      return ResultCode.NO_PERMISSION;
    if (target.equals(clan.owner)) return ResultCode.INVALID_STATE;
    String key = "clan.recruit";
    if (can(clan, target, key) == allowed) return ResultCode.SUCCESS;
    return update(
        clan,
        actor,
        "clan.role.member_recruit",
        candidate -> {
          Set<String> granted =
              candidate.memberGranted.computeIfAbsent(target, ignored -> new HashSet<>());
          Set<String> denied =
              candidate.memberDenied.computeIfAbsent(target, ignored -> new HashSet<>());
          granted.remove(key);
          denied.remove(key);
          boolean byRole = candidate.roleGrants(target, key);
          if (allowed && !byRole) granted.add(key);
          if (!allowed && byRole) denied.add(key);
          if (granted.isEmpty()) candidate.memberGranted.remove(target);
          if (denied.isEmpty()) candidate.memberDenied.remove(target);
        });
  }

  public boolean canRecruit(UUID clanId, UUID player) {
    return can(clanId, player, "clan.recruit");
  }

  /**
   * Name and tag must be free or already belong to this clan, so a clan may keep them or change
   * only their case. The description may hold at most 80 characters with no ISO control characters
   * and is stored trimmed. update moves the byName and byTag entries after the commit.
   */
  public ResultCode customize(UUID actor, String name, String tag, String description) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    if (actor == null || description == null || description.length() > 80 || description.codePoints().anyMatch(Character::isISOControl))
      return ResultCode.INVALID;
    if (!validName(name)) return ResultCode.INVALID_NAME;
    if (!validTag(tag)) return ResultCode.INVALID_TAG;
    UUID clanId = memberToClan.get(actor);
    Clan clan = clanId == null ? null : clans.get(clanId);
    if (clan == null || !can(clan, actor, "clan.customize")) return ResultCode.NO_PERMISSION;
    UUID nameOwner = byName.get(normalize(name));
    UUID tagOwner = byTag.get(normalizeTag(tag));
    if (nameOwner != null && !clanId.equals(nameOwner)) return ResultCode.NAME_TAKEN;
    if (tagOwner != null && !clanId.equals(tagOwner)) return ResultCode.TAG_TAKEN;
    return update(
        clan,
        actor,
        "clan.customize",
        candidate -> {
          candidate.name = name.trim();
          candidate.tag = tag.trim();
          candidate.description = description.trim();
        });
  }

  /**
   * Only the eight area permissions can be denied this way, and only the owner may restrict the
   * owner. can checks memberDenied before anything else, so a denial here overrides any role
   * grant.
   */
  public ResultCode setMemberDenied(
      UUID actor, UUID target, String permission, boolean denied) {
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    if (recoveryRequired) return ResultCode.RECOVERY_REQUIRED;
    if (actor == null || target == null || permission == null) return ResultCode.INVALID;
    UUID id = clanOf(actor);
    Clan clan = id == null ? null : clans.get(id);
    String key = permission.trim().toLowerCase(Locale.ROOT);
    if (!Set.of(
                "core.build", "core.break", "core.interact", "core.souls",
                "core.power", "core.refuel", "core.storage.deposit",
                "core.storage.withdraw")
            .contains(key)) return ResultCode.INVALID;
    if (!can(clan, actor, "clan.roles") || !isMember(id, target))
      return ResultCode.NO_PERMISSION;
    if (target.equals(clan.owner) && !actor.equals(clan.owner)) return ResultCode.NO_PERMISSION;
    return update(
        clan,
        actor,
        "clan.role.member_denied",
        candidate -> {
          Set<String> values =
              candidate.memberDenied.computeIfAbsent(target, ignored -> new HashSet<>());
          if (denied) values.add(key);
          else values.remove(key);
          if (values.isEmpty()) candidate.memberDenied.remove(target);
        });
  }

  public Set<String> memberDenied(UUID clanId, UUID player) {
    Clan clan = clanId == null ? null : clans.get(clanId);
    return clan == null || player == null
        ? Set.of()
        : Set.copyOf(clan.memberDenied.getOrDefault(player, Set.of()));
  }

  public Collection<ClanSnapshot> snapshots() {
    return clans.values().stream().map(Clan::snapshot).toList();
  }

  public boolean isMember(UUID clanId, UUID player) {
    return clanId != null && player != null && Objects.equals(memberToClan.get(player), clanId);
  }

  public Set<UUID> memberIds(UUID clanId) {
    if (clanId == null) return Set.of();
    Clan clan = clans.get(clanId);
    return clan == null ? Set.of() : Set.copyOf(clan.members.keySet());
  }

  public boolean can(UUID clanId, UUID player, String permission) {
    return clanId != null && can(clans.get(clanId), player, permission);
  }

  public boolean hasPermission(UUID player, String permission) {
    UUID clanId = clanOf(player);
    return clanId != null && can(clanId, player, permission);
  }

  public ClanSnapshot findByName(String name) {
    if (name == null) return null;
    UUID id = byName.get(normalize(name));
    return id == null ? null : snapshot(id);
  }

  public ClanSnapshot findByTag(String tag) {
    if (tag == null) return null;
    UUID id = byTag.get(normalizeTag(tag));
    return id == null ? null : snapshot(id);
  }

  /**
   * NOT_FOUND when server.m_6846_().m_11255_(playerName) yields no player; otherwise delegates to
   * create with that player's id.
   */
  public ResultCode createByName(String playerName, String name, String tag) {
    ServerPlayer player = server.m_6846_().m_11255_(playerName);
    return player == null ? ResultCode.NOT_FOUND : create(player.m_20148_(), name, tag);
  }

  public ResultCode leaveByName(String playerName) {
    ServerPlayer player = server.m_6846_().m_11255_(playerName);
    return player == null ? ResultCode.NOT_FOUND : leave(player.m_20148_());
  }

  /**
   * Sweeps every clan's invites whose expiry is at or before currentTick and persists each
   * affected clan once, with the number removed as the audit detail. If a write fails, putIfAbsent
   * puts the removed invites back, so a newer invite for the same player is kept and a later tick
   * retries. Does nothing while disabled or in recovery, and posts no event for expiries.
   */
  public void tick(long currentTick) {
    if (!config.enabled || recoveryRequired) return;
    invites.forEach(
        (clanId, map) -> {
          Map<UUID, Long> expired = new LinkedHashMap<>();
          map.entrySet()
              .removeIf(
                  entry -> {
                    // An expiry equal to currentTick already counts as expired, matching accept
                    // and invite.
                    if (entry.getValue() > currentTick) return false;
                    expired.put(entry.getKey(), entry.getValue());
                    return true;
                  });
          if (expired.isEmpty()) return;
          Clan clan = clans.get(clanId);
          if (clan == null) return;
          try {
            persist(clan, map, "system", "clan.invite.expire", Integer.toString(expired.size()));
          } catch (SQLException failure) {
            expired.forEach(map::putIfAbsent);
            System.err.println(
                "[ChampionsCore] Could not persist expired clan invites: " + failure.getMessage());
          }
        });
  }

  /**
   * Decides in order: membership in this clan, explicit member denial, then explicit member grant,
   * where only clan.recruit is ever granted. Next come build, break and interact, which depend
   * only on the custom role: allowed with none, otherwise only if the role lists them. After that
   * OWNER has everything, OFFICER all but clan.dissolve, and everyone clan.view; the rest come
   * from the custom role. An OFFICER whose custom role lacks core.break cannot break.
   */
  private boolean can(Clan clan, UUID player, String permission) {
    if (permission == null
            || permission.isBlank()
            || clan == null
            || player == null
            || !Objects.equals(memberToClan.get(player), clan.id)) return false;
    permission = permission.trim().toLowerCase(Locale.ROOT);
    if (clan.memberDenied.getOrDefault(player, Set.of()).contains(permission)) return false;
    if (clan.memberGranted.getOrDefault(player, Set.of()).contains(permission)) return true;
    String customRole = clan.customRoles.get(player);
    if (Set.of("core.build", "core.break", "core.interact").contains(permission))
      return customRole == null
          || clan.customPermissions.getOrDefault(customRole, Set.of()).contains(permission);
    ClanRole role = clan.members.get(player);
    if (role == ClanRole.OWNER
        || (role == ClanRole.OFFICER && !permission.equals("clan.dissolve"))
        || permission.equals("clan.view")) return true;
    return customRole != null
        && clan.customPermissions
            .getOrDefault(customRole, Set.of())
            .contains(permission.toLowerCase(Locale.ROOT));
  }

  private void save(Clan clan, String actor, String action) {
    try {
      store.transaction(
          tx -> {
            tx.save("clan", clan.id.toString(), clan.toJson());
            tx.audit(actor, action, clan.id.toString(), clan.name);
            return null;
          });
    } catch (SQLException e) {
      throw new IllegalStateException("Could not save clan", e);
    }
  }

  @FunctionalInterface
  private interface TxExtra {
    void write(SqliteStore.Transaction tx) throws SQLException;
  }

  private ResultCode update(Clan current, UUID actor, String action, Consumer<Clan> mutation) {
    return update(current, actor, action, mutation, null);
  }

  /**
   * The clan is cloned through a JSON round trip, the mutation runs on the clone, and the clone is
   * saved with the clan's live invites so pending invites stay in the document. Only after the
   * commit does copyState move the clone into the live object, followed by the name, tag and
   * member indexes. The event type comes from action: clan.customize gives CUSTOMIZED, names
   * containing role or transfer give ROLE_CHANGED, and anything else gives MEMBERSHIP_CHANGED.
   */
  private ResultCode update(
      Clan current, UUID actor, String action, Consumer<Clan> mutation, TxExtra extra) {
    if (!config.enabled) return ResultCode.DENIED;
    if (eventDepth.get() > 0) return ResultCode.INVALID_STATE;
    // Captured before the mutation so departed members can be unindexed afterwards.
    Set<UUID> previousMembers = Set.copyOf(current.members.keySet());
    Clan candidate = Clan.fromJson(current.toJson());
    // A clan whose own serialized form does not parse back cannot be updated.
    if (candidate == null) return ResultCode.PERSISTENCE_FAILURE;
    mutation.accept(candidate);
    try {
      store.transaction(
          tx -> {
            tx.save(
                "clan",
                candidate.id.toString(),
                candidate.toJson(invites.getOrDefault(candidate.id, Map.of())));
            tx.audit(actor.toString(), action, candidate.id.toString(), candidate.name);
            if (extra != null) extra.write(tx);
            return null;
          });
    } catch (SQLException e) {
      return ResultCode.PERSISTENCE_FAILURE;
    }
    // The two-argument removes drop an entry only while it still points at this clan.
    byName.remove(normalize(current.name), current.id);
    byTag.remove(normalizeTag(current.tag), current.id);
    copyState(current, candidate);
    byName.put(normalize(current.name), current.id);
    byTag.put(normalizeTag(current.tag), current.id);
    previousMembers.forEach(
        member -> {
          // A departed member is unindexed only if still mapped to this clan, then every member of
          // the new state is (re)mapped to it.
          if (!candidate.members.containsKey(member)) memberToClan.remove(member, current.id);
        });
    candidate.members.keySet().forEach(member -> memberToClan.put(member, current.id));
    var type =
        action.equals("clan.customize")
            ? ClanEvent.Type.CUSTOMIZED
            : action.contains("role") || action.contains("transfer")
                ? ClanEvent.Type.ROLE_CHANGED
                : ClanEvent.Type.MEMBERSHIP_CHANGED;
    post(new ClanEvent(type, current.snapshot(), actor, action));
    return ResultCode.SUCCESS;
  }

  /**
   * Overwrites every mutable field of target in place, so references to the live Clan stay valid.
   * Per-member overrides for players no longer in members are dropped. Custom permission sets are
   * rebuilt as concurrent sets copied from source rather than shared with it.
   */
  private static void copyState(Clan target, Clan source) {
    target.name = source.name;
    target.tag = source.tag;
    target.description = source.description;
    target.roleTags.clear();
    target.roleTags.putAll(source.roleTags);
    target.memberDenied.clear();
    source.memberDenied.forEach(
        (player, denied) -> {
          if (source.members.containsKey(player))
            target.memberDenied.put(player, new HashSet<>(denied));
        });
    target.memberGranted.clear();
    source.memberGranted.forEach(
        (player, granted) -> {
          if (source.members.containsKey(player))
            target.memberGranted.put(player, new HashSet<>(granted));
        });
    target.owner = source.owner;
    target.members.clear();
    target.members.putAll(source.members);
    target.customRoles.clear();
    target.customRoles.putAll(source.customRoles);
    target.customPermissions.clear();
    source.customPermissions.forEach(
        (role, permissions) ->
            target.customPermissions.put(role, ConcurrentHashMap.newKeySet(permissions.size())));
    source.customPermissions.forEach(
        (role, permissions) -> target.customPermissions.get(role).addAll(permissions));
  }

  /**
   * Mutable clan state. The service changes live instances only through copyState after a commit
   * and builds candidates by JSON round trip.
   */
  public static final class Clan {
    private final UUID id;
    private String name;
    private String tag;
    private String description = "";
    /** Cosmetic display tags by role key (native:&lt;ROLE&gt; or custom:&lt;role&gt;); not authority. */
    private final Map<String, String> roleTags = new LinkedHashMap<>();
    private UUID owner;
    /**
     * Player mapped to native role; any clan that load accepts has exactly one OWNER, equal to
     * owner.
     */
    private final Map<UUID, ClanRole> members = new LinkedHashMap<>();
    /**
     * Player mapped to custom role name, a key into customPermissions; optional per member.
     */
    private final Map<UUID, String> customRoles = new LinkedHashMap<>();
    /**
     * Custom role name mapped to permission strings, lower-cased when read from JSON.
     */
    private final Map<String, Set<String>> customPermissions = new LinkedHashMap<>();
    /**
     * Per-member denials, checked first in can.
     */
    private final Map<UUID, Set<String>> memberDenied = new LinkedHashMap<>();
    /**
     * Per-member grants; only clan.recruit ever appears here.
     */
    private final Map<UUID, Set<String>> memberGranted = new LinkedHashMap<>();

    /**
     * Applies the role rules of the service's can without the membership check, the member
     * overrides or the build/break/interact rule. setMemberRecruit uses it to learn what the role
     * alone gives.
     */
    private boolean roleGrants(UUID player, String permission) {
      ClanRole role = members.get(player);
      if (role == null) return false;
      if (role == ClanRole.OWNER
          || (role == ClanRole.OFFICER && !permission.equals("clan.dissolve"))
          || permission.equals("clan.view")) return true;
      String custom = customRoles.get(player);
      return custom != null
          && customPermissions.getOrDefault(custom, Set.of()).contains(permission);
    }

    private Clan(UUID id, String name, String tag, UUID owner) {
      this.id = id;
      this.name = name;
      this.tag = tag;
      this.owner = owner;
    }

    private ClanSnapshot snapshot() {
      return new ClanSnapshot(id, name, tag, owner, members);
    }

    /**
     * Serializes with no invites, for cloning in update and for creation.
     */
    private JsonObject toJson() {
      return toJson(Map.of());
    }

    /**
     * fromJson acts only on areaPermissionsVersion. Overrides for non-members and empty grant sets
     * are left out, and owner must be non-null.
     */
    private JsonObject toJson(Map<UUID, Long> pendingInvites) {
      JsonObject o = new JsonObject();
      o.addProperty("id", id.toString());
      o.addProperty("name", name);
      o.addProperty("tag", tag);
      o.addProperty("owner", owner.toString());
      o.addProperty("description", description);
      o.addProperty("roleTagsVersion", 1);
      JsonObject tags = new JsonObject();
      roleTags.forEach(tags::addProperty);
      o.add("roleTags", tags);
      JsonArray a = new JsonArray();
      members.forEach(
          (uuid, role) -> {
            JsonObject m = new JsonObject();
            m.addProperty("uuid", uuid.toString());
            m.addProperty("role", role.name());
            a.add(m);
          });
      o.add("members", a);
      JsonArray custom = new JsonArray();
      customRoles.forEach(
          (uuid, role) -> {
            JsonObject value = new JsonObject();
            value.addProperty("uuid", uuid.toString());
            value.addProperty("role", role);
            custom.add(value);
          });
      o.add("customRoles", custom);
      JsonObject permissions = new JsonObject();
      customPermissions.forEach(
          (role, values) -> {
            JsonArray entries = new JsonArray();
            values.forEach(entries::add);
            permissions.add(role, entries);
          });
      o.add("customPermissions", permissions);
      o.addProperty("areaPermissionsVersion", 1);
      JsonObject denied = new JsonObject();
      memberDenied.forEach(
          (player, values) -> {
            if (members.containsKey(player)) {
              JsonArray entries = new JsonArray();
              values.forEach(entries::add);
              denied.add(player.toString(), entries);
            }
          });
      o.add("memberDenied", denied);
      JsonObject granted = new JsonObject();
      memberGranted.forEach(
          (player, values) -> {
            if (members.containsKey(player) && !values.isEmpty()) {
              JsonArray entries = new JsonArray();
              values.forEach(entries::add);
              granted.add(player.toString(), entries);
            }
          });
      o.add("memberGranted", granted);
      JsonArray pending = new JsonArray();
      if (pendingInvites != null)
        pendingInvites.forEach(
            (player, expires) -> {
              JsonObject invite = new JsonObject();
              invite.addProperty("player", player.toString());
              invite.addProperty("expires", expires);
              pending.add(invite);
            });
      o.add("invites", pending);
      return o;
    }

    /**
     * Any RuntimeException, such as a missing field, a bad UUID, an unknown ClanRole, or an
     * invalid or duplicate role tag, makes the whole clan unreadable (null). Role tags are parsed
     * after customRoles and customPermissions, because roleKey needs the custom roles to resolve
     * custom: keys. A document without areaPermissionsVersion gets build, break and interact added
     * to every custom role.
     */
    private static Clan fromJson(JsonElement e) {
      try {
        JsonObject o = e.getAsJsonObject();
        Clan clan =
            new Clan(
                UUID.fromString(o.get("id").getAsString()),
                o.get("name").getAsString(),
                o.get("tag").getAsString(),
                UUID.fromString(o.get("owner").getAsString()));
        clan.description = o.has("description") ? o.get("description").getAsString() : "";
        for (JsonElement member : o.getAsJsonArray("members")) {
          JsonObject m = member.getAsJsonObject();
          clan.members.put(
              UUID.fromString(m.get("uuid").getAsString()),
              ClanRole.valueOf(m.get("role").getAsString()));
        }
        if (o.has("customRoles"))
          for (JsonElement value : o.getAsJsonArray("customRoles")) {
            JsonObject custom = value.getAsJsonObject();
            clan.customRoles.put(
                UUID.fromString(custom.get("uuid").getAsString()), custom.get("role").getAsString());
          }
        if (o.has("customPermissions")) {
          JsonObject permissions = o.getAsJsonObject("customPermissions");
          for (String role : permissions.keySet()) {
            Set<String> values = ConcurrentHashMap.newKeySet();
            for (JsonElement value : permissions.getAsJsonArray(role))
              values.add(value.getAsString().toLowerCase(Locale.ROOT));
            clan.customPermissions.put(role, values);
          }
        }
        if (o.has("roleTags")) {
          Set<String> unique = new HashSet<>();
          for (Map.Entry<String, JsonElement> entry : o.getAsJsonObject("roleTags").entrySet()) {
            String key = roleKey(clan, entry.getKey());
            String tag = entry.getValue().getAsString();
            if (key == null
                || !tag.matches("[A-Za-z0-9_-]{2,12}")
                || !unique.add(normalize(tag)))
              throw new IllegalArgumentException("invalid_role_tag");
            clan.roleTags.put(key, tag);
          }
        }
        if (!o.has("areaPermissionsVersion"))
          clan.customPermissions.values()
              .forEach(values -> values.addAll(Set.of("core.build", "core.break", "core.interact")));
        if (o.has("memberDenied")) {
          JsonObject denied = o.getAsJsonObject("memberDenied");
          for (String player : denied.keySet()) {
            UUID id = UUID.fromString(player);
            // Overrides for players who are not members are ignored.
            if (!clan.members.containsKey(id)) continue;
            Set<String> values = new HashSet<>();
            for (JsonElement value : denied.getAsJsonArray(player))
              values.add(value.getAsString().toLowerCase(Locale.ROOT));
            clan.memberDenied.put(id, values);
          }
        }
        if (o.has("memberGranted")) {
          JsonObject granted = o.getAsJsonObject("memberGranted");
          for (String player : granted.keySet()) {
            UUID id = UUID.fromString(player);
            if (!clan.members.containsKey(id)) continue;
            Set<String> values = new HashSet<>();
            for (JsonElement value : granted.getAsJsonArray(player)) {
              String permission = value.getAsString().toLowerCase(Locale.ROOT);
              // clan.recruit is the only grant accepted; any other stored grant is dropped.
              if (permission.equals("clan.recruit")) values.add(permission);
            }
            if (!values.isEmpty()) clan.memberGranted.put(id, values);
          }
        }
        return clan;
      } catch (RuntimeException ignored) {
        return null;
      }
    }
  }

  /**
   * Trims and lower-cases with Locale.ROOT so matching does not depend on the server locale: "
   * Alpha " and "alpha" share one key.
   */
  private static String normalize(String value) {
    return value.trim().toLowerCase(Locale.ROOT);
  }

  /**
   * Same rule as normalize, applied to tag keys.
   */
  private static String normalizeTag(String value) {
    return value.trim().toLowerCase(Locale.ROOT);
  }

  /**
   * Accepts 3 to 24 letters, digits or underscores after trimming.
   */
  private static boolean validName(String value) {
    return value != null && value.trim().matches("[A-Za-z0-9_]{3,24}");
  }

  /**
   * Accepts 2 to 6 letters or digits after trimming.
   */
  private static boolean validTag(String value) {
    return value != null && value.trim().matches("[A-Za-z0-9]{2,6}");
  }

  /**
   * Accepts 2 to 20 letters, digits, underscores or hyphens after trimming.
   */
  private static boolean validCustomRole(String value) {
    return value != null && value.trim().matches("[A-Za-z0-9_-]{2,20}");
  }

  /**
   * Tick clock for invite expiry: the injected CoreClock when given, otherwise server.m_129921_().
   */
  private long now() {
    return clock == null ? server.m_129921_() : clock.now();
  }

  /**
   * Malformed input stops parsing and returns the invites read before it; a missing array gives an
   * empty map.
   */
  private static Map<UUID, Long> parseInvites(JsonElement value) {
    Map<UUID, Long> result = new LinkedHashMap<>();
    try {
      JsonObject root = value.getAsJsonObject();
      if (!root.has("invites")) return result;
      for (JsonElement element : root.getAsJsonArray("invites")) {
        JsonObject invite = element.getAsJsonObject();
        result.put(
            UUID.fromString(invite.get("player").getAsString()), invite.get("expires").getAsLong());
      }
    } catch (RuntimeException ignored) {
    }
    return result;
  }

  /**
   * Per-thread nesting count of post calls. Because it is a ThreadLocal, an event posted on one
   * thread does not block mutations on another.
   */
  private final ThreadLocal<Integer> eventDepth = ThreadLocal.withInitial(() -> 0);

  /**
   * Raises the depth around the bus post and restores it in finally, so a throwing listener cannot
   * leave mutations locked. Listener RuntimeExceptions are logged and swallowed and never reach
   * the caller.
   */
  private void post(Event event) {
    int depth = eventDepth.get();
    eventDepth.set(depth + 1);
    try {
      MinecraftForge.EVENT_BUS.post(event);
    } catch (RuntimeException exception) {
      System.err.println("[ChampionsCore] Clan event listener failed: " + exception.getMessage());
    } finally {
      eventDepth.set(depth);
    }
  }

  private void persist(Clan clan, Map<UUID, Long> pending, UUID actor, String action, String detail)
      throws SQLException {
    // A null actor is audited as system.
    persist(clan, pending, actor == null ? "system" : actor.toString(), action, detail);
  }

  /**
   * Saves the document with the given invite map and one audit row in a single transaction. Invite
   * changes use it, leaving the clan's other state as it is.
   */
  private void persist(
      Clan clan, Map<UUID, Long> pending, String actor, String action, String detail)
      throws SQLException {
    store.transaction(
        tx -> {
          tx.save("clan", clan.id.toString(), clan.toJson(pending));
          tx.audit(actor, action, clan.id.toString(), detail);
          return null;
        });
  }

  private void audit(UUID actor, String action, UUID target, String detail) {
    try {
      store.audit(actor.toString(), action, target.toString(), detail);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }
}
