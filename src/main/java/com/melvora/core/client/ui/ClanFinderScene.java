/*
 * Paints one Clan Finder frame through a canvas and returns the clickable regions together with
 * where a portrait should mount. draw builds a new scene object for each frame. That scene paints
 * the window chrome and header buttons, then the body chosen by mode and tab, then the status bar
 * and tabs, and last any popover and detail overlay on top. Every control records a Hit through
 * hit(), which records nothing while `muted` is true, so controls beneath an open popover or
 * overlay are neither highlighted nor clickable. The status line searches the hits gathered so far
 * to explain a disabled control under hover or focus. Each portraitStage call overwrites the Stage
 * that draw returns.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.ui.ClanFinderProtocol;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Paints one Clan Finder frame for the player, recruiter, member or loading mode,
 * and collects the frame's hit regions together with the {@link Stage} where the
 * caller mounts the card portrait.
 */
public final class ClanFinderScene {
    /**
     * Adds a label fallback to the hub's text source; the scene sends race, class and saga
     * identifiers through label(), so an implementation can override it with real names and
     * otherwise gets prettify's readable form.
     */
    @FunctionalInterface
    public interface Text extends ClanHubScene.Text {
        /** A raw identifier falls back to a readable name. */
        default String label(String identifier) {
            return ClanFinderScene.prettify(identifier);
        }
    }

    /** Where the card's portrait mounts, in logical GUI units. */
    public record Stage(int x, int y, int w, int h, String appearance, boolean hidden, int tint) {
    }

    /**
     * The result of one draw: an unmodifiable copy of the hits in the order they were painted, and
     * the Stage from the last portraitStage call, which stays null when the frame painted no
     * portrait.
     */
    public record Frame(List<ClanHubScene.Hit> hits, Stage stage) {
    }

    /**
     * Shared ARGB colours, all at full alpha; GREEN also marks live and online states, and
     * headerChip pulses its dot only when that dot is exactly GREEN.
     */
    static final int GOLD = 0xFFEBC568;
    static final int GREEN = 0xFF91CFAD;
    static final int CYAN = 0xFF94CFE2;
    static final int SALMON = 0xFFEB9B7D;
    static final int RED = 0xFFE27D6A;

    /**
     * Left edge and width of the hub button; paint also takes the title's text budget from HUB_X,
     * so the description stops before the chip and the hub button.
     */
    private static final int HUB_X = 772;
    private static final int HUB_W = 130;

    private final GachaScene.Canvas c;
    private final ClanFinderModel m;
    private final ClanFinderState s;
    private final Text text;
    /**
     * Hit key under the pointer and hit key holding keyboard focus; either may be blank, and
     * statusLine uses hover whenever it is not blank.
     */
    private final String hover;
    private final String focus;
    /**
     * True while a request is in flight; most action buttons disable on it and the status line
     * shows the pending message ahead of everything else.
     */
    private final boolean pending;
    /**
     * Reduced motion: when true, pulses, fades, entrance slides, ray rotation and caret blinking
     * are held steady.
     */
    private final boolean reduced;
    /**
     * Model time, read once through model.now, so every countdown and every 'ago' text in a frame
     * is measured from the same instant.
     */
    private final long now;
    private final int accent;

    /**
     * Filled in paint order; statusLine searches it before the tabs, popover and overlay are
     * painted, so only header and body controls can explain a disabled state there.
     */
    private final List<ClanHubScene.Hit> hits = new ArrayList<>();

    /**
     * While true, hit() records nothing and hov() returns 0, so the controls it covers neither
     * react nor highlight; paint sets it for the body and clears it before the popover and the
     * detail overlay.
     */
    private boolean muted;
    /**
     * Overwritten by each portraitStage call, so the last portrait painted in a frame wins; it
     * stays null when none is painted.
     */
    private Stage stage;

    /**
     * Only draw calls this, after state.clamp(model), so the tab, page and popover fields read
     * during painting are the clamped ones.
     */
    private ClanFinderScene(GachaScene.Canvas canvas, ClanFinderModel model, ClanFinderState state, Text text,
            String hover, String focus, boolean pending, boolean reduced, long clientNow) {
        this.c = canvas;
        this.m = model;
        this.s = state;
        this.text = text;
        this.hover = hover;
        this.focus = focus;
        this.pending = pending;
        this.reduced = reduced;
        this.now = model.now(clientNow);
        // The accent comes from state.accent, which receives true for every viewer who is not a
        // recruiter.
        this.accent = state.accent(!model.recruiter());
    }

    /**
     * Per-frame entry point: clamps the state to the model, paints a new scene and returns its
     * hits and stage. The scene object is dropped afterwards, so only what lives in state carries
     * over to the next frame.
     */
    public static Frame draw(GachaScene.Canvas canvas, ClanFinderModel model, ClanFinderState state, Text text,
            String hover, String focus, boolean pending, boolean reduced, long clientNow) {
        // Runs before the scene is constructed so that painting reads state already adjusted to
        // this model.
        state.clamp(model);
        ClanFinderScene scene = new ClanFinderScene(canvas, model, state, text, hover, focus, pending, reduced, clientNow);
        scene.paint();
        // List.copyOf gives the caller an unmodifiable list that is detached from the scene's
        // working list.
        return new Frame(List.copyOf(scene.hits), scene.stage);
    }

    /**
     * Every key gets the finder namespace as a prefix, so t("hub") looks up
     * screen.championscore.finder.hub; args are handed on for formatting.
     */
    private String t(String key, Object... args) {
        return text.get("screen.championscore.finder." + key, args);
    }

    // ================ Root: chrome, verb bar, status, verb rail =================

    private void paint() {
        ChampionsPortalStyle.window(c, "");

        // A blank mode from the model counts as loading, which selects both the loading
        // description and the loading body.
        String mode = m.mode().isBlank() ? "loading" : m.mode();
        int chipW = chipWidth();
        // Room for the title text: everything left of the hub button, minus the chip and its 12 px
        // gap, minus 44 px of margin, clamped to 200..700. A 150 px chip gives 772 − 162 − 44 =
        // 566.
        int textMax = Math.max(200, Math.min(700, HUB_X - (chipW > 0 ? chipW + 12 : 0) - 28 - 16));
        // On tabbed modes the description key carries the tab index, e.g. description.player.2;
        // other modes use description.<mode> alone.
        ChampionsPortalStyle.chrome(c, t("title"),
                t("description." + mode + (tabbed() ? "." + s.tab : "")),
                accent, s.age, reduced, 84, textMax);

        // The detail overlay shows only on tab 0 of a tabbed mode and only with a non-empty detail
        // id; on other tabs the id is ignored, and nothing here clears it.
        boolean overlay = !s.detail.isEmpty() && tabbed() && s.tab == 0;
        // With a popover open the body is muted too, so a click on the popover cannot reach a
        // control underneath it.
        muted = overlay || !s.popover.isEmpty();

        // Hub is disabled while a request is pending; the close button never is.
        button("hub", t("hub"), HUB_X, 22, HUB_W, 26, !pending, false);
        button("close", "\u00D7", 914, 22, 28, 26, true, false);
        // The chip ends at x 760, leaving a 12 px gap before the hub button, and is drawn only
        // when chipText returns a label.
        if (chipW > 0) {
            headerChip(760 - chipW, 22, chipW, 26);
        }

        // Body by mode, then by tab; any mode string not listed here, including the blank one,
        // falls through to the loading view.
        switch (mode) {
            case "player" -> {
                switch (s.tab) {
                    case 1 -> editor();
                    case 2 -> offers();
                    default -> clans();
                }
            }
            case "recruiter" -> {
                switch (s.tab) {
                    case 1 -> notice();
                    case 2 -> sent();
                    default -> board();
                }
            }
            case "member" -> member();
            // Glyph 0 picks the reactor artwork in empty() instead of the members artwork.
            case "disabled" -> empty(28, 104, 904, 336, t("disabled"), 0);
            default -> loading();
        }

        // Status bar with the pager on paged tabs.
        ChampionsPortalStyle.plate(c, 28, 451, 904, 34, 4, 0xB30D1723);
        GachaScene.rect(c, 36, 451, 888, 1, UiTheme.withAlpha(accent, 0.16f));
        // The pager appears only in tabbed modes that have more than one page, and never on tab 1
        // (editor or notice), which is not a list; the status text narrows to 570 px to leave room
        // for it.
        boolean paged = tabbed() && s.pages(m) > 1 && s.tab != 1;
        int statusW = paged ? 570 : 880;
        statusLine(statusW);
        if (paged) {
            iconButton("previous", "\u2039", 616, 458, 28, 24, s.page > 0);
            // Pages are shown one-based and centred between the arrows: page index 0 of 3 reads "1
            // / 3".
            c.text((s.page + 1) + " / " + s.pages(m), 681, 465, 10, 0xFFE4EDF3, true, 64);
            iconButton("next", "\u203A", 720, 458, 28, 24, s.page + 1 < s.pages(m));
        }

        // Tabs only exist for players and recruiters.
        if (tabbed()) {
            // Three equal tabs, 296 px wide on a 304 px pitch across the 904 px bar; the current
            // tab is drawn as primary.
            for (int i = 0; i < 3; i++) {
                button("tab:" + i, tabLabel(i), 28 + i * 304, 494, 296, 30, true,
                        s.tab == i);
            }
        }
        // A veil fades over the body for 0.15 s after a tab change: alpha 0.22 at tabAge 0, 0.11
        // at 0.075, gone at 0.15.
        if (!reduced && s.tabAge < 0.15) {
            GachaScene.rect(c, 28, 100, 904, 344, UiTheme.withAlpha(0xFF0A111C, (float) (0.22 * (1.0 - s.tabAge / 0.15))));
        }

        // Unmuted here so the popover and the overlay record their own hits and highlights.
        muted = false;
        // The popover is drawn before the detail overlay, so the overlay lies on top when both are
        // open.
        if (!s.popover.isEmpty()) {
            popover();
        }
        if (overlay) {
            // A recruiter opens a player's card; a player opens a clan.
            if (m.recruiter()) {
                cardDetail();
            } else {
                clanDetail();
            }
        }
    }

    private boolean tabbed() {
        return m.player() || m.recruiter();
    }

    /**
     * Adds a count after a middle dot when it is non-zero: offers on the player's tab 2, sent
     * offers on the recruiter's tab 2, board cards on the recruiter's tab 0. Three offers give
     * "<label> · 3".
     */
    private String tabLabel(int tab) {
        String role = m.recruiter() ? "recruiter" : "player";
        String base = t("tab." + role + "." + tab);
        int count = m.player() && tab == 2 ? m.offers().size()
                : m.recruiter() && tab == 2 ? m.sent().size()
                : m.recruiter() && tab == 0 ? m.board().size() : 0;
        return count > 0 ? base + " \u00B7 " + count : base;
    }

    private void statusLine(int width) {
        String message;
        int color = 0xFF8C9DAC;
        // The pointer's target explains itself first; with no hover the focused control is used
        // instead.
        String inspected = hover.isBlank() ? focus : hover;
        // Finds a disabled hit with the inspected key among the hits recorded so far; enabled hits
        // or a blank key never match a disabled entry here.
        Optional<ClanHubScene.Hit> blocked = hits.stream()
                .filter(h -> h.key().equals(inspected) && !h.enabled()).findFirst();
        // Priority: pending, then the reason the inspected control is disabled, then a toast
        // younger than 7 s, then the hint for the tab.
        if (pending) {
            message = t("pending");
            color = GOLD;
        } else if (blocked.isPresent()) {
            message = disabledReason(inspected);
            color = GOLD;
        } else if (!s.toast.isBlank() && s.toastAge < 7.0) {
            message = s.toast;
            // Error toasts are salmon, warnings gold, and any other kind green.
            color = "error".equals(s.toastKind) ? SALMON : "warning".equals(s.toastKind) ? GOLD : GREEN;
        } else {
            message = hint();
        }
        c.text(message, 30, 465, 10, color, false, width);
    }

    /**
     * Returns blank in member, disabled and loading modes, so the status bar stays empty there
     * unless a pending state, blocked control or toast fills it.
     */
    private String hint() {
        if (m.player()) {
            return switch (s.tab) {
                case 1 ->
                        t(s.unsaved(m) ? "hint.editor_unsaved" : "hint.editor");
                case 2 -> t("hint.offers");
                default -> t("hint.clans");
            };
        }
        if (m.recruiter()) {
            return switch (s.tab) {
                case 1 -> t("hint.notice");
                // 72 is the fallback handed to m.limit when asking for declineHours.
                case 2 -> t("hint.sent", m.limit("declineHours", 72));
                // board_more names both the shown count and the total when the model reports
                // truncation or boardTotal exceeds what arrived, e.g. 50 of 120.
                default -> m.truncated() || m.boardTotal() > m.board().size()
                        ? t("hint.board_more", m.board().size(), m.boardTotal())
                        : t("hint.board");
            };
        }
        return "";
    }

    /**
     * Mirrors headerChip's layout: a 26 px lead for the dot and padding, the caption at size 10,
     * an 8 px gap, the value at size 12 and a 12 px tail. Widths are rounded up so the plate is
     * never narrower than its text.
     */
    private int chipWidth() {
        String[] parts = chipText();
        if (parts == null) {
            return 0;
        }
        return 26 + (int) Math.ceil(c.textWidth(parts[0], 10)) + 8
                + (int) Math.ceil(c.textWidth(parts[1], 12)) + 12;
    }

    /** Label and value of the header chip, or null when the mode has none. */
    private String[] chipText() {
        if (m.player()) {
            JsonObject card = m.card();
            // The order matters: with no card the chip reads draft, paused wins over expired, and
            // only a live card shows time left.
            if (!m.hasCard()) {
                return new String[]{t("chip.card"), t("chip.draft")};
            }
            if (ClanHubModel.flag(card, "paused")) {
                return new String[]{t("chip.card"), t("chip.paused")};
            }
            if (ClanHubModel.flag(card, "expired")) {
                return new String[]{t("chip.card"), t("chip.expired")};
            }
            // Time left is expires minus model now; left() turns negatives into zero.
            return new String[]{t("chip.card"), t("chip.live", left(ClanHubModel.number(card, "expires") - now))};
        }
        if (m.recruiter()) {
            // quotaMax falls back to 10 when asked of m.limit.
            return new String[]{t("chip.quota"), m.quotaLeft() + " / " + m.limit("quotaMax", 10)};
        }
        return null;
    }

    /**
     * Calls chipText again instead of taking the parts from chipWidth; both calls read the same
     * model in one frame, so the text fits the width already reserved.
     */
    private void headerChip(int x, int y, int w, int h) {
        String[] parts = chipText();
        if (parts == null) {
            return;
        }
        // Players get grey for no card, gold for a paused or expired one and green for a live one;
        // recruiters get green while quota remains and salmon at zero.
        int dot = m.player()
                ? !m.hasCard() ? 0xFF8C9DAC
                        : ClanHubModel.flag(m.card(), "paused") || ClanHubModel.flag(m.card(), "expired") ? GOLD : GREEN
                : m.quotaLeft() > 0 ? GREEN : SALMON;
        ChampionsPortalStyle.plate(c, x, y, w, h, 4, 0xE0111D29);
        GachaScene.rect(c, x + 2, y + 5, 1, h - 10, UiTheme.withAlpha(accent, 0.55f));
        // Only a green dot pulses, between 0.30 and 1.0 alpha (0.65 ± 0.35) at 2.6 rad/s; reduced
        // motion or any other colour keeps it at full alpha.
        double pulse = reduced || dot != GREEN ? 1.0 : 0.65 + 0.35 * Math.sin(s.age * 2.6);
        GachaScene.rect(c, x + 12, y + h / 2.0 - 3, 6, 6, UiTheme.withAlpha(dot, (float) pulse));
        int eyeW = (int) Math.ceil(c.textWidth(parts[0], 10));
        c.text(parts[0], x + 26, y + 8, 10, 0xFF8C9DAC, false, eyeW + 2);
        c.text(parts[1], x + 26 + eyeW + 8, y + 7, 12, 0xFFE4EDF3, false, w - (26 + eyeW + 8) - 6);
        // Recorded as disabled, so hovering the chip puts disabledReason("info:chip") in the
        // status bar; it takes no click.
        hit("info:chip", parts[0] + " " + parts[1], x, y, w, h, false);
    }

    // ============================ Player surface ===============================

    private void clans() {
        toolbarSearch(28, 104, 340, t("search.clans"));
        // The keys pop:role and pop:sort open the popovers named role and sort; popButton strips
        // the "pop:" prefix to tell whether its own popover is open.
        popButton("pop:role", t("filter.role", s.role.isEmpty() ? t("filter.any") : t("role." + s.role)), 376, 104, 196);
        popButton("pop:sort", t("filter.sort", t("sort.clans." + s.sort)), 580, 104, 196);
        button("open-only", t("filter.open_only"), 784, 104, 148, 26, true, s.openOnly);

        // m.clans(s) is the filtered list and m.clans() the unfiltered one; the unfiltered list
        // decides between the no-clans and no-matches messages.
        List<JsonObject> list = m.clans(s);
        if (list.isEmpty()) {
            empty(28, 138, 904, 302, t(m.clans().isEmpty() ? "empty.clans" : "empty.filtered"), 4);
            // The build-card shortcut appears only when no clans exist at all and the player has
            // no card yet.
            if (m.clans().isEmpty() && !m.hasCard()) {
                button("goto:1", t("action.build_card"), 360, 386, 240, 30, true, false);
            }
            return;
        }
        Set<String> mine = m.interests();
        // Six tiles per page in a 2×3 grid: entry page*6+i, column i%2 on a 456 px pitch, row i/2
        // on a 102 px pitch. Page 1 with i 3 shows entry 9 at column 1, row 1.
        for (int i = 0; i < 6 && s.page * 6 + i < list.size(); i++) {
            JsonObject clan = list.get(s.page * 6 + i);
            int col = i % 2;
            int row = i / 2;
            clanCard(clan, 28 + col * 456, 138 + row * 102, 448, 98,
                    mine.contains(ClanHubModel.string(clan, "id")));
        }
    }

    /**
     * Paints one clan tile and records it under clan:<id>. The notice preview reuses it with muted
     * set, so that copy records no hit and gets no hover.
     */
    private void clanCard(JsonObject clan, int x, int y, int w, int h, boolean interested) {
        String key = "clan:" + ClanHubModel.string(clan, "id");
        // Hover level from 0 to 1, which blends the tile fill from its resting shade to its
        // highlighted one.
        double h1 = hov(key);
        ChampionsPortalStyle.panel(c, x, y, w, h, UiTheme.mix(0xEE101B27, 0xF2172736, (float) h1), accent);
        if (interested) {
            GachaScene.rect(c, x + 2, y + 6, 2, h - 12, GOLD);
        }
        seal(x + 46, y + 47, 27, ClanHubModel.string(clan, "tag"), interested ? GOLD : accent);
        JsonObject rank = ClanHubModel.object(clan, "rank");
        // An empty rank object means the clan has no rank, so no emblem is drawn.
        if (rank.size() > 0) {
            ClanRankArt.emblem(c, ClanHubModel.string(rank, "icon"), x + 70, y + 74, 22, 1.0);
        }

        int tx = x + 88;
        int right = x + w - 12;
        // powerTag draws at the right edge first and returns its width, which comes off the name's
        // width so the two never overlap.
        int powerTag = powerTag(clan, right, y + 10);
        c.text(ClanHubModel.string(clan, "name"), tx, y + 11, 13, 0xFFE4EDF3, false, right - powerTag - 10 - tx);
        c.text(t("clan.members", ClanHubModel.number(clan, "members"), ClanHubModel.number(clan, "maxMembers"),
                ClanHubModel.number(clan, "online")), tx, y + 30, 10, 0xFF8C9DAC, false, right - tx);

        JsonObject notice = ClanHubModel.object(clan, "notice");
        String pitch = ClanHubModel.string(notice, "pitch");
        // The notice pitch is preferred; a blank pitch falls back to the clan description, and if
        // both are blank a dimmed placeholder takes their place.
        if (pitch.isBlank()) {
            pitch = ClanHubModel.string(clan, "description");
        }
        wrap(pitch.isBlank() ? t("clan.no_pitch") : pitch, tx, y + 47, 10, right - tx, 2,
                pitch.isBlank() ? 0xFF5E7080 : 0xFFC9D6DF);

        int cx = tx;
        // Role chips advance by each chip's width plus 4 px.
        for (String role : ClanFinderModel.strings(notice, "roles")) {
            cx += roleChip(cx, y + h - 22, role, true, false) + 4;
        }
        // The interested tag wins over the offered tag; a tile never shows both.
        if (interested) {
            String label = t("clan.interested");
            // The tag is the text width plus 20 px: 15 px on the left for the star and padding,
            // the rest on the right.
            int tagW = (int) Math.ceil(c.textWidth(label, 9)) + 20;
            ChampionsPortalStyle.plate(c, right - tagW, y + h - 22, tagW, 15, 3, UiTheme.withAlpha(GOLD, 0.16f));
            ClanRankArt.star(c, right - tagW + 8, y + h - 14.5, 4.5, GOLD);
            c.text(label, right - tagW + 15, y + h - 19, 9, GOLD, false, tagW - 16);
        } else if (ClanHubModel.flag(clan, "offered")) {
            String label = t("clan.offered");
            int tagW = (int) Math.ceil(c.textWidth(label, 9)) + 12;
            ChampionsPortalStyle.plate(c, right - tagW, y + h - 22, tagW, 15, 3, UiTheme.withAlpha(GREEN, 0.16f));
            c.text(label, right - tagW + 6, y + h - 19, 9, GREEN, false, tagW - 8);
        }

        // The selection outline is skipped below 1% hover so fading tiles do not leave a faint
        // frame.
        if (h1 > 0.01) {
            ChampionsPortalStyle.selection(c, x, y, w, h, h1, interested ? GOLD : accent);
        }
        hit(key, ClanHubModel.string(clan, "name"), x, y, w, h, true);
    }

    /**
     * Returns 0 for zero or negative power, so the caller reserves no space; otherwise the label
     * width plus 18 px for the icon and gap.
     */
    private int powerTag(JsonObject clan, int right, int y) {
        long power = ClanHubModel.number(clan, "power");
        if (power <= 0) {
            return 0;
        }
        String label = ClanHubModel.powerLabel(power);
        int labelW = (int) Math.ceil(c.textWidth(label, 12));
        ClanCoreArtwork.power(c, right - labelW - 9, y + 7, 6, GOLD);
        c.text(label, right - labelW, y + 1, 12, GOLD, false, labelW + 2);
        return labelW + 18;
    }

    /**
     * Modal for the clan named by s.detail. When the model has no entry for it the method returns
     * before dimming, so nothing is drawn or recorded.
     */
    private void clanDetail() {
        JsonObject clan = m.clanEntry(s.detail);
        if (clan.size() == 0) {
            return;
        }
        dim();
        double t = enter();
        int w = 640;
        int h = 316;
        int x = 160;
        // The panel starts 10 px low (y 122) at entry 0 and settles at y 112 as entry reaches 1.
        int y = 112 + (int) Math.round((1.0 - t) * 10);
        // A translucent plate offset 3 px down acts as the panel's drop shadow.
        ChampionsPortalStyle.plate(c, x - 2, y + 3, w + 4, h, 8, 0x55000000);
        ChampionsPortalStyle.panel(c, x, y, w, h, 0xFA0E1924, GOLD);

        boolean interested = m.interests().contains(s.detail);
        seal(x + 70, y + 74, 40, ClanHubModel.string(clan, "tag"), interested ? GOLD : CYAN);
        JsonObject rank = ClanHubModel.object(clan, "rank");
        if (rank.size() > 0) {
            ClanRankArt.emblem(c, ClanHubModel.string(rank, "icon"), x + 70, y + 148, 34, 1.0);
            c.text(ClanRankArt.tierName(rank, text), x + 70, y + 170, 10, ClanRankArt.color(rank), true, 120);
        }

        int tx = x + 136;
        int right = x + w - 20;
        c.text(ClanHubModel.string(clan, "name"), tx, y + 20, 19, 0xFFE4EDF3, false, right - tx - 40);
        c.text("[" + ClanHubModel.string(clan, "tag") + "] \u00B7 " + t("clan.members",
                ClanHubModel.number(clan, "members"), ClanHubModel.number(clan, "maxMembers"),
                ClanHubModel.number(clan, "online")), tx, y + 48, 10, 0xFF8C9DAC, false, right - tx);
        long power = ClanHubModel.number(clan, "power");
        if (power > 0) {
            ClanCoreArtwork.power(c, tx + 6, y + 72, 7, GOLD);
            c.text(t("clan.power", ClanHubModel.powerLabel(power)), tx + 18, y + 66, 12, GOLD, false, 260);
        }

        JsonObject notice = ClanHubModel.object(clan, "notice");
        sectionLabel(t("clan.pitch_title"), tx, y + 96);
        wrap(ClanHubModel.string(notice, "pitch").isBlank() ? t("clan.no_pitch")
                : ClanHubModel.string(notice, "pitch"), tx, y + 112, 11, right - tx, 3, 0xFFE4EDF3);
        if (!ClanHubModel.string(clan, "description").isBlank()) {
            sectionLabel(t("clan.description_title"), tx, y + 168);
            wrap(ClanHubModel.string(clan, "description"), tx, y + 184, 10, right - tx, 2, 0xFF8C9DAC);
        }

        sectionLabel(t("clan.wanted"), tx, y + 222);
        int cx = tx;
        List<String> wanted = ClanFinderModel.strings(notice, "roles");
        if (wanted.isEmpty()) {
            c.text(t("clan.any_role"), tx, y + 240, 10, 0xFF8C9DAC, false, 300);
        }
        for (String role : wanted) {
            cx += roleChip(cx, y + 238, role, true, false) + 4;
        }

        long declined = ClanHubModel.number(clan, "declinedLeft");
        // A card counts only when it exists and is neither paused nor expired; disabledReason
        // repeats the same test to choose its message for interest buttons.
        boolean owned = m.hasCard() && !ClanHubModel.flag(m.card(), "paused") && !ClanHubModel.flag(m.card(), "expired");
        String label = interested ? t("action.interest_off") : t("action.interest_on");
        // Enabled when idle, owned, and either removing an existing interest or still under
        // maxInterests (fallback 3). With 3 of 3 used, only clans already starred stay clickable.
        boolean enabled = !pending && owned && (interested || m.interests().size() < m.limit("maxInterests", 3));
        button("interest:" + s.detail, label, right - 220, y + h - 44, 220, 30, enabled, interested);
        // Star marker drawn at the start of the button.
        if (!interested) {
            // The star shows only on the add button, in grey when the button is disabled.
            ClanRankArt.star(c, right - 220 + 16, y + h - 29, 5, enabled ? GOLD : 0xFF5E6E7C);
        }

        // Note priority: a decline cooldown, then an existing offer, then the interest hint for
        // card owners, then the need-a-card text.
        String note = declined > 0 ? t("clan.declined_note", left(declined))
                : ClanHubModel.flag(clan, "offered") ? t("clan.offered_note")
                : owned ? t("clan.interest_note") : t("clan.need_card");
        // The note stops 230 px from the right edge to clear the 220 px button and a 10 px gap.
        wrap(note, tx, y + h - 40, 10, right - 230 - tx, 2,
                declined > 0 ? SALMON : 0xFF8C9DAC);
        button("detail-close", "\u00D7", x + w - 34, y + 8, 26, 22, true, false);
    }

    // ============================== The editor ================================

    private void editor() {
        panel(28, 104, 452, 336);
        int lx = 46;
        sectionLabel(t("editor.roles"), lx, 116);
        rightNote(t("editor.roles_count", s.roles.size(), 3), 462, 116,
                s.roles.isEmpty() ? GOLD : 0xFF8C9DAC);
        List<String> roles = ClanFinderProtocol.ROLES;
        // Four chips per row on a 104 px pitch, rows 28 px apart.
        for (int i = 0; i < roles.size(); i++) {
            String role = roles.get(i);
            int cx = lx + (i % 4) * 104;
            int cy = 133 + (i / 4) * 28;
            toggleChip("role:" + role, t("role." + role), cx, cy, 100, 24,
                    s.roles.contains(role), ClanFinderProtocol.roleColor(role),
                    s.roles.contains(role) || s.roles.size() < 3);
        }

        sectionLabel(t("editor.motivation"), lx, 196);
        int motivationMax = m.limit("motivationMax", 140);
        // Length counts code points, so an emoji stored as a surrogate pair counts once against
        // motivationMax.
        int motivationLen = s.motivation.codePointCount(0, s.motivation.length());
        // Gold at or above the maximum, dimmed below motivationMin (fallback 10), normal in
        // between.
        rightNote(motivationLen + " / " + motivationMax, 462, 196,
                motivationLen >= motivationMax ? GOLD
                        : motivationLen < m.limit("motivationMin", 10) ? 0xFF6F8190 : 0xFF8C9DAC);
        textField("motivation", s.motivation, t("editor.motivation_hint"), lx, 212, 416, 66, 3);

        sectionLabel(t("editor.periods"), lx, 290);
        for (int i = 0; i < ClanFinderProtocol.PERIODS.size(); i++) {
            String period = ClanFinderProtocol.PERIODS.get(i);
            toggleChip("period:" + period, t("period." + period), lx + i * 104, 306, 100, 22,
                    s.periods.contains(period), CYAN, true);
        }

        sectionLabel(t("editor.privacy"), lx, 338);
        rightNote(t("editor.privacy_note"), 462, 338, 0xFF8C9DAC);
        // An eye chip is open when its stat is not in s.hidden; hiding a stat removes it from the
        // preview built below.
        for (int i = 0; i < ClanFinderProtocol.STATS.size(); i++) {
            String stat = ClanFinderProtocol.STATS.get(i);
            eyeChip("hide:" + stat, t("stat." + stat), lx + (i % 4) * 104, 354 + (i / 4) * 26, 100, 22,
                    !s.hidden.contains(stat));
        }
        c.text(t("editor.language", languageName(language())), lx, 414, 9, 0xFF6F8190, false, 410);

        // ---- Live preview of the draft card ----
        c.text(t("editor.preview"), 500, 106, 10, 0xFF8C9DAC, false, 430);
        JsonObject preview = previewCard();
        // At 432 px wide playerCard treats the preview as wide, so it paints a portrait stage and
        // sets this frame's stage; interactive false means it records no hit.
        playerCard(preview, 500, 122, 432, 196, "preview", false);
        panel(500, 326, 432, 114);

        JsonObject card = m.card();
        // Same order as the header chip: draft, then paused, then expired, then live with time
        // left.
        String stateLabel = !m.hasCard() ? t("editor.state.draft")
                : ClanHubModel.flag(card, "paused") ? t("editor.state.paused")
                : ClanHubModel.flag(card, "expired") ? t("editor.state.expired")
                : t("editor.state.live", left(ClanHubModel.number(card, "expires") - now));
        int stateColor = !m.hasCard() ? 0xFF8C9DAC
                : ClanHubModel.flag(card, "paused") || ClanHubModel.flag(card, "expired") ? GOLD : GREEN;
        GachaScene.rect(c, 516, 343, 6, 6, stateColor);
        c.text(stateLabel, 528, 340, 11, 0xFFE4EDF3, false, 390);

        // A published card shows views, offers and interests; a draft shows how many days a
        // listing runs (fallback 7).
        String counters = m.hasCard() ? t("editor.counters", ClanHubModel.number(card, "views"),
                m.offers().size(), m.interests().size()) : t("editor.counters_draft",
                m.limit("listingDays", 7));
        c.text(counters, 516, 360, 10, 0xFF8C9DAC, false, 400);
        // The unsaved note is only for a published card, since a draft has nothing saved to differ
        // from.
        if (s.unsaved(m) && m.hasCard()) {
            c.text(t("editor.unsaved"), 516, 376, 9, GOLD, false, 400);
        }

        // Ready needs at least one role and a stripped motivation of at least motivationMin code
        // points, and never fewer than 1 even when the limit is 0 or negative.
        boolean ready = !s.roles.isEmpty() && s.motivation.strip().codePointCount(0, s.motivation.strip().length())
                >= Math.max(1, m.limit("motivationMin", 10));
        String publish = !m.hasCard() ? t("action.publish")
                : ClanHubModel.flag(card, "expired") ? t("action.renew") : t("action.save");
        // Publish enables when ready and there is something to send: unsaved edits, an expired
        // card to renew, or no card yet. Its label follows the same cases.
        button("publish", publish, 516, 398, 186, 30, !pending && ready
                && (s.unsaved(m) || ClanHubModel.flag(card, "expired") || !m.hasCard()), true);
        // One slot switches between the pause and resume keys, so the caller receives whichever
        // one applies to the card.
        boolean paused = ClanHubModel.flag(card, "paused");
        button(paused ? "resume" : "pause", t(paused ? "action.resume" : "action.pause"),
                708, 398, 106, 30, !pending && m.hasCard(), false);
        button("withdraw", t("action.withdraw"), 820, 398, 96, 30, !pending && m.hasCard(), false);
    }

    /** The draft as the board would show it, built from local state only. */
    private JsonObject previewCard() {
        JsonObject card = new JsonObject();
        JsonObject own = m.ownStats();
        JsonObject self = ClanHubModel.object(m.data(), "self");
        // The fixed id and the online flag make the preview read like a live listing in
        // playerCard.
        card.addProperty("id", "preview");
        card.addProperty("name", ClanHubModel.string(self, "name"));
        card.addProperty("online", true);
        JsonArray roles = new JsonArray();
        s.roles.forEach(roles::add);
        card.add("roles", roles);
        JsonArray periods = new JsonArray();
        s.periods.forEach(periods::add);
        card.add("periods", periods);
        JsonArray hidden = new JsonArray();
        s.hidden.forEach(hidden::add);
        card.add("hidden", hidden);
        card.addProperty("motivation", s.motivation.strip());
        card.addProperty("language", language());
        // Stamped with now, so a preview with no periods reads as updated just now.
        card.addProperty("updated", now);

        JsonObject stats = new JsonObject();
        stats.addProperty("character", ClanHubModel.string(own, "character"));
        // Hidden stats are left out entirely rather than blanked, so playerCard's has() checks
        // drop them just as they do for a published card.
        if (!s.hidden.contains("race")) {
            stats.addProperty("raceKey", ClanHubModel.string(own, "raceKey"));
            stats.addProperty("raceLabel", ClanHubModel.string(own, "raceLabel"));
        }
        if (!s.hidden.contains("class")) {
            stats.addProperty("classLabel", ClanHubModel.string(own, "classLabel"));
        }
        // Numeric stats are copied only when own has them, leaving the key absent otherwise.
        if (!s.hidden.contains("level") && own.has("level")) {
            stats.addProperty("level", ClanHubModel.number(own, "level"));
        }
        if (!s.hidden.contains("bp") && own.has("power")) {
            stats.addProperty("power", ClanHubModel.number(own, "power"));
        }
        if (!s.hidden.contains("prestige") && own.has("prestige")) {
            stats.addProperty("prestige", ClanHubModel.number(own, "prestige"));
        }
        if (!s.hidden.contains("saga")) {
            stats.addProperty("saga", ClanHubModel.string(own, "saga"));
        }
        // Forms are copied when present and not negative.
        if (!s.hidden.contains("forms") && ClanHubModel.number(own, "forms") >= 0 && own.has("forms")) {
            stats.addProperty("forms", ClanHubModel.number(own, "forms"));
        }
        if (!s.hidden.contains("characters") && own.has("characters")) {
            stats.addProperty("characters", ClanHubModel.number(own, "characters"));
        }
        card.add("stats", stats);
        // A hidden race also drops the appearance, so the preview portrait gets nothing to show.
        if (!s.hidden.contains("race")) {
            card.addProperty("appearance", ClanHubModel.string(own, "appearance"));
        }
        return card;
    }

    /**
     * Keeps the published card's language while that language is supported, a card exists and the
     * draft is untouched; any draft edit, or a missing or unsupported value, switches to the
     * client's current language.
     */
    private String language() {
        String existing = ClanHubModel.string(m.card(), "language");
        return ClanFinderProtocol.language(existing) && m.hasCard() && !s.draftDirty ? existing
                : ClanFinderLanguage.current();
    }

    // =============================== Offers ===================================

    private void offers() {
        // Offers need no filtering; with none, the empty text depends on whether the player has a
        // card yet.
        List<JsonObject> list = m.offers();
        if (list.isEmpty()) {
            empty(28, 104, 904, 336, t(m.hasCard() ? "empty.offers" : "empty.offers_no_card"), 4);
            if (!m.hasCard()) {
                button("goto:1", t("action.build_card"), 360, 386, 240, 30, true, false);
            }
            return;
        }
        // Four offers per page in a 2×2 grid of 448×164 tiles.
        for (int i = 0; i < 4 && s.page * 4 + i < list.size(); i++) {
            JsonObject offer = list.get(s.page * 4 + i);
            int col = i % 2;
            int row = i / 2;
            offerCard(offer, 28 + col * 456, 104 + row * 172, 448, 164);
        }
    }

    /**
     * The accept and decline keys carry the clan id, so the caller acts per clan rather than per
     * offer.
     */
    private void offerCard(JsonObject offer, int x, int y, int w, int h) {
        JsonObject clan = ClanHubModel.object(offer, "clan");
        String id = ClanHubModel.string(clan, "id");
        panel(x, y, w, h);
        GachaScene.rect(c, x + 2, y + 6, 2, h - 12, GREEN);
        seal(x + 44, y + 44, 25, ClanHubModel.string(clan, "tag"), GREEN);
        JsonObject rank = ClanHubModel.object(clan, "rank");
        if (rank.size() > 0) {
            ClanRankArt.emblem(c, ClanHubModel.string(rank, "icon"), x + 66, y + 68, 20, 1.0);
        }

        int tx = x + 84;
        int right = x + w - 14;
        int powerTag = powerTag(clan, right, y + 10);
        c.text(ClanHubModel.string(clan, "name"), tx, y + 11, 13, 0xFFE4EDF3, false, right - powerTag - 10 - tx);
        c.text(t("clan.members", ClanHubModel.number(clan, "members"), ClanHubModel.number(clan, "maxMembers"),
                ClanHubModel.number(clan, "online")), tx, y + 30, 10, 0xFF8C9DAC, false, right - tx);
        // Direct offers show a fixed line; others quote the recruiter's message when it is not
        // blank, followed by sender and age.
        if (ClanHubModel.flag(offer, "direct")) {
            wrap(t("offer.direct"), tx, y + 52, 10, right - tx, 2, 0xFF8C9DAC);
        } else {
            // The recruiter's own message, shown as a pulled quote.
            String message = ClanHubModel.string(offer, "message");
            if (!message.isBlank()) {
                GachaScene.rect(c, tx, y + 51, 1, 26, UiTheme.withAlpha(GREEN, 0.5f));
                wrap("\u201C" + message + "\u201D", tx + 8, y + 50, 10, right - tx - 8, 2, 0xFFD6E4EA);
            }
            // The sender line sits at y+82 under a quote and moves up to y+52 when there is no
            // message.
            c.text(t("offer.from", ClanHubModel.string(offer, "sender"),
                    ago(now - ClanHubModel.number(offer, "sentAt"))), tx, y + (message.isBlank() ? 52 : 82),
                    9, 0xFF8C9DAC, false, right - tx);
        }

        // expiresIn is a duration, not a timestamp, so it goes straight to left() without
        // subtracting now.
        long left = ClanHubModel.number(offer, "expiresIn");
        c.text(t("offer.expires", left(left)), x + 16, y + 104, 9, GOLD, false, w - 32);
        button("accept:" + id, t("action.accept"), x + 14, y + h - 42, 206, 30, !pending, true);
        button("decline:" + id, t("action.decline"), x + 228, y + h - 42, 206, 30, !pending, false);
    }

    // ============================= Recruiter board ============================

    private void board() {
        toolbarSearch(28, 104, 216, t("search.players"));
        popButton("pop:role", t("filter.role", s.role.isEmpty() ? t("filter.any") : t("role." + s.role)), 252, 104, 168);
        // bpFloor 0 means any; other indices read BP_FLOORS and append "+".
        popButton("pop:bp", t("filter.bp", s.bpFloor == 0 ? t("filter.any")
                : ClanHubModel.powerLabel(ClanFinderState.BP_FLOORS[s.bpFloor]) + "+"), 428, 104, 128);
        // Races arrive as [key, label] pairs; the button shows the matching label through
        // text.label, or the raw key when no pair matches.
        String race = s.race.isEmpty() ? t("filter.any")
                : m.races().stream().filter(r -> r[0].equals(s.race))
                .map(r -> text.label(r[1])).findFirst().orElse(s.race);
        popButton("pop:race", t("filter.race", race), 564, 104, 156);
        button("online", t("filter.online"), 728, 104, 92, 26, true, s.onlineOnly);
        popButton("pop:sort", t("sort.cards." + s.sort), 828, 104, 104);

        List<JsonObject> list = m.board(s);
        if (list.isEmpty()) {
            empty(28, 138, 904, 302, t(m.board().isEmpty() ? "empty.board" : "empty.filtered"), 4);
            return;
        }
        // Six cards per page in a 3×2 grid of 296×148; under 400 px wide, so board cards have no
        // portrait.
        for (int i = 0; i < 6 && s.page * 6 + i < list.size(); i++) {
            JsonObject card = list.get(s.page * 6 + i);
            int col = i % 3;
            int row = i / 3;
            playerCard(card, 28 + col * 304, 138 + row * 154, 296, 148,
                    "card:" + ClanHubModel.string(card, "id"), true);
        }
    }

    /** A player's listing card; wide cards also get a portrait stage. */
    private void playerCard(JsonObject card, int x, int y, int w, int h, String key, boolean interactive) {
        // Wide means at least 400 px: the 432 px editor preview qualifies, 296 px board cards do
        // not.
        boolean wide = w >= 400;
        double h1 = interactive ? hov(key) : 0;
        boolean interested = ClanHubModel.flag(card, "interested");
        boolean offered = ClanHubModel.flag(card, "offered");
        long declined = ClanHubModel.number(card, "declinedLeft");
        int border = interested ? GOLD : accent;
        ChampionsPortalStyle.panel(c, x, y, w, h, UiTheme.mix(0xEE101B27, 0xF2172736, (float) h1), border);
        if (interested) {
            GachaScene.rect(c, x + 2, y + 6, 2, h - 12, GOLD);
        }

        JsonObject stats = ClanHubModel.object(card, "stats");
        Set<String> hidden = new HashSet<>(ClanFinderModel.strings(card, "hidden"));

        int pad = wide ? 16 : 14;
        int tx = x + pad;
        int right = x + w - pad;

        // Wide cards reserve a 112 px portrait column on the left, and the text starts 14 px to
        // its right.
        if (wide) {
            int pw = 112;
            int ph = h - 24;
            int px = x + 12;
            int py = y + 12;
            portraitStage(px, py, pw, ph, ClanHubModel.string(card, "appearance"),
                    hidden.contains("race"));
            tx = px + pw + 14;
        }
        boolean online = ClanHubModel.flag(card, "online");
        GachaScene.rect(c, tx, y + 16, 5, 5, online ? GREEN : 0xFF536777);
        String lang = languageCode(ClanHubModel.string(card, "language"));
        // The language plate is its text plus 10 px, right-aligned; the name gets what is left
        // after the online dot and the plate.
        int langW = (int) Math.ceil(c.textWidth(lang, 9)) + 10;
        ChampionsPortalStyle.plate(c, right - langW, y + 11, langW, 14, 3, 0xFF1A2A37);
        c.text(lang, right - langW + 5, y + 14, 9, 0xFF8C9DAC, false, langW);
        c.text(ClanHubModel.string(card, "name"), tx + 10, y + 11, 13, 0xFFE4EDF3, false, right - langW - 8 - tx - 10);

        // A hidden race shows its hidden text and dims the line; a hidden class is simply dropped.
        // If both come out blank, the no-character text is shown.
        String race = hidden.contains("race") ? t("card.race_hidden")
                : text.label(ClanHubModel.string(stats, "raceLabel"));
        String cls = hidden.contains("class") ? "" : text.label(ClanHubModel.string(stats, "classLabel"));
        String line = race + (cls.isBlank() ? "" : " \u00B7 " + cls);
        if (line.isBlank()) {
            line = t("card.no_character");
        }
        c.text(line, tx, y + 30, 10, hidden.contains("race") ? 0xFF6F8190 : 0xFF8C9DAC, false, right - tx);

        // One stat rail; the detail view shows the full grid.
        int stx = tx;
        int sy = y + 46;
        // Power shows when present and positive; otherwise a lock appears only when bp is hidden,
        // and nothing at all when power is just absent. stx moves past each item so the next one
        // starts 10 px later.
        if (stats.has("power") && ClanHubModel.number(stats, "power") > 0) {
            ClanCoreArtwork.power(c, stx + 5, sy + 7, 6.5, GOLD);
            String power = ClanHubModel.powerLabel(ClanHubModel.number(stats, "power"));
            c.text(power, stx + 14, sy, 14, GOLD, false, 120);
            stx += 14 + (int) Math.ceil(c.textWidth(power, 14)) + 10;
        } else if (hidden.contains("bp")) {
            lock(stx + 4, sy + 3, 0xFF6F8190);
            c.text(t("card.bp_hidden"), stx + 14, sy + 3, 10, 0xFF6F8190, false, 100);
            stx += 14 + (int) Math.ceil(c.textWidth(t("card.bp_hidden"), 10)) + 10;
        }
        if (stats.has("level")) {
            String lv = t("card.level", ClanHubModel.number(stats, "level"));
            c.text(lv, stx, sy + 3, 10, 0xFFE4EDF3, false, 80);
            stx += (int) Math.ceil(c.textWidth(lv, 10)) + 10;
        }
        // Prestige is drawn only when positive and at least 30 px remain before the right edge.
        if (stats.has("prestige") && ClanHubModel.number(stats, "prestige") > 0 && stx < right - 30) {
            ClanRankArt.star(c, stx + 4, sy + 7, 4, GOLD);
            c.text(Long.toString(ClanHubModel.number(stats, "prestige")), stx + 10, sy + 3, 10, GOLD, false, 30);
        }

        // Roles that fit on one row, then the player's own words.
        int vx = tx;
        int vy = y + (wide ? 70 : 68);
        List<String> roles = ClanFinderModel.strings(card, "roles");
        if (roles.isEmpty()) {
            c.text(t("card.no_roles"), vx, vy + 3, 9, 0xFF6F8190, false, right - vx);
        }
        // Role chips stop at the first one that would overflow the right edge; later roles are
        // left out, not wrapped.
        for (String role : roles) {
            int chipW = roleChipWidth(role);
            if (vx + chipW > right) {
                break;
            }
            vx += roleChip(vx, vy, role, true, false) + 4;
        }
        String motivation = ClanHubModel.string(card, "motivation");
        int msgLines = wide ? 3 : 2;
        wrap(motivation.isBlank() ? t("card.no_motivation") : "\u201C" + motivation + "\u201D",
                tx, vy + 22, 10, right - tx, msgLines, motivation.isBlank() ? 0xFF5E7080 : 0xFFC9D6DF);

        // Footer: relationship state or play periods, plus the hidden-stat count.
        int fy2 = y + h - 20;
        String foot;
        int footColor = 0xFF8C9DAC;
        if (interested) {
            foot = t("card.interested");
            footColor = GOLD;
        } else if (offered) {
            foot = t("card.offered");
            footColor = GREEN;
        } else if (declined > 0) {
            foot = t("card.declined", left(declined));
            footColor = SALMON;
        } else {
            foot = periodsLine(card);
        }
        if (interested) {
            ClanRankArt.star(c, tx + 4, fy2 + 4.5, 4, GOLD);
        }
        // The footer text stops 60 px short of the right edge to leave room for the hidden-stat
        // note.
        c.text(foot, tx + (interested ? 12 : 0), fy2, 9, footColor, false, right - tx - 60);
        // Counts hidden stats, so a card hiding race and bp reports 2.
        String hiddenNote = hidden.isEmpty() ? "" : t("card.hidden_count", hidden.size());
        if (!hiddenNote.isBlank()) {
            int noteW = (int) Math.ceil(c.textWidth(hiddenNote, 9));
            lock(right - noteW - 9, fy2 + 1, 0xFF6F8190);
            c.text(hiddenNote, right - noteW, fy2, 9, 0xFF6F8190, false, noteW + 2);
        }

        if (h1 > 0.01) {
            ChampionsPortalStyle.selection(c, x, y, w, h, h1, border);
        }
        if (interactive) {
            hit(key, ClanHubModel.string(card, "name"), x, y, w, h, true);
        }
    }

    /**
     * With no periods, falls back to how long ago the card was updated; otherwise joins the
     * translated periods with ", " inside card.plays.
     */
    private String periodsLine(JsonObject card) {
        List<String> periods = ClanFinderModel.strings(card, "periods");
        if (periods.isEmpty()) {
            return t("card.updated", ago(now - ClanHubModel.number(card, "updated")));
        }
        StringBuilder out = new StringBuilder();
        for (String p : periods) {
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(t("period." + p));
        }
        return t("card.plays", out.toString());
    }

    /**
     * Modal for the board card named by s.detail; it returns before dimming when the model has no
     * such card.
     */
    private void cardDetail() {
        JsonObject card = m.boardCard(s.detail);
        if (card.size() == 0) {
            return;
        }
        dim();
        double t = enter();
        int w = 784;
        int h = 330;
        int x = 88;
        int y = 106 + (int) Math.round((1.0 - t) * 10);
        ChampionsPortalStyle.plate(c, x - 2, y + 3, w + 4, h, 8, 0x55000000);
        boolean interested = ClanHubModel.flag(card, "interested");
        ChampionsPortalStyle.panel(c, x, y, w, h, 0xFA0E1924, interested ? GOLD : CYAN);

        JsonObject stats = ClanHubModel.object(card, "stats");
        Set<String> hidden = new HashSet<>(ClanFinderModel.strings(card, "hidden"));
        boolean raceHidden = hidden.contains("race");

        // The portrait only uses the appearance once the detail for this card has arrived.
        JsonObject detail = m.detail();
        String appearance = ClanHubModel.string(detail, "id").equals(s.detail)
                ? ClanHubModel.string(detail, "appearance") : "";
        // The portrait column is 196 px wide; with no matching detail loaded, the stage gets a
        // blank appearance.
        portraitStage(x + 14, y + 14, 196, h - 28, appearance, raceHidden);

        // ---- Identity, stats, voice --------------------------------------
        int tx = x + 228;
        int right = x + w - 20;
        boolean online = ClanHubModel.flag(card, "online");
        GachaScene.rect(c, tx, y + 26, 6, 6, online ? GREEN : 0xFF536777);
        c.text(ClanHubModel.string(card, "name"), tx + 12, y + 18, 19, 0xFFE4EDF3, false, right - tx - 120);
        String status = (online ? t("card.online") : t("card.offline")) + " \u00B7 "
                + languageName(ClanHubModel.string(card, "language"));
        c.text(status, tx, y + 44, 10, 0xFF8C9DAC, false, right - tx - 40);
        // Names the character the stat grid below describes.
        String character = ClanHubModel.string(stats, "character");
        c.text(character.isBlank() ? t("card.strongest") : t("card.strongest_named", character),
                tx, y + 58, 9, 0xFF6F8190, false, right - tx);

        // A fixed order of eight stats laid out as two rows of four cells.
        String[] order = {"bp", "race", "class", "level", "prestige", "saga", "forms", "characters"};
        // Cell width is a quarter of the text column: x 88 and w 784 give tx 316 and right 852, so
        // (852 − 316) / 4 = 134 px per cell.
        int cellW = (right - tx) / 4;
        for (int i = 0; i < order.length; i++) {
            int cx = tx + (i % 4) * cellW;
            int cy = y + 76 + (i / 4) * 40;
            ChampionsPortalStyle.plate(c, cx, cy, cellW - 6, 34, 3, 0xC0122130);
            c.text(t("stat." + order[i]), cx + 8, cy + 5, 9, 0xFF8C9DAC, false, cellW - 20);
            String value = statValue(order[i], stats);
            // A hidden stat shows a lock whatever its value; a visible but blank value shows an em
            // dash, and bp is larger and gold.
            if (hidden.contains(order[i])) {
                lock(cx + 9, cy + 19, 0xFF6F8190);
                c.text(t("card.hidden"), cx + 19, cy + 18, 10, 0xFF6F8190, false, cellW - 30);
            } else {
                c.text(value.isBlank() ? "\u2014" : value, cx + 8, cy + 17, order[i].equals("bp") ? 13 : 11,
                        order[i].equals("bp") ? GOLD : 0xFFE4EDF3, false, cellW - 18);
            }
        }

        int roleY = y + 162;
        sectionLabel(t("card.roles_title"), tx, roleY);
        // Role chips start after the section title's width plus 10 px.
        int rx = tx + (int) Math.ceil(c.textWidth(t("card.roles_title"), 10)) + 10;
        for (String role : ClanFinderModel.strings(card, "roles")) {
            rx += roleChip(rx, roleY - 3, role, true, false) + 4;
        }
        c.text(periodsLine(card), tx, roleY + 18, 10, 0xFF8C9DAC, false, right - tx);
        wrap("\u201C" + ClanHubModel.string(card, "motivation") + "\u201D", tx, roleY + 38, 11,
                right - tx, 3, 0xFFD6E4EA);

        // ---- The recruit foot: message field or the reason it is blocked ----
        long declined = ClanHubModel.number(card, "declinedLeft");
        boolean offered = ClanHubModel.flag(card, "offered");
        boolean full = m.clanFull();
        int by = y + h - 50;
        GachaScene.rect(c, tx, by - 8, right - tx, 1, UiTheme.withAlpha(CYAN, 0.14f));
        // Reason priority: already offered, decline cooldown, clan full, then no quota left; blank
        // means recruiting is allowed.
        String reason = offered ? t("detail.offered") : declined > 0 ? t("detail.declined", left(declined))
                : full ? t("detail.full") : m.quotaLeft() <= 0 ? t("detail.quota") : "";
        boolean can = reason.isBlank() && !pending;
        // With no reason the message field shows; otherwise the reason takes its place, in green
        // for an existing offer and salmon for any other block.
        if (reason.isBlank()) {
            textField("message", s.message, t("detail.message_hint"), tx, by, right - tx - 176, 36, 2);
        } else {
            wrap(reason, tx, by + 4, 10, right - tx - 176, 2, offered ? GREEN : SALMON);
        }
        button("recruit", t("action.recruit"), right - 166, by, 166, 36, can, true);
        button("detail-close", "\u00D7", x + w - 34, y + 8, 26, 22, true, false);
    }

    /**
     * Returns blank for a missing numeric stat or an unknown key; cardDetail turns blank into an
     * em dash.
     */
    private String statValue(String key, JsonObject stats) {
        return switch (key) {
            case "bp" -> stats.has("power") ? ClanHubModel.powerLabel(ClanHubModel.number(stats, "power")) : "";
            case "race" -> text.label(ClanHubModel.string(stats, "raceLabel"));
            case "class" -> text.label(ClanHubModel.string(stats, "classLabel"));
            case "level" -> stats.has("level") ? Long.toString(ClanHubModel.number(stats, "level")) : "";
            case "prestige" -> stats.has("prestige") ? Long.toString(ClanHubModel.number(stats, "prestige")) : "";
            case "saga" -> text.label(ClanHubModel.string(stats, "saga"));
            case "forms" -> stats.has("forms") ? Long.toString(ClanHubModel.number(stats, "forms")) : "";
            case "characters" -> stats.has("characters") ? Long.toString(ClanHubModel.number(stats, "characters")) : "";
            default -> "";
        };
    }

    // ================================= Notice =================================

    private void notice() {
        panel(28, 104, 452, 336);
        int lx = 46;
        sectionLabel(t("notice.status"), lx, 116);
        // The whole row toggles the notice open or closed, and the switch knob is drawn over its
        // right end.
        button("notice-open", t(s.noticeOpen ? "notice.open" : "notice.closed"), lx, 132, 416, 30,
                !pending, s.noticeOpen);
        switchKnob(lx + 416 - 30, 143, s.noticeOpen);

        sectionLabel(t("notice.pitch"), lx, 176);
        int pitchMax = m.limit("pitchMax", 140);
        int pitchLen = s.pitch.codePointCount(0, s.pitch.length());
        rightNote(pitchLen + " / " + pitchMax, 462, 176,
                pitchLen >= pitchMax ? GOLD : 0xFF8C9DAC);
        textField("pitch", s.pitch, t("notice.pitch_hint"), lx, 192, 416, 82, 4);

        sectionLabel(t("notice.wanted"), lx, 288);
        // Uses the same three-role cap and wording as the player editor.
        rightNote(t("editor.roles_count", s.noticeRoles.size(), 3), 462, 288, 0xFF8C9DAC);
        for (int i = 0; i < ClanFinderProtocol.ROLES.size(); i++) {
            String role = ClanFinderProtocol.ROLES.get(i);
            toggleChip("nrole:" + role, t("role." + role), lx + (i % 4) * 104, 304 + (i / 4) * 28,
                    100, 24, s.noticeRoles.contains(role), ClanFinderProtocol.roleColor(role),
                    s.noticeRoles.contains(role) || s.noticeRoles.size() < 3);
        }

        // A closed notice can always be saved; an open one needs a stripped pitch of motivationMin
        // code points (never fewer than 1), the same limit key the player's motivation uses.
        boolean ready = !s.noticeOpen || s.pitch.strip().codePointCount(0, s.pitch.strip().length())
                >= Math.max(1, m.limit("motivationMin", 10));
        // Save enables only when idle, ready and the notice differs from the model's copy.
        button("pitch-save", t("action.save_notice"), lx, 398, 416, 30,
                !pending && ready && s.noticeUnsaved(m), true);

        // ---- The board entry preview: the clan the way players see it ------
        c.text(t("notice.preview"), 500, 106, 10, 0xFF8C9DAC, false, 430);
        // deepCopy keeps the preview's notice edits off the model's clan object.
        JsonObject preview = m.clan().deepCopy();
        JsonObject n = new JsonObject();
        n.addProperty("open", s.noticeOpen);
        n.addProperty("pitch", s.pitch.strip());
        JsonArray roles = new JsonArray();
        s.noticeRoles.forEach(roles::add);
        n.add("roles", roles);
        preview.add("notice", n);
        // The preview is muted so it records no hit and shows no hover. Restoring from the popover
        // alone matches paint's value here, because overlays only apply on tab 0.
        muted = true;
        clanCard(preview, 500, 122, 432, 98, false);
        muted = !s.popover.isEmpty();
        // A closed notice veils the preview and labels it closed.
        if (!s.noticeOpen) {
            ChampionsPortalStyle.plate(c, 500, 122, 432, 98, 4, 0xB00A111C);
            c.text(t("notice.closed_preview"), 716, 166, 11, GOLD, true, 400);
        }

        // ---- Clan statistics ----------------------------------------------
        panel(500, 232, 432, 208);
        c.text(t("notice.stats_title"), 516, 246, 11, accent, false, 400);
        // The card count is the unfiltered board size.
        statLine(516, 270, t("notice.stat_cards"), Long.toString(m.board().size()));
        statLine(516, 296, t("notice.stat_interested"), Long.toString(ClanHubModel.number(m.clan(), "interestedCount")));
        statLine(516, 322, t("notice.stat_members"),
                ClanHubModel.number(m.clan(), "members") + " / " + ClanHubModel.number(m.clan(), "maxMembers"));
        statLine(516, 348, t("notice.stat_quota"), m.quotaLeft() + " / " + m.limit("quotaMax", 10));
        String by = ClanHubModel.string(m.clan(), "noticeBy");
        if (!by.isBlank()) {
            c.text(t("notice.updated_by", by, ago(now - ClanHubModel.number(m.clan(), "noticeUpdated"))),
                    516, 380, 9, 0xFF6F8190, false, 400);
        }
        wrap(t("notice.footer"), 516, 400, 9, 400, 2, 0xFF6F8190);
    }

    /**
     * Label on the left, value right-aligned to x 916, and a faint rule 17 px below.
     */
    private void statLine(int x, int y, String label, String value) {
        c.text(label, x, y, 10, 0xFF8C9DAC, false, 300);
        double w = c.textWidth(value, 12);
        c.text(value, 916 - w, y - 1, 12, 0xFFE4EDF3, false, (int) w + 2);
        GachaScene.rect(c, x, y + 17, 400, 1, 0x182E4656);
    }

    // =============================== Recruiter sent ===========================

    private void sent() {
        // Sent offers, one row each.
        panel(28, 104, 560, 336);
        c.text(t("sent.title"), 46, 116, 11, accent, false, 520);
        List<JsonObject> list = m.sent();
        if (list.isEmpty()) {
            wrap(t("empty.sent"), 46, 146, 11, 520, 4, 0xFF8C9DAC);
        }
        // Five sent offers per page, in rows 60 px apart.
        for (int i = 0; i < 5 && s.page * 5 + i < list.size(); i++) {
            JsonObject item = list.get(s.page * 5 + i);
            int y = 138 + i * 60;
            ChampionsPortalStyle.plate(c, 40, y, 536, 54, 4, 0xC0122130);
            GachaScene.rect(c, 52, y + 14, 5, 5, ClanHubModel.flag(item, "online") ? GREEN : 0xFF536777);
            c.text(ClanHubModel.string(item, "name"), 62, y + 9, 12, 0xFFE4EDF3, false, 260);
            // Expiry text is right-aligned to x 564 inside the row.
            String expires = t("offer.expires", left(ClanHubModel.number(item, "expiresIn")));
            double w = c.textWidth(expires, 9);
            c.text(expires, 564 - w, y + 11, 9, GOLD, false, (int) w + 2);
            String byLine = ClanHubModel.flag(item, "direct") ? t("sent.direct") : t("sent.by",
                    ClanHubModel.string(item, "sender"), ago(now - ClanHubModel.number(item, "sentAt")));
            c.text(byLine, 52, y + 26, 9, 0xFF8C9DAC, false, 500);
            String msg = ClanHubModel.string(item, "message");
            if (!msg.isBlank()) {
                c.text("\u201C" + msg + "\u201D", 52, y + 39, 9, 0xFFB7C6D0, false, 510);
            }
        }

        // Players who declined, with the time left before they can be asked again.
        panel(600, 104, 332, 336);
        c.text(t("sent.declined_title"), 616, 116, 11, SALMON, false, 300);
        List<JsonObject> declined = m.declined();
        if (declined.isEmpty()) {
            wrap(t("sent.declined_empty", m.limit("declineHours", 72)), 616, 146, 10, 300, 5, 0xFF8C9DAC);
        }
        // Declined players are not paged; at most the first eight are listed, 34 px apart.
        for (int i = 0; i < Math.min(8, declined.size()); i++) {
            JsonObject item = declined.get(i);
            int y = 140 + i * 34;
            c.text(ClanHubModel.string(item, "name"), 616, y, 11, 0xFFE4EDF3, false, 170);
            String wait = t("sent.wait", left(ClanHubModel.number(item, "left")));
            double w = c.textWidth(wait, 9);
            c.text(wait, 916 - w, y + 2, 9, SALMON, false, (int) w + 2);
            GachaScene.rect(c, 616, y + 20, 300, 1, 0x182E4656);
        }
    }

    // =================================== Member ===============================

    private void member() {
        // The welcome view replaces the usual member view while s.welcome is set; both offer the
        // hub button, which is primary only when welcoming.
        panel(180, 104, 600, 336);
        JsonObject clan = m.clan();

        // Welcome view with rays around the seal.
        if (s.welcome) {
            // Rays turn slowly with age, and reduced motion fixes the angle at 0.
            ClanRankArt.rays(c, 480, 180, 46, 78, 12, reduced ? 0 : s.age * 0.15, GREEN, 0.22);
            seal(480, 180, 40, ClanHubModel.string(clan, "tag").isBlank() ? "K" : ClanHubModel.string(clan, "tag"), GREEN);
            c.text(t("member.welcome_title"), 480, 250, 18, 0xFFE4EDF3, true, 540);
            wrap(t("member.welcome_body", ClanHubModel.string(clan, "name")), 220, 282, 11, 520, 4, 0xFF8C9DAC);
            button("hub-open", t("hub"), 360, 386, 240, 30, !pending, true);
            return;
        }

        seal(480, 180, 40, ClanHubModel.string(clan, "tag").isBlank() ? "K" : ClanHubModel.string(clan, "tag"), CYAN);
        lock(472, 230, GOLD);
        c.text(t("member.title"), 480, 250, 18, 0xFFE4EDF3, true, 540);
        wrap(t("member.body", ClanHubModel.string(clan, "name")), 220, 282, 11, 520, 4, 0xFF8C9DAC);
        button("hub-open", t("hub"), 360, 386, 240, 30, !pending, false);
    }

    private void loading() {
        panel(28, 104, 904, 336);
        ChampionsPortalStyle.loading(c, 330, 272, 300, s.age, accent, reduced);
        c.text(t("loading"), 480, 250, 11, 0xFF8C9DAC, true, 400);
    }

    // =========================== Popovers (one open) ==========================

    private void popover() {
        List<String[]> options = new ArrayList<>();
        int x;
        int w;
        switch (s.popover) {
            case "role" -> {
                options.add(new String[]{"opt:role:*", t("filter.any")});
                for (String role : ClanFinderProtocol.ROLES) {
                    options.add(new String[]{"opt:role:" + role, t("role." + role)});
                }
                // The role popover lines up with the role button, which sits at a different x for
                // recruiters and players.
                x = m.recruiter() ? 252 : 376;
                w = m.recruiter() ? 168 : 196;
            }
            case "bp" -> {
                // Index 0 is any; every other index shows its BP_FLOORS value with "+".
                for (int i = 0; i < ClanFinderState.BP_FLOORS.length; i++) {
                    options.add(new String[]{"opt:bp:" + i, i == 0 ? t("filter.any")
                            : ClanHubModel.powerLabel(ClanFinderState.BP_FLOORS[i]) + "+"});
                }
                x = 428;
                w = 128;
            }
            case "race" -> {
                options.add(new String[]{"opt:race:*", t("filter.any")});
                for (String[] race : m.races()) {
                    options.add(new String[]{"opt:race:" + race[0], text.label(race[1])});
                }
                x = 564;
                w = 156;
            }
            case "sort" -> {
                String group = m.recruiter() ? "cards" : "clans";
                // Three sort orders, with keys grouped by whether cards or clans are being sorted.
                for (int i = 0; i < 3; i++) {
                    options.add(new String[]{"opt:sort:" + i, t("sort." + group + "." + i)});
                }
                x = m.recruiter() ? 768 : 580;
                w = m.recruiter() ? 164 : 196;
            }
            default -> {
                return;
            }
        }
        // Height is 24 px per option plus 8, capped so the panel ends by y 444. Thirteen options
        // would need 320 px and are cut to 310, which fits twelve rows (4 + 12 × 24 = 292 ≤ 310),
        // so the thirteenth is not drawn.
        int h = options.size() * 24 + 8;
        int y = 134;
        if (y + h > 444) {
            h = 444 - y;
        }
        ChampionsPortalStyle.plate(c, x - 1, y + 2, w + 2, h, 5, 0x66000000);
        ChampionsPortalStyle.panel(c, x, y, w, h, 0xFA101B27, accent);
        for (int i = 0; i < options.size(); i++) {
            if (y + 4 + (i + 1) * 24 > y + h) {
                break;
            }
            String[] option = options.get(i);
            // The current choice is drawn as primary.
            boolean selected = selectedOption(option[0]);
            button(option[0], option[1], x + 4, y + 4 + i * 24, w - 8, 22, true, selected);
        }
    }

    /**
     * Option keys read opt:<kind>:<value>; splitting with a limit of 3 keeps any further colons
     * inside the value, and "*" stands for no filter.
     */
    private boolean selectedOption(String key) {
        String[] parts = key.split(":", 3);
        return switch (parts[1]) {
            case "sort" -> parts[2].equals(Integer.toString(s.sort));
            case "role" -> parts[2].equals(s.role.isEmpty() ? "*" : s.role);
            case "bp" -> parts[2].equals(Integer.toString(s.bpFloor));
            case "race" -> parts[2].equals(s.race.isEmpty() ? "*" : s.race);
            default -> false;
        };
    }

    // ================================ Controls ================================

    private double hov(String key) {
        boolean focused = !muted && (key.equals(hover) || key.equals(focus));
        return s.hovers.getOrDefault(key, focused ? 1.0 : 0.0) * (muted ? 0 : 1);
    }

    /**
     * The label travels with the hit so the caller has text for the region.
     */
    private void hit(String key, String label, int x, int y, int w, int h, boolean enabled) {
        if (!muted) {
            hits.add(new ClanHubScene.Hit(key, label, x, y, w, h, enabled));
        }
    }

    private void panel(int x, int y, int w, int h) {
        ChampionsPortalStyle.panel(c, x, y, w, h, 0xEE101B27, accent);
    }

    /**
     * Primary styling needs the button to be enabled; a disabled button's hit label gets the
     * reason appended, as "<label> · <reason>".
     */
    private void button(String key, String label, int x, int y, int w, int h, boolean enabled, boolean primary) {
        double h1 = hov(key);
        primary = primary && enabled;
        ChampionsPortalStyle.button(c, x, y, w, h, h1, primary, enabled, accent);
        c.text(label, x + w / 2.0, y + (h - 11) / 2.0, 11,
                enabled ? (primary ? accent : 0xFFE4EDF3) : 0xFF8C9DAC, true, w - 16);
        hit(key, enabled ? label : label + " \u00B7 " + disabledReason(key), x, y, w, h, enabled);
    }

    /**
     * A disabled arrow's hit label is the page-boundary text instead of the glyph.
     */
    private void iconButton(String key, String glyph, int x, int y, int w, int h, boolean enabled) {
        ChampionsPortalStyle.iconButton(c, x, y, w, h, hov(key), false, enabled, accent);
        c.text(glyph, x + w / 2.0, y + (h - 11) / 2.0, 11, enabled ? 0xFFE4EDF3 : 0xFF8C9DAC, true, w - 6);
        hit(key, enabled ? glyph : t("page_boundary"), x, y, w, h, enabled);
    }

    private void popButton(String key, String label, int x, int y, int w) {
        // substring(4) strips "pop:", so "pop:sort" is open when s.popover is "sort".
        boolean open = s.popover.equals(key.substring(4));
        double h1 = hov(key);
        ChampionsPortalStyle.button(c, x, y, w, 26, h1, open, true, accent);
        c.text(label, x + 10, y + 8, 10, open ? accent : 0xFFE4EDF3, false, w - 26);
        double cx = x + w - 13;
        double cy = y + 13;
        GachaScene.line(c, cx - 3, cy - 1.5, cx, cy + 1.5, 1, open ? accent : 0xFF8C9DAC);
        GachaScene.line(c, cx, cy + 1.5, cx + 3, cy - 1.5, 1, open ? accent : 0xFF8C9DAC);
        hit(key, label, x, y, w, 26, true);
    }

    /**
     * The field takes w − 30 and a 26 px clear button sits at its right edge; clear disables when
     * the query is empty.
     */
    private void toolbarSearch(int x, int y, int w, String placeholder) {
        boolean focused = s.field.equals("search");
        double h1 = hov("field:search");
        ChampionsPortalStyle.button(c, x, y, w - 30, 26, h1, focused, true, accent);
        ClanRankArt.ring(c, x + 13, y + 12, 4.2, 1.2, focused ? accent : 0xFF8C9DAC);
        GachaScene.line(c, x + 16, y + 15, x + 19.5, y + 18.5, 1.4, focused ? accent : 0xFF8C9DAC);
        String query = s.query;
        if (query.isEmpty() && !focused) {
            c.text(placeholder, x + 26, y + 8, 10, 0xFF6F8190, false, w - 64);
        } else {
            // fitTail drops leading code points until the text fits w − 70, so the end of a long
            // query stays visible.
            String shown = fitTail(query, 10, w - 70);
            c.text(shown, x + 26, y + 8, 10, 0xFFE4EDF3, false, w - 60);
            if (focused && caretOn()) {
                String before = query.substring(0, Math.min(s.caret, query.length()));
                // Measured from where the shown tail starts, capped to the field, so the caret lines
                // up with the trimmed tail; a caret in the hidden head sits at the start.
                int start = query.length() - shown.length();
                double offset = Math.min(c.textWidth(before.length() > start ? before.substring(start) : "", 10), w - 64);
                GachaScene.rect(c, x + 26 + offset + 0.5, y + 7, 1, 12, accent);
            }
        }
        hit("field:search", placeholder, x, y, w - 30, 26, true);
        button("clear-search", "\u00D7", x + w - 26, y, 26, 26, !s.query.isEmpty(), false);
    }

    /**
     * Wraps the value to the field width, finds which wrapped line holds the caret, scrolls so
     * that line is visible and draws the caret there.
     */
    private void textField(String key, String value, String placeholder, int x, int y, int w, int h, int maxLines) {
        boolean focused = s.field.equals(key);
        String id = "field:" + key;
        double h1 = hov(id);
        ChampionsPortalStyle.plate(c, x, y, w, h, 4,
                focused ? 0xF0172836 : UiTheme.mix(0xE0121F2B, 0xEC1A2B39, (float) h1));
        GachaScene.rect(c, x + 4, y + h - 1, w - 8, 1, UiTheme.withAlpha(accent, focused ? 0.9f : 0.25f + 0.35f * (float) h1));

        int body = 10;
        int lineH = 14;
        int textW = w - 18;
        if (!value.isEmpty()) {
            List<String> lines = c.lines(value, body, textW);
            // Locate the caret: which wrapped line, and its x offset on it.
            int consumed = 0;
            int caretLine = lines.size() - 1;
            double caretX = 0;
            int[] starts = new int[lines.size()];
            // Maps each wrapped line to its start offset in value by searching forward from where
            // the previous line ended; if a line is not found verbatim, its start is taken as that
            // end point.
            for (int i = 0; i < lines.size(); i++) {
                int at = value.indexOf(lines.get(i), consumed);
                if (at < 0) {
                    at = consumed;
                }
                starts[i] = at;
                consumed = at + lines.get(i).length();
            }
            for (int i = 0; i < lines.size(); i++) {
                // The last line's range runs to length + 1 so a caret at the very end, caret ==
                // length, still lands on it.
                int end = i + 1 < lines.size() ? starts[i + 1] : value.length() + 1;
                if (s.caret >= starts[i] && s.caret < end) {
                    caretLine = i;
                    int within = Math.min(lines.get(i).length(), s.caret - starts[i]);
                    caretX = c.textWidth(lines.get(i).substring(0, Math.max(0, within)), body);
                    break;
                }
            }
            // Scroll so the caret's line is always visible.
            int first = Math.max(0, Math.min(caretLine - maxLines + 1, lines.size() - maxLines));
            // An unfocused field always shows from its first line.
            if (!focused) {
                first = 0;
            }
            for (int i = first; i < Math.min(lines.size(), first + maxLines); i++) {
                c.text(lines.get(i), x + 9, y + 8 + (i - first) * lineH, body, 0xFFE4EDF3, false, textW + 4);
            }
            if (focused && caretOn() && caretLine >= first && caretLine < first + maxLines) {
                // The caret x is capped at the text width so it never leaves the field.
                GachaScene.rect(c, x + 9 + Math.min(caretX, textW) + 0.5,
                        y + 7 + (caretLine - first) * lineH, 1, 12, accent);
            }
        } else {
            // An empty value shows the placeholder, and a focused empty field puts the caret at
            // the start.
            wrap(placeholder, x + 9, y + 8, body, textW, maxLines, 0xFF5E7080);
            if (focused && caretOn()) {
                GachaScene.rect(c, x + 9, y + 7, 1, 12, accent);
            }
        }
        hit(id, placeholder, x, y, w, h, true);
    }

    /**
     * Blinks on a one-second period, visible for the first 0.55 s of each; steady when reduced.
     */
    private boolean caretOn() {
        return reduced || s.caretAge % 1.0 < 0.55;
    }

    /**
     * Removes whole code points from the front, so a surrogate pair is never split.
     */
    private String fitTail(String value, double size, int width) {
        String out = value;
        while (!out.isEmpty() && c.textWidth(out, size) > width) {
            out = out.substring(out.offsetByCodePoints(0, 1));
        }
        return out;
    }

    private void toggleChip(String key, String label, int x, int y, int w, int h, boolean on, int color, boolean enabled) {
        double h1 = hov(key);
        // Chosen chips tint toward the role colour; unselected enabled chips blend with hover;
        // disabled chips use a flat dark fill.
        int fill = on ? UiTheme.mix(0xE5192937, color, 0.2f)
                : enabled ? UiTheme.mix(0xE0131F2B, 0xF02B4253, (float) h1) : 0xB0121C26;
        ChampionsPortalStyle.plate(c, x, y, w, h, 3, fill);
        GachaScene.rect(c, x + 2, y + 4, 2, h - 8, on ? color : UiTheme.withAlpha(color, 0.35f + 0.4f * (float) h1));
        if (on) {
            GachaScene.line(c, x + w - 15, y + h / 2.0, x + w - 12, y + h / 2.0 + 3, 1.3, color);
            GachaScene.line(c, x + w - 12, y + h / 2.0 + 3, x + w - 7, y + h / 2.0 - 3, 1.3, color);
        }
        c.text(label, x + 9, y + (h - 10) / 2.0 + 0.5, 10,
                on ? 0xFFE4EDF3 : enabled ? 0xFFAFC0CC : 0xFF56687A, false, w - (on ? 26 : 14));
        hit(key, label, x, y, w, h, enabled);
    }

    private void eyeChip(String key, String label, int x, int y, int w, int h, boolean visible) {
        double h1 = hov(key);
        int fill = visible ? UiTheme.mix(0xE0131F2B, 0xF02B4253, (float) h1) : UiTheme.mix(0xE0170F14, 0xF0281820, (float) h1);
        ChampionsPortalStyle.plate(c, x, y, w, h, 3, fill);
        eye(x + 11, y + h / 2.0, visible, visible ? CYAN : SALMON);
        // The caption shrinks to 9 when it would not fit at 10.
        double size = c.textWidth(label, 10) <= w - 25 ? 10 : 9;
        c.text(label, x + 21, y + (h - size) / 2.0 + 0.5, size, visible ? 0xFFE4EDF3 : 0xFFC59A92, false, w - 23);
        hit(key, label + " \u00B7 " + t(visible ? "editor.visible" : "editor.hidden"), x, y, w, h, true);
    }

    /**
     * The almond follows u = 3.2(1 − t²) for t from −1 to 1, spread over 12 px in 8 segments; a
     * closed eye draws only the upper lid plus a slash.
     */
    private void eye(double cx, double cy, boolean open, int color) {
        // An almond: open when shown, with the iris; a struck lash line when hidden.
        int n = 8;
        for (int i = 0; i < n; i++) {
            double t0 = -1 + 2 * i / (double) n;
            double t1 = -1 + 2 * (i + 1) / (double) n;
            double u0 = 3.2 * (1 - t0 * t0);
            double u1 = 3.2 * (1 - t1 * t1);
            GachaScene.line(c, cx + t0 * 6, cy - u0, cx + t1 * 6, cy - u1, 1, color);
            if (open) {
                GachaScene.line(c, cx + t0 * 6, cy + u0, cx + t1 * 6, cy + u1, 1, color);
            }
        }
        if (open) {
            GachaScene.rect(c, cx - 1.5, cy - 1.5, 3, 3, color);
        } else {
            GachaScene.line(c, cx - 5, cy + 3.5, cx + 5, cy - 4, 1.2, color);
        }
    }

    /**
     * A small padlock: a 6×5 body with a three-line shackle above it.
     */
    private void lock(double cx, double cy, int color) {
        GachaScene.rect(c, cx - 3, cy + 1, 6, 5, color);
        GachaScene.line(c, cx - 2, cy + 1, cx - 2, cy - 1.5, 1, color);
        GachaScene.line(c, cx + 2, cy + 1, cx + 2, cy - 1.5, 1, color);
        GachaScene.line(c, cx - 2, cy - 1.5, cx + 2, cy - 1.5, 1, color);
    }

    private void switchKnob(int x, int y, boolean on) {
        ChampionsPortalStyle.plate(c, x, y, 18, 9, 2, on ? UiTheme.withAlpha(GREEN, 0.35f) : 0xFF2A3644);
        // The knob sits at x + 10 when on and at x + 1 when off.
        ChampionsPortalStyle.plate(c, x + (on ? 10 : 1), y + 1, 7, 7, 2, on ? GREEN : 0xFF8C9DAC);
    }

    /**
     * Must agree with the width roleChip draws, since playerCard uses it to decide whether a chip
     * fits.
     */
    private int roleChipWidth(String role) {
        return (int) Math.ceil(c.textWidth(t("role." + role), 9)) + 16;
    }

    /**
     * Returns the chip width so callers can advance their x.
     */
    private int roleChip(int x, int y, String role, boolean positive, boolean chosen) {
        int color = ClanFinderProtocol.roleColor(role);
        String label = t("role." + role);
        int w = roleChipWidth(role);
        int h = 15;
        ChampionsPortalStyle.plate(c, x, y, w, h, 3, UiTheme.mix(0xE0131F2B, color, 0.14f));
        GachaScene.rect(c, x + 3, y + 5, 4, 4, color);
        c.text(label, x + 10, y + 3, 9, UiTheme.mix(0xFFE4EDF3, color, 0.25f), false, w - 11);
        return w;
    }

    private void seal(int cx, int cy, int r, String tag, int color) {
        // A hexagonal badge with side ticks and the clan's tag centred.
        for (int i = 0; i < 6; i++) {
            double a0 = Math.PI * 2 * i / 6 - Math.PI / 2;
            double a1 = Math.PI * 2 * (i + 1) / 6 - Math.PI / 2;
            c.triangle(cx, cy, UiTheme.withAlpha(color, 0.10f),
                    cx + Math.cos(a0) * r, cy + Math.sin(a0) * r, UiTheme.withAlpha(color, 0.04f),
                    cx + Math.cos(a1) * r, cy + Math.sin(a1) * r, UiTheme.withAlpha(color, 0.04f));
            GachaScene.line(c, cx + Math.cos(a0) * r, cy + Math.sin(a0) * r,
                    cx + Math.cos(a1) * r, cy + Math.sin(a1) * r, 1, UiTheme.withAlpha(color, 0.75f));
        }
        GachaScene.line(c, cx - r - 8, cy, cx - r - 3, cy, 1, color);
        GachaScene.line(c, cx + r + 3, cy, cx + r + 8, cy, 1, color);
        // Fit the tag to the face.
        double size = Math.min(14, r * 1.55 / Math.max(1, c.textWidth(tag.isBlank() ? "?" : tag, 1)));
        // Measures the tag at size 1 and scales it to span 1.55 r, capped at 14 and floored at 8;
        // r 27 with a unit width of 2 gives min(14, 20.9) = 14. A blank tag shows "?".
        c.text(tag.isBlank() ? "?" : tag, cx, cy - size * 0.45, Math.max(8, size), 0xFFE4EDF3, true, r * 2 - 8);
    }

    /**
     * The plate the portrait mounts on: faint floor lines, a flat bust when
     * portraits are off, and the {@link Stage} recorded for the caller.
     */
    private void portraitStage(int x, int y, int w, int h, String appearance, boolean hidden) {
        ChampionsPortalStyle.plate(c, x, y, w, h, 4, 0xC00A1119);
        int floor = hidden ? 0xFF6F8190 : CYAN;
        for (int i = 1; i < 5; i++) {
            // Four floor lines at 2, 8, 18 and 32 px above the base line, each stronger in alpha
            // than the one above it.
            int row = y + h - 18 - i * i * 2;
            GachaScene.rect(c, x + 6, row, w - 12, 1, UiTheme.withAlpha(floor, 0.03f + i * 0.012f));
        }
        GachaScene.rect(c, x + w / 4.0, y + h - 18, w / 2.0, 1, UiTheme.withAlpha(floor, 0.35f));
        GachaScene.rect(c, x + 4, y + h - 2, w - 8, 1, UiTheme.withAlpha(floor, 0.4f));
        // With portraits switched off in state, a drawn bust fills the plate instead.
        if (!s.portraits) {
            // Without portraits, a flat bust stands in.
            bust(x + w / 2.0, y + h - 19, Math.min(w * 0.34, h * 0.26),
                    hidden ? 0xFF3A4A58 : UiTheme.mix(0xFF2A3A48, floor, 0.25f));
        }
        if (hidden) {
            c.text(t("card.race_hidden_short"), x + w / 2.0, y + h - 14, 8, 0xFF6F8190, true, w - 8);
        }
        // Hidden cards pass no appearance on.
        stage = new Stage(x, y, w, h, hidden ? "" : appearance, hidden, floor);
    }

    /** The fallback silhouette: a disc head over half-disc shoulders. */
    private void bust(double cx, double base, double r, int color) {
        double headR = r * 0.42;
        // The head is 0.42 r across and centred 1.55 r above the base; the shoulders are a
        // half-disc of radius 0.95 r standing on the base.
        double headY = base - r * 1.55;
        int seg = 18;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg;
            double a1 = Math.PI * 2 * (i + 1) / seg;
            c.triangle(cx, headY, color,
                    cx + Math.cos(a0) * headR, headY + Math.sin(a0) * headR, color,
                    cx + Math.cos(a1) * headR, headY + Math.sin(a1) * headR, color);
        }
        double top = base - r * 0.95;
        double half = r * 0.95;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI + Math.PI * i / seg;
            double a1 = Math.PI + Math.PI * (i + 1) / seg;
            c.triangle(cx, base, color,
                    cx + Math.cos(a0) * half, base + Math.sin(a0) * (base - top), color,
                    cx + Math.cos(a1) * half, base + Math.sin(a1) * (base - top), color);
        }
    }

    private void sectionLabel(String label, int x, int y) {
        c.text(label, x, y, 10, accent, false, 300);
    }

    /**
     * Right-aligns the note so it ends at x = right.
     */
    private void rightNote(String note, int right, int y, int color) {
        double w = c.textWidth(note, 9);
        c.text(note, right - w, y + 1, 9, color, false, (int) w + 2);
    }

    /**
     * Draws up to maxLines lines spaced size + 4 apart, and ellipsizes the last one when more text
     * remains.
     */
    private void wrap(String label, int x, int y, double size, int width, int maxLines, int color) {
        List<String> lines = c.lines(label, size, width);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            String line = lines.get(i);
            if (i == maxLines - 1 && lines.size() > maxLines) {
                line = ellipsis(line, size, width);
            }
            c.text(line, x, y + i * (size + 4), size, color, false, width);
        }
    }

    /** Trim to the width a last line can actually claim before appending the mark. */
    private String ellipsis(String line, double size, int width) {
        String out = line;
        while (!out.isEmpty() && c.textWidth(out + "\u2026", size) > width) {
            // Trims whole code points so a surrogate pair is never split.
            out = out.substring(0, out.offsetByCodePoints(out.length(), -1));
        }
        return out.stripTrailing() + "\u2026";
    }

    /**
     * Glyph 4 draws the members artwork, any other value the reactor; the message is wrapped to 4
     * lines with 60 px margins.
     */
    private void empty(int x, int y, int w, int h, String message, int glyph) {
        panel(x, y, w, h);
        if (glyph == 4) {
            ClanCoreArtwork.members(c, x + w / 2.0, y + h / 2.0 - 40, 30, 0xFF41586A);
        } else {
            ClanCoreArtwork.reactor(c, x + w / 2.0, y + h / 2.0 - 40, 30, 0xFF41586A, s.age, true);
        }
        wrap(message, x + 60, y + h / 2 + 8, 12, w - 120, 4, 0xFF8C9DAC);
    }

    /**
     * The dim covers the body area at up to 0.62 alpha, rising with the entrance.
     */
    private void dim() {
        double t = enter();
        GachaScene.rect(c, 2, 86, 956, 452, UiTheme.withAlpha(0xFF050A11, (float) (0.62 * t)));
    }

    /**
     * A cubic ease-out over 0.18 s: at overlayAge 0.09 it gives 1 − 0.5³ = 0.875; reduced motion
     * returns 1 at once.
     */
    private double enter() {
        return reduced ? 1.0 : 1.0 - Math.pow(1.0 - Math.max(0, Math.min(1, s.overlayAge / 0.18)), 3);
    }

    /**
     * Only supplies text: it does not check that the key is disabled, and a pending request
     * overrides every reason.
     */
    private String disabledReason(String key) {
        if (pending) {
            return t("pending");
        }
        if (key.equals("info:chip")) {
            return m.player() ? t("chip.card_hint", m.limit("listingDays", 7))
                    : t("chip.quota_hint");
        }
        if (key.equals("previous") || key.equals("next")) {
            return t("page_boundary");
        }
        if (key.equals("clear-search")) {
            return t("search_empty");
        }
        // Explains publish in the order ready() checks it: roles, then motivation length,
        // otherwise nothing to save.
        if (key.equals("publish")) {
            if (s.roles.isEmpty()) {
                return t("why.roles");
            }
            if (s.motivation.strip().codePointCount(0, s.motivation.strip().length())
                    < Math.max(1, m.limit("motivationMin", 10))) {
                return t("why.motivation", m.limit("motivationMin", 10));
            }
            return t("why.no_changes");
        }
        if (key.equals("pause") || key.equals("resume") || key.equals("withdraw")) {
            return t("why.no_card");
        }
        if (key.startsWith("interest:")) {
            return m.hasCard() && !ClanHubModel.flag(m.card(), "paused") && !ClanHubModel.flag(m.card(), "expired")
                    ? t("why.interest_limit", m.limit("maxInterests", 3))
                    : t("why.need_card");
        }
        if (key.startsWith("role:") || key.startsWith("nrole:")) {
            return t("why.roles_max", 3);
        }
        if (key.equals("recruit")) {
            return t("why.recruit");
        }
        if (key.equals("pitch-save")) {
            return s.noticeOpen && s.pitch.strip().codePointCount(0, s.pitch.strip().length())
                    < Math.max(1, m.limit("motivationMin", 10))
                    ? t("why.pitch", m.limit("motivationMin", 10))
                    : t("why.no_changes");
        }
        return t("why.generic");
    }

    /**
     * Rounds down to whole minutes: 2880 minutes (two days) or more reads as days, 60 or more as
     * hours, otherwise minutes and never fewer than 1. 47 h 59 m reads 47 hours, and 20 s reads 1
     * minute.
     */
    private String left(long milliseconds) {
        long minutes = Math.max(0, milliseconds) / 60_000;
        if (minutes >= 2_880) {
            return t("time.days", minutes / 1_440);
        }
        if (minutes >= 60) {
            return t("time.hours", minutes / 60);
        }
        return t("time.minutes", Math.max(1, minutes));
    }

    /**
     * Under one minute reads as now; otherwise the same day and hour thresholds as left().
     */
    private String ago(long milliseconds) {
        long minutes = Math.max(0, milliseconds) / 60_000;
        if (minutes < 1) {
            return t("time.now");
        }
        if (minutes >= 2_880) {
            return t("time.ago_days", minutes / 1_440);
        }
        if (minutes >= 60) {
            return t("time.ago_hours", minutes / 60);
        }
        return t("time.ago_minutes", minutes);
    }

    /**
     * An unsupported or blank language falls back to the en_us name.
     */
    private String languageName(String language) {
        return t("language." + (ClanFinderProtocol.language(language) ? language : "en_us"));
    }

    /** Two upper-case letters for a supported language, otherwise a dash. */
    static String languageCode(String language) {
        return ClanFinderProtocol.language(language)
                ? language.substring(0, 2).toUpperCase(Locale.ROOT) : "\u2014";
    }

    /**
     * A readable fallback for a dotted identifier: its last segment with
     * underscores as spaces and the first letter capitalised.
     */
    static String prettify(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        // Only a dotted string with no spaces is reworked, e.g. "race.dark_elf" gives "Dark elf";
        // a trailing dot returns the input unchanged.
        if (raw.contains(".") && !raw.contains(" ")) {
            String last = raw.substring(raw.lastIndexOf('.') + 1).replace('_', ' ');
            return last.isEmpty() ? raw : Character.toUpperCase(last.charAt(0)) + last.substring(1);
        }
        return raw;
    }
}
