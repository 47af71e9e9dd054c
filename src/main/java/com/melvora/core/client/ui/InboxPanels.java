/*
 * Draws the inbox screen's side panel and its full-width empty and history views, and registers
 * click regions that repeat the same geometry. The inspector method chooses a layout in a fixed
 * order: marked entries show the selection summary, no selected entry shows the dashboard, and
 * otherwise one item's details are shown. Item details use the sheet layout when there are
 * description lines and the plain layout when there are none, followed by quantity controls for
 * batches. Each hit builder (inspectorHits, selectionHits, dashboardHits) must keep its
 * rectangles, ids and enabled rules in step with its drawing method, or clicks will miss the drawn
 * buttons. All data is read from PortalState through InboxPortalScene.st and ip; the class holds
 * only constants.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.InboxPresentation;
import com.melvora.core.api.portal.InboxState;
import com.melvora.core.api.portal.ItemDetailLine;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

import java.util.List;
import java.util.Map;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
final class InboxPanels {
    private InboxPanels() {
    }
    /**
     * Colours are packed 32-bit ints with alpha in the top byte, which is why opaque values are
     * negative; the lore parser below builds colours the same way.
     */
    private static final int CYAN = -7024670, TEXT = -1774093, MUTED = -7561812,
            DIM = -10588548, GREEN = -7414900, SALMON = -1336451, LORE = -4602673,
            OFF = -9799548;

    /**
     * Builds the single-item view's click regions in the same panel frame (x 621, y 87, width 306)
     * that inspector draws. It is meant for the case where sel.entry returns an entry.
     */
    static void inspectorHits(PortalState state, List<PortalScene.Hit> hits) {
        InboxState sel = InboxPortalScene.st(state);
        PortalModel model = state.model();
        PortalModel.Entry row = sel.entry(model);
        InboxPresentation.Item item = InboxPortalScene.ip(state).item(row.id());
        int x = 621;
        int y = 87, w = 306;
        // The lock and take buttons are enabled only while InboxPortalScene.waiting is false.
        boolean full = !InboxPortalScene.waiting(state);
        // The quantity controls are enabled only when at least one unit fits, the same rule
        // quantity() uses when it draws them.
        boolean fits = item.fits(InboxPortalScene.ip(state).free()) > 0;

        // This is the same 24x22 rectangle at the top-right that inspector draws as the lock
        // button. The label key flips with the current lock state.
        hits.add(new PortalScene.Hit("ib-lock", item.locked() ? "@inbox_unlock" : "@inbox_lock",
                x + w - 39, y + 27, 24, 22, full));
        // The quantity row exists only for batches (amount > 1), matching the batch flag in
        // inspector.
        if (item.amount() > 1) {
            // This y + 238 offset must match qy in quantity() and the QTY constant.
            int qy = y + 238;
            hits.add(new PortalScene.Hit("ib-qty:-", "\u2212", x + 15, qy, 27, 24, fits));
            hits.add(new PortalScene.Hit("ib-qty:type", "@bag_qty", x + 46, qy, w - 92, 24, fits));
            hits.add(new PortalScene.Hit("ib-qty:+", "+", x + w - 42, qy, 27, 24, fits));
            // Preset ids take the form "ib-qty:" plus the preset name, placed 28 px below the
            // stepper row with 4 px gaps between cells.
            String[] presets = presets(item);
            int cell = presetW(presets.length);
            for (int i = 0; i < presets.length; i++) {
                hits.add(new PortalScene.Hit("ib-qty:" + presets[i], presetLabel(presets[i]),
                        x + 15 + i * (cell + 4), qy + 28, cell, 21, fits));
            }
        }
        // The take button sits 36 px above the bottom of the 372-tall panel. It also needs a
        // positive chosen quantity.
        hits.add(new PortalScene.Hit("ib-take", "@inbox_take", x + 15, y + 372 - 36, w - 30, 27,
                full && sel.quantity(model) > 0));
    }

    /**
     * "stack" is offered only for items whose stack size is above one, so there are either three
     * presets or four.
     */
    static String[] presets(InboxPresentation.Item item) {
        return item.stack() > 1 ? new String[]{"1", "stack", "half", "all"}
                : new String[]{"1", "half", "all"};
    }

    /**
     * 276 is the panel's inner width (306 minus 2x15 padding) once the 4 px gaps are removed. For
     * n = 4 this gives (276 - 12) / 4 = 66, and for n = 3 it gives 268 / 3 = 89, with the
     * remainder dropped by integer division.
     */
    static int presetW(int n) {
        return (276 - (n - 1) * 4) / n;
    }

    static String presetLabel(String preset) {
        return preset.equals("all") ? "@inbox_qty_fit" : "@bag_qty_" + preset;
    }
    /**
     * Click regions for the multi-selection summary. half = (306 - 34) / 2 = 136 equals bw in
     * selection().
     */
    static void selectionHits(PortalState state, List<PortalScene.Hit> hits) {
        int x = 621, y = 87, w = 306, pad = 15;
        int half = (w - 34) / 2;
        long take = 0;
        // Adds up every planned amount. A total of zero disables the take button.
        for (long v : InboxPortalScene.st(state).plan(state.model()).values()) take += v;
        hits.add(new PortalScene.Hit("ib-marks-go", "@inbox_take", x + pad, y + 372 - 74,
                w - 2 * pad, 27, !InboxPortalScene.waiting(state) && take > 0));
        // Mark-all and clear are always enabled, unlike the take button above.
        hits.add(new PortalScene.Hit("ib-marks-all", "@bag_sel_mark_all", x + pad, y + 372 - 39, half, 22, true));
        hits.add(new PortalScene.Hit("ib-marks-clear", "@bag_sel_clear",
                x + pad + half + 4, y + 372 - 39, half, 22, true));
    }

    /**
     * The rectangle (633, 277, 282, 42) is the last-take plate from dashboard: x + pad - 3, y +
     * 190, w - 2*pad + 6, height 42. It is registered only when there is history, just as the
     * plate is drawn only then.
     */
    static void dashboardHits(PortalState state, List<PortalScene.Hit> hits) {
        if (!InboxPortalScene.ip(state).history().isEmpty()) {
            hits.add(new PortalScene.Hit("ib-last", "@bag_nav_history",
                    633, 277, 282, 42, true));
        }
    }

    /**
     * Marked entries take precedence over a single selected entry, and a missing entry falls back
     * to the dashboard.
     */
    static void inspector(GachaScene.Canvas canvas, PortalState state) {
        InboxState sel = InboxPortalScene.st(state);
        PortalModel model = state.model();
        if (!sel.marked.isEmpty()) {
            selection(canvas, state);
            return;
        }
        PortalModel.Entry row = sel.entry(model);
        if (row == null) {
            dashboard(canvas, state);
            return;
        }
        InboxPresentation.Item item = InboxPortalScene.ip(state).item(row.id());
        int x = 621, y = 87, w = 306;
        int pad = 15, mx = x + w / 2;
        // The tier is clamped to 0..6 before it is used for the colour lookup and as the index
        // into the theme's tier list in rarity().
        int tier = Math.max(0, Math.min(6, row.tier()));
        int accent = MarketPortalScene.tierColor(state, tier);
        ChampionsPortalStyle.panel(canvas, x, y, w, 372, -15721689, -4807453);
        canvas.text(state.text("@inbox_in_box"), x + pad, y + 9, 10, -4807453, false, 150);

        // The group chip is right-aligned and sized to its text plus 14 px, with the text inset 7
        // px.
        String group = state.text("@bag_chip_" + item.group());
        double gw = canvas.textWidth(group, 10) + 14;
        ChampionsPortalStyle.plate(canvas, (int) (x + w - pad - gw), y + 6, (int) gw, 16, 3, -1073082088);
        canvas.text(group, x + w - pad - gw + 7, y + 9, 10, MUTED, false, (int) gw);

        // The button's active flag shows the locked state, and the button is disabled while a
        // request is waiting.
        ChampionsPortalStyle.button(canvas, x + w - 39, y + 27, 24, 22,
                state.highlight("ib-lock"), item.locked(), !InboxPortalScene.waiting(state), -1325720);
        BagPortalScene.lock(canvas, x + w - 30.5, y + 33.5, item.locked() ? -6234 : DIM);

        // Complete items resolve a detail item from the row's item string; others use that string
        // directly.
        String look = item.complete() ? item.detailItem(row.item()) : row.item();
        // A blank look skips canvas.itemDetails and yields an empty detail list.
        var detail = look.isBlank() ? List.<ItemDetailLine>of() : canvas.itemDetails(look, item.complete());
        boolean batch = item.amount() > 1;
        // Batches move the amount strip up from 190 to 140 to make room for the quantity block at
        // y + 238.
        int detailY = y + (batch ? 140 : 190);
        // With no detail lines the plain layout shows lore beside a larger image; otherwise the
        // sheet layout fills down to detailY with a description box.
        if (ItemDetailLine.blank(detail)) plain(canvas, state, row, item, look, tier, accent, x, y, w);
        else sheet(canvas, state, row, item, look, detail, tier, accent, x, y, w, detailY);

        long fits = item.fits(InboxPortalScene.ip(state).free());
        // Amount in the box and how much fits now.
        int stripY = detailY + 5;
        GachaScene.rect(canvas, x + pad, stripY, w - 2 * pad, 1, 810120839);
        canvas.text(state.text("@inbox_in_box"), x + pad, stripY + 6, 10, DIM, false, 140);
        canvas.text(InboxPortalScene.n(state, InboxPortalScene.shown(sel, row.id(), item.amount())),
                x + pad, stripY + 20, 11, -1449221, false, 140);
        canvas.text(state.text("@inbox_fits_now"), mx + 9, stripY + 6, 10, DIM, false, 140);
        canvas.text(InboxPortalScene.n(state, fits), mx + 9, stripY + 20, 11,
                InboxPortalScene.fitColor(fits, item.amount()), false, 140);

        int y0 = stripY + 37;
        canvas.text(state.text("@inbox_from"), x + pad, y0, 10, CYAN, false, w - 2 * pad);
        // A batch shows 2 origin rows instead of 3. hidden counts item.more() plus rows that did
        // not fit. For example, 5 origins, 2 rows and more() = 0 give "@inbox_from_more|3".
        int rows = batch ? 2 : 3;
        int hidden = item.more() + Math.max(0, item.from().size() - rows);
        if (hidden > 0) {
            String line = state.text(hidden == 1 ? "@inbox_from_one"
                    : "@inbox_from_more|" + hidden);
            canvas.text(line, x + w - pad - canvas.textWidth(line, 10), y0, 10, DIM, false, 150);
        }
        for (int i = 0; i < Math.min(rows, item.from().size()); i++) {
            InboxPresentation.From from = item.from().get(i);
            int ry = y0 + 13 + i * 13;
            String when = from.when().isEmpty() ? state.text("@inbox_no_date") : from.when();
            String count = InboxPortalScene.n(state, from.amount());
            double cw = canvas.textWidth(count, 10);
            canvas.text(InboxPortalScene.originName(state, from.code()), x + pad, ry, 10,
                    TEXT, false, 124);
            // The date column starts at x + 146 and is clipped so it stops short of the
            // right-aligned count.
            canvas.text(when, x + 146, ry, 10, MUTED, false, (int) (w - 168 - cw));
            canvas.text(count, x + w - pad - cw, ry, 10, MUTED, false, (int) cw + 2);
        }

        if (batch) quantity(canvas, state, item, fits, x, y, w, mx);
        // The hint row goes below the quantity block for batches (294) and a little higher
        // otherwise (278).
        int iy = y + (batch ? 294 : 278);
        InboxPortalScene.fitMark(canvas, fits, item.amount(), x + pad, iy);
        // Hint choice: everything fits, nothing fits, or the count left behind. For example,
        // amount 10 and fits 4 give "@inbox_hint_some|6".
        String hint = fits >= item.amount() ? state.text("@inbox_hint_all")
                : fits <= 0 ? state.text("@inbox_hint_none")
                : state.text("@inbox_hint_some|" + InboxPortalScene.n(state, item.amount() - fits));
        var lines = canvas.lines(hint, 10, w - 2 * pad - 16);
        // Hovering over the lock button more than halfway counts as showing its tip.
        boolean tip = state.highlight("ib-lock") > 0.5;
        // When the lock line is drawn at iy + 16, the hint is cut to one line so it does not
        // overlap the hint's second line at iy + 13.
        int hintLines = Math.min(!item.locked() && !tip ? 2 : 1, lines.size());
        for (int i = 0; i < hintLines; i++) canvas.text(lines.get(i), x + pad + 16, iy + i * 13, 10,
                InboxPortalScene.fitColor(fits, item.amount()), false, w - 2 * pad - 16);
        if (item.locked() || tip) {
            BagPortalScene.lock(canvas, x + pad, iy + 15, -6234);
            // Unlocked and hovered shows the lock action, locked and hovered shows unlock, and
            // locked without hover shows the locked hint.
            String warning = !item.locked() ? "@inbox_lock"
                    : tip ? "@inbox_unlock" : "@inbox_locked_hint";
            canvas.text(state.text(warning), x + pad + 16, iy + 16, 10, -1325720, false, w - 2 * pad - 16);
        }

        // With nothing chosen, the button shows the full-inventory label and is disabled.
        long pick = sel.quantity(model);
        boolean enabled = pick > 0 && !InboxPortalScene.waiting(state);
        int by = y + 372 - 36;
        ChampionsPortalStyle.button(canvas, x + pad, by, w - 2 * pad, 27, state.highlight("ib-take"),
                enabled, enabled, -4807453);
        canvas.text(pick > 0 ? state.text("@inbox_take|" + InboxPortalScene.n(state, pick))
                        : state.text("@bag_inv_full_button"),
                mx, by + 8, 11, enabled ? -1449221 : OFF, true, w - 40);
    }

    /**
     * Draws the stepper, amount field and preset row whose click regions inspectorHits registers.
     * Everything is disabled when nothing fits.
     */
    private static void quantity(GachaScene.Canvas canvas, PortalState state, InboxPresentation.Item item,
                                 long fits, int x, int y, int w, int mx) {
        InboxState sel = InboxPortalScene.st(state);
        PortalModel model = state.model();
        int qy = y + 238, pad = 15;
        boolean enabled = fits > 0;
        canvas.text(state.text("@bag_qty"), x + pad, qy - 14, 10, CYAN, false, 200);
        ChampionsPortalStyle.button(canvas, x + pad, qy, 27, 24, state.highlight("ib-qty:-"), false, enabled, -4807453);
        // The minus sign is a 9x2 bar. The plus further down adds a vertical 2x9 bar across the
        // same spot.
        GachaScene.rect(canvas, x + 24, qy + 11, 9, 2, enabled ? TEXT : DIM);

        // While the amount field has input focus, it shows sel.wanted as a raw number with a
        // blinking caret; otherwise it shows the formatted quantity label.
        boolean typing = state.input.equals("inbox:amount");
        double hot = state.highlight("ib-qty:type");
        ChampionsPortalStyle.plate(canvas, x + 46, qy, w - 92, 24, 4, -536211176);
        // The underline is full accent while typing, fades in with hover strength, and otherwise
        // uses a dim colour.
        GachaScene.rect(canvas, x + 49, qy + 23, w - 98, 1,
                typing ? -4807453 : hot > 0.01 ? MarketPortalScene.alpha(-4807453, hot) : 1078618233);
        String qty = typing ? InboxPortalScene.n(state, sel.wanted(model))
                : InboxPortalScene.itemsLabel(state, sel.quantity(model));
        canvas.text(qty, mx, qy + 6, 11, enabled ? TEXT : DIM, true, w - 100);
        if (typing && MarketPortalScene.blink(state))
            GachaScene.rect(canvas, mx + canvas.textWidth(qty, 11) / 2 + 2, qy + 6, 1, 12, -4807453);

        ChampionsPortalStyle.button(canvas, x + w - 42, qy, 27, 24, state.highlight("ib-qty:+"), false, enabled, -4807453);
        GachaScene.rect(canvas, x + w - 33, qy + 11, 9, 2, enabled ? TEXT : DIM);
        GachaScene.rect(canvas, x + w - 29.5, qy + 7.5, 2, 9, enabled ? TEXT : DIM);

        String[] presets = presets(item);
        int cell = presetW(presets.length);
        for (int i = 0; i < presets.length; i++) {
            int px = x + pad + i * (cell + 4);
            // A preset is drawn active when it equals the selection's current mode.
            boolean on = sel.mode.equals(presets[i]);
            ChampionsPortalStyle.button(canvas, px, qy + 28, cell, 21, state.highlight("ib-qty:" + presets[i]),
                    on, enabled, -4807453);
            canvas.text(state.text(presetLabel(presets[i])), px + cell / 2.0, qy + 33, 10,
                    on ? TEXT : MUTED, true, cell - 4);
        }
    }

    /**
     * Reduced mode keeps the yaw at 32. Otherwise % binds with the product, so the yaw is 32 +
     * (time*24 mod 360), which ranges from 32 to 392. For example, time 2 gives 80 and time 15
     * gives 32.
     */
    private static double lookYaw(PortalState state) {
        return InboxPortalScene.reduced(state) ? 32.0
                : 32.0 + InboxPortalScene.st(state).time * 24.0 % 360.0;
    }
    /**
     * Compact header with a 46 px icon, the name, a rarity plate and an optional skin chip, with
     * the description box filling the space down to detailY.
     */
    private static void sheet(GachaScene.Canvas canvas, PortalState state, PortalModel.Entry row,
                              InboxPresentation.Item item, String look, List<ItemDetailLine> detail,
                              int tier, int accent, int x, int y, int w, int detailY) {
        int pad = 15, icon = 46;
        int ix = x + pad, iy = y + 27;
        ClanRankArt.glow(canvas, ix + icon / 2.0, iy + icon / 2.0, 40, accent, 0.20);
        ChampionsPortalStyle.plate(canvas, ix, iy, icon, icon, 5, -804908772);
        GachaScene.rect(canvas, ix + 4, iy, 15, 1, MarketPortalScene.alpha(accent, 0.95));
        GachaScene.rect(canvas, ix, iy + 4, 1, 13, MarketPortalScene.alpha(accent, 0.65));
        // itemLook: 0 draws nothing, 1 replaces the item sprite
        int pose = InboxPortalScene.st(state).momentOpen()
                ? 0
                : canvas.itemLook(look, ix + 2, iy + 2, icon - 4, icon - 4, lookYaw(state));
        // The plain sprite is drawn unless the look already replaced it (pose 1).
        if (!row.item().isEmpty() && pose != 1)
            canvas.itemWithOpacity(row.item(), ix + (icon - 36) / 2.0, iy + (icon - 36) / 2.0, 36, 1.0);

        int tx = ix + icon + 9, ty = iy + 1;
        // The title width leaves 45 px at the right for the lock button.
        int tw = x + w - 45 - tx;
        for (String line : MarketPortalScene.twoLines(canvas, InboxPortalScene.st(state).name(row), 12, tw)) {
            canvas.text(line, tx, ty, 12, MarketPortalScene.tierText(tier), false, tw);
            ty += 15;
        }
        int cy = rarity(canvas, state, item, tier, accent, tx, ty + 1, tw, x + w - pad) + 4;
        // Any non-zero pose adds the skin chip on its own 17 px row; pose 2 is passed as the
        // chip's flag.
        if (pose != 0) {
            MarketPortalScene.skinChip(canvas, state, tx, cy, pose == 2, x + w - pad - tx);
            cy += 17;
        }
        // The body starts 5 px below whichever is lower, the icon or the text column, and its
        // height is whatever remains above detailY.
        int bodyY = Math.max(iy + icon, cy) + 5;
        MarketPortalScene.descriptionBox(canvas, state, row.id(), detail, x + pad, bodyY,
                w - 2 * pad, detailY - bodyY);
    }

    /**
     * Draws a tier plate sized to its label (capped at maxW) and the stack text beside it, but
     * only if the stack text ends before limit. Returns the plate's bottom, y + 16.
     */
    private static int rarity(GachaScene.Canvas canvas, PortalState state, InboxPresentation.Item item,
                              int tier, int accent, int x, int y, int maxW, int limit) {
        String label = state.text(state.model().theme().tiers().get(tier).label());
        String stack = item.stack() > 1 ? state.text("@bag_stack|" + item.stack()) : state.text("@bag_single");
        double tw = Math.min(maxW, canvas.textWidth(label, 10) + 14), sw = canvas.textWidth(stack, 10);
        ChampionsPortalStyle.plate(canvas, x, y, (int) tw, 16, 3,
                MarketPortalScene.alpha(UiTheme.mix(-16117476, accent, 0.18f), 0.95));
        canvas.text(label, x + 7, y + 3, 10, UiTheme.mix(accent, -1, 0.25f), false, (int) tw - 8);
        if (x + tw + 8 + sw <= limit) canvas.text(stack, x + tw + 8, y + 3, 10, DIM, false, (int) sw + 4);
        return y + 16;
    }
    /**
     * Layout for items without description lines: an 84 px image, the name, rarity and up to three
     * lore lines beside it.
     */
    private static void plain(GachaScene.Canvas canvas, PortalState state, PortalModel.Entry row,
                              InboxPresentation.Item item, String look, int tier, int accent, int x, int y, int w) {
        int pad = 15, media = 84, left = x + pad, top = y + 32;
        ClanRankArt.glow(canvas, left + media / 2.0, top + media / 2.0, 66, accent, 0.22);
        ChampionsPortalStyle.plate(canvas, left, top, media, media, 6, -804908772);
        GachaScene.rect(canvas, left + 5, top, 26, 1, MarketPortalScene.alpha(accent, 0.95));
        GachaScene.rect(canvas, left, top + 5, 1, 24, MarketPortalScene.alpha(accent, 0.65));
        // Pose is 0 when there is no look or when the moment is open, so the plain sprite or icon
        // is drawn.
        int pose = look.isBlank() || InboxPortalScene.st(state).momentOpen()
                ? 0
                : canvas.itemLook(look, left + 4, top + 4, media - 8, media - 8, lookYaw(state));
        // Rows with no item string show their icon, or the default gift texture when the icon is
        // empty.
        if (row.item().isEmpty())
            canvas.icon(row.icon().isEmpty() ? "dragonminez:textures/item/champions/gift01.png" : row.icon(),
                    left + 12, top + 12, 60);
        else if (pose != 1) canvas.itemWithOpacity(row.item(), left + 12, top + 12, 60, 1.0);
        int tx = left + media + 12;
        int tw = x + w - pad - 30 - tx;
        int ty = top + 3;
        for (String line : MarketPortalScene.twoLines(canvas, InboxPortalScene.st(state).name(row), 12, tw)) {
            canvas.text(line, tx, ty, 12, MarketPortalScene.tierText(tier), false, tw);
            ty += 15;
        }
        int cy = rarity(canvas, state, item, tier, accent, tx, ty + 2, x + w - pad - tx, x + w - pad) + 6;
        int drawn = 0;
        for (String raw : item.lore()) {
            int ink = LORE;
            String read = raw;
            // "#rrggbb|text" lines carry their own colour
            if (raw.length() > 8 && raw.charAt(0) == '#' && raw.charAt(7) == '|') {
                try {
                    // Six hex digits are ORed with an opaque alpha, so "#ff8800|Hot" gives ink
                    // 0xffff8800 and the text "Hot". Bad hex keeps the LORE colour, but the prefix
                    // is still stripped.
                    ink = 0xff000000 | Integer.parseInt(raw.substring(1, 7), 16);
                } catch (NumberFormatException ignored) {
                }
                read = raw.substring(8);
            }
            for (String line : canvas.lines(read, 10, x + w - pad - tx)) {
                // Drawing stops below the image bottom minus 8 or after 3 lines. The break only
                // leaves the inner loop, so later lore entries are wrapped but draw nothing.
                if (cy > top + media - 8 || drawn >= 3) break;
                canvas.text(line, tx, cy, 10, ink, false, x + w - pad - tx);
                cy += 13;
                drawn++;
            }
        }
    }

    /**
     * Summary shown when nothing is selected: type count, group bar and legend, slot grid,
     * take-all hint, last take and shortcuts.
     */
    static void dashboard(GachaScene.Canvas canvas, PortalState state) {
        InboxPresentation data = InboxPortalScene.ip(state);
        int x = 621, y = 87,
                w = 306, pad = 15, right = x + w - pad;
        ChampionsPortalStyle.panel(canvas, x, y, w, 372, -15721689, -4807453);
        canvas.text(state.text("@inbox_dash"), x + pad, y + 10, 10, -4807453, false, w - 120);
        String cad = InboxPortalScene.typesLabel(state, data.types());
        canvas.text(cad, right - canvas.textWidth(cad, 10), y + 10, 10, MUTED, false, 100);

        // Four buckets, with "s" and "o" merged into the last. Their order lines up with
        // BagPanels.GROUP_COLORS and GROUP_KEYS.
        int[] groups = {data.group("c"), data.group("e"), data.group("m"), data.group("s") + data.group("o")};
        int total = 0;
        for (int one : groups) total += one;
        double sx = x + pad, secW = right - x - pad;
        // A zero total draws one empty bar and avoids dividing by zero.
        if (total == 0) GachaScene.rect(canvas, sx, y + 28, secW, 9, 1611865898);
        else for (int i = 0; i < 4; i++) {
            // Each segment gets a share of 276 px. Groups {3, 1, 0, 0} give 207 and 69. Segments
            // under 1 px are skipped but still advance sx, and each drawn one is 1 px shorter to
            // leave a gap.
            double sw = secW * groups[i] / total;
            if (sw >= 1) GachaScene.rect(canvas, sx, y + 28, Math.max(1, sw - 1), 9, MarketPortalScene.alpha(BagPanels.GROUP_COLORS[i], 0.85));
            sx += sw;
        }
        int half = (w - 2 * pad) / 2;
        for (int i = 0; i < 4; i++) {
            // The legend is a 2x2 grid: i / 2 picks the row 16 px apart, and i % 2 picks the
            // column, offset by half + 6.
            int ly = y + 44 + (i / 2) * 16, lx = x + pad + (i % 2) * (half + 6);
            ChampionsPortalStyle.plate(canvas, lx, ly + 1, 8, 8, 1, BagPanels.GROUP_COLORS[i]);
            canvas.text(state.text("@bag_group_" + BagPanels.GROUP_KEYS[i]), lx + 14, ly, 10, TEXT, false, half - 34);
            String count = Integer.toString(groups[i]);
            canvas.text(count, lx + half - 6 - canvas.textWidth(count, 10), ly, 10, MUTED, false, 40);
        }

        GachaScene.rect(canvas, x + pad, y + 80, w - 2 * pad, 1, 810120839);
        // The free-space colour tints the empty slots in the grid below.
        int free = InboxPortalScene.spaceColor(data.free());
        canvas.text(state.text("@bag_sel_space_inv"), x + pad, y + 87, 10, -4807453, false, w - 110);
        String space = state.text("@inbox_space_n|" + data.free() + "|" + data.slots());
        canvas.text(space, right - canvas.textWidth(space, 10), y + 87, 10,
                InboxPortalScene.spaceHi(data.free()), false, 140);
        double gx = x + pad;
        // slotW = (276 + 3) / 18 = 15.5, so 18 slots per row fill the width exactly once each 3 px
        // gap is taken off; each plate is 12 px wide. At most 36 slots are drawn in two rows 13 px
        // apart, and the first used() slots are filled dark.
        double slotW = (w - 2 * pad + 3) / 18.0;
        for (int i = 0; i < Math.min(36, data.slots()); i++) {
            ChampionsPortalStyle.plate(canvas, (int) Math.round(gx + (i % 18) * slotW), y + 103 + (i / 18) * 13,
                    (int) (slotW - 3), 10, 2,
                    i < data.used() ? -14536643
                            : MarketPortalScene.alpha(UiTheme.mix(-16117480, free, 0.55f), 0.95));
        }

        // The checks run in order: empty inbox, nothing fits, everything fits, then partial.
        // fitMark gets zeros for an empty inbox.
        boolean everything = data.all() >= data.units();
        String hint = data.empty() ? state.text("@inbox_empty")
                : data.all() <= 0 ? state.text("@inbox_hint_none") : everything ? state.text("@inbox_hint_all")
                : state.text("@inbox_all_some|" + InboxPortalScene.n(state, data.all()) + "|" + InboxPortalScene.n(state, data.units()));
        InboxPortalScene.fitMark(canvas, data.empty() ? 0 : data.all(), data.empty() ? 0 : data.units(), x + pad, y + 134);
        var lines = canvas.lines(hint, 10, w - 2 * pad - 16);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            canvas.text(lines.get(i), x + pad + 16, y + 135 + i * 13, 10,
                    data.empty() ? MUTED : InboxPortalScene.fitColor(data.all(), data.units()), false, w - 2 * pad - 16);
        }

        GachaScene.rect(canvas, x + pad, y + 167, w - 2 * pad, 1, 810120839);
        canvas.text(state.text("@inbox_last"), x + pad, y + 174, 10, -4807453, false, w - 2 * pad);
        if (data.history().isEmpty()) {
            canvas.text(state.text("@inbox_hist_empty"), x + pad, y + 200, 10, DIM, false, w - 2 * pad);
        } else {
            InboxPresentation.Past last = data.history().get(0);
            double hot = state.highlight("ib-last");
            // Up to three 33 px icons. The text column starts after them, at 636 + 10 + 99 = 745
            // with three icons.
            int icons = Math.min(3, last.items().size()), quantity = x + pad + 10 + icons * 33;
            // Hover blends the plate toward its highlight colour, with the factor clamped to 1.
            ChampionsPortalStyle.plate(canvas, x + pad - 3, y + 190, w - 2 * pad + 6, 42, 3,
                    UiTheme.mix(-1609953000, -535156682, (float) Math.min(1, hot)));
            for (int i = 0; i < icons; i++)
                pastIcon(canvas, state, last.items().get(i), x + pad + 3 + i * 33, y + 196);
            canvas.text("+" + InboxPortalScene.itemsLabel(state, last.amount()), quantity, y + 198,
                    11, -2886175, false, x + w - pad - 3 - quantity);
            canvas.text(last.when(), quantity, y + 214, 10, DIM, false, x + w - pad - 3 - quantity);
        }

        GachaScene.rect(canvas, x + pad, y + 241, w - 2 * pad, 1, 810120839);
        canvas.text(state.text("@bag_shortcuts"), x + pad, y + 248, 10, -4807453, false, w - 2 * pad);
        for (int i = 0; i < SHORTCUTS.length; i++) {
            String keys = state.text(SHORTCUTS[i][0]);
            String act = state.text(SHORTCUTS[i][1]);
            int sy = y + 264 + i * 16;
            canvas.text(keys, x + pad, sy, 10, TEXT, false, w - 2 * pad);
            double aw = w - 2 * pad - 6 - canvas.textWidth(keys, 10); // width left for the action
            // The action is right-aligned, and when wider than aw it starts at right - aw and is
            // clipped to that width.
            canvas.text(act, right - Math.min(canvas.textWidth(act, 10), aw), sy, 10, DIM, false, (int) aw + 1);
        }
    }

    /**
     * Each pair is a key label and its action label, drawn 16 px apart from y + 264.
     */
    private static final String[][] SHORTCUTS = {
            {"@inbox_sc_shift", "@inbox_sc_shift_do"},
            {"@bag_sc_ctrl", "@bag_sc_ctrl_do"},
            {"@bag_sc_range", "@bag_sc_range_do"},
            {"@inbox_sc_alt", "@inbox_sc_alt_do"},
            {"@inbox_sc_enter", "@inbox_sc_enter_do"},
            {"@inbox_sc_all", "@inbox_sc_all_do"}
    };
    /**
     * Equals the y + 238 offset that inspectorHits and quantity write out literally.
     */
    static final int QTY = 238;

    /**
     * Lists the marked entries in model order, up to seven rows, and totals their full amounts
     * against the planned take.
     */
    static void selection(GachaScene.Canvas canvas, PortalState state) {
        PortalModel model = state.model();
        InboxState sel = InboxPortalScene.st(state);
        Map<String, Long> plan = sel.plan(model);
        int x = 621, y = 87,
                w = 306, pad = 15, mx = x + w / 2;
        int n = sel.marked.size();
        ChampionsPortalStyle.panel(canvas, x, y, w, 372, -15721689, -4807453);
        canvas.text(state.text("@bag_selection"), x + pad, y + 10, 10, -4807453, false, 120);
        String count = InboxPortalScene.typesLabel(state, n);
        double cw = canvas.textWidth(count, 10) + 14;
        ChampionsPortalStyle.plate(canvas, (int) (x + w - pad - cw), y + 7, (int) cw, 16, 3,
                MarketPortalScene.alpha(UiTheme.mix(-16117476, -4807453, 0.3f), 0.97));
        canvas.text(count, x + w - pad - cw + 7, y + 10, 10, -1449221, false, (int) cw);

        int ry = y + 30;
        long items = 0, fit = 0;
        int shown = 0;
        // Walking model.entries rather than the marked set keeps rows in model order. Totals
        // include every marked entry, not only the seven drawn.
        for (PortalModel.Entry row : model.entries()) {
            if (!sel.marked.contains(row.id())) continue;
            long a = InboxPortalScene.ip(state).item(row.id()).amount();
            // Entries without a plan entry count as 0 to take.
            long wanted = plan.getOrDefault(row.id(), 0L);
            items += a;
            fit += wanted;
            if (shown < 7) {
                ChampionsPortalStyle.plate(canvas, x + 12, ry, w - 24, 24, 3, -1878388456);
                if (!row.item().isEmpty()) canvas.item(row.item(), x + 16, ry + 3, 18);
                else
                    canvas.icon(row.icon().isEmpty() ? "dragonminez:textures/item/champions/gift01.png" : row.icon(),
                            x + 16, ry + 3, 18);
                // A fully covered entry shows its amount; otherwise the text is "wanted / amount",
                // coloured differently for a partial take and for nothing.
                String quantity = wanted >= a ? InboxPortalScene.n(state, a)
                        : InboxPortalScene.n(state, wanted) + " / " + InboxPortalScene.n(state, a);
                double qw = canvas.textWidth(quantity, 10);
                canvas.text(sel.name(row), x + 39, ry + 7, 10,
                        MarketPortalScene.tierText(Math.max(0, Math.min(6, row.tier()))), false, (int) (w - 62 - qw));
                canvas.text(quantity, x + w - pad - 3 - qw, ry + 7, 10,
                        wanted >= a ? TEXT : wanted > 0 ? -6234 : SALMON, false, (int) qw + 2);
                ry += 25;
                shown++;
            }
        }
        // For example, 10 marked ids give "@bag_sel_more|3".
        if (n > 7)
            canvas.text(state.text("@bag_sel_more|" + (n - 7)), mx, ry + 2, 10, DIM, true, w - 30);

        int ty = y + 228;
        GachaScene.rect(canvas, x + pad, ty, w - 2 * pad, 1, 810120839);
        canvas.text(state.text("@bag_sel_total"), x + pad, ty + 8, 10, DIM, false, 110);
        String total = InboxPortalScene.itemsLabel(state, items);
        double tw = canvas.textWidth(total, 10);
        canvas.text(total, x + w - pad - tw, ty + 8, 10, -1449221, false, (int) tw + 2);
        canvas.text(state.text("@bag_sel_space_inv"), x + pad, ty + 25, 10, DIM, false, w - 2 * pad);
        InboxPortalScene.fitMark(canvas, fit, items, x + pad, ty + 41);
        canvas.text(state.text(fit >= items ? "@bag_sel_fit_all" : fit <= 0 ? "@inbox_hint_none"
                        : "@inbox_all_some|" + InboxPortalScene.n(state, fit) + "|" + InboxPortalScene.n(state, items)),
                x + pad + 16, ty + 41, 10, InboxPortalScene.fitColor(fit, items), false, w - 2 * pad - 16);

        // bw = 136 matches half in selectionHits, so both buttons line up with their click
        // regions.
        int by = y + 372 - 74, bw = (w - 34) / 2;
        boolean enabled = fit > 0 && !InboxPortalScene.waiting(state);
        ChampionsPortalStyle.button(canvas, x + pad, by, w - 2 * pad, 27, state.highlight("ib-marks-go"),
                enabled, enabled, -4807453);
        canvas.text(fit > 0 ? state.text("@inbox_take|" + InboxPortalScene.n(state, fit))
                        : state.text("@bag_inv_full_button"),
                mx, by + 8, 11, enabled ? -1449221 : OFF, true, w - 40);
        ChampionsPortalStyle.button(canvas, x + pad, y + 372 - 39, bw, 22, state.highlight("ib-marks-all"),
                false, true, CYAN);
        canvas.text(state.text("@bag_sel_mark_all"), x + pad + bw / 2.0, y + 372 - 33, 10, MUTED, true, bw - 6);
        ChampionsPortalStyle.button(canvas, x + pad + bw + 4, y + 372 - 39, bw, 22,
                state.highlight("ib-marks-clear"), false, true, CYAN);
        canvas.text(state.text("@bag_sel_clear"), x + pad + bw + 4 + bw / 2.0, y + 372 - 33,
                10, MUTED, true, bw - 6);
    }

    /**
     * Empty-inbox view on the left panel (x 33, width 579). pulse swings between 0 and 1 via
     * sin(time * 1.6) and stays at 0.5 in reduced mode.
     */
    static void empty(GachaScene.Canvas canvas, PortalState state) {
        int x = 33, y = 87, w = 579, mx = x + w / 2;
        double pulse = InboxPortalScene.reduced(state)
                ? 0.5 : 0.5 + 0.5 * Math.sin(InboxPortalScene.st(state).time * 1.6);
        ChampionsPortalStyle.panel(canvas, x, y, w, 372, -15721689, -4807453);
        ClanRankArt.glow(canvas, mx, y + 92, 96, -4807453, 0.14 + 0.06 * pulse);
        ClanRankArt.ring(canvas, mx, y + 92, 52 + 3 * pulse, 1.0, MarketPortalScene.alpha(-4807453, 0.35));
        canvas.icon("dragonminez:textures/item/champions/gift01.png", mx - 32, y + 60 - 2 * pulse, 64);
        canvas.text(state.text("@inbox_empty"), mx, y + 158, 14, TEXT, true, w - 60);
        var lines = canvas.lines(state.text("@inbox_empty_hint"), 10, w - 120);
        for (int i = 0; i < Math.min(2, lines.size()); i++)
            canvas.text(lines.get(i), mx, y + 182 + i * 14, 10, MUTED, true, w - 100);
        canvas.text(state.text("@inbox_empty_where"), mx, y + 228, 10, -4807453, true, w - 60);
        // For each GO row, column 0 is the hit id suffix, column 1 the label key suffix and column
        // 2 the icon path. emptyGo(i) supplies the box as x, y, width, height.
        for (int i = 0; i < InboxPortalScene.GO.length; i++) {
            int[] box = InboxPortalScene.emptyGo(i);
            double hot = state.highlight("ib-where:" + InboxPortalScene.GO[i][0]);
            ChampionsPortalStyle.button(canvas, box[0], box[1], box[2], box[3], hot, false,
                    !InboxPortalScene.waiting(state), -4807453);
            BagPortalScene.soft(canvas, box[0] + box[2] / 2.0, box[1] + 24, 24, -4807453, 0.10 + 0.16 * hot);
            // The icon rises by up to 1 px as hover strength grows.
            canvas.icon(InboxPortalScene.GO[i][2], box[0] + box[2] / 2.0 - 13, box[1] + 10 - hot, 26);
            canvas.text(state.text("@inbox_go_" + InboxPortalScene.GO[i][1]), box[0] + box[2] / 2.0, box[1] + 42, 11,
                    UiTheme.mix(MUTED, TEXT, (float) Math.min(1, 0.5 + hot)), true, box[2] - 6);
            var how = canvas.lines(state.text("@inbox_go_" + InboxPortalScene.GO[i][1] + "_do"), 10, box[2] - 10);
            for (int j = 0; j < Math.min(2, how.size()); j++)
                canvas.text(how.get(j), box[0] + box[2] / 2.0, box[1] + 57 + j * 12, 10, DIM, true, box[2] - 6);
        }
        canvas.text(state.text("@inbox_empty_coleta"), mx, y + 372 - 24, 10, DIM, true, w - 40);
    }

    /**
     * 30 px tile. Tier 1 and above tint the base toward the tier colour by 0.10 + 0.03*tier (0.28
     * at tier 6), using that colour's RGB under a fixed alpha, since & binds before |.
     */
    static void pastIcon(GachaScene.Canvas canvas, PortalState state, InboxPresentation.PastItem item,
                         double px, double py) {
        int tier = Math.max(0, Math.min(6, item.tier()));
        int ink = MarketPortalScene.tierColor(state, tier);
        int s = 30;
        ChampionsPortalStyle.plate(canvas, (int) px, (int) py, s, s, 3,
                tier >= 1 ? UiTheme.mix(-938864360, 0xc8000000 | ink & 0xffffff,
                        0.10f + 0.03f * tier) : -938864360);
        if (tier >= 1) {
            GachaScene.rect(canvas, px + 3, py, s - 6, 1, MarketPortalScene.alpha(ink, 0.6));
            GachaScene.rect(canvas, px + 3, py, 12, 1, ink);
            GachaScene.rect(canvas, px, py + 3, 1, s - 22, MarketPortalScene.alpha(ink, 0.65));
        }
        if (!item.item().isEmpty()) canvas.item(item.item(), px + 3, py + 3, 24);
        else canvas.icon("dragonminez:textures/item/champions/gift01.png", px + 4, py + 4, 22);
        // The amount badge appears only above one, at the bottom-right in shadowed text.
        if (item.amount() > 1) {
            String amount = BagPortalScene.shortAmount(state, item.amount());
            canvas.shadowText(amount, px + s - canvas.textWidth(amount, 10) - 1, py + s - 12,
                    10, TEXT, -16117996, 40);
        }
    }

    /**
     * Named entries and entries without an item always use the translated title. Otherwise the
     * item's own name is used, falling back to the title when it is null or blank.
     */
    static String pastName(GachaScene.Canvas canvas, PortalState state, InboxPresentation.PastItem item) {
        String name = item.named() || item.item().isEmpty() ? "" : canvas.itemName(item.item());
        if (name == null || name.isBlank()) name = state.text(item.title());
        return name;
    }

    /**
     * Full-width history list showing eight rows at a time from a scroll offset, with a scrollbar
     * when there are more.
     */
    static void history(GachaScene.Canvas canvas, PortalState state) {
        var all = InboxPortalScene.ip(state).history();
        int x = 33, y = 87, w = 894;
        ChampionsPortalStyle.panel(canvas, x, y, w, 372, -15721689, CYAN);
        canvas.text(state.text("@inbox_hist_title"), x + 12, y + 9, 10, CYAN, false, w - 30);
        if (all.isEmpty()) {
            ClanRankArt.glow(canvas, x + w / 2.0, y + 140, 70, -4807453, 0.14);
            canvas.icon("dragonminez:textures/item/champions/gift01.png", x + w / 2.0 - 20, y + 120, 40);
            canvas.text(state.text("@inbox_hist_empty"), x + w / 2.0, y + 172, 11, TEXT, true, w - 60);
            canvas.text(state.text("@inbox_hist_empty_hint"), x + w / 2.0, y + 190, 10, DIM, true, w - 60);
            return;
        }
        int rows = 8;
        // The stored offset is clamped to 0..size-8. For example, 20 entries with offset 15 start
        // at 12 and show rows 12-19, while 5 entries start at 0.
        int start = Math.max(0, Math.min(Math.max(0, all.size() - rows), InboxPortalScene.st(state).history));
        for (int i = 0; i < Math.min(rows, all.size() - start); i++) {
            InboxPresentation.Past one = all.get(start + i);
            // 115 is the panel top (87) plus 28.
            int ry = 115 + i * 37, right = x + w - 21;
            ChampionsPortalStyle.plate(canvas, x + 12, ry, w - 24, 33, 3, i % 2 == 0 ? -1341121753 : -1877992665);
            canvas.text(one.when(), x + 21, ry + 11, 10, DIM, false, 104);
            for (int j = 0; j < Math.min(5, one.items().size()); j++)
                pastIcon(canvas, state, one.items().get(j), x + 127 + j * 33, ry + 2);
            // One type in one item reads "amount x name"; anything else uses the many-items key
            // with the amount and type count.
            String label = one.types() == 1 && one.items().size() == 1
                    ? InboxPortalScene.n(state, one.amount()) + " x " + pastName(canvas, state, one.items().get(0))
                    : state.text("@inbox_hist_many|" + InboxPortalScene.n(state, one.amount()) + "|" + one.types());
            canvas.text(label, x + 304, ry + 11, 10, TEXT, false, 300);
            // The mode plate uses an accent for "all", CYAN for "sel" and a default for any other
            // mode.
            int accent = switch (one.mode()) {
                case "all" -> -4807453;
                case "sel" -> CYAN;
                default -> -7156824;
            };
            String mode = state.text("@inbox_hist_" + one.mode());
            double mw = canvas.textWidth(mode, 10) + 16;
            ChampionsPortalStyle.plate(canvas, (int) (right - mw), ry + 8, (int) mw, 16, 3,
                    MarketPortalScene.alpha(UiTheme.mix(-16117476, accent, 0.20f), 0.95));
            canvas.text(mode, right - mw + 8, ry + 11, 10, UiTheme.mix(accent, -1, 0.3f), false, (int) mw);
            // A positive left count shows what stayed in the box; zero or less shows done in
            // green.
            String left = one.left() > 0 ? state.text("@inbox_hist_left|" + InboxPortalScene.n(state, one.left()))
                    : state.text("@inbox_hist_done");
            canvas.text(left, x + w - 130 - canvas.textWidth(left, 10), ry + 11, 10,
                    one.left() > 0 ? -1325720 : MarketPortalScene.alpha(GREEN, 0.8), false, 190);
        }
        if (all.size() > rows) {
            double th = 292;
            GachaScene.rect(canvas, x + w - 7, 115.0, 1, th, 1078552695);
            // Thumb position and size are proportional. With 20 entries and start 12, the top is
            // 115 + 175.2 and the height is 292*8/20 = 116.8.
            GachaScene.rect(canvas, x + w - 7, 115.0 + th * start / all.size(), 1, th * rows / all.size(), CYAN);
        }
        canvas.text(state.text("@inbox_hist_note"), x + 21, y + 372 - 33, 10, DIM, false, w - 42);
    }

}
