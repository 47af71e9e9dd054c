/*
 * Builds the JSON snapshot of the clan finder that one viewer is shown, reading from
 * ClanFinderService, its ClanService, its World and its config at call time. build writes a shared
 * header with the timestamp, limits and viewer. Unless the finder is off, it then passes the same
 * root object to the player, recruiter or member branch, chosen by the viewer's clan and whether
 * the viewer may recruit in it. Those branches reuse clanJson for clan summaries, and card plus
 * publicStats for listings. The lists built from invites, notices, listings and declines are each
 * cut off at a fixed size.
 */
package com.melvora.core.server.clan.finder;

import com.melvora.core.api.model.ClanDetails;
import com.melvora.core.api.model.ClanInviteSnapshot;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.api.ui.ClanCooldownText;
import com.melvora.core.server.clan.ClanService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the finder snapshot a viewer is shown. {@link ClanFinderService} decides
 * what may be done; this class decides what a player is allowed to see.
 */
public final class ClanFinderProjection {

    /**
     * Only static builders live here, so the constructor is private and the class is never
     * instantiated.
     */
    private ClanFinderProjection() {
    }

    /**
     * The whole finder screen for one viewer: limits, the viewer itself, and
     * then the player, recruiter or member view depending on the viewer's clan.
     */
    public static JsonObject build(ClanFinderService service, UUID viewer, ClanFinderService.@Nullable Stats ownPreview,
                                   @Nullable UUID detail) {
        // This single root object is handed down to the branch helpers, which add their fields to
        // it in place.
        JsonObject root = new JsonObject();
        ClanFinderConfig config = service.config();
        ClanService clans = service.clans();
        // The timestamp is truncated by integer division, so 1_234_567 ms becomes 1_230_000.
        root.addProperty("version", 1);
        // Rounded down to 10 seconds.
        root.addProperty("now", service.now() / 10_000L * 10_000L);
        JsonObject limits = new JsonObject();
        // The role cap is the constant 3, not a config value.
        limits.addProperty("maxRoles", 3);
        limits.addProperty("motivationMin", config.motivationMin);
        limits.addProperty("motivationMax", config.motivationMax);
        limits.addProperty("pitchMax", config.pitchMax);
        limits.addProperty("messageMax", config.messageMax);
        limits.addProperty("listingDays", config.listingDays);
        limits.addProperty("maxInterests", config.maxInterests);
        limits.addProperty("offerHours", config.offerHours);
        // Both units; the hours are rounded up.
        limits.addProperty("declineMinutes", config.declineCooldownMinutes);
        // Adding 59 before dividing rounds up, so 61 minutes gives (61 + 59) / 60 = 2, 60 gives 1
        // and 0 gives 0.
        limits.addProperty("declineHours", (config.declineCooldownMinutes + 59) / 60);
        limits.addProperty("quotaMax", config.offersPerClanPerHour);
        root.add("limits", limits);
        JsonObject self = new JsonObject();
        self.addProperty("id", viewer.toString());
        // The display name goes through safeName before it is written into the payload.
        self.addProperty("name", ClanFinderService.safeName(service.world().name(viewer)));
        root.add("self", self);
        // A disabled finder still sends the header, limits and self, but no clan, card or board
        // data.
        if (!service.enabled()) {
            root.addProperty("mode", "disabled");
            return root;
        }
        // A viewer with no clan gets the player view. A viewer who can recruit gets the recruiter
        // view. Any other member gets only the short clanJson of their clan: id, name and tag.
        UUID clan = clans.clanOf(viewer);
        if (clan == null) {
            player(service, viewer, ownPreview, root);
        } else if (clans.canRecruit(clan, viewer)) {
            recruiter(service, viewer, clan, detail, root);
        } else {
            root.addProperty("mode", "member");
            root.add("clan", clanJson(service, clan, false));
        }
        return root;
    }

    private static void player(ClanFinderService service, UUID viewer, ClanFinderService.@Nullable Stats ownPreview,
                               JsonObject root) {
        root.addProperty("mode", "player");
        long rejoin = service.clans().rejoinCooldownMillis(viewer);
        // The cooldown object appears only while a rejoin wait is left, and its value is passed
        // through ClanCooldownText.coarse with a 10_000 ms step.
        if (rejoin > 0L) {
            JsonObject cooldown = new JsonObject();
            cooldown.addProperty("rejoinMs", ClanCooldownText.coarse(rejoin, 10_000L));
            root.add("cooldown", cooldown);
        }
        ClanFinderService.Listing card = service.listing(viewer);
        JsonObject me = new JsonObject();
        // The exists flag is always written, so the client can tell a missing listing apart from
        // an empty one. The listing fields follow only when the card exists.
        me.addProperty("exists", card != null);
        if (card != null) {
            me.addProperty("paused", card.paused);
            me.addProperty("expired", service.expired(card));
            me.add("roles", ClanFinderService.array(card.roles));
            me.add("periods", ClanFinderService.array(card.periods));
            me.add("hidden", ClanFinderService.array(card.hidden));
            me.addProperty("motivation", card.motivation);
            me.addProperty("language", card.language);
            me.addProperty("created", card.created);
            me.addProperty("updated", card.updated);
            me.addProperty("expires", card.expires);
            // Only the number of viewers is sent, never who they are.
            me.addProperty("views", card.views.size());
            JsonArray interests = new JsonArray();
            card.interests.keySet().forEach(id -> interests.add(id.toString()));
            me.add("interests", interests);
        }
        // A given preview wins over the stats stored on the card.
        ClanFinderService.Stats stats = ownPreview != null ? ownPreview : (card == null ? null : card.stats);
        if (stats != null) me.add("stats", stats.toJson(true));
        // The card is being built for the viewer who is looking at it, so online is fixed at true.
        me.addProperty("online", true);
        root.add("card", me);
        long tick = service.world().tick();
        JsonArray offers = new JsonArray();
        for (ClanInviteSnapshot invite : service.invitesFor(viewer)) {
            // At most 16 invites are listed; any others are not sent.
            if (offers.size() >= 16) {
                break;
            }
            JsonObject item = new JsonObject();
            item.add("clan", clanJson(service, invite.clanId(), true));
            ClanFinderService.Offer offer = service.offer(invite.clanId(), viewer);
            // An invite counts as direct when the finder holds no Offer record for that clan and
            // player. In that case sender, message and sentAt are left out.
            item.addProperty("direct", offer == null);
            if (offer != null) {
                item.addProperty("sender", offer.senderName());
                item.addProperty("message", offer.message());
                item.addProperty("sentAt", offer.sentAt());
            }
            // Remaining ticks are converted at 50 ms per tick: expiresTick 1200 at tick 1000 gives
            // 200 × 50 = 10_000 ms. An invite already past its tick is clamped to 0.
            item.addProperty("expiresIn", Math.max(0L, invite.expiresTick() - tick) * 50L);
            offers.add(item);
        }
        root.add("offers", offers);
        // Clans the player is interested in first, then the most recently updated.
        List<ClanFinderService.Notice> open = new ArrayList<>();
        for (ClanFinderService.Notice notice : service.notices.values()) {
            // Only notices whose clan is currently recruiting are listed.
            if (service.recruiting(notice.clan)) open.add(notice);
        }
        Set<UUID> mine = card == null ? Set.of() : card.interests.keySet();
        // Boolean keys sort false first, so clans in the viewer's interests come before the rest.
        // Negating updated puts larger timestamps first, so 500 sorts ahead of 300.
        open.sort(Comparator.comparing((ClanFinderService.Notice n) -> !mine.contains(n.clan))
                .thenComparing(n -> -n.updated));
        JsonArray list = new JsonArray();
        for (ClanFinderService.Notice notice : open) {
            // The cap of 64 is applied after sorting, so the clans that are cut are the least
            // relevant ones.
            if (list.size() >= 64) {
                break;
            }
            JsonObject item = clanJson(service, notice.clan, true);
            item.addProperty("interested", mine.contains(notice.clan));
            item.addProperty("offered", service.pending(notice.clan, viewer));
            // declinedLeft is computed for each clan, so the player sees how long that clan
            // remains blocked for them.
            item.addProperty("declinedLeft", service.declineCooldownLeft(viewer, notice.clan));
            list.add(item);
        }
        root.add("clans", list);
    }

    private static void recruiter(ClanFinderService service, UUID viewer, UUID clan, @Nullable UUID detail,
                                  JsonObject root) {
        root.addProperty("mode", "recruiter");
        ClanService clans = service.clans();
        JsonObject own = clanJson(service, clan, true);
        // The recruiter's own clan gets the full summary plus quota usage, the interested count
        // and an owner flag for the viewer.
        own.addProperty("quotaUsed", service.quotaUsed(clan));
        long quotaNext = service.quotaNextMillis(clan);
        // quotaNextMs is added only while the quota window still has time left, rounded in 10_000
        // ms steps.
        if (quotaNext > 0L) own.addProperty("quotaNextMs", ClanCooldownText.coarse(quotaNext, 10_000L));
        own.addProperty("interestedCount", service.interested(clan));
        own.addProperty("owner", Objects.equals(clans.snapshot(clan).owner(), viewer));
        ClanFinderService.Notice notice = service.notice(clan);
        // Notice metadata is added only when the clan has a notice.
        if (notice != null) {
            own.addProperty("noticeUpdated", notice.updated);
            own.addProperty("noticeBy", notice.updatedBy);
        }
        root.add("clan", own);
        // Every visible listing except the viewer's own.
        List<ClanFinderService.Listing> cards = new ArrayList<>();
        for (ClanFinderService.Listing l : service.listings.values()) {
            // Hidden or otherwise non-visible listings are skipped, and so is the viewer's own
            // listing.
            if (service.visible(l) && !l.player.equals(viewer)) cards.add(l);
        }
        ClanFinderService.World world = service.world();
        // Listings that showed interest in this clan come first, then players who are online, then
        // the most recently updated.
        cards.sort(Comparator.comparing((ClanFinderService.Listing l) -> !l.interests.containsKey(clan))
                .thenComparing(l -> !world.online(l.player))
                .thenComparing(l -> -l.updated));
        JsonArray board = new JsonArray();
        int limit = service.config().boardLimit;
        for (ClanFinderService.Listing l : cards) {
            // boardLimit is clamped to 12–120 by ClanFinderConfig.sanitize when the config is
            // loaded.
            if (board.size() >= limit) break;
            board.add(card(service, l, clan));
        }
        root.add("board", board);
        // boardTotal counts every visible card before the cap, so it can be larger than the board
        // array.
        root.addProperty("boardTotal", cards.size());
        JsonArray sent = new JsonArray();
        long tick = world.tick();
        for (ClanInviteSnapshot invite : service.invitesFrom(clan)) {
            // At most 32 outgoing invites are listed.
            if (sent.size() >= 32) break;
            JsonObject item = new JsonObject();
            item.addProperty("id", invite.target().toString());
            item.addProperty("name", ClanFinderService.safeName(world.name(invite.target())));
            item.addProperty("online", world.online(invite.target()));
            ClanFinderService.Offer offer = service.offer(clan, invite.target());
            item.addProperty("direct", offer == null);
            if (offer != null) {
                item.addProperty("sender", offer.senderName());
                item.addProperty("sentAt", offer.sentAt());
                item.addProperty("message", offer.message());
            }
            // Same tick-to-millisecond conversion as for the player's offers, at 50 ms per tick
            // and never below 0.
            item.addProperty("expiresIn", Math.max(0L, invite.expiresTick() - tick) * 50L);
            sent.add(item);
        }
        root.add("sent", sent);
        JsonArray declined = new JsonArray();
        // declines is keyed by player. Each player's remaining block against this clan is looked
        // up, and entries with no time left are skipped.
        for (Map.Entry<UUID, Map<UUID, Long>> entry : service.declines.entrySet()) {
            long left = service.declineCooldownLeft(entry.getKey(), clan);
            if (left <= 0L) continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", entry.getKey().toString());
            item.addProperty("name", ClanFinderService.safeName(world.name(entry.getKey())));
            item.addProperty("left", left);
            declined.add(item);
            // The size check runs after the add, so the array holds at most 16 entries.
            if (declined.size() >= 16) break;
        }
        root.add("declined", declined);
        // The detail block is sent only for a requested listing that exists and is visible.
        if (detail != null) {
            ClanFinderService.Listing l = service.listing(detail);
            if (l != null && service.visible(l)) {
                JsonObject open = new JsonObject();
                open.addProperty("id", detail.toString());
                // Appearance counts as race data: it is withheld when the player hid race, when no
                // stats exist or when the string is empty.
                boolean biologyOpen = l.stats != null && !l.hidden.contains("race")
                        && !l.stats.appearance().isEmpty();
                if (biologyOpen) open.addProperty("appearance", l.stats.appearance());
                root.add("detail", open);
            }
        }
    }

    /** A board card as a leader can read it. */
    static JsonObject card(ClanFinderService service, ClanFinderService.Listing l, UUID viewerClan) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.player.toString());
        o.addProperty("name", l.name);
        o.addProperty("online", service.world().online(l.player));
        o.add("roles", ClanFinderService.array(l.roles));
        o.add("periods", ClanFinderService.array(l.periods));
        o.addProperty("motivation", l.motivation);
        o.addProperty("language", l.language);
        o.addProperty("updated", l.updated);
        o.add("hidden", ClanFinderService.array(l.hidden));
        // With a null viewerClan, the interested and offered flags become false and declinedLeft
        // becomes 0.
        o.addProperty("interested", viewerClan != null && l.interests.containsKey(viewerClan));
        o.addProperty("offered", viewerClan != null && service.pending(viewerClan, l.player));
        o.addProperty("declinedLeft", viewerClan == null ? 0L : service.declineCooldownLeft(l.player, viewerClan));
        // Stats are filtered through publicStats with the card's own hidden set.
        o.add("stats", publicStats(l.stats, l.hidden));
        return o;
    }

    /**
     * What the board may know about a Champion: every field the player did not
     * hide. A hidden field is never serialized.
     */
    public static JsonObject publicStats(ClanFinderService.@Nullable Stats stats, Set<String> hidden) {
        JsonObject o = new JsonObject();
        // A listing without stats yields an empty object, not null.
        if (stats == null) {
            return o;
        }
        // The character value is always written, because no hidden key covers it.
        o.addProperty("character", stats.character());
        if (!hidden.contains("race")) {
            o.addProperty("raceKey", stats.raceKey());
            o.addProperty("raceLabel", stats.raceLabel());
        }
        if (!hidden.contains("class")) {
            o.addProperty("classLabel", stats.classLabel());
        }
        if (!hidden.contains("level")) {
            o.addProperty("level", stats.level());
            // The level label is omitted when it is empty, while the numeric level is still sent.
            if (!stats.levelLabel().isEmpty()) o.addProperty("levelLabel", stats.levelLabel());
        }
        // The key bp hides both power and powerLabel.
        if (!hidden.contains("bp")) {
            o.addProperty("power", stats.power());
            o.addProperty("powerLabel", stats.powerLabel());
        }
        if (!hidden.contains("prestige")) {
            o.addProperty("prestige", stats.prestige());
        }
        if (!hidden.contains("saga")) {
            o.addProperty("saga", stats.saga());
        }
        // A negative forms value is treated as absent and is never sent.
        if (!hidden.contains("forms") && stats.forms() >= 0) {
            o.addProperty("forms", stats.forms());
        }
        if (!hidden.contains("characters")) {
            o.addProperty("characters", stats.characters());
        }
        return o;
    }

    /** A clan's public summary; {@code full} adds details, members, power, rank and notice. */
    static JsonObject clanJson(ClanFinderService service, UUID clan, boolean full) {
        JsonObject o = new JsonObject();
        ClanSnapshot snapshot = service.clans().snapshot(clan);
        o.addProperty("id", clan.toString());
        // An unknown clan yields an object holding only its id.
        if (snapshot == null) {
            return o;
        }
        o.addProperty("name", snapshot.name());
        o.addProperty("tag", snapshot.tag());
        // The short form stops at id, name and tag.
        if (!full) {
            return o;
        }
        ClanDetails details = service.clans().details(clan);
        // A clan without details is sent with an empty description.
        o.addProperty("description", details == null ? "" : details.description());
        o.addProperty("members", snapshot.members().size());
        o.addProperty("maxMembers", service.world().maxMembers());
        // Online members are counted one by one through World.online over the snapshot's member
        // keys.
        int online = 0;
        for (UUID member : snapshot.members().keySet()) {
            if (service.world().online(member)) online++;
        }
        o.addProperty("online", online);
        long power = service.world().clanPower(clan);
        o.addProperty("power", power);
        JsonObject rank = service.world().rank(clan);
        // Rank is included only when the world returns one.
        if (rank != null) o.add("rank", rank);
        ClanFinderService.Notice notice = service.notice(clan);
        // The notice object is always present. Without a notice it reads as closed, with an empty
        // pitch and no roles.
        JsonObject n = new JsonObject();
        n.addProperty("open", notice != null && notice.open);
        n.addProperty("pitch", notice == null ? "" : notice.pitch);
        n.add("roles", ClanFinderService.array(notice == null ? List.of() : notice.roles));
        o.add("notice", n);
        return o;
    }
}
