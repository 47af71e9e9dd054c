/*
 * Shows PvP duel-arena portals either as a two-column catalog of cards or, once an entry is
 * selected, as a detail view whose right panel pages through briefing text and then requirements.
 * Both controls and draw branch on whether the state holds an entry, and both take card positions
 * from card, so hit areas line up with the painted panels. The four known arena ids get fixed
 * scenario keys and accent colours. controls writes a clamped detail page back into the state,
 * while detail clamps only a local copy.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public final class DuelScene {
    private DuelScene() { }

    /**
     * Ids outside the four arenas use their own title, so every card and heading still has a
     * label.
     */
    private static String scenario(PortalModel.Entry e) {
        return switch (e.id()) {
            case "pvp_1" -> "@duel_arena_cave";
            case "pvp_2" -> "@duel_arena_desert";
            case "pvp_3" -> "@duel_arena_fire";
            case "pvp_4" -> "@duel_arena_ice";
            default -> e.title();
        };
    }

    /**
     * Unknown ids get the caller's fallback, which both callers pass as the theme accent.
     */
    private static int accent(PortalModel.Entry e, int fallback) {
        return switch (e.id()) {
            case "pvp_1" -> 0xFFBAA2DF;
            case "pvp_2" -> 0xFFEBC568;
            case "pvp_3" -> 0xFFEB9B7D;
            case "pvp_4" -> 0xFF8BCDDD;
            default -> fallback;
        };
    }

    /**
     * A model qualifies when it is a non-rift dungeons portal and either uses the duel catalog
     * title key or has entries whose ids all match pvp_1 to pvp_4. The isEmpty check is needed
     * because allMatch is true on an empty stream.
     */
    public static boolean supports(PortalModel m) {
        return m.kind().equals("dungeons") && !m.isRift()
                && (m.presentation().catalogTitle().equals("@duel_arena_catalog")
                || !m.entries().isEmpty() && m.entries().stream().allMatch(e -> e.id().matches("pvp_[1-4]")));
    }

    /**
     * Cards sit two per row, so slot 3 gives x = 28 + 1 * 458 = 486 and y = 152 + 1 * 92 = 244.
     * Callers pass the index within the current page, so each page starts again at the top left.
     */
    private static PortalScene.Hit card(PortalModel.Entry e, int slot) {
        return new PortalScene.Hit("entry:" + e.id(), scenario(e), 28 + slot % 2 * 458,
                152 + slot / 2 * 92, 442, 82, true);
    }

    /**
     * Information pages come first, then requirement pages; with no selected entry there is
     * nothing to page.
     */
    public static int detailPages(PortalState s) {
        return s.entry() == null ? 0 : ChallengeBriefingScene.pages(information(s))
                + ChallengeBriefingScene.pages(ChallengeBriefingScene.requirements(s));
    }

    /**
     * Lines are added in order: scenario heading, description, then each fact in a dimmer colour.
     */
    private static List<ChallengeBriefingScene.Line> information(PortalState s) {
        var lines = new ArrayList<ChallengeBriefingScene.Line>();
        var e = s.entry();
        if (e == null) {
            return lines;
        }
        append(lines, s, s.text(scenario(e)), 0xFFE4EDF3);
        append(lines, s, s.text(e.description()), 0xFFE4EDF3);
        for (String fact : e.facts()) {
            append(lines, s, s.text(fact), 0xFF8C9DAC);
        }
        return lines;
    }

    private static void append(List<ChallengeBriefingScene.Line> lines, PortalState s, String value, int color) {
        // Case-insensitively replaces one-versus-one phrasing such as "1v1", "1 x 1" or "duelo
        // 1×1" with the localised mode label. quoteReplacement stops a dollar sign or backslash in
        // the translation from being read as a group reference.
        var presented = value.replaceAll("(?i)(?:duelo?\\s+)?1\\s*[vx×]\\s*1(?:\\s+duel)?",
                Matcher.quoteReplacement(s.text("@duel_arena_mode")));
        // Each wrapped line becomes its own coloured line, so one long value can span several
        // briefing lines.
        for (var line : s.wrapText.apply(presented)) {
            lines.add(new ChallengeBriefingScene.Line(line, color));
        }
    }

    public static List<PortalScene.Hit> controls(PortalState s) {
        var hits = new ArrayList<PortalScene.Hit>();
        if (s.entry() != null) {
            // Clamps the stored page and writes it back, so a page left over from a longer entry
            // cannot point past the end. When detailPages is 0, min yields -1 and max restores 0.
            s.detailPage = Math.max(0, Math.min(s.detailPage, detailPages(s) - 1));
            int page = s.detailPage;
            hits.add(new PortalScene.Hit("back", "@duel_arena_back", 28, 94, 276, 34, true));
            hits.add(new PortalScene.Hit("detail-prev", "←", 832, 94, 40, 30, page > 0));
            hits.add(new PortalScene.Hit("detail-next", "→", 888, 94, 40, 30, page + 1 < detailPages(s)));
            if (RewardsPreviewScene.available(s)) {
                hits.add(RewardsPreviewScene.openHit(s));
            }
            ChallengeBriefingScene.actions(hits, s, 320, 438, 608);
        } else {
            hits.add(new PortalScene.Hit("search", s.query.isBlank() ? "@duel_arena_search" : s.query,
                    28, 94, 900, 34, true));
            var list = s.filtered();
            int size = s.model().pageSize();
            // Only the current page's slice becomes cards: page 1 with size 4 covers indices 4 to
            // 7, capped at the list size.
            for (int i = s.page * size; i < Math.min(list.size(), (s.page + 1) * size); i++) {
                hits.add(card(list.get(i), i % size));
            }
            // Arrows appear only when the local list overflows one page or the server does the
            // searching. With server search, an arrow is also enabled when the model holds a
            // cursor in that direction.
            if (list.size() > size || s.model().serverSearch()) {
                hits.add(new PortalScene.Hit("prev", "←", 28, 438, 52, 28,
                        s.page > 0 || s.model().serverSearch() && !s.model().previousCursor().isBlank()));
                hits.add(new PortalScene.Hit("next", "→", 876, 438, 52, 28,
                        (s.page + 1) * size < list.size() || s.model().serverSearch() && !s.model().nextCursor().isBlank()));
            }
            if (s.model().serverSearch()) {
                hits.add(new PortalScene.Hit("query", "@challenge_query", 370, 438, 220, 28, !s.pending));
            }
            ChallengeBriefingScene.actions(hits, s, 242, 474, 686);
        }
        return hits;
    }

    public static void draw(GachaScene.Canvas c, PortalState s, boolean reduced) {
        ChallengeBriefingScene.surface(c);
        if (s.entry() == null) {
            catalog(c, s, reduced);
        } else {
            detail(c, s, reduced);
        }
    }

    private static void catalog(GachaScene.Canvas c, PortalState s, boolean reduced) {
        var list = s.filtered();
        int size = s.model().pageSize();
        int accent = s.model().theme().accent();
        c.text(s.text("@duel_arena_catalog"), 28, 138, 10, accent, false, 880);
        if (list.isEmpty()) {
            c.text(s.text("@duel_arena_empty"), 480, 264, 17, 0xFF8C9DAC, true, 820);
        }
        for (int i = s.page * size; i < Math.min(list.size(), (s.page + 1) * size); i++) {
            var e = list.get(i);
            var h = card(e, i % size);
            // Ready means at least one of the entry's actions is permitted; it picks the status
            // colour and, for entries without a badge, the ready or unavailable text.
            boolean ready = ready(s, e);
            int scenarioAccent = accent(e, accent);
            ChampionsPortalStyle.panel(c, h.x(), h.y(), h.w(), h.h(), 0xFF101B27, scenarioAccent);
            ChallengeBriefingScene.icon(c, e, s.model(), h.x() + 14, h.y() + 14, 50);
            c.text(s.text(scenario(e)), h.x() + 82, h.y() + 12, 15, 0xFFE4EDF3, false, 344);
            c.text(s.text(e.badge().isBlank() ? ready ? "@duel_arena_ready" : "@duel_arena_unavailable" : e.badge()),
                    h.x() + 82, h.y() + 37, 10, ready ? accent : 0xFFFF9B9B, false, 344);
            c.text(s.text("@duel_arena_mode"), h.x() + 82, h.y() + 59, 10, scenarioAccent, false, 344);
            if (e.id().equals(s.committedEntry)) {
                PortalScene.commitEffect(c, s, h.x(), h.y(), h.w(), h.h(), reduced);
            }
        }
        // Uses ceiling division, so 9 entries with size 4 give (9 + 3) / 4 = 3 pages; nothing is
        // shown under server search.
        if (!s.model().serverSearch() && list.size() > size) {
            c.text(s.text("@page|" + (s.page + 1) + "|" + ((list.size() + size - 1) / size)), 480, 446, 11,
                    0xFF8C9DAC, true, 700);
        }
    }

    private static void detail(GachaScene.Canvas c, PortalState s, boolean reduced) {
        var e = s.entry();
        int accent = accent(e, s.model().theme().accent());
        var information = information(s);
        var requirements = ChallengeBriefingScene.requirements(s);
        int infoPages = ChallengeBriefingScene.pages(information);
        // Clamps without storing, with the same bounds as controls, so drawing leaves the state
        // untouched.
        int page = Math.max(0, Math.min(s.detailPage, detailPages(s) - 1));
        ChampionsPortalStyle.panel(c, 28, 140, 276, 286, 0xFF101B27, accent);
        ChampionsPortalStyle.panel(c, 320, 140, 608, 286, 0xFF101B27, accent);
        ChallengeBriefingScene.icon(c, e, s.model(), 44, 157, 56);
        var title = c.lines(s.text(scenario(e)), 16, 176);
        for (int i = 0; i < Math.min(2, title.size()); i++) {
            c.text(title.get(i), 112, 160 + i * 19, 16, 0xFFE4EDF3, false, 176);
        }
        c.text(s.text("@duel_arena_mode"), 44, 234, 12, accent, false, 244);
        c.text(s.text(ready(s, e) ? "@duel_arena_ready" : "@duel_arena_unavailable"), 44, 266, 11,
                ready(s, e) ? accent : 0xFFFF9B9B, false, 244);
        var hint = c.lines(s.text("@duel_arena_queue_hint"), 11, 244);
        for (int i = 0; i < Math.min(7, hint.size()); i++) {
            c.text(hint.get(i), 44, 306 + i * 15, 11, 0xFF8C9DAC, false, 244);
        }
        // The header switches from the briefing title to the model's requirements title once page
        // passes the information pages.
        c.text(s.text(page < infoPages ? "@duel_arena_briefing" : s.model().presentation().requirementsTitle()), 338, 156, 13,
                accent, false, 556);
        c.text(s.text("@page|" + (page + 1) + "|" + detailPages(s)), 710, 105, 10, 0xFF8C9DAC, true, 218);
        if (page < infoPages) {
            ChallengeBriefingScene.lines(c, information, page, 338, 190);
        } else if (requirements.isEmpty()) {
            var lines = c.lines(s.text("@duel_arena_validation"), 12, 554);
            for (int i = 0; i < Math.min(12, lines.size()); i++) {
                c.text(lines.get(i), 338, 190 + i * 18, 12, 0xFF8C9DAC, false, 554);
            }
        } else {
            // Requirement pages count from zero after the information pages, so with 2 information
            // pages, page 3 shows requirements page 1.
            ChallengeBriefingScene.lines(c, requirements, page - infoPages, 338, 190);
        }
    }

    private static boolean ready(PortalState s, PortalModel.Entry e) {
        return e.actions().stream().anyMatch(a -> s.model().permitted(e, a));
    }
}
