/*
 * Builds and draws the paged text and buttons of a challenge briefing panel. requirements() and
 * information() turn a PortalState into lists of wrapped, colored Line rows. pages() and lines()
 * split such a list into pages of LINES rows and draw one page. actions() lays out the action
 * buttons as hit boxes, and icon() picks how an entry's icon is drawn. Every method is static and
 * keeps no state; the Line lists are the only hand-off between the builders and the page drawer.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

import java.util.ArrayList;
import java.util.List;

final class ChallengeBriefingScene {
    /**
     * pages() and lines() both read this, so changing it changes the page count and the slice
     * drawn for each page together.
     */
    static final int LINES = 12;
    /**
     * One already-wrapped row of text, carrying the color it is drawn with.
     */
    record Line(String text, int color) {}

    private ChallengeBriefingScene() {}

    static void surface(GachaScene.Canvas c) {
        ChampionsPortalStyle.plate(c, 16, 86, 928, 428, 6, -16050912);
    }

    /**
     * Model requirements come first, then the open entry's; each adds a met or missing status row,
     * its display text and an empty spacer row in the status color. The open entry's non-blank
     * action reasons follow. With no entry open, only model requirements appear.
     */
    static List<Line> requirements(PortalState s) {
        ArrayList<Line> out = new ArrayList<>();
        // Copied into a new list so that appending the entry's requirements leaves the model's own
        // list unchanged.
        var requirements = new ArrayList<>(s.model().requirements());
        if (s.entry() != null) requirements.addAll(s.entry().requirements());
        for (PortalModel.Requirement r : requirements) {
            int color = r.met() ? -7350616 : -25701;
            append(out, s, s.text(r.met() ? "@progression_met" : "@progression_missing") + " · " + s.text(r.label()), color);
            append(out, s, s.text(r.display()), -1774093);
            out.add(new Line("", color));
        }
        if (s.entry() != null) for (PortalModel.Action a : s.entry().actions()) if (!a.reason().isBlank()) append(out, s, s.text(a.reason()), -7561812);
        return out;
    }

    static List<Line> information(PortalState s) {
        ArrayList<Line> out = new ArrayList<>();
        // Without an open entry the list is empty, yet pages() still reports one page.
        if (s.entry() == null) return out;
        append(out, s, s.text(s.entry().title()), -1774093);
        append(out, s, s.text(s.entry().description()), -1774093);
        for (String fact : s.entry().facts()) append(out, s, s.text(fact), -7561812);
        return out;
    }

    /**
     * One string can become several rows, each keeping the same color.
     */
    private static void append(List<Line> lines, PortalState s, String text, int color) {
        for (String line : s.wrapText.apply(text)) lines.add(new Line(line, color));
    }

    /**
     * Ceiling division with a floor of one: 0 or 12 lines give 1 page, 13 lines give 2.
     */
    static int pages(List<Line> lines) { return Math.max(1, (lines.size() + LINES - 1) / LINES); }

    static void lines(GachaScene.Canvas c, List<Line> lines, int page, int x, int y) {
        // The page is clamped to 0..pages-1, so a stale page index shows the nearest valid page;
        // with 25 lines and page 5 the offset is 24 and a single row is drawn.
        int offset = Math.max(0, Math.min(page, pages(lines) - 1)) * LINES;
        for (int i = offset; i < Math.min(lines.size(), offset + LINES); i++) {
            Line line = lines.get(i);
            c.text(line.text(), x, y + (i - offset) * 18, 12, line.color(), false, 558);
        }
    }

    static void icon(GachaScene.Canvas c, PortalModel.Entry entry, PortalModel model, int x, int y, int size) {
        if (!entry.showIcon()) return;
        // A blank entry icon falls back to its tier's icon from the theme; that name is also
        // passed as the fallback for a remote icon.
        String icon = entry.icon().isBlank() ? model.theme().tiers().get(entry.tier()).icon() : entry.icon();
        if (!entry.iconUrl().isBlank()) c.remoteIcon(entry.iconUrl(), icon, x, y, size, -1);
        else if (!entry.item().isBlank()) c.item(entry.item(), x, y, size);
        else c.texture(icon, x, y, size, size, -1);
    }

    static void actions(List<PortalScene.Hit> hits, PortalState s, int x, int y, int width) {
        var actions = s.actions();
        int pageSize = s.model().presentation().actionPageSize(), first = s.actionPage * pageSize;
        int shown = Math.min(pageSize, actions.size() - first);
        // Nothing is added when the current action page starts past the end of the list.
        if (shown <= 0) return;
        // The width is split evenly between the shown buttons with 10-unit gaps; width 400 with 3
        // buttons gives (400-20)/3 = 126 each.
        int buttonWidth = (width - (shown - 1) * 10) / shown;
        for (int i = 0; i < shown; i++) {
            PortalModel.Action action = actions.get(first + i);
            // On the catalog view with a back button shown, the back action is left out but its
            // slot is still reserved. A button is enabled only when no request is pending and the
            // model permits the action.
            if (s.entry() != null || !s.model().navigation().showBack() || !action.id().equals(s.model().navigation().backAction()))
                hits.add(new PortalScene.Hit("action:" + action.id(), action.label(), x + i * (buttonWidth + 10), y, buttonWidth, 34, !s.pending && s.model().permitted(s.entry(), action)));
        }
        if (actions.size() > pageSize) {
            // At y 470 or lower the arrows share the button row at fixed x 28 and 178; otherwise
            // they sit 40 below, at the left and right edges of the button area.
            int controlsY = y >= 470 ? y : y + 40;
            hits.add(new PortalScene.Hit("actions-prev", "←", y >= 470 ? 28 : x, controlsY, 36, 24, s.actionPage > 0));
            hits.add(new PortalScene.Hit("actions-next", "→", y >= 470 ? 178 : x + width - 36, controlsY, 36, 24, first + pageSize < actions.size()));
        }
    }
}
