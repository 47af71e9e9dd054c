/*
 * Paints one frame of the clan hub onto a canvas and returns the clickable rectangles recorded
 * while painting. draw clamps the shared state against the model, builds a throwaway scene, paints
 * it and hands back an unmodifiable copy of the hit list. paint draws the window chrome, the
 * refresh and close buttons and the optional power chip, then dispatches on the selected tab index
 * to one section painter, then draws the footer status, paging arrows and the tab row. Every
 * button call both paints a control and records its Hit, so hit order follows paint order, and the
 * footer reads the hits recorded so far to explain a hovered or focused disabled control. The
 * siege section writes the chosen siege id back into the shared state.
 */
package com.melvora.core.client.ui;

import com.melvora.core.client.SiegePresentation;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Paints the Clan Hub. Every returned {@link Hit} is built from the same widget geometry used for
 * painting, so draw order and input stay in step.
 */
public final class ClanHubScene {

    /**
     * Turns a translation key plus format arguments into display text; every label in the scene
     * goes through this lookup.
     */
    @FunctionalInterface public interface Text { String get(String key, Object... values); }

    /**
     * One hoverable or clickable rectangle in screen pixels; for a disabled control the label
     * already carries the reason appended by button.
     */
    public record Hit(String key, String label, int x, int y, int w, int h, boolean enabled) {
        public boolean contains(double px, double py) {
            // Half-open bounds: a hit at x 28 with width 106 contains px 28 up to 133.999 but not
            // 134, so rectangles that share an edge never both match.
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    /**
     * Index order matters: the state's tab index picks the section painter, the description key
     * and the tab label. Index 0 is also the default branch of the dispatch.
     */
    private static final String[] TABS = {
            "summary", "clan", "core", "siege", "territory", "souls", "mining", "rank"
    };
    /**
     * Right edge of the power chip; the refresh button starts at 804, leaving a 12 px gap.
     */
    private static final int POWER_RIGHT = 792;
    /**
     * Key of the power chip's hit; disabledReason maps it to the power hint instead of a
     * permission message.
     */
    private static final String POWER_KEY = "info:power";
    private static final int POWER_GOLD = 0xFFEBC568;
    private final GachaScene.Canvas c;
    private final ClanHubModel m;
    private final ClanHubState s;
    private final Text text;
    private final String hover;
    private final String focus;
    private final boolean pending;
    /**
     * Not final because paint sets it, not the constructor; glyph and the section painters read
     * it, so paint must assign it before drawing anything animated.
     */
    private boolean reduced;
    /**
     * Read once from the state here, so every panel, meter and button in one frame uses the same
     * accent.
     */
    private final int accent;
    /**
     * Filled in paint order by button, powerChip and rankBadge; draw returns a copy once painting
     * ends.
     */
    private final List<Hit> hits = new ArrayList<>();

    private ClanHubScene(GachaScene.Canvas canvas, ClanHubModel model, ClanHubState state, Text labels,
                         String hoveredKey, String focusedKey, boolean requestPending) {
        c = canvas;
        m = model;
        s = state;
        text = labels;
        hover = hoveredKey;
        focus = focusedKey;
        pending = requestPending;
        accent = state.accent();
    }

    public static List<Hit> draw(GachaScene.Canvas canvas, ClanHubModel model, ClanHubState state, Text labels,
                                 String hoveredKey, String focusedKey, boolean requestPending,
                                 boolean reducedMotion, String result) {
        // Runs before the scene is built, so any change it makes to the state is what every
        // painter and the paging logic read.
        state.clamp(model);
        // A fresh scene per frame means hits never carry over from an earlier frame.
        ClanHubScene scene = new ClanHubScene(canvas, model, state, labels, hoveredKey, focusedKey, requestPending);
        scene.paint(reducedMotion, result);
        // List.copyOf yields an unmodifiable list, so callers cannot add to or remove from the
        // returned hits.
        return List.copyOf(scene.hits);
    }

    /**
     * Prefixes hub keys; for example t("refresh") looks up "screen.championscore.hub.refresh".
     */
    private String t(String key, Object... values) {
        return text.get("screen.championscore.hub." + key, values);
    }

    /**
     * Looks up a tab label by position; tab(1) reads "screen.championscore.tab.clan".
     */
    private String tab(int index) {
        return text.get("screen.championscore.tab." + TABS[index]);
    }

    private void paint(boolean reducedMotion, String result) {
        reduced = reducedMotion;
        // The window gets an empty title; the title and section text are drawn by chrome below.
        ChampionsPortalStyle.window(c, "");

        // The power chip sits on the title band left of the refresh button; the section text is
        // clipped so it ends before the chip.
        int power = m.hasPower() ? powerChipWidth() : 0;
        // The key uses the numeric tab index, so tab 3 reads
        // "screen.championscore.hub.description.3".
        String section = t("description." + s.tab);
        int sectionWidth = 756;
        if (power > 0) {
            // Example: a 140 px chip gives 792 - 140 - 16 - 28 = 608, below 756, so the section
            // text is clipped to 608; a 700 px chip would give 48, raised to the 160 floor.
            sectionWidth = Math.max(160, Math.min(sectionWidth, POWER_RIGHT - power - 16 - 28));
        }
        ChampionsPortalStyle.chrome(c, t("title"), section, accent, s.age, reducedMotion, 84, sectionWidth);
        // Refresh is disabled while a request is pending, so its hover text comes from
        // disabledReason.
        button("refresh", t("refresh"), 804, 22, 98, 26, !pending, false);
        button("close", "×", 914, 22, 28, 26, true, false);
        // Drawn after both header buttons, so its hit follows theirs in the list.
        if (power > 0) powerChip(POWER_RIGHT - power, 22, power, 26);
        // Indices 1 to 7 pick a section; 0 and any other value fall to the overview.
        switch (s.tab) {
            case 1 -> clan();
            case 2 -> core();
            case 3 -> siege();
            case 4 -> territory();
            case 5 -> souls();
            case 6 -> mining();
            case 7 -> rank();
            default -> overview();
        }

        // Footer status bar.
        ChampionsPortalStyle.plate(c, 28, 451, 904, 34, 4, 0xB30D1723);
        GachaScene.rect(c, 36, 451, 888, 1, UiTheme.withAlpha(accent, 0.16f));
        // Precedence: pending wins; a null, blank or "SUCCESS" result shows the access line for
        // physical or remote use; any other result is lowercased into a result key, so "FAILED"
        // reads "screen.championscore.result.failed".
        String status = pending ? t("pending") : result == null || result.isBlank()
                || "SUCCESS".equals(result) ? (m.physical() ? text.get("screen.championscore.access.physical") : t("remote_summary"))
                : text.get("screen.championscore.result." + result.toLowerCase(Locale.ROOT));
        // Hover wins over focus; when nothing is hovered the focused key is inspected. hover must
        // not be null here.
        String inspected = hover.isBlank() ? focus : hover;
        // Only hits recorded by the header and the current section are searched. The power chip is
        // always disabled, so hovering it puts the power hint in the footer.
        if (hits.stream().anyMatch(hit -> hit.key().equals(inspected) && !hit.enabled())) {
            status = disabledReason(inspected);
        }
        // Remote access is shown in gold, physical access in grey.
        c.text(status, 30, 465, 10, m.physical() ? 0xFF8C9DAC : 0xFFEBC568, false, 560);
        // Paging only appears off the overview and when the model reports more than one page for
        // the current tab.
        if (s.tab != 0 && s.pages(m) > 1) {
            button("previous", "‹", 616, 458, 28, 24, s.page > 0, false);
            c.text((s.page + 1) + " / " + s.pages(m), 681, 465, 10, 0xFFE4EDF3, true, 64);
            button("next", "›", 720, 458, 28, 24, s.page + 1 < s.pages(m), false);
        }

        for (int i = 0; i < TABS.length; i++) {
            // Tabs sit 113 px apart with 106 px width, so tab 7 spans 819 to 925.
            button("tab:" + i, tab(i), 28 + i * 113, 494, 106, 30, true, s.tab == i);
        }
        // Fade-in over a fresh tab: opacity falls linearly from .22 at tabAge 0 to 0 at .15; at
        // tabAge .075 it is .11. Skipped entirely with reduced motion.
        if (!reducedMotion && s.tabAge < .15) {
            double opacity = .22 * (1 - s.tabAge / .15);
            GachaScene.rect(c, 28, 100, 904, 344, UiTheme.withAlpha(0xFF0A111C, (float) opacity));
        }
    }

    private void overview() {
        panel(28, 104, 280, 336);
        String tag = ClanHubModel.string(m.clan(), "tag");
        // A clan without a tag shows "K" in the seal.
        if (tag.isBlank()) tag = "K";
        // A ranked clan gets the tier badge over a hexagon and its tag moves below; otherwise the
        // tag sits inside a plain seal.
        if (ranked()) {
            // Ranked clans show their tier emblem drawn over the seal.
            glyph(168, 170, 46, 0, accent);
            rankBadge(168, 170, 52);
            c.text(tag, 168, 215 + 8, 13, 0xFFE4EDF3, true, 200);
        } else {
            seal(168, 182, 46, tag);
        }
        c.text(m.hasClan() ? ClanHubModel.string(m.clan(), "name") : t("no_clan"), 168, 239 + 8, 21,
                0xFFE4EDF3, true, 244);
        wrap(m.hasClan() ? ClanHubModel.string(m.clan(), "description") : t("welcome"), 48, 284, 11, 240,
                m.hasClan() ? 3 : 4, 0xFF8C9DAC);
        // With a clan the wallet fills this space; without one the finder button takes it.
        if (m.hasClan()) wallet(48, 340, 240);
        if (!m.hasClan()) button("finder", t("finder"), 48, 352, 240, 30, !pending, true);
        // One slot serves both cases: identity settings for a clan member, clan creation
        // otherwise.
        button(m.hasClan() ? "clan-settings" : "create", t(m.hasClan() ? "identity" : "create"),
                48, 390, 240, 30, !pending, false);

        // The overview always summarises the first core, whatever page the state holds.
        JsonObject core = m.core(0);
        // The member count ignores the search query: an empty query with online off counts all,
        // with online on counts those online.
        summaryCard("tab:1", tab(1), Integer.toString(m.members("", false).size()),
                t("online_count", m.members("", true).size()), 328, 104, 292, 158, 4);
        JsonObject storage = storage();
        // Value is a dash with no core; the description is the no-core text, the core state, or
        // the state plus storage used and capacity when clan storage is enabled.
        summaryCard("tab:2", tab(2), core.size() == 0 ? "—" : t("level", ClanHubModel.number(core, "level")),
                core.size() == 0 ? t("no_core") : storage == null ? state(core)
                : state(core) + " · " + text.get("screen.championscore.core.storage_usage",
                ClanHubModel.amount(ClanHubModel.number(storage, "used")),
                ClanHubModel.amount(ClanHubModel.number(storage, "capacity"))), 640, 104, 292, 158, 1);
        // Siege and soul counts need physical access; remote views show a dash and the
        // physical-required text.
        summaryCard("tab:3", tab(3), m.physical() ? Integer.toString(m.sieges(false).size()) : "—",
                t(m.physical() ? "sieges_active" : "physical_required"), 328, 282, 292, 158, 5);
        summaryCard("tab:5", tab(5), m.physical() ? Long.toString(ClanHubModel.number(m.souls(), "slots")) : "—",
                t(m.physical() ? "soul_slots" : "physical_required"), 640, 282, 292, 158, 3);
    }

    /** Width of the power chip: icon, label and value with their gaps. */
    private int powerChipWidth() {
        String title = t("power"), value = ClanHubModel.powerLabel(m.power());
        // Must match the layout in powerChip: 34 px for the icon, label width at scale 10, an 8 px
        // gap, value width at scale 13 and 12 px after. A 40 px label and 50 px value give 144.
        return 34 + (int) Math.ceil(c.textWidth(title, 10)) + 8
                + (int) Math.ceil(c.textWidth(value, 13)) + 12;
    }

    /** Power chip on the title band; it is never clickable and explains itself on hover. */
    private void powerChip(int x, int y, int w, int h) {
        String title = t("power"), value = ClanHubModel.powerLabel(m.power());
        // An animated amount in the state's hover map wins; without one it is 1 when hovered or
        // focused and 0 otherwise.
        float hoverAmount = s.hovers.getOrDefault(POWER_KEY, POWER_KEY.equals(hover)
                || POWER_KEY.equals(focus) ? 1.0 : 0.0).floatValue();
        ChampionsPortalStyle.plate(c, x, y, w, h, 4, UiTheme.mix(0xE0111D29, 0xEC1B2C3A, hoverAmount));
        GachaScene.rect(c, x + 2, y + 5, 1, h - 10, UiTheme.withAlpha(accent, .45f + .5f * hoverAmount));
        GachaScene.rect(c, x + 6, y + h - 1, Math.min(w - 12, 26), 1,
                UiTheme.withAlpha(accent, .4f + .4f * hoverAmount));
        ClanCoreArtwork.power(c, x + 18, y + h / 2.0, 8.5, POWER_GOLD);
        int label = (int) Math.ceil(c.textWidth(title, 10));
        c.text(title, x + 34, y + 8, 10, 0xFF8C9DAC, false, label + 2);
        // The value starts at the same offset powerChipWidth assumed and is clipped 8 px short of
        // the right edge.
        c.text(value, x + 34 + label + 8, y + 6, 13, POWER_GOLD, false, w - (34 + label + 8) - 8);
        // Recorded as disabled on purpose of layout here, so disabledReason returns powerHint for
        // it and the footer explains the chip.
        hits.add(new Hit(POWER_KEY, title + " " + value, x, y, w, h, false));
    }

    /** Hover text: the remaining memory days, or the hint for when none remain. */
    private String powerHint() {
        long days = m.powerMemoryDays();
        // Zero or a negative count both fall to the "now" hint.
        return days > 0 ? t("power_hint", days) : t("power_hint_now");
    }

    private void summaryCard(String key, String title, String value, String description, int x, int y, int w, int h, int icon) {
        panel(x, y, w, h);
        // The icon number is passed as the glyph kind.
        glyph(x + w - 45, y + 44, 20, icon, accent);
        c.text(title, x + 18, y + 18, 12, accent, false, w - 84);
        c.text(value, x + 18, y + 49, 29, 0xFFE4EDF3, false, w - 42);
        wrap(description, x + 18, y + 93, 10, w - 36, 2, 0xFF8C9DAC);
        // Drops the four-character "tab:" prefix, so "tab:5" becomes "overview:5"; every key
        // passed here must start with a four-character prefix.
        button("overview:" + key.substring(4), t("open"), x + 16, y + h - 32, w - 32, 23, true, false);
    }

    private void wallet(int x, int y, int width) {
        c.texture("dragonminez:textures/item/champions/pvp_coin.png", x, y + 5, 26, 26, -1);
        c.text(t("pvp_coins"), x + 36, y, 10, 0xFF8C9DAC, false, width - 36);
        // The full balance, shrunk to fit the row before it wraps.
        String amount = m.pvpCoins();
        int room = width - 36;
        // Scale 15 is kept if the amount fits in 85% of the room; otherwise scale is room * 1.65
        // over its width at scale 1, capped at 12. Example: width 240 gives room 204; an amount
        // 13.3 px wide at scale 1 gives about 25, capped to 12.
        double amountScale = c.textWidth(amount, 15) <= room * .85 ? 15
                : Math.min(12, room * 1.65 / Math.max(1, c.textWidth(amount, 1)));
        List<String> lines = c.lines(amount, amountScale, (int) (room * .85));
        // At most two lines of the balance are drawn; further wrapped lines are dropped.
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            c.text(lines.get(i), x + 36, y + 15 + i * 13, amountScale, 0xFFE4EDF3, false, room);
        }
    }

    private void clan() {
        panel(28, 104, 230, 336);
        // Same "K" fallback as the overview when the tag is blank.
        seal(143, 171, 32, ClanHubModel.string(m.clan(), "tag").isBlank() ? "K" : ClanHubModel.string(m.clan(), "tag"));
        c.text(m.hasClan() ? ClanHubModel.string(m.clan(), "name") : t("no_clan"), 143, 225, 17,
                0xFFE4EDF3, true, 202);
        if (m.hasClan()) wallet(44, 259, 198);
        else wrap(t(m.physical() ? "members_help" : "remote_members"), 44, 259, 11, 198, 2, 0xFF8C9DAC);
        if (!m.hasClan()) {
            button("finder", t("finder"), 44, 300, 198, 30, !pending, true);
            button("create", t("create"), 44, 338, 198, 30, !pending, false);
            // The invitations label carries the count of entries in the data's "invites" list.
            button("invitations", t("invitations", ClanHubModel.list(m.data(), "invites").size()),
                    44, 376, 198, 30, !pending, false);
        } else {
            // Each clan action is gated by its own permission and by no pending request; settings
            // needs only the latter.
            button("invite", t("invite"), 44, 304, 198, 26, m.can("clan.invite") && !pending, false);
            button("finder", t("recruit"), 44, 336, 198, 26, m.can("clan.recruit") && !pending, false);
            button("roles", t("roles"), 44, 368, 198, 26, m.can("clan.roles") && !pending, false);
            button("clan-settings", t("settings"), 44, 400, 198, 26, !pending, false);
        }
        // Shows the query with a trailing "_" while typing, and the button stays active while
        // searching.
        button("search", s.query.isEmpty() ? t("search") : s.query + (s.searching ? "_" : ""),
                278, 104, 408, 26, true, s.searching);
        button("online", t(s.online ? "online_only" : "all_members"), 696, 104, 190, 26, true, s.online);
        // Clearing is only enabled when a query exists; disabledReason explains it otherwise.
        button("clear-search", "×", 896, 104, 36, 26, !s.query.isEmpty(), false);

        List<JsonObject> members = m.members(s.query, s.online);
        if (members.isEmpty()) {
            empty(278, 148, 654, 292, m.hasClan() ? t("no_results") : t("welcome"));
            return;
        }
        // Six cards per page in two columns of three rows; page 1, i 3 shows member 9 at x 610, y
        // 245.
        for (int i = 0; i < 6 && s.page * 6 + i < members.size(); i++) {
            JsonObject member = members.get(s.page * 6 + i);
            int x = 278 + (i % 2) * 332;
            int y = 146 + (i / 2) * 99;
            panel(x, y, 322, 94);
            boolean online = ClanHubModel.flag(member, "online");
            GachaScene.rect(c, x + 16, y + 17, 5, 5, online ? 0xFF91CFAD : 0xFF536777);
            // Plain members flagged as recruiters get a gold chip at the card's right edge.
            int nameRight = 270, recruiterWith = 0;
            // Only plain "MEMBER" role holders with the recruit flag get the chip.
            if (ClanHubModel.flag(member, "recruit") && "MEMBER".equals(ClanHubModel.string(member, "role"))) {
                String tag = t("recruiter");
                recruiterWith = (int) Math.ceil(c.textWidth(tag, 9)) + 12;
                // The chip's right edge sits 14 px inside the card's right edge.
                int chipX = x + 322 - 14 - recruiterWith;
                ChampionsPortalStyle.plate(c, chipX, y + 12, recruiterWith, 15, 3, UiTheme.withAlpha(0xFFEBC568, .16f));
                c.text(tag, chipX + 6, y + 15, 9, 0xFFEBC568, false, recruiterWith);
                nameRight -= recruiterWith + 8;
            }
            c.text(ClanHubModel.string(member, "name"), x + 30, y + 14, 13, 0xFFE4EDF3, false, nameRight);
            String role = ClanHubModel.string(member, "customRole");
            // A custom role name wins; otherwise the role code is lowercased into a role key.
            if (role.isBlank()) role = text.get("screen.championscore.role." + ClanHubModel.string(member, "role").toLowerCase(Locale.ROOT));
            c.text(role, x + 16, y + 39, 10, 0xFF8C9DAC, false, 290);
            // The member id in the key lets input route the click to that member.
            button("member:" + ClanHubModel.string(member, "id"), t("manage"), x + 12, y + 61, 298, 23, !pending, false);
        }
    }

    private void core() {
        // On this tab the page index selects which core is shown.
        JsonObject core = m.core(s.page);
        if (core.size() == 0) {
            empty(28, 104, 904, 336, t("no_core"));
            // Always disabled here, so its hover text falls through to travelReason and reports
            // the missing core.
            button("core-travel", t("travel"), 378, 385, 260, 30, false, false);
            return;
        }
        JsonObject storage = storage();
        panel(28, 104, 310, 336);
        ClanCoreArtwork.reactor(c, 183, 198, 68, accent, s.age, reduced);
        // Without enabled storage the text is spaced wider and there are two meters; with storage
        // the block is compressed to fit a storage button, hint and a third meter.
        if (storage == null) {
            c.text(t("base_core"), 183, 299, 22, 0xFFE4EDF3, true, 278);
            c.text(t("level", ClanHubModel.number(core, "level")) + " · " + state(core), 183, 333, 11, accent, true, 278);
            c.text(ClanHubModel.string(core, "dimension"), 183, 367, 10, 0xFF8C9DAC, true, 278);
            c.text(coords(core), 183, 367 + 21, 12, 0xFFE4EDF3, true, 278);
        } else {
            c.text(t("base_core"), 183, 269 + 21, 22, 0xFFE4EDF3, true, 278);
            c.text(t("level", ClanHubModel.number(core, "level")) + " · " + state(core), 183, 300 + 21, 11, accent, true, 278);
            c.text(ClanHubModel.string(core, "dimension") + " · " + coords(core), 183, 326 + 21, 10, 0xFF8C9DAC, true, 278);
            // Opening storage needs physical access as well as no pending request.
            button("core-storage", text.get("screen.championscore.core.storage"), 44, 374, 278, 34,
                    !pending && m.physical(), false);
            wrap(text.get(m.physical() ? "screen.championscore.core.storage_hint" : "screen.championscore.core.storage_remote"),
                    48, 396 + 18, 9, 270, 2, 0xFF8C9DAC);
        }

        panel(358, 104, 574, 178);
        if (storage == null) {
            meter(t("energy"), ClanHubModel.number(core, "energy"), ClanHubModel.number(core, "maxEnergy"), 380, 119 + 8, 530);
            meter(t("integrity"), ClanHubModel.number(core, "integrity"), ClanHubModel.number(core, "maxIntegrity"), 380, 182 + 8, 530);
        } else {
            meter(t("energy"), ClanHubModel.number(core, "energy"), ClanHubModel.number(core, "maxEnergy"), 380, 112 + 8, 530);
            meter(t("integrity"), ClanHubModel.number(core, "integrity"), ClanHubModel.number(core, "maxIntegrity"), 380, 161 + 8, 530);
            meter(text.get("screen.championscore.core.storage"), ClanHubModel.number(storage, "used"), ClanHubModel.number(storage, "capacity"), 380, 210 + 8, 530);
        }
        panel(358, 298, 574, 142);
        c.text(t("defense", ClanHubModel.number(core, "layers"), ClanHubModel.number(core, "protectionRadius")),
                378, 308 + 8, 13, accent, false, 534);
        // Shows the next level, cost and resource when the core reports one, otherwise max level.
        String upgrade = core.has("nextLevel") ? t("upgrade_hint", ClanHubModel.number(core, "nextLevel"),
                ClanHubModel.amount(ClanHubModel.number(core, "nextCost")), ClanHubModel.string(core, "nextResource")) : t("max_level");
        JsonObject travel = m.travel();
        String operation = ClanHubModel.string(ClanHubModel.object(travel, "operation"), "state");
        // A non-blank travel operation state replaces the upgrade text; any unlisted state reads
        // as pending.
        if (!operation.isBlank()) upgrade = t(switch (operation) {
            case "ARRIVED" -> "travel_arrived";
            case "CANCELLED" -> "travel_cancelled";
            case "REFUNDED" -> "travel_refunded";
            case "UNCERTAIN" -> "travel_review";
            case "REJECTED", "FAILED" -> "travel_failed";
            default -> "travel_pending";
        });
        c.text(upgrade, 378, 343, 10, 0xFF8C9DAC, false, 534);
        button("core-details:" + ClanHubModel.string(core, "id"), t("core_controls"), 378, 375, 170, 30, !pending, false);
        boolean travelling = m.travelling();
        // While travelling the slot becomes cancel, which is never blocked by travel availability;
        // starting travel needs the travel "available" flag.
        button(travelling ? "core-travel-cancel" : "core-travel", t(travelling ? "travel_cancel" : "travel"),
                558, 375, 170, 30, !pending && (travelling || ClanHubModel.flag(travel, "available")), false);
        // Upgrade needs the permission, a next level, no level already pending and no request in
        // flight.
        button("upgrade:" + ClanHubModel.string(core, "id"), t("upgrade"), 738, 375, 172, 30,
                m.can("core.upgrade") && core.has("nextLevel") && ClanHubModel.number(core, "pendingLevel") == 0 && !pending, false);
        c.text(travelReason(), 378, 418, 10, 0xFF8C9DAC, false, 534);
    }

    private void siege() {
        if (!m.physical()) {
            empty(28, 104, 904, 336, t("physical_required"));
            return;
        }
        // One toggle flips between history and live lists; its label names the current mode.
        button("history", t(s.history ? "history" : "live"), 28, 104, 268, 28, true, s.history);
        List<JsonObject> values = m.sieges(s.history);
        // Four sieges per page, 62 px apart.
        int start = s.page * 4;
        for (int i = 0; i < 4 && start + i < values.size(); i++) {
            JsonObject value = values.get(start + i);
            int y = 146 + i * 62;
            // The clan is the attacker when its id matches the siege's attacker, and the button
            // then names the defender.
            boolean attack = ClanHubModel.string(m.clan(), "id").equals(ClanHubModel.string(value, "attacker"));
            button("siege-select:" + ClanHubModel.string(value, "id"), ClanHubModel.string(value, attack ? "defenderName" : "attackerName"),
                    28, y, 268, 54, true, ClanHubModel.string(value, "id").equals(s.selectedSiege));
            c.text(text.get("screen.championscore.siege.state." + ClanHubModel.string(value, "state").toLowerCase(Locale.ROOT)),
                    42, y + 33, 9, 0xFF8C9DAC, false, 238);
        }
        // Declaring needs the permission and at least one core.
        button("declare", t("declare"), 28, 411, 268, 29, m.can("siege.declare") && !m.cores().isEmpty() && !pending, false);
        if (values.isEmpty()) {
            empty(316, 104, 616, 336, t(s.history ? "no_history" : "no_siege"));
            return;
        }
        // Keeps the stored selection if it is in the list; otherwise picks the first siege of the
        // current page, clamped to the last item. With 6 sieges, page 1 starts at 4 and picks item
        // 4.
        JsonObject value = values.stream().filter(item -> ClanHubModel.string(item, "id").equals(s.selectedSiege)).findFirst()
                .orElse(values.get(Math.min(start, values.size() - 1)));
        // Writes the pick back into the shared state, so the next frame keeps it even after the
        // list changes.
        s.selectedSiege = ClanHubModel.string(value, "id");
        panel(316, 104, 616, 336);
        boolean attack = ClanHubModel.string(m.clan(), "id").equals(ClanHubModel.string(value, "attacker"));
        String phase = ClanHubModel.string(value, "state");
        c.text(t(attack ? "attacking" : "defending",
                ClanHubModel.string(value, attack ? "defenderName" : "attackerName")), 336, 125, 20,
                0xFFE4EDF3, false, 576);
        c.text(text.get("screen.championscore.siege.state." + phase.toLowerCase(Locale.ROOT)),
                336, 166, 13, accent, false, 360);
        c.text(ClanHubModel.duration(ClanHubModel.number(value, "phaseRemaining")), 856, 159, 24,
                0xFFE4EDF3, true, 112);
        // Six step bars 96 px apart; every bar up to and including the current step is lit and
        // only the current step's label is bright.
        int phaseStep = SiegePresentation.step(phase);
        for (int i = 0; i < 6; i++) {
            int x = 336 + i * 96;
            GachaScene.rect(c, x, 215, 86, 3, i <= phaseStep ? accent : 0xFF304350);
            c.text(text.get("screen.championscore.siege.step." + i), x + 43, 231, 9,
                    i == phaseStep ? 0xFFE4EDF3 : 0xFF8C9DAC, true, 86);
        }
        wrap(text.get(SiegePresentation.objective(phase, attack)), 336, 274, 13, 568, 3, 0xFFE4EDF3);
        c.text(t("rosters", ClanHubModel.list(value, "attackers").size(), ClanHubModel.list(value, "defenders").size()),
                336, 335, 10, 0xFF8C9DAC, false, 564);
        // Exact core coordinates win, then a search zone shown in warm yellow, then a
        // hidden-target line.
        if (value.has("coreX")) {
            c.text(t("target") + ": " + ClanHubModel.string(value, "dimension") + " · "
                            + ClanHubModel.number(value, "coreX") + ", " + ClanHubModel.number(value, "coreY")
                            + ", " + ClanHubModel.number(value, "coreZ"), 336, 359, 10,
                    0xFF8C9DAC, false, 564);
        } else if (value.has("zoneX")) {
            c.text(t("search_area", ClanHubModel.string(value, "dimension"), ClanHubModel.number(value, "zoneX"),
                                    ClanHubModel.number(value, "zoneZ"), ClanHubModel.number(value, "zoneRadius")),
                    336, 359, 10, 0xFFF0CB80, false, 564);
        } else c.text(t("target_hidden"), 336, 359, 10, 0xFF8C9DAC, false, 564);
        button("siege-details:" + ClanHubModel.string(value, "id"), t("details"), 336, 398, 576, 26, !pending, false);
    }

    private void territory() {
        if (!m.physical()) {
            empty(28, 104, 904, 336, t("physical_required"));
            return;
        }
        // As on the core tab, the page index selects which core is shown.
        JsonObject core = m.core(s.page);
        if (core.size() == 0) {
            empty(28, 104, 904, 336, t("no_core"));
            return;
        }
        panel(28, 104, 516, 336);
        c.text(t("schematic"), 48, 125, 11, accent, false, 470);
        ClanCoreArtwork.territory(c, 286, 283, 208, 104, accent, ClanHubModel.flag(core, "protectionActive"),
                s.age, reduced);
        c.text(t("radius", ClanHubModel.number(core, "protectionRadius")), 286, 404 + 9, 11,
                0xFFE4EDF3, true, 270);
        panel(564, 104, 368, 336);
        c.text(t("territory"), 584, 118 + 7, 21, 0xFFE4EDF3, false, 328);
        wrap(t(ClanHubModel.flag(core, "protectionActive") ? "protected" : "unprotected"), 584, 160 + 11, 12, 328, 3, accent);
        c.text(ClanHubModel.string(core, "dimension"), 584, 222 + 11, 11, 0xFF8C9DAC, false, 328);
        c.text(coords(core), 584, 246 + 11, 13, 0xFFE4EDF3, false, 328);
        button("boundaries", t("boundaries"), 584, 299 + 11, 328, 29, true, false);
        // Preview is enabled only when the core reports a next radius.
        button("preview:" + ClanHubModel.string(core, "id"), t("preview", ClanHubModel.number(core, "nextRadius")),
                584, 350, 328, 29, core.has("nextRadius"), false);
        button("clear-preview", t("clear_preview"), 584, 390, 328, 29, true, false);
    }

    private void souls() {
        panel(28, 104, 240, 336);
        glyph(148, 181, 42, 3, accent);
        c.text(tab(5), 148, 242 + 11, 23, 0xFFE4EDF3, true, 208);
        wrap(t(m.physical() ? "souls_help" : "physical_required"), 48, 281, 10, 200, 4, 0xFF8C9DAC);
        // The sidebar buttons are drawn before the physical check, so they still appear, with
        // their gates, in remote view.
        button("soul-inventory", t("inventory"), 48, 329 + 11, 200, 25, !pending, false);
        button("soul-transfers", t("transfers", ClanHubModel.list(m.souls(), "transfers").size()), 48, 362 + 11, 200, 25, !pending && m.physical(), false);
        button("soul-editor", t("soul_editor"), 48, 395 + 11, 200, 25, !pending && m.can("core.souls"), false);
        if (!m.physical()) {
            empty(288, 104, 644, 336, t("physical_required"));
            return;
        }
        // Slots are capped at 128, so 200 reported slots show 128; zero or fewer shows the
        // no-slots message.
        int slots = (int) Math.min(128, ClanHubModel.number(m.souls(), "slots"));
        if (slots <= 0) {
            empty(288, 104, 644, 336, t("no_slots"));
            return;
        }
        // Six slots per page in three columns of two rows.
        for (int i = 0; i < 6 && s.page * 6 + i < slots; i++) {
            int slot = s.page * 6 + i;
            int x = 288 + (i % 3) * 218;
            int y = 104 + (i / 3) * 176;
            JsonObject soul = m.assigned(slot);
            boolean occupied = soul.size() != 0;
            panel(x, y, 208, 160);
            // Slot numbers are shown from 1 while keys use the zero-based index.
            c.text(t("slot", slot + 1), x + 15, y + 12 + 1, 10, 0xFF8C9DAC, false, 178);
            glyph(x + 104, y + 62, 22, 3, occupied ? accent : 0xFF43576A);
            // Occupied slots whose soul defines an icon item show it over the glyph.
            if (occupied && !ClanHubModel.string(m.definition(soul), "iconItem").isBlank()) {
                c.item("registry:" + ClanHubModel.string(m.definition(soul), "iconItem"),
                        x + 104 - 19, y + 62 - 19, 38);
            }
            c.text(occupied ? m.soulName(soul) : t("empty_slot"), x + 104, y + 95 + 2, 12,
                    0xFFE4EDF3, true, 180);
            // Occupied slots key on the soul id and can always be managed; empty slots key on the
            // index and equipping needs the souls permission.
            button(occupied ? "soul:" + ClanHubModel.string(soul, "id") : "slot:" + slot,
                    t(occupied ? "manage" : "equip"), x + 12, y + 126, 184, 23,
                    !pending && (occupied || m.can("core.souls")), false);
        }
    }

    private void mining() {
        JsonObject corePick = m.core(s.page);
        if (corePick.size() == 0) {
            empty(28, 104, 904, 336, t("mining.no_core"));
            return;
        }
        JsonObject mining = ClanHubModel.object(corePick, "mining");
        String reason = ClanHubModel.string(mining, "reason");
        boolean available = ClanHubModel.flag(mining, "available");

        panel(28, 104, 290, 336);
        ClanCoreArtwork.crystal(c, 173, 166, 30, accent);
        String name = ClanHubModel.string(mining, "name");
        c.text(name.isBlank() ? t("mining.title") : name, 173, 214, 20, 0xFFE4EDF3, true, 262);
        String theme = ClanHubModel.string(mining, "theme");
        if (!theme.isBlank()) c.text(text.get(theme), 173, 240, 11, accent, true, 262);

        if (!available) {
            // A blank reason or "no_territory" shows the generic none text; any other reason is
            // looked up as "mining.reason." plus the reason.
            wrap(t(reason.isBlank() || "no_territory".equals(reason) ? "mining.none" : "mining.reason." + reason),
                    48, 270, 11, 250, 6, 0xFF8C9DAC);
            empty(338, 104, 594, 336, t("mining.none"));
            return;
        }

        // Richness gauge, out of 100.
        long richness = ClanHubModel.number(mining, "richness");
        c.text(t("mining.richness", richness), 48, 266, 10, 0xFF8C9DAC, false, 250);
        GachaScene.rect(c, 48, 282, 250, 4, 0xFF263A47);
        // Width is capped at full; richness 42 gives 105 of 250 px.
        GachaScene.rect(c, 48, 282, 250 * Math.min(1, richness / 100.0), 4, accent);

        // Available with no reason means running; available with a reason shows a gold paused line
        // naming it.
        boolean running = reason.isBlank();
        // Oscillates between .2 and 1; reduced motion holds it at 1.
        double pulse = reduced ? 1 : .6 + .4 * Math.sin(s.age * 3.2);
        GachaScene.rect(c, 48, 302, 8, 8, running ? UiTheme.withAlpha(0xFF91CFAD, (float) pulse) : 0xFFEBC568);
        c.text(t(running ? "mining.running" : "mining.reason." + reason), 62, 300, 10,
                running ? 0xFFE4EDF3 : 0xFFEBC568, false, 236);
        String multiplier = ClanHubModel.string(mining, "multiplier");
        // Hidden when blank or exactly the string "1.0".
        if (!multiplier.isBlank() && !"1.0".equals(multiplier))
            c.text(t("mining.multiplier", multiplier), 48, 320, 10, 0xFF8C9DAC, false, 250);

        long waiting = ClanHubModel.number(mining, "waiting");
        c.text(ClanHubModel.amount(waiting), 173, 344, 26, waiting > 0 ? accent : 0xFF8C9DAC, true, 250);
        c.text(t("mining.waiting"), 173, 374, 10, 0xFF8C9DAC, true, 250);

        // Collecting needs physical access and something waiting; disabledReason tells the two
        // apart.
        button("mining-collect:" + ClanHubModel.string(corePick, "id"), t("mining.collect"),
                44, 396, 258, 32, !pending && m.physical() && waiting > 0, false);

        // One ledger per ore.
        List<JsonObject> ores = ClanHubModel.objects(mining, "ores");
        // Up to six ores in two columns of three rows; later entries are not drawn.
        for (int index = 0; index < Math.min(6, ores.size()); index++) {
            JsonObject ore = ores.get(index);
            int x = 338 + (index % 2) * 302;
            int y = 104 + (index / 2) * 114;
            panel(x, y, 292, 104);
            c.item("registry:" + ClanHubModel.string(ore, "item"), x + 14, y + 16, 34);
            c.text(text.get(ClanHubModel.string(ore, "nameKey")), x + 60, y + 14, 13, 0xFFE4EDF3, false, 220);
            c.text(t("mining.rate", ClanHubModel.amount(ClanHubModel.number(ore, "perHour"))), x + 60, y + 34, 10, accent, false, 220);
            long have = ClanHubModel.number(ore, "waiting");
            // A floor of 1 keeps the fill division defined when capacity is zero or missing.
            long cap = Math.max(1, ClanHubModel.number(ore, "capacity"));
            boolean full = ClanHubModel.flag(ore, "full");
            // Fill: whole units waiting plus the current fraction, capped at full. The raw JSON value
            // is read as a double to keep the fractional part; a missing or non-numeric field reads
            // as 0.
            double part = 0;
            if (!full) try { part = ore.get("fraction").getAsDouble(); } catch (RuntimeException ignored) { }
            // Example: 3 waiting, fraction .5 and capacity 10 give .35, a 92.4 px fill.
            double fill = Math.min(1, (have + part) / (double) cap);
            int bx = x + 14, by = y + 70, bw = 264;
            c.text(t("mining.capacity", ClanHubModel.amount(have), ClanHubModel.amount(cap)),
                    x + 232, y + 52, 10, full ? 0xFFEBC568 : 0xFF8C9DAC, true, 96);
            GachaScene.rect(c, bx, by, bw, 6, 0xFF263A47);
            int color = full ? 0xFFEBC568 : accent;
            GachaScene.rect(c, bx, by, bw * fill, 6, full ? UiTheme.withAlpha(color, (float) pulse) : color);
            // Motion cue while running: a sheen sweeping the fill.
            if (!reduced && running && !full && fill > 0) {
                // The sheen advances 90 px per age unit, offset 37 px per ore, and wraps over the
                // fill plus 30; starting 30 px early lets it slide in. At age 1, ore 0, a 100 px
                // fill puts it at 60, 18 px wide.
                double sweep = (s.age * 90.0 + index * 37) % (bw * fill + 30) - 30;
                if (sweep > 0) GachaScene.rect(c, bx + sweep, by, Math.min(18, bw * fill - sweep), 6,
                        UiTheme.withAlpha(0xFFFFFFFF, .35f));
            }
            if (full) c.text(t("mining.full"), x + 14, y + 52, 10, 0xFFEBC568, false, 120);
            else {
                // Thin bar: progress toward the next whole unit.
                GachaScene.rect(c, bx, by + 10, bw * Math.max(0, Math.min(1, part)), 2,
                        UiTheme.withAlpha(accent, .6f));
            }
        }
    }

    /** True when the clan has an enabled rank with a position to show. */
    private boolean ranked() {
        JsonObject rank = m.rank();
        // Needs a clan, the enabled flag and a non-empty position object.
        return m.hasClan() && ClanHubModel.flag(rank, "enabled")
                && ClanHubModel.object(rank, "position").size() > 0;
    }

    /** Tier emblem over the overview seal; its hit area opens the rank tab. */
    private void rankBadge(int x, int y, int extent) {
        // Repeats the ranked check, so the badge and its hit are only added for ranked clans.
        if (!ranked()) return;
        JsonObject position = ClanHubModel.object(m.rank(), "position");
        int tint = ClanRankArt.color(position);
        // Glow alpha sways between .24 and .40; reduced motion holds .32.
        ClanRankArt.glow(c, x, y, extent * .85, tint, .32 + (reduced ? 0 : .08 * Math.sin(s.age * 2.4)));
        ClanRankArt.emblem(c, ClanHubModel.string(position, "icon"), x, y, extent, 1);
        // Uses the same key as the overview open buttons, so clicking the badge goes to the rank
        // tab; the square is centred on the emblem.
        hits.add(new Hit("overview:7", tab(7) + " · " + ClanRankArt.tierName(position, text),
                x - extent / 2, y - extent / 2, extent, extent, true));
    }

    private void rank() {
        JsonObject rank = m.rank();
        if (!m.hasClan()) {
            empty(28, 104, 904, 336, t("rank.no_clan"));
            return;
        }
        if (!ClanHubModel.flag(rank, "enabled")) {
            empty(28, 104, 904, 336, t("rank.disabled"));
            return;
        }
        JsonObject position = ClanHubModel.object(rank, "position");
        int tint = ClanRankArt.color(position);

        // Standing panel: emblem, tier name, points and the progress toward the next threshold.
        panel(28, 104, 300, 336);
        // Both the ray spin and the emblem bob stop under reduced motion.
        double spin = reduced ? 0 : s.age * .15, hover = reduced ? 0 : Math.sin(s.age * 1.6) * 2;
        ClanRankArt.rays(c, 178, 190, 34, 104, 12, spin, tint, .20);
        ClanRankArt.glow(c, 178, 190, 96, tint, .30 + (reduced ? 0 : .06 * Math.sin(s.age * 2.2)));
        ClanRankArt.emblem(c, ClanHubModel.string(position, "icon"), 178, 190 + hover, 112, 1);
        c.text(ClanRankArt.tierName(position, text), 178, 230 + 22, 22, tint, true, 276);
        c.text(text.get("championscore.rank.points", ClanRankArt.grouped(ClanHubModel.number(position, "points"))),
                178, 271 + 11, 11, 0xFFE4EDF3, true, 276);
        ClanRankArt.meter(c, 48, 302, 260, 6, ClanRankArt.progress(position), tint, reduced ? -1 : s.age);
        c.text(ClanRankArt.next(position, text), 178, 302 + 12, 9, 0xFF8C9DAC, true, 270);
        long place = ClanHubModel.number(rank, "place");
        c.text(place > 0 ? t("rank.place", place, ClanHubModel.number(rank, "ranked")) : t("rank.unplaced"),
                178, 329 + 11, 11, accent, true, 276);
        JsonObject stats = ClanHubModel.object(rank, "stats");
        c.text(t("rank.stats", ClanHubModel.number(stats, "siegeWins"), ClanHubModel.number(stats, "siegeLosses"),
                ClanHubModel.number(stats, "duelWins"), ClanHubModel.number(stats, "duelLosses")),
                178, 355 + 11, 10, 0xFF8C9DAC, true, 276);
        JsonObject peak = ClanHubModel.object(rank, "peak");
        if (peak.size() != 0)
            c.text(t("rank.peak", ClanRankArt.tierName(peak, text)), 178, 379 + 11, 10, 0xFF8C9DAC, true, 276);
        JsonObject last = ClanHubModel.object(rank, "lastSeason");
        String season = t("rank.season", ClanHubModel.number(rank, "season"));
        if (last.size() != 0) season += " · " + t("rank.last_season", ClanRankArt.tierName(last, text));
        c.text(season, 178, 401 + 11, 10, 0xFF8C9DAC, true, 276);

        // Tier ladder with point ranges; the current tier wears the accent.
        panel(338, 104, 300, 336);
        c.text(t("rank.ladder"), 354, 116, 11, accent, false, 270);
        List<JsonObject> ladder = ClanHubModel.objects(rank, "ladder");
        // Rows get 300 px split by tier count, capped at 42: ten tiers give 30 px, five give 42.
        // The max with 1 avoids dividing by zero on an empty ladder.
        int rows = Math.max(1, ladder.size()), height = Math.min(42, 300 / rows);
        for (int index = 0; index < ladder.size(); index++) {
            // Reads the ladder from the end, so the last entry is drawn at the top.
            JsonObject tier = ladder.get(ladder.size() - 1 - index); // highest tier on top
            int y = 136 + index * height;
            boolean reached = ClanHubModel.flag(tier, "reached"), current = ClanHubModel.flag(tier, "current");
            int color = ClanRankArt.color(tier);
            double mid = y + (height - 4) / 2.0;
            if (current) {
                ChampionsPortalStyle.plate(c, 346, y, 284, height - 4, 5, UiTheme.withAlpha(color, .16f));
                GachaScene.rect(c, 346, y + 4, 2, height - 12, color);
            }
            ClanRankArt.emblem(c, ClanHubModel.string(tier, "icon"), 370, mid, Math.min(32, height - 6), reached ? 1 : .32);
            // Gson's deepCopy means blanking the numeral on the copy leaves the model's tier
            // object unchanged.
            JsonObject named = tier.deepCopy();
            named.addProperty("numeral", "");
            c.text(ClanRankArt.tierName(named, text), 394, mid - 11, 12,
                    reached ? (current ? color : 0xFFE4EDF3) : 0xFF8C9DAC, false, 150);
            long min = ClanHubModel.number(tier, "min"), max = ClanHubModel.number(tier, "max");
            // A negative max marks an open-ended top tier and shows "min+".
            String range = max < 0 ? ClanRankArt.grouped(min) + "+"
                    : ClanRankArt.grouped(min) + " – " + ClanRankArt.grouped(max);
            c.text(range, 394, mid + 3, 9, 0xFF8C9DAC, false, 150);
            // The current tier says it is yours; others show their division count when above one,
            // else nothing.
            String right = current ? t("rank.you")
                    : ClanHubModel.number(tier, "divisions") > 1 ? t("rank.divisions", ClanHubModel.number(tier, "divisions")) : "";
            if (!right.isBlank())
                c.text(right, 620 - c.textWidth(right, current ? 10 : 9), mid - 5,
                        current ? 10 : 9, current ? color : 0xFF8C9DAC, false, 90);
        }

        // Recent point changes, with the opponent when there is one.
        panel(648, 104, 284, 160);
        c.text(t("rank.recent"), 664, 116, 11, accent, false, 250);
        List<JsonObject> history = ClanHubModel.objects(rank, "history");
        if (history.isEmpty()) wrap(t("rank.recent_empty"), 664, 146, 10, 252, 4, 0xFF8C9DAC);
        // At most five entries, 24 px apart; a zero delta is coloured as a gain.
        for (int index = 0; index < Math.min(5, history.size()); index++) {
            JsonObject entry = history.get(index);
            int y = 138 + index * 24;
            long delta = ClanHubModel.number(entry, "delta");
            c.text(ClanRankArt.signed(delta), 664, y, 11, delta >= 0 ? 0xFF9BE3A4 : 0xFFE8857C, false, 52);
            String why = ClanRankArt.reason(ClanHubModel.string(entry, "reason"), ClanHubModel.string(entry, "label"), text);
            // The opponent tag is added in brackets only when present.
            if (!ClanHubModel.string(entry, "opponent").isBlank()) why += " · [" + ClanHubModel.string(entry, "opponent") + "]";
            c.text(why, 716, y + 1, 10, 0xFFE4EDF3, false, 150);
            String age = ago(ClanHubModel.number(entry, "ago"));
            // Right-aligned so the age ends at x 918.
            c.text(age, 918 - c.textWidth(age, 9), y + 2, 9, 0xFF8C9DAC, false, 60);
        }

        // Leaders — the top clans; yours wears the accent plate.
        panel(648, 274, 284, 166);
        c.text(t("rank.leaders"), 664, 286, 11, accent, false, 250);
        List<JsonObject> leaders = ClanHubModel.objects(rank, "leaders");
        if (leaders.isEmpty()) wrap(t("rank.leaders_empty"), 664, 314, 10, 252, 4, 0xFF8C9DAC);
        // At most five leaders, 26 px apart; the first row's place is gold and the own clan gets a
        // tinted plate.
        for (int index = 0; index < Math.min(5, leaders.size()); index++) {
            JsonObject entry = leaders.get(index);
            int y = 306 + index * 26;
            JsonObject lp = ClanHubModel.object(entry, "position");
            if (ClanHubModel.flag(entry, "own"))
                ChampionsPortalStyle.plate(c, 656, y - 4, 268, 24, 4, UiTheme.withAlpha(accent, .14f));
            c.text("#" + ClanHubModel.number(entry, "place"), 664, y + 2, 11,
                    index == 0 ? 0xFFF0C75A : 0xFF8C9DAC, false, 32);
            ClanRankArt.emblem(c, ClanHubModel.string(lp, "icon"), 708, y + 8, 20, 1);
            c.text("[" + ClanHubModel.string(entry, "tag") + "] " + ClanHubModel.string(entry, "name"),
                    724, y + 3, 10, 0xFFE4EDF3, false, 124);
            String points = ClanRankArt.grouped(ClanHubModel.number(entry, "points"));
            c.text(points, 918 - c.textWidth(points, 10), y + 3, 10, ClanRankArt.color(lp), false, 70);
        }
    }

    private String ago(long seconds) {
        // Whole units by integer division: 59 s reads now, 3599 s reads 59 minutes, 7200 s reads 2
        // hours, 90000 s reads 1 day.
        if (seconds < 60) return t("rank.ago_now");
        if (seconds < 3600) return t("rank.ago_minutes", seconds / 60);
        if (seconds < 86400) return t("rank.ago_hours", seconds / 3600);
        return t("rank.ago_days", seconds / 86400);
    }

    private JsonObject storage() {
        JsonObject storage = ClanHubModel.object(m.data(), "clanStorage");
        // Null means storage is absent or disabled; callers use the null to choose the layout
        // without storage.
        return storage.size() == 0 || !ClanHubModel.flag(storage, "enabled") ? null : storage;
    }

    private String state(JsonObject core) {
        // The core state code is lowercased into a state key.
        return text.get("screen.championscore.state." + ClanHubModel.string(core, "state").toLowerCase(Locale.ROOT));
    }

    private String coords(JsonObject core) {
        return ClanHubModel.number(core, "x") + " / " + ClanHubModel.number(core, "y") + " / " + ClanHubModel.number(core, "z");
    }

    private void meter(String label, long amount, long maximum, int x, int y, int width) {
        c.text(label, x, y, 11, accent, false, width / 2);
        c.text(ClanHubModel.amount(amount) + " / " + ClanHubModel.amount(maximum), x + width - 106, y, 13, 0xFFE4EDF3, true, 205);
        GachaScene.rect(c, x, y + 27, width, 5, 0xFF263A47);
        // Fraction clamped to 0..1 and the max floored at 1; 750 of 1000 fills 397.5 of 530 px.
        GachaScene.rect(c, x, y + 27, width * Math.min(1, Math.max(0, amount / (double) Math.max(1, maximum))), 5, accent);
    }

    private void panel(int x, int y, int width, int height) {
        ChampionsPortalStyle.panel(c, x, y, width, height, 0xEE101B27, accent);
    }

    private void empty(int x, int y, int width, int height, String message) {
        panel(x, y, width, height);
        glyph(x + width / 2, y + height / 2 - 42, 32, 1, 0xFF41586A);
        wrap(message, x + 32, y + height / 2 + 17, 13, width - 64, 4, 0xFF8C9DAC);
    }

    private void seal(int x, int y, int radius, String initials) {
        glyph(x, y, radius, 0, accent);
        // Initials are nudged 5 px above centre and clipped inside the glyph's diameter less 10.
        c.text(initials, x, y - 3 - 2, 14, 0xFFE4EDF3, true, radius * 2 - 10);
    }

    /**
     * Kinds 1, 3, 4 and 5 hand off to artwork; kind 2 draws a square outline and every other kind
     * a hexagon, with a short tick on each side.
     */
    private void glyph(int x, int y, int radius, int kind, int color) {
        if (kind == 1) { ClanCoreArtwork.reactor(c, x, y, radius, color, s.age, reduced); return; }
        if (kind == 3) { ClanCoreArtwork.soul(c, x, y, radius, color); return; }
        if (kind == 4) { ClanCoreArtwork.members(c, x, y, radius, color); return; }
        if (kind == 5) { ClanCoreArtwork.siege(c, x, y, radius, color); return; }
        int sides = kind == 2 ? 4 : 6;
        for (int i = 0; i < sides; i++) {
            // Starting at minus a quarter turn puts the first vertex straight above the centre.
            double a = Math.PI * 2 * i / sides - Math.PI / 2, b = Math.PI * 2 * (i + 1) / sides - Math.PI / 2;
            GachaScene.line(c, x + Math.cos(a) * radius, y + Math.sin(a) * radius,
                    x + Math.cos(b) * radius, y + Math.sin(b) * radius, 1, UiTheme.withAlpha(color, .65f));
        }
        GachaScene.line(c, x - radius - 9, y, x - radius - 3, y, 1, color);
        GachaScene.line(c, x + radius + 3, y, x + radius + 9, y, 1, color);
    }

    /**
     * Lines step by scale plus 5, so scale 11 lines are 16 px apart; lines beyond the limit are
     * dropped.
     */
    private void wrap(String value, int x, int y, int scale, int width, int lines, int color) {
        List<String> wrapped = c.lines(value, scale, width);
        for (int i = 0; i < Math.min(lines, wrapped.size()); i++) {
            c.text(wrapped.get(i), x, y + i * (scale + 5), scale, color, false, width);
        }
    }

    private void button(String key, String label, int x, int y, int width, int height, boolean enabled, boolean active) {
        // Hot only sets the fallback for the hover amount; an animated value in the state's hover
        // map wins.
        boolean hot = key.equals(hover) || key.equals(focus);
        ChampionsPortalStyle.button(c, x, y, width, height, s.hovers.getOrDefault(key, hot ? 1.0 : 0.0).doubleValue(), active, enabled, accent);
        // Siege list labels sit 9 px from the top so the state line below fits; other labels are
        // centred as (height - 11) / 2.
        c.text(label, x + width / 2, y + (key.startsWith("siege-select:") ? 9 : (height - 11) / 2), 11,
                enabled ? active ? accent : 0xFFE4EDF3 : 0xFF8C9DAC, true, width - 16);
        // The reason is appended only for disabled controls, so enabled hits keep the bare label.
        hits.add(new Hit(key, enabled ? label : label + " · " + disabledReason(key), x, y, width, height, enabled));
    }

    /**
     * Checked in order: an active trip, no cores, travel available with or without a cost, then
     * the server reason mapped to a message, unknown ones reading as unavailable.
     */
    private String travelReason() {
        JsonObject travel = m.travel();
        if (m.travelling()) return t("travel_pending");
        if (m.cores().isEmpty()) return t("no_core");
        if (ClanHubModel.flag(travel, "available")) return ClanHubModel.number(travel, "cost") > 0
                ? t("travel_cost", ClanHubModel.string(travel, "cost"), ClanHubModel.string(travel, "resource"))
                : t("travel_hint");
        String reason = ClanHubModel.string(travel, "reason");
        return t(switch (reason) {
            case "owner_only", "not_owner", "not_owner_or_member" -> "owner_required";
            case "cooldown" -> "travel_cooldown";
            case "no_core", "no_clan" -> "no_core";
            case "combat", "in_combat" -> "travel_combat";
            case "core_unavailable", "siege" -> "travel_core_blocked";
            case "clan_conflict" -> "travel_clan_conflict";
            case "dragon_ball_carrier" -> "travel_dragon_ball";
            case "player_state" -> "travel_player_state";
            case "recovery_required", "reconciliation_required", "storage_unavailable" -> "travel_review";
            case "payment_provider_unavailable", "policy_not_registered", "disabled" -> "travel_unavailable";
            case "service_busy", "queue_full" -> "travel_busy";
            default -> "travel_unavailable";
        });
    }

    /**
     * First match wins. The power key comes before the pending check so the chip always shows its
     * hint; a pending request masks every other specific reason, and anything unmatched reads as
     * missing permission.
     */
    private String disabledReason(String key) {
        if (key.equals(POWER_KEY)) return powerHint();
        if (pending) return t("pending");
        if (key.equals("previous") || key.equals("next")) return t("page_boundary");
        if (key.equals("clear-search")) return t("search_empty");
        if (key.startsWith("core-travel")) return travelReason();
        if (key.equals("core-storage")) return text.get("screen.championscore.core.storage_remote");
        if (key.startsWith("mining-collect:")) return !m.physical() ? t("physical_required") : t("mining.nothing");
        if (key.startsWith("upgrade:")) return !m.physical() ? t("physical_required")
                : !m.can("core.upgrade") ? t("permission_required")
                : t(m.core(s.page).has("nextLevel") ? "upgrade_pending" : "max_level");
        // Remote views explain roles, declare and any soul control by the lack of physical access.
        if (!m.physical() && (key.equals("roles") || key.equals("declare") || key.startsWith("soul-")))
            return t("physical_required");
        if (key.equals("finder")) return t("recruit_permission");
        return t("permission_required");
    }
}
