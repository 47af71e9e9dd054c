/*
 * Draws the main challenges catalog as a grid of cards. supports() accepts only a "main" model
 * titled "@desafios" with no categories or filters, and catalog() further requires that no entry
 * is open. entries() slices out the current page. controls() and draw() both call card() with the
 * same index and count, so click areas match what is painted. Each card switches between a
 * detailed and a compact layout depending on its height.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

import java.util.ArrayList;
import java.util.List;

/** Card-based renderer for the main challenges portal. */
final class ChallengesMenuScene {
    private ChallengesMenuScene() {}

    static boolean supports(PortalModel model) {
        return model.kind().equals("main") && model.title().equals("@desafios")
                && model.categories().isEmpty() && !model.hasFilters();
    }

    static boolean catalog(PortalState s) { return supports(s.model()) && s.entry() == null; }

    /**
     * Two entry ids get their own accent color; every other id shares the default.
     */
    static int accent(PortalModel.Entry entry) {
        return switch (entry.id()) {
            case "farms" -> 0xFF92CBA8;
            case "last_stand" -> 0xFFEB9B7D;
            default -> 0xFF94CFE2;
        };
    }

    /**
     * The long cast keeps page times pageSize from overflowing int before the skip.
     */
    static List<PortalModel.Entry> entries(PortalState s) {
        return s.filtered().stream()
                .skip((long) s.page * s.model().pageSize())
                .limit(s.model().pageSize()).toList();
    }

    /**
     * A single card gets one column, any more get two, with rows = ceil(count/2), inside a 904x320
     * area at (28,110) with 20 and 16 unit gaps. For count 3: width (904-20)/2 = 442, height
     * (320-16)/2 = 152, and index 2 lands at x 28, y 110+168 = 278.
     */
    static PortalScene.Hit card(PortalModel.Entry entry, int index, int count) {
        int columns = count == 1 ? 1 : 2, rows = Math.max(1, (count + columns - 1) / columns);
        int width = (904 - (columns - 1) * 20) / columns;
        int height = (320 - (rows - 1) * 16) / rows;
        return new PortalScene.Hit("entry:" + entry.id(), entry.title(), 28 + index % columns * (width + 20), 110 + index / columns * (height + 16), width, height, true);
    }

    static List<PortalScene.Hit> controls(PortalState s) {
        var values = entries(s);
        ArrayList<PortalScene.Hit> hits = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) hits.add(card(values.get(i), i, values.size()));
        // Arrows appear only when there is more than one page; prev is enabled after the first
        // page, next while a further page exists.
        if (s.filtered().size() > s.model().pageSize()) {
            hits.add(new PortalScene.Hit("prev", "←", 28, 441, 44, 28, s.page > 0));
            hits.add(new PortalScene.Hit("next", "→", 888, 441, 44, 28, (s.page + 1) * s.model().pageSize() < s.filtered().size()));
        }
        return hits;
    }

    static void draw(GachaScene.Canvas c, PortalState s, String focus) {
        var values = entries(s); GachaTheme theme = s.model().theme();
        for (int i = 0; i < values.size(); i++) {
            PortalModel.Entry entry = values.get(i);
            PortalScene.Hit box = card(entry, i, values.size());
            int x = box.x(), y = box.y(), w = box.w(), h = box.h(), accent = accent(entry);
            double hover = s.highlight(box.key()); boolean focused = box.key().equals(focus);
            // Only one-row grids reach 200: one or two cards get height 320, while three or four
            // already drop to 152.
            boolean detailed = h >= 200;
            ChampionsPortalStyle.panel(c, x, y, w, h, UiTheme.mix(0xF0101B27, 0xFF223644, (float) (hover * 0.5)), accent);
            // A focused card gets the full selection strength; otherwise the strength follows the
            // hover amount.
            if (hover > 0 || focused) ChampionsPortalStyle.selection(c, x, y, w, h, focused ? 1 : hover, accent);
            if (detailed) {
                emblem(c, entry, x + 24, y + 22, w - 48, 108, accent);
                label(c, s.text(entry.title()), x + 24, y + 153, w - 48, 21, 2, theme.text());
                label(c, s.text(entry.description()), x + 24, y + 211, w - 48, 12, 3, theme.mutedText());
                if (!entry.badge().isEmpty()) c.text(s.text(entry.badge()), x + 24, y + h - 30, 10, accent, false, w - 80);
                c.text("→", x + w - 32, y + h - 32, 18, accent, true, 24);
            } else {
                // The compact emblem is at most 48 square and shrinks for cards shorter than 72.
                emblem(c, entry, x + 12, y + 12, 48, Math.min(48, h - 24), accent);
                label(c, s.text(entry.title()), x + 76, y + 13, w - 94, 13, 2, theme.text());
                // Height 152 (3-4 cards) shows four description rows, 96 (5-6 cards) shows two,
                // and 68 (7-8 cards) shows none.
                if (h >= 95) label(c, s.text(entry.description()), x + 76, y + 51, w - 94, 10, h >= 140 ? 4 : 2, theme.mutedText());
            }
        }
        if (values.isEmpty()) c.text(s.text(s.model().presentation().emptyText()), 480, 255, 16, theme.mutedText(), true, 840);
        // The page count uses the same ceiling division as the next-button check, with a floor of
        // one.
        if (s.filtered().size() > s.model().pageSize()) c.text("@page|" + (s.page + 1) + "|" + Math.max(1, (s.filtered().size() + s.model().pageSize() - 1) / s.model().pageSize()), 480, 450, 10, theme.mutedText(), true, 780);
    }

    /**
     * Draws a plate with a polygon outline (six sides for "farms", four otherwise, starting from
     * the top vertex), a short rule on each side and the entry icon centered inside.
     */
    static void emblem(GachaScene.Canvas c, PortalModel.Entry entry, int x, int y, int w, int h, int accent) {
        ChampionsPortalStyle.plate(c, x, y, w, h, 8, 0xFF0B1520);
        // The radius is half the height minus 6, clamped to 6..40; a height of 108 gives 48,
        // clamped to 40.
        int cx = x + w / 2, cy = y + h / 2, r = Math.max(6, Math.min(40, h / 2 - 6));
        int sides = entry.id().equals("farms") ? 6 : 4;
        for (int side = 0; side < sides; side++) {
            double a = -Math.PI / 2 + side * Math.PI * 2 / sides, b = -Math.PI / 2 + (side + 1) * Math.PI * 2 / sides;
            GachaScene.line(c, cx + Math.cos(a) * r, cy + Math.sin(a) * r, cx + Math.cos(b) * r, cy + Math.sin(b) * r, 1f, UiTheme.withAlpha(accent, 0.42f));
        }
        // Each rule stops 10 units from the polygon and shrinks to zero length on narrow emblems.
        int segment = Math.max(0, w / 2 - r - 18);
        GachaScene.rect(c, x + 8, cy, segment, 1, UiTheme.withAlpha(accent, 0.22f));
        GachaScene.rect(c, cx + r + 10, cy, segment, 1, UiTheme.withAlpha(accent, 0.22f));
        if (entry.showIcon()) {
            // The icon size is the smallest of the entry's own size, 64 and the height minus 16,
            // but never below 8 unless the entry asks for less.
            int size = Math.min(entry.iconSize(), Math.min(64, Math.max(8, h - 16)));
            if (!entry.iconUrl().isEmpty()) c.remoteIcon(entry.iconUrl(), entry.icon(), cx - size / 2.0, cy - size / 2.0, size, -1);
            else if (!entry.item().isEmpty()) c.item(entry.item(), cx - size / 2.0, cy - size / 2.0, size);
            else if (!entry.icon().isEmpty()) c.texture(entry.icon(), cx - size / 2.0, cy - size / 2.0, size, size, -1);
        }
    }

    private static void label(GachaScene.Canvas c, String text, int x, int y, int width, int size, int lines, int color) {
        var wrapped = c.lines(text, size, width);
        for (int i = 0; i < Math.min(lines, wrapped.size()); i++) {
            // When the text wraps to more rows than allowed, the last allowed row joins all
            // remaining pieces with spaces instead of dropping them.
            String value = i == lines - 1 && wrapped.size() > lines ? String.join(" ", wrapped.subList(i, wrapped.size())) : wrapped.get(i);
            c.text(value, x, y + i * (size + 4), size, color, false, width);
        }
    }
}
