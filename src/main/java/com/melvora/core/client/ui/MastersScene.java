/*
 * Lays out and renders a paged four-column grid of entry cards for portal models whose kind is
 * "masters", with a search field, page arrows and a right-hand inspector for the selected entry.
 * controls() builds the clickable hit regions and draw() paints the same regions, both placing
 * cards through card() so clicks and visuals share one geometry. All state comes from PortalState:
 * filtered rows, current page, selection, query, the pending flag that disables input, and
 * animation ages that drive fades. Drawing goes surface, cards, any outgoing page fading out, page
 * counter, then the inspector on top.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMotion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class MastersScene {
    /**
     * Grid geometry used by card() for both hit testing and drawing; each step exceeds the card
     * size by 11 horizontally and 10 vertically, which leaves the gaps between cards.
     */
    private static final int COLUMNS = 4;
    private static final int CARD_W = 147;
    private static final int CARD_H = 162;
    private static final int STEP_X = 158;
    private static final int STEP_Y = 172;
    private static final int GRID_X = 28;
    private static final int GRID_Y = 136;
    /**
     * Content is inset 19 on each side of the inspector: CONTENT_X is 667 + 19, and CONTENT_X +
     * CONTENT_W = 909 = INSPECTOR_X + INSPECTOR_W - 19.
     */
    private static final int INSPECTOR_X = 667;
    private static final int INSPECTOR_Y = 94;
    private static final int INSPECTOR_W = 261;
    private static final int INSPECTOR_H = 420;
    private static final int CONTENT_X = 686;
    private static final int CONTENT_W = 223;

    private MastersScene() {}

    static boolean supports(PortalModel model) {
        return model.kind().equals("masters");
    }

    /**
     * Maps a slot within the page to a grid cell: slot 5 is column 5 % 4 = 1 and row 5 / 4 = 1, so
     * x = 28 + 158 = 186 and y = 136 + 172 = 308. The "entry:" key is also what cards() passes to
     * the hover highlight lookup.
     */
    static PortalScene.Hit card(PortalModel.Entry entry, int slot) {
        return new PortalScene.Hit("entry:" + entry.id(), entry.title(),
                GRID_X + (slot % COLUMNS) * STEP_X, GRID_Y + (slot / COLUMNS) * STEP_Y, CARD_W, CARD_H, true);
    }

    static List<PortalScene.Hit> controls(PortalState state) {
        ArrayList<PortalScene.Hit> hits = new ArrayList<>();
        PortalModel model = state.model();
        List<PortalModel.Entry> rows = state.filtered();
        int size = model.pageSize();
        // The search field shows the query, or the placeholder when the query is blank, and like
        // the arrows and the action button it is disabled while a request is pending.
        hits.add(new PortalScene.Hit("search", state.query.isBlank() ? "@masters_search" : state.query,
                GRID_X, INSPECTOR_Y, 621, 32, !state.pending));
        // Only the current page's rows become hits: with page size 8, page 1 and 9 rows, i runs
        // from 8 to 8 and lands in slot 0.
        for (int i = state.page * size; i < Math.min(rows.size(), (state.page + 1) * size); i++)
            hits.add(card(rows.get(i), i % size));
        // Arrows exist only when rows exceed one page; prev is enabled past page 0 and next while
        // a row remains beyond the current page.
        if (rows.size() > size) {
            hits.add(new PortalScene.Hit("prev", "←", GRID_X, 482, 44, 24, !state.pending && state.page > 0));
            hits.add(new PortalScene.Hit("next", "→", 605, 482, 44, 24,
                    !state.pending && (state.page + 1) * size < rows.size()));
        }
        PortalModel.Entry entry = state.entry();
        if (entry != null) {
            // Only the first of the state's actions gets a button, enabled when the model permits
            // it for the selected entry.
            PortalModel.Action summon = state.actions().stream().findFirst().orElse(null);
            if (summon != null)
                hits.add(new PortalScene.Hit("action:" + summon.id(), summon.label(),
                        CONTENT_X, 462, CONTENT_W, 36, !state.pending && model.permitted(entry, summon)));
        }
        return hits;
    }

    /**
     * Treats the summon action key as the primary control, but only for masters models.
     */
    static boolean primary(PortalModel model, String key) {
        return supports(model) && key.equals("action:summon");
    }

    static void draw(GachaScene.Canvas canvas, PortalState state, boolean reduced) {
        PortalModel model = state.model();
        GachaTheme theme = model.theme();
        List<PortalModel.Entry> rows = state.filtered();
        int size = model.pageSize();
        ChallengeBriefingScene.surface(canvas);
        // The empty message reports that the model has no entries only when that is true;
        // otherwise it says the filter matched nothing.
        if (rows.isEmpty())
            PortalScene.centeredLabel(canvas, state.text(model.entries().isEmpty() ? model.presentation().emptyText()
                    : "@masters_no_match"), 60, GRID_Y + 144, 561, 40, 13, 2, theme.mutedText());
        cards(canvas, state, rows, state.page, reduced);
        // During a page change the previous page is redrawn over the new one with opacity falling
        // as the blend rises, read from page 0 of outgoingPage and with the reveal animation
        // skipped.
        if (state.pageBlend(reduced) < 1.0)
            cards(new OpacityCanvas(canvas, 1.0 - state.pageBlend(reduced)), state, state.outgoingPage(), 0, true);
        // Page count is a ceiling division, at least 1: 9 rows at size 8 give (9 + 7) / 8 = 2.
        if (rows.size() > size)
            canvas.text("@page|" + (state.page + 1) + "|" + Math.max(1, (rows.size() + size - 1) / size),
                    373 - 35, 482 + 7, 10, theme.mutedText(), true, 400);
        inspector(canvas, state, reduced);
    }

    private static void cards(GachaScene.Canvas canvas, PortalState state, List<PortalModel.Entry> rows, int page,
                              boolean reduced) {
        PortalModel model = state.model();
        GachaTheme theme = model.theme();
        int size = model.pageSize();
        for (int i = page * size; i < Math.min(rows.size(), (page + 1) * size); i++) {
            PortalModel.Entry entry = rows.get(i);
            int slot = i % size;
            var hit = card(entry, slot);
            boolean selected = entry.id().equals(state.selected);
            // Cards fade in staggered by slot: each slot starts 0.02 later and takes 0.22 to
            // finish, so slot 3 begins at age 0.06.
            double reveal = reduced ? 1 : PresentationMotion.ease((state.openAge - slot * 0.02) / 0.22);
            var card = new OpacityCanvas(canvas, reveal);
            double hover = state.highlight(hit.key());
            // Selected cards tint 18% toward the accent; the others blend toward a lighter fill by
            // hover strength, at most 60% of the way.
            int fill = selected ? UiTheme.mix(0xFF16222E, theme.accent(), 0.18F)
                    : UiTheme.mix(0xF011202A, 0xF01A2B38, (float) (hover * 0.6));
            ChampionsPortalStyle.panel(card, hit.x(), hit.y(), hit.w(), hit.h(), fill,
                    selected ? theme.accent() : 0xFF314451);
            if (selected) {
                ChampionsPortalStyle.selection(card, hit.x(), hit.y(), hit.w(), hit.h(),
                        1, theme.accent());
                GachaScene.rect(card, hit.x() + 4, hit.y() + hit.h() - 1, hit.w() - 8, 1, theme.accent());
            }
            ChampionsPortalStyle.plate(card, hit.x() + 8, hit.y() + 8, hit.w() - 16, 104, 4, 0xC00A111C);
            GachaScene.rect(card, hit.x() + 26, hit.y() + 108, hit.w() - 52, 1,
                    UiTheme.withAlpha(theme.accent(), selected ? 0.50F : 0.22F));
            card.master(entry.icon(), hit.x() + (hit.w() - 92) / 2.0, hit.y() + 10,
                    92, 100);
            PortalScene.centeredLabel(card, state.text(entry.title()), hit.x() + 6, hit.y() + 116, hit.w() - 12, 16,
                    12, 1, theme.text());
            // The badge takes the accent colour when at least one of the entry's actions is
            // permitted, otherwise the muted colour.
            card.text(state.text(entry.badge()), hit.x() + hit.w() / 2.0, hit.y() + 140, 9,
                    available(state, entry) ? theme.accent() : theme.mutedText(), true, hit.w() - 12);
        }
    }

    private static boolean available(PortalState state, PortalModel.Entry entry) {
        return entry.actions().stream().anyMatch(a -> state.model().permitted(entry, a));
    }

    private static void inspector(GachaScene.Canvas canvas, PortalState state, boolean reduced) {
        PortalModel model = state.model();
        GachaTheme theme = model.theme();
        PortalModel.Entry entry = state.entry();
        ChampionsPortalStyle.panel(canvas, INSPECTOR_X, INSPECTOR_Y, INSPECTOR_W, INSPECTOR_H,
                0xFF101B27, theme.accent());
        // Only the body fades in on detailAge; the panel frame and the empty-state header are
        // drawn on the plain canvas and stay opaque.
        var body = new OpacityCanvas(canvas, reduced ? 1 : PresentationMotion.ease(state.detailAge / 0.18));
        if (entry == null) {
            canvas.text(state.text("@masters"), CONTENT_X, INSPECTOR_Y + 16, 10,
                    theme.accent(), false, CONTENT_W);
            GachaScene.rect(canvas, CONTENT_X, INSPECTOR_Y + 40, CONTENT_W, 1, 0xFF2D4149);
            PortalScene.centeredLabel(body, state.text("@masters_pick"), CONTENT_X, 236, CONTENT_W, 44,
                    15, 2, theme.text());
            PortalScene.centeredLabel(body, state.text("@masters_pick_hint"), CONTENT_X, 284, CONTENT_W, 60,
                    11, 4, theme.mutedText());
            return;
        }
        ChampionsPortalStyle.plate(body, CONTENT_X, 106, CONTENT_W, 150, 6, 0xFF0B151F);
        GachaScene.rect(body, 696, 106, 26, 1, theme.accent());
        body.master(entry.icon(), 686 + (CONTENT_W - 128) / 2.0, 110,
                128, 142);
        PortalScene.centeredLabel(body, state.text(entry.title()), CONTENT_X, 262, CONTENT_W, 20,
                16, 1, theme.text());
        body.text(state.text(entry.subtitle()), INSPECTOR_X + INSPECTOR_W / 2.0, 284, 10, theme.mutedText(),
                true, CONTENT_W);
        GachaScene.rect(body, CONTENT_X, 300, CONTENT_W, 1, 0xFF2D4149);
        int y = 310;
        // Facts step 15 down from 310 and stop once y passes 370, so at most five fit, at 310
        // through 370.
        for (String fact : entry.facts()) {
            if (y > 370)
                break;
            GachaScene.rect(body, CONTENT_X, y + 5, 3, 3, theme.secondary());
            body.text(state.text(fact), 696, y, 10, theme.mutedText(), false, CONTENT_W - 10);
            y += 15;
        }
        var lines = body.lines(state.text(entry.description()), 10, CONTENT_W);
        // Up to two description lines follow while y stays at or below 384; after five facts y is
        // 385 and none are drawn.
        for (int i = 0; i < Math.min(2, lines.size()) && y <= 384; i++, y += 13)
            body.text(lines.get(i), CONTENT_X, y + 2, 10, theme.mutedText(), false, CONTENT_W);
        // Only the first requirement is shown.
        for (var requirement : entry.requirements()) {
            int by = 410;
            body.text(state.text(requirement.label()), CONTENT_X, by, 10, theme.text(),
                    false, CONTENT_W / 2);
            String display = state.text(requirement.display());
            // The value is right-aligned so it ends at x 909, the right edge of the content
            // column.
            body.text(display, INSPECTOR_X + INSPECTOR_W - 19 - body.textWidth(display, 10), by, 10,
                    requirement.met() ? theme.secondary() : 0xFFFF9999, false, CONTENT_W / 2);
            // With reduced motion the bar shows the stored ratio at once; otherwise it uses
            // animated progress keyed by the selected id and requirement id. Either way the width
            // is clamped to 0..1 of the column.
            double ratio = reduced ? requirement.ratio() : state.progress(state.selected + ":" + requirement.id());
            GachaScene.rect(body, CONTENT_X, by + 16, CONTENT_W, 3, 0xFF081321);
            GachaScene.rect(body, CONTENT_X, by + 16, CONTENT_W * Math.max(0, Math.min(1, ratio)), 3,
                    requirement.met() ? requirement.color() : 0xFFFF9999);
            break;
        }
        // Entries without requirements show their badge in the requirement area instead.
        if (entry.requirements().isEmpty())
            body.text(state.text(entry.badge()), CONTENT_X + CONTENT_W / 2.0, 418, 11, theme.accent(),
                    true, CONTENT_W);
    }
}
