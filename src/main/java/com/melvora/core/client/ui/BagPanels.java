/*
 * Draws the parts of the bag portal screen: slot overlays, the paint-drag marquee, the equipment
 * column with drop feedback, a dashboard of stored totals, recent items and shortcuts, a summary
 * panel for marked entries, and armor comparison rows. Each drawing method reads the portal state
 * through BagPortalScene.viewModel and BagPortalScene.bagState. The hit-list methods
 * (dashboardHits, selectionHits) repeat the coordinates of the matching drawing methods, so the
 * click regions line up with what is drawn. Any layout change must be made in both places.
 * dropAllowed is shared by the equipment outline colour and by dropText, so the colour and the
 * message stay consistent.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.BagPresentation;
import com.melvora.core.api.portal.BagState;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

import java.util.Comparator;
import java.util.List;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class BagPanels {
    private BagPanels() {}

    /**
     * Indexed by groupIndex, so the order must match GROUP_KEYS: "c", "e", "m", "s" map to 0 to 3.
     */
    static final int[] GROUP_COLORS = {0xFF8EDB8C, 0xFF7CC0F0, 0xFFEBC568, 0xFFB6A4E3};
    static final String[] GROUP_KEYS = {"c", "e", "m", "s"};
    /**
     * Each pair is a label text key and a description text key, drawn as one dashboard row. Rows
     * are 15 px apart starting at y+198, so every added pair pushes the list further down the
     * panel.
     */
    static final String[][] SHORTCUTS = {
        {"@bag_tip_shift", "@bag_tip_shift_do"},
        {"@bag_sc_ctrl", "@bag_sc_ctrl_do"},
        {"@bag_sc_range", "@bag_sc_range_do"},
        {"@bag_sc_paint", "@bag_sc_paint_do"},
        {"@bag_sc_all", "@bag_sc_all_do"},
        {"@bag_sc_digit", "@bag_sc_digit_do"},
        {"@bag_sc_fav", "@bag_sc_fav_do"}
    };
    /**
     * Indexed by slot number minus 36 for slots 36 to 39, so boots come first. Slot 40 uses the
     * shield art instead.
     */
    static final String[] EMPTY_ARMOR = {"boots", "leggings", "chestplate", "helmet"};
    /**
     * Sets both the number of recent cells drawn and the cap on the list that recents returns.
     */
    static final int RECENT = 8;

    /**
     * Draws a 30x30 slot overlay scaled by alpha a: a faint fill, corner brackets of length 7 just
     * outside the slot, and a check mark on an 11x11 plate at the top-left. deco passes 1.0 for
     * marked entries and 0.55 for painted ones.
     */
    static void markDeco(GachaScene.Canvas c, double x, double y, double a) {
        GachaScene.rect(c, x, y, 30.0D, 30.0D, MarketPortalScene.alpha(0xFF92CBA8, 0.12D * a));
        int k = MarketPortalScene.alpha(0xFFD3F5E1, a);
        final int n = 7;
        // corner brackets around the slot
        GachaScene.rect(c, x - 1.0D, y - 1.0D, n, 1.0D, k);
        GachaScene.rect(c, x - 1.0D, y - 1.0D, 1.0D, n, k);
        // With n = 7 the bar starts at x+24, so it ends at x+30 and meets the vertical bar drawn
        // at x+30.
        GachaScene.rect(c, x + 30.0D - n + 1.0D, y - 1.0D, n, 1.0D, k);
        GachaScene.rect(c, x + 30.0D, y - 1.0D, 1.0D, n, k);
        GachaScene.rect(c, x - 1.0D, y + 30.0D, n, 1.0D, k);
        GachaScene.rect(c, x - 1.0D, y + 30.0D - n + 1.0D, 1.0D, n, k);
        GachaScene.rect(c, x + 30.0D - n + 1.0D, y + 30.0D, n, 1.0D, k);
        GachaScene.rect(c, x + 30.0D, y + 30.0D - n + 1.0D, 1.0D, n, k);
        ChampionsPortalStyle.plate(c, (int) x, (int) y, 11, 11, 1, MarketPortalScene.alpha(0xFF92CBA8, a));
        int d = MarketPortalScene.alpha(0xFF0A1A14, a);
        // check mark
        GachaScene.rect(c, x + 2.0D, y + 5.0D, 1.0D, 2.0D, d);
        GachaScene.rect(c, x + 3.0D, y + 6.0D, 1.0D, 2.0D, d);
        GachaScene.rect(c, x + 4.0D, y + 7.0D, 1.0D, 1.0D, d);
        GachaScene.rect(c, x + 5.0D, y + 5.0D, 1.0D, 2.0D, d);
        GachaScene.rect(c, x + 6.0D, y + 4.0D, 1.0D, 1.0D, d);
        GachaScene.rect(c, x + 7.0D, y + 3.0D, 1.0D, 1.0D, d);
        GachaScene.rect(c, x + 8.0D, y + 2.0D, 1.0D, 1.0D, d);
    }

    static void star(GachaScene.Canvas c, double x, double y, int col) {
        GachaScene.rect(c, x + 3.0D, y, 1.0D, 2.0D, col);
        GachaScene.rect(c, x, y + 2.0D, 7.0D, 1.0D, col);
        GachaScene.rect(c, x + 1.0D, y + 3.0D, 5.0D, 1.0D, col);
        GachaScene.rect(c, x + 2.0D, y + 4.0D, 3.0D, 1.0D, col);
        GachaScene.rect(c, x + 1.0D, y + 5.0D, 2.0D, 1.0D, col);
        GachaScene.rect(c, x + 4.0D, y + 5.0D, 2.0D, 1.0D, col);
    }

    /**
     * Puts a star in the top-right corner for favourites. The else-if lets a marked id win over a
     * painted one, so an id in both sets is drawn at full strength.
     */
    static void deco(GachaScene.Canvas c, PortalState s, String id, double x, double y) {
        var b = BagPortalScene.bagState(s);
        if (b.isFav(BagPortalScene.viewModel(s), id)) {
            ChampionsPortalStyle.plate(c, (int) x + 30 - 11, (int) y + 1, 10, 9, 1, 0xE0231C0A);
            star(c, x + 30 - 10.5D, y + 2.0D, 0xFFFFE7A6);
        }
        if (b.marked.contains(id)) markDeco(c, x, y, 1.0D);
        else if (b.painted.contains(id)) markDeco(c, x, y, 0.55D);
    }

    /**
     * Sorts the corners with min and max because a drag can go in any direction; for example,
     * paintX0=100 and paintX1=90 give x0=90 and x1=100.
     */
    static void marquee(GachaScene.Canvas c, BagState b) {
        if (!b.painting) return;
        double x0 = Math.min(b.paintX0, b.paintX1), x1 = Math.max(b.paintX0, b.paintX1);
        double y0 = Math.min(b.paintY0, b.paintY1), y1 = Math.max(b.paintY0, b.paintY1);
        // The marquee is skipped only when both extents are under 2 px, so a thin but long drag (1
        // by 50) is still drawn.
        if (x1 - x0 < 2 && y1 - y0 < 2) return;
        GachaScene.rect(c, x0, y0, x1 - x0, y1 - y0, MarketPortalScene.alpha(0xFF92CBA8, 0.10D));
        int k = MarketPortalScene.alpha(0xFFD3F5E1, 0.85D);
        GachaScene.rect(c, x0, y0, x1 - x0, 1, k);
        GachaScene.rect(c, x0, y1 - 1, x1 - x0, 1, k);
        GachaScene.rect(c, x0, y0, 1, y1 - y0, k);
        GachaScene.rect(c, x1 - 1, y0, 1, y1 - y0, k);
    }

    /**
     * Covers slots 36 to 40. over is the slot under the dragged item, or -1 when nothing is being
     * dragged.
     */
    static void equip(GachaScene.Canvas c, PortalState s) {
        PortalModel m = BagPortalScene.viewModel(s);
        var b = BagPortalScene.bagState(s);
        ChampionsPortalStyle.panel(c, 357, 289, 84, 170, 0xFF101B27, 0xFF94CFE2);
        c.text(s.text("@bag_equip"), 365, 298, 10, 0xFF94CFE2, false, 72);
        int over = b.dragging.isEmpty() ? -1 : BagPortalScene.dropSlot(b.dragX, b.dragY);
        for (int n = 36; n <= 40; n++) {
            double[] q = BagPortalScene.invSlot(n);
            PortalModel.Entry e = BagState.slot(m, n);
            // The entry being dragged is drawn as an empty slot, so it looks lifted out of its own
            // place.
            if (e != null && !e.id().equals(b.dragging))
                BagPortalScene.slot(c, s, e, q[0], q[1], e.id().equals(b.selected),
                    s.highlight("bg-slot:" + e.id()), false);
            else {
                ChampionsPortalStyle.plate(c, (int) q[0], (int) q[1], 30, 30, 3, 0xC00A1118);
                String art = (n == 40 ? "shield" : EMPTY_ARMOR[n - 36]);
                c.texture("minecraft:textures/item/empty_armor_slot_" + art + ".png",
                    q[0] + 3, q[1] + 3, 24, 24, 0x66FFFFFF);
            }
            // The hovered slot gets a light outline when dropAllowed accepts the drop and a red
            // outline when it does not.
            if (over == n)
                BagPortalScene.outline(c, q[0], q[1],
                    dropAllowed(s, n) ? 0xFFD3F5E1 : 0xFFEB9B7D, 1);
        }
    }

    /**
     * Only ids starting with "inventory_" can be dropped, and the dragged item must fit the target
     * slot. If the target is occupied and the source is an armor slot, the occupant must fit back
     * into the source slot, because the two are swapped. A non-armor source accepts any occupant.
     */
    static boolean dropAllowed(PortalState s, int to) {
        var b = BagPortalScene.bagState(s);
        PortalModel m = BagPortalScene.viewModel(s);
        if (!b.dragging.startsWith("inventory_")) return false;
        BagPresentation.Item it = BagPortalScene.bagPresentation(s).item(b.dragging);
        int from = BagState.slotOf(b.dragging);
        if (!BagState.fitsSlot(it, to)) return false;
        PortalModel.Entry dst = BagState.slot(m, to);
        return dst == null || !BagState.armorSlot(from)
            || BagState.fitsSlot(BagPortalScene.bagPresentation(s).item(dst.id()), from);
    }

    /**
     * Returns an empty string when the dragged id has no entry or is hovering over its own slot.
     * After that the checks run in order: no fit, wear for an armor target, split when dragQty is
     * positive, swap when the target holds a different item, and otherwise move. Because of this
     * order, a split drag never shows the swap text.
     */
    static String dropText(PortalState s, int to) {
        var b = BagPortalScene.bagState(s);
        PortalModel m = BagPortalScene.viewModel(s);
        PortalModel.Entry e = m.entry(b.dragging);
        if (e == null || to == BagState.slotOf(b.dragging)) return "";
        if (!dropAllowed(s, to)) return s.text("@bag_no_fit");
        if (BagState.armorSlot(to)) return s.text("@bag_drop_wear");
        PortalModel.Entry dst = BagState.slot(m, to);
        if (b.dragQty > 0) return s.text("@bag_drop_half|"
            + MarketPortalScene.fmt(s, Long.toString(b.dragQty)));
        if (dst != null && !dst.item().equals(e.item()))
            return s.text("@bag_drop_swap|" + BagPortalScene.name(s, dst));
        return s.text("@bag_drop_move");
    }

    /**
     * Sums the stored amounts per group, then draws in sequence a proportional bar, a legend with
     * totals, the recent cells, the shortcut rows and a timed feedback line.
     */
    static void dashboard(GachaScene.Canvas c, PortalState s) {
        PortalModel m = BagPortalScene.viewModel(s);
        var b = BagPortalScene.bagState(s);
        final int x = 621, y = 87, w = 306;
        c.text(s.text("@bag_here"), x + 15, y + 10, 10, 0xFF92CBA8, false, w - 30);
        long[] sum = new long[4];
        long total = 0;
        for (PortalModel.Entry e : m.entries())
            if (e.category().equals("stored")) {
                int g = groupIndex(BagPortalScene.bagPresentation(s).item(e.id()).group());
                sum[g] += BagState.amount(e);
                total += BagState.amount(e);
            }
        double bx = x + 15, bw = w - 30;
        // An empty stash draws one dim track instead of segments, which also avoids dividing by
        // zero below.
        if (total == 0) GachaScene.rect(c, bx, y + 28, bw, 9, 0x60131F2A);
        else for (int g = 0; g < 4; g++) {
            // Example: with bw=276, sums {50,25,25,0} and total 100, the parts are 138, 69, 69 and
            // 0. A part under 1 px is not drawn but bx still advances. Each drawn segment is 1 px
            // shorter than its part, which leaves a gap between segments.
            double part = bw * sum[g] / total;
            if (part >= 1) GachaScene.rect(c, bx, y + 28, Math.max(1, part - 1), 9, MarketPortalScene.alpha(GROUP_COLORS[g], 0.85D));
            bx += part;
        }
        for (int g = 0; g < 4; g++) {
            int ly = y + 44 + g * 16;
            ChampionsPortalStyle.plate(c, x + 15, ly + 1, 8, 8, 1, GROUP_COLORS[g]);
            c.text(s.text("@bag_group_" + GROUP_KEYS[g]), x + 29, ly, 10, 0xFFE4EDF3, false, w - 110);
            String t = MarketPortalScene.fmt(s, Long.toString(sum[g]));
            // The amount is right-aligned against the panel's inner edge.
            c.text(t, x + w - 15 - c.textWidth(t, 10), ly, 10, 0xFF8C9DAC, false, 66);
        }
        GachaScene.rect(c, x + 15, y + 113, w - 30, 1, 0x30497687);
        c.text(s.text("@bag_moved_now"), x + 15, y + 120, 10, 0xFF92CBA8, false, w - 30);
        List<PortalModel.Entry> recent = recents(s);
        // Always draws RECENT cells and fills the cells without an entry with empty plates.
        for (int i = 0; i < RECENT; i++) {
            double sx = recentX(i), sy = y + 136;
            if (i < recent.size())
                BagPortalScene.slot(c, s, recent.get(i), sx, sy, false,
                    s.highlight("bg-sel:" + recent.get(i).id()), true);
            else ChampionsPortalStyle.plate(c, (int) sx, (int) sy, 30, 30, 3, 0xC00A1118);
        }
        GachaScene.rect(c, x + 15, y + 174, w - 30, 1, 0x30497687);
        c.text(s.text("@bag_shortcuts"), x + 15, y + 181, 10, 0xFF92CBA8, false, w - 30);
        for (int i = 0; i < SHORTCUTS.length; i++) {
            String a = s.text(SHORTCUTS[i][0]), d = s.text(SHORTCUTS[i][1]);
            int ly = y + 198 + i * 15;
            c.text(a, x + 15, ly, 10, 0xFFE4EDF3, false, w - 30);
            // room is the width left after the label. The description is right-aligned and clipped
            // to that width; for example, a label 100 px wide leaves 306-36-100 = 170.
            double room = w - 36 - c.textWidth(a, 10);
            double dw = Math.min(c.textWidth(d, 10), room);
            c.text(d, x + w - 15 - dw, ly, 10, 0xFF5E6E7C, false, (int) room);
        }
        // The feedback line shows only while less than 2.5 time units have passed since feedbackAt
        // and a key is set.
        if (b.time - b.feedbackAt < 2.5 && !b.feedbackKey.isEmpty())
            c.text(s.text(b.feedbackKey), x + w / 2.0D, y + 372 - 18, 10, 0xFFEB9B7D, true, w - 30);
    }

    /**
     * Any unknown group falls into index 3, the same as "s".
     */
    static int groupIndex(String g) {
        return switch (g) {
            case "c" -> 0;
            case "e" -> 1;
            case "m" -> 2;
            default -> 3;
        };
    }

    // spreads the recent slots evenly across the dashboard panel
    static double recentX(int i) {
        // The first cell sits at 636, which is the dashboard x of 621 plus its 15 px inset.
        return 636.0D + i * 35.142857142857146D;
    }

    /**
     * Keeps stored entries, sorts them ascending by the item's recent value and takes the first
     * RECENT. The sort is stable, so ties keep model order. dashboard and dashboardHits each call
     * this, so their indices agree as long as the state does not change between the two calls.
     */
    static List<PortalModel.Entry> recents(PortalState s) {
        PortalModel m = BagPortalScene.viewModel(s);
        return m.entries().stream()
            .filter(e -> e.category().equals("stored"))
            .sorted(Comparator.comparingInt(e -> BagPortalScene.bagPresentation(s).item(e.id()).recent()))
            .limit(RECENT).toList();
    }

    /**
     * Adds hit areas only for occupied cells, at the same x and y (87+136) as the drawn cells.
     */
    static void dashboardHits(PortalState s, List<PortalScene.Hit> h) {
        List<PortalModel.Entry> recent = recents(s);
        for (int i = 0; i < recent.size(); i++)
            h.add(new PortalScene.Hit("bg-sel:" + recent.get(i).id(),
                recent.get(i).title(), (int) recentX(i), 87 + 136, 30, 30, true));
    }

    /**
     * Needs at least one marked id, because the first element is read without a check. The first
     * id alone decides the direction: a non-inventory id means taking from the bag. n counts every
     * marked id, including ids with no entry in the model.
     */
    static void selection(GachaScene.Canvas c, PortalState s) {
        PortalModel m = BagPortalScene.viewModel(s);
        var b = BagPortalScene.bagState(s);
        final int x = 621, y = 87, w = 306, cx = x + w / 2;
        boolean take = !b.marked.iterator().next().startsWith("inventory_");
        int n = b.marked.size(), fit = b.marksFit(m);
        c.text(s.text("@bag_selection"), x + 15, y + 10, 10, 0xFF92CBA8, false, 120);
        String chip = s.text("@bag_sel_types|" + n);
        double cw = c.textWidth(chip, 10) + 14;
        ChampionsPortalStyle.plate(c, (int) (x + w - 15 - cw), y + 7, (int) cw, 16, 3,
            MarketPortalScene.alpha(UiTheme.mix(0xFF0A111C, 0xFF92CBA8, 0.3F), 0.97D));
        c.text(chip, x + w - 8 - cw, y + 10, 10, 0xFFD3F5E1, false, (int) cw);
        int ly = y + 30, shown = 0;
        long total = 0;
        // total adds the amounts of every marked entry found in the model, including those past
        // the seven rows that are drawn.
        for (String id : b.marked) {
            PortalModel.Entry e = m.entry(id);
            if (e == null) continue;
            long q = b.markAmount(m, id);
            total += q;
            // After seven rows, entries are still added to the total but no longer drawn. The
            // "more" line reports the rest as n-7.
            if (shown >= 7) continue;
            ChampionsPortalStyle.plate(c, x + 12, ly, w - 24, 24, 3, 0x900A1118);
            if (!e.item().isEmpty()) c.item(e.item(), x + 16, ly + 3, 18);
            String t = MarketPortalScene.fmt(s, Long.toString(q));
            double tw = c.textWidth(t, 10);
            // The tier is clamped to 0 to 6 before it is used as a colour index.
            c.text(BagPortalScene.name(s, e), x + 39, ly + 7, 10,
                MarketPortalScene.tierText(Math.max(0, Math.min(6, e.tier()))), false, (int) (w - 60 - tw));
            c.text(t, x + w - 18 - tw, ly + 7, 10, 0xFFE4EDF3, false, (int) tw + 2);
            ly += 25;
            shown++;
        }
        if (n > 7)
            c.text(s.text("@bag_sel_more|" + (n - 7)), cx, ly + 2, 10, 0xFF5E6E7C, true, w - 30);
        int by = y + 231;
        GachaScene.rect(c, x + 15, by, w - 30, 1, 0x30497687);
        c.text(s.text("@bag_sel_total"), x + 15, by + 8, 10, 0xFF5E6E7C, false, 110);
        String items = s.text("@bag_sel_items|"
            + MarketPortalScene.fmt(s, Long.toString(total)));
        double iw = c.textWidth(items, 10);
        c.text(items, x + w - 15 - iw, by + 8, 10, 0xFFD3F5E1, false, (int) iw + 2);
        c.text(s.text(take ? "@bag_sel_space_inv" : "@bag_sel_space_bag"),
            x + 15, by + 25, 10, 0xFF5E6E7C, false, w - 30);
        // Every mark counts as fitting when fit reaches n. Otherwise the text shows fit out of n.
        boolean all = fit >= n;
        if (all) MarketPortalScene.check(c, x + 15, by + 41, 0xFF8EDB8C);
        else MarketPortalScene.cross(c, x + 16, by + 42, 0xFFEB9B7D);
        c.text(s.text(all ? "@bag_sel_fit_all" : "@bag_sel_fit_some|" + fit + "|" + n),
            x + 31, by + 41, 10, all ? 0xFF8EDB8C : 0xFFEB9B7D, false, w - 46);
        int b1 = y + 372 - 74;
        // The button is enabled only when the bag is not locked and at least one mark fits. When
        // locked, the label shows the combat text instead.
        boolean can = !BagPortalScene.locked(s) && fit > 0;
        String go = BagPortalScene.locked(s)
            ? s.text("@bag_combat_button|" + BagPortalScene.bagPresentation(s).combat())
            : all ? s.text((take ? "@bag_sel_take|" : "@bag_sel_put|") + MarketPortalScene.fmt(s, Long.toString(total)))
                : s.text(take ? "@bag_sel_take_fit" : "@bag_sel_put_fit");
        ChampionsPortalStyle.button(c, x + 15, b1, w - 30, 27, s.highlight("bg-marks-go"),
            can, can, 0xFF92CBA8);
        c.text(go, cx, b1 + 8, 11, can ? 0xFFD3F5E1 : 0xFF6A7884, true, w - 40);
        // half = (306-34)/2 = 136, which leaves a 4 px gap between the two buttons placed at x+15
        // and x+19+half.
        int b2 = y + 372 - 43, half = (w - 34) / 2;
        ChampionsPortalStyle.button(c, x + 15, b2, half, 20, s.highlight("bg-marks-all"), false, true, 0xFF94CFE2);
        c.text(s.text("@bag_sel_mark_all"), x + 15 + half / 2.0D, b2 + 5, 10, 0xFF8C9DAC, true, half - 6);
        ChampionsPortalStyle.button(c, x + 19 + half, b2, half, 20, s.highlight("bg-marks-clear"), false, true, 0xFF94CFE2);
        c.text(s.text("@bag_sel_clear"), x + 19 + half + half / 2.0D, b2 + 5, 10, 0xFF8C9DAC, true, half - 6);
        c.text(s.text("@bag_sel_server"), cx, y + 372 - 18, 10, 0xFF5E6E7C, true, w - 30);
    }

    /**
     * Repeats the button geometry and the enable rule from selection; both must change together or
     * clicks will miss the drawn buttons.
     */
    static void selectionHits(PortalState s, List<PortalScene.Hit> h) {
        final int x = 621, y = 87, w = 306;
        int half = (w - 34) / 2;
        boolean can = !BagPortalScene.locked(s) && BagPortalScene.bagState(s).marksFit(BagPortalScene.viewModel(s)) > 0;
        h.add(new PortalScene.Hit("bg-marks-go", "", x + 15, y + 372 - 74, w - 30, 27, can));
        h.add(new PortalScene.Hit("bg-marks-all", "@bag_sel_mark_all", x + 15, y + 372 - 43, half, 20, true));
        h.add(new PortalScene.Hit("bg-marks-clear", "@bag_sel_clear", x + 19 + half, y + 372 - 43, half, 20, true));
    }

    /**
     * True for a single, non-stacking item that has a wearable slot and sits below slot 36, that
     * is, outside the equipment column.
     */
    static boolean comparable(BagPresentation.Item it, PortalModel.Entry e) {
        return BagState.wornSlot(it.preview()) >= 0 && it.stack() <= 1
            && BagState.amount(e) <= 1 && BagState.slotOf(e.id()) < 36;
    }

    /**
     * Looks up the entry in the slot the item would be worn in. When that slot is empty it
     * compares against Item.EMPTY, so the deltas use that item's stats.
     */
    static void compare(GachaScene.Canvas c, PortalState s, PortalModel.Entry e,
                        BagPresentation.Item it, int y) {
        PortalModel m = BagPortalScene.viewModel(s);
        final int x = 621, w = 306;
        PortalModel.Entry worn = BagState.slot(m, BagState.wornSlot(it.preview()));
        BagPresentation.Item wi = worn == null ? BagPresentation.Item.EMPTY
            : BagPortalScene.bagPresentation(s).item(worn.id());
        GachaScene.rect(c, x + 15, y, w - 30, 1, 0x30497687);
        c.text(s.text("@bag_cmp_worn"), x + 15, y + 6, 10, 0xFF5E6E7C, false, 70);
        c.text(worn == null ? s.text("@bag_cmp_nothing") : BagPortalScene.name(s, worn),
            x + 88, y + 6, 10, worn == null ? 0xFF5E6E7C : 0xFFE4EDF3, false, w - 103);
        row(c, s, "@bag_cmp_armor", it.armor() - wi.armor(), y + 21);
        row(c, s, "@bag_cmp_tough", it.tough() - wi.tough(), y + 35);
    }

    /**
     * Zero prints "=", a positive delta gets a "+" prefix and a negative delta keeps its own minus
     * sign. For example, armor 8 against a worn 6 shows "+2" in green.
     */
    private static void row(GachaScene.Canvas c, PortalState s, String key, int delta, int y) {
        final int x = 621, w = 306;
        c.text(s.text(key), x + 15, y, 10, 0xFF8C9DAC, false, w - 80);
        String t = delta == 0 ? "=" : (delta > 0 ? "+" : "") + delta;
        c.text(t, x + w - 15 - c.textWidth(t, 10), y, 10,
            delta > 0 ? 0xFF8EDB8C : delta < 0 ? 0xFFEB9B7D : 0xFF5E6E7C, false, 50);
    }
}
