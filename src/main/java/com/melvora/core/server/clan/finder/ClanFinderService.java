package com.melvora.core.server.clan.finder;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.model.ClanInviteSnapshot;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.api.ui.ClanFinderProtocol;
import com.melvora.core.server.clan.ClanService;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * The recruitment board. Clanless Champions publish a card (roles, play periods, a motivation line
 * and which stats to show); members who may recruit browse the visible cards and send offers, which
 * are clan invites carrying a short message; Champions accept or decline them, and a decline keeps
 * that clan from inviting the same Champion for a while. Clans post a notice Champions can mark
 * interest in.
 *
 * <p>Everything runs on the server thread. State is kept in SQLite beside the clans, one document
 * per card ({@value #LISTING}, by player), clan notice ({@value #NOTICE}, by clan), offer
 * ({@value #OFFER}, by clan:player), running declines of one player ({@value #DECLINE}) and
 * offers a clan sent in the last hour ({@value #QUOTA}). A player-facing change is written first
 * and reaches memory only after the write succeeds; a failed write answers PERSISTENCE_FAILURE.
 * Invites themselves stay with {@link ClanService}; an offer only adds the board's message to one.
 */
public final class ClanFinderService {
    static final String LISTING = "clan_finder_listing";
    static final String NOTICE = "clan_finder_notice";
    static final String OFFER = "clan_finder_offer";
    static final String DECLINE = "clan_finder_decline";
    static final String QUOTA = "clan_finder_quota";
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24L * HOUR;
    /** Live stats of an online card owner are read again at most once a minute. */
    private static final long STATS_REFRESH_MS = 60_000L;
    private static final String NOTICE_KEY = "championscore.finder.notice.";

    /** What the board needs from the running server. */
    public interface World {
        boolean online(UUID player);

        String name(UUID player);

        /** Live stats of an online player's character; null when unknown or offline. */
        @Nullable Stats stats(UUID player);

        long clanPower(UUID clan);

        @Nullable JsonObject rank(UUID clan);

        int maxMembers();

        /** The logical tick invites expire by. */
        long tick();

        void notice(UUID player, String id, String severity, String titleKey, String bodyKey,
                    String... args);

        /** The player's finder view is out of date. */
        void changed(UUID player);
    }

    /** A card as the Champion submitted it. */
    public record Draft(List<String> roles, String motivation, List<String> periods, String language,
                        List<String> hidden) {
    }

    /** Result of an action; the reason names the screen text that explains it, or is empty. */
    public record Outcome(ResultCode code, String reason) {
        public Outcome {
            reason = reason == null ? "" : reason;
        }

        public static Outcome of(ResultCode code) {
            return new Outcome(code, "");
        }

        public static Outcome of(ResultCode code, String reason) {
            return new Outcome(code, reason);
        }

        public boolean ok() {
            return code == ResultCode.SUCCESS;
        }
    }

    /**
     * One character's stats as shown on a card. {@code forms} is -1 when unknown. {@code slot} is the
     * character slot they were read from.
     */
    public record Stats(int slot, String character, String raceKey, String raceLabel, String classLabel,
                        int level, long power, String powerLabel, int prestige, String saga, int forms,
                        int characters, String appearance, String levelLabel) {
        public Stats {
            character = text(character);
            raceKey = text(raceKey);
            raceLabel = text(raceLabel);
            classLabel = text(classLabel);
            powerLabel = text(powerLabel);
            saga = text(saga);
            appearance = text(appearance);
            levelLabel = text(levelLabel);
        }

        /** Stats without a level label. */
        public Stats(int slot, String character, String raceKey, String raceLabel, String classLabel,
                     int level, long power, String powerLabel, int prestige, String saga, int forms,
                     int characters, String appearance) {
            this(slot, character, raceKey, raceLabel, classLabel, level, power, powerLabel, prestige,
                saga, forms, characters, appearance, "");
        }

        public Stats withForms(int value) {
            return new Stats(slot, character, raceKey, raceLabel, classLabel, level, power, powerLabel,
                prestige, saga, value, characters, appearance, levelLabel);
        }

        /** Every field; {@code full} adds the slot and the appearance, which only the owner and the
         *  store see. */
        public JsonObject toJson(boolean full) {
            JsonObject o = new JsonObject();
            if (full) o.addProperty("slot", slot);
            o.addProperty("character", character);
            o.addProperty("raceKey", raceKey);
            o.addProperty("raceLabel", raceLabel);
            o.addProperty("classLabel", classLabel);
            o.addProperty("level", level);
            if (!levelLabel.isEmpty()) o.addProperty("levelLabel", levelLabel);
            o.addProperty("power", power);
            o.addProperty("powerLabel", powerLabel);
            o.addProperty("prestige", prestige);
            o.addProperty("saga", saga);
            o.addProperty("forms", forms);
            o.addProperty("characters", characters);
            if (full) o.addProperty("appearance", appearance);
            return o;
        }

        static Stats fromJson(JsonObject o) {
            return new Stats(integer(o, "slot", 0), string(o, "character"), string(o, "raceKey"),
                string(o, "raceLabel"), string(o, "classLabel"), integer(o, "level", 0),
                o.has("power") ? o.get("power").getAsLong() : 0L, string(o, "powerLabel"),
                integer(o, "prestige", 0), string(o, "saga"), integer(o, "forms", -1),
                integer(o, "characters", 0), string(o, "appearance"), string(o, "levelLabel"));
        }

        private static String text(String value) {
            return value == null ? "" : value;
        }
    }

    /** A Champion's card. Replaced as a whole on change (see {@link #copy}). */
    public static final class Listing {
        final UUID player;
        String name = "";
        List<String> roles = List.of();
        List<String> periods = List.of();
        Set<String> hidden = Set.of();
        String motivation = "";
        String language = ClanFinderProtocol.LANGUAGES.get(0);
        long created;
        long updated;
        long expires;
        boolean paused;
        /** Clans whose recruiters opened the card. */
        final Set<UUID> views = new LinkedHashSet<>();
        /** Clans the Champion marked interest in, with when. */
        final Map<UUID, Long> interests = new LinkedHashMap<>();
        @Nullable Stats stats;
        /** Last known form count per character slot, for when the live count cannot be read. */
        final Map<Integer, Integer> formsBySlot = new HashMap<>();

        Listing(UUID player) {
            this.player = player;
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("player", player.toString());
            o.addProperty("name", name);
            o.add("roles", array(roles));
            o.add("periods", array(periods));
            o.add("hidden", array(hidden));
            o.addProperty("motivation", motivation);
            o.addProperty("language", language);
            o.addProperty("created", created);
            o.addProperty("updated", updated);
            o.addProperty("expires", expires);
            o.addProperty("paused", paused);
            JsonArray seen = new JsonArray();
            views.forEach(clan -> seen.add(clan.toString()));
            o.add("views", seen);
            JsonObject marked = new JsonObject();
            interests.forEach((clan, at) -> marked.addProperty(clan.toString(), at));
            o.add("interests", marked);
            if (stats != null) o.add("stats", stats.toJson(true));
            JsonObject forms = new JsonObject();
            formsBySlot.forEach((slot, count) -> forms.addProperty(Integer.toString(slot), count));
            o.add("formsBySlot", forms);
            return o;
        }

        /** Values outside the protocol's vocabulary are dropped, as the protocol asks. */
        static Listing fromJson(JsonElement element) {
            JsonObject o = element.getAsJsonObject();
            Listing l = new Listing(UUID.fromString(o.get("player").getAsString()));
            l.name = string(o, "name");
            l.roles = List.copyOf(strings(o, "roles", ClanFinderProtocol::role));
            l.periods = List.copyOf(strings(o, "periods", ClanFinderProtocol::period));
            l.hidden = Collections.unmodifiableSet(new LinkedHashSet<>(strings(o, "hidden", ClanFinderProtocol::stat)));
            l.motivation = string(o, "motivation");
            String language = string(o, "language");
            if (ClanFinderProtocol.language(language)) l.language = language;
            l.created = o.has("created") ? o.get("created").getAsLong() : 0L;
            l.updated = o.has("updated") ? o.get("updated").getAsLong() : l.created;
            l.expires = o.has("expires") ? o.get("expires").getAsLong() : 0L;
            l.paused = o.has("paused") && o.get("paused").getAsBoolean();
            if (o.has("views")) {
                for (JsonElement clan : o.getAsJsonArray("views")) l.views.add(UUID.fromString(clan.getAsString()));
            }
            if (o.has("interests")) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("interests").entrySet())
                    l.interests.put(UUID.fromString(e.getKey()), e.getValue().getAsLong());
            }
            if (o.has("stats") && o.get("stats").isJsonObject()) l.stats = Stats.fromJson(o.getAsJsonObject("stats"));
            if (o.has("formsBySlot")) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("formsBySlot").entrySet())
                    l.formsBySlot.put(Integer.parseInt(e.getKey()), e.getValue().getAsInt());
            }
            return l;
        }

        Listing copy() {
            return fromJson(toJson());
        }
    }

    /** A clan's recruitment notice. */
    public static final class Notice {
        final UUID clan;
        boolean open;
        String pitch = "";
        List<String> roles = List.of();
        long updated;
        /** Name of whoever last changed it. */
        String updatedBy = "";

        Notice(UUID clan) {
            this.clan = clan;
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("clan", clan.toString());
            o.addProperty("open", open);
            o.addProperty("pitch", pitch);
            o.add("roles", array(roles));
            o.addProperty("updated", updated);
            o.addProperty("updatedBy", updatedBy);
            return o;
        }

        static Notice fromJson(JsonElement element) {
            JsonObject o = element.getAsJsonObject();
            Notice n = new Notice(UUID.fromString(o.get("clan").getAsString()));
            n.open = o.has("open") && o.get("open").getAsBoolean();
            n.pitch = string(o, "pitch");
            n.roles = List.copyOf(strings(o, "roles", ClanFinderProtocol::role));
            n.updated = o.has("updated") ? o.get("updated").getAsLong() : 0L;
            n.updatedBy = string(o, "updatedBy");
            return n;
        }

        Notice copy() {
            return fromJson(toJson());
        }
    }

    /** The board's part of an invite sent from a card: who sent it and the message. */
    public record Offer(UUID clan, UUID target, UUID sender, String senderName, String message, long sentAt,
                        long expiresTick) {
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("clan", clan.toString());
            o.addProperty("target", target.toString());
            o.addProperty("sender", sender.toString());
            o.addProperty("senderName", senderName);
            o.addProperty("message", message);
            o.addProperty("sentAt", sentAt);
            o.addProperty("expiresTick", expiresTick);
            return o;
        }

        static Offer fromJson(JsonElement element) {
            JsonObject o = element.getAsJsonObject();
            return new Offer(UUID.fromString(o.get("clan").getAsString()),
                UUID.fromString(o.get("target").getAsString()),
                UUID.fromString(o.get("sender").getAsString()), string(o, "senderName"),
                string(o, "message"), o.get("sentAt").getAsLong(), o.get("expiresTick").getAsLong());
        }
    }

    private final SqliteStore store;
    private final ClanService clans;
    private final World world;
    private ClanFinderConfig config;
    /** Cards by player, in publication order. */
    final Map<UUID, Listing> listings = new LinkedHashMap<>();
    /** Notices by clan. */
    final Map<UUID, Notice> notices = new LinkedHashMap<>();
    /** Player → clan → when the player declined that clan's invite (epoch millis). */
    final Map<UUID, Map<UUID, Long>> declines = new LinkedHashMap<>();
    /** Clan → target → offer. */
    private final Map<UUID, Map<UUID, Offer>> offers = new LinkedHashMap<>();
    /** Clan → when each offer of the last hour was sent, oldest first. */
    private final Map<UUID, List<Long>> quota = new HashMap<>();
    /** Clan → when its recruiters were last told about a new interest (not stored). */
    private final Map<UUID, Long> pinged = new HashMap<>();
    /** Player → when their live stats were last read (not stored). */
    private final Map<UUID, Long> statsReadAt = new HashMap<>();

    public ClanFinderService(SqliteStore store, ClanService clans, ClanFinderConfig config, World world) {
        this.store = store;
        this.clans = clans;
        this.config = config == null ? new ClanFinderConfig() : config;
        this.world = world;
    }

    // --- lifecycle ---------------------------------------------------------------------------

    /** Reads every stored document; an unreadable one is skipped and reported, never fatal. */
    public void load() throws SQLException {
        listings.clear();
        notices.clear();
        declines.clear();
        offers.clear();
        quota.clear();
        for (SqliteStore.Document d : store.load(LISTING)) {
            try {
                Listing l = Listing.fromJson(d.payload());
                listings.put(l.player, l);
            } catch (RuntimeException invalid) {
                skipped(LISTING, d.id());
            }
        }
        for (SqliteStore.Document d : store.load(NOTICE)) {
            try {
                Notice n = Notice.fromJson(d.payload());
                notices.put(n.clan, n);
            } catch (RuntimeException invalid) {
                skipped(NOTICE, d.id());
            }
        }
        for (SqliteStore.Document d : store.load(OFFER)) {
            try {
                Offer o = Offer.fromJson(d.payload());
                offers.computeIfAbsent(o.clan(), ignored -> new LinkedHashMap<>()).put(o.target(), o);
            } catch (RuntimeException invalid) {
                skipped(OFFER, d.id());
            }
        }
        for (SqliteStore.Document d : store.load(DECLINE)) {
            try {
                Map<UUID, Long> byClan = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : d.payload().getAsJsonObject().entrySet())
                    byClan.put(UUID.fromString(e.getKey()), e.getValue().getAsLong());
                if (!byClan.isEmpty()) declines.put(UUID.fromString(d.id()), byClan);
            } catch (RuntimeException invalid) {
                skipped(DECLINE, d.id());
            }
        }
        long since = now() - HOUR;
        for (SqliteStore.Document d : store.load(QUOTA)) {
            try {
                List<Long> sent = new ArrayList<>();
                for (JsonElement at : d.payload().getAsJsonArray()) {
                    if (at.getAsLong() > since) sent.add(at.getAsLong());
                }
                sent.sort(null);
                if (!sent.isEmpty()) quota.put(UUID.fromString(d.id()), sent);
            } catch (RuntimeException invalid) {
                skipped(QUOTA, d.id());
            }
        }
    }

    /** Declined Champions veto the declined clan's invites, whether sent from the board or not. */
    public void install() {
        clans.inviteBlocker((clan, target) -> declineCooldownLeft(target, clan) > 0L
            ? ResultCode.DECLINED_RECENTLY : ResultCode.SUCCESS);
    }

    public void uninstall() {
        clans.inviteBlocker(null);
    }

    public void reconfigure(ClanFinderConfig next) {
        if (next != null) config = next;
    }

    /**
     * Once a second: drops decline windows and quota entries that ran out and offers whose invite is
     * gone (accepted, expired or withdrawn), and refreshes the stats on online players' cards.
     */
    public void tick(List<UUID> online) {
        long now = now();
        for (Iterator<Map.Entry<UUID, Map<UUID, Long>>> it = declines.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Map<UUID, Long>> entry = it.next();
            Map<UUID, Long> running = new LinkedHashMap<>(entry.getValue());
            running.values().removeIf(at -> at + config.declineCooldownMillis() <= now);
            if (running.size() == entry.getValue().size()) continue;
            if (!saveDeclines(entry.getKey(), running)) continue;
            if (running.isEmpty()) it.remove();
            else entry.setValue(running);
            world.changed(entry.getKey());
        }
        quota.values().forEach(sent -> sent.removeIf(at -> at <= now - HOUR));
        quota.values().removeIf(List::isEmpty);
        for (UUID clan : List.copyOf(offers.keySet())) {
            for (Offer offer : List.copyOf(offers.getOrDefault(clan, Map.of()).values())) {
                if (!pending(clan, offer.target())) dropOffer(offer);
            }
        }
        for (UUID player : online) {
            Listing card = listings.get(player);
            if (card == null || clans.clanOf(player) != null) continue;
            Long read = statsReadAt.get(player);
            if (read != null && now - read < STATS_REFRESH_MS) continue;
            statsReadAt.put(player, now);
            Listing next = card.copy();
            if (refreshStats(next) && !next.toJson().equals(card.toJson())) saveListing(next);
        }
    }

    /** On a player's first login of the run: a reminder of waiting offers or of an expired card. */
    public void login(UUID player, boolean first) {
        if (player == null || !first || !enabled() || clans.clanOf(player) != null) return;
        int waiting = pendingOffers(player);
        if (waiting > 0) {
            world.notice(player, "finder.offers", "info", NOTICE_KEY + "offers.title",
                NOTICE_KEY + "offers.body", Integer.toString(waiting));
        }
        Listing card = listings.get(player);
        if (card != null && expired(card)) {
            world.notice(player, "finder.expired", "warning", NOTICE_KEY + "expired.title",
                NOTICE_KEY + "expired.body");
        }
        world.changed(player);
    }

    // --- the Champion's side -----------------------------------------------------------------

    /** Publishes or edits the player's card; every save puts it on the board for listingDays. */
    public Outcome publish(UUID player, Draft draft) {
        if (!enabled()) return Outcome.of(ResultCode.DENIED);
        if (player == null || draft == null) return Outcome.of(ResultCode.INVALID);
        if (clans.clanOf(player) != null) return Outcome.of(ResultCode.ALREADY_IN_CLAN);
        List<String> roles = distinct(draft.roles());
        if (roles.isEmpty() || roles.size() > ClanFinderProtocol.MAX_ROLES
            || !roles.stream().allMatch(ClanFinderProtocol::role)) return Outcome.of(ResultCode.INVALID, "roles");
        List<String> periods = distinct(draft.periods());
        if (!periods.stream().allMatch(ClanFinderProtocol::period)) return Outcome.of(ResultCode.INVALID, "periods");
        List<String> hidden = distinct(draft.hidden());
        if (!hidden.stream().allMatch(ClanFinderProtocol::stat)) return Outcome.of(ResultCode.INVALID, "hidden");
        ClanFinderText.Result motivation = ClanFinderText.clean(draft.motivation(), config.motivationMin,
            config.motivationMax, config.blockedWords);
        if (!motivation.ok()) return Outcome.of(ResultCode.INVALID, motivation.reason());
        Listing current = listings.get(player);
        Listing next = current == null ? new Listing(player) : current.copy();
        long now = now();
        if (current == null) next.created = now;
        next.name = safeName(world.name(player));
        next.roles = List.copyOf(roles);
        next.periods = List.copyOf(periods);
        next.hidden = Collections.unmodifiableSet(new LinkedHashSet<>(hidden));
        next.motivation = motivation.text();
        // An unknown language falls back to the first supported one.
        next.language = ClanFinderProtocol.language(draft.language()) ? draft.language()
            : ClanFinderProtocol.LANGUAGES.get(0);
        next.updated = now;
        next.expires = now + config.listingDays * DAY;
        refreshStats(next);
        statsReadAt.put(player, now);
        if (!saveListing(next)) return Outcome.of(ResultCode.PERSISTENCE_FAILURE);
        world.changed(player);
        return Outcome.of(ResultCode.SUCCESS);
    }

    /** A paused card stays stored but leaves the board. */
    public Outcome setPaused(UUID player, boolean paused) {
        Listing card = player == null ? null : listings.get(player);
        if (card == null) return Outcome.of(ResultCode.NOT_FOUND, "no_card");
        if (card.paused == paused) return Outcome.of(ResultCode.SUCCESS);
        Listing next = card.copy();
        next.paused = paused;
        if (!saveListing(next)) return Outcome.of(ResultCode.PERSISTENCE_FAILURE);
        world.changed(player);
        return Outcome.of(ResultCode.SUCCESS);
    }

    /** Deletes the player's card, with its interests and views. */
    public Outcome withdraw(UUID player) {
        if (player == null || !listings.containsKey(player)) return Outcome.of(ResultCode.NOT_FOUND, "no_card");
        try {
            store.delete(LISTING, player.toString());
        } catch (SQLException failure) {
            return Outcome.of(ResultCode.PERSISTENCE_FAILURE);
        }
        listings.remove(player);
        statsReadAt.remove(player);
        world.changed(player);
        return Outcome.of(ResultCode.SUCCESS);
    }

    /**
     * Marks or unmarks interest in a clan with an open notice, up to maxInterests clans. Needs a card,
     * since the interest is shown on it.
     */
    public Outcome interest(UUID player, UUID clan, boolean on) {
        if (!enabled()) return Outcome.of(ResultCode.DENIED);
        if (player == null || clan == null) return Outcome.of(ResultCode.INVALID);
        if (clans.clanOf(player) != null) return Outcome.of(ResultCode.ALREADY_IN_CLAN);
        Listing card = listings.get(player);
        if (card == null) return Outcome.of(ResultCode.NOT_FOUND, "no_card");
        if (card.interests.containsKey(clan) == on) return Outcome.of(ResultCode.SUCCESS);
        if (on && !recruiting(clan)) return Outcome.of(ResultCode.INVALID_STATE, "not_recruiting");
        if (on && card.interests.size() >= config.maxInterests)
            return Outcome.of(ResultCode.LIMIT_REACHED, "interest_limit");
        Listing next = card.copy();
        if (on) next.interests.put(clan, now());
        else next.interests.remove(clan);
        if (!saveListing(next)) return Outcome.of(ResultCode.PERSISTENCE_FAILURE);
        world.changed(player);
        List<UUID> recruiters = recruiters(clan);
        recruiters.forEach(world::changed);
        if (on) ping(clan, next, recruiters);
        return Outcome.of(ResultCode.SUCCESS);
    }

    /** Accepts a clan's invite; the board is cleaned up by {@link #joined} when the join is posted. */
    public Outcome accept(UUID player, UUID clan) {
        if (player == null || clan == null) return Outcome.of(ResultCode.INVALID);
        Offer offer = offer(clan, player);
        ResultCode result = clans.accept(player, clan);
        if (result != ResultCode.SUCCESS) return Outcome.of(result);
        if (offer != null) {
            world.notice(offer.sender(), "finder.accepted", "success", NOTICE_KEY + "accepted.title",
                NOTICE_KEY + "accepted.body", safeName(world.name(player)));
        }
        return Outcome.of(ResultCode.SUCCESS, "joined");
    }

    /** Declines a clan's invite; the decline window starts in {@link #declined} when it is posted. */
    public Outcome decline(UUID player, UUID clan) {
        if (player == null || clan == null) return Outcome.of(ResultCode.INVALID);
        return Outcome.of(clans.decline(player, clan));
    }

    // --- the recruiter's side ----------------------------------------------------------------

    /**
     * Sends an offer to a visible card: a clan invite that waits offerHours, with a message. Checked
     * in order: permission, the card, the Champion's decline window, an invite already waiting, the
     * Champion's waiting offers, the clan's hourly quota, the message.
     */
    public Outcome recruit(UUID recruiter, UUID target, String message) {
        if (!enabled()) return Outcome.of(ResultCode.DENIED);
        if (recruiter == null || target == null) return Outcome.of(ResultCode.INVALID);
        UUID clan = clans.clanOf(recruiter);
        if (clan == null || !clans.canRecruit(clan, recruiter)) return Outcome.of(ResultCode.NO_PERMISSION);
        Listing card = listings.get(target);
        if (card == null || !visible(card)) return Outcome.of(ResultCode.NOT_FOUND, "no_card");
        if (declineCooldownLeft(target, clan) > 0L) return Outcome.of(ResultCode.DECLINED_RECENTLY);
        if (pending(clan, target)) return Outcome.of(ResultCode.ALREADY_EXISTS, "already_offered");
        if (pendingOffers(target) >= config.maxPendingOffersPerPlayer)
            return Outcome.of(ResultCode.LIMIT_REACHED, "target_full");
        if (quotaUsed(clan) >= config.offersPerClanPerHour) return Outcome.of(ResultCode.LIMIT_REACHED, "quota");
        ClanFinderText.Result text = ClanFinderText.clean(message, 0, config.messageMax, config.blockedWords);
        if (!text.ok()) return Outcome.of(ResultCode.INVALID, text.reason());
        long expiresTick = world.tick() + config.offerHours * 72_000L;
        ResultCode invited = clans.invite(recruiter, clan, target, expiresTick, "clan.recruit");
        if (invited != ResultCode.SUCCESS) return Outcome.of(invited);
        long now = now();
        Offer offer = new Offer(clan, target, recruiter, safeName(world.name(recruiter)), text.text(), now,
            expiresTick);
        offers.computeIfAbsent(clan, ignored -> new LinkedHashMap<>()).put(target, offer);
        List<Long> sent = quota.computeIfAbsent(clan, ignored -> new ArrayList<>());
        sent.add(now);
        JsonArray stored = new JsonArray();
        sent.forEach(stored::add);
        try {
            store.transaction(tx -> {
                tx.save(OFFER, offerKey(clan, target), offer.toJson());
                tx.save(QUOTA, clan.toString(), stored);
                return null;
            });
        } catch (SQLException failure) {
            // The invite is already committed, so the offer stands; only its message and this
            // quota entry would not survive a restart.
            System.err.println("[ChampionsCore][FINDER] offer not saved: " + failure.getMessage());
        }
        ClanSnapshot snapshot = clans.snapshot(clan);
        world.notice(target, "finder.offer", "info", NOTICE_KEY + "offer.title", NOTICE_KEY + "offer.body",
            snapshot == null ? "" : snapshot.tag(), snapshot == null ? "" : snapshot.name(), offer.senderName());
        world.changed(target);
        world.changed(recruiter);
        return Outcome.of(ResultCode.SUCCESS);
    }

    /** Edits the clan's notice: open or closed, the pitch and up to three wanted roles. */
    public Outcome pitch(UUID recruiter, boolean open, String text, List<String> roles) {
        if (!enabled()) return Outcome.of(ResultCode.DENIED);
        if (recruiter == null) return Outcome.of(ResultCode.INVALID);
        UUID clan = clans.clanOf(recruiter);
        if (clan == null || !clans.canRecruit(clan, recruiter)) return Outcome.of(ResultCode.NO_PERMISSION);
        List<String> wanted = distinct(roles);
        if (wanted.size() > ClanFinderProtocol.MAX_ROLES || !wanted.stream().allMatch(ClanFinderProtocol::role))
            return Outcome.of(ResultCode.INVALID, "roles");
        ClanFinderText.Result pitch = ClanFinderText.clean(text, 0, config.pitchMax, config.blockedWords);
        if (!pitch.ok()) return Outcome.of(ResultCode.INVALID, pitch.reason());
        Notice current = notices.get(clan);
        Notice next = current == null ? new Notice(clan) : current.copy();
        next.open = open;
        next.pitch = pitch.text();
        next.roles = List.copyOf(wanted);
        next.updated = now();
        next.updatedBy = safeName(world.name(recruiter));
        try {
            store.save(NOTICE, clan.toString(), next.toJson());
        } catch (SQLException failure) {
            return Outcome.of(ResultCode.PERSISTENCE_FAILURE);
        }
        notices.put(clan, next);
        recruiters(clan).forEach(world::changed);
        return Outcome.of(ResultCode.SUCCESS);
    }

    /** A recruiter opened a card: the card counts the recruiter's clan among those that saw it. */
    public void view(UUID viewer, UUID target) {
        UUID clan = viewer == null ? null : clans.clanOf(viewer);
        Listing card = target == null ? null : listings.get(target);
        if (clan == null || card == null || !clans.canRecruit(clan, viewer) || !visible(card)
            || card.views.contains(clan)) return;
        Listing next = card.copy();
        next.views.add(clan);
        if (saveListing(next)) world.changed(target);
    }

    // --- staff -------------------------------------------------------------------------------

    /** A sample card under the given id and name, for trying the board out. */
    public Outcome staffExample(UUID id, String name, String actor) {
        if (id == null) return Outcome.of(ResultCode.INVALID);
        if (clans.clanOf(id) != null) return Outcome.of(ResultCode.ALREADY_IN_CLAN);
        Listing current = listings.get(id);
        Listing next = current == null ? new Listing(id) : current.copy();
        long now = now();
        if (current == null) next.created = now;
        next.name = safeName(name);
        next.roles = List.of(ClanFinderProtocol.ROLES.get(0), ClanFinderProtocol.ROLES.get(3));
        next.periods = List.of(ClanFinderProtocol.PERIODS.get(2));
        next.hidden = Set.of();
        next.motivation = "Ficha de exemplo do mural de recrutamento.";
        next.paused = false;
        next.updated = now;
        next.expires = now + config.listingDays * DAY;
        try {
            store.transaction(tx -> {
                tx.save(LISTING, id.toString(), next.toJson());
                tx.audit(actor(actor), "clan.finder.staff.example", id.toString(), next.name);
                return null;
            });
        } catch (SQLException failure) {
            return Outcome.of(ResultCode.PERSISTENCE_FAILURE);
        }
        listings.put(id, next);
        return Outcome.of(ResultCode.SUCCESS);
    }

    /** Removes a card; the owner is told, with the reason when one is given. */
    public Outcome staffRemove(UUID player, String actor, String reason) {
        if (player == null || !listings.containsKey(player)) return Outcome.of(ResultCode.NOT_FOUND, "no_card");
        String why = reason == null ? "" : reason.strip();
        try {
            store.transaction(tx -> {
                tx.delete(LISTING, player.toString());
                tx.audit(actor(actor), "clan.finder.staff.remove", player.toString(), why);
                return null;
            });
        } catch (SQLException failure) {
            return Outcome.of(ResultCode.PERSISTENCE_FAILURE);
        }
        listings.remove(player);
        statsReadAt.remove(player);
        world.notice(player, "finder.removed", "warning", NOTICE_KEY + "removed.title",
            NOTICE_KEY + "removed.body", why);
        world.changed(player);
        return Outcome.of(ResultCode.SUCCESS);
    }

    /** Closes a clan's notice. */
    public Outcome staffCloseNotice(UUID clan, String actor) {
        Notice current = clan == null ? null : notices.get(clan);
        if (current == null || !current.open) return Outcome.of(ResultCode.NOT_FOUND);
        Notice next = current.copy();
        next.open = false;
        next.updated = now();
        next.updatedBy = actor(actor);
        try {
            store.transaction(tx -> {
                tx.save(NOTICE, clan.toString(), next.toJson());
                tx.audit(next.updatedBy, "clan.finder.staff.close_notice", clan.toString(), "");
                return null;
            });
        } catch (SQLException failure) {
            return Outcome.of(ResultCode.PERSISTENCE_FAILURE);
        }
        notices.put(clan, next);
        recruiters(clan).forEach(world::changed);
        return Outcome.of(ResultCode.SUCCESS);
    }

    // --- clan events -------------------------------------------------------------------------

    /** The player joined or founded a clan: their card and the board's offers to them go. */
    public void joined(UUID player, UUID clan) {
        if (player == null) return;
        if (listings.containsKey(player)) {
            try {
                store.delete(LISTING, player.toString());
                listings.remove(player);
                statsReadAt.remove(player);
            } catch (SQLException failure) {
                System.err.println("[ChampionsCore][FINDER] card of " + player + " not removed: "
                    + failure.getMessage());
            }
        }
        for (Map<UUID, Offer> byTarget : List.copyOf(offers.values())) {
            Offer offer = byTarget.get(player);
            if (offer != null) dropOffer(offer);
        }
        world.changed(player);
        if (clan != null) recruiters(clan).forEach(world::changed);
    }

    /** Membership or roles changed: who may recruit may have changed too. */
    public void membersChanged(UUID clan) {
        if (clan != null) clans.memberIds(clan).forEach(world::changed);
    }

    /**
     * An invite was declined or lapsed. Its offer goes; a decline (not a lapse) also starts the
     * window in which that clan may not invite the player again, and tells the sender.
     */
    public void declined(UUID player, UUID clan, boolean expired) {
        if (player == null || clan == null) return;
        Offer offer = offer(clan, player);
        if (offer != null) dropOffer(offer);
        if (!expired && config.declineCooldownMinutes > 0) {
            Map<UUID, Long> next = new LinkedHashMap<>(declines.getOrDefault(player, Map.of()));
            next.put(clan, now());
            if (saveDeclines(player, next)) declines.put(player, next);
        }
        if (!expired && offer != null) {
            world.notice(offer.sender(), "finder.declined", "warning", NOTICE_KEY + "declined.title",
                NOTICE_KEY + "declined.body", safeName(world.name(player)));
        }
        world.changed(player);
        recruiters(clan).forEach(world::changed);
    }

    /** A dissolved clan leaves nothing behind on the board. */
    public void dissolved(UUID clan) {
        if (clan == null) return;
        Map<UUID, Offer> sent = offers.getOrDefault(clan, Map.of());
        Map<UUID, Map<UUID, Long>> changedDeclines = new LinkedHashMap<>();
        declines.forEach((player, byClan) -> {
            if (byClan.containsKey(clan)) {
                Map<UUID, Long> next = new LinkedHashMap<>(byClan);
                next.remove(clan);
                changedDeclines.put(player, next);
            }
        });
        List<Listing> changedCards = new ArrayList<>();
        for (Listing card : listings.values()) {
            if (card.interests.containsKey(clan) || card.views.contains(clan)) {
                Listing next = card.copy();
                next.interests.remove(clan);
                next.views.remove(clan);
                changedCards.add(next);
            }
        }
        try {
            store.transaction(tx -> {
                tx.delete(NOTICE, clan.toString());
                tx.delete(QUOTA, clan.toString());
                for (UUID target : sent.keySet()) tx.delete(OFFER, offerKey(clan, target));
                for (Map.Entry<UUID, Map<UUID, Long>> e : changedDeclines.entrySet()) {
                    if (e.getValue().isEmpty()) tx.delete(DECLINE, e.getKey().toString());
                    else tx.save(DECLINE, e.getKey().toString(), declinesJson(e.getValue()));
                }
                for (Listing card : changedCards) tx.save(LISTING, card.player.toString(), card.toJson());
                return null;
            });
        } catch (SQLException failure) {
            // The clan is gone either way; stale documents only name a clan that no longer exists.
            System.err.println("[ChampionsCore][FINDER] dissolved clan " + clan + " not cleared: "
                + failure.getMessage());
        }
        notices.remove(clan);
        quota.remove(clan);
        pinged.remove(clan);
        offers.remove(clan);
        changedDeclines.forEach((player, next) -> {
            if (next.isEmpty()) declines.remove(player);
            else declines.put(player, next);
        });
        changedCards.forEach(card -> listings.put(card.player, card));
    }

    // --- cooldowns ---------------------------------------------------------------------------

    /** Time left (ms) before the clan may invite the player again; 0 when it may. */
    public long declineCooldownLeft(UUID player, UUID clan) {
        Long at = player == null || clan == null ? null : declines.getOrDefault(player, Map.of()).get(clan);
        return at == null ? 0L : Math.max(0L, at + config.declineCooldownMillis() - now());
    }

    /** Clans still waiting on the player's declines, with the time left. */
    public Map<UUID, Long> declinesLeft(UUID player) {
        Map<UUID, Long> left = new LinkedHashMap<>();
        if (player != null) {
            for (UUID clan : declines.getOrDefault(player, Map.of()).keySet()) {
                long ms = declineCooldownLeft(player, clan);
                if (ms > 0L) left.put(clan, ms);
            }
        }
        return left;
    }

    /** Clears every decline window of the player; returns how many were running, or -1 when the
     *  change could not be saved. */
    public int clearDeclines(UUID player, String actor) {
        if (player == null || !declines.containsKey(player)) return 0;
        int running = declinesLeft(player).size();
        try {
            store.transaction(tx -> {
                tx.delete(DECLINE, player.toString());
                tx.audit(actor(actor), "clan.finder.declines.clear", player.toString(), Integer.toString(running));
                return null;
            });
        } catch (SQLException failure) {
            return -1;
        }
        declines.remove(player);
        world.changed(player);
        return running;
    }

    /** Offers the clan sent in the last hour. */
    public int quotaUsed(UUID clan) {
        long since = now() - HOUR;
        return (int) quota.getOrDefault(clan, List.of()).stream().filter(at -> at > since).count();
    }

    /** With the quota spent, time (ms) until the next offer may go; 0 otherwise. */
    public long quotaNextMillis(UUID clan) {
        long now = now();
        List<Long> sent = quota.getOrDefault(clan, List.of()).stream().filter(at -> at > now - HOUR).toList();
        int over = sent.size() - config.offersPerClanPerHour;
        return over < 0 ? 0L : Math.max(0L, sent.get(over) + HOUR - now);
    }

    // --- views -------------------------------------------------------------------------------

    public ClanFinderConfig config() {
        return config;
    }

    public ClanService clans() {
        return clans;
    }

    public World world() {
        return world;
    }

    public long now() {
        return System.currentTimeMillis();
    }

    public boolean enabled() {
        return config.enabled;
    }

    public boolean hasListing(UUID player) {
        return player != null && listings.containsKey(player);
    }

    public @Nullable Listing listing(UUID player) {
        return player == null ? null : listings.get(player);
    }

    public boolean expired(Listing card) {
        return now() >= card.expires;
    }

    /** On the board: the finder is on and the card is neither paused nor expired, and its owner
     *  still has no clan. */
    public boolean visible(Listing card) {
        return enabled() && !card.paused && !expired(card) && clans.clanOf(card.player) == null;
    }

    public int visibleCount() {
        return (int) listings.values().stream().filter(this::visible).count();
    }

    public @Nullable Notice notice(UUID clan) {
        return clan == null ? null : notices.get(clan);
    }

    /** The clan exists and its notice is open. */
    public boolean recruiting(UUID clan) {
        Notice notice = notice(clan);
        return notice != null && notice.open && clans.snapshot(clan) != null;
    }

    /** Visible cards marked interested in the clan. */
    public int interested(UUID clan) {
        return (int) listings.values().stream()
            .filter(card -> card.interests.containsKey(clan) && visible(card)).count();
    }

    /** Members of the clan who may recruit. */
    public List<UUID> recruiters(UUID clan) {
        if (clan == null) return List.of();
        return clans.memberIds(clan).stream().filter(member -> clans.canRecruit(clan, member)).sorted().toList();
    }

    /** Invites still running for the player, from any clan, soonest to lapse first. */
    public List<ClanInviteSnapshot> invitesFor(UUID player) {
        List<ClanInviteSnapshot> found = new ArrayList<>();
        if (player == null) return found;
        long tick = world.tick();
        for (ClanSnapshot clan : clans.snapshots()) {
            for (ClanInviteSnapshot invite : clans.invites(clan.id())) {
                if (player.equals(invite.target()) && invite.expiresTick() > tick) found.add(invite);
            }
        }
        found.sort(Comparator.comparingLong(ClanInviteSnapshot::expiresTick));
        return found;
    }

    /** Invites still running from the clan, soonest to lapse first. */
    public List<ClanInviteSnapshot> invitesFrom(UUID clan) {
        long tick = world.tick();
        List<ClanInviteSnapshot> found = new ArrayList<>();
        for (ClanInviteSnapshot invite : clans.invites(clan)) {
            if (invite.expiresTick() > tick) found.add(invite);
        }
        found.sort(Comparator.comparingLong(ClanInviteSnapshot::expiresTick));
        return found;
    }

    public int pendingOffers(UUID player) {
        return invitesFor(player).size();
    }

    /** The clan has a running invite for the player, from the board or not. */
    public boolean pending(UUID clan, UUID player) {
        if (clan == null || player == null) return false;
        long tick = world.tick();
        for (ClanInviteSnapshot invite : clans.invites(clan)) {
            if (player.equals(invite.target()) && invite.expiresTick() > tick) return true;
        }
        return false;
    }

    public @Nullable Offer offer(UUID clan, UUID player) {
        return clan == null || player == null ? null : offers.getOrDefault(clan, Map.of()).get(player);
    }

    // --- helpers -----------------------------------------------------------------------------

    /** A player name fit for display: formatting codes and control characters out, at most 32
     *  characters. */
    static String safeName(String name) {
        if (name == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < name.length(); ) {
            int code = name.codePointAt(i);
            i += Character.charCount(code);
            if (code == '§') {
                if (i < name.length()) i += Character.charCount(name.codePointAt(i));
                continue;
            }
            if (!Character.isISOControl(code)) out.appendCodePoint(code);
        }
        String clean = out.toString().strip();
        return clean.length() > 32 ? clean.substring(0, 32) : clean;
    }

    static JsonArray array(Collection<String> values) {
        JsonArray out = new JsonArray();
        values.forEach(out::add);
        return out;
    }

    /** Reads the player's live stats into the card, keeping the last known form count per slot. */
    private boolean refreshStats(Listing card) {
        Stats live;
        try {
            live = world.stats(card.player);
        } catch (RuntimeException failure) {
            live = null;
        }
        if (live == null) return false;
        if (live.forms() >= 0) card.formsBySlot.put(live.slot(), live.forms());
        else if (card.formsBySlot.containsKey(live.slot())) live = live.withForms(card.formsBySlot.get(live.slot()));
        card.stats = live;
        return true;
    }

    /** Tells the clan's online recruiters about a new interest, at most once per interestPingMinutes
     *  per clan. */
    private void ping(UUID clan, Listing card, List<UUID> recruiters) {
        long now = now();
        Long last = pinged.get(clan);
        if (last != null && now - last < config.interestPingMinutes * 60_000L) return;
        pinged.put(clan, now);
        for (UUID recruiter : recruiters) {
            if (world.online(recruiter)) {
                world.notice(recruiter, "finder.interest", "info", NOTICE_KEY + "interest.title",
                    NOTICE_KEY + "interest.body", card.name);
            }
        }
    }

    private boolean saveListing(Listing next) {
        try {
            store.save(LISTING, next.player.toString(), next.toJson());
        } catch (SQLException failure) {
            System.err.println("[ChampionsCore][FINDER] card of " + next.player + " not saved: "
                + failure.getMessage());
            return false;
        }
        listings.put(next.player, next);
        return true;
    }

    private boolean saveDeclines(UUID player, Map<UUID, Long> next) {
        try {
            if (next.isEmpty()) store.delete(DECLINE, player.toString());
            else store.save(DECLINE, player.toString(), declinesJson(next));
            return true;
        } catch (SQLException failure) {
            System.err.println("[ChampionsCore][FINDER] declines of " + player + " not saved: "
                + failure.getMessage());
            return false;
        }
    }

    /** Forgets an offer; a failed delete leaves a stale document that {@link #tick} retries. */
    private void dropOffer(Offer offer) {
        try {
            store.delete(OFFER, offerKey(offer.clan(), offer.target()));
        } catch (SQLException failure) {
            return;
        }
        Map<UUID, Offer> byTarget = offers.get(offer.clan());
        if (byTarget == null) return;
        byTarget.remove(offer.target());
        if (byTarget.isEmpty()) offers.remove(offer.clan());
    }

    private static JsonObject declinesJson(Map<UUID, Long> byClan) {
        JsonObject o = new JsonObject();
        byClan.forEach((clan, at) -> o.addProperty(clan.toString(), at));
        return o;
    }

    private static String offerKey(UUID clan, UUID target) {
        return clan + ":" + target;
    }

    private static String actor(String actor) {
        return actor == null || actor.isBlank() ? "system" : actor;
    }

    private static List<String> distinct(List<String> values) {
        return values == null ? List.of() : new ArrayList<>(new LinkedHashSet<>(values));
    }

    private static void skipped(String type, String id) {
        System.err.println("[ChampionsCore][FINDER] ignoring unreadable " + type + " document: " + id);
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int integer(JsonObject o, String key, int fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : fallback;
    }

    private static List<String> strings(JsonObject o, String key, Predicate<String> allowed) {
        List<String> out = new ArrayList<>();
        if (o.has(key)) {
            for (JsonElement value : o.getAsJsonArray(key)) {
                String text = value.getAsString();
                if (allowed.test(text) && !out.contains(text)) out.add(text);
            }
        }
        return out;
    }
}
