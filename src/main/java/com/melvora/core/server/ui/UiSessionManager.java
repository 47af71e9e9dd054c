/*
 * Keeps per-player server-side UI state: one active UI session per player, up to four slot-based
 * HUDs and a bounded set of named HUDs, and sends each change to the client through
 * NetworkHandler. Sessions start either from open or from a client request that must pass a rate
 * limit and the definition's open policy. Client actions then pass ownership, size, budget,
 * replay, revision and cooldown checks before the handler runs, and each outcome is answered with
 * an acknowledgement packet. All state sits in concurrent maps keyed by player UUID; every method
 * that changes state, except forgetOpenRequests, first calls requireThread, so callers must be on
 * the server thread. tick must run regularly to expire sessions and prune request cooldowns.
 */
package com.melvora.core.server.ui;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.event.UiSessionEvent;
import com.melvora.core.api.hud.HudInstanceHandle;
import com.melvora.core.api.ui.DeclarativeUiDocument;
import com.melvora.core.api.ui.DeclarativeUiRegistry;
import com.melvora.core.api.ui.UiActionReplayCache;
import com.melvora.core.api.ui.UiActionResult;
import com.melvora.core.api.ui.UiSession;
import com.melvora.core.api.ui.UiSessionDefinition;
import com.melvora.core.api.ui.UiSessionOpenPolicy;
import com.melvora.core.api.ui.UiSessionRegistry;
import com.melvora.core.network.DeclarativeHudPacket;
import com.melvora.core.network.HudInstancePacket;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.network.UiSessionPackets;
import com.melvora.core.server.ChampionsCoreServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UiSessionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/UiSession");
    /**
     * Minimum gap between client open requests from one player; requestOpen rejects inside it and
     * tick prunes entries once it has passed.
     */
    private static final long CLIENT_OPEN_COOLDOWN_TICKS = 10L;
    private final MinecraftServer server;
    /**
     * One session per player UUID; putting a new session replaces the map entry, so open closes
     * the previous session first to send its close packet and event.
     */
    private final Map<UUID, UiSession> active = new ConcurrentHashMap<>();
    /**
     * Time of each player's last client open request, recorded even when the request is later
     * refused.
     */
    private final Map<UUID, Long> openRequests = new ConcurrentHashMap<>();
    /**
     * Per player, slot number (0 to 3, enforced by showHud) to the validated document shown there.
     */
    private final Map<UUID, Map<Integer, HudSession>> huds = new ConcurrentHashMap<>();
    private final Map<UUID, Map<ResourceLocation, NamedHudSession>> namedHuds = new ConcurrentHashMap<>();
    /**
     * Shared across all players, so every showNamedHud call gets a generation no other show has
     * used; old handles then fail the generation check in named.
     */
    private final AtomicLong hudGeneration = new AtomicLong();

    /**
     * Stored copy of a slot HUD; document holds the validated JSON, not the caller's raw string.
     */
    public record HudSession(int slot, ResourceLocation definitionId, String document) {}

    /**
     * Generation ties a named HUD to the handle returned when it was shown; updates keep it, a new
     * show replaces it.
     */
    public record NamedHudSession(
            ResourceLocation id,
            ResourceLocation definitionId,
            long generation,
            String document) {}

    public UiSessionManager(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Size and definition checks run before close, so a rejected open leaves any current session
     * untouched and returns null.
     */
    public UiSession open(ServerPlayer player, ResourceLocation type, byte[] payload) {
        requireThread();
        if (player == null || type == null) return null;
        UiSessionDefinition definition = UiSessionRegistry.find(type).orElse(null);
        // A null payload becomes an empty array, which always fits under the size limit.
        byte[] safePayload = payload == null ? new byte[0] : payload;
        if (definition == null || safePayload.length > definition.maxPayloadBytes()) return null;
        close(player, "replaced");
        long now = server.m_129921_();
        // The expiry is the open time plus the definition's timeout ticks, and tick closes the
        // session once that point is reached.
        UiSession session = new UiSession(UUID.randomUUID(), player.m_20148_(), type, now, now + definition.timeoutTicks(), safePayload);
        active.put(player.m_20148_(), session);
        NetworkHandler.sendTo(player, UiSessionPackets.OpenS2C.from(session));
        post(new UiSessionEvent(UiSessionEvent.Type.OPENED, session.handle(), "server_open"));
        return session;
    }

    /**
     * Client-driven open: applies the per-player cooldown, refuses while a session is active, then
     * asks the definition's open policy, which supplies the payload for open.
     */
    public UiSession requestOpen(ServerPlayer player, ResourceLocation type) {
        requireThread();
        if (player == null || type == null) return null;
        long tick = server.m_129921_();
        Long previous = openRequests.get(player.m_20148_());
        // Example: a request at 100 blocks further requests until 110; one at 105 gives 5 < 10 and
        // returns null without updating the stored time.
        if (previous != null && tick - previous < CLIENT_OPEN_COOLDOWN_TICKS) return null;
        // The time is stored before the active-session and policy checks, so a refused request
        // still starts a fresh cooldown.
        openRequests.put(player.m_20148_(), tick);
        if (active(player) != null) return null;
        UiSessionDefinition definition = UiSessionRegistry.find(type).orElse(null);
        if (definition == null) return null;
        UiSessionOpenPolicy.Decision decision;
        try {
            decision = definition.openPolicy().evaluate(player, tick);
        } catch (RuntimeException exception) {
            LOGGER.warn("UI open policy failed for {}", type, exception);
            return null;
        }
        if (decision == null || !decision.allowed()) return null;
        byte[] payload = decision.payload();
        return open(player, type, payload);
    }

    /**
     * Only the session's owner may update it, and only with a non-null payload no larger than the
     * definition's maxPayloadBytes; the new payload is sent to the client as an update.
     */
    public boolean update(ServerPlayer player, UUID sessionId, byte[] payload) {
        requireThread();
        UiSession session = owned(player, sessionId);
        UiSessionDefinition definition = session == null ? null : UiSessionRegistry.find(session.type()).orElse(null);
        if (session == null || definition == null || payload == null || payload.length > definition.maxPayloadBytes()) return false;
        session.payload(payload);
        NetworkHandler.sendTo(player, UiSessionPackets.UpdateS2C.from(session));
        return true;
    }

    public boolean updateIfChanged(ServerPlayer player, UUID sessionId, byte[] payload) {
        requireThread();
        UiSession session = owned(player, sessionId);
        // Equal bytes count as success without sending a packet; otherwise the full checks in
        // update apply.
        if (session != null && payload != null && Arrays.equals(session.payload(), payload)) return true;
        return update(player, sessionId, payload);
    }

    /**
     * Per player, a two-element array: the start of the current 20-tick window and the number of
     * actions counted in it.
     */
    private final Map<UUID, long[]> actionBudget = new ConcurrentHashMap<>();

    private boolean withinBudget(UUID player, long tick) {
        long[] window = actionBudget.computeIfAbsent(player, ignored -> new long[] {tick, 0L});
        // A new window starts after 20 ticks, or when the time is earlier than the stored start.
        if (tick - window[0] >= 20L || tick < window[0]) { window[0] = tick; window[1] = 0L; }
        // Example: window starts at 100; the ninth action at 110 makes the count 9 > 8 and is
        // refused, and an action at 120 resets the window and counts as 1.
        return ++window[1] <= OVERVIEW_ACTIONS_PER_SECOND;
    }

    /** Handles a client action that names no expected revision. */
    public boolean action(ServerPlayer player, UUID sessionId, ResourceLocation action, long sequence, byte[] payload) {
        return action(player, sessionId, action, sequence, -1L, payload);
    }

    /** Declarative sessions reject actions whose expected revision differs from the session's. */
    public boolean action(ServerPlayer player, UUID sessionId, ResourceLocation action, long sequence, long expectedRevision, byte[] payload) {
        requireThread();
        UiSession session = owned(player, sessionId);
        UiSessionDefinition definition = session == null ? null
                : UiSessionRegistry.find(session.type()).orElse(null);
        long tick = server.m_129921_();
        // The action must be one the definition lists and its payload must be non-null and within
        // the size limit; otherwise false is returned with no acknowledgement.
        if (session == null || definition == null || action == null || !definition.actions().contains(action)
                || payload == null || payload.length > definition.maxPayloadBytes()) return false;
        // Overview sessions spend the rate budget before the replay check, so replays also count;
        // a refused action receives the current state and a cooldown acknowledgement.
        if (CoreUiSessions.OVERVIEW.equals(session.type()) && !withinBudget(player.m_20148_(), tick)) {
            NetworkHandler.sendTo(player, UiSessionPackets.UpdateS2C.from(session)); acknowledge(player, session, sequence, action, "cooldown", session.revision()); return false;
        }
        // The replay cache is asked about this sequence, action and payload before anything runs,
        // so a resent action is never handled twice.
        UiActionReplayCache.Lookup replay = session.replay(sequence, action, payload);
        if (replay.status() == UiActionReplayCache.Status.IDENTICAL_REPLAY) {
            // An identical replay gets back the response and revision recorded when it first ran,
            // with its original result, and returns false because no new work was done.
            NetworkHandler.sendTo(player, new UiSessionPackets.UpdateS2C(session.id(), replay.revision(), replay.response()));
            acknowledge(player, session, sequence, action, replay.result(), replay.revision()); return false;
        }
        if (replay.status() != UiActionReplayCache.Status.NEW) {
            // Any other non-new status, such as a reused sequence with different content, is
            // acknowledged as invalid.
            acknowledge(player, session, sequence, action, "invalid", session.revision()); return false;
        }
        boolean declarative = DeclarativeUiRegistry.find(session.type()).isPresent();
        // Declarative sessions require the client to name the session's current revision, so
        // actions based on an outdated view are refused with a revision_conflict acknowledgement.
        if (declarative && expectedRevision != session.revision()) {
            acknowledge(player, session, sequence, action, "revision_conflict", session.revision());
            return false;
        }
        if (!session.accepts(sequence, tick, definition.actionCooldownTicks(action))) {
            // A refused action on an expired session closes it here rather than waiting for tick.
            if (tick >= session.expiresTick()) close(player, "expired");
            else if (CoreUiSessions.OVERVIEW.equals(session.type())) {
                try {
                    JsonObject previous = JsonParser.parseString(new String(session.payload(), StandardCharsets.UTF_8)).getAsJsonObject();
                    // If the stored overview payload already records this sequence and action as
                    // acknowledged, the current state is resent without a new projection or
                    // acknowledgement.
                    if (previous.has("ackSequence") && previous.get("ackSequence").getAsLong() == sequence
                            && previous.has("ackAction") && action.toString().equals(previous.get("ackAction").getAsString())) {
                        NetworkHandler.sendTo(player, UiSessionPackets.UpdateS2C.from(session));
                        return false;
                    }
                } catch (RuntimeException ignored) {}
                // Otherwise the overview payload is rebuilt with a DENIED result so the client
                // sees why the action did not apply.
                update(player, session.id(), CoreUiSessions.encodeProjection(ChampionsCoreServer.get(), player, ResultCode.DENIED));
            }
            // close or update may have removed or replaced the session, so the acknowledgement
            // goes out only if this same session is still active.
            if (owned(player, session.id()) == session)
                acknowledge(player, session, sequence, action, "cooldown", session.revision());
            return false;
        }
        // The sequence is marked accepted before the handler runs, so a later resend of the same
        // sequence reaches the replay cache's result.
        session.accepted(sequence, tick);
        try {
            var declarativeDefinition = DeclarativeUiRegistry.find(session.type()).orElse(null);
            String result = "success";
            if (declarativeDefinition != null && declarativeDefinition.typedHandler() != null) {
                // Handlers get a copy of the payload, so changes they make to it cannot alter the
                // bytes recorded in the replay cache; a null typed result is treated as
                // provider_failure.
                UiActionResult typedResult = declarativeDefinition.typedHandler().handle(player, session, action, payload.clone());
                result = typedResult == null ? "provider_failure" : typedResult.wireName();
            } else {
                definition.handler().handle(player, session, action, payload.clone());
            }
            // The session payload after the handler becomes the stored response that an identical
            // replay will resend.
            byte[] response = session.payload(); session.completed(sequence, action, payload, response, result);
            if (owned(player, session.id()) == session)
                acknowledge(player, session, sequence, action, result, session.revision());
            // Only a success result returns true; other typed results are still acknowledged and
            // recorded.
            return "success".equals(result);
        } catch (RuntimeException exception) {
            LOGGER.warn("UI action {} failed for session {}", action, session.id(), exception);
            // A failed action is still recorded as provider_failure, so a resend replays that
            // failure instead of running the handler again.
            byte[] response = session.payload(); session.completed(sequence, action, payload, response, "provider_failure");
            if (!CoreUiSessions.OVERVIEW.equals(session.type())
                    && owned(player, session.id()) == session)
                acknowledge(player, session, sequence, action, "provider_failure",
                        session.revision());
            // Overview sessions report the failure through a PROVIDER_UNAVAILABLE projection
            // instead of an acknowledgement; if building it also fails, the session is closed.
            if (CoreUiSessions.OVERVIEW.equals(session.type())
                    && owned(player, session.id()) == session) {
                try {
                    update(player, session.id(), CoreUiSessions.encodeProjection(
                            ChampionsCoreServer.get(), player,
                            ResultCode.PROVIDER_UNAVAILABLE, action));
                } catch (RuntimeException projectionFailure) {
                    LOGGER.warn("Could not acknowledge failed UI action {}", action,
                            projectionFailure);
                    close(player, "action_failed");
                }
            }
            return false;
        }
    }

    /**
     * A null reason becomes "invalidated".
     */
    public void invalidate(ServerPlayer player, String reason) { close(player, reason == null ? "invalidated" : reason); }

    /**
     * Closes every online player's session of this type, then hides every slot and named HUD
     * created from this definition.
     */
    public void closeType(ResourceLocation type, String reason) {
        requireThread();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UiSession session = active(player);
            if (session != null && Objects.equals(session.type(), type)) close(player, reason);
        }
        // The entries are copied first because hideHud and hideNamedHud remove entries, and empty
        // inner maps, while the loop runs; players not online are skipped.
        for (var playerEntry : List.copyOf(huds.entrySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(playerEntry.getKey());
            for (HudSession hud : List.copyOf(playerEntry.getValue().values()))
                if (Objects.equals(hud.definitionId(), type) && player != null) hideHud(player, hud.slot());
        }
        for (var playerEntry : List.copyOf(namedHuds.entrySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(playerEntry.getKey());
            for (NamedHudSession hud : List.copyOf(playerEntry.getValue().values()))
                if (Objects.equals(hud.definitionId(), type) && player != null)
                    hideNamedHud(player, new HudInstanceHandle(player.m_20148_(), type, hud.id(), hud.generation()));
        }
    }

    public boolean showHud(ServerPlayer player, int slot, ResourceLocation definitionId, String document) {
        requireThread();
        // Only slots 0 to 3 are accepted.
        if (player == null || slot < 0 || slot >= 4 || definitionId == null) return false;
        var definition = DeclarativeUiRegistry.find(definitionId).orElse(null);
        if (definition == null) return false;
        // The document is parsed against the definition's actions, and only the validated JSON is
        // stored and sent.
        DeclarativeUiDocument validated = DeclarativeUiDocument.parse(document, definition.actions());
        Map<Integer, HudSession> slots = huds.computeIfAbsent(player.m_20148_(), ignored -> new ConcurrentHashMap<>());
        // A slot that is already filled is sent as UPDATE, an empty one as SHOW.
        boolean update = slots.containsKey(slot);
        slots.put(slot, new HudSession(slot, definitionId, validated.json()));
        NetworkHandler.sendTo(player, new DeclarativeHudPacket(update ? DeclarativeHudPacket.Operation.UPDATE : DeclarativeHudPacket.Operation.SHOW, slot, validated.json().getBytes(StandardCharsets.UTF_8)));
        return true;
    }

    public boolean hideHud(ServerPlayer player, int slot) {
        requireThread();
        Map<Integer, HudSession> slots = player == null ? null : huds.get(player.m_20148_());
        // Removing the last slot also removes the player's map, so an empty map is never left
        // behind; nothing is sent when the slot was empty.
        if (slots == null || slots.remove(slot) == null) return false;
        if (slots.isEmpty()) huds.remove(player.m_20148_());
        NetworkHandler.sendTo(player, new DeclarativeHudPacket(DeclarativeHudPacket.Operation.HIDE, slot, new byte[0]));
        return true;
    }

    public HudInstanceHandle showNamedHud(ServerPlayer player, ResourceLocation definitionId, ResourceLocation id, String document) {
        requireThread();
        if (player == null || definitionId == null || id == null) return null;
        var definition = DeclarativeUiRegistry.find(definitionId).orElse(null);
        if (definition == null) return null;
        DeclarativeUiDocument validated = DeclarativeUiDocument.parse(document, definition.actions());
        Map<ResourceLocation, NamedHudSession> values = namedHuds.computeIfAbsent(player.m_20148_(), ignored -> new ConcurrentHashMap<>());
        // A player may hold at most 32 named HUDs; replacing an existing id does not count against
        // the cap.
        if (!values.containsKey(id) && values.size() >= 32) return null;
        int bytes = validated.json().getBytes(StandardCharsets.UTF_8).length;
        // The 512 KiB limit covers all of a player's documents in UTF-8 bytes, leaving out the old
        // version of this id. Example: 500,000 bytes in other HUDs plus a 30,000-byte document
        // gives 530,000 > 524,288, so null is returned.
        int total = values.values().stream().filter(value -> !value.id().equals(id))
                .mapToInt(value -> value.document().getBytes(StandardCharsets.UTF_8).length).sum();
        if (total + bytes > 512 * 1024) return null;
        // Each show takes a new generation even when it replaces an id, so handles from the
        // earlier show stop matching.
        long generation = hudGeneration.incrementAndGet();
        NamedHudSession next = new NamedHudSession(id, definitionId, generation, validated.json());
        values.put(id, next);
        NetworkHandler.sendTo(player, new HudInstancePacket(HudInstancePacket.Operation.SHOW, id, generation, validated.json().getBytes(StandardCharsets.UTF_8)));
        return new HudInstanceHandle(player.m_20148_(), definitionId, id, generation);
    }

    /**
     * Works only with a handle that still matches in named; the generation and definition are
     * kept, and the same 512 KiB total limit applies.
     */
    public boolean updateNamedHud(ServerPlayer player, HudInstanceHandle handle, String document) {
        requireThread();
        NamedHudSession current = named(player, handle);
        if (current == null) return false;
        var definition = DeclarativeUiRegistry.find(current.definitionId()).orElse(null);
        if (definition == null) return false;
        DeclarativeUiDocument validated = DeclarativeUiDocument.parse(document, definition.actions());
        Map<ResourceLocation, NamedHudSession> values = namedHuds.get(player.m_20148_());
        int bytes = validated.json().getBytes(StandardCharsets.UTF_8).length;
        int total = values.values().stream().filter(value -> !value.id().equals(current.id()))
                .mapToInt(value -> value.document().getBytes(StandardCharsets.UTF_8).length).sum();
        if (total + bytes > 512 * 1024) return false;
        NamedHudSession next = new NamedHudSession(current.id(), current.definitionId(), current.generation(), validated.json());
        values.put(current.id(), next);
        NetworkHandler.sendTo(player, new HudInstancePacket(HudInstancePacket.Operation.UPDATE, current.id(), current.generation(), validated.json().getBytes(StandardCharsets.UTF_8)));
        return true;
    }

    public boolean hideNamedHud(ServerPlayer player, HudInstanceHandle handle) {
        requireThread();
        NamedHudSession current = named(player, handle);
        if (current == null) return false;
        Map<ResourceLocation, NamedHudSession> values = namedHuds.get(player.m_20148_());
        // The two-argument remove drops the entry only if it is still this exact record.
        values.remove(current.id(), current);
        if (values.isEmpty()) namedHuds.remove(player.m_20148_());
        NetworkHandler.sendTo(player, new HudInstancePacket(HudInstancePacket.Operation.HIDE, current.id(), current.generation(), new byte[0]));
        return true;
    }

    /**
     * A handle matches only if it belongs to this player and its id, generation and definition all
     * equal the stored record; otherwise null.
     */
    public NamedHudSession named(ServerPlayer player, HudInstanceHandle handle) {
        if (player == null || handle == null || !player.m_20148_().equals(handle.player())) return null;
        Map<ResourceLocation, NamedHudSession> values = namedHuds.get(player.m_20148_());
        NamedHudSession current = values == null ? null : values.get(handle.id());
        return current != null && current.generation() == handle.generation()
                && current.definitionId().equals(handle.definition()) ? current : null;
    }

    /**
     * Removes by id without checking a handle, and always sends a HIDE with a new generation, even
     * when nothing was stored for that id.
     */
    public boolean dismissNamedHud(ServerPlayer player, ResourceLocation id) {
        requireThread();
        if (player == null || id == null) return false;
        Map<ResourceLocation, NamedHudSession> values = namedHuds.get(player.m_20148_());
        if (values != null) {
            values.remove(id);
            if (values.isEmpty()) namedHuds.remove(player.m_20148_());
        }
        NetworkHandler.sendTo(player, new HudInstancePacket(
                HudInstancePacket.Operation.HIDE, id, hudGeneration.incrementAndGet(), new byte[0]));
        return true;
    }

    /**
     * Looks up by id alone, ignoring generation and definition.
     */
    public NamedHudSession named(ServerPlayer player, ResourceLocation id) {
        Map<ResourceLocation, NamedHudSession> values = player == null ? null : namedHuds.get(player.m_20148_());
        return values == null || id == null ? null : values.get(id);
    }

    /**
     * Hides each named HUD whose id namespace equals the given one, iterating over a copy because
     * hideNamedHud changes the map; returns how many were hidden.
     */
    public int clearNamedHuds(ServerPlayer player, String namespace) {
        requireThread();
        if (player == null || namespace == null) return 0;
        Map<ResourceLocation, NamedHudSession> values = namedHuds.get(player.m_20148_());
        if (values == null) return 0;
        int removed = 0;
        for (NamedHudSession current : List.copyOf(values.values())) {
            if (!namespace.equals(current.id().m_135827_())) continue;
            if (hideNamedHud(player, new HudInstanceHandle(
                    player.m_20148_(), current.definitionId(), current.id(), current.generation()))) removed++;
        }
        return removed;
    }

    /**
     * Drops the player's HUD records without sending hide packets to the client.
     */
    public void forgetHuds(ServerPlayer player) { requireThread(); if (player != null) { huds.remove(player.m_20148_()); namedHuds.remove(player.m_20148_()); } }

    /**
     * Sends a close packet and posts a CLOSED event only if a session was actually removed; a null
     * reason becomes "closed".
     */
    public void close(ServerPlayer player, String reason) {
        requireThread();
        if (player == null) return;
        UiSession removed = active.remove(player.m_20148_());
        if (removed != null) {
            String closeReason = reason == null ? "closed" : reason;
            NetworkHandler.sendTo(player, new UiSessionPackets.CloseS2C(removed.id(), closeReason));
            post(new UiSessionEvent(UiSessionEvent.Type.CLOSED, removed.handle(), closeReason));
        }
    }

    /** Closes expired sessions and drops open-request cooldowns that have run out. */
    public void tick() {
        requireThread();
        long tick = server.m_129921_();
        // removeIf on the concurrent map's entry view removes expired sessions while iterating;
        // the event is posted even when the player is offline and gets no packet.
        active.entrySet().removeIf(entry -> {
            UiSession session = entry.getValue();
            if (tick < session.expiresTick()) return false;
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player != null) NetworkHandler.sendTo(player, new UiSessionPackets.CloseS2C(session.id(), "expired"));
            post(new UiSessionEvent(UiSessionEvent.Type.CLOSED, session.handle(), "expired"));
            return true;
        });
        // Uses the same 10-tick limit as requestOpen, so a removed entry could no longer have
        // blocked a request.
        openRequests.entrySet().removeIf(entry -> tick - entry.getValue() >= CLIENT_OPEN_COOLDOWN_TICKS);
    }

    /** Returns the player's active session, or null. */
    public UiSession active(ServerPlayer player) { return player == null ? null : active.get(player.m_20148_()); }

    /**
     * Clears the player's open-request time and action budget, so the next request or action
     * starts fresh.
     */
    public void forgetOpenRequests(ServerPlayer player) { if (player != null) {
        openRequests.remove(player.m_20148_());
        actionBudget.remove(player.m_20148_());
    } }

    /**
     * Empties all maps without sending close or hide packets or posting events.
     */
    public void clear() { requireThread(); active.clear(); openRequests.clear(); huds.clear(); namedHuds.clear(); actionBudget.clear(); }

    /**
     * Returns the active session only when the given id matches it, so ids from replaced or closed
     * sessions resolve to null.
     */
    private UiSession owned(ServerPlayer player, UUID id) {
        UiSession session = active(player);
        return session == null || id == null || !session.id().equals(id) ? null : session;
    }

    private static void acknowledge(ServerPlayer player, UiSession session, long sequence, ResourceLocation action, String status, long revision) {
        NetworkHandler.sendTo(player, new UiSessionPackets.AckS2C(session.id(), sequence, action, status, revision));
    }

    /**
     * Every state-changing method calls this first; it throws unless server.m_18695_() returns
     * true.
     */
    private void requireThread() { if (!server.m_18695_()) throw new IllegalStateException("UiSessionManager must run on server thread"); }
    /**
     * A throwing event listener is logged and does not stop the caller, so state changes already
     * made are not left half-finished.
     */
    private void post(Event event) { try { MinecraftForge.EVENT_BUS.post(event); } catch (RuntimeException exception) { LOGGER.warn("UI event listener failed", exception); } }
    /**
     * Limit per 20-tick window for actions on overview sessions, read by withinBudget.
     */
    static final int OVERVIEW_ACTIONS_PER_SECOND = 8;
}
