/*
 * Builds the JSON overview that a player's core menu shows from live clan, core, siege, soul,
 * storage and travel state, and turns the client's field-separated action payloads back into calls
 * on those services. openCore opens a session after a physical-access check. Each later action
 * passes through the handler set up in register: dispatch validates and runs it, then the
 * projection is encoded again with an acknowledgement of the action, its result and the session's
 * last sequence. The active session's stored payload is the shared state: the selected core, soul
 * page, destructive nonce and travel operation are read back from it on every encode, so a stored
 * payload without those keys drops them from the next encode. Every encode path keeps its output
 * within MAX_PAYLOAD by removing sections in stages.
 */
package com.melvora.core.server.ui;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.model.BaseCoreDetails;
import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.ClanDetails;
import com.melvora.core.api.model.ClanRole;
import com.melvora.core.api.model.ClanRoleSnapshot;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.api.model.CoreLevelDefinition;
import com.melvora.core.api.model.RaidWindow;
import com.melvora.core.api.model.SiegeDetails;
import com.melvora.core.api.model.SiegeSnapshot;
import com.melvora.core.api.model.SiegeState;
import com.melvora.core.api.ui.CoreMenuProtocol;
import com.melvora.core.api.ui.UiSession;
import com.melvora.core.api.ui.UiSessionDefinition;
import com.melvora.core.api.ui.UiSessionOpenPolicy;
import com.melvora.core.api.ui.UiSessionRegistry;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.clan.ClanPowerService;
import com.melvora.core.server.clan.finder.ClanFinderSessions;
import com.melvora.core.server.core.BaseCoreService;
import com.melvora.core.server.core.CoreDismantlePolicy;
import com.melvora.core.server.core.CoreTravelService;
import com.melvora.core.server.siege.SiegeSearchZone;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Converts authoritative server state to a versioned UI projection and back into command intents. */
public final class CoreUiSessions {
    /**
     * Short aliases for the protocol identifiers used by the registration and dispatch code; each
     * holds the same value as its CoreMenuProtocol counterpart, so comparisons with either name
     * give the same result.
     */
    public static final ResourceLocation OVERVIEW = CoreMenuProtocol.OVERVIEW;
    public static final ResourceLocation REFRESH = CoreMenuProtocol.REFRESH;
    public static final ResourceLocation CLOSE = CoreMenuProtocol.CLOSE;
    public static final ResourceLocation CLAN_CREATE = CoreMenuProtocol.CLAN_CREATE;
    public static final ResourceLocation CLAN_INVITE = CoreMenuProtocol.CLAN_INVITE;
    public static final ResourceLocation CLAN_ACCEPT = CoreMenuProtocol.CLAN_ACCEPT;
    public static final ResourceLocation CLAN_DECLINE = CoreMenuProtocol.CLAN_DECLINE;
    public static final ResourceLocation CLAN_KICK = CoreMenuProtocol.CLAN_KICK;
    public static final ResourceLocation CLAN_ROLE = CoreMenuProtocol.CLAN_ROLE;
    public static final ResourceLocation CLAN_CUSTOM_ROLE = CoreMenuProtocol.CLAN_CUSTOM_ROLE;
    public static final ResourceLocation CLAN_ASSIGN_CUSTOM_ROLE = CoreMenuProtocol.CLAN_ASSIGN_CUSTOM_ROLE;
    public static final ResourceLocation CLAN_PERMISSION = CoreMenuProtocol.CLAN_PERMISSION;
    public static final ResourceLocation CLAN_TRANSFER = CoreMenuProtocol.CLAN_TRANSFER;
    public static final ResourceLocation CLAN_LEAVE = CoreMenuProtocol.CLAN_LEAVE;
    public static final ResourceLocation CLAN_DISSOLVE = CoreMenuProtocol.CLAN_DISSOLVE;
    public static final ResourceLocation CORE_UPGRADE = CoreMenuProtocol.CORE_UPGRADE;
    public static final ResourceLocation CORE_RAID_WINDOWS = CoreMenuProtocol.CORE_RAID_WINDOWS;
    public static final ResourceLocation CORE_POWER = CoreMenuProtocol.CORE_POWER;
    public static final ResourceLocation CORE_REFILL = CoreMenuProtocol.CORE_REFILL;
    public static final ResourceLocation SIEGE_DECLARE = CoreMenuProtocol.SIEGE_DECLARE;

    /**
     * 61440 bytes. The same cap is given to the session definition, enforced by every encode path
     * and by isProjection, so a payload built here is never larger than the session accepts.
     */
    private static final int MAX_PAYLOAD = 60 * 1024;
    /**
     * The ASCII unit separator. Action payloads are UTF-8 text split on it with limit -1, so
     * trailing empty fields are kept: "a" + separator gives ["a", ""], which has two fields, not
     * one.
     */
    private static final String FIELD_SEPARATOR = "\u001f";
    /**
     * Set before the definition is registered, so a second call to register returns without
     * registering the overview definition again.
     */
    private static boolean registered;

    private CoreUiSessions() {
    }

    /**
     * Fails for a null id, a core with no snapshot, or a player without physical access. Otherwise
     * it opens the overview with the requested core already encoded, and it reports true when the
     * session registry returns a session.
     */
    public static boolean openCore(ChampionsCoreServer core, ServerPlayer player, UUID coreId) {
        BaseCoreSnapshot base = coreId == null ? null : core.cores().snapshot(coreId);
        if (base == null || !physicalAccess(core, player, coreId)) {
            return false;
        }
        // The core id is passed explicitly because boundCore would read the player's previous
        // session, which may be absent or name a different core. The selectedCore written here is
        // what later actions bind to.
        return core.uiSessions().open(player, OVERVIEW, encodeProjection(core, player, ResultCode.SUCCESS, coreId)) != null;
    }

    /**
     * Returns the "selectedCore" stored in the player's open overview payload. It returns null
     * when no session is open, the session has another type, the key is absent, or the payload or
     * UUID fails to parse. Every core-scoped action and the physical-access gate depend on this
     * value.
     */
    private static UUID boundCore(ChampionsCoreServer core, ServerPlayer player) {
        UiSession session = core.uiSessions().active(player);
        if (session == null || !OVERVIEW.equals(session.type())) {
            return null;
        }
        try {
            JsonObject payload = JsonParser.parseString(new String(session.payload(), StandardCharsets.UTF_8)).getAsJsonObject();
            return payload.has("selectedCore") ? UUID.fromString(payload.get("selectedCore").getAsString()) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Checks that a living clan member stands in the core's dimension, within reach of the intact core block. */
    public static boolean physicalAccess(ChampionsCoreServer core, ServerPlayer player, UUID id) {
        if (core == null || player == null) {
            return false;
        }
        // A null id, an unknown core or a snapshot without a position fails here, so the
        // position-based checks that follow never receive a null position.
        BaseCoreSnapshot base = id == null ? null : core.cores().snapshot(id);
        // The conditions short-circuit in order, so the block at the core position is only
        // inspected after membership, dimension and distance pass. The dimension string must equal
        // the string derived from the player's level, and the distance value may be at most 64.0
        // inclusive.
        return base != null && base.position() != null && player.m_6084_() && !player.m_213877_()
                && core.clans().isMember(base.clanId(), player.m_20148_())
                && base.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString())
                && player.m_20238_(base.position().m_252807_()) <= 64.0D
                && player.m_9236_().m_8055_(base.position()).m_60713_(CoreBlocks.BASE_CORE.get());
    }

    /**
     * dispatch consults this before running any action, so one protocol-level list decides which
     * actions are refused without physical access to the bound core.
     */
    public static boolean requiresPhysicalAccess(ResourceLocation action) {
        return CoreMenuProtocol.requiresPhysicalAccess(action);
    }

    /** Resends the projection when physical access changed; otherwise refreshes it in the background. */
    public static void revalidateAccess(ChampionsCoreServer core, ServerPlayer player) {
        // Only an open overview is revalidated; any other session type is left alone.
        UiSession session = core.uiSessions().active(player);
        if (session == null || !OVERVIEW.equals(session.type())) {
            return;
        }
        try {
            JsonObject previous = JsonParser.parseString(new String(session.payload(), StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing or absent key counts as "had no access", so the first revalidation after
            // opening without access finds no change.
            boolean wasPhysical = previous.has("physicalAccess") && previous.get("physicalAccess").getAsBoolean();
            // Access is recomputed against the core bound in the same stored payload, so only the
            // player's position and state can change the result.
            boolean current = physicalAccess(core, player, boundCore(core, player));
            if (wasPhysical != current) {
                // When access flipped, the projection is resent in full with status DENIED and no
                // acknowledgement fields, and update is used so the client always receives it.
                core.uiSessions().update(player, session.id(), encodeProjection(core, player, ResultCode.DENIED));
            } else {
                // A null status is encoded as SUCCESS. The background flag and the three
                // acknowledgement fields copied from the previous payload keep the client's last
                // shown result in place instead of clearing it on every refresh.
                JsonObject updated = JsonParser.parseString(new String(encodeProjection(core, player, null), StandardCharsets.UTF_8)).getAsJsonObject();
                updated.addProperty("background", true);
                for (String key : List.of("ackAction", "ackStatus", "ackSequence")) {
                    if (previous.has(key)) {
                        updated.add(key, previous.get(key));
                    }
                }
                byte[] bytes = updated.toString().getBytes(StandardCharsets.UTF_8);
                // If the copied fields push the payload over the cap, nothing is sent and the
                // previous payload stays stored.
                if (bytes.length <= MAX_PAYLOAD) {
                    core.uiSessions().updateIfChanged(player, session.id(), bytes);
                }
            }
        } catch (RuntimeException ignored) {
            // Any parse failure of the stored or freshly encoded payload closes the session with
            // reason "invalid_projection" rather than leaving it in an unknown state.
            core.uiSessions().close(player, "invalid_projection");
        }
    }

    /** Registers the overview session and the client actions it accepts. */
    public static void register() {
        // Makes repeated calls a no-op; only the first call builds and registers the definition.
        if (registered) {
            return;
        }
        registered = true;
        // Only actions in this set are passed to the handler. Each one has a branch in dispatch,
        // except CLOSE, which the handler treats specially.
        Set<ResourceLocation> actions = Set.of(REFRESH, CLOSE,
                CLAN_CREATE, CLAN_INVITE, CLAN_ACCEPT, CLAN_DECLINE, CLAN_KICK, CLAN_ROLE,
                CLAN_CUSTOM_ROLE, CLAN_ASSIGN_CUSTOM_ROLE, CLAN_PERMISSION, CoreMenuProtocol.CLAN_MEMBER_DENIED, CLAN_TRANSFER, CLAN_LEAVE, CLAN_DISSOLVE,
                CORE_UPGRADE, CORE_RAID_WINDOWS, CORE_POWER, CoreMenuProtocol.CORE_DISMANTLE, CORE_REFILL, SIEGE_DECLARE,
                CoreMenuProtocol.CORE_TRAVEL, CoreMenuProtocol.CORE_TRAVEL_CANCEL,
                CoreMenuProtocol.CORE_STORAGE, CoreMenuProtocol.CORE_MINING_COLLECT,
                CoreMenuProtocol.SOUL_EQUIP, CoreMenuProtocol.SOUL_RELEASE,
                CoreMenuProtocol.SOUL_FUNCTION, CoreMenuProtocol.SOUL_EVOLVE,
                CoreMenuProtocol.SOUL_PAGE, CoreMenuProtocol.SOUL_IMPROVE,
                CoreMenuProtocol.SOUL_ATTRIBUTE, CoreMenuProtocol.SOUL_ROLE,
                CoreMenuProtocol.SOUL_LEARN, CoreMenuProtocol.SOUL_TECHNIQUE, CoreMenuProtocol.SOUL_SENZU,
                CoreMenuProtocol.SOUL_CARE, CoreMenuProtocol.CLAN_CUSTOMIZE,
                CoreMenuProtocol.CLAN_DELETE_ROLE, CoreMenuProtocol.CLAN_ROLE_TAG,
                CoreMenuProtocol.SOUL_TRANSFER_OFFER, CoreMenuProtocol.SOUL_TRANSFER_ACCEPT,
                CoreMenuProtocol.SOUL_TRANSFER_CANCEL,
                CoreMenuProtocol.SOUL_EDIT_BEGIN, CoreMenuProtocol.SOUL_EDIT_SELECT,
                CoreMenuProtocol.SOUL_EDIT_LOCK, CoreMenuProtocol.SOUL_EDIT_RENEW,
                CoreMenuProtocol.SOUL_EDIT_UNLOCK, CoreMenuProtocol.SOUL_EDIT_SAVE, CoreMenuProtocol.SOUL_EDIT_CANCEL,
                CoreMenuProtocol.CLAN_MEMBER_RECRUIT, CoreMenuProtocol.CLAN_FINDER);
        // Every accepted action gets a cooldown value of 10. The put for SOUL_EDIT_RENEW runs
        // after the loop and overrides its entry with 0.
        Map<ResourceLocation, Integer> cooldowns = new LinkedHashMap<>();
        actions.forEach(action -> cooldowns.put(action, 10));
        cooldowns.put(CoreMenuProtocol.SOUL_EDIT_RENEW, 0);
        UiSessionRegistry.register(UiSessionDefinition.clientRequestable(OVERVIEW, MAX_PAYLOAD, 12_000, actions,
                (player, session, action, payload) -> {
                    // The server is looked up on each call rather than captured, so the handler
                    // uses whichever instance is current when the action arrives.
                    ChampionsCoreServer core = ChampionsCoreServer.get();
                    // dispatch runs before any re-encode, so the projection sent back already
                    // reflects the action's effect.
                    ResultCode result = dispatch(core, player, action, payload);
                    // dispatch has no CLOSE branch and answers INVALID for it, so that result is
                    // discarded and the session is closed with reason "client_requested".
                    if (CLOSE.equals(action)) {
                        core.uiSessions().close(player, "client_requested");
                    } else if (CoreMenuProtocol.SOUL_PAGE.equals(action) && result == ResultCode.SUCCESS) {
                        core.uiSessions().update(player, session.id(), encodeProjection(core, player,
                                result, boundCore(core, player), Integer.parseInt(fields(payload)[0]), action));
                    } else {
                        // Every other action keeps the stored soul page and acknowledges the
                        // action with dispatch's result, including DENIED and INVALID.
                        core.uiSessions().update(player, session.id(), encodeProjection(core, player, result, action));
                    }
                }, 10, cooldowns,
                (player, tick) -> {
                    // getIfRunning can return null, so the open is denied with
                    // "player_unavailable" when no server runs, the player is null, or the player
                    // fails either state check. Otherwise the initial payload is encoded against
                    // whatever overview is already active; with none, it has no selected core and
                    // physicalAccess is false.
                    ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
                    return player == null || core == null || player.m_213877_() || !player.m_6084_()
                            ? UiSessionOpenPolicy.Decision.deny("player_unavailable")
                            : UiSessionOpenPolicy.Decision.allow(encodeProjection(core, player, ResultCode.SUCCESS));
                }));
    }

    /** Encodes the projection for the core bound to the player's open overview. */
    public static byte[] encodeProjection(ChampionsCoreServer core, ServerPlayer player, ResultCode status) {
        // Null inputs yield an empty array rather than throwing; isProjection rejects that array.
        if (core == null || player == null) {
            return new byte[0];
        }
        return encodeProjection(core, player, status, boundCore(core, player));
    }

    /** Encodes the projection and names the acknowledged action with its result. */
    public static byte[] encodeProjection(ChampionsCoreServer core, ServerPlayer player, ResultCode status, ResourceLocation ackAction) {
        return encodeProjection(core, player, status, boundCore(core, player), currentSoulPage(core, player), ackAction);
    }

    /** Encodes the projection for an explicit soul page with an acknowledgement of the action. */
    private static byte[] encodeProjection(ChampionsCoreServer core, ServerPlayer player, ResultCode status, UUID selectedCore, int page, ResourceLocation ackAction) {
        // The base encoding may already be compacted, so the acknowledgement is added on top of
        // whatever survived.
        byte[] encoded = encodeProjection(core, player, status, selectedCore, page);
        try {
            JsonObject root = JsonParser.parseString(new String(encoded, StandardCharsets.UTF_8)).getAsJsonObject();
            // A null action is written as "" and a null status as SUCCESS, so these keys are
            // always present for the client.
            root.addProperty("ackAction", ackAction == null ? "" : ackAction.toString());
            root.addProperty("ackStatus", status == null ? ResultCode.SUCCESS.name() : status.name());
            UiSession active = core.uiSessions().active(player);
            // The sequence is read before the handler's update stores this payload, so it names
            // the last client message the session had processed.
            root.addProperty("ackSequence", active == null ? 0L : active.lastSequence());
            byte[] withAck = root.toString().getBytes(StandardCharsets.UTF_8);
            // The stages that follow trade content for size while always keeping the
            // acknowledgement, so the client can still match the result to its action.
            if (withAck.length <= MAX_PAYLOAD) {
                return withAck;
            }
            // Drop the bulky sections but keep the acknowledgement.
            for (String key : List.of("onlinePlayers", "permissionCatalog", "customRoles", "siegeTargets", "invites", "clan", "cores", "sieges", "souls")) {
                root.remove(key);
            }
            withAck = root.toString().getBytes(StandardCharsets.UTF_8);
            if (withAck.length <= MAX_PAYLOAD) {
                return withAck;
            }
            // The minimal form must repeat the version 14 used by the base encoder. It flags
            // truncated true so the client knows the sections are missing by design.
            JsonObject minimal = new JsonObject();
            minimal.addProperty("version", 14);
            minimal.addProperty("status", status == null ? ResultCode.SUCCESS.name() : status.name());
            minimal.addProperty("ackAction", ackAction == null ? "" : ackAction.toString());
            minimal.addProperty("ackStatus", status == null ? ResultCode.SUCCESS.name() : status.name());
            minimal.addProperty("ackSequence", active == null ? 0L : active.lastSequence());
            minimal.addProperty("truncated", true);
            return minimal.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException ignored) {
            // If the base encoding cannot be parsed or read as an object, it is returned unchanged
            // and without an acknowledgement.
            return encoded;
        }
    }

    /** Reads the soul page stored in the open overview, or 0. */
    private static int currentSoulPage(ChampionsCoreServer core, ServerPlayer player) {
        UiSession active = core.uiSessions().active(player);
        if (active == null || !OVERVIEW.equals(active.type())) {
            return 0;
        }
        try {
            JsonObject previous = JsonParser.parseString(new String(active.payload(), StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing key gives 0. A non-numeric value throws and also gives 0. No clamping is
            // done here; the page is clamped when it is written.
            return !previous.has("soulPage") ? 0 : previous.get("soulPage").getAsInt();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private static byte[] encodeProjectionLegacyAck(ChampionsCoreServer core, ServerPlayer player, ResultCode status, ResourceLocation ackAction) {
        byte[] encoded = encodeProjection(core, player, status);
        try {
            JsonObject root = JsonParser.parseString(new String(encoded, StandardCharsets.UTF_8)).getAsJsonObject();
            root.addProperty("ackAction", ackAction == null ? "" : ackAction.toString());
            root.addProperty("ackStatus", status == null ? ResultCode.SUCCESS.name() : status.name());
            UiSession active = core.uiSessions().active(player);
            root.addProperty("ackSequence", active == null ? 0L : active.lastSequence());
            byte[] withAck = root.toString().getBytes(StandardCharsets.UTF_8);
            return withAck.length <= MAX_PAYLOAD ? withAck : encoded;
        } catch (RuntimeException ignored) {
            return encoded;
        }
    }

    /**
     * Reads the stored page the same way currentSoulPage does. A parse failure leaves the page at
     * 0 instead of failing the encode.
     */
    private static byte[] encodeProjection(ChampionsCoreServer core, ServerPlayer player, ResultCode status, UUID selectedCore) {
        int page = 0;
        UiSession active = core.uiSessions().active(player);
        if (active != null && OVERVIEW.equals(active.type())) {
            try {
                JsonObject previous = JsonParser.parseString(new String(active.payload(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (previous.has("soulPage")) page = previous.get("soulPage").getAsInt();
            } catch (RuntimeException ignored) {
            }
        }
        return encodeProjection(core, player, status, selectedCore, page);
    }

    private static byte[] encodeProjection(ChampionsCoreServer core, ServerPlayer player, ResultCode status, UUID selectedCore, int page) {
        JsonObject root = new JsonObject();
        // Clamped to 0..12500, the same range dispatch accepts for page changes: -3 is stored as 0
        // and 20000 as 12500.
        root.addProperty("soulPage", Math.max(0, Math.min(12500, page)));
        // When no core is selected the key is left out, so boundCore returns null on the next
        // action and every core-scoped action sees no core.
        if (selectedCore != null) {
            root.addProperty("selectedCore", selectedCore.toString());
        }
        // Computed once here, it decides whether sieges and siege targets are listed and whether
        // the soul projection sees the selected core.
        boolean physical = physicalAccess(core, player, selectedCore);
        root.addProperty("physicalAccess", physical);
        UiSession session = core.uiSessions().active(player);
        // This is the session's sequence before this payload replaces it, mirroring ackSequence in
        // the acknowledged variant.
        root.addProperty("acknowledgedSequence", session == null ? 0L : session.lastSequence());
        root.addProperty("version", 14);
        root.addProperty("status", status == null ? ResultCode.SUCCESS.name() : status.name());
        root.addProperty("clock", core.logicalTick());
        root.addProperty("player", player.m_20148_().toString());
        // A clanless player gets "clan" set to JSON null rather than omitted, so the key is always
        // present and the nonce checks test isJsonObject before reading an id.
        UUID clanId = core.clans().clanOf(player.m_20148_());
        ClanDetails clan = clanId == null ? null : core.clans().details(clanId);
        if (clan != null) {
            root.add("clan", clanJson(core, clan));
        } else {
            root.add("clan", null);
        }
        // The stored payload is read before it is replaced, so nonce and travel continuity follow
        // exactly what the client last received.
        JsonObject previous = previousProjection(core, player);
        // The nonce is reused only while the player is still in the same clan and its expiry tick
        // lies strictly ahead. Example: a nonce created at tick 5000 expires at 6200; an encode at
        // 6100 keeps it, and one at 6200 creates a new one.
        boolean sameClan = clanId != null && previous.has("clan") && previous.get("clan").isJsonObject()
                && clanId.toString().equals(previous.getAsJsonObject("clan").get("id").getAsString());
        boolean freshNonce = sameClan && previous.has("destructiveNonce") && previous.has("destructiveNonceExpires")
                && previous.get("destructiveNonceExpires").getAsLong() > core.logicalTick();
        // Only clan members get a destructive nonce. After consumeDestructiveNonce removes it,
        // freshNonce is false here and a new random nonce with a new expiry of 1200 ticks is
        // issued.
        if (clanId != null) {
            root.addProperty("destructiveNonce", freshNonce ? previous.get("destructiveNonce").getAsString() : UUID.randomUUID().toString());
            root.addProperty("destructiveNonceExpires", freshNonce ? previous.get("destructiveNonceExpires").getAsLong() : core.logicalTick() + 20L * 60L);
        }
        UUID lastTravel = null;
        // The id of the last travel operation shown is recovered from the previous payload; any
        // malformed value leaves lastTravel null.
        if (previous.has("travel") && previous.getAsJsonObject("travel").has("operation")) {
            try {
                lastTravel = UUID.fromString(previous.getAsJsonObject("travel").getAsJsonObject("operation").get("id").getAsString());
            } catch (RuntimeException ignored) {
            }
        }
        JsonObject travel = core.coreTravel().projection(player, lastTravel);
        // If the travel service no longer reports that operation, the previous operation object is
        // copied forward, so the client keeps seeing the outcome of its last request.
        if (lastTravel != null && !travel.has("operation")) {
            travel.add("operation", previous.getAsJsonObject("travel").get("operation"));
        }
        root.add("travel", travel);
        JsonArray invitations = new JsonArray();
        // Pending invitations are listed only for players without a clan. All clans are scanned
        // and each invite that targets this player is collected.
        if (clanId == null) {
            for (ClanSnapshot candidate : core.clans().snapshots()) {
                // The limit is checked between clans only, so one clan can push the list past 64.
                // Example: 60 collected, then a clan with 10 matching invites gives 70, which the
                // loop below trims back to 64.
                if (invitations.size() >= 64) {
                    break;
                }
                ClanDetails details = core.clans().details(candidate.id());
                if (details == null) {
                    continue;
                }
                details.invites().stream().filter(invite -> player.m_20148_().equals(invite.target()))
                        .forEach(invite -> {
                            JsonObject item = new JsonObject();
                            item.addProperty("clan", candidate.id().toString());
                            item.addProperty("name", candidate.name());
                            item.addProperty("tag", candidate.tag());
                            item.addProperty("expires", invite.expiresTick());
                            invitations.add(item);
                        });
            }
        }
        while (invitations.size() > 64) {
            invitations.remove(invitations.size() - 1);
        }
        root.add("invites", invitations);
        JsonArray cores = new JsonArray();
        // Lists up to 128 cores owned by the player's clan, skipping any whose details are gone.
        // Each entry carries the dismantle decision evaluated for this player, as a flag and as
        // the result name, plus the core's mining projection.
        if (clanId != null) {
            for (BaseCoreSnapshot snapshot : core.cores().snapshots()) {
                if (cores.size() >= 128) {
                    break;
                }
                if (!Objects.equals(snapshot.clanId(), clanId)) {
                    continue;
                }
                BaseCoreDetails details = core.cores().details(snapshot.id());
                if (details != null) {
                    JsonObject item = coreJson(core, details);
                    ResultCode decision = core.canDismantleCoreRemote(player, snapshot.id());
                    item.addProperty("canDismantle", decision == ResultCode.SUCCESS);
                    item.addProperty("dismantleResult", decision.name());
                    item.add("mining", core.mining().projection(snapshot.id()));
                    cores.add(item);
                }
            }
        }
        root.add("cores", cores);
        // Rank data is added only for clan members and only when a rank service exists.
        if (clanId != null && core.ranks() != null) {
            root.add("rank", core.ranks().projection(clanId));
        }
        JsonArray sieges = new JsonArray();
        if (physical) {
            // Sieges are shown only with physical access. Unresolved sieges sort first, then the
            // rest by id string, so the 128-entry cap keeps unresolved ones and the order stays
            // stable between encodes.
            for (SiegeSnapshot snapshot : core.sieges().snapshotsInvolving(clanId).stream()
                    .sorted(Comparator.comparingInt((SiegeSnapshot s) -> CoreDismantlePolicy.unresolved(s.state()) ? 0 : 1)
                            .thenComparing(s -> s.id().toString())).toList()) {
                if (sieges.size() >= 128) {
                    break;
                }
                // Re-checks that the player's clan is attacker or defender before including an
                // entry.
                if (!Objects.equals(snapshot.attackerClan(), clanId) && !Objects.equals(snapshot.defenderClan(), clanId)) {
                    continue;
                }
                SiegeDetails details = core.sieges().details(snapshot.id());
                if (details != null) {
                    JsonObject value = siegeJson(details);
                    // Runs before the entry is added, so exact core coordinates are never sent to
                    // a viewer the siege service does not allow to see them.
                    hideEnemyCore(core, player, value);
                    ClanSnapshot attacker = core.clans().snapshot(snapshot.attackerClan());
                    ClanSnapshot defender = core.clans().snapshot(snapshot.defenderClan());
                    // An em dash stands in for a clan whose snapshot is gone, so the name fields
                    // always hold a string.
                    value.addProperty("attackerName", attacker == null ? "\u2014" : attacker.name());
                    value.addProperty("defenderName", defender == null ? "\u2014" : defender.name());
                    BaseCoreSnapshot base = core.cores().snapshot(snapshot.coreId());
                    if (base != null) {
                        value.addProperty("dimension", base.dimension());
                    }
                    sieges.add(value);
                }
            }
        }
        root.add("sieges", sieges);
        JsonArray targets = new JsonArray();
        // Targets require both physical access and the "siege.declare" permission. The player's
        // own cores, clans under truce, clans with active protection and cores the clan has no
        // intel on are skipped; a null truce or protection service skips only that filter.
        if (physical && core.clans().hasPermission(player.m_20148_(), "siege.declare")) for (BaseCoreSnapshot candidate : core.cores().snapshots()) {
            // The cap is checked before each candidate, so at most 128 targets are emitted. Each
            // name is shown as "[tag] name" with a power label.
            if (targets.size() >= 128) break;
            if (Objects.equals(candidate.clanId(), clanId) || core.truces() != null && core.truces().between(clanId, candidate.clanId())
                    || core.protections() != null && core.protections().active(candidate.clanId())
                    || !core.sieges().intel().knows(clanId, candidate.id())) continue;
            ClanSnapshot targetClan = core.clans().snapshot(candidate.clanId());
            if (targetClan == null) continue;
            JsonObject target = new JsonObject();
            target.addProperty("id", candidate.id().toString());
            target.addProperty("name", "[" + targetClan.tag() + "] " + targetClan.name());
            target.addProperty("power", ClanPowerService.label(core.clanPowerOf(candidate.clanId())));
            targets.add(target);
        }
        root.add("siegeTargets", targets);
        JsonArray permissions = new JsonArray();
        // Lists the permissions the player actually holds, in the catalog's iteration order. The
        // full catalog below is sorted separately so the client can show every permission
        // consistently.
        for (String permission : core.clans().permissionCatalog()) if (core.clans().hasPermission(player.m_20148_(), permission)) permissions.add(permission);
        root.add("permissions", permissions);
        // The storage summary is emitted only for clan members.
        if (clanId != null) {
            JsonObject storage = new JsonObject();
            storage.addProperty("enabled", core.clanStorage().enabled());
            storage.addProperty("used", core.clanStorage().used(clanId));
            storage.addProperty("capacity", core.clanStorage().capacity(clanId));
            storage.addProperty("canWithdraw", core.clanStorage().canWithdraw(clanId, player.m_20148_()));
            root.add("clanStorage", storage);
        }
        JsonArray catalog = new JsonArray();
        core.clans().permissionCatalog().stream().sorted().forEach(catalog::add);
        root.add("permissionCatalog", catalog);
        JsonArray roleDefinitions = new JsonArray();
        core.clans().customRoleDefinitions(clanId).forEach((name, grants) -> {
            JsonObject definition = new JsonObject();
            definition.addProperty("name", name);
            definition.addProperty("tag", core.clans().roleTag(clanId, name));
            // A role's member count is the number of clan members whose customRole equals that
            // role's name.
            definition.addProperty("members", core.clans().details(clanId).roles().stream().filter(r -> name.equals(r.customRole())).count());
            JsonArray entries = new JsonArray();
            grants.stream().sorted().forEach(entries::add);
            definition.add("permissions", entries);
            roleDefinitions.add(definition);
        });
        root.add("customRoles", roleDefinitions);
        JsonObject roleTags = new JsonObject();
        for (ClanRole nativeRole : ClanRole.values()) {
            // Keys are lower-cased, but the lookup uses the enum name as it is: a role named FOO
            // is sent under "native:foo" and looked up as "native:FOO".
            roleTags.addProperty("native:" + nativeRole.name().toLowerCase(Locale.ROOT), core.clans().roleTag(clanId, "native:" + nativeRole.name()));
        }
        root.add("nativeRoleTags", roleTags);
        JsonArray players = new JsonArray();
        // At most the first 128 online players are listed, each with id and name, for the client's
        // player pickers.
        core.server().m_6846_().m_11314_().stream().limit(128L).forEach(online -> {
            JsonObject item = new JsonObject();
            item.addProperty("id", online.m_20148_().toString());
            item.addProperty("name", online.m_36316_().getName());
            players.add(item);
        });
        root.add("onlinePlayers", players);
        // Without physical access the soul projection receives a null core, so it cannot expose
        // that core's soul state.
        root.add("souls", core.souls().projection(player, physical ? selectedCore : null, page));
        JsonObject editor = core.souls().editor().projection(player);
        if (editor != null) {
            root.add("soulEditor", editor);
        }
        byte[] encoded = root.toString().getBytes(StandardCharsets.UTF_8);
        // compactProjection changes root in place; the full-size encoding is discarded once it
        // exceeds the cap.
        return encoded.length <= MAX_PAYLOAD ? encoded : compactProjection(root);
    }

    /**
     * True only for a non-empty payload within the cap whose text parses to a JSON object. Gson
     * syntax errors are runtime exceptions and give false.
     */
    public static boolean isProjection(byte[] payload) {
        if (payload == null || payload.length == 0 || payload.length > MAX_PAYLOAD) {
            return false;
        }
        try {
            return JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).isJsonObject();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Pushes the current authoritative snapshot into an already open overview. */
    public static void pushProjection(ChampionsCoreServer core, ServerPlayer player, ResultCode status) {
        if (core == null || player == null) {
            return;
        }
        UiSession session = core.uiSessions().active(player);
        // Does nothing unless an overview is already open: it never opens one, and it sends no
        // acknowledgement fields.
        if (session != null && OVERVIEW.equals(session.type())) {
            core.uiSessions().update(player, session.id(), encodeProjection(core, player, status));
        }
    }

    private static ResultCode dispatch(ChampionsCoreServer core, ServerPlayer player, ResourceLocation action, byte[] payload) {
        // Null arguments or a player failing either state check give DENIED before the payload is
        // even looked at.
        if (core == null || player == null || action == null || !player.m_6084_() || player.m_213877_()) {
            return ResultCode.DENIED;
        }
        // The soul editor save carries a JSON document and gets a larger budget than the field-separated actions.
        if (payload == null || payload.length > (CoreMenuProtocol.SOUL_EDIT_SAVE.equals(action) ? 8_192 : 1024)) {
            return ResultCode.INVALID;
        }
        // The gate uses the core bound in the stored payload, so an overview with no selected core
        // is DENIED for every action that requires physical access.
        if (requiresPhysicalAccess(action) && !physicalAccess(core, player, boundCore(core, player))) {
            return ResultCode.DENIED;
        }
        // An empty payload gives zero fields rather than one empty field, so actions that take no
        // argument require an empty payload.
        String[] fields = fields(payload);
        try {
            if (CoreMenuProtocol.CORE_TRAVEL.equals(action)) {
                if (fields.length != 0) return ResultCode.INVALID;
                // A fresh random id names each travel request.
                CoreTravelService.Operation operation = core.coreTravel().request(player, UUID.randomUUID());
                JsonObject previous = previousProjection(core, player);
                JsonObject travel = core.coreTravel().projection(player, operation.id());
                travel.add("operation", new Gson().toJsonTree(operation));
                // The travel section of the stored payload is updated right away, so the handler's
                // later encode finds this operation as lastTravel and keeps it visible even if the
                // service drops it. A player with no session gets an empty previous object and
                // nothing is stored.
                previous.add("travel", travel);
                UiSession session = core.uiSessions().active(player);
                if (session != null) {
                    core.uiSessions().update(player, session.id(), previous.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Only the operation state "REJECTED" maps to DENIED; any other state counts as
                // success.
                return "REJECTED".equals(operation.state()) ? ResultCode.DENIED : ResultCode.SUCCESS;
            }
            if (CoreMenuProtocol.CORE_STORAGE.equals(action)) {
                if (fields.length != 0) return ResultCode.INVALID;
                // Opens storage for the bound core; the storage service decides the result.
                return core.clanStorage().openMember(player, boundCore(core, player));
            }
            if (CoreMenuProtocol.CORE_MINING_COLLECT.equals(action)) {
                if (fields.length != 1) return ResultCode.INVALID;
                // A malformed id throws IllegalArgumentException and ends as INVALID.
                UUID target = UUID.fromString(fields[0]);
                BaseCoreService.BaseCore live = core.cores().find(target);
                // Any core owned by the player's clan may be collected, not only the bound one; an
                // unknown core or a foreign clan gives DENIED.
                return live == null || !Objects.equals(live.clanId, core.clans().clanOf(player.m_20148_()))
                        ? ResultCode.DENIED : core.mining().collect(player, target);
            }
            if (CoreMenuProtocol.CORE_TRAVEL_CANCEL.equals(action)) {
                if (fields.length != 0) return ResultCode.INVALID;
                // Cancelling always reports SUCCESS, whether or not a travel request was pending.
                core.coreTravel().cancel(player.m_20148_());
                return ResultCode.SUCCESS;
            }
            if (CoreMenuProtocol.SOUL_EDIT_SAVE.equals(action)) {
                // The save document is the whole payload as text; the field split is not used, so
                // separators inside the document have no effect.
                return core.souls().editor().save(player, new String(payload, StandardCharsets.UTF_8));
            }
            if (CoreMenuProtocol.SOUL_EDIT_BEGIN.equals(action)) {
                // The single argument is optional: a missing or blank field is passed as null, and
                // more than one field is INVALID.
                return fields.length > 1 ? ResultCode.INVALID : core.souls().editor().begin(player, boundCore(core, player),
                        fields.length == 0 || fields[0].isBlank() ? null : UUID.fromString(fields[0]));
            }
            if (CoreMenuProtocol.SOUL_EDIT_SELECT.equals(action)) {
                return fields.length > 1 ? ResultCode.INVALID : core.souls().editor().select(player,
                        fields.length == 0 || fields[0].isBlank() ? null : UUID.fromString(fields[0]));
            }
            if (CoreMenuProtocol.SOUL_EDIT_LOCK.equals(action)) {
                // Lock needs exactly one UUID field; renew takes none.
                return fields.length == 1 ? core.souls().editor().lock(player, UUID.fromString(fields[0])) : ResultCode.INVALID;
            }
            if (CoreMenuProtocol.SOUL_EDIT_RENEW.equals(action)) {
                return fields.length == 0 ? core.souls().editor().renew(player) : ResultCode.INVALID;
            }
            if (CoreMenuProtocol.SOUL_EDIT_UNLOCK.equals(action)) {
                return fields.length > 1 ? ResultCode.INVALID : core.souls().editor().unlock(player,
                        fields.length == 0 || fields[0].isBlank() ? null : UUID.fromString(fields[0]));
            }
            if (CoreMenuProtocol.SOUL_EDIT_CANCEL.equals(action)) {
                // The single field is passed through as raw text, not parsed as a UUID.
                return fields.length == 1 ? core.souls().editor().cancel(player, fields[0]) : ResultCode.INVALID;
            }
            // Refresh changes nothing; the handler's re-encode is the whole effect.
            if (REFRESH.equals(action)) return ResultCode.SUCCESS;
            if (CoreMenuProtocol.SOUL_PAGE.equals(action)) {
                // Only validates the request. The page is applied by the handler when it
                // re-encodes; non-numeric text throws NumberFormatException and becomes INVALID.
                return fields.length == 1 && Integer.parseInt(fields[0]) >= 0 && Integer.parseInt(fields[0]) <= 12500 ? ResultCode.SUCCESS : ResultCode.INVALID;
            }
            // Every soul action demands an exact field count, acts on the core bound to the open
            // overview, and maps any UUID or number parse failure to INVALID through the catch
            // below.
            if (CoreMenuProtocol.SOUL_EQUIP.equals(action)) return fields.length == 2 ? core.souls().equip(player, boundCore(core, player), UUID.fromString(fields[0]), Integer.parseInt(fields[1])) : ResultCode.INVALID;
            if (CoreMenuProtocol.SOUL_RELEASE.equals(action)) return fields.length == 1 ? core.souls().release(player, boundCore(core, player), UUID.fromString(fields[0])) : ResultCode.INVALID;
            if (CoreMenuProtocol.SOUL_FUNCTION.equals(action)) return fields.length == 2 ? core.souls().function(player, boundCore(core, player), UUID.fromString(fields[0]), fields[1]) : ResultCode.INVALID;
            if (CoreMenuProtocol.SOUL_EVOLVE.equals(action)) return fields.length == 3 ? core.souls().evolve(player, boundCore(core, player), UUID.fromString(fields[0]), Integer.parseInt(fields[1]), fields[2]) : ResultCode.INVALID;
            if (CoreMenuProtocol.SOUL_IMPROVE.equals(action)) return fields.length == 1 ? core.souls().improve(player, boundCore(core, player), UUID.fromString(fields[0])) : ResultCode.INVALID;
            if (CoreMenuProtocol.SOUL_TRANSFER_OFFER.equals(action)) return fields.length == 3 ? core.souls().offerTransfer(player, boundCore(core, player), UUID.fromString(fields[0]), fields[1], UUID.fromString(fields[2])) : ResultCode.INVALID;
            if (CoreMenuProtocol.SOUL_TRANSFER_ACCEPT.equals(action)) return fields.length == 1 ? core.souls().acceptTransfer(player, boundCore(core, player), UUID.fromString(fields[0])) : ResultCode.INVALID;
            if (CoreMenuProtocol.SOUL_TRANSFER_CANCEL.equals(action)) return fields.length == 1 ? core.souls().cancelTransfer(player, boundCore(core, player), UUID.fromString(fields[0])) : ResultCode.INVALID;
            if (CoreMenuProtocol.SOUL_ATTRIBUTE.equals(action)) {
                // The fifth field is optional; without it the purchase count defaults to 1.
                if (fields.length != 4 && fields.length != 5) return ResultCode.INVALID;
                return core.souls().purchaseAttribute(player, boundCore(core, player), UUID.fromString(fields[0]), fields[1], Integer.parseInt(fields[2]), fields[3],
                        fields.length == 5 ? Integer.parseInt(fields[4]) : 1);
            }
            if (CoreMenuProtocol.SOUL_ROLE.equals(action)) return fields.length == 2 ? core.souls().role(player, boundCore(core, player), UUID.fromString(fields[0]), fields[1]) : ResultCode.INVALID;
            if (CoreMenuProtocol.SOUL_SENZU.equals(action)) return fields.length == 3 ? core.souls().exchangeSenzu(player, boundCore(core, player), UUID.fromString(fields[0]), Integer.parseInt(fields[1]), fields[2]) : ResultCode.INVALID;
            if (CoreMenuProtocol.SOUL_CARE.equals(action)) {
                // The flag field must be exactly "true" or "false" in lower case, because
                // Boolean.parseBoolean would otherwise read any other text as false.
                return fields.length == 3 && (fields[1].equals("true") || fields[1].equals("false")) ? core.souls().configureSenzu(player, boundCore(core, player),
                        UUID.fromString(fields[0]), Boolean.parseBoolean(fields[1]), Integer.parseInt(fields[2])) : ResultCode.INVALID;
            }
            if (CoreMenuProtocol.SOUL_LEARN.equals(action)) return fields.length == 2 ? core.souls().learn(player, boundCore(core, player), UUID.fromString(fields[0]), fields[1]) : ResultCode.INVALID;
            if (CoreMenuProtocol.SOUL_TECHNIQUE.equals(action)) return fields.length == 3 ? core.souls().equipTechnique(player, boundCore(core, player),
                    UUID.fromString(fields[0]), Integer.parseInt(fields[1]), fields[2]) : ResultCode.INVALID;
            if (CoreMenuProtocol.CLAN_MEMBER_RECRUIT.equals(action)) {
                // Exactly two fields: the target, given as a UUID or an online player's name, and
                // a strict lower-case boolean.
                if (fields.length != 2 || (!fields[1].equals("true") && !fields[1].equals("false"))) return ResultCode.INVALID;
                UUID target = playerUuid(core, fields, 0);
                return target == null ? ResultCode.INVALID : core.clans().setMemberRecruit(player.m_20148_(), target, Boolean.parseBoolean(fields[1]));
            }
            if (CoreMenuProtocol.CLAN_FINDER.equals(action)) {
                if (fields.length > 1) return ResultCode.INVALID;
                // The optional field is the initial query, "" when absent. A failed open is
                // reported as PROVIDER_UNAVAILABLE.
                return ClanFinderSessions.open(player, fields.length == 0 ? "" : fields[0])
                        ? ResultCode.SUCCESS : ResultCode.PROVIDER_UNAVAILABLE;
            }
            // Only the first two fields, name and tag, are used; any further fields are ignored.
            if (CLAN_CREATE.equals(action)) return fields.length >= 2 ? core.clans().create(player.m_20148_(), fields[0], fields[1]) : ResultCode.INVALID;
            if (CoreMenuProtocol.CLAN_CUSTOMIZE.equals(action)) {
                if (fields.length != 3) return ResultCode.INVALID;
                UUID clan = core.clans().clanOf(player.m_20148_());
                // A disabled config or a player failing the state check gives DENIED before the
                // conflict check runs.
                if (!core.config().enabled || player.m_5833_()) return ResultCode.DENIED;
                if (clanConflict(core, clan)) return ResultCode.CONFLICT;
                return core.clans().customize(player.m_20148_(), fields[0], fields[1], fields[2]);
            }
            if (CLAN_INVITE.equals(action)) {
                if (fields.length != 1) return ResultCode.INVALID;
                // The target may be named by UUID or by online name, and must be online. A missing
                // target or an inviter without a clan gives NOT_FOUND; the invite is created with
                // 6000 (20 × 60 × 5) passed to inviteForTicks.
                ServerPlayer target = onlinePlayer(core, fields, 0);
                UUID clan = core.clans().clanOf(player.m_20148_());
                return target == null || clan == null ? ResultCode.NOT_FOUND
                        : core.clans().inviteForTicks(player.m_20148_(), clan, target.m_20148_(), 20L * 60L * 5L);
            }
            if (CLAN_ACCEPT.equals(action)) {
                if (fields.length != 1) return ResultCode.INVALID;
                // A blank clan field gives INVALID directly; a malformed one throws and also
                // becomes INVALID.
                UUID clan = uuid(fields, 0);
                return clan == null ? ResultCode.INVALID : core.clans().accept(player.m_20148_(), clan);
            }
            if (CLAN_DECLINE.equals(action)) {
                if (fields.length != 1) return ResultCode.INVALID;
                UUID clan = uuid(fields, 0);
                return clan == null ? ResultCode.INVALID : core.clans().decline(player.m_20148_(), clan);
            }
            if (CLAN_KICK.equals(action)) {
                // Only the first field is read; the target is taken from a UUID when it parses,
                // otherwise from an online player's name.
                UUID target = playerUuid(core, fields, 0);
                return target == null ? ResultCode.INVALID : core.clans().kick(player.m_20148_(), target);
            }
            if (CLAN_ROLE.equals(action)) {
                UUID target = playerUuid(core, fields, 0);
                // The native role is the enum constant named by the upper-cased second field; an
                // unknown name throws IllegalArgumentException and ends as INVALID.
                ClanRole role = fields.length < 2 ? null : ClanRole.valueOf(fields[1].toUpperCase(Locale.ROOT));
                if (target == null || role == null) return ResultCode.INVALID;
                // Four fields add a custom role and a JSON array of denied permissions; for
                // example, a fourth field of ["a","b"] denies {a, b}. Three fields set the native
                // and custom role, and two set only the native role.
                if (fields.length == 4) {
                    Set<String> denied = new HashSet<>();
                    for (JsonElement entry : JsonParser.parseString(fields[3]).getAsJsonArray()) denied.add(entry.getAsString());
                    return core.clans().setMemberRoles(player.m_20148_(), target, role, fields[2], denied);
                }
                if (fields.length == 3) return core.clans().setMemberRoles(player.m_20148_(), target, role, fields[2]);
                return fields.length == 2 ? core.clans().setRole(player.m_20148_(), target, role) : ResultCode.INVALID;
            }
            if (CoreMenuProtocol.CLAN_DELETE_ROLE.equals(action)) {
                // Both role administration actions need exactly two fields, the role name and the
                // new value.
                return fields.length == 2 ? core.clans().deleteCustomRole(player.m_20148_(), fields[0], fields[1]) : ResultCode.INVALID;
            }
            if (CoreMenuProtocol.CLAN_ROLE_TAG.equals(action)) {
                return fields.length == 2 ? core.clans().setRoleTag(player.m_20148_(), fields[0], fields[1]) : ResultCode.INVALID;
            }
            // Only the first field, the new role's name, is used.
            if (CLAN_CUSTOM_ROLE.equals(action)) return fields.length < 1 ? ResultCode.INVALID : core.clans().createCustomRole(player.m_20148_(), fields[0]);
            if (CLAN_ASSIGN_CUSTOM_ROLE.equals(action)) {
                UUID target = playerUuid(core, fields, 0);
                // Needs a resolvable target and a role name in the second field; further fields
                // are ignored.
                return target == null || fields.length < 2 ? ResultCode.INVALID : core.clans().assignCustomRole(player.m_20148_(), target, fields[1]);
            }
            if (CLAN_PERMISSION.equals(action)) {
                // Two fields replace a role's whole grant set with a JSON array. Three or more set
                // one permission on or off, and the boolean is accepted in any letter case.
                if (fields.length == 2) {
                    Set<String> grants = new HashSet<>();
                    for (JsonElement entry : JsonParser.parseString(fields[1]).getAsJsonArray()) grants.add(entry.getAsString());
                    return core.clans().setRolePermissions(player.m_20148_(), fields[0], grants);
                }
                if (fields.length < 3) return ResultCode.INVALID;
                if (!"true".equalsIgnoreCase(fields[2]) && !"false".equalsIgnoreCase(fields[2])) return ResultCode.INVALID;
                return core.clans().setCustomPermission(player.m_20148_(), fields[0], fields[1], Boolean.parseBoolean(fields[2]));
            }
            if (CoreMenuProtocol.CLAN_MEMBER_DENIED.equals(action)) {
                UUID target = playerUuid(core, fields, 0);
                // Exactly three fields, the target, the permission and a strict lower-case
                // boolean; the target is resolved before the count is checked.
                if (fields.length != 3 || target == null || (!"true".equals(fields[2]) && !"false".equals(fields[2]))) return ResultCode.INVALID;
                return core.clans().setMemberDenied(player.m_20148_(), target, fields[1], Boolean.parseBoolean(fields[2]));
            }
            if (CLAN_TRANSFER.equals(action)) {
                UUID target = playerUuid(core, fields, 0);
                return target == null ? ResultCode.INVALID : core.clans().transfer(player.m_20148_(), target);
            }
            // Leaving takes no arguments.
            if (CLAN_LEAVE.equals(action)) return fields.length == 0 ? core.clans().leave(player.m_20148_()) : ResultCode.INVALID;
            if (CLAN_DISSOLVE.equals(action)) {
                if (fields.length != 1) return ResultCode.INVALID;
                // The nonce is consumed before the later checks, so a DENIED or CONFLICT result
                // still uses it up; the client has to send the fresh nonce from the next
                // projection.
                if (!consumeDestructiveNonce(core, player, fields[0])) return ResultCode.DENIED;
                if (player.m_5833_()) return ResultCode.DENIED;
                if (clanConflict(core, core.clans().clanOf(player.m_20148_()))) return ResultCode.CONFLICT;
                return core.dissolveClan(player.m_20148_());
            }
            if (CoreMenuProtocol.CORE_DISMANTLE.equals(action)) {
                if (fields.length != 2) return ResultCode.INVALID;
                UUID id = UUID.fromString(fields[0]);
                BaseCoreSnapshot base = core.cores().snapshot(id);
                UUID clan = core.clans().clanOf(player.m_20148_());
                // Ownership is checked before the nonce is consumed, so a request for a foreign or
                // unknown core leaves the nonce intact.
                if (base == null || clan == null || !clan.equals(base.clanId())) return ResultCode.DENIED;
                if (!consumeDestructiveNonce(core, player, fields[1])) return ResultCode.DENIED;
                if (clanConflict(core, clan)) return ResultCode.CONFLICT;
                return core.dismantleCoreRemote(player, id);
            }
            if (CORE_UPGRADE.equals(action)) {
                UUID clan = core.clans().clanOf(player.m_20148_());
                // Upgrades act on the clan's core found by the service, not on the core bound to
                // the overview.
                BaseCoreService.BaseCore base = clan == null ? null : core.cores().findForClan(clan);
                if (base == null) return ResultCode.NOT_FOUND;
                BaseCoreSnapshot current = core.cores().snapshot(base.id);
                CoreLevelDefinition next = core.config().levelDefinitions().get(current.level() + 1);
                // The client must confirm the exact level, cost and resource it was shown.
                if (fields.length != 3 || next == null || current.level() != Integer.parseInt(fields[0])
                        || next.upgradeCost() != Long.parseLong(fields[1]) || !next.upgradeResource().equals(fields[2])) {
                    return ResultCode.CONFLICT;
                }
                return core.cores().upgrade(player.m_20148_(), base.id);
            }
            if (CORE_RAID_WINDOWS.equals(action)) {
                UUID clan = core.clans().clanOf(player.m_20148_());
                BaseCoreService.BaseCore base = clan == null ? null : core.cores().findForClan(clan);
                return base == null ? ResultCode.NOT_FOUND
                        : core.cores().setRaidWindows(player.m_20148_(), base.id, raidWindows(fields));
            }
            if (CORE_POWER.equals(action)) {
                UUID coreId = boundCore(core, player);
                // Needs a bound core and one boolean field accepted in any letter case.
                return fields.length != 1 || coreId == null || (!"true".equalsIgnoreCase(fields[0]) && !"false".equalsIgnoreCase(fields[0]))
                        ? ResultCode.INVALID
                        : core.cores().setPower(player.m_20148_(), coreId, Boolean.parseBoolean(fields[0]));
            }
            // Refill requests are always answered DENIED here.
            if (CORE_REFILL.equals(action)) return ResultCode.DENIED;
            if (SIEGE_DECLARE.equals(action)) {
                UUID coreId = uuid(fields, 0);
                // The first field is the target core and at most 16 participant UUIDs may follow:
                // three fields, for example, select two participants.
                if (coreId == null || fields.length > 17) return ResultCode.INVALID;
                List<UUID> selected = new ArrayList<>();
                for (int i = 1; i < fields.length; i++) selected.add(UUID.fromString(fields[i]));
                return core.sieges().declare(player.m_20148_(), coreId, selected);
            }
            // Actions without a branch, CLOSE included, fall through to INVALID.
            return ResultCode.INVALID;
        } catch (SQLException exception) {
            return ResultCode.PERSISTENCE_FAILURE;
        } catch (IllegalArgumentException exception) {
            return ResultCode.INVALID;
        } catch (RuntimeException exception) {
            return ResultCode.INVALID_STATE;
        }
    }

    /**
     * Returns a newly parsed object each call, or an empty one when no overview is open or the
     * payload is unreadable, so callers may change it without touching the stored bytes.
     */
    private static JsonObject previousProjection(ChampionsCoreServer core, ServerPlayer player) {
        UiSession session = core.uiSessions().active(player);
        if (session == null || !OVERVIEW.equals(session.type())) return new JsonObject();
        try {
            return JsonParser.parseString(new String(session.payload(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    private static boolean consumeDestructiveNonce(ChampionsCoreServer core, ServerPlayer player, String nonce) {
        JsonObject previous = previousProjection(core, player);
        UUID clan = core.clans().clanOf(player.m_20148_());
        // Accepted only when the player's current clan matches the stored clan id, the nonce text
        // matches, and the stored expiry tick is still ahead of the logical clock.
        if (clan == null || !previous.has("clan") || !previous.get("clan").isJsonObject()
                || !clan.toString().equals(previous.getAsJsonObject("clan").get("id").getAsString())
                || !previous.has("destructiveNonce") || !nonce.equals(previous.get("destructiveNonce").getAsString())
                || !previous.has("destructiveNonceExpires") || previous.get("destructiveNonceExpires").getAsLong() <= core.logicalTick()) return false;
        // Removing both keys and storing the payload makes the nonce single-use; the next encode
        // finds no nonce and issues a new one.
        previous.remove("destructiveNonce");
        previous.remove("destructiveNonceExpires");
        UiSession session = core.uiSessions().active(player);
        // Reports success only if a session exists and the stored payload was actually updated.
        return session != null && core.uiSessions().update(player, session.id(), previous.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null clan never conflicts, so clanless requests continue to the service, which decides
     * them.
     */
    private static boolean clanConflict(ChampionsCoreServer core, UUID clan) {
        if (clan == null) return false;
        if (core.duels().clanInConflict(clan)) return true;
        // A pending recovery in either the siege or the core service blocks every destructive clan
        // action, whatever the clan.
        if (core.sieges().recoveryRequired() || core.cores().recoveryRequired()) return true;
        for (BaseCoreSnapshot base : core.cores().snapshots()) {
            if (clan.equals(base.clanId())) {
                BaseCoreService.BaseCore live = core.cores().find(base.id());
                // Each of the clan's cores is run through the dismantle policy, with a pending
                // upgrade counted when the live core's pendingLevel is above zero; any result
                // other than SUCCESS is a conflict.
                if (CoreDismantlePolicy.evaluate(true, true, base.state(), live != null && live.pendingLevel > 0, false)
                        != ResultCode.SUCCESS) return true;
            }
        }
        // Finally, any unresolved siege involving the clan counts as a conflict.
        return core.sieges().snapshotsInvolving(clan).stream().anyMatch(s -> CoreDismantlePolicy.unresolved(s.state()));
    }

    private static JsonObject clanJson(ChampionsCoreServer core, ClanDetails details) {
        ClanSnapshot clan = details.clan();
        JsonObject value = new JsonObject();
        value.addProperty("id", string(clan.id()));
        value.addProperty("pvpCoins", core.duels().balance(clan.id()));
        value.addProperty("power", core.clanPowerOf(clan.id()));
        // The number of days that power is remembered comes from config so the client can explain
        // the power value.
        value.addProperty("powerMemoryDays", core.config().siegePowerMemoryDays);
        value.addProperty("name", clan.name());
        value.addProperty("tag", clan.tag());
        value.addProperty("description", details.description());
        value.addProperty("owner", string(clan.owner()));
        JsonArray members = new JsonArray();
        for (ClanRoleSnapshot role : details.roles()) {
            JsonObject member = new JsonObject();
            member.addProperty("id", string(role.player()));
            // A member's name comes from the online player when present, otherwise from the
            // server's profile cache, and as a last resort is the UUID text.
            ServerPlayer online = core.server().m_6846_().m_11259_(role.player());
            member.addProperty("online", online != null);
            String name = online == null ? core.server().m_129927_().m_11002_(role.player())
                    .map(GameProfile::getName).orElse(string(role.player())) : online.m_36316_().getName();
            member.addProperty("name", name);
            member.addProperty("roleTag", core.clans().roleTagOfPlayer(role.player()));
            member.addProperty("role", role.nativeRole().name());
            member.addProperty("recruit", core.clans().canRecruit(clan.id(), role.player()));
            if (role.customRole() != null) member.addProperty("customRole", role.customRole());
            JsonArray permissions = new JsonArray();
            role.permissions().forEach(permissions::add);
            member.add("permissions", permissions);
            JsonArray denied = new JsonArray();
            // Denied permissions are sorted so the member list serializes the same way across
            // encodes.
            core.clans().memberDenied(clan.id(), role.player()).stream().sorted().forEach(denied::add);
            member.add("denied", denied);
            members.add(member);
        }
        value.add("members", members);
        JsonArray invites = new JsonArray();
        // Every invite the clan has issued is listed with its target and expiry tick.
        details.invites().forEach(invite -> {
            JsonObject item = new JsonObject();
            item.addProperty("target", string(invite.target()));
            item.addProperty("expires", invite.expiresTick());
            invites.add(item);
        });
        value.add("invites", invites);
        return value;
    }

    private static JsonObject coreJson(ChampionsCoreServer core, BaseCoreDetails details) {
        BaseCoreSnapshot snapshot = details.snapshot();
        JsonObject value = new JsonObject();
        value.addProperty("id", string(snapshot.id()));
        value.addProperty("dimension", snapshot.dimension());
        // A core without a position is sent with coordinates 0, 0, 0 rather than omitted.
        value.addProperty("x", snapshot.position() == null ? 0 : snapshot.position().m_123341_());
        value.addProperty("y", snapshot.position() == null ? 0 : snapshot.position().m_123342_());
        value.addProperty("z", snapshot.position() == null ? 0 : snapshot.position().m_123343_());
        value.addProperty("level", snapshot.level());
        value.addProperty("state", snapshot.state().name());
        value.addProperty("integrity", snapshot.integrity());
        value.addProperty("maxIntegrity", snapshot.maxIntegrity());
        value.addProperty("layers", snapshot.layers());
        value.addProperty("exposedLayer", snapshot.exposedLayer());
        value.addProperty("radius", snapshot.radius());
        value.addProperty("upgradeComplete", details.upgradeCompleteTick());
        value.addProperty("pendingLevel", details.pendingLevel());
        value.addProperty("energyGraceUntil", details.energyGraceUntilTick());
        value.addProperty("energy", details.energy());
        value.addProperty("maxEnergy", details.maxEnergy());
        value.addProperty("powerIntent", details.powerIntent());
        value.addProperty("protectionActive", details.protectionActive());
        value.addProperty("nextBillingTick", snapshot.nextBillingTick());
        // The same radius is sent under both "radius" and "protectionRadius".
        value.addProperty("protectionRadius", snapshot.radius());
        value.addProperty("legacyTimers", details.legacyTimers());
        CoreLevelDefinition next = null;
        // A failing level lookup leaves next null, so the "next" fields are simply left out, as
        // they are at the highest defined level.
        try {
            next = core.config().levelDefinitions().get(snapshot.level() + 1);
        } catch (RuntimeException ignored) {
        }
        if (next != null) {
            value.addProperty("nextLevel", next.level());
            value.addProperty("nextRadius", next.radius());
            value.addProperty("nextIntegrity", next.integrity());
            value.addProperty("nextLayers", next.layers());
            value.addProperty("nextResource", next.upgradeResource());
            value.addProperty("nextCost", next.upgradeCost());
            value.addProperty("upgradeTicks", next.upgradeTicks());
        }
        JsonArray windows = new JsonArray();
        // Each raid window is sent as its day, start minute and end minute.
        details.raidWindows().forEach(window -> {
            JsonObject item = new JsonObject();
            item.addProperty("day", window.dayOfWeek());
            item.addProperty("start", window.startMinute());
            item.addProperty("end", window.endMinute());
            windows.add(item);
        });
        value.add("raidWindows", windows);
        return value;
    }

    private static void hideEnemyCore(ChampionsCoreServer core, ServerPlayer viewer, JsonObject value) {
        UUID siegeId;
        try {
            // An entry without a readable id is left unchanged.
            siegeId = UUID.fromString(value.get("id").getAsString());
        } catch (RuntimeException invalid) {
            return;
        }
        // Viewers the siege service allows keep the exact coordinates; everyone else only gets the
        // zone.
        if (core.sieges().coreVisibleTo(siegeId, viewer)) return;
        // Replace the exact core position with the coarse search zone.
        value.remove("coreX"); value.remove("coreY"); value.remove("coreZ");
        SiegeSearchZone zone = core.sieges().searchZone(siegeId);
        // With no search zone known, the entry keeps neither exact coordinates nor a zone.
        if (zone == null) return;
        value.addProperty("zoneX", zone.x()); value.addProperty("zoneZ", zone.z());
        value.addProperty("zoneRadius", zone.radius());
    }

    private static JsonObject siegeJson(SiegeDetails details) {
        SiegeSnapshot snapshot = details.snapshot();
        JsonObject value = new JsonObject();
        value.addProperty("id", string(snapshot.id()));
        value.addProperty("attacker", string(snapshot.attackerClan()));
        value.addProperty("defender", string(snapshot.defenderClan()));
        value.addProperty("core", string(snapshot.coreId()));
        value.addProperty("device", string(snapshot.deviceId()));
        value.addProperty("state", snapshot.state().name());
        value.addProperty("level", snapshot.coreLevel());
        value.addProperty("integrity", snapshot.integrity());
        value.addProperty("maxIntegrity", snapshot.maxIntegrity());
        value.addProperty("layer", snapshot.layer());
        value.addProperty("layers", snapshot.totalLayers());
        value.addProperty("remaining", snapshot.remainingTicks());
        // A breached siege reports its breach countdown as phaseRemaining; every other state
        // reports the phase countdown.
        value.addProperty("phaseRemaining", snapshot.state() == SiegeState.BREACHED
                ? snapshot.breachRemainingTicks() : snapshot.phaseRemainingTicks());
        // Coordinates are only written when a position exists; hideEnemyCore removes the core ones
        // later when needed.
        if (snapshot.corePosition() != null) {
            value.addProperty("coreX", snapshot.corePosition().m_123341_());
            value.addProperty("coreY", snapshot.corePosition().m_123342_());
            value.addProperty("coreZ", snapshot.corePosition().m_123343_());
        }
        if (snapshot.devicePosition() != null) {
            value.addProperty("deviceX", snapshot.devicePosition().m_123341_());
            value.addProperty("deviceY", snapshot.devicePosition().m_123342_());
            value.addProperty("deviceZ", snapshot.devicePosition().m_123343_());
        }
        value.addProperty("operator", string(snapshot.operator()));
        value.addProperty("checkpoint", snapshot.checkpoint());
        value.addProperty("progress", snapshot.checkpointProgress());
        // Rosters are capped at 128 entries each.
        value.add("attackers", uuids(details.attackerRoster()));
        value.add("defenders", uuids(details.defenderRoster()));
        return value;
    }

    private static JsonArray uuids(Set<UUID> values) {
        JsonArray array = new JsonArray();
        // Takes the first 128 values in the set's iteration order; null values become "".
        values.stream().limit(128L).forEach(value -> array.add(string(value)));
        return array;
    }

    private static byte[] compactProjection(JsonObject root) {
        // The truncated flag is set first, so it survives both stages.
        root.addProperty("truncated", true);
        // Drop the optional lists first.
        root.remove("onlinePlayers");
        root.remove("siegeTargets");
        root.remove("customRoles");
        root.remove("permissionCatalog");
        if (root.has("permissions")) root.remove("permissions");
        if (root.has("clan") && root.get("clan").isJsonObject()) {
            JsonObject clan = root.getAsJsonObject("clan");
            // Stage one also drops the clan's own invite list and trims members to the first 64.
            if (clan.has("invites")) clan.remove("invites");
            if (clan.has("members")) {
                JsonArray members = clan.getAsJsonArray("members");
                while (members.size() > 64) members.remove(members.size() - 1);
            }
        }
        byte[] compact = root.toString().getBytes(StandardCharsets.UTF_8);
        if (compact.length <= MAX_PAYLOAD) return compact;
        // Still too large: drop the remaining bulky sections and report the projection as invalid.
        for (String key : List.of("clan", "cores", "sieges", "invites", "souls")) root.remove(key);
        // Stage two does not recheck the size and marks the status INVALID. The acknowledged
        // encoder still adds ackStatus from the original status afterwards.
        root.addProperty("status", ResultCode.INVALID.name());
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String[] fields(byte[] payload) {
        // A null or empty payload yields zero fields; otherwise the text is split with limit -1,
        // so a trailing separator keeps an empty last field.
        return payload == null || payload.length == 0 ? new String[0]
                : new String(payload, StandardCharsets.UTF_8).split(FIELD_SEPARATOR, -1);
    }

    private static UUID uuid(String[] fields, int index) {
        // A missing, null or blank field gives null; surrounding whitespace is trimmed before
        // parsing, and a malformed UUID throws IllegalArgumentException to the caller.
        if (index >= fields.length || fields[index] == null || fields[index].isBlank()) {
            return null;
        }
        return UUID.fromString(fields[index].trim());
    }

    private static ServerPlayer onlinePlayer(ChampionsCoreServer core, String[] fields, int index) {
        if (index >= fields.length || fields[index].isBlank()) return null;
        ServerPlayer byId = null;
        // The text is first tried as a UUID of an online player; a parse failure is swallowed so
        // the lookup can fall back to the list lookup that takes the trimmed text.
        try { byId = core.server().m_6846_().m_11259_(UUID.fromString(fields[index].trim())); }
        catch (IllegalArgumentException ignored) { }
        return byId != null ? byId
                : core.server().m_6846_().m_11255_(fields[index].trim());
    }

    /**
     * A well-formed UUID is returned even when that player is offline, which lets actions target
     * absent members. Only text that is not a UUID is resolved through the online player list.
     */
    private static UUID playerUuid(ChampionsCoreServer core, String[] fields, int index) {
        UUID parsed = null;
        try {
            parsed = uuid(fields, index);
        } catch (IllegalArgumentException ignored) {
        }
        if (parsed != null) {
            return parsed;
        }
        ServerPlayer player = onlinePlayer(core, fields, index);
        return player == null ? null : player.m_20148_();
    }

    private static List<RaidWindow> raidWindows(String[] fields) {
        // Example: "1", "60", "120" becomes one window; "1", "60" throws, and dispatch turns that
        // into INVALID.
        if (fields.length % 3 != 0) {
            throw new IllegalArgumentException("Raid window fields must be triples");
        }
        List<RaidWindow> windows = new ArrayList<>();
        for (int i = 0; i + 2 < fields.length; i += 3) {
            windows.add(new RaidWindow(Integer.parseInt(fields[i]), Integer.parseInt(fields[i + 1]), Integer.parseInt(fields[i + 2])));
        }
        // Returns an unmodifiable copy, so the core service cannot change this list.
        return List.copyOf(windows);
    }

    private static String string(UUID value) {
        // Null becomes "" so the JSON fields always hold a string.
        return value == null ? "" : value.toString();
    }
}
