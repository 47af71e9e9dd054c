package com.melvora.core.server.clan.finder;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.ui.ClanFinderProtocol;
import com.melvora.core.api.ui.UiSession;
import com.melvora.core.api.ui.UiSessionDefinition;
import com.melvora.core.api.ui.UiSessionOpenPolicy;
import com.melvora.core.api.ui.UiSessionRegistry;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.clan.finder.ClanFinderService.Draft;
import com.melvora.core.server.clan.finder.ClanFinderService.Outcome;
import com.melvora.core.server.ui.CoreUiSessions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Finder screen transport: one registered {@link UiSession} type carries the whole finder. Client
 * actions are validated here, dispatched to {@link ClanFinderService}, and answered with a fresh
 * {@link ClanFinderProjection} snapshot that carries the latest ack.
 */
public final class ClanFinderSessions {
    /** Payload cap; oversized snapshots get their tail lists truncated to fit. */
    private static final int MAX_PAYLOAD = 60 * 1024;
    /**
     * Unit separator (U+001F) between action fields, a character unlikely to appear in typed text.
     */
    private static final String SEP = "\u001f";
    /**
     * Guards against registering the session type twice when start runs more than once; it is not
     * reset by clear.
     */
    private static boolean registered;
    /** The card each player currently has open in the detail view. */
    private static final Map<UUID, UUID> details = new HashMap<>();
    /** Latest outcome received by a player; VIEW/REFRESH results are intentionally not stored. */
    private static final Map<UUID, JsonObject> acks = new HashMap<>();
    /** Own-stats preview cache for clanless players: UUID → {cachedAtMillis, Stats}. */
    private static final Map<UUID, Object[]> previews = new HashMap<>();

    private ClanFinderSessions() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        Set<ResourceLocation> actions = Set.of(ClanFinderProtocol.PUBLISH,
            ClanFinderProtocol.PAUSE, ClanFinderProtocol.WITHDRAW, ClanFinderProtocol.INTEREST,
            ClanFinderProtocol.ACCEPT, ClanFinderProtocol.DECLINE, ClanFinderProtocol.RECRUIT,
            ClanFinderProtocol.VIEW, ClanFinderProtocol.PITCH,
            ClanFinderProtocol.REFRESH, ClanFinderProtocol.HUB, ClanFinderProtocol.CLOSE);
        Map<ResourceLocation, Integer> cooldowns = new LinkedHashMap<>();
        // Every action defaults to 3; the puts below replace individual entries, which keeps the
        // map's key order.
        actions.forEach(action -> cooldowns.put(action, 3));
        // Per-action cooldowns: publish, pitch and recruit are slower, view and close faster.
        cooldowns.put(ClanFinderProtocol.PUBLISH, 20);
        cooldowns.put(ClanFinderProtocol.PITCH, 20);
        cooldowns.put(ClanFinderProtocol.RECRUIT, 10);
        cooldowns.put(ClanFinderProtocol.VIEW, 1);
        cooldowns.put(ClanFinderProtocol.CLOSE, 1);
        UiSessionRegistry.register(UiSessionDefinition.clientRequestable(
            ClanFinderProtocol.TYPE, MAX_PAYLOAD, 12_000, actions,
            ClanFinderSessions::handle,
            3, cooldowns, (player, tick) -> {
                ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
                // The open policy denies the screen while the server or finder is down, or when
                // player.m_213877_() is true; otherwise it builds the initial snapshot with no
                // start tab.
                return player == null || core == null
                    || ClanFinderRuntime.service() == null || player.m_213877_()
                    ? UiSessionOpenPolicy.Decision.deny("player_unavailable")
                    : UiSessionOpenPolicy.Decision.allow(encode(core, player, ""));
            }));
    }

    /** Explicit lifecycle boundary for static runtime state. */
    static void clear() {
        details.clear();
        acks.clear();
        previews.clear();
    }

    /** One-player teardown kept distinct from {@link #clear} (the stop path): logout resets one
     *  player's state inside a running server, never everyone's. */
    static void forget(UUID player) {
        details.remove(player);
        acks.remove(player);
        previews.remove(player);
    }

    /** Opens the finder, optionally on a given tab, clearing the previous detail view and ack. */
    public static boolean open(ServerPlayer player, @Nullable String tab) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null || player == null || ClanFinderRuntime.service() == null) {
            return false;
        }
        // The detail view and ack are dropped before opening, so a fresh open starts on the list
        // view with no stale result shown.
        details.remove(player.m_20148_());
        acks.remove(player.m_20148_());
        return core.uiSessions().open(player, ClanFinderProtocol.TYPE,
            encode(core, player, tab == null ? "" : tab)) != null;
    }

    /** Re-projects and updates the player's finder screen if it is open. */
    static void push(ChampionsCoreServer core, ServerPlayer player) {
        UiSession session = core.uiSessions().active(player);
        if (session == null || !ClanFinderProtocol.TYPE.equals(session.type())) {
            return; // no finder open: nothing to push
        }
        // Goes through updateIfChanged, so the periodic refresh sends nothing when the snapshot
        // bytes are unchanged.
        core.uiSessions().updateIfChanged(player, session.id(), encode(core, player, ""));
    }

    /** Pushes a fresh snapshot to every online player with the finder open; unchanged payloads
     *  are suppressed by the sessions layer. */
    static void refreshOpen(ChampionsCoreServer core) {
        for (ServerPlayer player : core.server().m_6846_().m_11314_()) {
            push(core, player);
        }
    }

    private static void handle(ServerPlayer player, UiSession session, ResourceLocation action,
                               byte[] payload) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        ClanFinderService service = ClanFinderRuntime.service();
        // CLOSE and HUB are handled before dispatch and need no service, so they still work while
        // the finder is stopped.
        if (ClanFinderProtocol.CLOSE.equals(action)) {
            ClanFinderSessions.forget(player.m_20148_());
            core.uiSessions().close(player, "client_requested");
            return;
        }
        if (ClanFinderProtocol.HUB.equals(action)) {
            // Back to the core overview; the finder's per-player state is dropped.
            ClanFinderSessions.forget(player.m_20148_());
            core.uiSessions().open(player, CoreUiSessions.OVERVIEW,
                CoreUiSessions.encodeProjection(core, player, ResultCode.SUCCESS));
            return;
        }
        Outcome outcome;
        try {
            outcome = service == null
                ? Outcome.of(ResultCode.SERVER_UNAVAILABLE)
                : dispatch(service, player, action, fields(payload));
        } catch (IllegalArgumentException invalid) {
            outcome = Outcome.of(ResultCode.INVALID); // malformed client payload
        }
        JsonObject ack = new JsonObject();
        ack.addProperty("action", action.toString());
        ack.addProperty("status", outcome.code().name());
        ack.addProperty("reason", outcome.reason());
        ack.addProperty("sequence", session.lastSequence());
        // VIEW and REFRESH are not stored, so the previous action's ack stays visible after
        // browsing cards.
        if (!ClanFinderProtocol.VIEW.equals(action)
            && !ClanFinderProtocol.REFRESH.equals(action)) {
            acks.put(player.m_20148_(), ack);
        }
        // Only update if this session is still the player's active one.
        UiSession current = core.uiSessions().active(player);
        // The comparison is by reference: if the handler opened another session, for example the
        // hub, the finder snapshot must not overwrite it.
        if (current == session) {
            core.uiSessions().update(player, session.id(), encode(core, player, ""));
        }
    }

    /** Validates the field count per action and forwards to the service. */
    static Outcome dispatch(ClanFinderService service, ServerPlayer player,
                            ResourceLocation action, String[] fields) {
        UUID me = player.m_20148_();
        if (ClanFinderProtocol.REFRESH.equals(action)) {
            // The own-stats preview is cached for 60s; an explicit refresh drops it.
            previews.remove(me);
            return Outcome.of(ResultCode.SUCCESS);
        }
        if (ClanFinderProtocol.PUBLISH.equals(action)) {
            // Field order is: list, text, list, text, list. Each list field is comma-split and
            // capped by list().
            if (fields.length != 5) {
                return Outcome.of(ResultCode.INVALID);
            }
            // Publishing changes the player's listing, so the cached preview, which can fall back
            // to the listing, is dropped.
            previews.remove(me);
            return service.publish(me, new Draft(list(fields[0]), fields[1], list(fields[2]),
                fields[3], list(fields[4])));
        }
        if (ClanFinderProtocol.PAUSE.equals(action)) {
            if (fields.length != 1) {
                return Outcome.of(ResultCode.INVALID);
            }
            return service.setPaused(me, Boolean.parseBoolean(fields[0]));
        }
        // WITHDRAW ignores any fields it receives.
        if (ClanFinderProtocol.WITHDRAW.equals(action)) {
            return service.withdraw(me);
        }
        if (ClanFinderProtocol.INTEREST.equals(action)) {
            if (fields.length != 2) {
                return Outcome.of(ResultCode.INVALID);
            }
            return service.interest(me, UUID.fromString(fields[0]),
                Boolean.parseBoolean(fields[1]));
        }
        if (ClanFinderProtocol.ACCEPT.equals(action)) {
            if (fields.length != 1) {
                return Outcome.of(ResultCode.INVALID);
            }
            return service.accept(me, UUID.fromString(fields[0]));
        }
        if (ClanFinderProtocol.DECLINE.equals(action)) {
            if (fields.length != 1) {
                return Outcome.of(ResultCode.INVALID);
            }
            return service.decline(me, UUID.fromString(fields[0]));
        }
        if (ClanFinderProtocol.RECRUIT.equals(action)) {
            if (fields.length != 2) {
                return Outcome.of(ResultCode.INVALID);
            }
            return service.recruit(me, UUID.fromString(fields[0]), fields[1]);
        }
        if (ClanFinderProtocol.VIEW.equals(action)) {
            if (fields.length != 1) {
                return Outcome.of(ResultCode.INVALID);
            }
            // A blank target closes the detail view instead of being parsed as a UUID.
            if (fields[0].isBlank()) {
                details.remove(me);
                return Outcome.of(ResultCode.SUCCESS);
            }
            UUID target = UUID.fromString(fields[0]);
            details.put(me, target);
            service.view(me, target);
            return Outcome.of(ResultCode.SUCCESS);
        }
        if (ClanFinderProtocol.PITCH.equals(action)) {
            if (fields.length != 3) {
                return Outcome.of(ResultCode.INVALID);
            }
            return service.pitch(me, Boolean.parseBoolean(fields[0]), fields[1], list(fields[2]));
        }
        return Outcome.of(ResultCode.INVALID);
    }

    /** Builds the screen snapshot; a payload over the cap sheds the tail of its lists instead of
     *  shipping nothing. */
    static byte[] encode(ChampionsCoreServer core, ServerPlayer player, String tabHint) {
        ClanFinderService service = ClanFinderRuntime.service();
        JsonObject root;
        if (service == null) {
            // Finder stopped: the screen gets a disabled mode instead of an error.
            root = new JsonObject();
            root.addProperty("version", 1);
            root.addProperty("mode", "disabled");
        } else {
            UUID me = player.m_20148_();
            // The own-stats preview is computed only for players without a clan; clan members get
            // null.
            ClanFinderService.Stats own = core.clans().clanOf(me) == null ? preview(service, me) : null;
            root = ClanFinderProjection.build(service, me, own, details.get(me));
        }
        if (!tabHint.isBlank()) {
            root.addProperty("startTab", tabHint);
        }
        JsonObject ack = acks.get(player.m_20148_());
        if (ack != null) {
            root.add("ack", ack.deepCopy());
        }
        byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
        // Lists are trimmed in this order and trimming stops as soon as the payload fits. A list
        // that is missing or not an array is skipped.
        for (String key : List.of("board", "clans", "sent", "declined")) {
            if (bytes.length <= MAX_PAYLOAD) {
                break;
            }
            if (root.get(key) instanceof JsonArray array) {
                while (array.size() > 0 && bytes.length > MAX_PAYLOAD) {
                    // Drops a quarter of the remaining entries from the tail per pass, at least
                    // one, and re-serializes. For example, 40 entries lose 10, then 7, then 5, and
                    // so on. A payload that still does not fit after all four lists are emptied is
                    // returned over the cap.
                    for (int i = 0, n = Math.max(1, array.size() / 4); i < n && array.size() > 0;
                         i++) {
                        array.remove(array.size() - 1);
                    }
                    root.addProperty("truncated", true);
                    bytes = root.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        return bytes;
    }

    private static @Nullable ClanFinderService.Stats preview(ClanFinderService service, UUID player) {
        Object[] cached = previews.get(player);
        long now = System.currentTimeMillis();
        // Cached for 60 seconds by wall-clock time, not ticks. A cached null stats value is also
        // reused until it expires.
        if (cached != null && now - (Long) cached[0] < 60_000L) {
            return (ClanFinderService.Stats) cached[1];
        }
        // Live stats first; the player's own listing is the fallback.
        ClanFinderService.Stats stats;
        try {
            stats = service.world().stats(player);
        } catch (RuntimeException failure) {
            stats = null;
        }
        if (stats == null) {
            ClanFinderService.Listing card = service.listing(player);
            stats = card == null ? null : card.stats;
        } else {
            // Unknown live form count is filled from the listing's stored count for that slot.
            ClanFinderService.Listing card = service.listing(player);
            Integer known = card == null ? null : card.formsBySlot.get(stats.slot());
            if (stats.forms() < 0 && known != null) {
                stats = stats.withForms(known);
            }
        }
        // The result is cached even when it is null, so a player with no stats is not looked up
        // again within the window.
        previews.put(player, new Object[]{now, stats});
        return stats;
    }

    /** Unit-separator-delimited fields; payloads over 2048 bytes are rejected, and a wrong field
     *  count is rejected per action in {@link #dispatch}. */
    static String[] fields(byte[] payload) {
        if (payload == null || payload.length == 0) {
            // An empty payload yields zero fields. Actions that need fields then fail their count
            // check, while WITHDRAW succeeds.
            return new String[0];
        }
        if (payload.length > 2048) {
            throw new IllegalArgumentException("payload");
        }
        return new String(payload, StandardCharsets.UTF_8).split(SEP, -1);
    }

    /** Comma-separated list; blank entries are dropped and at most 16 entries kept. */
    static List<String> list(String field) {
        if (field == null || field.isBlank()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (String part : field.split(",")) {
            // Blank entries do not count toward the 16-entry cap, and kept entries are stripped of
            // surrounding whitespace.
            if (!part.isBlank() && out.size() < 16) {
                out.add(part.strip());
            }
        }
        return out;
    }
}
