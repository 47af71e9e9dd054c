/*
 * Parses a size-bounded JSON portal description into an immutable PortalModel record tree and then
 * answers questions about it for the screen that shows it. parse(String) checks the UTF-8 size and
 * hands the parsed object to parse(JsonObject). That method reads categories, entries, top-level
 * requirements and actions, and presentation blocks in a fixed order, so later checks can refer to
 * ids collected earlier; any broken rule throws IllegalArgumentException. Nested records copy
 * their lists, and several swap a null block for an EMPTY or DEFAULT value. After parsing,
 * permitted, claimable and artifactPermitted combine readiness, requirement, pass, cooldown and
 * artifact rules to decide whether an action may run.
 */
package com.melvora.core.api.portal;

import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.gacha.GachaTheme;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public record PortalModel(
        String kind, String revision, String title, String subtitle, String status, String message, GachaTheme theme,
        String artwork, String successArtwork, List<Category> categories, List<Entry> entries, List<Requirement> requirements,
        List<Action> actions, String eventId, int level, double duration, String sound, double volume, boolean reducedMotion,
        boolean muted, MarketFilters filters, boolean serverSearch, String nextCursor, String previousCursor, RewardStyle rewardStyle,
        PresentationMedia media, PassProgress pass, double cooldownSeconds, PassStyle passStyle, RtpStyle rtpStyle,
        PresentationMotion motionStyle, PortalActionResult actionResult, ArtifactPresentation artifact,
        String initialCategory, String initialEntry, RiftStyle riftStyle, Navigation navigation,
        PortalPresentation presentation, MarketPresentation market, StorePresentation store, BagPresentation bag,
        InboxPresentation inbox
) {
    /**
     * Resource prefix that parse joins to a bare file name to build the default artwork, success
     * artwork and reward halo locations.
     */
    public static final String ART = "championscore:textures/gui/portals/";

    /**
     * A portal tab; parent is only filled for convergence portals, where
     * ConvergenceHierarchy.validate checks the resulting tree.
     */
    public record Category(String id, String title, String icon, String iconUrl, String parent) {
        /**
         * Shorthand that leaves icon, remote icon URL and parent empty rather than null.
         */
        public Category(String id, String title) {
            this(id, title, "", "", "");
        }

        /**
         * Keeps the older four-argument form working by giving it an empty parent.
         */
        public Category(String id, String title, String icon, String iconUrl) {
            this(id, title, icon, iconUrl, "");
        }
    }

    /**
     * Each flag turns on one filter control; hasFilters reads them for kinds whose filter bar
     * depends on the payload.
     */
    public record MarketFilters(boolean seller, boolean tier, boolean price) {}

    /**
     * Layout and timing for the reward reveal; parse fills it from the rewardStyle block, with
     * visible in 1..4, stagger in 0.15..1 seconds and top in 72..180.
     */
    public record RewardStyle(
            String anchor, int visible, double stagger, double scale, int top,
            double effects, String halo, boolean showProgress, String revealSound, boolean compact, boolean stacking,
            boolean showHeader
    ) {
        /**
         * Older nine-argument form; it defaults to compact on, stacking off and header hidden, the
         * same defaults parse uses when those keys are absent.
         */
        public RewardStyle(String anchor, int visible, double stagger, double scale, int top, double effects, String halo, boolean showProgress, String revealSound) {
            this(anchor, visible, stagger, scale, top, effects, halo, showProgress, revealSound, true, false, false);
        }
    }

    /**
     * One progress gate with exact decimal amounts; requirements() only builds these with target
     * above zero, so ratio never divides by zero for parsed values.
     */
    public record Requirement(
            String id, String label, BigDecimal current, BigDecimal target, String display,
            String icon, int color
    ) {
        /**
         * Met once current reaches target, so current 10 with target 10 counts as met.
         */
        public boolean met() { return current.compareTo(target) >= 0; }
        public double ratio() {
            // Divides to eight decimal places with half-up rounding and clamps to 0..1, so 3 of 4
            // gives 0.75 and 5 of 4 gives 1.0 for a progress bar.
            return current.divide(target, 8, RoundingMode.HALF_UP).max(BigDecimal.ZERO).min(BigDecimal.ONE).doubleValue();
        }
    }

    /**
     * An input on an action form; min and max are inclusive bounds and integer asks for a whole
     * number.
     */
    public record Field(String id, String label, String value, BigDecimal min, BigDecimal max, boolean integer) {
        public boolean accepts(String value) {
            try {
                // decimal rejects signs, exponents and anything over 48 characters, so "-1" or
                // "1e3" fail here before the range test.
                BigDecimal v = decimal(value);
                // stripTrailingZeros makes "5.00" count as whole (scale 0) while "5.5" keeps scale
                // 1 and is refused when integer is set.
                return v.compareTo(min) >= 0 && v.compareTo(max) <= 0 && (!integer || v.stripTrailingZeros().scale() <= 0);
            } catch (RuntimeException e) {
                // Any runtime failure, including a malformed or null value, means the input is not
                // accepted rather than an exception for the caller.
                return false;
            }
        }
    }

    /**
     * A server action offered by the portal or an entry; permitted requires enabled to be true and
     * reason to be empty before it can run.
     */
    public record Action(
            String id, String label, String confirmation, boolean enabled, String reason,
            List<Field> fields, boolean requiresConfirmation
    ) {
        /**
         * Older form without the flag; it asks for confirmation by default, matching actions()
         * except for pass claims.
         */
        public Action(String id, String label, String confirmation, boolean enabled, String reason, List<Field> fields) {
            this(id, label, confirmation, enabled, reason, fields, true);
        }
    }

    /**
     * One item in the portal list; tier is parsed in 0..6 and drives the default animationLevel,
     * and rift data is only meaningful for rift-style portals.
     */
    public record Entry(
            String id, String category, String title, String subtitle, String description, String artwork,
            String icon, String item, int tier, int animationLevel,
            String badge, String seller, BigDecimal sortValue, List<String> facts, List<Requirement> requirements,
            List<Action> actions, String iconUrl, boolean showIcon, int iconSize, PassProgress.Reward passReward,
            double cooldownSeconds, RiftInfo rift, List<RiftReward> riftRewards
    ) {
        public Entry {
            // List.copyOf makes the stored lists unmodifiable and fails on a null list or null
            // element, so callers must pass empty lists instead.
            facts = List.copyOf(facts);
            requirements = List.copyOf(requirements);
            actions = List.copyOf(actions);
            // A missing rift block becomes the shared RiftInfo.EMPTY, which isRift relies on when
            // it compares entries with that value.
            rift = rift == null ? RiftInfo.EMPTY : rift;
            riftRewards = List.copyOf(riftRewards);
        }
        /**
         * Older constructor without rift fields; it supplies RiftInfo.EMPTY and no rift rewards.
         */
        public Entry(String id, String category, String title, String subtitle, String description, String artwork, String icon,
                     String item, int tier, int animationLevel, String badge, String seller, BigDecimal sortValue,
                     List<String> facts, List<Requirement> requirements, List<Action> actions,
                     String iconUrl, boolean showIcon, int iconSize, PassProgress.Reward passReward, double cooldownSeconds) {
            this(id, category, title, subtitle, description, artwork, icon, item, tier, animationLevel, badge,
                    seller, sortValue, facts, requirements, actions, iconUrl, showIcon, iconSize, passReward,
                    cooldownSeconds, RiftInfo.EMPTY, List.of());
        }
    }

    /**
     * One rift room as listed inside RiftInfo.rooms, read by RiftRoom.parse.
     */
    public record RiftRoom(
            String id, int number, String state, String creator, List<String> players, int playersCurrent,
            int playersMax, int stage, int stageTotal, double progress, double secondsRemaining, double secondsTotal
    ) {
        public RiftRoom { players = List.copyOf(players); }
        /**
         * Both "active" and "preparing" count as a running room; any other state string is treated
         * as idle.
         */
        public boolean active() { return state.equals("active") || state.equals("preparing"); }
        /**
         * A playersMax of zero means no limit, so such a room is never reported full.
         */
        public boolean full() { return playersMax > 0 && playersCurrent >= playersMax; }
        /**
         * Clamps progress to 0..1 for drawing, even though parsed values already fall in that
         * range.
         */
        public double ratio() { return Math.max(0, Math.min(1, progress)); }

        /**
         * Reads one room object; a room may name at most eight players, each up to 80 characters.
         */
        static RiftRoom parse(JsonObject p) {
            List<String> players = new ArrayList<>();
            for (JsonElement raw : array(p, "players", 8)) {
                // getAsString fails on objects or arrays, so every player entry has to be a JSON
                // string or number.
                String value = raw.getAsString();
                if (value.length() > 80) throw new IllegalArgumentException("Rift room player name too long");
                players.add(value);
            }
            // playersCurrent defaults to the number of names listed and playersMax to 5; the time
            // values are bounded by 604800 seconds, which is seven days.
            return new RiftRoom(
                    GachaPresentation.text(p, "id", "", 80), GachaPresentation.integer(p, "number", 0, 0, 20),
                    GachaPresentation.text(p, "state", "active", 16), GachaPresentation.text(p, "creator", "", 80),
                    players, GachaPresentation.integer(p, "playersCurrent", players.size(), 0, 64),
                    GachaPresentation.integer(p, "playersMax", 5, 1, 64), GachaPresentation.integer(p, "stage", 0, 0, 999),
                    GachaPresentation.integer(p, "stageTotal", 0, 0, 999), GachaPresentation.number(p, "progress", 0, 0, 1),
                    GachaPresentation.number(p, "secondsRemaining", 0, 0, 604800), GachaPresentation.number(p, "secondsTotal", 0, 0, 604800));
        }
    }

    /**
     * Rift state attached to an entry: mode, the player's room, party and timing data, plus up to
     * 20 rooms to choose from.
     */
    public record RiftInfo(
            String mode, String roomId, String state, String creator, List<String> players, String difficulty,
            String privacy, String roomTitle, int stage, int stageTotal, double progress, int playersCurrent,
            int playersMax, int roomsCurrent, int roomsMax, int playersTotal, double secondsRemaining,
            double secondsTotal, double rewardMultiplier, List<RiftRoom> rooms
    ) {
        /**
         * Shared default used for missing blocks; its reward multiplier of 1 leaves rewards
         * unchanged and its state "open" is neither active nor locked.
         */
        public static final RiftInfo EMPTY = new RiftInfo("pve", "", "open", "", List.of(), "", "public", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, List.of());
        /**
         * Only players is copied here; rooms arrives already copied from parse, so direct callers
         * must pass their own immutable list.
         */
        public RiftInfo { players = List.copyOf(players); }
        /**
         * A blank roomId means the player has no room, including in EMPTY.
         */
        public boolean hasRoom() { return !roomId.isBlank(); }
        public boolean active() { return state.equals("active") || state.equals("preparing"); }
        public boolean locked() { return state.equals("locked"); }
        public double ratio() { return Math.max(0, Math.min(1, progress)); }

        public static RiftInfo parse(JsonObject p) {
            // A null block maps to the EMPTY instance, which lets isRift recognise entries without
            // rift data by equality.
            if (p == null) return EMPTY;
            List<String> players = new ArrayList<>();
            // Up to 32 player names, each at most 80 characters; longer lists or names reject the
            // whole portal.
            for (JsonElement raw : array(p, "players", 32)) {
                String value = raw.getAsString();
                if (value.length() > 80) throw new IllegalArgumentException("Rift player name too long");
                players.add(value);
            }
            List<RiftRoom> rooms = new ArrayList<>();
            // Each room must be a JSON object; getAsJsonObject throws on anything else, which
            // aborts the parse.
            for (JsonElement raw : array(p, "rooms", 20)) rooms.add(RiftRoom.parse(raw.getAsJsonObject()));
            // playersCurrent and playersTotal fall back to the number of names read above,
            // roomsMax defaults to 20, and rewardMultiplier is bounded to 0..10 with 1 as default.
            return new RiftInfo(
                    GachaPresentation.text(p, "mode", "pve", 8), GachaPresentation.text(p, "roomId", "", 80),
                    GachaPresentation.text(p, "state", "open", 16), GachaPresentation.text(p, "creator", "", 80),
                    players, GachaPresentation.text(p, "difficulty", "", 40),
                    GachaPresentation.text(p, "privacy", "public", 20), GachaPresentation.text(p, "roomTitle", "", 140),
                    GachaPresentation.integer(p, "stage", 0, 0, 999), GachaPresentation.integer(p, "stageTotal", 0, 0, 999),
                    GachaPresentation.number(p, "progress", 0, 0, 1), GachaPresentation.integer(p, "playersCurrent", players.size(), 0, 64),
                    GachaPresentation.integer(p, "playersMax", 0, 0, 64), GachaPresentation.integer(p, "roomsCurrent", 0, 0, 20),
                    GachaPresentation.integer(p, "roomsMax", 20, 1, 20), GachaPresentation.integer(p, "playersTotal", players.size(), 0, 100),
                    GachaPresentation.number(p, "secondsRemaining", 0, 0, 604800), GachaPresentation.number(p, "secondsTotal", 0, 0, 604800),
                    GachaPresentation.number(p, "rewardMultiplier", 1, 0, 10), List.copyOf(rooms)
            );
        }
    }

    /**
     * A possible rift reward for an entry, grouped for display by section().
     */
    public record RiftReward(
            String id, String title, String description, String icon, String iconUrl,
            String item, int tier, long quantity, double chance, boolean guaranteed,
            String kind, int stage, String amount, List<String> tags, String group, String groupLabel
    ) {
        public RiftReward {
            // Every text field is checked for null here, so rendering code can call string methods
            // on them without checks.
            id = Objects.requireNonNull(id);
            title = Objects.requireNonNull(title);
            description = Objects.requireNonNull(description);
            icon = Objects.requireNonNull(icon);
            iconUrl = Objects.requireNonNull(iconUrl);
            item = Objects.requireNonNull(item);
            kind = Objects.requireNonNull(kind);
            amount = Objects.requireNonNull(amount);
            // Tags are copied into an unmodifiable list like the other record lists.
            tags = List.copyOf(tags);
            group = Objects.requireNonNull(group);
            groupLabel = Objects.requireNonNull(groupLabel);
        }
        /**
         * Shorter form that derives the group from guaranteed, using the same "garantido" or
         * "chance" keys that section() falls back to.
         */
        public RiftReward(String id, String title, String description, String icon, String iconUrl,
                          String item, int tier, long quantity, double chance, boolean guaranteed,
                          String kind, int stage) {
            this(id, title, description, icon, iconUrl, item, tier, quantity, chance, guaranteed,
                    kind, stage, "", List.of(), guaranteed ? "garantido" : "chance", "");
        }
        public String section() {
            // A blank group falls back to a section chosen by guaranteed, so ungrouped rewards
            // still split into guaranteed and chance lists.
            return group.isBlank() ? (guaranteed ? "garantido" : "chance") : group;
        }
    }

    /**
     * Labels, accents and toggles for the rift screen, with one title, subtitle and accent per
     * mode.
     */
    public record RiftStyle(
            String pveTitle, String pveSubtitle, String pvpTitle, String pvpSubtitle, String roomsTitle,
            String emptyRoomTitle, String creatorLabel, String playersLabel, String progressLabel,
            String timerLabel, String stageLabel, String openLabel, String activeLabel, String fullLabel,
            String lockedLabel, int pveAccent, int pvpAccent, boolean showCreator, boolean showPlayers,
            boolean showProgress, boolean showTimer, boolean ambient, double effects, int maxRoomNames
    ) {
        /**
         * Defaults match the fallbacks in parse below, so an absent block and an empty block
         * produce the same labels and colours; isRift still tells them apart because it compares
         * by reference.
         */
        public static final RiftStyle EMPTY = new RiftStyle(
                "PvE", "", "PvP", "", "RIFT ROOMS", "No room available", "Creator", "Players",
                "Progress", "Time", "Stage", "OPEN", "ACTIVE", "FULL", "LOCKED",
                0xFF50E3EF, 0xFFEB9B7D, true, true, true, true, true, 1, 4
        );

        public static RiftStyle parse(JsonObject p) {
            // Returning the EMPTY instance here is what lets isRift check for a missing rift block
            // with a reference comparison.
            if (p == null) return EMPTY;
            return new RiftStyle(
                    GachaPresentation.text(p, "pveTitle", "PvE", 80),
                    GachaPresentation.text(p, "pveSubtitle", "", 160),
                    GachaPresentation.text(p, "pvpTitle", "PvP", 80),
                    GachaPresentation.text(p, "pvpSubtitle", "", 160),
                    GachaPresentation.text(p, "roomsTitle", "RIFT ROOMS", 100),
                    GachaPresentation.text(p, "emptyRoomTitle", "No room available", 160),
                    GachaPresentation.text(p, "creatorLabel", "Creator", 40),
                    GachaPresentation.text(p, "playersLabel", "Players", 40),
                    GachaPresentation.text(p, "progressLabel", "Progress", 40),
                    GachaPresentation.text(p, "timerLabel", "Time", 40),
                    GachaPresentation.text(p, "stageLabel", "Stage", 40),
                    GachaPresentation.text(p, "openLabel", "OPEN", 24),
                    GachaPresentation.text(p, "activeLabel", "ACTIVE", 24),
                    GachaPresentation.text(p, "fullLabel", "FULL", 24),
                    GachaPresentation.text(p, "lockedLabel", "LOCKED", 24),
                    GachaPresentation.color(p, "pveAccent", "#50E3EF"),
                    GachaPresentation.color(p, "pvpAccent", "#EB9B7D"),
                    GachaPresentation.bool(p, "showCreator", true),
                    GachaPresentation.bool(p, "showPlayers", true),
                    GachaPresentation.bool(p, "showProgress", true),
                    GachaPresentation.bool(p, "showTimer", true),
                    GachaPresentation.bool(p, "ambient", true),
                    GachaPresentation.number(p, "effects", 1, 0, 1.5),
                    GachaPresentation.integer(p, "maxRoomNames", 4, 1, 8)
            );
        }

        /**
         * true picks the PvP text, false the PvE text; the two methods after it follow the same
         * rule for subtitle and accent.
         */
        public String modeTitle(boolean pvp) { return pvp ? pvpTitle : pveTitle; }
        public String modeSubtitle(boolean pvp) { return pvp ? pvpSubtitle : pveSubtitle; }
        public int modeAccent(boolean pvp) { return pvp ? pvpAccent : pveAccent; }
    }

    /**
     * Back button settings; backAction must also be a top-level action id, which parse(JsonObject)
     * checks after reading actions.
     */
    public record Navigation(boolean showBack, String backAction, String backLabel) {
        /**
         * Hidden by default, with a label key that the screen resolves.
         */
        public static final Navigation EMPTY = new Navigation(false, "", "@menu_back");

        public static Navigation parse(JsonObject p) {
            if (p == null) return EMPTY;
            // Only a shown back button is validated, so a hidden one may carry an empty or odd
            // action.
            boolean show = GachaPresentation.bool(p, "showBack", false);
            String action = GachaPresentation.text(p, "backAction", "", 64);
            String label = GachaPresentation.text(p, "backLabel", "@menu_back", 120);
            // When shown, the action needs 1..64 characters from letters, digits, underscore, dot
            // and dash, and the label must not be blank.
            if (show && (!action.matches("[a-zA-Z0-9_.-]{1,64}") || label.isBlank())) {
                throw new IllegalArgumentException("Invalid portal back navigation");
            }
            return new Navigation(show, action, label);
        }
    }

    /**
     * Copies the four top-level lists and substitutes defaults for the five optional presentation
     * blocks so screens never see null there; other fields are stored as given.
     */
    public PortalModel {
        categories = List.copyOf(categories); entries = List.copyOf(entries);
        requirements = List.copyOf(requirements); actions = List.copyOf(actions);
        presentation = presentation == null ? PortalPresentation.DEFAULT : presentation;
        market = market == null ? MarketPresentation.EMPTY : market;
        store = store == null ? StorePresentation.EMPTY : store;
        bag = bag == null ? BagPresentation.EMPTY : bag;
        inbox = inbox == null ? InboxPresentation.EMPTY : inbox;
    }

    /**
     * The overloads below each add one more trailing block and pass EMPTY for the rest, ending at
     * the canonical constructor.
     */
    public PortalModel(String kind, String revision, String title, String subtitle,
                       String status, String message, GachaTheme theme, String artwork, String successArtwork,
                       List<Category> categories, List<Entry> entries, List<Requirement> requirements,
                       List<Action> actions, String eventId, int level, double duration, String sound, double volume,
                       boolean reducedMotion, boolean muted, MarketFilters filters, boolean serverSearch,
                       String nextCursor, String previousCursor, RewardStyle rewardStyle, PresentationMedia media,
                       PassProgress pass, double cooldownSeconds, PassStyle passStyle, RtpStyle rtpStyle,
                       PresentationMotion motionStyle, PortalActionResult actionResult,
                       ArtifactPresentation artifact,
                       String initialCategory, String initialEntry, RiftStyle riftStyle, Navigation navigation,
                       PortalPresentation presentation) {
        // Delegates with empty market, store, bag and inbox blocks.
        this(kind, revision, title, subtitle, status, message, theme, artwork, successArtwork, categories,
                entries, requirements, actions, eventId, level, duration, sound, volume, reducedMotion, muted,
                filters, serverSearch, nextCursor, previousCursor, rewardStyle, media, pass, cooldownSeconds,
                passStyle, rtpStyle, motionStyle, actionResult, artifact, initialCategory, initialEntry,
                riftStyle, navigation, presentation, MarketPresentation.EMPTY,
                StorePresentation.EMPTY, BagPresentation.EMPTY, InboxPresentation.EMPTY);
    }

    public PortalModel(String kind, String revision, String title, String subtitle,
                       String status, String message, GachaTheme theme, String artwork, String successArtwork,
                       List<Category> categories, List<Entry> entries, List<Requirement> requirements,
                       List<Action> actions, String eventId, int level, double duration, String sound, double volume,
                       boolean reducedMotion, boolean muted, MarketFilters filters, boolean serverSearch,
                       String nextCursor, String previousCursor, RewardStyle rewardStyle, PresentationMedia media,
                       PassProgress pass, double cooldownSeconds, PassStyle passStyle, RtpStyle rtpStyle,
                       PresentationMotion motionStyle, PortalActionResult actionResult,
                       ArtifactPresentation artifact,
                       String initialCategory, String initialEntry, RiftStyle riftStyle, Navigation navigation,
                       PortalPresentation presentation, MarketPresentation market) {
        this(kind, revision, title, subtitle, status, message, theme, artwork, successArtwork, categories,
                entries, requirements, actions, eventId, level, duration, sound, volume, reducedMotion, muted,
                filters, serverSearch, nextCursor, previousCursor, rewardStyle, media, pass, cooldownSeconds,
                passStyle, rtpStyle, motionStyle, actionResult, artifact, initialCategory, initialEntry,
                riftStyle, navigation, presentation, market, StorePresentation.EMPTY, BagPresentation.EMPTY,
                InboxPresentation.EMPTY);
    }

    public PortalModel(String kind, String revision, String title, String subtitle,
                       String status, String message, GachaTheme theme, String artwork, String successArtwork,
                       List<Category> categories, List<Entry> entries, List<Requirement> requirements,
                       List<Action> actions, String eventId, int level, double duration, String sound, double volume,
                       boolean reducedMotion, boolean muted, MarketFilters filters, boolean serverSearch,
                       String nextCursor, String previousCursor, RewardStyle rewardStyle, PresentationMedia media,
                       PassProgress pass, double cooldownSeconds, PassStyle passStyle, RtpStyle rtpStyle,
                       PresentationMotion motionStyle, PortalActionResult actionResult,
                       ArtifactPresentation artifact,
                       String initialCategory, String initialEntry, RiftStyle riftStyle, Navigation navigation,
                       PortalPresentation presentation, MarketPresentation market, StorePresentation store) {
        this(kind, revision, title, subtitle, status, message, theme, artwork, successArtwork, categories,
                entries, requirements, actions, eventId, level, duration, sound, volume, reducedMotion, muted,
                filters, serverSearch, nextCursor, previousCursor, rewardStyle, media, pass, cooldownSeconds,
                passStyle, rtpStyle, motionStyle, actionResult, artifact, initialCategory, initialEntry,
                riftStyle, navigation, presentation, market, store, BagPresentation.EMPTY, InboxPresentation.EMPTY);
    }

    public PortalModel(String kind, String revision, String title, String subtitle,
                       String status, String message, GachaTheme theme, String artwork, String successArtwork,
                       List<Category> categories, List<Entry> entries, List<Requirement> requirements,
                       List<Action> actions, String eventId, int level, double duration, String sound, double volume,
                       boolean reducedMotion, boolean muted, MarketFilters filters, boolean serverSearch,
                       String nextCursor, String previousCursor, RewardStyle rewardStyle, PresentationMedia media,
                       PassProgress pass, double cooldownSeconds, PassStyle passStyle, RtpStyle rtpStyle,
                       PresentationMotion motionStyle, PortalActionResult actionResult,
                       ArtifactPresentation artifact,
                       String initialCategory, String initialEntry, RiftStyle riftStyle, Navigation navigation,
                       PortalPresentation presentation, MarketPresentation market, StorePresentation store,
                       BagPresentation bag) {
        this(kind, revision, title, subtitle, status, message, theme, artwork, successArtwork, categories,
                entries, requirements, actions, eventId, level, duration, sound, volume, reducedMotion, muted,
                filters, serverSearch, nextCursor, previousCursor, rewardStyle, media, pass, cooldownSeconds,
                passStyle, rtpStyle, motionStyle, actionResult, artifact, initialCategory, initialEntry,
                riftStyle, navigation, presentation, market, store, bag, InboxPresentation.EMPTY);
    }

    public PortalModel(String kind, String revision, String title, String subtitle,
                       String status, String message, GachaTheme theme, String artwork, String successArtwork,
                       List<Category> categories, List<Entry> entries, List<Requirement> requirements,
                       List<Action> actions, String eventId, int level, double duration, String sound, double volume,
                       boolean reducedMotion, boolean muted, MarketFilters filters, boolean serverSearch,
                       String nextCursor, String previousCursor, RewardStyle rewardStyle, PresentationMedia media,
                       PassProgress pass, double cooldownSeconds, PassStyle passStyle, RtpStyle rtpStyle,
                       PresentationMotion motionStyle, PortalActionResult actionResult) {
        // Unlike the longer overloads, this one derives the presentation from
        // PortalPresentation.defaultsFor(kind) and leaves the initial selection empty; it
        // delegates through the bag overload, which adds the empty inbox.
        this(kind, revision, title, subtitle, status, message, theme, artwork, successArtwork, categories,
                entries, requirements, actions, eventId, level, duration, sound, volume, reducedMotion, muted,
                filters, serverSearch, nextCursor, previousCursor, rewardStyle, media, pass, cooldownSeconds,
                passStyle, rtpStyle, motionStyle, actionResult, ArtifactPresentation.EMPTY,
                "", "", RiftStyle.EMPTY, Navigation.EMPTY, PortalPresentation.defaultsFor(kind),
                MarketPresentation.EMPTY, StorePresentation.EMPTY, BagPresentation.EMPTY);
    }

    public PortalModel(String kind, String revision, String title, String subtitle,
                       String status, String message, GachaTheme theme, String artwork, String successArtwork,
                        List<Category> categories, List<Entry> entries, List<Requirement> requirements,
                        List<Action> actions, String eventId, int level, double duration, String sound, double volume,
                        boolean reducedMotion, boolean muted, MarketFilters filters, boolean serverSearch,
                        String nextCursor, String previousCursor, RewardStyle rewardStyle, PresentationMedia media,
                        PassProgress pass, double cooldownSeconds, PassStyle passStyle, RtpStyle rtpStyle,
                        PresentationMotion motionStyle, PortalActionResult actionResult,
                        ArtifactPresentation artifact) {
        // Same defaults as the overload above, but keeps the artifact block the caller passes.
        this(kind, revision, title, subtitle, status, message, theme, artwork, successArtwork, categories,
                entries, requirements, actions, eventId, level, duration, sound, volume, reducedMotion, muted,
                filters, serverSearch, nextCursor, previousCursor, rewardStyle, media, pass, cooldownSeconds,
                passStyle, rtpStyle, motionStyle, actionResult, artifact, "", "", RiftStyle.EMPTY,
                Navigation.EMPTY, PortalPresentation.defaultsFor(kind), MarketPresentation.EMPTY,
                StorePresentation.EMPTY, BagPresentation.EMPTY);
    }

    /**
     * Entry point for raw text; the 56 KiB limit is measured in UTF-8 bytes, and null input is
     * rejected with the same message as oversized input.
     */
    public static PortalModel parse(String json) {
        if (json == null || json.getBytes(StandardCharsets.UTF_8).length > 56 * 1024) {
            throw new IllegalArgumentException("Portal exceeds 56 KiB");
        }
        // Gson's JsonParser throws on malformed text and getAsJsonObject throws if the root is not
        // an object; both surface as runtime exceptions that diagnose reports.
        return parse(JsonParser.parseString(json).getAsJsonObject());
    }

    public static PortalModel parse(JsonObject p) {
        // The size check is repeated on the serialized object, so callers that pass a JsonObject
        // directly meet the same limit.
        if (p.toString().getBytes(StandardCharsets.UTF_8).length > 56 * 1024) {
            throw new IllegalArgumentException("Portal exceeds 56 KiB");
        }
        // The returned value is discarded; the call only has GachaPresentation.integer check the
        // version field against the range 1..1.
        GachaPresentation.integer(p, "version", 1, 1, 1);
        String kind = GachaPresentation.text(p, "kind", "main", 16);
        // The alias "rifts" is renamed to "dungeons" before the pattern check and before every
        // later kind-dependent default.
        if (kind.equals("rifts")) kind = "dungeons";
        // A kind is a lowercase letter followed by up to 15 lowercase letters, digits,
        // underscores, dots or dashes.
        if (!kind.matches("[a-z][a-z0-9_.-]{0,15}")) throw new IllegalArgumentException("Invalid portal kind");
        String status = GachaPresentation.text(p, "status", "ready", 16);
        // Only these four statuses exist; ready() later treats "ready" and "error" as interactive.
        if (!Set.of("ready", "loading", "error", "success").contains(status)) {
            throw new IllegalArgumentException("Unknown portal status");
        }
        String rev = GachaPresentation.text(p, "revision", "", 128);
        // A blank revision rejects the portal, so every model carries a revision string that
        // diagnose also reports.
        if (rev.isBlank()) throw new IllegalArgumentException("Server revision required");
        // Server-side search and paging cursors are refused for the non-catalog kinds listed here.
        if (GachaPresentation.bool(p, "serverSearch", false)
                && Set.of("main", "hub", "convergence", "rewards", "reward", "limit", "rtp", "pass", "pass_event").contains(kind))
            throw new IllegalArgumentException("Server search only supports catalogs");
        // deepCopy keeps the default accent below from being written into the caller's JSON
        // object.
        JsonObject themeJson = p.has("theme") ? p.getAsJsonObject("theme").deepCopy() : new JsonObject();
        // Each group of kinds gets its own default accent colour when the theme block does not set
        // one.
        if (!themeJson.has("accent")) themeJson.addProperty("accent", switch (kind) {
            case "limit", "prestige", "artifacts", "masters" -> "#EBC568";
            case "pass", "pass_event", "rewards", "convergence" -> "#B6A4E3";
            case "duel_shop", "last_stand" -> "#EB9B7D";
            case "rtp", "backpacks", "farms" -> "#92CBA8";
            default -> "#94CFE2";
        });
        GachaTheme theme = GachaTheme.parse(themeJson);

        // Categories are read first because entries and the initial selection validate against
        // catIds.
        List<Category> categories = new ArrayList<>();
        Set<String> catIds = new HashSet<>();
        // At most 64 categories; id() enforces the id pattern and uniqueness within this set.
        for (JsonElement raw : array(p, "categories", 64)) {
            JsonObject c = raw.getAsJsonObject(); String id = id(c, catIds);
            categories.add(new Category(
                    id, GachaPresentation.text(c, "title", id, 80),
                    GachaPresentation.resource(c, "icon", ""),
                    RemoteIconPolicy.validate(GachaPresentation.text(c, "iconUrl", "", 2048)),
                    kind.equals("convergence") ? GachaPresentation.text(c, "parent", "", 80) : ""));
        }
        if (kind.equals("convergence")) ConvergenceHierarchy.validate(categories);

        List<Entry> entries = new ArrayList<>();
        Set<String> entryIds = new HashSet<>();
        // At most 128 entries, each with a unique id; an entry's category may be empty, but
        // otherwise it must name a category parsed above.
        for (JsonElement raw : array(p, "entries", 128)) {
            JsonObject e = raw.getAsJsonObject(); String id = id(e, entryIds);
            String category = GachaPresentation.text(e, "category", "", 64);
            if (!category.isEmpty() && !catIds.contains(category)) throw new IllegalArgumentException("Unknown category " + category);
            String item = GachaPresentation.text(e, "item", "", 11000);
            // The text limit of 11000 characters covers the Base64 form, whose decoder throws on
            // invalid input; the decoded bytes must then fit in 8192, which takes 10924 Base64
            // characters.
            if (!item.isEmpty() && Base64.getDecoder().decode(item).length > 8192) {
                throw new IllegalArgumentException("Item exceeds 8 KiB");
            }
            List<String> facts = new ArrayList<>();
            // Each fact is wrapped in a temporary object so GachaPresentation.text can read it
            // with the same limit of 180 as any named field.
            for (JsonElement f : array(e, "facts", 48)) { JsonObject temp = new JsonObject(); temp.add("value", f); facts.add(GachaPresentation.text(temp, "value", "", 180)); }
            int tier = GachaPresentation.integer(e, "tier", 0, 0, 6);
            // The entry value wins, then the portal-wide value, then a tier default: tier 5 or 6
            // gives 2, tier 3 or 4 gives 1, lower tiers give 0, so tier 4 yields level 1.
            int animationLevel = GachaPresentation.integer(e, "animationLevel", GachaPresentation.integer(p, "animationLevel", tier >= 5 ? 2 : tier >= 3 ? 1 : 0, 0, 2), 0, 2);
            entries.add(new Entry(id, category, GachaPresentation.text(e, "title", id, 100),
                    GachaPresentation.text(e, "subtitle", "", 140), GachaPresentation.text(e, "description", "", 1200),
                    GachaPresentation.resource(e, "artwork", ""), GachaPresentation.resource(e, "icon", ""), item, tier,
                    animationLevel, GachaPresentation.text(e, "badge", "", 40), GachaPresentation.text(e, "seller", "", 80),
                    decimal(textNumber(e, "sortValue", "0")), List.copyOf(facts), requirements(e),
                    actions(e, kind.equals("pass") || kind.equals("pass_event")),
                    RemoteIconPolicy.validate(GachaPresentation.text(e, "iconUrl", "", 2048)),
                    GachaPresentation.bool(e, "showIcon", GachaPresentation.bool(p, "showIcon", true)),
                    GachaPresentation.integer(e, "iconSize", GachaPresentation.integer(p, "iconSize", 44, 32, 64), 32, 64),
                    PassProgress.Reward.parse(e),
                    GachaPresentation.number(e, "cooldownSeconds", 0, 0, 604800),
                    RiftInfo.parse(e.has("rift") && e.get("rift").isJsonObject() ? e.getAsJsonObject("rift") : null),
                    riftRewards(e)));
        }

        // Top-level requirements and actions are read after entries; the navigation and artifact
        // checks below need the action ids.
        List<Requirement> req = requirements(p);
        List<Action> actions = actions(p, kind.equals("pass") || kind.equals("pass_event"));
        Navigation navigation = Navigation.parse(
                p.has("navigation") && p.get("navigation").isJsonObject() ? p.getAsJsonObject("navigation") : null);
        // A shown back button must point to an existing top-level action id.
        if (navigation.showBack() && actions.stream().noneMatch(a -> a.id().equals(navigation.backAction())))
            throw new IllegalArgumentException("Unknown portal back action");
        ArtifactPresentation artifact = ArtifactPresentation.parse(p);
        // An artifact block that reports itself present is only allowed in artifacts portals.
        if (artifact.present() && !kind.equals("artifacts"))
            throw new IllegalArgumentException("Artifact block requires artifacts portal");
        // Every slot and the selected artifact that name an entry must name one parsed above; an
        // empty entry id is allowed.
        for (ArtifactPresentation.Slot slot : artifact.slots())
            if (!slot.entryId().isEmpty() && !entryIds.contains(slot.entryId()))
                throw new IllegalArgumentException("Unknown artifact slot entry");
        if (artifact.selected() != null && !artifact.selected().entryId().isEmpty()
                && !entryIds.contains(artifact.selected().entryId()))
            throw new IllegalArgumentException("Unknown selected artifact entry");
        Set<String> artifactBindings = new HashSet<>();
        // Each entry and action pair may be linked once; the key joins both ids with a colon.
        for (ArtifactPresentation.ActionLink link : artifact.actions()) {
            if (!artifactBindings.add(link.entryId() + ":" + link.actionId()))
                throw new IllegalArgumentException("Artifact links require unambiguous entry/action pairs");
            Entry entry = entries.stream().filter(e -> e.id().equals(link.entryId())).findFirst().orElse(null);
            if (!link.entryId().isEmpty() && entry == null)
                throw new IllegalArgumentException("Unknown artifact action entry");
            // A link with an empty entry id refers to a top-level action, otherwise to an action
            // of that entry.
            List<Action> available = entry == null ? actions : entry.actions();
            if (available.stream().noneMatch(a -> a.id().equals(link.actionId())))
                throw new IllegalArgumentException("Unknown artifact action");
        }
        // Reward notices may not offer actions at any level.
        if (kind.equals("reward") && (!actions.isEmpty() || entries.stream().anyMatch(e -> !e.actions().isEmpty())))
            throw new IllegalArgumentException("Reward notices cannot execute actions");
        String event = GachaPresentation.text(p, "eventId", "", 128);
        // Reward notices and any success status must carry a non-blank eventId.
        if ((kind.equals("reward") || status.equals("success")) && event.isBlank())
            throw new IllegalArgumentException("Committed eventId required");
        // A reward notice needs between one and ten entries.
        if (kind.equals("reward") && (entries.isEmpty() || entries.size() > 10))
            throw new IllegalArgumentException("Reward notice requires 1..10 entries");
        String initialCategory = GachaPresentation.text(p, "initialCategory", "", 64);
        String initialEntry = GachaPresentation.text(p, "initialEntry", "", 64);
        if (!initialCategory.isEmpty() && !catIds.contains(initialCategory))
            throw new IllegalArgumentException("Unknown initial category");
        if (!initialEntry.isEmpty()) {
            Entry initial = entries.stream()
                    .filter(e -> e.id().equals(initialEntry)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown initial entry"));
            // An initial entry only works together with an initial category that equals the
            // entry's own category.
            if (initialCategory.isEmpty() || !initial.category().equals(initialCategory))
                throw new IllegalArgumentException("Initial entry/category mismatch");
        }
        JsonObject filters = p.has("filters") ? p.getAsJsonObject("filters") : new JsonObject();
        JsonObject reward = p.has("rewardStyle") ? p.getAsJsonObject("rewardStyle") : new JsonObject();
        // The anchor accepts only "left" or "right"; other sizes and timings come from the
        // rewardStyle block or these defaults.
        String anchor = GachaPresentation.text(reward, "anchor", "right", 8);
        if (!Set.of("left", "right").contains(anchor)) throw new IllegalArgumentException("Reward anchor must be left or right");
        RewardStyle style = new RewardStyle(anchor, GachaPresentation.integer(reward, "visible", 3, 1, 4),
                GachaPresentation.number(reward, "staggerSeconds", 0.38, 0.15, 1), GachaPresentation.number(reward, "scale", 1, 0.65, 1.1),
                GachaPresentation.integer(reward, "top", 116, 72, 180), GachaPresentation.number(reward, "effects", 1, 0, 1.5),
                GachaPresentation.resource(reward, "halo", ART + "reward_ki_halo.png"), GachaPresentation.bool(reward, "showProgress", true),
                GachaPresentation.resource(reward, "revealSound", "minecraft:block.amethyst_block.chime"),
                GachaPresentation.bool(reward, "compact", true), GachaPresentation.bool(reward, "stacking", false),
                GachaPresentation.bool(reward, "showHeader", false));
        RiftStyle riftStyle = RiftStyle.parse(
                p.has("rift") && p.get("rift").isJsonObject() ? p.getAsJsonObject("rift") : null);
        PortalPresentation presentation = PortalPresentation.parse(p, kind);
        // The default title is "RIFTS" for dungeons and otherwise the kind in upper case;
        // Locale.ROOT keeps the result independent of the JVM's locale.
        return new PortalModel(kind, rev, GachaPresentation.text(p, "title", kind.equals("dungeons") ? "RIFTS" : kind.toUpperCase(Locale.ROOT), 100),
                GachaPresentation.text(p, "subtitle", "", 180), status,
                GachaPresentation.text(p, "message", "", 240), theme,
                GachaPresentation.resource(p, "artwork", ART + switch (kind) {
                    case "main" -> "main_sanctuary.png"; case "limit" -> "limit_ready.png";
                    case "rtp" -> "rtp_observatory.png"; case "artifacts" -> "artifact_sanctuary_v1.png"; case "pass" -> "pass_champions_v3.png"; case "pass_event" -> "pass_event.png";
                    default -> "world_hub.png"; }),
                GachaPresentation.resource(p, "successArtwork", ART + "limit_success.png"), categories, entries,
                req, actions,
                event, GachaPresentation.integer(p, "animationLevel", 1, 0, 2),
                GachaPresentation.number(p, "durationSeconds", 5.0, 2.0, kind.equals("dragon") ? 604800.0 : 20.0),
                GachaPresentation.resource(p, "sound", "dragonminez:confirm_menu"),
                GachaPresentation.number(p, "volume", 0.4, 0.0, 1.0), GachaPresentation.bool(p, "reducedMotion", false),
                GachaPresentation.bool(p, "muted", false), new MarketFilters(GachaPresentation.bool(filters, "seller", true), GachaPresentation.bool(filters, "tier", true), GachaPresentation.bool(filters, "price", true)),
                GachaPresentation.bool(p, "serverSearch", false), GachaPresentation.text(p, "nextCursor", "", 256),
                GachaPresentation.text(p, "previousCursor", "", 256), style, PresentationMedia.parse(p),
                PassProgress.parse(p), GachaPresentation.number(p, "cooldownSeconds", 0, 0, 604800),
                PassStyle.parse(p, kind), RtpStyle.parse(p), PresentationMotion.parse(p), PortalActionResult.parse(p), artifact,
                initialCategory, initialEntry, riftStyle, navigation, presentation, MarketPresentation.parse(p, kind),
                StorePresentation.parse(p, kind), BagPresentation.parse(p, kind), InboxPresentation.parse(p, kind));
    }

    /**
     * Reads up to 24 requirements with unique ids from an object; used for both the portal and
     * each entry.
     */
    private static List<Requirement> requirements(JsonObject p) {
        List<Requirement> result = new ArrayList<>(); Set<String> ids = new HashSet<>();
        for (JsonElement raw : array(p, "requirements", 24)) {
            JsonObject r = raw.getAsJsonObject(); String id = id(r, ids);
            // Amounts may be JSON numbers or strings, but must be plain non-negative decimals; a
            // target of 0 is rejected below.
            BigDecimal current = decimal(textNumber(r, "current", "0"));
            BigDecimal target = decimal(textNumber(r, "target", "1"));
            if (current.signum() < 0 || target.signum() <= 0) throw new IllegalArgumentException("Invalid requirement range");
            result.add(new Requirement(id, GachaPresentation.text(r, "label", id, 70), current, target,
                    GachaPresentation.text(r, "display", current.toPlainString() + " / " + target.toPlainString(), 120),
                    GachaPresentation.resource(r, "icon", ""), GachaPresentation.color(r, "color", "#50E3EF")));
        }
        return List.copyOf(result);
    }

    /**
     * Reads up to eight actions with unique ids; directClaim is true for pass portals.
     */
    private static List<Action> actions(JsonObject p, boolean directClaim) {
        List<Action> result = new ArrayList<>(); Set<String> ids = new HashSet<>();
        for (JsonElement raw : array(p, "actions", 8)) {
            JsonObject a = raw.getAsJsonObject(); String id = id(a, ids);
            List<Field> fields = new ArrayList<>(); Set<String> fieldIds = new HashSet<>();
            // Up to three fields per action; field ids only need to be unique within their action.
            for (JsonElement f : array(a, "fields", 3)) {
                JsonObject j = f.getAsJsonObject(); String fid = id(j, fieldIds);
                // min defaults to 0 and max to 1000000000000; a max below min is rejected.
                BigDecimal min = decimal(textNumber(j, "min", "0")); BigDecimal max = decimal(textNumber(j, "max", "1000000000000"));
                if (min.signum() < 0 || max.compareTo(min) < 0) throw new IllegalArgumentException("Invalid field range");
                // The initial value defaults to min and must pass the field's own accepts check,
                // so an integer field with min "0.5" fails at parse time.
                String initial = textNumber(j, "value", min.toPlainString()); Field field = new Field(fid,
                        GachaPresentation.text(j, "label", fid, 60), initial, min, max, GachaPresentation.bool(j, "integer", false));
                if (!field.accepts(initial)) throw new IllegalArgumentException("Invalid field default");
                fields.add(field);
            }
            result.add(new Action(id, GachaPresentation.text(a, "label", id, 80),
                    GachaPresentation.text(a, "confirmation", "Confirme esta ação no servidor.", 240),
                    GachaPresentation.bool(a, "enabled", true), GachaPresentation.text(a, "disabledReason", "", 160), List.copyOf(fields),
                    GachaPresentation.bool(a, "requiresConfirmation", !directClaim || !id.equals("claim"))));
        }
        return List.copyOf(result);
    }


    /**
     * Reads up to 32 rift rewards from an entry's "rewards" array, each with a unique id.
     */
    private static List<RiftReward> riftRewards(JsonObject p) {
        List<RiftReward> result = new ArrayList<>(); Set<String> ids = new HashSet<>();
        for (JsonElement raw : array(p, "rewards", 32)) {
            JsonObject r = raw.getAsJsonObject(); String id = id(r, ids);
            String item = GachaPresentation.text(r, "item", "", 11000);
            // Same Base64 size rule as entry items: at most 8192 decoded bytes.
            if (!item.isEmpty() && Base64.getDecoder().decode(item).length > 8192)
                throw new IllegalArgumentException("Reward item exceeds 8 KiB");
            // chance is a percentage in 0..100 and defaults to 100, which also makes guaranteed
            // default to true.
            double chance = GachaPresentation.number(r, "chance", 100, 0, 100);
            // title falls back to label and then to the id; description falls back to note.
            String title = GachaPresentation.text(r, "title", GachaPresentation.text(r, "label", id, 120), 120);
            String note = GachaPresentation.text(r, "description", GachaPresentation.text(r, "note", "", 180), 180);
            // amount is read raw from any JSON primitive, without the text helper, so only its
            // length of 40 is checked.
            String amount = r.has("amount") && r.get("amount").isJsonPrimitive() ? r.get("amount").getAsString() : "";
            if (amount.length() > 40) throw new IllegalArgumentException("Reward amount too long");
            List<String> tags = new ArrayList<>();
            // Up to six tags of at most 40 characters; blank tags are dropped instead of rejected.
            for (JsonElement tag : array(r, "tags", 6)) {
                String value = tag.getAsString();
                if (value.length() > 40) throw new IllegalArgumentException("Reward tag too long");
                if (!value.isBlank()) tags.add(value);
            }
            String group = GachaPresentation.text(r, "group", "", 24);
            // A non-empty group must be 1..24 lowercase letters, digits or underscores, the keys
            // section() falls back to are of that form.
            if (!group.isEmpty() && !group.matches("[a-z0-9_]{1,24}"))
                throw new IllegalArgumentException("Reward group must be a lowercase id");
            boolean guaranteed = GachaPresentation.bool(r, "guaranteed", chance >= 100);
            result.add(new RiftReward(
                    id, title, note,
                    GachaPresentation.resource(r, "icon", ""),
                    RemoteIconPolicy.validate(GachaPresentation.text(r, "iconUrl", "", 2048)),
                    item, GachaPresentation.integer(r, "tier", 0, 0, 6),
                    GachaPresentation.longInteger(r, "quantity", 1, 1, Long.MAX_VALUE),
                    chance, guaranteed,
                    GachaPresentation.text(r, "kind", GachaPresentation.text(r, "type", "item", 24), 24),
                    GachaPresentation.integer(r, "stage", 0, 0, 999),
                    amount, tags, group,
                    GachaPresentation.text(r, "groupLabel", "", 80)));
        }
        return List.copyOf(result);
    }

    /**
     * Returns the first entry with this id, or null when none matches.
     */
    public Entry entry(String id) { return entries.stream().filter(e -> e.id().equals(id)).findFirst().orElse(null); }
    /**
     * Loading and success states are not interactive; an error state still allows actions so the
     * user can retry.
     */
    public boolean ready() { return status.equals("ready") || status.equals("error"); }
    public boolean isPass() { return kind.equals("pass") || kind.equals("pass_event"); }

    /** Dungeon and last-stand portals that carry a rift style or rift data on any entry. */
    public boolean isRift() {
        // riftStyle is compared by reference with the EMPTY instance RiftStyle.parse returns for a
        // missing block, while entries are compared by value.
        return (kind.equals("dungeons") || kind.equals("last_stand"))
                && (riftStyle != RiftStyle.EMPTY || entries.stream().anyMatch(entry -> !entry.rift().equals(RiftInfo.EMPTY)));
    }

    /**
     * These four kinds share the challenge treatment, which hasFilters uses to always show
     * filters.
     */
    public boolean isChallenge() { return Set.of("duel_shop", "rift_shop", "last_stand", "farms").contains(kind); }

    public boolean isTrial() { return kind.equals("last_stand") || kind.equals("farms"); }

    public boolean hasFilters() {
        // last_stand is also a challenge kind, so it is handled first and only shows filters when
        // a flag is set.
        if (kind.equals("last_stand")) return filters.seller() || filters.tier() || filters.price();
        if (kind.equals("market") || isChallenge() || kind.equals("artifacts"))
            return true;
        // Listed non-catalog kinds never show filters; any other kind shows them when at least one
        // flag is on.
        return !Set.of("main", "convergence", "dungeons", "rewards", "reward", "limit", "rtp", "pass", "pass_event").contains(kind)
                && (filters.seller() || filters.tier() || filters.price());
    }

    public boolean isStorage() { return kind.equals("backpacks") || kind.equals("storage"); }

    public boolean isShop() { return kind.equals("shop") || kind.equals("rift_shop") || kind.equals("duel_shop") || kind.equals("lumens_shop"); }

    public int pageSize() {
        // Dragon portals always show six per page; other kinds take the page size from the
        // presentation block.
        return kind.equals("dragon") ? 6 : presentation.catalogPageSize();
    }

    /** Summarises parse validity as JSON; error messages are cut to 240 characters. */
    public static String diagnose(String json) {
        // Parses the text in full, so the summary reflects every validation rule of parse.
        JsonObject result = new JsonObject();
        try {
            PortalModel model = parse(json);
            result.addProperty("valid", true);
            result.addProperty("kind", model.kind());
            result.addProperty("revision", model.revision());
            result.addProperty("categories", model.categories().size());
            result.addProperty("entries", model.entries().size());
            result.addProperty("requirements", model.requirements().size());
            result.addProperty("actions", model.actions().size());
        } catch (RuntimeException error) {
            result.addProperty("valid", false);
            // Some exceptions have no message, so the class name is used instead.
            String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            result.addProperty("error", message.length() > 240 ? message.substring(0, 240) : message);
        }
        return result.toString();
    }

    /**
     * A pass reward is claimable when it is available, its level is at or below the pass level,
     * and premium rewards need an owned pass.
     */
    public boolean claimable(Entry e) {
        return e != null && e.passReward().state().equals("available")
                && e.passReward().level() <= pass.level()
                && (!e.passReward().premium() || pass.owned())
                && (!pass.sequential() || entries.stream().filter(x -> x.category().equals(e.category())
                && x.passReward().level() < e.passReward().level()).allMatch(x -> x.passReward().state().equals("claimed")));
    }

    /**
     * Combines every gate; a null action is let through by the early checks but fails at a !=
     * null, so it is never permitted.
     */
    public boolean permitted(Entry e, Action a) {
        return artifactPermitted(e, a)
                && (!kind.equals("rtp") || a == null || !a.id().equals("travel")
                || cooldownSeconds <= 0 && (e == null || e.cooldownSeconds() <= 0))
                && (!isPass() || a == null || !a.id().equals("claim") || claimable(e))
                && ready() && a != null && a.enabled() && a.reason().isEmpty()
                && requirements.stream().allMatch(Requirement::met)
                && (e == null || e.requirements().stream().allMatch(Requirement::met));
    }

    private boolean artifactPermitted(Entry e, Action a) {
        // Without an artifact block or an action there is nothing to check here; permitted still
        // rejects the null action later.
        if (!artifact.present() || a == null) return true;
        // Links match on the entry id, or an empty string for top-level actions, and on the action
        // id.
        List<ArtifactPresentation.ActionLink> links = artifact.actions().stream()
                .filter(l -> l.entryId().equals(e == null ? "" : e.id()) && l.actionId().equals(a.id())).toList();
        // In read-only mode at least one link must exist and each must be a "select" operation.
        if (artifact.readOnly()) return !links.isEmpty() && links.stream().allMatch(l -> l.operation().equals("select"));
        // With no matching links allMatch is true, so unlinked actions are not restricted by the
        // artifact rules.
        return links.stream().allMatch(link -> {
            // Every cost of the workshop operation named by the link's id has to be met.
            if (!artifact.workshop().operation(link.id()).costs().stream().allMatch(ArtifactWorkshop.Cost::met))
                return false;
            // A link naming a slot needs a slot with that id that is not locked.
            if (!link.slotId().isEmpty() && artifact.slots().stream()
                    .noneMatch(s -> s.id().equals(link.slotId()) && !s.locked())) return false;
            ArtifactPresentation.Selected selected = artifact.selected();
            // Upgrades need a selected artifact whose evolution level is below its maximum.
            if (link.operation().equals("upgrade") && (selected == null
                    || selected.evolution().level() >= selected.evolution().maxLevel())) return false;
            // Reveals need at least link.quantity available subattributes, limited to one id when
            // the link names it; quantity 2 with one available returns false.
            if (link.operation().equals("reveal") && (selected == null || selected.subattributes().stream()
                    .filter(s -> s.state().equals("available")
                            && (link.subattributeId().isEmpty() || s.id().equals(link.subattributeId())))
                    .count() < link.quantity())) return false;
            return true;
        });
    }

    /**
     * A missing key yields an empty array; a non-array value or more than max elements rejects the
     * portal.
     */
    private static JsonArray array(JsonObject o, String key, int max) {
        if (!o.has(key)) return new JsonArray();
        if (!o.get(key).isJsonArray()) throw new IllegalArgumentException("Array required: " + key);
        JsonArray a = o.getAsJsonArray(key); if (a.size() > max) throw new IllegalArgumentException("Too many " + key); return a;
    }
    /**
     * Reads the id, checks 1..64 characters from letters, digits, underscore, dot and dash, and
     * adds it to ids, so a repeat in the same set throws.
     */
    private static String id(JsonObject p, Set<String> ids) {
        String id = GachaPresentation.text(p, "id", "", 64);
        if (!id.matches("[a-zA-Z0-9_.-]{1,64}") || !ids.add(id)) throw new IllegalArgumentException("Unique stable ID required");
        return id;
    }
    /**
     * getAsString accepts both JSON numbers and strings, so "5" and 5 read the same; decimal then
     * validates the text.
     */
    public static String textNumber(JsonObject p, String key, String fallback) { return p.has(key) ? p.get(key).getAsString() : fallback; }
    public static BigDecimal decimal(String value) {
        // Accepts only digits with an optional fractional part of at least one digit, at most 48
        // characters: "12.5" passes, while ".5", "1.", "-1" and "1e3" fail.
        if (value.length() > 48 || !value.matches("[0-9]+(?:\\.[0-9]+)?")) throw new IllegalArgumentException("Plain nonnegative decimal required");
        return new BigDecimal(value);
    }
}
