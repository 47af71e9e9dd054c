/*
 * Lays out and draws a portal desk screen in two modes: a paged grid of two-column entry cards
 * with optional category tabs, or, once the state holds a selected entry, a detail view with a
 * paged list of information lines. controls builds the clickable hit boxes and draw paints the
 * matching picture, and both place cards through card, so hits and visuals share one layout. Both
 * also clamp the state's mutable detailPage, so the index is valid whichever runs first. The
 * status text and its colour come from one decision in status.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.RtpStyle;

import java.util.ArrayList;
import java.util.List;

final class RtpScene {
    private RtpScene() {}

    /**
     * Column is index % 2 and row is index / 2, so callers pass the position within the page; e.g.
     * index 3 gives x = 28 + 458 = 486, y = 164 + 138 = 302, in a 442×126 box.
     */
    static PortalScene.Hit card(final PortalModel.Entry entry, final int index) {
        return new PortalScene.Hit("entry:" + entry.id(), entry.title(), 28 + index % 2 * 458, 164 + index / 2 * 138, 442, 126, true);
    }

    /**
     * Cooldown on the model or the entry takes precedence. Otherwise the "travel" action is looked
     * up, and may be null when absent, and the permission check decides ready. If not permitted,
     * the action's own non-blank reason wins over the generic unavailable key.
     */
    static String status(final PortalState s, final PortalModel.Entry entry) {
        if (s.model().cooldownSeconds() > 0.0 || entry.cooldownSeconds() > 0.0) return s.cooldownLabel(entry);
        final var action = entry.actions().stream().filter(a -> a.id().equals("travel")).findFirst().orElse(null);
        if (s.model().permitted(entry, action)) return "@rtp_desk_ready";
        if (action != null && !action.reason().isBlank()) return action.reason();
        return "@rtp_desk_unavailable";
    }

    /**
     * Starts from the briefing information lines and appends requirements only when there are any,
     * behind a blank spacer line and an accent-coloured heading, so an entry with no requirements
     * gets no empty section.
     */
    static List<ChallengeBriefingScene.Line> details(final PortalState s) {
        final var lines = new ArrayList<>(ChallengeBriefingScene.information(s));
        final var requirements = ChallengeBriefingScene.requirements(s);
        if (!requirements.isEmpty()) {
            lines.add(new ChallengeBriefingScene.Line("", 0xFF8C9DAC));
            lines.add(new ChallengeBriefingScene.Line(s.text(s.model().presentation().requirementsTitle()),
                    s.model().theme().accent()));
            lines.addAll(requirements);
        }
        return lines;
    }

    static List<PortalScene.Hit> controls(final PortalState s) {
        final var hits = new ArrayList<PortalScene.Hit>();
        final var m = s.model();
        if (s.entry() != null) {
            final int pages = ChallengeBriefingScene.pages(details(s));
            // Clamps the page into 0..pages-1, e.g. detailPage 5 with 3 pages becomes 2; if pages
            // were 0 the inner min gives -1 and the outer max lifts it back to 0.
            s.detailPage = Math.max(0, Math.min(s.detailPage, pages - 1));
            hits.add(new PortalScene.Hit("back", "@rtp_desk_back", 28, 94, 276, 34, true));
            hits.add(new PortalScene.Hit("detail-prev", "←", 832, 94, 40, 30, s.detailPage > 0));
            // Next is enabled only while another page follows, e.g. page 1 of 2 pages gives 2 < 2,
            // so disabled.
            hits.add(new PortalScene.Hit("detail-next", "→", 888, 94, 40, 30, s.detailPage + 1 < pages));
            ChallengeBriefingScene.actions(hits, s, 320, 438, 608);
            return hits;
        }
        // Tabs appear only with two or more categories; the leading tab carries an empty category
        // id after the prefix.
        if (m.categories().size() > 1) {
            hits.add(new PortalScene.Hit("category:", "@portal_all_categories", 28, 94, 190, 32, true));
            final int size = m.presentation().categoryPageSize();
            // The 580 px tab strip is split among the page's slots with 8 px gaps, e.g. a page
            // size of 4 gives (580 - 24) / 4 = 139 px per tab.
            final int width = (580 - (size - 1) * 8) / size;
            for (int i = s.categoryPage * size; i < Math.min(m.categories().size(), (s.categoryPage + 1) * size); i++) {
                final var category = m.categories().get(i);
                // i % size restarts the tab column at x = 230 on every category page.
                hits.add(new PortalScene.Hit("category:" + category.id(), category.title(), 230 + i % size * (width + 8), 94, width, 32, true));
            }
            // Paging arrows are added only when the categories overflow one page; next stays
            // enabled while (categoryPage + 1) * size is below the count.
            if (m.categories().size() > size) {
                hits.add(new PortalScene.Hit("categories-prev", "←", 826, 94, 42, 32, s.categoryPage > 0));
                hits.add(new PortalScene.Hit("categories-next", "→", 880, 94, 48, 32, (s.categoryPage + 1) * size < m.categories().size()));
            }
        }
        final var entries = s.filtered();
        final int size = m.pageSize();
        // Only the current page's slice of the filtered entries becomes cards, with i % size
        // restarting the grid at the top-left each page.
        for (int i = s.page * size; i < Math.min(entries.size(), (s.page + 1) * size); i++) hits.add(card(entries.get(i), i % size));
        hits.add(new PortalScene.Hit("prev", "←", 28, 440, 52, 28, s.page > 0));
        hits.add(new PortalScene.Hit("next", "→", 876, 440, 52, 28, (s.page + 1) * size < entries.size()));
        ChallengeBriefingScene.actions(hits, s, 242, 478, 686);
        return hits;
    }

    static void draw(final GachaScene.Canvas c, final PortalState s, final boolean reduced) {
        ChallengeBriefingScene.surface(c);
        if (s.entry() != null) {
            detail(c, s, reduced);
            return;
        }
        final int accent = s.model().theme().accent();
        // With a single category there are no tabs, so the title is shown; with tabs the title is
        // omitted and the hint sits slightly lower and smaller.
        if (s.model().categories().size() <= 1) {
            c.text(s.text("@rtp_desk_title"), 28, 102, 18, 0xFFE4EDF3, false, 880);
            c.text(s.text("@rtp_desk_hint"), 28, 135, 11, 0xFF8C9DAC, false, 880);
        } else {
            c.text(s.text("@rtp_desk_hint"), 28, 140, 10, 0xFF8C9DAC, false, 880);
        }
        final var entries = s.filtered();
        final int size = s.model().pageSize();
        if (entries.isEmpty()) c.text(s.text(s.model().presentation().emptyText()), 480, 277, 16, 0xFF8C9DAC, true, 860);
        for (int i = s.page * size; i < Math.min(entries.size(), (s.page + 1) * size); i++) {
            final var e = entries.get(i);
            final var h = card(e, i % size);
            final int x = h.x(), y = h.y();
            ChampionsPortalStyle.panel(c, x, y, h.w(), h.h(), 0xFF101D29, accent);
            ChampionsPortalStyle.plate(c, x + 12, y + 17, 88, 88, 6, 0xFF0B1520);
            icon(c, s, e, x + 16, y + 21, 80, reduced);
            wrapped(c, s, e.title(), x + 116, y + 15, 310, 2, 15, 0xFFE4EDF3);
            wrapped(c, s, e.description(), x + 116, y + 53, 308, 2, 10, 0xFF8C9DAC);
            c.text(s.text(status(s, e)), x + 116, y + 91, 10, statusColor(s, e), false, 286);
            c.text("→", x + 410, y + 91, 12, accent, false, 20);
        }
        // The page total is a ceiling division with a floor of 1, e.g. 9 entries at 4 per page
        // gives 3, and 0 entries still shows page 1 of 1.
        c.text(s.text("@page|" + (s.page + 1) + "|" + Math.max(1, (entries.size() + size - 1) / size)), 480, 449, 11, 0xFF8C9DAC, true, 700);
    }

    private static int statusColor(final PortalState s, final PortalModel.Entry e) {
        // Recomputes status and keys the colour off the ready key, so every other outcome
        // (cooldown, reason, unavailable) uses the same warm colour.
        return status(s, e).equals("@rtp_desk_ready") ? s.model().theme().secondary() : 0xFFE4BF84;
    }

    private static void detail(final GachaScene.Canvas c, final PortalState s, final boolean reduced) {
        final var e = s.entry();
        final int accent = s.model().theme().accent();
        final var lines = details(s);
        final int pages = ChallengeBriefingScene.pages(lines);
        // Repeats the clamp from controls so drawing stays in range even if the page count changed
        // since the last hit pass.
        s.detailPage = Math.max(0, Math.min(s.detailPage, pages - 1));
        ChampionsPortalStyle.panel(c, 28, 140, 276, 286, 0xFF101D29, accent);
        ChampionsPortalStyle.panel(c, 320, 140, 608, 286, 0xFF101D29, accent);
        icon(c, s, e, 104, 154, 124, reduced);
        wrapped(c, s, e.title(), 46, 294, 240, 2, 17, 0xFFE4EDF3);
        GachaScene.rect(c, 46, 342, 240, 1, 0xFF263747);
        wrapped(c, s, status(s, e), 46, 360, 240, 3, 11, statusColor(s, e));
        c.text(s.text("@rtp_desk_details"), 338, 156, 13, accent, false, 556);
        ChallengeBriefingScene.lines(c, lines, s.detailPage, 338, 190);
        c.text(s.text("@page|" + (s.detailPage + 1) + "|" + pages), 710, 105, 10, 0xFF8C9DAC, true, 218);
    }

    private static void icon(final GachaScene.Canvas c, final PortalState s, final PortalModel.Entry e,
                             final int x, final int y, final int size, final boolean reduced) {
        if (!e.showIcon()) return;
        final RtpStyle style = s.model().rtpStyle();
        // Arcs are drawn only when the style has effects; their phase is frozen at 0 when motion
        // is reduced or ambient motion is off, and otherwise grows with s.time scaled by the style
        // and motion settings.
        if (style.effects() > 0.0) {
            PortalExpansionScene.arcs(c, style.orbit(), x + size / 2.0, y + size / 2.0, size,
                    reduced || !s.model().motionStyle().ambient() ? 0.0
                            : s.time * 3.0 * style.motion() * s.model().motionStyle().movement(),
                    0.14 * style.effects() * s.model().motionStyle().effects());
        }
        // Only entries with no URL and no item that use a built-in desk icon texture take this
        // path.
        if (e.iconUrl().isBlank() && e.item().isBlank()
                && e.icon().startsWith("championscore:textures/gui/portals/rtp_icon_")) {
            // The built-in texture is drawn larger than the slot and shifted up-left: for size 80
            // it is 90×120 at (x - 5, y - 20).
            c.texture(e.icon(), x - size / 16.0, y - size / 4.0, size * 1.125, size * 1.5, 0xFFFFFFFF);
        }
        else ChallengeBriefingScene.icon(c, e, s.model(), x, y, size);
    }

    /**
     * Draws at most max wrapped lines with a line step of size + 3 px; any further lines are
     * dropped.
     */
    private static void wrapped(final GachaScene.Canvas c, final PortalState s, final String text,
                                final int x, final int y, final int width, final int max, final int size, final int color) {
        final var lines = c.lines(s.text(text), size, width);
        for (int i = 0; i < Math.min(max, lines.size()); i++)
            c.text(lines.get(i), x, y + i * (size + 3), size, color, false, width);
    }
}
