/*
 * Lays out and paints a portal screen for rift or last-stand entries in two modes: a paged catalog
 * when the PortalState has no selected entry, and a multi-page detail view for one entry. controls
 * builds the clickable Hit rectangles and draw paints the same screen. Both take their positions
 * from the shared card and roomHit helpers, so painted panels sit exactly under their hit areas.
 * Detail pages run in a fixed order: rooms first, then requirement pages, then one rewards page,
 * then information pages. detailPage clamps and writes back s.detailPage, so both controls and
 * draw can change the state they read.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class RiftScene {
    private RiftScene() {
    }

    /**
     * Places entry cards in a two-column grid; for example slot 3 lands in column 1, row 1, at x =
     * 242 + 348 = 590 and y = 154 + 96 = 250.
     */
    static PortalScene.Hit card(PortalModel.Entry e, int slot) {
        return new PortalScene.Hit("entry:" + e.id(), e.title(), 242 + (slot % 2) * 348,
                154 + (slot / 2) * 96, 338, 88, true);
    }

    private static int requirementPages(PortalState s) {
        return ChallengeBriefingScene.pages(ChallengeBriefingScene.requirements(s));
    }

    /**
     * Without an entry there are no detail pages; otherwise the 2 counts the rooms page and the
     * rewards page. For example 1 requirement page and 2 information pages give 5.
     */
    public static int detailPages(PortalState s) {
        return s.entry() == null ? 0 : 2 + requirementPages(s)
                + ChallengeBriefingScene.pages(ChallengeBriefingScene.information(s));
    }

    private static int detailPage(PortalState s) {
        // Clamps the stored page into 0..detailPages-1 and saves it back, so a page index left
        // over from a longer entry cannot point past the end. When the count is 0 the inner min
        // gives -1 and the max lifts it back to 0.
        s.detailPage = Math.max(0, Math.min(s.detailPage, detailPages(s) - 1));
        return s.detailPage;
    }

    private static boolean canCreate(PortalState s) {
        // A "new room" choice exists only while the entry has fewer rooms than its maximum; the
        // room list and paging both count it as one extra choice.
        return s.entry().rift().roomsCurrent() < s.entry().rift().roomsMax();
    }

    /**
     * An index past the existing rooms is the create slot, with key "rift-room:new". Room buttons
     * are disabled while a request is pending. Slots fill two columns, e.g. slot 3 is at x = 338 +
     * 286 = 624, y = 187 + 66 = 253.
     */
    private static PortalScene.Hit roomHit(PortalState s, int index, int slot) {
        List<PortalModel.RiftRoom> rooms = s.entry().rift().rooms();
        return new PortalScene.Hit(index < rooms.size() ? "rift-room:" + rooms.get(index).id() : "rift-room:new",
                index < rooms.size() ? "#" + rooms.get(index).number() : "@rift_new_room", 338 + (slot % 2) * 286,
                187 + (slot / 2) * 66, 272, 56, !s.pending);
    }

    /**
     * The same page and paging state drives draw, so the hits returned here match what was
     * painted.
     */
    public static List<PortalScene.Hit> controls(PortalState s) {
        ArrayList<PortalScene.Hit> hits = new ArrayList<>();
        if (s.entry() != null) {
            int page = detailPage(s);
            int reqPages = requirementPages(s);
            hits.add(new PortalScene.Hit("back", key(s, "@rift_back_catalog", "@last_stand_back_catalog"), 28, 94, 276,
                    34, true));
            hits.add(new PortalScene.Hit("detail-prev", "←", 832, 94, 40, 30, page > 0));
            hits.add(new PortalScene.Hit("detail-next", "→", 888, 94, 40, 30, page + 1 < detailPages(s)));
            if (page == 0) {
                int size = s.model().presentation().roomPageSize();
                // Room choices are the existing rooms plus the create slot when one is allowed.
                int choices = s.entry().rift().rooms().size() + (canCreate(s) ? 1 : 0);
                // Shows only the current room page, with local slots restarting at 0. For example,
                // with size 6, riftRoomPage 1 and 8 choices, indexes 6 and 7 become slots 0 and 1.
                for (int i = s.riftRoomPage * size; i < Math.min(choices, (s.riftRoomPage + 1) * size); i++)
                    hits.add(roomHit(s, i, i % size));
                // Pager arrows appear only when the choices need more than one page; each arrow is
                // disabled at its end.
                if (choices > size) {
                    hits.add(new PortalScene.Hit("rift-rooms-prev", "←", 338, 394, 40, 26, s.riftRoomPage > 0));
                    hits.add(new PortalScene.Hit("rift-rooms-next", "→", 856, 394, 40, 26,
                            (s.riftRoomPage + 1) * size < choices));
                }
            } else if (page == reqPages + 1) {
                // The rewards page is the one right after the last requirement page, so its index
                // moves with the number of requirement pages.
                int size = s.model().presentation().rewardPageSize();
                if (s.entry().riftRewards().size() > size) {
                    hits.add(new PortalScene.Hit("rift-rewards-prev", "←", 338, 394, 40, 26, s.riftRewardPage > 0));
                    hits.add(new PortalScene.Hit("rift-rewards-next", "→", 856, 394, 40, 26,
                            (s.riftRewardPage + 1) * size < s.entry().riftRewards().size()));
                }
            }
            // The shared briefing actions are added last in the detail view, after the navigation
            // and list hits.
            ChallengeBriefingScene.actions(hits, s, 320, 438, 608);
            return hits;
        }
        // Catalog view: a category column, search and sort, entry cards and the page controls.
        int categorySize = s.model().presentation().categoryPageSize();
        for (int i = s.categoryPage * categorySize; i < Math.min(s.model().categories().size(),
                (s.categoryPage + 1) * categorySize); i++) {
            PortalModel.Category category = s.model().categories().get(i);
            // Category rows use the index within the page, so each category page starts again at y
            // = 175.
            hits.add(new PortalScene.Hit("category:" + category.id(), category.title(), 28,
                    175 + (i % categorySize) * 42, 190, 34, true));
        }
        if (s.model().categories().size() > categorySize) {
            hits.add(new PortalScene.Hit("categories-prev", "←", 28, 397, 40, 26, s.categoryPage > 0));
            hits.add(new PortalScene.Hit("categories-next", "→", 178, 397, 40, 26,
                    (s.categoryPage + 1) * categorySize < s.model().categories().size()));
        }
        // The search box shows the typed query, or a placeholder key while the query is empty.
        hits.add(new PortalScene.Hit("search", s.query.isEmpty() ? "@rift_search" : s.query, 242, 94, 450, 34, true));
        // Sort value 0 means unsorted, 1 ascending, and any other value descending.
        String sort = s.sort == 0 ? "@rift_sort"
                : s.sort == 1 ? "@challenge_sort_ascending" : "@challenge_sort_descending";
        hits.add(new PortalScene.Hit("sort", sort, 723, 94, 205, 34, true));
        List<PortalModel.Entry> list = s.filtered();
        int size = s.model().pageSize();
        for (int i = s.page * size; i < Math.min(list.size(), (s.page + 1) * size); i++)
            hits.add(card(list.get(i), i % size));
        // Previous and next are enabled by the local page position or, for server search, by a
        // non-blank cursor from the model, so paging can go past what is loaded locally.
        hits.add(new PortalScene.Hit("prev", "←", 242, 442, 52, 28,
                s.page > 0 || (s.model().serverSearch() && !s.model().previousCursor().isBlank())));
        hits.add(new PortalScene.Hit("next", "→", 876, 442, 52, 28,
                (s.page + 1) * size < list.size() || (s.model().serverSearch() && !s.model().nextCursor().isBlank())));
        // The query button appears only for server-side search and is disabled while a request is
        // pending.
        if (s.model().serverSearch())
            hits.add(new PortalScene.Hit("query", "@challenge_query", 470, 442, 230, 28, !s.pending));
        ChallengeBriefingScene.actions(hits, s, 242, 478, 686);
        return hits;
    }

    /**
     * Paints the shared background first, then the catalog or the detail view, depending on
     * whether an entry is selected.
     */
    public static void draw(GachaScene.Canvas c, PortalState s, boolean reduced) {
        ChallengeBriefingScene.surface(c);
        if (s.entry() == null)
            catalog(c, s, reduced);
        else
            detail(c, s, reduced);
    }

    private static void catalog(GachaScene.Canvas c, PortalState s, boolean reduced) {
        PortalModel.RiftStyle style = s.model().riftStyle();
        // With no entry to check, the accent depends on whether the selected category is "pvp".
        int accent = style.modeAccent(isPvp(s, null));
        List<PortalModel.Entry> list = s.filtered();
        ChampionsPortalStyle.panel(c, 20, 137, 206, 305, 0xFF101B27, accent);
        c.text(s.text("@rift_modes"), 30, 153, 12, accent, false, 182);
        c.text(s.text(key(s, style.roomsTitle(), "@last_stand_rooms")), 242, 139, 10, accent, false, 680);
        // The mode subtitle and room count go under the category panel only when there are at most
        // two categories.
        if (s.model().categories().size() <= 2) {
            wrapped(c, s.text(style.modeSubtitle(isPvp(s, null))), 30, 277, 180, 3, 11, 0xFF8C9DAC);
            wrapped(c, s.text(key(s, "@rift_rooms_count", "@last_stand_rooms_count") + "|" + list.size()), 30, 348,
                    180, 3, 10, accent);
        }
        if (list.isEmpty()) {
            ChampionsPortalStyle.panel(c, 242, 154, 686, 280, 0xFF101B27, accent);
            c.text(s.text(style.emptyRoomTitle()), 585, 265, 17, 0xFFE4EDF3, true, 630);
            c.text(s.text(key(s, "@rift_empty_hint", "@last_stand_empty_hint")), 585, 299, 11, 0xFF8C9DAC, true, 630);
        }
        int size = s.model().pageSize();
        for (int i = s.page * size; i < Math.min(list.size(), (s.page + 1) * size); i++) {
            PortalModel.Entry e = list.get(i);
            PortalScene.Hit h = card(e, i % size);
            PortalModel.RiftInfo info = e.rift();
            int x = h.x(), y = h.y(), color = style.modeAccent(isPvp(s, e));
            ChampionsPortalStyle.panel(c, x, y, h.w(), h.h(), 0xFF101B27, color);
            ChampionsPortalStyle.plate(c, x + 8, y + 12, 62, 62, 4, 0xFF09131E);
            ChallengeBriefingScene.icon(c, e, s.model(), x + 13, y + 17, 52);
            c.text(s.text(e.title()), x + 82, y + 11, 13, 0xFFE4EDF3, false, 244);
            c.text(stateLabel(s, info), x + 82, y + 34, 10, info.locked() ? 0xFFFF9B9B : color, false, 244);
            c.text(s.text("@rift_room_slots|" + info.roomsCurrent() + "|" + info.roomsMax()), x + 82, y + 53, 10,
                    0xFF8C9DAC, false, 244);
            // Capacity is rooms times players per room, with players per room counted as at least
            // 1. For example, 3 rooms with playersMax 0 show a capacity of 3.
            c.text(
                    s.text("@rift_players_total|" + info.playersTotal() + "|"
                            + info.roomsMax() * Math.max(1, info.playersMax())),
                    x + 82, y + 69, 9, 0xFF8C9DAC, false, 244);
            // The committed entry's card gets the commit effect, which is skipped in reduced mode
            // as PortalScene decides.
            if (e.id().equals(s.committedEntry))
                PortalScene.commitEffect(c, s, x, y, h.w(), h.h(), reduced);
        }
        // The page count rounds up and never drops below 1. For example, 13 entries at size 6 give
        // (13 + 5) / 6 = 3, and an empty list shows page 1 of 1. It is hidden for server search,
        // where the total is not known locally.
        if (!s.model().serverSearch())
            c.text(s.text("@page|" + (s.page + 1) + "|" + Math.max(1, (list.size() + size - 1) / size)), 585, 451, 11,
                    0xFF8C9DAC, true, 500);
    }

    private static void detail(GachaScene.Canvas c, PortalState s, boolean reduced) {
        PortalModel.Entry e = s.entry();
        PortalModel.RiftStyle style = s.model().riftStyle();
        int accent = style.modeAccent(isPvp(s, e));
        int page = detailPage(s);
        int reqPages = requirementPages(s);
        ChampionsPortalStyle.panel(c, 28, 140, 276, 286, 0xFF101B27, accent);
        ChampionsPortalStyle.panel(c, 320, 140, 608, 286, 0xFF101B27, accent);
        ChallengeBriefingScene.icon(c, e, s.model(), 44, 156, 56);
        wrapped(c, s.text(e.title()), 112, 158, 176, 2, 15, 0xFFE4EDF3);
        c.text(s.text(style.modeTitle(isPvp(s, e))), 112, 201, 10, accent, false, 170);
        wrapped(c, s.text(e.subtitle()), 44, 229, 244, 2, 10, 0xFF8C9DAC);
        selectedRoom(c, s, accent);
        // With 2 requirement pages, for example, page 0 is room information, pages 1 and 2 are
        // requirements, page 3 is rewards, and page 4 onward uses the detail title.
        String heading = page == 0 ? key(s, "@rift_room_information", "@last_stand_room_information")
                : page <= reqPages ? s.model().presentation().requirementsTitle()
                        : page == reqPages + 1 ? "@rift_rewards" : s.model().presentation().detailTitle();
        // On the rewards page the heading is narrowed to 350 so that it ends at x = 688, before
        // the PvP multiplier drawn at x = 705.
        c.text(s.text(heading), 338, 156, 13, accent, false, page == reqPages + 1 ? 350 : 556);
        c.text(s.text("@page|" + (page + 1) + "|" + detailPages(s)), 710, 105, 10, 0xFF8C9DAC, true, 218);
        if (page == 0)
            rooms(c, s, accent);
        else if (page <= reqPages) {
            // Requirement page p shows chunk p - 1 of the requirement lines; an empty list shows a
            // single message instead.
            List<ChallengeBriefingScene.Line> lines = ChallengeBriefingScene.requirements(s);
            if (lines.isEmpty())
                wrapped(c, s.text("@challenge_requirements_empty"), 338, 190, 554, 3, 12, 0xFF8C9DAC);
            else
                ChallengeBriefingScene.lines(c, lines, page - 1, 338, 190);
        } else if (page == reqPages + 1)
            rewards(c, s, accent);
        else
            ChallengeBriefingScene.lines(c, ChallengeBriefingScene.information(s), page - reqPages - 2, 338, 190);
        if (e.id().equals(s.committedEntry))
            PortalScene.commitEffect(c, s, 28, 140, 276, 286, reduced);
    }

    private static void selectedRoom(GachaScene.Canvas c, PortalState s, int accent) {
        PortalModel.RiftInfo info = s.entry().rift();
        PortalModel.RiftStyle style = s.model().riftStyle();
        // Looks up the selected room by id; null covers no selection and the create slot, whose id
        // matches no room.
        PortalModel.RiftRoom room = info.rooms().stream().filter(r -> r.id().equals(s.riftRoom)).findFirst()
                .orElse(null);
        GachaScene.rect(c, 44, 266, 244, 1, 0xFF263747);
        // The status turns red when the entry is locked or the selected room is full; otherwise it
        // uses the accent.
        c.text(room == null ? stateLabel(s, info)
                : "#" + room.number() + " · "
                        + s.text(room.full() ? style.fullLabel()
                                : room.active() ? style.activeLabel() : style.openLabel()),
                44, 280, 11, !info.locked() && (room == null || !room.full()) ? accent : 0xFFFF9B9B, false, 244);
        if (room == null) {
            wrapped(c, s.text(key(s, "@rift_new_room_hint", "@last_stand_new_room_hint")), 44, 306, 244, 3, 11,
                    0xFF8C9DAC);
            return;
        }
        if (style.showCreator())
            c.text(s.text(style.creatorLabel()) + ": "
                    + (room.creator().isBlank() ? s.text("@rift_waiting_creator") : room.creator()),
                    44, 303, 10, 0xFFE4EDF3, false, 244);
        if (style.showPlayers()) {
            c.text(s.text(style.playersLabel()) + ": " + room.playersCurrent() + "/" + room.playersMax(), 44, 322, 10,
                    0xFF8C9DAC, false, 244);
            c.text(names(room.players(), style.maxRoomNames()), 44, 340, 9, 0xFF8C9DAC, false, 244);
        }
        // Progress is drawn only when there are stages, and the bar fill is 244 times the room's
        // ratio.
        if (style.showProgress() && room.stageTotal() > 0) {
            c.text(s.text(style.stageLabel()) + " " + room.stage() + "/" + room.stageTotal() + " · "
                    + Math.round(room.ratio() * 100.0) + "%", 44, 361, 10, accent, false, 244);
            GachaScene.rect(c, 44, 380, 244, 3, 0xFF263747);
            GachaScene.rect(c, 44, 380, 244 * room.ratio(), 3, accent);
        }
        // Times are shown as remaining / total, only when the room has a positive total duration.
        if (style.showTimer() && room.secondsTotal() > 0)
            c.text(s.text(style.timerLabel()) + ": " + time(room.secondsRemaining()) + " / "
                    + time(room.secondsTotal()), 44, 398, 10, 0xFF8C9DAC, false, 244);
    }

    private static void rooms(GachaScene.Canvas c, PortalState s, int accent) {
        int size = s.model().presentation().roomPageSize();
        List<PortalModel.RiftRoom> rooms = s.entry().rift().rooms();
        int choices = rooms.size() + (canCreate(s) ? 1 : 0);
        // The message is shown when there are no rooms and none can be created; the loop below
        // then draws nothing.
        if (choices == 0)
            wrapped(c, s.text("@rift_no_room"), 338, 194, 554, 3, 12, 0xFF8C9DAC);
        for (int i = s.riftRoomPage * size; i < Math.min(choices, (s.riftRoomPage + 1) * size); i++) {
            PortalScene.Hit h = roomHit(s, i, i % size);
            int x = h.x(), y = h.y();
            // Compares hit keys, so the create slot counts as selected when s.riftRoom is "new".
            boolean selected = h.key().equals("rift-room:" + s.riftRoom);
            ChampionsPortalStyle.panel(c, x, y, h.w(), h.h(), selected ? 0xFF243D4D : 0xFF142330,
                    selected ? accent : 0xFF8C9DAC);
            if (selected)
                ChampionsPortalStyle.selection(c, x, y, h.w(), h.h(), 1, accent);
            // An index equal to the room count can only be the create slot, because choices exceed
            // the room count only when canCreate holds.
            if (i == rooms.size())
                c.text(s.text("@rift_new_room"), x + 12, y + 20, 12, accent, false, 248);
            else {
                PortalModel.RiftRoom room = rooms.get(i);
                c.text("#" + room.number() + " · "
                        + (room.creator().isBlank() ? s.text("@rift_waiting_creator") : room.creator()), x + 12, y + 11,
                        11, 0xFFE4EDF3, false, 248);
                c.text(s.text(room.full() ? s.model().riftStyle().fullLabel()
                        : room.active() ? s.model().riftStyle().activeLabel() : s.model().riftStyle().openLabel()),
                        x + 12, y + 33, 9, room.full() ? 0xFFFF9B9B : 0xFF8C9DAC, false, 180);
                c.text(room.playersCurrent() + "/" + room.playersMax(), x + 221, y + 33, 10, accent, false, 40);
            }
        }
        if (choices > size)
            c.text(s.text("@rift_room_page|" + (s.riftRoomPage + 1) + "|" + ((choices + size - 1) / size)), 617, 401,
                    10, 0xFF8C9DAC, true, 450);
    }

    private static void rewards(GachaScene.Canvas c, PortalState s, int accent) {
        List<PortalModel.RiftReward> rewards = s.entry().riftRewards();
        int size = s.model().presentation().rewardPageSize();
        if (isPvp(s, s.entry())) {
            PortalModel.RiftInfo info = s.entry().rift();
            PortalModel.RiftRoom room = info.rooms().stream().filter(r -> r.id().equals(s.riftRoom)).findFirst()
                    .orElse(null);
            // The base multiplier is at least 1. In "pvp" mode the bonus above 1 is split among
            // the room's current players, counted as at least 1. For example, base 3 with 4
            // players gives 1 + 2/4 = 1.5. An entry that is PvP only by category keeps the full
            // base.
            double base = Math.max(1, info.rewardMultiplier());
            double multiplier = "pvp".equalsIgnoreCase(info.mode())
                    ? 1 + ((base - 1) / (room == null ? 1 : Math.max(1, room.playersCurrent())))
                    : base;
            // Trims the two-decimal text, so 2.00 shows as "2" and 1.50 as "1.5"; other values
            // such as 1.67 keep both digits.
            c.text(s.text("@rift_pvp_multiplier|" + String.format(Locale.ROOT, "%.2f", multiplier)
                    .replace(".00", "").replace(".50", ".5")), 705, 158, 10, accent, false, 191);
        }
        if (rewards.isEmpty())
            wrapped(c, s.text(key(s, "@rift_rewards_empty", "@last_stand_rewards_empty")), 338, 194, 554, 3, 12,
                    0xFF8C9DAC);
        int first = s.riftRewardPage * size;
        for (int i = first; i < Math.min(rewards.size(), first + size); i++) {
            PortalModel.RiftReward r = rewards.get(i);
            int y = 184 + (i - first) * 66;
            ChampionsPortalStyle.plate(c, 338, y, 558, 58, 4, 0xFF142330);
            // A blank reward icon falls back to the theme icon for the reward's tier.
            String icon = r.icon().isBlank() ? s.model().theme().tiers().get(r.tier()).icon() : r.icon();
            // Icon source priority: remote URL (with the texture icon passed along), then item,
            // then plain texture.
            if (!r.iconUrl().isBlank())
                c.remoteIcon(r.iconUrl(), icon, 348, y + 11, 32, 0xFFFFFFFF);
            else if (!r.item().isBlank())
                c.item(r.item(), 348, y + 11, 32);
            else
                c.texture(icon, 348, y + 11, 32, 32, 0xFFFFFFFF);
            c.text(s.text(r.title()), 392, y + 8, 12, 0xFFE4EDF3, false, 492);
            String stage = r.stage() > 0 ? s.text("@rift_reward_stage|" + r.stage()) + " · " : "";
            // The chance uses one decimal and drops a trailing ".0", so 12.0 shows "12%" while 7.5
            // stays "7.5%".
            String chance = r.guaranteed() ? s.text("@rift_guaranteed")
                    : String.format(Locale.ROOT, "%.1f%%", r.chance()).replace(".0%", "%");
            // Guaranteed resource rewards show only the stage or the guaranteed label, with no
            // quantity or chance.
            String meta = r.guaranteed() && r.kind().equals("resource")
                    ? r.stage() > 0 ? s.text("@rift_reward_stage|" + r.stage()) : s.text("@rift_guaranteed")
                    : stage + "x" + r.quantity() + " · " + chance;
            c.text(meta, 392, y + 26, 10, accent, false, 492);
            if (!r.description().isBlank())
                c.text(s.text(r.description()), 392, y + 43, 9, 0xFF8C9DAC, false, 492);
        }
        // The reward page count rounds up, e.g. 7 rewards at size 3 give 3 pages; it is shown only
        // when there is more than one page.
        if (rewards.size() > size)
            c.text(s.text("@rift_reward_page|" + (s.riftRewardPage + 1) + "|" + ((rewards.size() + size - 1) / size)),
                    617, 401, 10, 0xFF8C9DAC, true, 450);
    }

    /**
     * Picks the last-stand text key when the model kind is "last_stand", and the rift key for
     * every other kind.
     */
    private static String key(PortalState s, String rift, String lastStand) {
        return s.model().kind().equals("last_stand") ? lastStand : rift;
    }

    /**
     * With no entry, only the selected category decides. For an entry, either its rift mode or its
     * category being "pvp", in any case, is enough.
     */
    private static boolean isPvp(PortalState s, PortalModel.Entry e) {
        return e == null ? "pvp".equalsIgnoreCase(s.category)
                : "pvp".equalsIgnoreCase(e.rift().mode()) || "pvp".equalsIgnoreCase(e.category());
    }

    /**
     * Locked takes precedence over active, and active over open.
     */
    private static String stateLabel(PortalState s, PortalModel.RiftInfo info) {
        PortalModel.RiftStyle style = s.model().riftStyle();
        return s.text(info.locked() ? style.lockedLabel() : info.active() ? style.activeLabel() : style.openLabel());
    }

    /**
     * Lists up to max names and then counts the rest, e.g. five names with max 3 give "a · b · c ·
     * +2"; an empty list gives a dash.
     */
    private static String names(List<String> names, int max) {
        if (names.isEmpty())
            return "—";
        int count = Math.min(max, names.size());
        return String.join(" · ", names.subList(0, count))
                + (names.size() > count ? " · +" + (names.size() - count) : "");
    }

    /**
     * Rounds up to whole seconds and clamps negatives to zero. For example, 125.2 gives "02:06".
     * Minutes are not wrapped into hours, so 3700 gives "61:40".
     */
    private static String time(double seconds) {
        long value = (long) Math.ceil(Math.max(0, seconds));
        return String.format(Locale.ROOT, "%02d:%02d", value / 60, value % 60);
    }

    /**
     * Wraps text to the width and draws at most max lines, spaced size + 3 pixels apart; any
     * further lines are dropped.
     */
    private static void wrapped(GachaScene.Canvas c, String text, int x, int y, int width, int max, int size,
            int color) {
        List<String> lines = c.lines(text, size, width);
        for (int i = 0; i < Math.min(max, lines.size()); i++)
            c.text(lines.get(i), x, y + i * (size + 3), size, color, false, width);
    }
}
