/*
 * Lays out, draws and handles clicks for a bag screen: a filtered and sorted grid of stored
 * entries, the player's inventory slots, a quick-action column and a right-hand panel that
 * inspects, multi-selects or sends an entry to another player. Each frame draw() paints the panels
 * and fills a cache of text widths, and overlay() then adds flights, count bumps, drags, toasts,
 * the send confirmation and the capacity-upgrade sequence on top. controls() rebuilds the
 * clickable hit list from the same geometry and the cached widths, so button boxes match what was
 * painted. perform() turns a clicked key into a change of BagState or a call on it. All state
 * lives in PortalState and its BagState, apart from one static set that cues() uses to decide
 * which sounds play.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.BagPresentation;
import com.melvora.core.api.portal.BagState;
import com.melvora.core.api.portal.ItemDetailLine;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMotion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members and a private constructor, so it is never instantiated; every method
 * takes the PortalState it works on.
 */
final class BagPortalScene {
    private BagPortalScene() {}
    /**
     * Packed ARGB colours shared by the drawing code; each *_HI value is the brighter partner used
     * for text on top of the base colour, as capColor and capHi pair them.
     */
    static final int MINT = -7156824, MINT_HI = -2886175, AMBER = -1325720, AMBER_HI = -6234;
    static final String ICON_BAG = "dragonminez:textures/item/champions/bag_icon.png";
    static final String ICON_SEND = "dragonminez:textures/item/champions/transfer_icon.png";
    static final String CAPSULE = "championscore:textures/gui/cosmeticos/db_capsula_mochila.png";
    static final String CAPSULE_ITEM = "dragonminez:textures/item/champions/capsula_1.png";
    /**
     * Pixel layout in the scene's 960 by 540 space, the size of the skip hit and the upgrade veil.
     * PITCH 33 minus the slot size SL 30 leaves a 3 px gap between cells, and COLS times ROWS
     * gives 68 bag cells on screen at one time.
     */
    static final int X = 33, W = 579, TAB_Y = 87, SEARCH_Y = 114, BAG_Y = 142, BAG_H = 141,
            INV_Y = 289, INV_H = 170, INV_W = 318, PITCH = 33, SL = 30, ICON = 24, COLS = 17, ROWS = 4,
            BAG_X0 = 43, BAG_Y0 = 147, INV_X0 = 45, INV_Y0 = 316,
            EQ_X = 357, EQ_W = 84, QA_X = 447, QA_W = 165, INS_X = 621, INS_W = 306, TOP = 87, H = 372,
            NAV_Y = 486, NAV_H = 30;
    /**
     * Localisation keys for the group filter tabs; the array index is the group number passed to
     * BagState.count and stored in bag.group, so index 0 is the unfiltered tab.
     */
    static final String[] GROUPS = {"@bag_group_all", "@bag_group_c", "@bag_group_e", "@bag_group_m", "@bag_group_s"};
    /**
     * Sort-order label keys, indexed by the order number used by order(), setOrder and the
     * "bg-order:i" hit keys.
     */
    static final String[] ORDERS = {"@bag_order_recent", "@bag_order_name", "@bag_order_amount", "@bag_order_rarity"};
    /**
     * Seconds an error message stays visible, compared against s.marketFeedbackAge in
     * feedbackVisible.
     */
    static final double FEEDBACK = 4.0;
    static final int SHEET_LOOK = 46;
    static boolean supports(PortalModel m) { return BagState.supports(m); }
    /**
     * Width lookup keyed by size and text, such as "10.0|Bag". An int size like 10 widens to 10.0,
     * so the key matches the one measure() stored. Before a measurement exists it estimates 0.62
     * of the size per code point: "Bag" at size 10 gives 3 × 10 × 0.62 = 18.6.
     */
    static double textWidthOf(PortalState s, String text, double size) {
        Double v = s.bag.widths.get(size + "|" + text);
        return v != null ? v : text.codePointCount(0, text.length()) * size * 0.62;
    }
    /**
     * Stores the canvas's real width under the same key textWidthOf reads, so hit boxes computed
     * outside a draw can use measured widths.
     */
    static void measure(GachaScene.Canvas c, PortalState s, String text, double size) {
        s.bag.widths.put(size + "|" + text, c.textWidth(text, size));
    }
    /**
     * Measures every label whose width controls() and the header need: group labels and counts,
     * the order button, the consent pill and the capacity pill. This keeps the hit boxes in step
     * with the drawn buttons.
     */
    static void measureControls(GachaScene.Canvas c, PortalState s) {
        // Keys embed changing numbers such as counts and capacity, so the cache grows over time;
        // past 400 entries it is emptied and the loop below measures the current labels again
        // straight away.
        if (s.bag.widths.size() > 400) s.bag.widths.clear();
        for (int g = 0; g < GROUPS.length; g++) {
            measure(c, s, s.text(GROUPS[g]), 10.0);
            measure(c, s, Integer.toString(s.bag.count(viewModel(s), g)), 10.0);
        }
        measure(c, s, s.text("@bag_order_label|" + s.text(ORDERS[order(s)])), 10.0);
        measure(c, s, s.text("@bag_envios"), 10.0);
        measure(c, s, envLabel(s), 10.0);
        measure(c, s, capText(s, viewModel(s).bag().used()) + capTag(s), 11.0);
    }
    /**
     * Every read of entries goes through BagState.view, which filters and reshapes the raw model;
     * the raw s.model() is used only where the unfiltered data is wanted, as in the truncation
     * count.
     */
    static PortalModel viewModel(PortalState s) { return s.bag.view(s.model()); }
    static BagPresentation bagPresentation(PortalState s) { return viewModel(s).bag(); }
    static BagState bagState(PortalState s) { return s.bag; }
    /**
     * A positive combat value locks moving items and feeds the combat ribbon and the button
     * labels.
     */
    static boolean locked(PortalState s) { return bagPresentation(s).combat() > 0; }
    static boolean sending(PortalState s) { return bagPresentation(s).sending(); }
    static boolean modal(PortalState s) { return !s.confirmation.isEmpty(); }
    /**
     * True for 2.7 s after upgradeStart, the same span upgrade() draws. "bg-skip" sets
     * upgradeStart to -99, which pushes the difference past the limit and ends it at once.
     */
    static boolean upgradeMoment(PortalState s) { return bagState(s).time - bagState(s).upgradeStart < 2.7; }
    /**
     * While a send is active the visible tab becomes 1 unless history (2) is open; for example tab
     * 0 with sending true reports 1.
     */
    static int tab(PortalState s) { return sending(s) && bagState(s).tab != 2 ? 1 : bagState(s).tab; }
    /**
     * Decides whether the Enter key should move items. It needs the bag tab, no active send, a
     * selection, no focused text input and no open confirmation.
     */
    static boolean enterMoves(PortalState s) { return supports(s.model()) && tab(s) == 0 && !sending(s)
            && !bagState(s).selected.isEmpty() && s.input.isEmpty() && s.confirmation.isEmpty(); }
    /**
     * Maps the i-th stored entry to its cell, shifted up by the scroll row. For example, i = 35
     * with scroll 1 gives column 1 and row 2 − 1 = 1, so the cell is at (43 + 33, 147 + 33) = (76,
     * 180).
     */
    static double[] bagSlot(PortalState s, int i) {
        int row = i / COLS - bagState(s).scroll;
        return new double[]{BAG_X0 + (i % COLS) * PITCH, BAG_Y0 + row * PITCH};
    }
    /**
     * An entry is on screen when its scrolled row falls in 0..3; bagSlot still returns positions
     * for hidden rows, which the organize animation relies on.
     */
    static boolean bagVisible(PortalState s, int i) { int row = i / COLS - bagState(s).scroll; return row >= 0 && row < ROWS; }
    /**
     * Inventory slots 9–35 fill rows 0–2, and hotbar slots 0–8 sit on row 3 with an extra 4 px
     * gap. Slots 36–39 form a column at x 363 in reverse order, and 40 has a fixed spot. Examples:
     * n = 0 gives (45, 316 + 99 + 4 = 419), n = 9 gives (45, 316), n = 39 gives (363, 316) and n =
     * 36 gives (363, 419).
     */
    static double[] invSlot(int n) {
        if (n >= 36) {
            if (n == 40) return new double[]{402, 419};
            int r = 39 - n;
            return new double[]{363, INV_Y0 + r * PITCH + (r == 3 ? 4 : 0)};
        }
        int row = n < 9 ? 3 : (n - 9) / 9, col = n < 9 ? n : (n - 9) % 9;
        return new double[]{INV_X0 + col * PITCH, INV_Y0 + row * PITCH + (row == 3 ? 4 : 0)};
    }
    /**
     * Reads the number after the 10-character "inventory_" prefix, so "inventory_12" gives 12. A
     * short or non-numeric id throws a RuntimeException subtype, which is caught and returned as
     * -1.
     */
    static int invIndex(String id) { try { return Integer.parseInt(id.substring(10)); } catch (RuntimeException e) { return -1; } }
    static boolean overBag(double x, double y) { return x >= 33 && x < 33 + 579 && y >= BAG_Y && y < BAG_Y + BAG_H; }
    static boolean overInv(double x, double y) { return x >= 33 && x < 33 + 318 && y >= INV_Y && y < INV_Y + INV_H; }
    /**
     * Checks all 41 slot squares in index order and returns the first one containing the point, or
     * -1 when the point lies in a gap or outside the grid.
     */
    static int dropSlot(double x, double y) {
        for (int n = 0; n < 41; n++) { double[] q = invSlot(n);
            if (x >= q[0] && x < q[0] + SL && y >= q[1] && y < q[1] + SL) return n; }
        return -1;
    }
    /**
     * Turns the rubber-band rectangle into the set of ids it touches. The start corner chooses the
     * side: a start over the inventory selects only markable entries in slots 0–35, and any other
     * start selects visible stored entries. Overlap is strict, so a rectangle that only touches a
     * slot edge misses it, and the LinkedHashSet keeps slot order.
     */
    static Set<String> paintCovers(PortalState s) {
        BagState bag = bagState(s);
        PortalModel m = viewModel(s);
        // Normalises the corners so a drag made up or to the left still gives x0 ≤ x1 and y0 ≤ y1.
        double x0 = Math.min(bag.paintX0, bag.paintX1), x1 = Math.max(bag.paintX0, bag.paintX1);
        double y0 = Math.min(bag.paintY0, bag.paintY1), y1 = Math.max(bag.paintY0, bag.paintY1);
        Set<String> out = new LinkedHashSet<>();
        if (overInv(bag.paintX0, bag.paintY0)) {
            for (int n = 0; n < 36; n++) { double[] q = invSlot(n);
                PortalModel.Entry e = BagState.slot(m, n);
                if (e != null && q[0] < x1 && q[0] + SL > x0 && q[1] < y1 && q[1] + SL > y0 && BagState.markable(m, e.id())) out.add(e.id()); }
        } else {
            List<PortalModel.Entry> stored = bag.stored(m);
            for (int i = 0; i < stored.size(); i++) {
                if (!bagVisible(s, i)) continue;
                double[] q = bagSlot(s, i);
                if (q[0] < x1 && q[0] + SL > x0 && q[1] < y1 && q[1] + SL > y0) out.add(stored.get(i).id());
            }
        }
        return out;
    }
    /**
     * Gives the screen position a flight starts from or lands on. Inventory ids map through
     * invSlot. A stored entry scrolled out of view keeps its column but uses y 122, above the
     * grid's top edge of 142, so the flight aims at the top of the bag. Unknown ids return null
     * and overlay skips that flight.
     */
    static double[] where(PortalState s, String id, List<PortalModel.Entry> stored) {
        if (id.startsWith("inventory_")) { int n = invIndex(id); return n < 0 ? null : invSlot(n); }
        for (int i = 0; i < stored.size(); i++) if (stored.get(i).id().equals(id))
            return bagVisible(s, i) ? bagSlot(s, i) : new double[]{BAG_X0 + (i % COLS) * PITCH, 122};
        return null;
    }
    /**
     * Rebuilds the full hit list from current state; the geometry here must match the matching
     * draw code or clicks land beside the painted buttons.
     */
    static List<PortalScene.Hit> controls(PortalState s) {
        ArrayList<PortalScene.Hit> h = new ArrayList<>();
        PortalModel m = viewModel(s);
        // Copies the search text into the bag before stored() runs, so the list of hits is
        // filtered by the current query just as draw() does.
        bagState(s).search = s.query;
        // During the upgrade sequence a single full-screen hit replaces everything, so any click
        // skips the animation.
        if (upgradeMoment(s)) { h.add(new PortalScene.Hit("bg-skip", "", 0, 0, 960, 540, true)); return h; }
        // With a confirmation open, only Cancel and Confirm are clickable. Cancel is disabled
        // while a request is pending, and Confirm follows s.canConfirm().
        if (modal(s)) {
            int x = 225, y = 111, w = 510, panelH = 321, bw = (w - 30) / 2, yb = y + panelH - 42;
            h.add(new PortalScene.Hit("back", "@bag_cancel", x + 10, yb, bw, 30, !s.pending));
            h.add(new PortalScene.Hit("confirm", s.pending ? "@commerce_pending" : "@bag_send_confirm", x + 20 + bw, yb, bw, 30, s.canConfirm()));
            return h;
        }
        boolean p = s.pending;
        h.add(new PortalScene.Hit("bg-consent", "", pillsX(s), 50, envW(s), 24, !p));
        String[][] nav = {{"bg-tab:0", "@bag_nav_bag"}, {"bg-tab:1", "@bag_nav_send"}, {"bg-tab:2", "@bag_nav_history"},
                {"bg-nav:1", "@bag_nav_market"}, {"bg-nav:2", "@bag_nav_rewards"}};
        // Five nav cells share 894 px with 6 px gaps: (894 − 24) / 5 = 174 wide, starting at x 33,
        // 213, 393, 573 and 753, with the last ending at 927.
        int gap = 6, cell = (894 - gap * 4) / 5, nx = 33;
        // While a request is pending, only the tab buttons stay enabled; the market and rewards
        // links are disabled.
        for (String[] v : nav) { h.add(new PortalScene.Hit(v[0], v[1], nx, NAV_Y, cell, NAV_H, !p || v[0].startsWith("bg-tab:"))); nx += cell + gap; }
        // The history tab shows only its list, so it has no clickable items beyond the nav bar.
        if (tab(s) == 2) return h;
        int gx = X;
        // Group tabs are laid left to right with widths from groupW, which reads the widths
        // measured during draw, and a 4 px gap between tabs.
        for (int g = 0; g < GROUPS.length; g++) { int w = groupW(s, g);
            h.add(new PortalScene.Hit("bg-group:" + g, GROUPS[g], gx, TAB_Y, w, 22, true)); gx += w + 4; }
        h.add(new PortalScene.Hit("bg-search", "@bag_search", X, SEARCH_Y, 309, 22, true));
        h.add(new PortalScene.Hit("bg-order", "@bag_order", 348, SEARCH_Y, orderW(s), 22, true));
        if (bagState(s).orderOpen) for (int i = 0; i < ORDERS.length; i++)
            h.add(new PortalScene.Hit("bg-order:" + i, ORDERS[i], 348, SEARCH_Y + 25 + i * 21, 156, 20, true));
        List<PortalModel.Entry> stored = bagState(s).stored(m);
        // Only stored entries in the visible rows get hits; scrolled-out entries cannot be
        // clicked.
        for (int i = 0; i < stored.size(); i++) { if (!bagVisible(s, i)) continue; double[] q = bagSlot(s, i);
            h.add(new PortalScene.Hit("bg-slot:" + stored.get(i).id(), stored.get(i).title(), (int) q[0], (int) q[1], SL, SL, true)); }
        // Scroll arrows appear only past 68 entries. The down arrow is enabled while (scroll + 4)
        // × 17 < size: with 70 entries, scroll 0 gives 68 < 70 (enabled) and scroll 1 gives 85,
        // which disables it.
        if (stored.size() > COLS * ROWS) {
            h.add(new PortalScene.Hit("bg-scroll-", "▲", X + W - 15, BAG_Y + 6, 12, 18, bagState(s).scroll > 0));
            h.add(new PortalScene.Hit("bg-scroll+", "▼", X + W - 15, 259, 12, 18, (bagState(s).scroll + ROWS) * COLS < stored.size()));
        }
        // Inventory and worn slots become clickable only when no send is in progress.
        if (!sending(s)) for (int n = 0; n < 36; n++) {
            PortalModel.Entry e = BagState.slot(m, n);
            if (e != null) { double[] q = invSlot(n); h.add(new PortalScene.Hit("bg-slot:" + e.id(), e.title(), (int) q[0], (int) q[1], SL, SL, true)); }
        }
        if (!sending(s)) for (int n = 36; n < 41; n++) {
            PortalModel.Entry e = BagState.slot(m, n);
            if (e != null) { double[] q = invSlot(n); h.add(new PortalScene.Hit("bg-slot:" + e.id(), e.title(), (int) q[0], (int) q[1], SL, SL, true)); }
        }
        // Bulk moves need no pending request, no combat lock, no active send and an empty queue of
        // BagState operations.
        boolean free = !p && !locked(s) && !sending(s) && bagState(s).ops.isEmpty();
        h.add(new PortalScene.Hit("bg-bulk:2", "@bag_same", QA_X + 6, 313, QA_W - 12, 38, free && countSame(m) > 0 && !bagPresentation(s).full()));
        h.add(new PortalScene.Hit("bg-bulk:1", "@bag_all", QA_X + 6, 354, QA_W - 12, 38, free && countAll(m) > 0 && !bagPresentation(s).full()));
        h.add(new PortalScene.Hit("bg-restock", "@bag_restock", QA_X + 6, 395, QA_W - 12, 38, !locked(s) && !sending(s) && !bagState(s).restockPlan(m).isEmpty()));
        if (bagState(s).undoOpen()) h.add(new PortalScene.Hit("bg-undo", "@bag_undo", QA_X + 6, 436, QA_W - 12, 19, !locked(s) && !sending(s)));
        // The right panel is chosen in this order: the send panel on tab 1, then the
        // multi-selection panel when anything is marked, then the dashboard when nothing is
        // selected, and otherwise the inspector. inspector() draws with the same priority.
        if (tab(s) == 1) sendHits(s, h);
        else if (!bagState(s).marked.isEmpty()) BagPanels.selectionHits(s, h);
        else if (bagState(s).selectedEntry(m) == null) BagPanels.dashboardHits(s, h);
        else inspectorHits(s, h);
        return h;
    }
    /**
     * Counts only main inventory slots 9–35, so hotbar and worn slots never count toward the
     * "same" bulk action; countAll below uses the same range.
     */
    static int countSame(PortalModel m) { int n = 0; for (int i = 9; i < 36; i++) if (BagState.sameMatch(m, i)) n++; return n; }
    static int countAll(PortalModel m) { int n = 0; for (int i = 9; i < 36; i++) if (BagState.allMatch(m, i)) n++; return n; }
    /**
     * Tab width is label width plus count width plus 22 px of padding; groups() draws the count at
     * label width + 15, inside that box.
     */
    static int groupW(PortalState s, int g) { return (int) (textWidthOf(s, s.text(GROUPS[g]), 10) + textWidthOf(s, Integer.toString(bagState(s).count(viewModel(s), g)), 10)) + 22; }
    static int orderW(PortalState s) { return (int) textWidthOf(s, s.text("@bag_order_label|" + s.text(ORDERS[order(s)])), 10) + 28; }
    /**
     * A negative local order means the user has not picked one, so the order from the presentation
     * is shown.
     */
    static int order(PortalState s) { return bagState(s).order < 0 ? bagPresentation(s).order() : bagState(s).order; }
    static String envLabel(PortalState s) { return s.text(bagPresentation(s).accept() ? "@bag_envios_on" : "@bag_envios_off"); }
    static int envW(PortalState s) { return (int) (textWidthOf(s, s.text("@bag_envios"), 10) + textWidthOf(s, envLabel(s), 10)) + 34; }
    static int pillW(PortalState s) { return (int) textWidthOf(s, capText(s, bagPresentation(s).used()) + capTag(s), 11) + 36; }
    /**
     * Right-aligns the consent pill and the capacity pill so the capacity pill ends at x 900:
     * pillsX + envW + 6 + pillW = 900. With envW 120 and pillW 140 the consent pill starts at 634.
     */
    static int pillsX(PortalState s) { return 900 - pillW(s) - 6 - envW(s); }
    static String capText(PortalState s, long used) { return MarketPortalScene.fmt(s, Long.toString(used)) + " / " + MarketPortalScene.fmt(s, Long.toString(bagPresentation(s).capacity())); }
    /**
     * "over" wins over "full". The two leading spaces pad the width measurement, and header()
     * trims them before drawing.
     */
    static String capTag(PortalState s) { return bagPresentation(s).over() ? "  " + s.text("@bag_over") : bagPresentation(s).full() ? "  " + s.text("@bag_full") : ""; }
    /**
     * Mirrors the button layout of inspector() for the selected entry. Quantity controls appear
     * only for entries with more than one item that are not blocked. The main action applies to
     * slots below 36, so worn items are excluded. Favourite is offered except for recipients, and
     * send plus character view only for stored entries.
     */
    static void inspectorHits(PortalState s, List<PortalScene.Hit> h) {
        PortalModel m = viewModel(s);
        PortalModel.Entry e = bagState(s).selectedEntry(m);
        if (e == null) return;
        boolean p = s.pending, live = !locked(s) && !p, moves = !locked(s);
        BagPresentation.Item it = bagPresentation(s).item(e.id());
        int x = INS_X, y = TOP, w = INS_W;
        boolean single = it.stack() <= 1 && BagState.amount(e) <= 1;
        if (!single && !it.blocked()) {
            int qy = y + 233;
            h.add(new PortalScene.Hit("bg-qty:-", "−", x + 15, qy, 27, 24, moves));
            h.add(new PortalScene.Hit("bg-qty:+", "+", x + w - 42, qy, 27, 24, moves));
            // Stackable items get four presets and others two. The widths split 276 px minus 4 px
            // gaps: (306 − 30 − 12) / 4 = 66 each for four, and (276 − 4) / 2 = 136 each for two.
            String[] k = it.stack() > 1 ? new String[]{"1", "stack", "half", "all"} : new String[]{"1", "all"};
            int each = (w - 30 - 4 * (k.length - 1)) / k.length;
            for (int i = 0; i < k.length; i++) h.add(new PortalScene.Hit("bg-qty:" + k[i], "@bag_qty_" + k[i], x + 15 + i * (each + 4), qy + 28, each, 21, moves));
        }
        if (!it.blocked() && BagState.slotOf(e.id()) < 36) h.add(new PortalScene.Hit("bg-go", "", x + 15, y + H - 58, w - 30, 27, moves && bagState(s).movable(m, e, bagState(s).qty) > 0));
        if (BagPanels.comparable(it, e)) h.add(new PortalScene.Hit("bg-equip", "@bag_equip_do", x + 15, y + H - 84, w - 30, 22, moves));
        if (!it.blocked() && !e.category().equals("recipients")) h.add(new PortalScene.Hit("bg-fav", "", x + w - 39, y + 27, 24, 22, live));
        if (e.category().equals("stored")) {
            boolean wear = it.wearable();
            int half = wear ? (w - 34) / 2 : w - 30;
            h.add(new PortalScene.Hit("bg-send-open", "@bag_send_dots", x + 15, y + H - 27, half, 20, live));
            if (wear) h.add(new PortalScene.Hit("bg-char", "@bag_on_char", x + 19 + half, y + H - 27, half, 20, true));
        }
    }
    /**
     * Hits for the send panel, present only during an active send. Recipients are paged five at a
     * time: with 12 recipients on page 2, min(5, 12 − 10) = 2 rows are shown, for indices 10 and
     * 11.
     */
    static void sendHits(PortalState s, List<PortalScene.Hit> h) {
        PortalModel m = viewModel(s);
        if (!sending(s)) return;
        List<PortalModel.Entry> rs = BagState.recipients(m);
        int x = INS_X, y = TOP, w = INS_W;
        for (int i = 0; i < Math.min(5, rs.size() - bagState(s).recipientPage * 5); i++) {
            PortalModel.Entry r = rs.get(bagState(s).recipientPage * 5 + i);
            h.add(new PortalScene.Hit("bg-to:" + r.id(), r.title(), x + 15, y + 124 + i * 25, w - 30, 22, !s.pending));
        }
        if (rs.size() > 5) {
            h.add(new PortalScene.Hit("bg-rpage-", "◀", x + w - 60, y + 78, 20, 18, bagState(s).recipientPage > 0));
            h.add(new PortalScene.Hit("bg-rpage+", "▶", x + w - 36, y + 78, 20, 18, (bagState(s).recipientPage + 1) * 5 < rs.size()));
        }
        h.add(new PortalScene.Hit("bg-sqty:-", "−", x + 15, y + 268, 27, 24, !s.pending));
        h.add(new PortalScene.Hit("bg-sqty:+", "+", x + w - 42, y + 268, 27, 24, !s.pending));
        PortalModel.Entry to = m.entry(bagState(s).recipient);
        // Sending is enabled when the chosen recipient accepts transfers, has at least sendQty
        // free, the quantity is positive and combat is not locking the bag.
        boolean ok = to != null && bagPresentation(s).item(to.id()).accept() && bagPresentation(s).item(to.id()).free() >= bagState(s).sendQty && bagState(s).sendQty > 0 && !locked(s);
        h.add(new PortalScene.Hit("bg-send-go", "", x + 15, y + H - 58, w - 30, 27, ok && !s.pending));
    }
    /**
     * Dispatches a clicked hit key. Keys are tested in order and the first match handles the
     * click; keys that match nothing reach s.navigate. The return value is whatever the BagState
     * action returns, and null where the key only changed local state.
     */
    static String perform(PortalState s, String key) {
        PortalModel m = viewModel(s);
        BagState bag = bagState(s);
        // Moving upgradeStart far into the past ends both upgradeMoment() and the upgrade()
        // overlay at once.
        if (key.equals("bg-skip")) { bag.upgradeStart = -99; return null; }
        if (key.startsWith("bg-mark:")) { bag.mark(m, key.substring(8)); return null; }
        if (key.startsWith("bg-range:")) { bag.markRange(m, key.substring(9)); return null; }
        if (key.equals("bg-marks-go")) return bag.marksGo(s);
        // The flag tells markAll to stay on the inventory side when the current marks are
        // inventory ids, judged by the first id in the set.
        if (key.equals("bg-marks-all")) { bag.markAll(m, !bag.marked.isEmpty() && bag.marked.iterator().next().startsWith("inventory_")); return null; }
        if (key.equals("bg-marks-clear")) { bag.marked.clear(); return null; }
        if (key.equals("bg-restock")) return bag.restock(s);
        if (key.equals("bg-undo")) return bag.undoGo(s);
        if (key.startsWith("bg-star:")) return bag.favorite(s, key.substring(8));
        if (key.equals("bg-fav")) return bag.selected.isEmpty() ? null : bag.favorite(s, bag.selected);
        // Key form "bg-slots:from:to:amount"; a malformed key throws NumberFormatException here.
        if (key.startsWith("bg-slots:")) { String[] p = key.substring(9).split(":");
            return bag.slotMove(s, Integer.parseInt(p[0]), Integer.parseInt(p[1]), Long.parseLong(p[2]), true); }
        // Equip moves one item into the worn slot chosen from the preview. An entry already in an
        // inventory slot moves there directly. A stored entry first moves one item into the
        // inventory without pumping, then the view is read again and the first inventory slot
        // holding the same item is moved to the worn slot. If no such slot exists, the queue is
        // pumped.
        if (key.equals("bg-equip")) {
            PortalModel.Entry e = bag.selectedEntry(m);
            if (e == null) return null;
            int to = BagState.wornSlot(bagPresentation(s).item(e.id()).preview());
            if (to < 0) return null;
            int from = BagState.slotOf(e.id());
            if (from >= 0) return bag.slotMove(s, from, to, 1, true);
            String item = e.item(); bag.move(s, e.id(), 1, false);
            // The earlier move changes the view, so the old model m would not show the item that
            // just arrived in the inventory.
            PortalModel v = viewModel(s);
            for (int n = 0; n < 36; n++) { PortalModel.Entry x = BagState.slot(v, n);
                if (x != null && x.item().equals(item)) return bag.slotMove(s, n, to, 1, true); }
            return bag.pump(s);
        }
        // Quick-moving a worn item (slot 36 or above) sends up to 64 of it to the first free
        // inventory slot rather than into the bag. If no slot is free, a timed local message is
        // set instead.
        if (key.startsWith("bg-quick:inventory_") && BagState.slotOf(key.substring(9)) >= 36) {
            int to = BagState.firstFree(m);
            if (to < 0) { bag.feedbackKey = "@bag_inv_full_button"; bag.feedbackAt = bag.time; return null; }
            return bag.slotMove(s, BagState.slotOf(key.substring(9)), to, 64, true);
        }
        // A quick move or drop of a stored entry takes at most one stack, so 200 stored with a
        // stack of 64 moves 64; inventory entries move their whole amount.
        if (key.startsWith("bg-quick:") || key.startsWith("bg-drop:")) {
            String id = key.substring(key.indexOf(':') + 1);
            PortalModel.Entry e = m.entry(id);
            if (e == null) return null;
            bag.selected = id; bag.resetQtyPublic(m);
            long n = e.category().equals("stored") ? Math.min(BagState.amount(e), bagPresentation(s).item(id).stack()) : BagState.amount(e);
            return bag.move(s, id, n);
        }
        // For an inventory entry, "all" moves every unblocked slot in 0–35 that has the same id or
        // shares a non-empty match key, queuing each move and then pumping once. For a stored
        // entry it moves the entry's whole amount.
        if (key.startsWith("bg-all:")) {
            String id = key.substring(7);
            PortalModel.Entry e = m.entry(id);
            if (e == null) return null;
            bag.selected = id;
            if (e.category().equals("inventory")) {
                String match = bagPresentation(s).item(id).match();
                for (int n = 0; n < 36; n++) { PortalModel.Entry x = BagState.slot(m, n);
                    if (x == null || bagPresentation(s).item(x.id()).blocked()) continue;
                    boolean same = x.id().equals(id) || (!match.isEmpty() && bagPresentation(s).item(x.id()).match().equals(match));
                    if (same) bag.move(s, x.id(), BagState.amount(x), false);
                }
                return bag.pump(s);
            }
            return bag.move(s, id, BagState.amount(e));
        }
        if (key.equals("bg-go")) return bag.move(s, bag.selected, bag.qty);
        if (key.startsWith("bg-bulk:")) return bag.bulk(s, Integer.parseInt(key.substring(8)));
        // Closes the menu before issuing the sort so the next frame no longer draws it.
        if (key.startsWith("bg-order:")) { bag.setOrder(m, Integer.parseInt(key.substring(9))); bag.orderOpen = false; return bag.sortIntent(s); }
        if (key.equals("bg-consent")) return bag.consent(s);
        if (key.equals("bg-send-open")) return bag.pick(s, bag.selected);
        // Switching tabs closes the order menu, hides the toast, clears any deferred action and
        // clears feedback only when the tab really changes. Opening history also drops focus from
        // the search field, since history has no search row.
        if (key.startsWith("bg-tab:")) {
            int t = Integer.parseInt(key.substring(7));
            bag.orderOpen = false;
            bag.toastStart = -99;
            if (t != bag.tab) { s.feedback = ""; s.feedbackError = false; }
            if (t == 2 && s.input.equals("search")) s.input = "";
            bag.later = "";
            // Opening the send tab with a stored entry selected starts picking it as the send item
            // right away when no operations are queued; otherwise it saves "pick:id" in bag.later
            // so the pick happens afterwards.
            if (t == 1) {
                PortalModel.Entry e = bag.selectedEntry(m);
                bag.tab = t;
                if (e != null && e.category().equals("stored") && !sending(s)) {
                    String p = bag.ops.isEmpty() ? bag.pick(s, e.id()) : null;
                    if (p == null) bag.later = "pick:" + e.id();
                    return p;
                }
                return null;
            }
            bag.tab = t;
            // Returning to the bag tab while a send is active asks nav(0) to end it; if that
            // returns nothing, "nav:0" is saved in bag.later for later.
            if (sending(s) && t == 0) { String p = bag.nav(s, 0); if (p == null) bag.later = "nav:0"; return p; }
            return null;
        }
        if (key.startsWith("bg-nav:")) return bag.nav(s, Integer.parseInt(key.substring(7)));
        if (key.startsWith("bg-to:")) { bag.recipient = key.substring(6); bag.clampSend(m); return null; }
        // The page is kept from going below 0 here; the upper limit comes from the disabled
        // "bg-rpage+" hit in sendHits.
        if (key.startsWith("bg-rpage")) { bag.recipientPage = Math.max(0, bag.recipientPage + (key.endsWith("+") ? 1 : -1)); return null; }
        if (key.startsWith("bg-sqty:")) { bag.sendQty += key.endsWith("+") ? 1 : -1; bag.clampSend(m); return null; }
        // The send goes through the generic "action:send" activation, which reads s.selected, so
        // the recipient is made the selection for that call. If no confirmation opened, the
        // previous selection is restored. Otherwise the recipient stays selected for confirmModal,
        // which reads s.entry(), and the quantity is stored in the "amount" field it displays.
        if (key.equals("bg-send-go")) {
            PortalModel.Entry to = m.entry(bag.recipient);
            if (to == null) return null;
            String prev = s.selected;
            s.selected = to.id(); s.activate("action:send");
            if (s.confirmation.isEmpty()) { s.selected = prev; return null; }
            s.fields.put("amount", Long.toString(bag.sendQty));
            return null;
        }
        if (key.equals("bg-char")) { bag.character = !bag.character; return null; }
        // On the send tab, clicking a stored entry picks it as the send item; any other entry
        // falls through to s.navigate.
        if (key.startsWith("bg-sel:") && tab(s) == 1 && !sending(s)) {
            PortalModel.Entry e = m.entry(key.substring(7));
            if (e != null && e.category().equals("stored")) { bag.selected = e.id(); return bag.pick(s, e.id()); }
        }
        s.navigate(key);
        return null;
    }
    /**
     * Frame order matters: widths are measured and names cached before any label uses them, the
     * history tab returns early after its list, and the order menu is drawn after the grid so it
     * lies on top.
     */
    static void draw(GachaScene.Canvas c, PortalState s) {
        PortalModel m = viewModel(s);
        BagState bag = bagState(s);
        s.detailScrollBox[2] = 0;
        bag.search = s.query;
        measureControls(c, s);
        names(c, s);
        header(c, s);
        // History has no grid, so the nav bar is drawn and the method returns before the stored
        // list is computed.
        if (tab(s) == 2) { history(c, s); nav(c, s); return; }
        List<PortalModel.Entry> stored = bag.stored(m);
        // Drops marks for ids no longer in the view before any panel reads bag.marked.
        bag.dropGoneMarks(m);
        groups(c, s);
        searchRow(c, s);
        bagGrid(c, s, stored);
        inventory(c, s);
        BagPanels.equip(c, s);
        quick(c, s);
        if (tab(s) == 1) sendPanel(c, s); else inspector(c, s);
        if (locked(s)) combatRibbon(c, s);
        if (bag.orderOpen) orderMenu(c, s);
        nav(c, s);
    }
    /**
     * Caches one display name per entry id. The client's localised item name is used when the
     * presentation has no custom name and the entry has an item; a null or blank result falls back
     * to the title. An id already cached is skipped, so its name is not computed again.
     */
    static void names(GachaScene.Canvas c, PortalState s) {
        PortalModel m = viewModel(s);
        BagState bag = bagState(s);
        for (PortalModel.Entry e : m.entries()) {
            if (e.category().equals("recipients") || bag.names.containsKey(e.id())) continue;
            BagPresentation.Item it = bagPresentation(s).item(e.id());
            String local = !it.named() && !e.item().isEmpty() ? c.itemName(e.item()) : "";
            bag.names.put(e.id(), local == null || local.isBlank() ? e.title() : local);
        }
    }
    static String name(PortalState s, PortalModel.Entry e) { return bagState(s).names.getOrDefault(e.id(), e.title()); }
    /**
     * Draws the consent toggle followed by the capacity pill, whose count, colour and fill bar
     * follow rolledUsed so a change in capacity use counts up and pulses.
     */
    static void header(GachaScene.Canvas c, PortalState s) {
        BagPresentation bpres = bagPresentation(s);
        int x = pillsX(s), y = 50, ew = envW(s);
        boolean on = bpres.accept();
        double over = s.highlight("bg-consent");
        ChampionsPortalStyle.button(c, x, y, ew, 24, over, false, true, on ? MINT : -7024670);
        ChampionsPortalStyle.plate(c, x + 8, y + 8, 8, 8, 2, on ? MINT : -12957097);
        String lab = s.text("@bag_envios");
        c.text(lab, x + 21, y + 7, 10, -7561812, false, 200);
        c.text(envLabel(s), x + 27 + textWidthOf(s, lab, 10), y + 7, 10, on ? MINT_HI : -10588548, false, 200);
        long used = rolledUsed(s);
        int px = x + ew + 6, pw = pillW(s), col = capColor(used, bpres.capacity()), hi = capHi(used, bpres.capacity());
        double pulse = pulse(s);
        if (pulse > 0) ClanRankArt.glow(c, px + pw / 2.0, y + 12, pw * 0.7, col, 0.25 * pulse);
        ChampionsPortalStyle.button(c, px, y, pw, 24, 0, false, true, col);
        c.icon(ICON_BAG, px + 6, y + 4, 15);
        String t = capText(s, used);
        c.text(t, px + 25, y + 5, 11, hi, false, pw);
        if (!capTag(s).isEmpty()) c.text(capTag(s).trim(), px + 25 + textWidthOf(s, t, 11) + 8, y + 5, 11, col, false, 80);
        // Fill fraction capped at 1, with capacity floored at 1 to avoid dividing by zero; 150
        // used of 200 fills 75% of the bar.
        double k = Math.min(1, used / (double) Math.max(1, bpres.capacity()));
        GachaScene.rect(c, px + 25, y + 19, pw - 32, 1.5, -1073082088);
        GachaScene.rect(c, px + 25, y + 19, Math.max(1, (pw - 32) * k), 1.5, MarketPortalScene.alpha(col, 0.95));
    }
    /**
     * Animates the used count from capFrom to capTo, starting 0.18 s after capStart and lasting
     * 0.45 s. For example, time = capStart + 0.405 gives t = 0.5 and an eased halfway value. A
     * negative capStart or a finished animation shows the real value.
     */
    static long rolledUsed(PortalState s) {
        BagState bag = bagState(s);
        double t = (bag.time - bag.capStart - 0.18) / 0.45;
        if (t >= 1 || bag.capStart < 0) return bagPresentation(s).used();
        return Math.round(bag.capFrom + (bag.capTo - bag.capFrom) * PresentationMotion.ease(Math.max(0, t)));
    }
    /**
     * The capacity pill's glow falls linearly from 1 to 0 during the 0.9 s after capStart and is 0
     * outside that window.
     */
    static double pulse(PortalState s) { double t = bagState(s).time - bagState(s).capStart; return t < 0 || t > 0.9 ? 0 : 1 - t / 0.9; }
    /**
     * Colour bands by fill: above 1 is over capacity, 0.95 or more is one warning colour, 0.75 or
     * more is AMBER, and anything lower is MINT. For example, 180 of 200 is 0.9, giving AMBER;
     * zero capacity divides by 1.
     */
    static int capColor(long u, long cap) { double k = u / (double) Math.max(1, cap);
        return k > 1 ? -2070694 : k >= 0.95 ? -1336451 : k >= 0.75 ? AMBER : MINT; }
    static int capHi(long u, long cap) { double k = u / (double) Math.max(1, cap);
        return k > 1 ? -25972 : k >= 0.95 ? -671314 : k >= 0.75 ? AMBER_HI : MINT_HI; }
    static void groups(GachaScene.Canvas c, PortalState s) {
        int gx = X;
        for (int g = 0; g < GROUPS.length; g++) {
            int w = groupW(s, g);
            boolean on = g == bagState(s).group;
            ChampionsPortalStyle.button(c, gx, TAB_Y, w, 22, s.highlight("bg-group:" + g), on, true, MINT);
            String lab = s.text(GROUPS[g]);
            c.text(lab, gx + 9, TAB_Y + 6, 10, on ? -1774093 : -7561812, false, w);
            c.text(Integer.toString(bagState(s).count(viewModel(s), g)), gx + 15 + textWidthOf(s, lab, 10), TAB_Y + 6, 10,
                    on ? MINT_HI : MarketPortalScene.alpha(-7561812, 0.7), false, 40);
            gx += w + 4;
        }
    }
    /**
     * Shows the placeholder when the query is empty and a blinking caret at the end of the text
     * while editing. The free-space text is right-aligned so it ends at x 612: neutral below 75%
     * use, amber above that, and the full colour when full.
     */
    static void searchRow(GachaScene.Canvas c, PortalState s) {
        boolean editing = s.input.equals("search");
        double over = s.highlight("bg-search");
        ChampionsPortalStyle.plate(c, X, SEARCH_Y, 309, 22, 4, -536211176);
        GachaScene.rect(c, X + 3, SEARCH_Y + 21, 303, 1, editing || over > 0 ? MINT : 1078618233);
        MarketPortalScene.magnifier(c, X + 8, SEARCH_Y + 7, -7561812);
        String v = s.query.isEmpty() ? s.text("@bag_search") : s.query;
        c.text(v, X + 24, SEARCH_Y + 6, 10, s.query.isEmpty() ? -10588548 : -1774093, false, 278);
        if (editing && blink(s)) GachaScene.rect(c, X + 25 + (s.query.isEmpty() ? 0 : c.textWidth(s.query, 10)), SEARCH_Y + 5, 1, 11, MINT);
        int ow = orderW(s);
        boolean open = bagState(s).orderOpen;
        ChampionsPortalStyle.button(c, 348, SEARCH_Y, ow, 22, s.highlight("bg-order"), open, true, -7024670);
        c.text(s.text("@bag_order_label|" + s.text(ORDERS[order(s)])), 357, SEARCH_Y + 6, 10, -1774093, false, ow - 24);
        MarketPortalScene.triangleDown(c, 348 + ow - 14, 123, -7561812);
        BagPresentation bpres = bagPresentation(s);
        String fits = bpres.full() ? s.text("@bag_full_short") : s.text("@bag_fits|" + MarketPortalScene.fmt(s, Long.toString(bpres.free())));
        int col = bpres.full() ? -1336451 : capColor(bpres.used(), bpres.capacity()) == MINT ? -7561812 : AMBER;
        c.text(fits, 612 - c.textWidth(fits, 10), SEARCH_Y + 6, 10, col, false, 200);
    }
    static void orderMenu(GachaScene.Canvas c, PortalState s) {
        int x = 348, y = SEARCH_Y + 23, w = 160;
        ChampionsPortalStyle.plate(c, x - 2, y, w, 90, 4, -166651098);
        GachaScene.rect(c, x + 4, y, 40, 1, -7024670);
        for (int i = 0; i < ORDERS.length; i++) { boolean on = i == order(s);
            ChampionsPortalStyle.button(c, x + 2, y + 3 + i * 21, w - 8, 20, s.highlight("bg-order:" + i), on, true, MINT);
            c.text(s.text(ORDERS[i]), x + 10, y + 8 + i * 21, 10, on ? -1774093 : -7561812, false, w - 30);
            if (on) MarketPortalScene.check(c, x + w - 22, y + 9 + i * 21, MINT); }
    }
    /**
     * Empty-cell plates are drawn only where they show: cells past the last entry, cells whose
     * entry is still appearing, or every cell while the organize animation runs. The index check
     * comes first in the condition, so stored.get is reached only for indices within the list.
     */
    static void bagGrid(GachaScene.Canvas c, PortalState s, List<PortalModel.Entry> stored) {
        viewModel(s);
        BagState bag = bagState(s);
        ChampionsPortalStyle.panel(c, X, BAG_Y, W, BAG_H, -15721689, MINT);
        int cells = COLS * ROWS;
        boolean moving = (bag.time - bag.organizeStart) / 0.34 < 1;
        for (int i = 0; i < cells; i++) { if (!(moving || i + bag.scroll * COLS >= stored.size() || bag.born.containsKey(stored.get(i + bag.scroll * COLS).id()))) continue;
            double[] q = {BAG_X0 + (i % COLS) * PITCH, BAG_Y0 + (i / COLS) * PITCH};
            ChampionsPortalStyle.plate(c, (int) q[0], (int) q[1], SL, SL, 3, -1073082088); }
        // Dragging an inventory item over the bag outlines its drop target: the stored entry whose
        // id equals the item's match key, or otherwise the next free position, stored.size()
        // capped at the last visible cell.
        boolean dragToBag = !bag.dragging.isEmpty() && bag.dragging.startsWith("inventory_") && overBag(bag.dragX, bag.dragY);
        if (dragToBag) {
            int i = Math.min(stored.size(), cells - 1);
            String match = bagPresentation(s).item(bag.dragging).match();
            for (int j = 0; j < stored.size(); j++) if (stored.get(j).id().equals(match)) i = j;
            double[] q = bagSlot(s, i);
            if (bagVisible(s, i)) outline(c, q[0], q[1], MINT_HI, 1);
        }
        if (stored.isEmpty()) emptyBag(c, s);
        // Counts stored entries in the raw model, not the filtered view, so the truncation notice
        // compares against everything the model holds.
        int all = (int) s.model().entries().stream().filter(e -> e.category().equals("stored")).count();
        if (bagPresentation(s).truncated(all)) { String t = s.text("@bag_truncated|" + all + "|" + bagPresentation(s).total());
            c.text(t, 600 - c.textWidth(t, 10), BAG_Y + BAG_H - 13, 10, AMBER, false, W - 30); }
        double organize = (bag.time - bag.organizeStart) / 0.34;
        // Clipping keeps sliding items inside the grid while hidden rows animate into view.
        c.pushClip(X + 2, BAG_Y + 2, W - 4, BAG_H - 4);
        for (int i = 0; i < stored.size(); i++) {
            PortalModel.Entry e = stored.get(i);
            double[] q = bagSlot(s, i);
            if (organize >= 0 && organize < 1 && bag.organizeFrom.containsKey(e.id())) {
                int from = bag.organizeFrom.get(e.id());
                // Each moved item waits longer the further down and right it sits: 0.09 s per row
                // plus 0.012 s per column, up to 0.25 s. Entry 20 is row 1, column 3, so it waits
                // 0.09 + 0.036 = 0.126 s. The remaining time is stretched so every item still
                // finishes when organize reaches 1.
                double delay = bag.organizeQuiet ? 0 : Math.min(0.25, (i / COLS) * 0.09 + (i % COLS) * 0.012);
                double k = PresentationMotion.ease(Math.max(0, Math.min(1, (organize - delay) / (1 - delay))));
                double[] o = bagSlot(s, from);
                q = new double[]{o[0] + (q[0] - o[0]) * k, o[1] + (q[1] - o[1]) * k};
            }
            // during the organize animation every slot is drawn, so items can slide in from hidden rows
            if (!(bagVisible(s, i) || (organize >= 0 && organize < 1))) continue;
            slot(c, s, e, q[0], q[1], e.id().equals(bag.selected), s.highlight("bg-slot:" + e.id()), true);
            BagPanels.deco(c, s, e.id(), q[0], q[1]);
        }
        c.popClip();
        // The scrollbar thumb size is ROWS over total rows and its offset is scroll over total
        // rows. With 100 entries there are 6 rows, so the thumb is 4/6 × 89 ≈ 59 px, and scroll 1
        // moves it down 89/6 ≈ 15 px.
        if (stored.size() > cells) {
            int rows = (stored.size() + COLS - 1) / COLS;
            double tk = ROWS / (double) rows, ty = bag.scroll / (double) rows;
            GachaScene.rect(c, 603, 168, 1, 89, 1078552695);
            GachaScene.rect(c, 603, 168 + 89 * ty, 1, 89 * tk, MINT);
            arrowUpDown(c, 601, 152, true, bag.scroll > 0 ? -1774093 : -10588548);
            arrowUpDown(c, 601, 265, false, (bag.scroll + ROWS) * COLS < stored.size() ? -1774093 : -10588548);
        }
    }
    static void arrowUpDown(GachaScene.Canvas c, double x, double y, boolean up, int col) {
        if (up) c.triangle(x + 3.5, y, col, x + 7, y + 4, col, x, y + 4, col);
        else c.triangle(x, y, col, x + 7, y, col, x + 3.5, y + 4, col);
    }
    /**
     * An empty list while a query or a group filter is active gets the "nothing found" message;
     * only a truly empty bag shows the capsule art.
     */
    static void emptyBag(GachaScene.Canvas c, PortalState s) {
        boolean search = !s.query.isEmpty() || bagState(s).group > 0;
        int cx = 322;
        if (search) {
            MarketPortalScene.magnifier(c, cx - 4, BAG_Y + 44, MINT);
            c.text(s.text(s.query.isEmpty() ? "@bag_empty_group" : "@bag_empty_search|" + s.query), cx, BAG_Y + 62, 11, -1774093, true, W - 40);
            c.text(s.text("@bag_empty_search_hint"), cx, BAG_Y + 79, 10, -10588548, true, W - 40);
            return;
        }
        ClanRankArt.glow(c, cx, BAG_Y + 50, 60, MINT, 0.14);
        c.icon(CAPSULE, cx - 27, BAG_Y + 18, 54);
        c.text(s.text("@bag_empty"), cx, BAG_Y + 80, 11, -1774093, true, W - 40);
        c.text(s.text("@bag_empty_hint"), cx, BAG_Y + 96, 10, -10588548, true, W - 40);
    }
    /**
     * Draws one slot with its animations. A count bump enlarges it up to 1.14× during the first
     * 55% of 0.32 s. An entry not yet appearing (negative born time) is not drawn at all; one
     * appearing grows from 0.6 to 1 over 0.35 s with a small overshoot after 60%. An entry in the
     * glow map pulses. While a flight is leaving this slot, its icon and count are hidden, since
     * overlay() draws the moving copy.
     */
    static void slot(GachaScene.Canvas c, PortalState s, PortalModel.Entry e, double x, double y, boolean selected, double hover, boolean bagSide) {
        BagState bag = bagState(s);
        BagPresentation.Item it = bagPresentation(s).item(e.id());
        int tier = Math.max(0, Math.min(6, e.tier()));
        int col = MarketPortalScene.tierColor(s, tier), face;
        double scale = 1, glow = 0;
        Double bump = bag.bumps.get(e.id());
        if (bump != null) { double t = (bag.time - bump) / 0.32;
            if (t >= 0 && t < 1) { scale = 1 + 0.14 * Math.sin(Math.min(1, t / 0.55) * Math.PI); glow = Math.max(glow, 1 - t); } }
        Double born = bag.born.get(e.id());
        if (born != null) { double t = (bag.time - born) / 0.35;
            if (t < 0) return;
            if (t < 1) { scale = 0.6 + 0.4 * PresentationMotion.ease(t) + (t > 0.6 ? 0.06 * Math.sin((t - 0.6) / 0.4 * Math.PI) : 0);
                glow = Math.max(glow, 1 - t * 0.6); } }
        Double g = bag.glow.get(e.id());
        if (g != null) glow = Math.max(glow, 0.35 + 0.15 * Math.sin((bag.time - g) * 4));
        boolean flyingOut = false;
        for (BagState.Flight f : bag.flights) if (f.from().equals(e.id()) && bag.time >= f.start() && bag.time < f.start() + 0.22) flyingOut = true;
        double cx = x + SL / 2.0, cy = y + SL / 2.0, ss = SL * scale;
        if (glow > 0) soft(c, cx, cy, ss * 1.1, col, 0.42 * glow);
        face = selected ? -266257866 : hover > 0.01 ? -400938442 : -938864360;
        boolean dim = locked(s) || it.blocked();
        // Keeps the face alpha and takes the tier colour's RGB, because & binds tighter than |.
        // Higher tiers tint more: tier 6 mixes 0.10 + 0.18 = 0.28.
        if (tier >= 1 && !dim && !selected) face = UiTheme.mix(face, face & 0xFF000000 | col & 0x00FFFFFF, 0.10f + 0.03f * tier);
        boolean scaled = Math.abs(scale - 1) > 0.001;
        // The translation keeps the slot centre fixed while scaling: with cx 58 and scale 1.1 the
        // offset is −5.8, and 58 × 1.1 − 5.8 = 58.
        if (scaled) c.pushTransform(cx * (1 - scale), cy * (1 - scale), 0, scale);
        ChampionsPortalStyle.plate(c, (int) x, (int) y, SL, SL, 3, face);
        if (tier >= 1 && !dim) { GachaScene.rect(c, x + 3, y, SL - 6, 1, MarketPortalScene.alpha(col, 0.55 + 0.10 * tier));
            GachaScene.rect(c, x + 3, y, 12, 1, col); GachaScene.rect(c, x, y + 3, 1, 8, MarketPortalScene.alpha(col, 0.65)); }
        if (tier >= 3 && !dim) soft(c, cx, cy + 1, 14, col, 0.14);
        if (!flyingOut) {
            if (!e.item().isEmpty()) c.itemWithOpacity(e.item(), x + 3, y + 3, ICON, dim ? 0.45 : 1);
            else c.icon(e.icon().isEmpty() ? ICON_BAG : e.icon(), x + 3, y + 3, ICON);
            long n = displayAmount(s, e);
            if (n > 1) { String q = shortAmount(s, n); double w = c.textWidth(q, 10);
                c.shadowText(q, x + SL - w - 1, y + SL - 12, 10, dim ? -10588548 : -1774093, -16117996, 40); }
        }
        if (it.blocked()) { ChampionsPortalStyle.plate(c, (int) (x + SL - 11), (int) y + 1, 10, 12, 2, -534376430);
            lock(c, x + SL - 9.5, y + 2.5, -25972); }
        if (bag.glow.containsKey(e.id())) ChampionsPortalStyle.plate(c, (int) (x + SL - 8), (int) y + 2, 6, 6, 1, MINT);
        if (selected) outline(c, x, y, MINT, 1);
        else if (hover > 0.01) outline(c, x, y, MarketPortalScene.alpha(MINT, 0.55 * hover), 1);
        if (scaled) c.popTransform();
    }
    /**
     * Draws a radial glow as a fan of 12 triangles. The centre has the given alpha and the rim has
     * its alpha bits cleared, so colour fades outward. Very faint or zero-radius calls draw
     * nothing.
     */
    static void soft(GachaScene.Canvas c, double x, double y, double r, int color, double a) {
        if (a <= 0.003 || r <= 0) return;
        int center = MarketPortalScene.alpha(color | 0xFF000000, a), edge = color & 0x00FFFFFF, segments = 12;
        for (int i = 0; i < segments; i++) {
            double p = 2 * Math.PI * i / segments, q = 2 * Math.PI * (i + 1) / segments;
            c.triangle(x, y, center, x + Math.cos(p) * r, y + Math.sin(p) * r, edge, x + Math.cos(q) * r, y + Math.sin(q) * r, edge);
        }
    }
    /**
     * During a bump the shown amount counts from the old value k[0] to the new k[1] over 0.32 s;
     * before the bump starts it shows the old value, and without counters or after the bump it
     * shows the real amount.
     */
    static long displayAmount(PortalState s, PortalModel.Entry e) {
        BagState bag = bagState(s);
        long[] k = bag.counters.get(e.id());
        Double bump = bag.bumps.get(e.id());
        if (k == null || bump == null) return BagState.amount(e);
        double t = (bag.time - bump) / 0.32;
        if (t >= 1) return BagState.amount(e);
        if (t < 0) return k[0];
        return Math.round(k[0] + (k[1] - k[0]) * PresentationMotion.ease(t));
    }
    /**
     * Draws at most max centred lines and adds an ellipsis to the last line when text was cut.
     * With up set, the block grows upward so its last line sits at y: three lines, max 2 and lh 13
     * start at y − 13.
     */
    static void wrap(GachaScene.Canvas c, String text, double cx, double y, double size, int col, int width, int max, double lh, boolean up) {
        List<String> ls = c.lines(text, size, width);
        int n = Math.min(max, ls.size());
        double y0 = up ? y - (n - 1) * lh : y;
        for (int i = 0; i < n; i++) c.text(i == n - 1 && ls.size() > n ? ls.get(i) + "…" : ls.get(i), cx, y0 + i * lh, size, col, true, width);
    }
    /**
     * Four edges with 3 px cut off each corner, leaving a rounded-looking frame.
     */
    static void outline(GachaScene.Canvas c, double x, double y, int col, double a) {
        int k = MarketPortalScene.alpha(col, a); int l = SL - 6;
        GachaScene.rect(c, x + 3, y, l, 1, k); GachaScene.rect(c, x + 3, y + SL - 1, l, 1, k);
        GachaScene.rect(c, x, y + 3, 1, l, k); GachaScene.rect(c, x + SL - 1, y + 3, 1, l, k);
    }
    static void lock(GachaScene.Canvas c, double x, double y, int col) {
        GachaScene.rect(c, x + 1.5, y, 4, 1, col); GachaScene.rect(c, x + 1.5, y, 1, 4, col);
        GachaScene.rect(c, x + 4.5, y, 1, 4, col); GachaScene.rect(c, x, y + 3.5, 7, 5, col);
        GachaScene.rect(c, x + 3, y + 5, 1, 2, -15721689);
    }
    /**
     * Shortens counts with a comma as the decimal mark unless the language is en_us. Examples: 999
     * gives "999", 1500 gives "1.5k", 2000 gives "2k" once ".0" is dropped, 9999 rounds to "10k",
     * 15300 truncates to "15k", 999999 gives "999k" and 2500000 gives "2.5M".
     */
    static String shortAmount(PortalState s, long v) {
        boolean en = s.language.equals("en_us"); char dec = en ? '.' : ',';
        if (v < 1000) return Long.toString(v);
        if (v < 10000) { String d = String.format(Locale.ROOT, "%.1f", v / 1000.0);
            if (d.endsWith(".0")) d = d.substring(0, d.length() - 2); return d.replace('.', dec) + "k"; }
        if (v < 1000000) return (v / 1000) + "k";
        String d = String.format(Locale.ROOT, "%.1f", v / 1000000.0);
        if (d.endsWith(".0")) d = d.substring(0, d.length() - 2); return d.replace('.', dec) + "M";
    }
    /**
     * Draws inventory slots 0–35, the filled count out of 36, and three kinds of drop hint.
     * Hovering a bulk button outlines the slots it would move. Dragging an inventory item outlines
     * the main slot under the cursor, coloured by whether the drop is allowed. Dragging a stored
     * entry over the inventory outlines the first empty slot.
     */
    static void inventory(GachaScene.Canvas c, PortalState s) {
        PortalModel m = viewModel(s);
        BagState bag = bagState(s);
        ChampionsPortalStyle.panel(c, X, INV_Y, INV_W, INV_H, -15721689, -7024670);
        c.text(s.text("@bag_inventory"), INV_X0, INV_Y + 9, 10, -7024670, false, 200);
        int full = 36 - BagState.freeSlots(m);
        String f = full + "/36"; c.text(f, 339 - c.textWidth(f, 10), INV_Y + 9, 10, -10588548, false, 60);
        boolean dragToInv = !bag.dragging.isEmpty() && !bag.dragging.startsWith("inventory_") && overInv(bag.dragX, bag.dragY);
        Set<Integer> preview = new HashSet<>();
        // Hovering a bulk button past 0.3 previews its targets using the same slot tests as
        // countSame and countAll.
        if (s.highlight("bg-bulk:2") > 0.3) for (int n = 9; n < 36; n++) if (BagState.sameMatch(m, n)) preview.add(n);
        if (s.highlight("bg-bulk:1") > 0.3) for (int n = 9; n < 36; n++) if (BagState.allMatch(m, n)) preview.add(n);
        for (int n = 0; n < 36; n++) {
            double[] q = invSlot(n);
            PortalModel.Entry e = BagState.slot(m, n);
            if (e == null) { ChampionsPortalStyle.plate(c, (int) q[0], (int) q[1], SL, SL, 3, -1073082088); continue; }
            boolean sel = e.id().equals(bag.selected) || e.id().equals(bag.dragging);
            slot(c, s, e, q[0], q[1], sel, s.highlight("bg-slot:" + e.id()), false);
            BagPanels.deco(c, s, e.id(), q[0], q[1]);
            if (preview.contains(n)) outline(c, q[0], q[1], MINT, 0.9);
        }
        if (!bag.dragging.isEmpty() && bag.dragging.startsWith("inventory_")) {
            int over = dropSlot(bag.dragX, bag.dragY);
            // No outline on the dragged item's own slot or on worn slots (36 and above).
            if (over >= 0 && over < 36 && over != BagState.slotOf(bag.dragging)) {
                double[] q = invSlot(over);
                outline(c, q[0], q[1], BagPanels.dropAllowed(s, over) ? MINT_HI : -1336451, 1);
            }
        }
        if (!dragToInv) return;
        for (int n = 0; n < 36; n++) if (BagState.slot(m, n) == null) { double[] q = invSlot(n); outline(c, q[0], q[1], MINT_HI, 0.8); return; }
    }
    /**
     * Draws the three bulk buttons with counts matching the enable rules in controls(). Hovering
     * "same" switches its hint from stacks to total items. The undo button shows whole seconds
     * left, rounded up, so 2.1 s shows 3.
     */
    static void quick(GachaScene.Canvas c, PortalState s) {
        PortalModel m = viewModel(s);
        ChampionsPortalStyle.panel(c, QA_X, INV_Y, QA_W, INV_H, -15721689, -7024670);
        c.text(s.text("@bag_quick"), QA_X + 12, INV_Y + 9, 10, -7024670, false, QA_W - 20);
        boolean free = !s.pending && !locked(s) && !sending(s) && bagState(s).ops.isEmpty();
        int same = countSame(m), all = countAll(m);
        long sameItems = 0;
        for (int n = 9; n < 36; n++) if (BagState.sameMatch(m, n)) sameItems += BagState.amount(BagState.slot(m, n));
        quickButton(c, s, "bg-bulk:2", QA_X + 6, 313, QA_W - 12, s.text("@bag_same"),
                s.highlight("bg-bulk:2") > 0.3 && same > 0 ? s.text("@bag_items|" + MarketPortalScene.fmt(s, Long.toString(sameItems))) : s.text("@bag_stacks_n|" + same),
                same, free && same > 0 && !bagPresentation(s).full());
        quickButton(c, s, "bg-bulk:1", QA_X + 6, 354, QA_W - 12, s.text("@bag_all"), s.text("@bag_stacks_n|" + all),
                all, free && all > 0 && !bagPresentation(s).full());
        int restock = bagState(s).restockCount(m);
        quickButton(c, s, "bg-restock", QA_X + 6, 395, QA_W - 12, s.text("@bag_restock"), s.text("@bag_stacks_n|" + restock),
                restock, !locked(s) && !sending(s) && !bagState(s).restockPlan(m).isEmpty());
        if (bagState(s).undoOpen()) { int left = (int) Math.ceil(bagState(s).undoUntil - bagState(s).time);
            ChampionsPortalStyle.button(c, QA_X + 6, 436, QA_W - 12, 19, s.highlight("bg-undo"), false, !locked(s), AMBER);
            c.text(s.text("@bag_undo|" + left), QA_X + QA_W / 2.0, 440, 10, AMBER_HI, true, QA_W - 20); }
    }
    /**
     * The hint colour blends toward the bright text colour as hover rises, reaching 0.8 of the way
     * at full hover.
     */
    static void quickButton(GachaScene.Canvas c, PortalState s, String key, int x, int y, int w, String label, String hint, int n, boolean en) {
        double over = s.highlight(key);
        ChampionsPortalStyle.button(c, x, y, w, 38, over, over > 0.3, en, MINT);
        c.text(label, x + 9, y + 7, 11, en ? -1774093 : -10588548, false, w - 14);
        c.text(hint, x + 9, y + 22, 10, UiTheme.mix(en ? -7561812 : -10588548, -1774093, (float) Math.min(1, over * 0.8)), false, w - 14);
    }
    /**
     * Draws the inspector for the selected entry in one of three layouts. Character preview
     * applies to a wearable stored item with the character toggle on. The detail sheet applies
     * when the item has non-blank detail rows. Otherwise a large icon with name and tier chip is
     * shown. Blocked items stop after a notice. The quantity, fits line and action buttons share
     * the coordinates that inspectorHits uses.
     */
    static void inspector(GachaScene.Canvas c, PortalState s) {
        PortalModel m = viewModel(s);
        BagState bag = bagState(s);
        int x = INS_X, y = TOP, w = INS_W, cx = x + w / 2;
        ChampionsPortalStyle.panel(c, x, y, w, H, -15721689, MINT);
        if (!bag.marked.isEmpty()) { BagPanels.selection(c, s); return; }
        PortalModel.Entry e = bag.selectedEntry(m);
        if (e == null) { BagPanels.dashboard(c, s); return; }
        BagPresentation.Item it = bagPresentation(s).item(e.id());
        boolean stored = e.category().equals("stored");
        int tier = Math.max(0, Math.min(6, e.tier())), col = MarketPortalScene.tierColor(s, tier);
        c.text(s.text(stored ? "@bag_in_bag" : "@bag_in_inv"), x + 15, y + 9, 10, MINT, false, 150);
        if (!it.blocked()) { boolean fav = bag.isFav(m, e.id());
            ChampionsPortalStyle.button(c, x + w - 39, y + 27, 24, 22, s.highlight("bg-fav"), fav, !s.pending, AMBER);
            BagPanels.star(c, x + w - 30.5, y + 35, fav ? AMBER_HI : -10588548); }
        String gc = s.text("@bag_chip_" + it.group()); double gw = c.textWidth(gc, 10) + 14;
        ChampionsPortalStyle.plate(c, (int) (x + w - 15 - gw), y + 6, (int) gw, 16, 3, -1073082088);
        c.text(gc, x + w - 8 - gw, y + 9, 10, -7561812, false, (int) gw);
        boolean charMode = bag.character && it.wearable() && stored;
        // No detail lookup for character mode or blocked items, which leaves the key blank and the
        // rows empty.
        Detail d = charMode || it.blocked() ? new Detail("", false) : detail(c, e, it);
        String key = d.key();
        List<ItemDetailLine> rows = key.isBlank() ? List.of() : c.itemDetails(key, d.complete());
        boolean sheet = !charMode && !it.blocked() && !ItemDetailLine.blank(rows);
        boolean single = it.stack() <= 1 && BagState.amount(e) <= 1, cmp = BagPanels.comparable(it, e);
        // A single, non-comparable item with a sheet has nothing below the divider but the fits
        // line, so the sheet is stretched and the divider moved down to lowBy = y + H − 114.
        boolean low = sheet && single && !cmp;
        int lowBy = y + H - 58 - 56;
        int ny;
        if (charMode) {
            ChampionsPortalStyle.plate(c, x + 15, y + 27, w - 30, 105, 4, -1878718194);
            ClanRankArt.glow(c, cx, y + 80, 62, col, 0.12);
            c.playerPreview(e.item(), it.preview(), x + 40, y + 31, w - 80, 97, 24 + bag.time * 20);
            ny = y + 138;
        } else if (sheet) {
            sheet(c, s, e, it, key, rows, tier, col, x, y, w, low ? lowBy - 8 : y + 165);
            ny = y + 167;
        } else {
            ClanRankArt.glow(c, cx, y + 59, 62, col, 0.22);
            ChampionsPortalStyle.plate(c, cx - 32, y + 27, 63, 63, 6, -804908772);
            GachaScene.rect(c, cx - 27, y + 27, 21, 1, MarketPortalScene.alpha(col, 0.95));
            GachaScene.rect(c, cx - 32, y + 32, 1, 18, MarketPortalScene.alpha(col, 0.65));
            // The item look is skipped while the confirmation modal is open; the flat icon is
            // drawn unless itemLook returned 1.
            int look = key.isBlank() || modal(s) ? 0 : c.itemLook(key, cx - 28, y + 31, 56, 56, lookYaw(s));
            if (!e.item().isEmpty() && look != 1) c.itemWithOpacity(e.item(), cx - 24, y + 35, 48, it.blocked() ? 0.45 : 1);
            ny = y + 97;
        }
        if (!sheet) {
            c.text(name(s, e), cx, ny, 12, MarketPortalScene.tierText(tier), true, w - 30);
            ny += 16;
            String rn = s.text(s.model().theme().tiers().get(tier).label());
            String ps = it.stack() > 1 ? s.text("@bag_stack|" + it.stack()) : s.text("@bag_single");
            double rw = c.textWidth(rn, 10) + 14, pw = c.textWidth(ps, 10), tot = rw + 8 + pw, rx = cx - tot / 2;
            ChampionsPortalStyle.plate(c, (int) rx, ny, (int) rw, 16, 3, MarketPortalScene.alpha(UiTheme.mix(-16117476, col, 0.18f), 0.95));
            c.text(rn, rx + 7, ny + 3, 10, UiTheme.mix(col, -1, 0.25f), false, (int) rw);
            c.text(ps, rx + rw + 8, ny + 3, 10, -10588548, false, (int) pw + 4);
            ny += 22;
        }
        if (it.blocked()) {
            ChampionsPortalStyle.plate(c, x + 15, ny + 6, w - 30, 93, 4, -534375914);
            GachaScene.rect(c, x + 15, ny + 13, 1, 79, -2070694);
            c.text(s.text("@bag_blocked_title"), x + 25, ny + 13, 10, -25972, false, w - 50);
            List<String> lines = c.lines(s.text("@bag_dragon_text"), 10, w - 54);
            for (int i = 0; i < Math.min(4, lines.size()); i++) c.text(lines.get(i), x + 25, ny + 31 + i * 14, 10, -1774093, false, w - 54);
            wrap(c, s.text("@bag_blocked_rest"), cx, y + H - 24, 10, -10588548, w - 30, 2, 13, true);
            return;
        }
        if (!charMode && !sheet) {
            int lines = 0;
            for (String raw : it.lore()) {
                int loreCol = -4602673, rgb; String t = raw;
                // a lore line may start with a "#rrggbb|" colour prefix
                if (raw.length() > 8 && raw.charAt(0) == '#' && raw.charAt(7) == '|') {
                    try { rgb = Integer.parseInt(raw.substring(1, 7), 16); loreCol = 0xFF000000 | rgb; } catch (NumberFormatException ignored) {}
                    t = raw.substring(8);
                }
                for (String ln : c.lines(t, 10, w - 36)) {
                    if (lines >= 2) break;
                    c.text(ln, cx, ny, 10, loreCol, true, w - 30); ny += 15; lines++;
                }
                if (lines >= 2) break;
            }
            // An inventory entry with no lore and no match key in the bag gets a hint that it
            // would be a new kind for the bag.
            if (it.lore().isEmpty() && !stored && it.match().isEmpty())
                for (String ln : c.lines(s.text("@bag_new_kind"), 10, w - 36)) { c.text(ln, cx, ny, 10, -4602673, true, w - 30); ny += 15; }
        }
        int by = low ? lowBy : Math.max(y + 171, ny + 4);
        GachaScene.rect(c, x + 15, by, w - 30, 1, 810120839);
        // For an inventory entry, the bag count comes from the stored entry named by its match
        // key, or 0 if there is none. The inventory count for an unmatched entry is just its own
        // amount.
        long inBag = stored ? BagState.amount(e) : !it.match().isEmpty() && m.entry(it.match()) != null ? BagState.amount(m.entry(it.match())) : 0;
        long inInv = stored ? BagState.inInventory(m, e.id()) : it.match().isEmpty() ? BagState.amount(e) : BagState.inInventory(m, it.match());
        c.text(s.text("@bag_in_bag"), x + 15, by + 8, 10, -10588548, false, 140);
        c.text(MarketPortalScene.fmt(s, Long.toString(inBag)), x + 15, by + 23, 11, stored ? MINT_HI : -1774093, false, 140);
        c.text(s.text("@bag_in_inv"), cx + 9, by + 8, 10, -10588548, false, 140);
        c.text(MarketPortalScene.fmt(s, Long.toString(inInv)), cx + 9, by + 23, 11, stored ? -1774093 : MINT_HI, false, 140);
        boolean live = !locked(s) && !s.pending, moving = !locked(s);
        int qy = y + 218;
        if (!single) {
            c.text(s.text("@bag_qty"), x + 15, qy, 10, -7024670, false, 200);
            int sy = y + 233;
            ChampionsPortalStyle.button(c, x + 15, sy, 27, 24, s.highlight("bg-qty:-"), false, moving, MINT);
            GachaScene.rect(c, x + 24, sy + 11, 9, 2, moving ? -1774093 : -10588548);
            ChampionsPortalStyle.plate(c, x + 46, sy, w - 92, 24, 4, -536211176);
            long q = Math.min(bag.qty, BagState.amount(e));
            c.text(s.text(q == 1 ? "@bag_items_one|1" : "@bag_items|" + MarketPortalScene.fmt(s, Long.toString(q))), cx, sy + 6, 11, moving ? -1774093 : -10588548, true, w - 100);
            ChampionsPortalStyle.button(c, x + w - 42, sy, 27, 24, s.highlight("bg-qty:+"), false, moving, MINT);
            GachaScene.rect(c, x + w - 33, sy + 11, 9, 2, moving ? -1774093 : -10588548);
            GachaScene.rect(c, x + w - 29.5, sy + 7.5, 2, 9, moving ? -1774093 : -10588548);
            String[] k = it.stack() > 1 ? new String[]{"1", "stack", "half", "all"} : new String[]{"1", "all"};
            int each = (w - 30 - 4 * (k.length - 1)) / k.length;
            long max = BagState.amount(e);
            for (int i = 0; i < k.length; i++) {
                // A preset lights up when the quantity equals its value: with 10 items and stack
                // 64, "half" lights at 5, "all" at 10, and "stack" never, since 64 is not a
                // possible quantity there.
                boolean on = switch (k[i]) { case "1" -> q == 1 && max > 1; case "stack" -> q == it.stack() && q != max;
                    case "half" -> q == Math.max(1, max / 2) && q != max && q != 1; default -> q == max; };
                int bx = x + 15 + i * (each + 4);
                ChampionsPortalStyle.button(c, bx, sy + 28, each, 21, s.highlight("bg-qty:" + k[i]), on, moving, MINT);
                c.text(s.text("@bag_qty_" + k[i]), bx + each / 2.0, sy + 33, 10, on ? -1774093 : -7561812, true, each - 4);
            }
        }
        if (cmp) {
            BagPanels.compare(c, s, e, it, y + 232);
            ChampionsPortalStyle.button(c, x + 15, y + H - 84, w - 30, 22, s.highlight("bg-equip"), false, moving, MINT);
            c.text(s.text("@bag_equip_do"), cx, y + H - 78, 10, moving ? MINT_HI : -10588548, true, w - 40);
        }
        // Single items always ask for one. The fits check compares free space in the destination
        // with the smaller of the request and what the entry holds.
        long wanted = single ? 1 : bag.qty, can = bag.movable(m, e, wanted);
        long fits = stored ? BagState.fitsInventory(m, e) : bagPresentation(s).free();
        int hy = single ? Math.max(qy + 2, by + 42) : y + 289;
        if (locked(s)) c.text(s.text("@bag_combat_short|" + bagPresentation(s).combat()), x + 15, hy, 10, -1336451, false, w - 30);
        else { boolean ok = fits >= Math.min(wanted, BagState.amount(e));
            if (ok) MarketPortalScene.check(c, x + 15, hy, -7414900); else MarketPortalScene.cross(c, x + 16, hy + 1, -1336451);
            // Keys ending in "|" take the formatted free amount as their argument; the "none" keys
            // take none.
            String t = stored ? (ok ? "@bag_fits_inv|" : fits <= 0 ? "@bag_fits_inv_none" : "@bag_fits_inv_only|") : (ok ? "@bag_fits_bag|" : fits <= 0 ? "@bag_fits_bag_none" : "@bag_fits_bag_only|");
            c.text(s.text(t.endsWith("|") ? t + MarketPortalScene.fmt(s, Long.toString(fits)) : t), x + 31, hy, 10, ok ? -7414900 : -1336451, false, w - 46); }
        // Worn items get only a hint and no move or send buttons, matching the slot test in
        // inspectorHits.
        if (BagState.slotOf(e.id()) >= 36) {
            c.text(s.text("@bag_worn_hint"), cx, y + H - 40, 10, -10588548, true, w - 30);
            return;
        }
        int b1 = y + H - 58;
        boolean pode = moving && can > 0;
        // The action label shows the movable count, or the combat countdown while locked, and
        // switches to a "full" label when nothing can move.
        String acao = locked(s) ? s.text("@bag_combat_button|" + bagPresentation(s).combat()) : s.text((stored ? "@bag_take|" : "@bag_put|") + MarketPortalScene.fmt(s, Long.toString(Math.max(can, 0))));
        if (!locked(s) && can <= 0) acao = s.text(stored ? "@bag_inv_full_button" : "@bag_full_button");
        ChampionsPortalStyle.button(c, x + 15, b1, w - 30, 27, s.highlight("bg-go"), pode, pode, MINT);
        c.text(acao, cx, b1 + 8, 11, pode ? MINT_HI : -9799548, true, w - 40);
        int b2 = y + H - 27;
        if (stored) { int half = it.wearable() ? (w - 34) / 2 : w - 30;
            ChampionsPortalStyle.button(c, x + 15, b2, half, 20, s.highlight("bg-send-open"), false, live, -7024670);
            String sl = s.text("@bag_send_dots"); double tw = c.textWidth(sl, 10) + 18, tx = x + 15 + half / 2.0 - tw / 2;
            c.icon(ICON_SEND, tx, b2 + 3, 14); c.text(sl, tx + 18, b2 + 5, 10, live ? -7561812 : -10588548, false, half);
            if (it.wearable()) { ChampionsPortalStyle.button(c, x + 19 + half, b2, half, 20, s.highlight("bg-char"), bag.character, true, MINT);
                c.text(s.text("@bag_on_char"), x + 19 + half + half / 2.0, b2 + 5, 10, bag.character ? -1774093 : -7561812, true, half - 6); }
        } else c.text(s.text("@bag_or_shift"), cx, b2 + 5, 10, -10588548, true, w - 30);
    }
    record Detail(String key, boolean complete) {}
    /**
     * An item in an inventory slot first tries the client's own detail key for that slot.
     * Otherwise a complete presentation supplies the key, and if it is incomplete the plain item
     * id is used and marked incomplete.
     */
    static Detail detail(GachaScene.Canvas c, PortalModel.Entry e, BagPresentation.Item it) {
        int slot = BagState.slotOf(e.id());
        if (slot >= 0 && !e.item().isEmpty()) { String own = c.ownItem(e.item(), slot); if (!own.isEmpty()) return new Detail(own, true); }
        return it.complete() ? new Detail(it.detailItem(e.item()), true) : new Detail(e.item(), false);
    }
    /**
     * Reduced motion holds the yaw at 32 degrees; otherwise it turns 24 degrees per second, giving
     * values from 32 up to just under 392.
     */
    static double lookYaw(PortalState s) { boolean still = s.model().reducedMotion() || UiMotionStyle.reducedMotion();
        return still ? 32 : 32 + bagState(s).time * 24 % 360; }
    /**
     * Lays out the compact detail sheet: a 46 px art square, the name in up to two lines, a tier
     * chip with the stack text added only if it fits, and a skin chip when itemLook reported a
     * look. The description box fills the rest down to bottom.
     */
    static void sheet(GachaScene.Canvas c, PortalState s, PortalModel.Entry e, BagPresentation.Item it, String key, List<ItemDetailLine> rows, int tier, int col, int x, int y, int w, int bottom) {
        int lx = x + 15, ly = y + 27, art = SHEET_LOOK;
        ClanRankArt.glow(c, lx + art / 2.0, ly + art / 2.0, 40, col, 0.20);
        ChampionsPortalStyle.plate(c, lx, ly, art, art, 5, -804908772);
        GachaScene.rect(c, lx + 4, ly, 15, 1, MarketPortalScene.alpha(col, 0.95));
        GachaScene.rect(c, lx, ly + 4, 1, 13, MarketPortalScene.alpha(col, 0.65));
        int look = modal(s) ? 0 : c.itemLook(key, lx + 2, ly + 2, art - 4, art - 4, lookYaw(s));
        if (!e.item().isEmpty() && look != 1) c.itemWithOpacity(e.item(), lx + (art - 36) / 2.0, ly + (art - 36) / 2.0, 36, 1);
        int rx = lx + art + 9, rw = x + w - 30 - 15 - rx, ty = ly + 1;
        for (String t : MarketPortalScene.twoLines(c, name(s, e), 12, rw)) { c.text(t, rx, ty, 12, MarketPortalScene.tierText(tier), false, rw); ty += 15; }
        String rn = s.text(s.model().theme().tiers().get(tier).label()), ps = it.stack() > 1 ? s.text("@bag_stack|" + it.stack()) : s.text("@bag_single");
        double rcw = Math.min(rw, c.textWidth(rn, 10) + 14), pw = c.textWidth(ps, 10);
        ChampionsPortalStyle.plate(c, rx, ty + 1, (int) rcw, 16, 3, MarketPortalScene.alpha(UiTheme.mix(-16117476, col, 0.18f), 0.95));
        c.text(rn, rx + 7, ty + 4, 10, UiTheme.mix(col, -1, 0.25f), false, (int) rcw - 8);
        if (rcw + 8 + pw <= x + w - 15 - rx) c.text(ps, rx + rcw + 8, ty + 4, 10, -10588548, false, (int) pw + 4);
        ty += 20;
        if (look != 0) { MarketPortalScene.skinChip(c, s, rx, ty, look == 2, x + w - 15 - rx); ty += 17; }
        int top = Math.max(ly + art, ty) + 6;
        MarketPortalScene.descriptionBox(c, s, e.id(), rows, x + 15, top, w - 30, bottom - top);
    }
    /**
     * Draws the send panel. Without an active send and a resolvable item it shows a prompt.
     * Otherwise it shows the item, a page of recipients with clan and accept marks, the quantity
     * stepper and a hint whose checks match the enable rule in sendHits.
     */
    static void sendPanel(GachaScene.Canvas c, PortalState s) {
        PortalModel m = viewModel(s);
        BagState bag = bagState(s);
        BagPresentation bpres = bagPresentation(s);
        int x = INS_X, y = TOP, w = INS_W, cx = x + w / 2;
        ChampionsPortalStyle.panel(c, x, y, w, H, -15721689, MINT);
        c.text(s.text("@bag_send_title"), x + 15, y + 9, 10, MINT, false, 120);
        String only = s.text("@bag_send_only"); c.text(only, x + w - 15 - c.textWidth(only, 10), y + 9, 10, -10588548, false, 200);
        PortalModel.Entry item = m.entry(bpres.sendItem());
        if (!sending(s) || item == null) {
            ClanRankArt.glow(c, cx, y + 140, 80, MINT, 0.12);
            c.icon(ICON_SEND, cx - 24, y + 110, 48);
            c.text(s.text("@bag_send_pick"), cx, y + 175, 12, -1774093, true, w - 30);
            c.text(s.text("@bag_send_pick_hint"), cx, y + 194, 10, -10588548, true, w - 30);
            return;
        }
        ChampionsPortalStyle.plate(c, x + 15, y + 27, w - 30, 45, 4, -1341517544);
        slot(c, s, item, x + 22, y + 34, false, 0, true);
        c.text(name(s, item), x + 60, y + 36, 11, MarketPortalScene.tierText(item.tier()), false, w - 80);
        c.text(s.text("@bag_send_have|" + MarketPortalScene.fmt(s, Long.toString(bpres.sendHave()))), x + 60, y + 52, 10, -10588548, false, w - 80);
        c.text(s.text("@bag_send_to"), x + 15, y + 81, 10, -7024670, false, 140);
        List<PortalModel.Entry> rs = BagState.recipients(m);
        if (!rs.isEmpty()) c.text(s.text("@bag_send_order"), x + 15, y + 101, 10, -10588548, false, w - 30);
        if (rs.isEmpty()) { c.text(s.text("@bag_send_nobody"), cx, y + 150, 11, -1774093, true, w - 30);
            wrap(c, s.text("@bag_send_nobody_hint"), cx, y + 168, 10, -10588548, w - 30, 2, 13, false); }
        for (int i = 0; i < Math.min(5, rs.size() - bag.recipientPage * 5); i++) {
            PortalModel.Entry r = rs.get(bag.recipientPage * 5 + i);
            BagPresentation.Item ri = bpres.item(r.id());
            int ry = y + 124 + i * 25;
            boolean sel = r.id().equals(bag.recipient);
            ChampionsPortalStyle.button(c, x + 15, ry, w - 30, 22, s.highlight("bg-to:" + r.id()), sel, ri.accept(), MINT);
            c.text(r.title(), x + 24, ry + 6, 10, ri.accept() ? sel ? -1774093 : -7561812 : -10588548, false, 140);
            double nx = x + 30 + c.textWidth(r.title(), 10);
            if (ri.clan()) { String cl = s.text("@bag_send_clan"); double tw = c.textWidth(cl, 10) + 12;
                ChampionsPortalStyle.plate(c, (int) nx, ry + 4, (int) tw, 14, 2, MarketPortalScene.alpha(UiTheme.mix(-16117476, -4807453, 0.3f), 0.95));
                c.text(cl, nx + 6, ry + 6, 10, -2898187, false, (int) tw); }
            String st = s.text(ri.accept() ? "@bag_send_accepts" : "@bag_send_refuses");
            double sw = c.textWidth(st, 10);
            if (!ri.accept()) { lock(c, x + w - 24 - sw - 12, ry + 6, -10588548); }
            c.text(st, x + w - 24 - sw, ry + 6, 10, ri.accept() ? -7414900 : -10588548, false, (int) sw + 4);
        }
        // Page count is size / 5 rounded up, so 12 recipients give 3 pages; the page number is
        // added as an int before the string join.
        if (rs.size() > 5) c.text(bag.recipientPage + 1 + "/" + ((rs.size() + 4) / 5), x + w - 70 - 24, y + 81, 10, -10588548, false, 40);
        int qy = y + 255;
        c.text(s.text("@bag_qty"), x + 15, qy, 10, -7024670, false, 140);
        ChampionsPortalStyle.button(c, x + 15, y + 268, 27, 24, s.highlight("bg-sqty:-"), false, true, MINT);
        GachaScene.rect(c, x + 24, y + 279, 9, 2, -1774093);
        ChampionsPortalStyle.plate(c, x + 46, y + 268, w - 92, 24, 4, -536211176);
        c.text(s.text("@bag_items|" + MarketPortalScene.fmt(s, Long.toString(bag.sendQty))), cx, y + 274, 11, -1774093, true, w - 100);
        ChampionsPortalStyle.button(c, x + w - 42, y + 268, 27, 24, s.highlight("bg-sqty:+"), false, true, MINT);
        GachaScene.rect(c, x + w - 33, y + 279, 9, 2, -1774093);
        GachaScene.rect(c, x + w - 29.5, y + 275.5, 2, 9, -1774093);
        PortalModel.Entry to = m.entry(bag.recipient);
        BagPresentation.Item ti = to == null ? BagPresentation.Item.EMPTY : bpres.item(to.id());
        int hy = y + 300;
        String hint; boolean ok;
        // Hints are checked from most basic to most specific: no recipient, recipient refuses, not
        // enough free space, then ready to send.
        if (to == null) { hint = s.text("@bag_send_choose"); ok = false; }
        else if (!ti.accept()) { hint = s.text("@bag_send_off|" + to.title()); ok = false; }
        else if (ti.free() < bag.sendQty) { hint = s.text("@bag_send_nofit|" + MarketPortalScene.fmt(s, Long.toString(ti.free()))); ok = false; }
        else { hint = s.text("@bag_send_fits|" + to.title()); ok = true; }
        if (to != null) { if (ok) MarketPortalScene.check(c, x + 15, hy, -7414900); else MarketPortalScene.cross(c, x + 16, hy + 1, -1336451); }
        c.text(hint, x + (to == null ? 15 : 31), hy, 10, to == null ? -10588548 : ok ? -7414900 : -1336451, false, w - 46);
        int b1 = y + H - 58;
        boolean pode = ok && !s.pending && !locked(s);
        ChampionsPortalStyle.button(c, x + 15, b1, w - 30, 27, s.highlight("bg-send-go"), pode, pode, MINT);
        String lb = to == null ? s.text("@bag_send_go_none") : !ti.accept() ? s.text("@bag_send_go_off") : !ok ? s.text("@bag_send_go_nofit") : s.text("@bag_send_go|" + to.title());
        c.text(lb, cx, b1 + 8, 11, pode ? MINT_HI : -9799548, true, w - 40);
        c.text(s.text("@bag_send_note"), cx, y + H - 22, 10, -10588548, true, w - 30);
    }
    /**
     * Rows with an item show the item; otherwise capacity changes use the capsule, transfers the
     * send icon, and anything else the bag icon.
     */
    static String historyIconKind(BagPresentation.Row r) {
        if (!r.item().isEmpty()) return "item";
        return switch (r.kind()) { case "capacity" -> "capsule"; case "sent", "received" -> "send"; default -> "bag"; };
    }
    static void historyIcon(GachaScene.Canvas c, PortalState s, BagPresentation.Row r, double x, double y) {
        String kind = historyIconKind(r);
        int tier = Math.max(0, Math.min(6, r.tier())), col = kind.equals("capsule") ? AMBER : MarketPortalScene.tierColor(s, tier);
        boolean tinted = kind.equals("capsule") || (kind.equals("item") && tier >= 1);
        // Tinted faces use a fixed alpha with the colour's RGB; the capsule uses 0.16, and items
        // use 0.10 plus 0.03 per tier.
        int face = tinted ? UiTheme.mix(-938864360, 0xC8000000 | col & 0x00FFFFFF, kind.equals("capsule") ? 0.16f : 0.10f + 0.03f * tier) : -938864360;
        ChampionsPortalStyle.plate(c, (int) x, (int) y, 30, 30, 3, face);
        if (tinted) { GachaScene.rect(c, x + 3, y, 24, 1, MarketPortalScene.alpha(col, 0.6)); GachaScene.rect(c, x + 3, y, 12, 1, col);
            GachaScene.rect(c, x, y + 3, 1, 8, MarketPortalScene.alpha(col, 0.65)); }
        switch (kind) {
            case "item" -> c.item(r.item(), x + 3, y + 3, 24);
            case "capsule" -> { soft(c, x + 15, y + 15, 16, AMBER, 0.22); c.texture(CAPSULE, x + 5, y + 2, 20, 26, -1); }
            case "send" -> c.icon(ICON_SEND, x + 4, y + 4, 22);
            default -> c.icon(ICON_BAG, x + 4, y + 4, 22);
        }
        // Transfer rows with a named player show that player's face in the corner; other rows show
        // a numeric badge only when it exceeds 1.
        if (!r.who().isEmpty() && (r.kind().equals("sent") || r.kind().equals("received"))) {
            ChampionsPortalStyle.plate(c, (int) (x + 30 - 12), (int) (y + 30 - 12), 14, 14, 2, -267775720);
            c.playerFace(r.who(), x + 30 - 11, y + 30 - 11, 12);
        } else if (r.badge() > 1) {
            String n = Integer.toString(r.badge()); double w = c.textWidth(n, 10) + 6;
            ChampionsPortalStyle.plate(c, (int) (x + 30 - w + 2), (int) (y + 30 - 11), (int) w, 12, 2, -267775720);
            c.text(n, x + 30 - w + 5, y + 30 - 10, 10, -1774093, false, (int) w);
        }
    }
    /**
     * Shows up to seven history rows, 37 px apart, each with time, icon, text, an optional seal
     * chip and a kind chip at the right edge.
     */
    static void history(GachaScene.Canvas c, PortalState s) {
        List<BagPresentation.Row> rows = bagPresentation(s).history();
        int x = X, y = TOP, w = 894, h = H;
        ChampionsPortalStyle.panel(c, x, y, w, h, -15721689, -7024670);
        c.text(s.text("@bag_history_title"), x + 12, y + 9, 10, -7024670, false, w - 30);
        if (rows.isEmpty()) {
            c.icon(ICON_BAG, x + w / 2.0 - 20, y + 120, 40);
            c.text(s.text("@bag_history_empty"), x + w / 2.0, y + 172, 11, -1774093, true, w - 60);
            c.text(s.text("@bag_history_empty_hint"), x + w / 2.0, y + 190, 10, -10588548, true, w - 60);
        }
        for (int i = 0; i < Math.min(7, rows.size()); i++) {
            BagPresentation.Row r = rows.get(i);
            int ry = y + 27 + i * 37;
            ChampionsPortalStyle.plate(c, x + 12, ry, w - 24, 33, 3, i % 2 == 0 ? -1341121753 : -1877992665);
            c.text(r.when(), x + 21, ry + 11, 10, -10588548, false, 100);
            historyIcon(c, s, r, x + 123, ry + 2);
            int col = switch (r.kind()) { case "sent" -> MINT; case "received" -> -7024670; case "capacity" -> AMBER; default -> -7561812; };
            double tx = x + 162; String rt = r.text();
            // Replaces the "{item}" placeholder with the client's item name, or a generic word
            // when there is no item or the name is empty.
            if (rt.contains("{item}")) { String nm = r.item().isEmpty() ? "" : c.itemName(r.item()); rt = rt.replace("{item}", nm.isEmpty() ? s.text("@bag_item_generic") : nm); }
            c.text(rt, tx, ry + 11, 10, -1774093, false, w - 340);
            // The seal chip follows the text, with the text width capped at the space the text is
            // allowed.
            double after = tx + Math.min(w - 340, c.textWidth(rt, 10)) + 10;
            if (!r.seal().isEmpty()) { boolean off = r.seal().equals("official");
                String sl = s.text(off ? "@bag_seal_official" : "@bag_seal_renamed"); double sw = c.textWidth(sl, 10) + 14;
                ChampionsPortalStyle.plate(c, (int) after, ry + 8, (int) sw, 16, 3, off ? MarketPortalScene.alpha(UiTheme.mix(-16117476, AMBER, 0.25f), 0.95) : MarketPortalScene.alpha(UiTheme.mix(-16117476, -1336451, 0.25f), 0.95));
                c.text(sl, after + 7, ry + 11, 10, off ? AMBER_HI : -671314, false, (int) sw); }
            String kl = s.text("@bag_history_" + r.kind()); double kw = c.textWidth(kl, 10) + 16;
            ChampionsPortalStyle.plate(c, (int) (x + w - 21 - kw), ry + 8, (int) kw, 16, 3, MarketPortalScene.alpha(UiTheme.mix(-16117476, col, 0.2f), 0.95));
            c.text(kl, x + w - 13 - kw, ry + 11, 10, UiTheme.mix(col, -1, 0.3f), false, (int) kw);
        }
        List<String> lines = c.lines(s.text("@bag_history_note"), 10, w - 42);
        for (int i = 0; i < Math.min(3, lines.size()); i++) c.text(lines.get(i), x + 21, y + 290 + i * 15, 10, -10588548, false, w - 42);
    }
    /**
     * Centres the combat warning over the bag grid, with width capped at 539, the grid width minus
     * 40.
     */
    static void combatRibbon(GachaScene.Canvas c, PortalState s) {
        String t = s.text("@bag_combat|" + bagPresentation(s).combat());
        int w = (int) Math.min(539, c.textWidth(t, 11) + 50);
        int x = X + (W - w) / 2, y = 198;
        ChampionsPortalStyle.plate(c, x, y, w, 27, 4, -265809388);
        GachaScene.rect(c, x, y + 6, 1, 15, -2070694);
        c.text(t, 322.5, y + 8, 11, -25972, true, w - 20);
    }
    /**
     * Uses the same five 174 px cells as controls(); only the first three are tabs that can light
     * up, and the last two open other screens, marked with an arrow.
     */
    static void nav(GachaScene.Canvas c, PortalState s) {
        String[][] nav = {{"bg-tab:0", "@bag_nav_bag", ICON_BAG}, {"bg-tab:1", "@bag_nav_send", ICON_SEND},
                {"bg-tab:2", "@bag_nav_history", "dragonminez:textures/item/champions/check_azul.png"},
                {"bg-nav:1", "@bag_nav_market", "dragonminez:textures/item/champions/cash_shop_icon.png"},
                {"bg-nav:2", "@bag_nav_rewards", "dragonminez:textures/item/champions/gift01.png"}};
        int gap = 6, cell = (894 - gap * 4) / 5, x = 33;
        for (int i = 0; i < nav.length; i++) {
            boolean on = i < 3 && tab(s) == i;
            int tint = i < 3 ? MINT : -7024670;
            ChampionsPortalStyle.button(c, x, NAV_Y, cell, NAV_H, s.highlight(nav[i][0]), on, true, tint);
            String lab = s.text(nav[i][1]);
            double lw = c.textWidth(lab, 11) + 20, lx = x + (cell - lw) / 2;
            c.icon(nav[i][2], lx, NAV_Y + 8, 14);
            c.text(lab, lx + 20, NAV_Y + 9, 11, on ? -1774093 : -7561812, false, cell - 30);
            if (i >= 3) MarketPortalScene.arrow(c, x + cell - 14, NAV_Y + 11, true, MarketPortalScene.alpha(-7561812, 0.6));
            x += cell + gap;
        }
    }
    /**
     * Draws everything that sits above the panels, in order: item flights, count bumps, new-item
     * markers, the selection marquee, the drag ghost, toast, confirmation modal, send animation,
     * upgrade sequence and error feedback. Later items cover earlier ones.
     */
    static void overlay(GachaScene.Canvas c, PortalState s, boolean reduced) {
        PortalModel m = viewModel(s);
        BagState bag = bagState(s);
        List<PortalModel.Entry> stored = bag.stored(m);
        int flying = 0;
        for (BagState.Flight f : bag.flights) {
            // Each flight lasts 0.22 s and arcs up by sin(kπ) × 38, so the peak is 38 px at the
            // midpoint. The first eight active flights also get a faint copy trailing 6% of the
            // travel behind.
            double t = (bag.time - f.start()) / 0.22;
            if (t < 0 || t >= 1) continue;
            double[] a = where(s, f.from(), stored), z = where(s, f.to(), stored);
            if (a == null || z == null) continue;
            double k = reduced ? 1 : PresentationMotion.ease(t);
            double ax = a[0] + SL / 2.0, ay = a[1] + SL / 2.0, zx = z[0] + SL / 2.0, zy = z[1] + SL / 2.0;
            double px = ax + (zx - ax) * k, py = ay + (zy - ay) * k - Math.sin(k * Math.PI) * 38;
            double sc = 1.12 + 0.1 * Math.sin(k * Math.PI);
            int col = MarketPortalScene.tierColor(s, f.tier());
            if (flying++ < 8) c.itemWithOpacity(f.item(), px - (zx - ax) * 0.06 - ICON * sc / 2, py - (zy - ay) * 0.06 - ICON * sc / 2, ICON * sc, 0.22);
            ClanRankArt.glow(c, px, py, 22 * sc, col, 0.4);
            ClanRankArt.glow(c, px + 2, py + 11, 12, -16777216, 0.4);
            c.itemWithOpacity(f.item(), px - ICON * sc / 2, py - ICON * sc / 2, ICON * sc, 1);
        }
        // A bump draws a ring growing from 12 to 33 px over 0.6 s and a "+n" chip rising 7 px for
        // 1.6 s. In the top visible row the chip goes below the slot; in other rows it goes above.
        for (PortalModel.Entry e : stored) {
            Double bump = bag.bumps.get(e.id());
            if (bump == null) continue;
            double t = bag.time - bump;
            int i = stored.indexOf(e);
            if (!bagVisible(s, i)) continue;
            double[] q = bagSlot(s, i);
            double cx = q[0] + SL / 2.0, cy = q[1] + SL / 2.0;
            int col = MarketPortalScene.tierColor(s, e.tier());
            if (t >= 0 && t < 0.6) ring(c, cx, cy, 12 + 21 * PresentationMotion.ease(t / 0.6), col, 1 - t / 0.6);
            long[] k = bag.counters.get(e.id());
            boolean top = (i / COLS) - bag.scroll == 0;
            double lift = 7 * PresentationMotion.ease(Math.min(1, t / 0.5));
            if (k != null && k[1] > k[0] && t >= 0 && t < 1.6)
                chip(c, s, "+" + MarketPortalScene.fmt(s, Long.toString(k[1] - k[0])), cx,
                        top ? q[1] + SL + 3 + lift : cy - SL - 2 - lift, col, Math.min(1, 1.6 - t));
        }
        // A new entry gets a ring and a "new" chip for one second. The chip fades in over the
        // first third and out over the last: min(t × 3, (1 − t) × 3), capped at 1.
        for (PortalModel.Entry e : stored) {
            Double born = bag.born.get(e.id());
            if (born == null) continue;
            double t = bag.time - born;
            int i = stored.indexOf(e);
            if (t < 0 || t > 1 || !bagVisible(s, i)) continue;
            double[] q = bagSlot(s, i);
            ring(c, q[0] + SL / 2.0, q[1] + SL / 2.0, 12 + 15 * PresentationMotion.ease(t), MarketPortalScene.tierColor(s, e.tier()), 1 - t);
            boolean top = (i / COLS) - bagState(s).scroll == 0;
            chip(c, s, s.text("@bag_new"), q[0] + SL / 2.0, top ? q[1] + SL + 3 : q[1] - 18, MINT, Math.min(1, Math.min(t * 3, (1 - t) * 3)));
        }
        BagPanels.marquee(c, bag);
        // The drag ghost follows the cursor with the carried amount, which is dragQty when
        // positive and otherwise the whole entry. An inventory item over a slot shows that slot's
        // drop text. A drop chip appears over the bag for non-worn inventory items, or over the
        // inventory for stored entries.
        if (!bag.dragging.isEmpty()) {
            PortalModel.Entry e = m.entry(bag.dragging);
            if (e != null) {
                ClanRankArt.glow(c, bag.dragX, bag.dragY, 22, MarketPortalScene.tierColor(s, e.tier()), 0.4);
                c.itemWithOpacity(e.item(), bag.dragX - 14, bag.dragY - 14, 28, 1);
                long carried = bag.dragQty > 0 ? bag.dragQty : BagState.amount(e);
                if (carried > 1) { String q = shortAmount(s, carried); c.shadowText(q, bag.dragX + 11 - c.textWidth(q, 10), bag.dragY + 3, 10, -1774093, -16117996, 40); }
                int over = e.category().equals("inventory") ? dropSlot(bag.dragX, bag.dragY) : -1;
                String slotText = over >= 0 ? BagPanels.dropText(s, over) : "";
                if (!slotText.isEmpty()) chip(c, s, slotText, bag.dragX + 6, bag.dragY + 20, BagPanels.dropAllowed(s, over) ? MINT : -1336451, 1);
                boolean ok = over < 0 && (e.category().equals("inventory") ? overBag(bag.dragX, bag.dragY) && BagState.slotOf(e.id()) < 36 : overInv(bag.dragX, bag.dragY));
                if (ok) chip(c, s, s.text(e.category().equals("inventory")
                        ? "@bag_drop_put|" + MarketPortalScene.fmt(s, Long.toString(BagState.amount(e)))
                        : "@bag_drop_take|" + MarketPortalScene.fmt(s, Long.toString(Math.min(BagState.amount(e), bagPresentation(s).item(e.id()).stack())))),
                        bag.dragX + 6, bag.dragY + 20, MINT, 1);
            }
        }
        toast(c, s);
        if (modal(s)) confirmModal(c, s);
        sendMoment(c, s, reduced);
        upgrade(c, s, reduced);
        feedback(c, s);
    }
    /**
     * Draws a ring as 40 line segments plus a soft glow, fading with a; nothing is drawn once a
     * reaches 0.
     */
    static void ring(GachaScene.Canvas c, double cx, double cy, double r, int col, double a) {
        if (a <= 0) return;
        ClanRankArt.glow(c, cx, cy, r * 1.3, col, 0.2 * a);
        int n = 40;
        for (int i = 0; i < n; i++) { double p = 2 * Math.PI * i / n, q = 2 * Math.PI * (i + 1) / n;
            GachaScene.line(c, cx + Math.cos(p) * r, cy + Math.sin(p) * r, cx + Math.cos(q) * r, cy + Math.sin(q) * r, 1.5, MarketPortalScene.alpha(col, 0.9 * a)); }
    }
    static void chip(GachaScene.Canvas c, PortalState s, String t, double cx, double y, int col, double a) {
        if (a <= 0) return;
        // Keeps the chip's centre inside x 37..927 so it never spills past the panels' outer
        // edges.
        double w = c.textWidth(t, 10) + 16; cx = Math.max(37 + w / 2, Math.min(927 - w / 2, cx));
        ChampionsPortalStyle.plate(c, (int) (cx - w / 2), (int) y, (int) w, 17, 3, MarketPortalScene.alpha(-16117476, 0.92 * a));
        GachaScene.rect(c, cx - w / 2 + 4, y, Math.min(24, w - 8), 1, MarketPortalScene.alpha(col, a));
        c.text(t, cx, y + 4, 10, MarketPortalScene.alpha(UiTheme.mix(col, -1, 0.3f), a), true, (int) w);
    }
    /**
     * Shows either a locally built toast or the presentation's result for 3.2 s. It fades in over
     * 0.12 s and out over the last 0.3 s; at t = 3.0 the alpha is 0.2 / 0.3 ≈ 0.67.
     */
    static void toast(GachaScene.Canvas c, PortalState s) {
        BagState bag = bagState(s);
        BagPresentation.Result r = bagPresentation(s).result();
        double t = bag.time - bag.toastStart;
        boolean local = bag.toastKind.equals("local");
        if ((!local && !r.present()) || t < 0 || t > 3.2) return;
        double a = Math.min(1, Math.min(t / 0.12, (3.2 - t) / 0.3));
        if (local) {
            String t1 = localText(s, bag.localTitle), t2 = localText(s, bag.localSub);
            double lw = Math.max(c.textWidth(t1, 11), c.textWidth(t2, 10)) + 40;
            double lx = 322.5, ly = 233;
            int lc = bag.localPartial ? AMBER : MINT;
            ClanRankArt.glow(c, lx, ly + 19, lw * 0.6, lc, 0.16 * a);
            ChampionsPortalStyle.plate(c, (int) (lx - lw / 2), (int) ly, (int) lw, 40, 5, MarketPortalScene.alpha(-15786974, 0.97 * a));
            GachaScene.rect(c, lx - lw / 2 + 7, ly, 46, 1, MarketPortalScene.alpha(lc, a));
            GachaScene.rect(c, lx - lw / 2, ly + 9, 1, 22, MarketPortalScene.alpha(lc, 0.7 * a));
            c.text(t1, lx, ly + 7, 11, MarketPortalScene.alpha(UiTheme.mix(lc, -1, 0.35f), a), true, (int) lw - 20);
            c.text(t2, lx, ly + 23, 10, MarketPortalScene.alpha(-7561812, a), true, (int) lw - 20);
            return;
        }
        String t1, t2;
        switch (r.kind()) {
            case "sent" -> { t1 = s.text("@bag_toast_sent|" + r.target()); t2 = s.text("@bag_toast_sent_sub"); }
            case "partial" -> { t1 = s.text("@bag_toast_stacks|" + r.stacks() + "|" + MarketPortalScene.fmt(s, Long.toString(r.items()))); t2 = s.text("@bag_toast_skipped|" + MarketPortalScene.fmt(s, Long.toString(r.skipped()))); }
            case "changed" -> { t1 = s.text("@bag_toast_changed"); t2 = s.text("@bag_toast_changed_sub"); }
            default -> { t1 = s.text("@bag_toast_stacks|" + r.stacks() + "|" + MarketPortalScene.fmt(s, Long.toString(r.items()))); t2 = s.text(r.kind().equals("same") ? "@bag_toast_same_sub" : "@bag_toast_all_sub"); }
        }
        double w = Math.max(c.textWidth(t1, 11), c.textWidth(t2, 10)) + 40;
        double cx = 322.5, y = 233;
        int col = switch (r.kind()) { case "partial" -> AMBER; case "changed" -> -7024670; default -> MINT; };
        ClanRankArt.glow(c, cx, y + 19, w * 0.6, col, 0.16 * a);
        ChampionsPortalStyle.plate(c, (int) (cx - w / 2), (int) y, (int) w, 40, 5, MarketPortalScene.alpha(-15786974, 0.97 * a));
        GachaScene.rect(c, cx - w / 2 + 7, y, 46, 1, MarketPortalScene.alpha(col, a));
        GachaScene.rect(c, cx - w / 2, y + 9, 1, 22, MarketPortalScene.alpha(col, 0.7 * a));
        c.text(t1, cx, y + 7, 11, MarketPortalScene.alpha(UiTheme.mix(col, -1, 0.35f), a), true, (int) w - 20);
        c.text(t2, cx, y + 23, 10, MarketPortalScene.alpha(-7561812, a), true, (int) w - 20);
    }
    /**
     * Raw texts with exactly three "|" parts have their third part formatted as a number before
     * lookup; anything else is looked up as it is.
     */
    static String localText(PortalState s, String raw) { String[] p = raw.split("\\|");
        if (p.length == 3) return s.text(p[0] + "|" + p[1] + "|" + MarketPortalScene.fmt(s, p[2])); return s.text(raw); }
    /**
     * Draws the send confirmation from the send item, the selected recipient and the "amount"
     * field; a missing or non-numeric amount shows 1. The bag preview shows used → used − amount,
     * floored at 0. Items of tier 2 or above use hold-to-confirm, with the bar filling over 0.4 s
     * of holding.
     */
    static void confirmModal(GachaScene.Canvas c, PortalState s) {
        PortalModel m = viewModel(s);
        BagPresentation bpres = bagPresentation(s);
        BagState bag = bagState(s);
        PortalModel.Entry item = m.entry(bpres.sendItem());
        PortalModel.Entry to = s.entry();
        if (item == null || to == null) return;
        GachaScene.rect(c, 0, 81, 960, 439, -653981684);
        int x = 225, y = 111, w = 510, panelH = 321;
        ChampionsPortalStyle.plate(c, x, y, w, panelH, 6, -166651098);
        GachaScene.rect(c, x + 12, y, w - 18, 1, MarketPortalScene.alpha(MINT, 0.35));
        GachaScene.rect(c, x + 7, y, 54, 1, MINT);
        GachaScene.rect(c, x, y + 9, 1, panelH - 18, MarketPortalScene.alpha(MINT, 0.6));
        c.text(s.text("@bag_confirm_title"), x + 15, y + 10, 11, MINT, false, 300);
        int lx = x + 15, lw = 168;
        int tier = item.tier(), col = MarketPortalScene.tierColor(s, tier);
        ChampionsPortalStyle.plate(c, lx, y + 33, lw, panelH - 87, 5, -1073082088);
        ClanRankArt.glow(c, lx + lw / 2.0, y + 78, 60, col, 0.22);
        ChampionsPortalStyle.plate(c, (int) (lx + lw / 2.0 - 30), y + 48, 60, 60, 6, -804908772);
        GachaScene.rect(c, lx + lw / 2.0 - 25, y + 48, 21, 1, col);
        c.item(item.item(), lx + lw / 2.0 - 24, y + 54, 48);
        c.text(name(s, item), lx + lw / 2.0, y + 118, 11, MarketPortalScene.tierText(tier), true, lw - 10);
        long q = Math.max(1, parse(s.fields.getOrDefault("amount", "1")));
        c.text(s.text("@bag_items|" + MarketPortalScene.fmt(s, Long.toString(q))), lx + lw / 2.0, y + 134, 10, -7561812, true, lw - 10);
        int rx = lx + lw + 15, rw = x + w - 15 - rx;
        int ly = y + 36;
        String[][] l = {{"@bag_confirm_you_send", s.text("@bag_items|" + MarketPortalScene.fmt(s, Long.toString(q))) + " " + name(s, item)},
                {"@bag_confirm_to", to.title() + (bpres.item(to.id()).clan() ? " (" + s.text("@bag_send_clan") + ")" : "")},
                {"@bag_confirm_his_bag", s.text("@bag_confirm_fits|" + MarketPortalScene.fmt(s, Long.toString(bpres.item(to.id()).free())))}};
        for (int i = 0; i < l.length; i++) {
            String lab = s.text(l[i][0]); c.text(lab, rx, ly + i * 18, 10, -7561812, false, 140);
            double vw = Math.min(rw - c.textWidth(lab, 10) - 10, c.textWidth(l[i][1], 10));
            c.text(l[i][1], rx + rw - vw, ly + i * 18, 10, i == 0 ? -1774093 : i == 1 ? MINT_HI : -7414900, false, (int) vw + 2);
        }
        int by = ly + 60;
        ChampionsPortalStyle.plate(c, rx, by, rw, 45, 4, -1341517544);
        c.text(s.text("@bag_confirm_your_bag"), rx + 9, by + 6, 10, -10588548, false, rw);
        c.icon(ICON_BAG, rx + 9, by + 21, 15);
        String u0 = MarketPortalScene.fmt(s, Long.toString(bpres.used()));
        String u1 = MarketPortalScene.fmt(s, Long.toString(Math.max(0, bpres.used() - q)));
        c.text(u0, rx + 28, by + 24, 11, -1774093, false, 120);
        MarketPortalScene.arrowRight(c, rx + 34 + c.textWidth(u0, 11), by + 25, -7561812);
        c.text(u1, rx + 46 + c.textWidth(u0, 11), by + 24, 11, MINT_HI, false, 120);
        List<String> warn = c.lines(s.text("@bag_confirm_warn"), 10, rw);
        for (int i = 0; i < Math.min(2, warn.size()); i++) c.text(warn.get(i), rx, by + 57 + i * 15, 10, MarketPortalScene.alpha(-1336451, 0.9), false, rw);
        int bw = (w - 45) / 2, yb = y + panelH - 42;
        double ob = s.highlight("back");
        ChampionsPortalStyle.button(c, x + 15, yb, bw, 30, ob, false, !s.pending, -7024670);
        c.text(s.text("@bag_cancel"), x + 15 + bw / 2.0, yb + 9, 11, -7561812, true, bw - 10);
        boolean hold = tier >= 2, en = s.canConfirm();
        double held = hold ? Math.min(1, bag.held() / 0.4) : 0;
        int cxb = x + 30 + bw;
        ChampionsPortalStyle.button(c, cxb, yb, bw, 30, s.highlight("confirm"), true, en, MINT);
        if (held > 0) GachaScene.rect(c, cxb + 3, yb + 3, (bw - 6) * held, 24, MarketPortalScene.alpha(MINT, 0.28));
        c.text(s.pending ? s.text("@commerce_pending") : held > 0 && held < 1 ? s.text("@bag_hold_dots") : s.text("@bag_send_confirm"),
                cxb + bw / 2.0, yb + 9, 11, MINT_HI, true, bw - 10);
        if (hold) { String hl = s.text("@bag_hold_hint"); c.text(hl, x + w - 15 - c.textWidth(hl, 10), yb - 18, 10, -10588548, false, 300); }
    }
    /**
     * Returns 1 for text that is not a number, the same default confirmModal uses for a missing
     * amount.
     */
    static long parse(String v) { try { return Long.parseLong(v); } catch (NumberFormatException e) { return 1; } }
    /**
     * Plays the one-second send animation unless reduced motion is on. Until 0.42 s the item
     * shrinks from 72 px toward 18 px while a capsule fades in with a ring. After that the capsule
     * arcs 45 px up and flies to x 990, beyond the 960 px screen edge, trailing four fading
     * copies.
     */
    static void sendMoment(GachaScene.Canvas c, PortalState s, boolean reduced) {
        BagState bag = bagState(s);
        double t = bag.time - bag.sendStart;
        if (t < 0 || t > 1 || bag.sendItem.isEmpty() || reduced) return;
        double sx = 480, sy = 240;
        int col = MarketPortalScene.tierColor(s, bag.sendTier);
        if (t < 0.42) {
            double p = PresentationMotion.ease(t / 0.36), sz = 72 - 54 * p;
            ClanRankArt.glow(c, sx, sy, 66, col, 0.45 * (1 - p * 0.5));
            if (p > 0.35) { double k = Math.min(1, (p - 0.35) / 0.5);
                ClanRankArt.glow(c, sx, sy, 44, MINT, 0.35 * k);
                c.texture(CAPSULE_ITEM, sx - 24, sy - 34, 48, 69, MarketPortalScene.alpha(-1, k));
                ring(c, sx, sy, 21 + 21 * k, MINT, 1 - k); }
            c.itemWithOpacity(bag.sendItem, sx - sz / 2, sy - sz / 2, sz, 1 - p * 0.7);
            return;
        }
        double p = PresentationMotion.ease((t - 0.42) / 0.45);
        double x = sx + (990 - sx) * p;
        double y = sy + (180 - sy) * p - Math.sin(p * Math.PI) * 45;
        for (int j = 4; j >= 1; j--) c.texture(CAPSULE_ITEM, x - 24 - j * 18 * p, y - 34 + j * 3 * p, 48, 69, MarketPortalScene.alpha(-1, 0.1 * (5 - j)));
        ClanRankArt.glow(c, x, y, 40, MINT, 0.45);
        c.texture(CAPSULE_ITEM, x - 24, y - 34, 48, 69, -1);
    }
    /**
     * Runs the 2.7 s upgrade sequence on a veil that fades in over 0.25 s and out from 2.3 s.
     * Particles converge before 0.6 s, rays and a ring burst from 0.6 s, the capacity bar counts
     * from the old to the new value between 0.9 and 1.6 s, and titles appear from 1.5 s. From 2.35
     * s the capsule shrinks into the capacity pill in the header.
     */
    static void upgrade(GachaScene.Canvas c, PortalState s, boolean reduced) {
        BagState bag = bagState(s);
        BagPresentation.Upgrade u = bagPresentation(s).upgrade();
        double t = bag.time - bag.upgradeStart;
        if (!u.present() || t < 0 || t > 2.7) return;
        double veil = Math.min(1, t / 0.25) * (t > 2.3 ? Math.max(0, 1 - (t - 2.3) / 0.3) : 1);
        GachaScene.rect(c, 0, 0, 960, 540, MarketPortalScene.alpha(-16447476, 0.86 * veil));
        double cx = 480, cy = 225;
        if (t < 2.35) {
            double pa = Math.min(1, (t - 0.1) / 0.2) * Math.min(1, (2.35 - t) / 0.15);
            if (pa > 0) { ChampionsPortalStyle.plate(c, (int) cx - 252, (int) cy - 159, 504, 318, 8, MarketPortalScene.alpha(-15984608, 0.93 * pa));
                GachaScene.rect(c, cx - 243, cy - 159, 75, 1.5, MarketPortalScene.alpha(MINT, pa));
                GachaScene.rect(c, cx - 252, cy - 147, 1.5, 294, MarketPortalScene.alpha(MINT, 0.6 * pa)); }
            double rise = PresentationMotion.ease((t - 0.15) / 0.45), pop = t >= 0.6 ? (t - 0.6) / 0.5 : -1;
            double esc = 0.7 + 0.3 * rise + (pop >= 0 && pop < 1 ? 0.12 * Math.sin(pop * Math.PI) : 0);
            if (t < 0.6 && !reduced) for (int i = 0; i < 14; i++) { double ang = i * 2.39996, r = 180 * (1 - rise) + 9;
                ChampionsPortalStyle.plate(c, (int) (cx + Math.cos(ang) * r - 2), (int) (cy + Math.sin(ang) * r * 0.7 - 2), 4, 4, 1, MarketPortalScene.alpha(MINT_HI, 0.85 * rise)); }
            if (pop >= 0 && !reduced) { rays(c, cx, cy, 210 * PresentationMotion.ease(Math.min(1, pop)), MINT, 0.4 * Math.max(0, 1 - pop * 0.6), t * 0.4);
                ring(c, cx, cy, 36 + 90 * PresentationMotion.ease(Math.min(1, pop)), MINT_HI, Math.max(0, 1 - pop)); }
            ClanRankArt.glow(c, cx, cy, 105 * esc, MINT, 0.3 * rise);
            double sz = 117 * esc;
            c.texture(CAPSULE, cx - sz / 2, cy - sz / 2 - 6, sz, sz, MarketPortalScene.alpha(-1, Math.min(1, rise * 1.4)));
            double conta = PresentationMotion.ease((t - 0.9) / 0.7);
            double cap = t < 0.9 ? u.from() : u.from() + (u.to() - u.from()) * conta;
            double bw = 390, bx = cx - bw / 2, by = cy + 78, ba = Math.min(1, Math.max(0, (t - 0.8) / 0.2));
            ChampionsPortalStyle.plate(c, (int) bx - 9, (int) by - 9, (int) bw + 18, 39, 5, MarketPortalScene.alpha(-15786974, 0.95 * ba));
            GachaScene.rect(c, bx, by + 12, bw, 6, MarketPortalScene.alpha(-1073082088, ba));
            // Bar fractions are relative to the new capacity: from 200 to 300 with 150 used puts
            // the old-capacity mark at 2/3 of 390 = 260 px and the used bar at 195 px.
            double kk = Math.min(1, cap / u.to());
            double used = Math.min(1, bagPresentation(s).used() / (double) u.to());
            double old = u.from() / (double) u.to();
            GachaScene.rect(c, bx, by + 12, bw * kk, 6, MarketPortalScene.alpha(MINT, 0.9 * ba));
            GachaScene.rect(c, bx, by + 12, bw * used, 6, MarketPortalScene.alpha(MINT_HI, ba));
            GachaScene.rect(c, bx + bw * old, by + 7, 1.5, 15, MarketPortalScene.alpha(-1774093, 0.6 * ba));
            c.text(s.text("@bag_up_stored|" + MarketPortalScene.fmt(s, Long.toString(bagPresentation(s).used()))), bx, by - 5, 10, MarketPortalScene.alpha(-7561812, ba), false, 200);
            String capT = MarketPortalScene.fmt(s, Long.toString(Math.round(cap)));
            c.text(capT, bx + bw - c.textWidth(capT, 11), by - 6, 11, MarketPortalScene.alpha(MINT_HI, ba), false, 120);
            if (t >= 1.5) { double ta = Math.min(1, (t - 1.5) / 0.2);
                c.text(s.text("@bag_up_title"), cx, cy - 138, 22, MarketPortalScene.alpha(MINT_HI, ta), true, 480);
                c.text(s.text("@bag_up_sub|" + MarketPortalScene.fmt(s, Long.toString(u.to() - u.from())) + "|" + s.text(u.label())), cx, cy + 123, 11, MarketPortalScene.alpha(-1774093, ta), true, 480);
                c.text(MarketPortalScene.fmt(s, Long.toString(u.from())) + "  →  " + MarketPortalScene.fmt(s, Long.toString(u.to())), cx, cy + 141, 10, MarketPortalScene.alpha(-7561812, ta), true, 480); }
        } else {
            double p = PresentationMotion.ease((t - 2.3) / 0.3);
            // The target x, pillsX + envW + 20, is 14 px inside the capacity pill, matching the
            // ring drawn at the end.
            double px = cx + (pillsX(s) + envW(s) + 6 + 14 - cx) * p;
            double py = cy + (62 - cy) * p, sz = 36 * (1 - p) + 18;
            c.texture(CAPSULE, px - sz / 2, py - sz / 2, sz, sz, MarketPortalScene.alpha(-1, 1 - p));
            if (p > 0.7) ring(c, pillsX(s) + envW(s) + 20, 62, 15 + 15 * (p - 0.7) / 0.3, MINT, (1 - p) / 0.3);
        }
    }
    /**
     * Draws 16 thin wedges, each 0.14 rad wide, fading from the given alpha at the centre to
     * transparent at radius r and rotated by rot.
     */
    static void rays(GachaScene.Canvas c, double cx, double cy, double r, int col, double a, double rot) {
        if (a <= 0) return;
        int n = 16;
        for (int i = 0; i < n; i++) { double t = rot + i * Math.PI * 2 / n, h = 0.07;
            c.triangle(cx, cy, MarketPortalScene.alpha(col, a), cx + Math.cos(t - h) * r, cy + Math.sin(t - h) * r, col & 0x00FFFFFF, cx + Math.cos(t + h) * r, cy + Math.sin(t + h) * r, col & 0x00FFFFFF); }
    }
    /**
     * Only error messages are shown here, and only while no request is pending, for under FEEDBACK
     * seconds, and on the tab where the action started.
     */
    static boolean feedbackVisible(PortalState s) {
        return s.feedback != null && !s.feedback.isBlank() && !s.pending && s.feedbackError
                && s.marketFeedbackAge < FEEDBACK && tab(s) == bagState(s).actionTab;
    }
    static void feedback(GachaScene.Canvas c, PortalState s) {
        if (!feedbackVisible(s)) return;
        String text = s.text(s.feedback);
        // Messages about the bag having changed get a milder style and a check mark instead of the
        // error cross.
        boolean soft = s.feedback.contains("bag_changed");
        int w = (int) Math.min(620, c.textWidth(text, 11) + 44);
        int x = 480 - w / 2, y = 461;
        ChampionsPortalStyle.plate(c, x, y, w, 24, 4, soft ? -166715352 : -164096492);
        GachaScene.rect(c, x, y + 5, 1, 14, soft ? -7024670 : -2070694);
        if (soft) MarketPortalScene.check(c, x + 9, y + 8, -7024670);
        else MarketPortalScene.cross(c, x + 10, y + 8, -25972);
        c.text(text, x + 26, y + 7, 11, soft ? -3151118 : -25972, false, w - 34);
    }
    /**
     * Caret blink: on for the first half of each second and off for the second half.
     */
    static boolean blink(PortalState s) { return ((int) (s.time * 2)) % 2 == 0; }
    /**
     * Adds a focus outline only to slot hits; other hits are drawn elsewhere.
     */
    static void drawHit(GachaScene.Canvas c, PortalState s, PortalScene.Hit h, String hover, String focus) {
        if (h.key().equals(focus) && h.key().startsWith("bg-slot:"))
            outline(c, h.x(), h.y(), MINT_HI, 1);
    }
    /**
     * Plays each sound cue once. A cue id includes its animation's start time, so a restarted
     * animation gets new ids, and bag.cues remembers which ids have played. DUE_CUES collects the
     * ids due this frame and is cleared first.
     */
    static void cues(PortalState s, boolean muted) {
        if (muted) return;
        DUE_CUES.clear();
        BagState bag = bagState(s);
        double now = bag.time;
        cue(s, "open:" + bag.openStart, now >= bag.openStart + 0.05 && now < bag.openStart + 0.6, "pip_menu", 1.0f, 0.45f);
        int lands = 0;
        // With three or more flights, one converge sound replaces the per-flight lift sounds, and
        // only the first three landings play. Landing pitch rises 0.05 per tier up to tier 6, and
        // tier 4 or above uses a different sound.
        boolean bulk = bag.flights.size() >= 3;
        double first = Double.MAX_VALUE;
        for (BagState.Flight f : bag.flights) first = Math.min(first, f.start());
        if (bulk) cue(s, "bulk:" + first, now >= first, "champions_orbs_converge", 1.05f, 0.45f);
        for (BagState.Flight f : bag.flights) {
            if (!bulk) cue(s, "lift:" + f.start(), now >= f.start(), "pip_menu", 0.95f, 0.4f);
            boolean land = now >= f.start() + 0.22;
            if (lands < 3) cue(s, "land:" + f.start() + f.to(), land,
                    f.tier() >= 4 ? "tp_short" : bulk ? "missoes_tp_tique" : "confirm_menu", 1.0f + 0.05f * Math.min(6, f.tier()), 0.35f);
            lands++;
        }
        // Count-up ticks sound only when no flights are active, in the window 0.32–0.62 s after
        // each bump.
        if (bag.flights.isEmpty()) for (Map.Entry<String, Double> e : bag.bumps.entrySet())
            cue(s, "count:" + e.getValue() + e.getKey(), now >= e.getValue() + 0.32 && now < e.getValue() + 0.32 + 0.3, "missoes_tp_tique", 1.15f, 0.3f);
        if (!bag.glow.isEmpty()) for (Map.Entry<String, Double> e : bag.glow.entrySet())
            cue(s, "recv:" + e.getValue(), now >= e.getValue(), "pip_menu", 1.1f, 0.45f);
        BagPresentation.Result r = bagPresentation(s).result();
        // Result toasts sound on arrival, except "sent" and "changed", which have their own
        // sounds.
        if (r.present() && !r.kind().equals("sent") && !r.kind().equals("changed"))
            cue(s, "toast:" + r.id(), now >= bag.toastStart, "confirm_menu", 1.0f, 0.45f);
        if (now - bag.organizeStart < 1.0 && !bag.organizeQuiet) {
            cue(s, "org:" + bag.organizeStart, now >= bag.organizeStart, "ui_menu_switch", 1.0f, 0.45f);
            for (int i = 0; i < 4; i++) cue(s, "orgrow:" + bag.organizeStart + i, now >= bag.organizeStart + 0.2 + i * 0.05, "missoes_tp_tique", 1.0f + i * 0.05f, 0.28f);
        }
        // The upgrade cues follow the upgrade() timeline: converge at 0.15 s, pop at 0.6 s, three
        // ticks from 0.9 s, fanfare at 1.5 s and the final sound at 2.3 s.
        if (now - bag.upgradeStart < 3.0) {
            double t = now - bag.upgradeStart;
            String k = "up:" + bag.upgradeStart;
            cue(s, k + "a", t >= 0.15, "champions_orbs_converge", 1.0f, 0.5f);
            cue(s, k + "b", t >= 0.6, "champions_explosion_pop", 1.1f, 0.5f);
            for (int i = 0; i < 3; i++) cue(s, k + "c" + i, t >= 0.9 + i * 0.2, "missoes_tp_tique", 1.0f + i * 0.08f, 0.35f);
            cue(s, k + "d", t >= 1.5, "missoes_fanfarra_saga", 1.0f, 0.55f);
            cue(s, k + "e", t >= 2.3, "tp_short", 1.1f, 0.4f);
        }
        if (now - bag.sendStart < 1.5) {
            String k = "send:" + bag.sendStart;
            double t = now - bag.sendStart;
            cue(s, k + "a", t >= 0.0, "confirm_menu", 1.0f, 0.5f);
            cue(s, k + "b", t >= 0.45, "champions_fall_whoosh", 1.1f, 0.45f);
            cue(s, k + "c", t >= 0.85, "tp_short", 1.0f, 0.4f);
        }
        // Past 300 entries the played-id set keeps only ids still due this frame, bounding its
        // size without letting those cues sound again.
        if (bag.cues.size() > 300) bag.cues.retainAll(DUE_CUES);
    }
    /**
     * Static, so it is shared by every PortalState; it holds only the ids found due during the
     * current cues() call.
     */
    private static final Set<String> DUE_CUES = new HashSet<>();
    /**
     * Records a due id in DUE_CUES and plays the sound only when the id is newly added to the
     * bag's played set, so a cue that stays due across frames sounds once.
     */
    private static void cue(PortalState s, String id, boolean due, String sound, float pitch, float volume) {
        if (due) DUE_CUES.add(id);
        if (due && bagState(s).cues.add(id)) CoreSounds.ui(sound, pitch, volume);
    }
}
