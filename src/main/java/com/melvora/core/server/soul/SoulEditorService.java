/*
 * Runs the server side of the soul placement editor, where one player edits one base's souls while
 * standing still inside an overview UI session. begin opens a per-player Session keyed by player
 * UUID. lock takes timed leases on souls, which renew extends. save either stages drafts or
 * commits batches through SoulPlacementService. validSession, pruneLocks and tick keep checking
 * the base, siege, combat, position and UI state, and drop sessions or leases once those checks
 * fail. projection turns the live session into JSON for the client, and damaged feeds a shared
 * combat map that every availability check reads.
 */
package com.melvora.core.server.soul;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.CoreState;
import com.melvora.core.api.model.SiegeState;
import com.melvora.core.api.ui.CoreMenuProtocol;
import com.melvora.core.api.ui.UiSession;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.ui.CoreUiSessions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Server-owned Editor sessions, leases and runtime-placement staging. */
public final class SoulEditorService {

    /**
     * Shared Gson instance, used to decode placements from client JSON and to re-encode staged
     * placements when a commit request is rebuilt into a batch.
     */
    private static final Gson JSON = new Gson();
    /**
     * Lease and session lifetime in server clock units. Every begin, lock, renew and successful
     * save sets expiry to now plus this value.
     */
    public static final long LOCK_TICKS = 600L;
    /**
     * Minimum gap between renewals that do any work. Calls that arrive sooner return SUCCESS
     * without touching expiry.
     */
    public static final long RENEW_INTERVAL_TICKS = 200L;

    private final ChampionsCoreServer core;
    private final SoulService souls;
    private final SoulPlacementService placements;
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Last damage time per entity UUID, written by damaged and read by inCombat. tick drops
     * entries once they are 400 or more old.
     */
    private final Map<UUID, Long> combat = new HashMap<>();

    /**
     * A lease on one soul. generation is the SoulRecord seen when the lease was first taken and
     * revision is the placement revision at that moment. Later checks compare both against current
     * values to detect changes made elsewhere.
     */
    private record Lock(UUID owner, UUID baseId, SoulRecord generation, long revision, long expires) {}

    /**
     * Per-player editor state. token must be echoed by save and cancel. body and dimension pin the
     * player to where begin was called. staged holds drafts keyed by soul, and failures holds
     * reason strings shown to the client.
     */
    private static final class Session {
        final UUID token = UUID.randomUUID();
        final UUID player, baseId, sessionId;
        final Vec3 body;
        final String dimension;
        final Map<UUID, Lock> locks = new LinkedHashMap<>();
        /**
         * Drafts added by save "draft" requests. Insertion order is kept, and save caps the map at
         * 16 entries.
         */
        final Map<UUID, SoulPlacementService.BatchItem> staged = new LinkedHashMap<>();
        final Set<UUID> applyPending = new LinkedHashSet<>();
        final Map<UUID, String> failures = new LinkedHashMap<>();
        UUID selected;
        long expires;
        long lastRenew;
        Session(UUID player, UUID baseId, UUID sessionId, Vec3 body, String dimension, long expires) {
            this.player = player;
            this.baseId = baseId;
            this.sessionId = sessionId;
            this.body = body;
            this.dimension = dimension;
            this.expires = expires;
            // Starting lastRenew at the creation time means a renew within RENEW_INTERVAL_TICKS of
            // begin is a no-op.
            this.lastRenew = expires - LOCK_TICKS;
        }
    }

    public SoulEditorService(ChampionsCoreServer core, SoulService souls, SoulPlacementService placements) {
        this.core = core;
        this.souls = souls;
        this.placements = placements;
    }

    /**
     * Every listed siege phase blocks editing for the besieged base. Any other state, including
     * states added later, allows it.
     */
    public static boolean blocksEditing(SiegeState state) {
        return switch (state) {
            case DECLARED, NOTICE, READY_CHECK, DEPLOYMENT, ARMING, ACTIVE, RECOVERY -> true;
            default -> false;
        };
    }

    /**
     * Entities that were never damaged default to Long.MIN_VALUE / 2, so now minus that value
     * stays a large positive number without overflowing and never counts as combat. With a full
     * Long.MIN_VALUE the subtraction would wrap negative and every entity would read as in combat.
     */
    private boolean inCombat(UUID entity) {
        return entity != null && core.server().m_129921_()
                - combat.getOrDefault(entity, Long.MIN_VALUE / 2) < 400L;
    }


    /**
     * A null state counts as not editable. Only the three siege-related core states are refused.
     */
    public static boolean editableCoreState(CoreState state) {
        return state != null && switch (state) {
            case UNDER_SIEGE, BREACHED, RECOVERY -> false;
            default -> true;
        };
    }

    /**
     * Base-level gate, checked in order: editor access, a known base in an editable state, no
     * blocking siege on that base, then the player being out of combat with f_20916_ not positive.
     * The first failure decides the code returned.
     */
    private ResultCode baseAvailable(ServerPlayer player, UUID baseId) {
        ResultCode access = souls.editorBaseAccess(player, baseId);
        if (access != ResultCode.SUCCESS) {
            return access;
        }
        BaseCoreSnapshot base = core.cores().snapshot(baseId);
        if (base == null || !editableCoreState(base.state())) {
            return ResultCode.INVALID_STATE;
        }
        if (core.sieges().liveSnapshots().stream()
                .anyMatch(s -> baseId.equals(s.coreId()) && blocksEditing(s.state()))) {
            return ResultCode.INVALID_STATE;
        }
        if (inCombat(player.m_20148_())
                || player.f_20916_ > 0) {
            return ResultCode.CONFLICT;
        }
        return ResultCode.SUCCESS;
    }

    /**
     * Adds soul-level checks on top of baseAvailable, or stops after it when soulId is null. The
     * soul's mob must exist on the same m_9236_ as the player, not be blocked by placements, and
     * have no m_5448_ target, combat mark or positive f_20916_.
     */
    public ResultCode available(ServerPlayer player, UUID baseId, UUID soulId) {
        ResultCode result = baseAvailable(player, baseId);
        if (result != ResultCode.SUCCESS) {
            return result;
        }
        if (soulId == null) {
            return ResultCode.SUCCESS;
        }
        ResultCode access = souls.editorAccess(player, baseId, soulId);
        if (access != ResultCode.SUCCESS) {
            return access;
        }
        SoulRecord soul = souls.find(soulId);
        Mob mob = souls.entity(soul);
        if (mob == null || mob.m_9236_() != player.m_9236_()) {
            return ResultCode.PROVIDER_UNAVAILABLE;
        }
        if (placements.blocked(soulId)) {
            return ResultCode.RECOVERY_REQUIRED;
        }
        if (mob.m_5448_() != null || inCombat(mob.m_20148_())
                || mob.f_20916_ > 0) {
            return ResultCode.CONFLICT;
        }
        // Only other players' live leases block. The caller's own leases are skipped, so lock,
        // save and pruneLocks can call this on souls the caller already holds.
        for (Session session : sessions.values()) {
            if (!session.player.equals(player.m_20148_())) {
                Lock lock = session.locks.get(soulId);
                if (lock != null
                        && lock.expires() > core.server().m_129921_()) {
                    return ResultCode.CONFLICT;
                }
            }
        }
        return ResultCode.SUCCESS;
    }

    /**
     * Turns the availability result into a client reason. It is empty on success and "EDITOR_BUSY"
     * for CONFLICT. For PROVIDER_UNAVAILABLE on a soul it uses the soul service's NPC-specific
     * text, and otherwise the enum name.
     */
    public String blockDetail(ServerPlayer player, UUID baseId, UUID soulId) {
        ResultCode result = available(player, baseId, soulId);
        if (result == ResultCode.PROVIDER_UNAVAILABLE && soulId != null) {
            return souls.editorNpcProblem(soulId);
        }
        return result == ResultCode.SUCCESS ? ""
                : result == ResultCode.CONFLICT ? "EDITOR_BUSY" : result.name();
    }

    /**
     * Opens or refreshes the caller's session. A session can only start from an active OVERVIEW UI
     * session, and the player's current position and dimension are stored for validSession to
     * enforce later.
     */
    public ResultCode begin(ServerPlayer player, UUID baseId, UUID soulId) {
        core.requireServerThread();
        ResultCode allowed = available(player, baseId, soulId);
        if (allowed != ResultCode.SUCCESS) {
            return allowed;
        }
        UiSession ui = core.uiSessions().active(player);
        if (ui == null || !CoreMenuProtocol.OVERVIEW.equals(ui.type())) {
            return ResultCode.DENIED;
        }
        Session existing = sessions.get(player.m_20148_());
        // Re-beginning on the same base in the same UI session keeps the token, locks and staged
        // drafts and only extends expiry. A different base or UI session replaces the whole session.
        if (existing != null && existing.baseId.equals(baseId)
                && existing.sessionId.equals(ui.id())) {
            existing.selected = soulId;
            existing.expires = core.server().m_129921_() + LOCK_TICKS;
            return ResultCode.SUCCESS;
        }
        Session session = new Session(player.m_20148_(), baseId, ui.id(), player.m_20182_(),
                player.m_9236_().m_46472_().m_135782_().toString(),
                core.server().m_129921_() + LOCK_TICKS);
        session.selected = soulId;
        sessions.put(player.m_20148_(), session);
        return ResultCode.SUCCESS;
    }

    /**
     * Changes only the selected soul. A null id clears the selection, while a non-null id must
     * resolve to a soul whose coreId is this session's base.
     */
    public ResultCode select(ServerPlayer player, UUID soulId) {
        core.requireServerThread();
        Session session = validSession(player);
        if (session == null) {
            return ResultCode.DENIED;
        }
        if (soulId != null) {
            SoulRecord soul = souls.find(soulId);
            if (soul == null || !session.baseId.equals(soul.coreId())) {
                return ResultCode.NOT_FOUND;
            }
        }
        session.selected = soulId;
        return ResultCode.SUCCESS;
    }

    /**
     * Takes or extends a lease once the soul passes available for the session's base.
     */
    public ResultCode lock(ServerPlayer player, UUID soulId) {
        core.requireServerThread();
        if (soulId == null) {
            return ResultCode.INVALID;
        }
        Session session = validSession(player);
        if (session == null) {
            return ResultCode.DENIED;
        }
        ResultCode allowed = available(player, session.baseId, soulId);
        if (allowed != ResultCode.SUCCESS) {
            return allowed;
        }
        // Reads the held lease before replacing it, so a re-lock keeps the original generation and
        // revision and only moves expiry forward. A fresh lease snapshots the current record and
        // the current placement revision.
        Lock held = session.locks.get(soulId);
        SoulRecord soul = souls.find(soulId);
        if (soul == null) {
            return ResultCode.NOT_FOUND;
        }
        long expires = core.server().m_129921_() + LOCK_TICKS;
        session.locks.put(soulId, new Lock(player.m_20148_(), session.baseId,
                held == null ? soul : held.generation(),
                held == null ? placements.revision(soulId) : held.revision(), expires));
        session.selected = soulId;
        return ResultCode.SUCCESS;
    }

    /**
     * Throttled keep-alive for the session and all its leases. For example, with lastRenew 1000, a
     * call at 1150 changes nothing, while a call at 1200 sets lastRenew to 1200 and expiry to
     * 1800.
     */
    public ResultCode renew(ServerPlayer player) {
        core.requireServerThread();
        Session session = validSession(player);
        if (session == null) {
            return ResultCode.DENIED;
        }
        long now = core.server().m_129921_();
        if (now - session.lastRenew < RENEW_INTERVAL_TICKS) {
            return ResultCode.SUCCESS;
        }
        session.lastRenew = now;
        session.expires = now + LOCK_TICKS;
        // Prunes before extending, so leases that expired or went stale are dropped instead of
        // being revived by the loop below.
        pruneLocks(player, session, now);
        // Iterates over a copy because each lease is replaced in the same map during the loop.
        for (var entry : List.copyOf(session.locks.entrySet())) {
            Lock lock = entry.getValue();
            session.locks.put(entry.getKey(), new Lock(lock.owner(), lock.baseId(),
                    lock.generation(), lock.revision(), now + LOCK_TICKS));
        }
        return ResultCode.SUCCESS;
    }

    /**
     * Works without a valid session, so a client can still release leases after its session has
     * failed the checks. A null soulId clears every lease and draft, while an id clears only that
     * soul's lease and draft.
     */
    public ResultCode unlock(ServerPlayer player, UUID soulId) {
        core.requireServerThread();
        Session session = sessions.get(player.m_20148_());
        if (session == null) {
            return ResultCode.SUCCESS;
        }
        if (soulId == null) {
            session.locks.clear();
            session.staged.clear();
        } else {
            session.locks.remove(soulId);
            session.staged.remove(soulId);
        }
        return ResultCode.SUCCESS;
    }

    /**
     * Accepts four payload shapes, all after a token match: a "placements" array, a single
     * soulId/revision/placement, a "draft" that is only staged, or a "commit" list of staged soul
     * ids. Any malformed JSON, missing field or bad UUID throws and is caught at the end as
     * INVALID, including a missing token.
     */
    public ResultCode save(ServerPlayer player, String payload) {
        core.requireServerThread();
        Session session = validSession(player);
        if (session == null) {
            return ResultCode.DENIED;
        }
        try {
            JsonObject root = JsonParser.parseString(payload).getAsJsonObject();
            if (!session.token.toString().equals(root.get("token").getAsString())) {
                return ResultCode.CONFLICT;
            }
            // The single-item form is rebuilt into a one-element array so it shares the batch path
            // below.
            JsonArray values = root.getAsJsonArray("placements");
            if (values == null && root.has("soulId") && root.has("placement")) {
                JsonObject item = new JsonObject();
                item.add("soulId", root.get("soulId"));
                item.add("revision", root.get("revision"));
                item.add("placement", root.get("placement"));
                values = new JsonArray();
                values.add(item);
            }
            // Draft staging runs the same lease, revision, generation and availability checks as a
            // commit but stores the result without saving. A new soul cannot be staged once 16
            // drafts exist, while replacing an existing draft is allowed.
            if (values == null && root.has("draft")) {
                JsonObject item = root.getAsJsonObject("draft");
                UUID id = UUID.fromString(item.get("soulId").getAsString());
                Lock lock = session.locks.get(id);
                if (lock == null || lock.expires() <= core.server().m_129921_()) {
                    return ResultCode.DENIED;
                }
                long revision = item.get("revision").getAsLong();
                if (revision != lock.revision() || !lock.generation().equals(souls.find(id))
                        || available(player, session.baseId, id) != ResultCode.SUCCESS) {
                    return ResultCode.CONFLICT;
                }
                if (session.staged.size() >= 16 && !session.staged.containsKey(id))
                    return ResultCode.INVALID;
                session.staged.put(id, new SoulPlacementService.BatchItem(id, revision,
                        decodePlacement(session, id, item.get("placement"))));
                return ResultCode.SUCCESS;
            }
            // A commit rebuilds JSON items from staged drafts, using the revision recorded at
            // staging. It is then checked again below like any other batch, and one unknown id
            // fails the whole request with NOT_FOUND.
            if (values == null && root.has("commit")) {
                values = new JsonArray();
                for (JsonElement id : root.getAsJsonArray("commit")) {
                    SoulPlacementService.BatchItem staged = session.staged.get(UUID.fromString(id.getAsString()));
                    if (staged == null) return ResultCode.NOT_FOUND;
                    JsonObject item = new JsonObject();
                    item.addProperty("soulId", staged.soulId().toString());
                    item.addProperty("revision", staged.expectedRevision());
                    item.add("placement", JSON.toJsonTree(staged.placement()));
                    values.add(item);
                }
            }
            // Batches must hold 1 to 16 items. An empty "placements" or "commit" array is INVALID.
            if (values == null || values.size() == 0
                    || values.size() > 16) {
                return ResultCode.INVALID;
            }
            List<SoulPlacementService.BatchItem> batch = new ArrayList<>();
            for (var element : values) {
                JsonObject item = element.getAsJsonObject();
                UUID id = UUID.fromString(item.get("soulId").getAsString());
                Lock lock = session.locks.get(id);
                if (lock == null || lock.expires() <= core.server().m_129921_()) {
                    return fail(session, id, ResultCode.DENIED);
                }
                long revision = item.get("revision").getAsLong();
                // A revision or generation mismatch returns CONFLICT without adding a failure
                // entry. Missing leases and failed availability are recorded through fail.
                if (revision != lock.revision() || !lock.generation().equals(souls.find(id))) {
                    return ResultCode.CONFLICT;
                }
                if (available(player, session.baseId, id) != ResultCode.SUCCESS) {
                    return fail(session, id, ResultCode.CONFLICT);
                }
                batch.add(new SoulPlacementService.BatchItem(id, revision,
                        decodePlacement(session, id, item.get("placement"))));
            }
            // The callback is given to saveBatch to re-check the session, leases, generations and
            // availability. It returns CONFLICT if the session was replaced or any item no longer
            // qualifies.
            ResultCode result = placements.saveBatch(session.baseId, batch, () -> {
                if (validSession(player) != session) return ResultCode.CONFLICT;
                for (var item : batch) {
                    Lock current = session.locks.get(item.soulId());
                    if (current == null || !current.generation().equals(souls.find(item.soulId()))
                            || available(player, session.baseId, item.soulId()) != ResultCode.SUCCESS) {
                        return ResultCode.CONFLICT;
                    }
                }
                return ResultCode.SUCCESS;
            });
            // On failure every batch soul gets the result name, then per-point diagnostics from
            // the placement service overwrite entries for the souls they name, for example
            // "POINT:3:" followed by the diagnostic reason.
            if (result != ResultCode.SUCCESS) {
                batch.forEach(b -> session.failures.put(b.soulId(), result.name()));
                placements.validationFailures().forEach((id, diag) -> session.failures.put(id,
                        "POINT:" + diag.point() + ":" + diag.reason()));
                return result;
            }
            for (var item : batch) {
                session.locks.put(item.soulId(), new Lock(player.m_20148_(), session.baseId,
                        souls.find(item.soulId()), item.expectedRevision() + 1L,
                        core.server().m_129921_() + LOCK_TICKS));
                SoulRecord soul = souls.find(item.soulId());
                var mob = souls.entity(soul);
                var base = core.cores().snapshot(session.baseId);
                // Applying the saved position to the live mob is best effort. A missing mob, a
                // false return or an exception only marks the soul applyPending, and tick clears
                // the mark once placements reports no pending application.
                try {
                    if (mob == null || !placements.applySavedPosition(mob, soul, base)) {
                        session.applyPending.add(item.soulId());
                    }
                } catch (RuntimeException failure) { session.applyPending.add(item.soulId()); }
            }
            // After a successful save, the batch's leases, drafts and failure entries are all
            // removed, so further edits to those souls need a new lock call.
            session.locks.keySet().removeAll(batch.stream().map(SoulPlacementService.BatchItem::soulId).toList());
            batch.forEach(b -> session.staged.remove(b.soulId()));
            batch.forEach(b -> session.failures.remove(b.soulId()));
            return ResultCode.SUCCESS;
        } catch (RuntimeException ignored) {
            return ResultCode.INVALID;
        }
    }

    /**
     * Wraps a single soulId/revision/placement payload into a "placements" array, then hands it to
     * save. Payloads that already have "placements" pass through unchanged. Parse errors are
     * reported as INVALID.
     */
    public ResultCode saveLegacy(ServerPlayer player, String payload) {
        try {
            JsonObject root = JsonParser.parseString(payload).getAsJsonObject();
            if (!root.has("placements")) {
                JsonObject item = new JsonObject();
                item.add("soulId", root.get("soulId"));
                item.add("revision", root.get("revision"));
                item.add("placement", root.get("placement"));
                JsonArray values = new JsonArray();
                values.add(item);
                root.add("placements", values);
            }
            return save(player, root.toString());
        } catch (RuntimeException ignored) {
            return ResultCode.INVALID;
        }
    }

    /**
     * With no session this succeeds. Otherwise the session, with its leases and drafts, is removed
     * only when the token matches, and a null or wrong token returns CONFLICT.
     */
    public ResultCode cancel(ServerPlayer player, String token) {
        core.requireServerThread();
        Session session = sessions.get(player.m_20148_());
        if (session == null) {
            return ResultCode.SUCCESS;
        }
        if (token != null && session.token.toString().equals(token)) {
            sessions.remove(player.m_20148_());
            return ResultCode.SUCCESS;
        }
        return ResultCode.CONFLICT;
    }

    /**
     * Only server players and entities whose persistent data contains "ChampionsSoul" get a combat
     * mark. The null check sits inside the second operand, so the instanceof test covers players
     * and the tag test covers everything else.
     */
    public void damaged(Entity entity) {
        if (entity instanceof ServerPlayer || entity != null
                && entity.getPersistentData().m_128403_("ChampionsSoul")) {
            combat.put(entity.m_20148_(), (long) core.server().m_129921_());
        }
    }

    public void forget(UUID actor) {
        sessions.remove(actor);
    }

    /**
     * Returns the caller's session only while every condition holds: the player passes m_6084_ and
     * m_213877_, the session has not expired, the player is in the same dimension, m_20238_ to the
     * stored body position is at most 0.25, the same UI session is active, and baseAvailable
     * succeeds. Any failure removes the session for good, and a surviving session has its leases
     * pruned.
     */
    private Session validSession(ServerPlayer player) {
        Session session = player == null ? null : sessions.get(player.m_20148_());
        if (session == null) {
            return null;
        }
        long now = core.server().m_129921_();
        UiSession active = player == null ? null : core.uiSessions().active(player);
        if (player == null || !player.m_6084_() || player.m_213877_()
                || now >= session.expires
                || !session.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString())
                || player.m_20238_(session.body) > 0.25D || active == null
                || !session.sessionId.equals(active.id())
                || baseAvailable(player, session.baseId) != ResultCode.SUCCESS) {
            if (player != null) {
                sessions.remove(player.m_20148_());
            }
            return null;
        }
        pruneLocks(player, session, now);
        return session;
    }

    /**
     * Records the result name as the soul's failure reason, then returns the same code so callers
     * can return it directly.
     */
    private ResultCode fail(Session session, UUID soulId, ResultCode result) {
        session.failures.put(soulId, result.name());
        return result;
    }

    /**
     * A failure entry is written first, so any exception thrown here leaves INVALID behind for the
     * client. A bad entry in "points" replaces it with its index, for example
     * "POINT:2:INVALID_POSITION" for the third point. The entry is cleared only after the whole
     * placement decodes.
     */
    private SoulPlacement decodePlacement(Session session, UUID soul, JsonElement value) {
        session.failures.put(soul, ResultCode.INVALID.name());
        JsonArray points = value.getAsJsonObject().getAsJsonArray("points");
        if (points != null) for (int i = 0; i < points.size(); i++) {
            try {
                if (JSON.fromJson(points.get(i), SoulPlacement.Point.class) == null) {
                    throw new IllegalArgumentException("point");
                }
            } catch (RuntimeException invalid) {
                session.failures.put(soul, "POINT:" + i + ":INVALID_POSITION");
                throw invalid;
            }
        }
        SoulPlacement placement = JSON.fromJson(value, SoulPlacement.class);
        if (placement == null) {
            throw new IllegalArgumentException("placement");
        }
        session.failures.remove(soul);
        return placement;
    }

    /**
     * A lease is dropped together with its staged draft when it has expired, its soul is gone, the
     * record or placement revision has changed since locking, or the soul fails available. The
     * loop runs over a copy of the keys because entries are removed during it.
     */
    private void pruneLocks(ServerPlayer player, Session session, long now) {
        for (UUID soulId : List.copyOf(session.locks.keySet())) {
            Lock lock = session.locks.get(soulId);
            SoulRecord current = souls.find(soulId);
            if (lock == null || lock.expires() <= now || current == null
                    || !lock.generation().equals(current)
                    || placements.revision(soulId) != lock.revision()
                    || available(player, session.baseId, soulId) != ResultCode.SUCCESS) {
                session.locks.remove(soulId);
                session.staged.remove(soulId);
            }
        }
    }

    /**
     * A lease blocks a requester only if it has an owner other than the requester and its expiry
     * is still ahead of now. A lease expiring exactly at now no longer blocks.
     */
    static boolean lockHeldByOther(UUID owner, UUID requester, long expires, long now) {
        return owner != null && !owner.equals(requester) && expires > now;
    }

    /**
     * Scans every session, including the requester's own, and relies on the owner comparison to
     * skip the requester's leases.
     */
    public boolean lockedByOther(UUID requester, UUID soulId) {
        long now = core.server().m_129921_();
        for (Session session : sessions.values()) {
            Lock lock = session.locks.get(soulId);
            if (lock != null && lockHeldByOther(lock.owner(), requester, lock.expires(), now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-tick upkeep over a copy of the session keys. A session is removed, and the client is
     * sent a CONFLICT projection, when the player lookup through m_6846_().m_11259_ returns null
     * or validSession rejects it. Surviving sessions get their leases pruned and their
     * apply-pending set trimmed.
     */
    public void tick() {
        core.requireServerThread();
        for (UUID id : List.copyOf(sessions.keySet())) {
            ServerPlayer player = core.server().m_6846_().m_11259_(id);
            Session session = sessions.get(id);
            if (player == null || session == null || validSession(player) != session) {
                sessions.remove(id);
                if (player != null) {
                    CoreUiSessions.pushProjection(core, player,
                            ResultCode.CONFLICT);
                }
            } else {
                pruneLocks(player, session, core.server().m_129921_());
                session.applyPending.removeIf(idPending -> !placements.pendingApplication(idPending));
            }
        }
        // The clock is read again after the session pass, and combat marks at least 400 old are
        // dropped. Nothing older than that window can change the result of inCombat anyway.
        long now = core.server().m_129921_();
        combat.entrySet().removeIf(entry -> now - entry.getValue() >= 400L);
    }

    /**
     * Returns null when there is no valid session. Because validSession is called here, building a
     * projection can itself end a session that no longer qualifies.
     */
    public JsonObject projection(ServerPlayer player) {
        Session session = sessions.get(player.m_20148_());
        if (session == null || validSession(player) == null) {
            return null;
        }
        BaseCoreSnapshot base = core.cores().snapshot(session.baseId);
        JsonObject json = new JsonObject();
        json.addProperty("active", true);
        json.addProperty("token", session.token.toString());
        json.addProperty("baseId", session.baseId.toString());
        json.addProperty("selectedSoul", session.selected == null ? "" : session.selected.toString());
        json.addProperty("dimension", base.dimension());
        json.addProperty("radius", base.radius());
        // revisionClock comes from the core's logical tick, not from the server clock used for
        // lease expiry.
        json.addProperty("revisionClock", core.logicalTick());
        Vec3 center = base.position().m_252807_();
        JsonObject origin = new JsonObject();
        origin.addProperty("x", center.f_82479_);
        origin.addProperty("y", center.f_82480_);
        origin.addProperty("z", center.f_82481_);
        json.add("origin", origin);
        json.addProperty("minY", player.m_9236_().m_141937_());
        json.addProperty("maxY", player.m_9236_().m_151558_());
        JsonArray locks = new JsonArray();
        // Lists the caller's own leases with the id taken from the locked record, the revision and
        // the absolute expiry, so the client can compare them with its drafts.
        for (Lock lock : session.locks.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("soulId", lock.generation().id().toString());
            item.addProperty("revision", lock.revision());
            item.addProperty("expires", lock.expires());
            locks.add(item);
        }
        json.add("locks", locks);
        json.add("souls", souls.editorSummaries(player, session.baseId));
        JsonArray pending = new JsonArray();
        session.applyPending.forEach(id -> pending.add(id.toString()));
        json.add("applyPending", pending);
        // Failures are sent both as an id list and as an id-to-reason object, in the order they
        // were recorded.
        JsonArray failureIds = new JsonArray();
        JsonObject failureReasons = new JsonObject();
        session.failures.forEach((id, reason) -> {
            failureIds.add(id.toString());
            failureReasons.addProperty(id.toString(), reason);
        });
        json.add("failureSoulIds", failureIds);
        json.add("failureReasons", failureReasons);
        if (session.selected != null) {
            JsonObject detail = souls.editorDetail(player, session.baseId, session.selected);
            if (detail != null) {
                json.add("selectedDetail", detail);
            }
        }
        return json;
    }
}
