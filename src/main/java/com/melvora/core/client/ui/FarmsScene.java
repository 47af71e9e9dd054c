/*
 * Draws farm-area portals either as a catalog or as a detail view for the selected entry. The
 * catalog has an optional category column, search, filter and sort controls, and paged cards. The
 * detail view's right panel pages through requirements first and then information. controls and
 * draw each branch on whether an entry is selected, and both reuse RiftScene.card geometry so hit
 * areas match the painted cards. page clamps the detail page and stores it back, and both controls
 * and detail call it, so drawing can also correct a stale page.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

import java.util.ArrayList;
import java.util.List;

public final class FarmsScene {
    private FarmsScene() { }

    static int requirementPages(PortalState s) {
        return ChallengeBriefingScene.pages(ChallengeBriefingScene.requirements(s));
    }

    static int detailPages(PortalState s) {
        // Requirement pages count before information pages, the reverse of the duel scene's order.
        return requirementPages(s) + ChallengeBriefingScene.pages(ChallengeBriefingScene.information(s));
    }

    private static int page(PortalState s) {
        // When there are no pages, min yields -1 and max restores 0, which is then stored.
        return s.detailPage = Math.max(0, Math.min(s.detailPage, detailPages(s) - 1));
    }

    public static List<PortalScene.Hit> controls(PortalState s) {
        var hits = new ArrayList<PortalScene.Hit>();
        var m = s.model();
        if (s.entry() != null) {
            int page = page(s);
            hits.add(new PortalScene.Hit("back", "@farm_back_areas", 28, 94, 276, 34, true));
            hits.add(new PortalScene.Hit("detail-prev", "←", 832, 94, 40, 30, page > 0));
            hits.add(new PortalScene.Hit("detail-next", "→", 888, 94, 40, 30,
                    page + 1 < detailPages(s)));
            if (RewardsPreviewScene.available(s)) hits.add(RewardsPreviewScene.openHit(s));
            ChallengeBriefingScene.actions(hits, s, 320, 438, 608);
            return hits;
        }
        // The first tab carries an empty id after the colon and is listed above the model's own
        // categories.
        hits.add(new PortalScene.Hit("category:", "@farm_areas_tab", 28, 175, 190, 34, true));
        // Category buttons and their arrows appear only when there is more than one category. Rows
        // stack 34 pixels apart from y 217 within the current category page.
        if (m.categories().size() > 1) {
            int size = m.presentation().categoryPageSize();
            for (int i = s.categoryPage * size;
                 i < Math.min(m.categories().size(), (s.categoryPage + 1) * size); i++) {
                var category = m.categories().get(i);
                hits.add(new PortalScene.Hit("category:" + category.id(), category.title(), 28,
                        217 + i % size * 34, 190, 30, true));
            }
            if (m.categories().size() > size) {
                hits.add(new PortalScene.Hit("categories-prev", "←", 28, 397, 40, 26, s.categoryPage > 0));
                hits.add(new PortalScene.Hit("categories-next", "→", 178, 397, 40, 26,
                        (s.categoryPage + 1) * size < m.categories().size()));
            }
        }
        // The search box narrows from 450 to 327 when filters exist, leaving room for the filters
        // button at x 581.
        hits.add(new PortalScene.Hit("search", s.query.isEmpty() ? "@farm_search" : s.query,
                242, 94, m.hasFilters() ? 327 : 450, 34, true));
        if (m.hasFilters()) {
            hits.add(new PortalScene.Hit("filters", "Filtros", 581, 94, 128, 34, true));
        }
        // Sort 0 shows the default label, 1 ascending, and any other value descending.
        hits.add(new PortalScene.Hit("sort", s.sort == 0 ? "@rift_sort"
                : (s.sort == 1 ? "@challenge_sort_ascending" : "@challenge_sort_descending"),
                723, 94, 205, 34, true));
        int size = m.pageSize();
        var list = s.filtered();
        for (int i = s.page * size; i < Math.min(list.size(), (s.page + 1) * size); i++) {
            hits.add(RiftScene.card(list.get(i), i % size));
        }
        // Both arrows are always added. Each is enabled by local overflow or, under server search,
        // by a non-blank cursor in its direction.
        hits.add(new PortalScene.Hit("prev", "←", 242, 442, 52, 28,
                s.page > 0 || m.serverSearch() && !m.previousCursor().isBlank()));
        hits.add(new PortalScene.Hit("next", "→", 876, 442, 52, 28,
                (s.page + 1) * size < list.size()
                        || m.serverSearch() && !m.nextCursor().isBlank()));
        if (m.serverSearch()) {
            hits.add(new PortalScene.Hit("query", "@challenge_query", 470, 442, 230, 28, !s.pending));
        }
        ChallengeBriefingScene.actions(hits, s, 242, 478, 686);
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
        var m = s.model();
        int accent = m.theme().accent();
        var list = s.filtered();
        ChampionsPortalStyle.panel(c, 20, 137, 206, 305, 0xFF101B27, accent);
        c.text(s.text("@farm_areas_title"), 30, 153, 12, accent, false, 182);
        c.text(s.text("@farm_area_count|" + list.size()), 242, 139, 10, accent, false, 680);
        // With one category or none, the category column stays empty, so the left panel shows hint
        // text instead.
        if (m.categories().size() <= 1) {
            wrapped(c, s, "@farm_selector_hint", 30, 277, 180, 3, 11, 0xFF8C9DAC);
            wrapped(c, s, "@farm_catalog_hint", 30, 348, 180, 3, 10, accent);
        }
        if (list.isEmpty()) {
            ChampionsPortalStyle.panel(c, 242, 154, 686, 280, 0xFF101B27, accent);
            c.text(s.text("@farm_empty"), 585, 265, 17, 0xFF8C9DAC, true, 630);
        }
        int size = m.pageSize();
        for (int i = s.page * size; i < Math.min(list.size(), (s.page + 1) * size); i++) {
            var e = list.get(i);
            var h = RiftScene.card(e, i % size);
            int x = h.x();
            int y = h.y();
            // Ready means any action is permitted; here it only picks the badge colour.
            boolean ready = e.actions().stream().anyMatch(a -> m.permitted(e, a));
            ChampionsPortalStyle.panel(c, x, y, h.w(), h.h(), 0xFF101B27, accent);
            ChampionsPortalStyle.plate(c, x + 8, y + 12, 62, 62, 4, 0xFF09131E);
            ChallengeBriefingScene.icon(c, e, m, x + 13, y + 17, 52);
            wrapped(c, s, e.title(), x + 82, y + 11, 244, 2, 13, 0xFFE4EDF3);
            c.text(s.text(e.subtitle()), x + 82, y + 47, 10, 0xFF8C9DAC, false, 244);
            c.text(s.text(e.badge()), x + 82, y + 67, 9, ready ? accent : 0xFFFF9B9B, false, 244);
            if (e.id().equals(s.committedEntry)) {
                PortalScene.commitEffect(c, s, x, y, h.w(), h.h(), reduced);
            }
        }
        if (!m.serverSearch()) {
            c.text(s.text("@page|" + (s.page + 1) + "|"
                            + Math.max(1, (list.size() + size - 1) / size)),
                    585, 451, 11, 0xFF8C9DAC, true, 500);
        }
    }

    private static void detail(GachaScene.Canvas c, PortalState s, boolean reduced) {
        var e = s.entry();
        int accent = s.model().theme().accent();
        int page = page(s);
        int reqPages = requirementPages(s);
        ChampionsPortalStyle.panel(c, 28, 140, 276, 286, 0xFF101B27, accent);
        ChampionsPortalStyle.panel(c, 320, 140, 608, 286, 0xFF101B27, accent);
        ChallengeBriefingScene.icon(c, e, s.model(), 44, 156, 56);
        wrapped(c, s, e.title(), 112, 158, 176, 2, 15, 0xFFE4EDF3);
        wrapped(c, s, e.subtitle(), 44, 229, 244, 2, 10, 0xFF8C9DAC);
        GachaScene.rect(c, 44, 266, 244, 1, 0xFF263747);
        wrapped(c, s, e.badge(), 44, 280, 244, 2, 11, accent);
        wrapped(c, s, "@farm_detail_hint", 44, 323, 244, 4, 11, 0xFF8C9DAC);
        c.text(s.text(page < reqPages ? s.model().presentation().requirementsTitle() : "@farm_detail_title"),
                338, 156, 13, accent, false, 556);
        c.text(s.text("@page|" + (page + 1) + "|" + detailPages(s)),
                710, 105, 10, 0xFF8C9DAC, true, 218);
        // Requirement pages index from zero, and information pages are offset by reqPages, so with
        // reqPages 2, page 3 shows information page 1.
        var lines = page < reqPages ? ChallengeBriefingScene.requirements(s)
                : ChallengeBriefingScene.information(s);
        // An empty list on the current side shows the empty-requirements text, even on an
        // information page.
        if (lines.isEmpty()) {
            wrapped(c, s, "@challenge_requirements_empty", 338, 190, 554, 3, 12, 0xFF8C9DAC);
        } else {
            ChallengeBriefingScene.lines(c, lines, page < reqPages ? page : page - reqPages, 338, 190);
        }
        // The commit effect covers the left summary panel rather than the whole view.
        if (e.id().equals(s.committedEntry)) {
            PortalScene.commitEffect(c, s, 28, 140, 276, 286, reduced);
        }
    }

    /**
     * Wraps the translated text to width and draws at most max lines, spaced size + 3 pixels apart
     * (size 11 gives 14); further lines are dropped.
     */
    private static void wrapped(GachaScene.Canvas c, PortalState s, String text, int x, int y,
                                int width, int max, int size, int color) {
        var lines = c.lines(s.text(text), size, width);
        for (int i = 0; i < Math.min(max, lines.size()); i++) {
            c.text(lines.get(i), x, y + i * (size + 3), size, color, false, width);
        }
    }
}
