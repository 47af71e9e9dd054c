/*
 * Lays out and paints the portal's market screen in three modes: browsing listings with an
 * inspector, selling from an inventory grid with an inline sell form, and managing the player's
 * own listings. Management mode wins over inventory mode, and browsing is the fallback. controls()
 * returns clickable Hit rectangles, with the purchase moment, then the confirmation modal,
 * replacing the base hits. draw() paints the panels and then repaints the same base hits through
 * paint(), and overlay() adds the modal, the moment or the feedback toast. Per-player state lives
 * in PortalState; this class keeps only static caches for parsed lore and description layout.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.ItemDetailLine;
import com.melvora.core.api.portal.MarketPresentation;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Mercado do Portal: busca, venda, anuncios proprios e momento de compra.
 */
final class MarketPortalScene {
    /**
     * Colours are ARGB packed into signed ints. alpha() multiplies their top byte, so a constant's
     * own alpha is the ceiling for any faded use of it.
     */
    static final int GOLD = -1325720;
    static final int GOLD_HI = -6234;
    static final int CYAN = -7024670;
    static final int TEXT = -1774093;
    static final int MUTED = -7561812;
    static final int DIM = -10588548;
    static final int GREEN = -7414900;
    static final int SALMON = -1336451;
    static final int SALMON_HI = -671314;
    static final int RED = -2070694;
    static final int RED_HI = -25972;
    static final int VIOLET = -4807453;
    static final int LORE = -4602673;
    /**
     * Currency icon resource drawn beside every price, balance and sale amount on this screen.
     */
    static final String ZENI = "championscore:textures/legacy/necrotempus/textures/iconzeni.png";
    /**
     * Panel geometry in canvas pixels. Most panel calls pass 87 and 372 directly, so changing TOP
     * or H alone does not move those panels.
     */
    static final int TOP = 87;
    static final int H = 372;
    static final int RAIL_X = 33;
    static final int RAIL_W = 150;
    static final int LIST_X = 192;
    static final int LIST_W = 420;
    static final int INS_X = 621;
    static final int INS_W = 306;
    static final int NAV_Y = 486;
    static final int NAV_H = 30;
    static final int HINT_Y = 467;
    /**
     * The browse row pitch is ROW_H + ROW_GAP = 48, the same 48 used literally when drawing rows.
     * For example, row 2 starts at y 143 + 96 = 239.
     */
    static final int ROW_H = 44;
    static final int ROW_GAP = 4;
    static final int ROWS_Y = 143;
    static final int GROUPS_Y = 113;
    /**
     * Left-rail rows for the rarity label, tier buttons, rarity caption, seal toggles and price
     * filter, shared by browseHits and drawBrowse so the hits line up with the painted labels.
     */
    static final int RAR_LABEL = 289;
    static final int TIER_Y = 303;
    static final int RAR_CAPTION = 328;
    static final int SEAL_LABEL = 347;
    static final int SEAL_Y = 361;
    static final int PRICE_LABEL = 412;
    static final int PRICE_Y = 426;
    /**
     * Seconds. At MOMENT_END, moment() stops reporting the animation and cues() drops
     * marketMoment. HOLD_SECONDS is how long the confirm button must be held for large buys.
     * FEEDBACK_SECONDS is how long a success toast stays visible; error toasts ignore it.
     */
    static final double MOMENT_END = 3.0;
    static final double HOLD_SECONDS = 0.4;
    static final double FEEDBACK_SECONDS = 4.0;

    /**
     * Only static members; the class is never instantiated.
     */
    private MarketPortalScene() {
    }

    /**
     * A buy costing at least this much needs a press-and-hold before it confirms, and in cues() it
     * also triggers the fanfare. For example, 999,999 needs no hold and 1,000,000 does.
     */
    static final BigDecimal HOLD_FROM = new BigDecimal(1000000);
    /**
     * Inventory grid of six columns with an 84 px pitch (SLOT + SLOT_GAP). Index 7 lands in column
     * 1, row 1, at x 45 + 84 = 129 and y 117 + 84 = 201.
     */
    static final int INV_X = 45;
    static final int INV_Y = 117;
    static final int SLOT = 74;
    static final int SLOT_GAP = 10;
    static final int INV_COLS = 6;
    /**
     * Size of the item-look box in the inspector; the text column starts LOOK + LOOK_GAP to its
     * right.
     */
    static final int LOOK = 84;
    static final int LOOK_GAP = 10;
    /**
     * Y of the seller row in the item sheet; it also bounds the description box when no seal note
     * is shown.
     */
    static final int FOOT_Y = 361;
    static final int DESC_HEAD = 19;
    static final int DESC_PAD = 8;
    /**
     * Spin settings for the 3D item look. Under reduced motion the yaw stays at LOOK_REST.
     */
    static final double LOOK_SPEED = 24.0;
    static final double LOOK_REST = 32.0;
    /**
     * Pixels of scroll target per unit of wheel delta.
     */
    static final double WHEEL = 26.0;

    /**
     * Every call reads s.model() again, so callers always see the model currently held by the
     * state.
     */
    static MarketPresentation mp(PortalState s) {
        return s.model().market();
    }

    /**
     * Browsing is the mode left when neither the inventory flag nor the management flag is set;
     * draw() and base() test management first and inventory second.
     */
    static boolean browse(PortalState s) {
        return !s.marketInventory() && !s.marketManagement();
    }

    /**
     * The animation ends either when cues() nulls marketMoment or when its age reaches MOMENT_END,
     * whichever comes first.
     */
    static boolean moment(PortalState s) {
        return s.marketMoment != null && s.marketMomentAge < MOMENT_END;
    }

    /**
     * This confirmation is drawn inline in the right panel rather than as a modal. It needs
     * inventory mode, the "sell_inventory" confirmation and a selected entry; if any of these is
     * missing, modal() takes over.
     */
    static boolean sellForm(PortalState s) {
        return s.marketInventory() && s.confirmation.equals("sell_inventory") && s.entry() != null;
    }

    /**
     * Any non-empty confirmation opens the modal unless it is the inline sell form. That covers
     * "buy" while browsing, and also "sell_inventory" when no entry is selected.
     */
    static boolean modal(PortalState s) {
        return !s.confirmation.isEmpty() && !sellForm(s);
    }

    /**
     * An explicit selection wins; otherwise the first row of the current page is inspected. The
     * result is null only when nothing is selected and the page is empty.
     */
    static PortalModel.Entry inspected(PortalState s) {
        PortalModel.Entry entry = s.entry();
        if (entry != null) {
            return entry;
        }
        List<PortalModel.Entry> rows = page(s);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The start is clamped to the list size, so a page past the end yields an empty list instead
     * of an exception. With 23 rows, size 10 and page 2 the slice is 20 to 23 (three rows); page 5
     * gives 23 to 23 (empty).
     */
    static List<PortalModel.Entry> page(PortalState s) {
        int size = s.model().pageSize();
        List<PortalModel.Entry> rows = s.filtered();
        int from = Math.min(rows.size(), s.page * size);
        int to = Math.min(rows.size(), from + size);
        return rows.subList(from, to);
    }

    /**
     * The price paid is the entry's sort value; a null entry costs zero, so the hold and balance
     * checks treat a missing entry as free.
     */
    static BigDecimal pay(PortalState s, PortalModel.Entry entry) {
        return entry == null ? BigDecimal.ZERO : entry.sortValue();
    }

    /**
     * Only a "buy" confirmation on a selected entry whose price reaches HOLD_FROM asks for a hold.
     */
    static boolean holdRequired(PortalState s) {
        return s.confirmation.equals("buy")
                && s.entry() != null
                && pay(s, s.entry()).compareTo(HOLD_FROM) >= 0;
    }

    /**
     * marketHoldStart of 0 means the button is not being held. Otherwise the elapsed
     * System.nanoTime span is converted to seconds.
     */
    static double held(PortalState s) {
        return s.marketHoldStart == 0L ? 0.0
                : (System.nanoTime() - s.marketHoldStart) / 1_000_000_000.0;
    }

    /**
     * True when no hold is needed or the press has lasted at least HOLD_SECONDS (0.4 s).
     */
    static boolean holdSatisfied(PortalState s) {
        return !holdRequired(s) || held(s) >= HOLD_SECONDS;
    }

    /**
     * Every key except "close" and "nav-back" is treated as belonging to the market; the state
     * argument is not consulted.
     */
    static boolean ownsHit(PortalState s, PortalScene.Hit hit) {
        return !hit.key().equals("close") && !hit.key().equals("nav-back");
    }

    /**
     * Precedence is moment, then modal, then base hits. While the moment or the modal is up, the
     * background controls are left out of the list entirely.
     */
    static List<PortalScene.Hit> controls(PortalState s) {
        var hits = new ArrayList<PortalScene.Hit>();
        if (moment(s)) {
            // The two buttons sit either side of x 480 with 6 px gaps, at 306–474 and 486–654.
            // Rewards is enabled only if the model offers an "inbox" action.
            int w = 168;
            int x = 480;
            int y = 356;
            hits.add(new PortalScene.Hit("mkt-moment:close", "@mkt_continue", x - w - 6, y, w, 30, true));
            hits.add(new PortalScene.Hit("root-action:inbox", "@mkt_see_rewards", x + 6, y, w,
                    30, hasAction(s, "inbox")));
            return hits;
        }
        if (modal(s)) {
            int w = 510;
            int h = 321;
            int x = 225;
            int y = 111;
            // Two equal buttons fill the modal: bw = (510 - 30) / 2 = 240 and yb = 111 + 321 - 42
            // = 390. Cancel starts at x 235 and confirm at 485. Cancel is locked while a request
            // is pending, and confirm is locked when the balance is insufficient.
            int bw = (w - 30) / 2;
            int yb = y + h - 42;
            hits.add(new PortalScene.Hit("back", "@mkt_cancel", x + 10, yb, bw, 30, !s.pending));
            hits.add(new PortalScene.Hit("confirm", confirmLabel(s), x + 20 + bw, yb, bw, 30,
                    s.canConfirm() && !insufficient(s, s.entry())));
            return hits;
        }
        base(s, hits);
        return hits;
    }

    static String confirmLabel(PortalState s) {
        return s.pending ? "@commerce_pending" : "@mkt_confirm";
    }

    /**
     * Builds the mode-specific hits and then the bottom navigation bar. In the sell form, sellHits
     * runs first and inventoryHits still follows, since sellForm implies inventory mode, so the
     * grid stays clickable next to the form.
     */
    static void base(PortalState s, List<PortalScene.Hit> hits) {
        boolean pending = s.pending;
        s.model();
        if (sellForm(s)) {
            sellHits(s, hits);
        }
        if (s.marketManagement()) {
            manageHits(s, hits);
        } else if (s.marketInventory()) {
            inventoryHits(s, hits);
        } else {
            browseHits(s, hits);
        }
        // Fixed order of the navigation buttons. Each is shown only if the model offers an action
        // whose id is the key without the "root-action:" prefix.
        String[][] nav = {{"root-action:browse_market", "@mkt_nav_buy"},
                {"root-action:browse_inventory", "@mkt_nav_sell"},
                {"root-action:browse_manage", "@mkt_nav_mine"},
                {"root-action:inbox", "@mkt_nav_rewards"},
                {"root-action:send_items", "@mkt_send_items"}};
        int visible = 0;
        for (String[] root : nav) {
            if (hasAction(s, root[0].substring("root-action:".length()))) {
                visible++;
            }
        }
        int navGap = 6;
        // The 894 px bar is split among the visible buttons. Five give (894 - 24) / 5 = 174 each,
        // and three give (894 - 12) / 3 = 294. With none visible the width is 0 and the division
        // is never reached.
        int cell = visible == 0 ? 0 : (894 - (visible - 1) * navGap) / visible;
        int navX = 33;
        for (String[] root : nav) {
            if (hasAction(s, root[0].substring("root-action:".length()))) {
                hits.add(new PortalScene.Hit(root[0], root[1], navX, NAV_Y, cell, NAV_H, !pending));
                navX += cell + navGap;
            }
        }
    }

    /**
     * Linear scan of the model's actions by id; it is repeated for every lookup.
     */
    static boolean hasAction(PortalState s, String id) {
        return s.model().actions().stream().anyMatch(action -> action.id().equals(id));
    }

    /**
     * Left rail (groups, tiers, seals, price range), search and order at the top, one hit per row,
     * paging, and then the inspector tabs and the buy or withdraw button for the inspected entry.
     */
    private static void browseHits(PortalState s, List<PortalScene.Hit> hits) {
        var mp = mp(s);
        boolean pending = s.pending;
        int y = GROUPS_Y;
        hits.add(new PortalScene.Hit("mkt-group:all", "@mkt_all", 40, y, 136, 21, !pending));
        y += 24;
        // "All" sits at y 113, and at most six groups follow at a 24 px step, ending at y 257 so
        // they stay above the rarity label.
        for (var group : mp.groups().subList(0, Math.min(6, mp.groups().size()))) {
            hits.add(new PortalScene.Hit("mkt-group:" + group.id(), group.title(), 40, y, 136, 21, !pending));
            y += 24;
        }
        // Tier buttons carry ids 1 to 5 and take their labels from theme tiers 1 to 5, so tiers 0
        // and 6 have no filter button. Buttons are 27 px apart starting at x 40.
        for (int tier = 0; tier < 5; tier++) {
            hits.add(new PortalScene.Hit("mkt-tier:" + (tier + 1),
                    s.model().theme().tiers().get(tier + 1).label(),
                    40 + tier * 27, TIER_Y, 24, 22, !pending));
        }
        hits.add(new PortalScene.Hit("mkt-seal:official", "@mkt_only_official", 40, SEAL_Y, 136, 21, !pending));
        hits.add(new PortalScene.Hit("mkt-seal:renamed", "@mkt_hide_renamed", 40, SEAL_Y + 24, 136, 21, !pending));
        hits.add(new PortalScene.Hit("mkt-price:min", "@mkt_min", 40, PRICE_Y, 66, 20, !pending));
        hits.add(new PortalScene.Hit("mkt-price:max", "@mkt_max", 110, PRICE_Y, 66, 20, !pending));
        // The order button widens with the label key's length at 6.2 px per character, with a
        // minimum of 108. A 20-character key gives 46 + 124 = 170. Search gets the rest of the 402
        // px strip minus a 6 px gap.
        int orderWidth = (int) Math.max(108.0, 46.0 + orderLabel(s).length() * 6.2);
        hits.add(new PortalScene.Hit("search", s.query.isEmpty() ? "@mkt_search_hint" : s.query,
                201, 96, 402 - orderWidth - 6, 22, !pending));
        hits.add(new PortalScene.Hit("mkt-order", orderLabel(s),
                603 - orderWidth, 96, orderWidth, 22, !pending));
        var rows = page(s);
        for (int i = 0; i < rows.size(); i++) {
            hits.add(new PortalScene.Hit("entry:" + rows.get(i).id(), rows.get(i).title(),
                    LIST_X + 9, ROWS_Y + i * (ROW_H + ROW_GAP), LIST_W - 18, ROW_H, !pending));
        }
        paging(s, hits, 503, 429);
        var inspect = inspected(s);
        if (inspect != null) {
            // Item and character tabs exist only for previewable listings; the yaw arrows appear
            // only on the character tab (marketTab 1).
            var l = mp.listing(inspect.id());
            if (l.previewable()) {
                int half = 141;
                hits.add(new PortalScene.Hit("mkt-tab:item", "@mkt_tab_item", 630, 95, half, 20, true));
                hits.add(new PortalScene.Hit("mkt-tab:char", "@mkt_tab_char", 636 + half, 95, half, 20, true));
                if (s.marketTab == 1) {
                    hits.add(new PortalScene.Hit("mkt-yaw:-", "◀", 635, 167, 22, 26, true));
                    hits.add(new PortalScene.Hit("mkt-yaw:+", "▶", 891, 167, 22, 26, true));
                }
            }
            // The first "buy" or "remove" action found decides the button. Its key encodes both
            // entry id and action id as "act:<id>|<action>", and it is enabled only if the model
            // permits that action on the entry.
            var buy = inspect.actions().stream()
                    .filter(action -> action.id().equals("buy") || action.id().equals("remove"))
                    .findFirst().orElse(null);
            if (buy != null) {
                hits.add(new PortalScene.Hit("act:" + inspect.id() + "|" + buy.id(),
                        buy.id().equals("buy") ? "@mkt_buy" : "@mkt_withdraw",
                        633, 423, 282, 27, !pending && s.model().permitted(inspect, buy)));
            }
        }
    }

    /**
     * Prev is enabled on any page after the first or when a server-side search has a previous
     * cursor. Next is enabled while local rows remain past this page or a next cursor exists. With
     * size 10 and 25 rows, page 1 enables next (20 < 25) and page 2 does not (30 < 25 is false).
     */
    private static void paging(PortalState s, List<PortalScene.Hit> hits, int x, int y) {
        var model = s.model();
        int size = model.pageSize();
        var all = s.filtered();
        hits.add(new PortalScene.Hit("prev", "◀", x, y, 24, 21,
                !s.pending && (s.page > 0 || model.serverSearch() && !model.previousCursor().isEmpty())));
        hits.add(new PortalScene.Hit("next", "▶", x + 76, y, 24, 21,
                !s.pending && ((s.page + 1) * size < all.size()
                        || model.serverSearch() && !model.nextCursor().isEmpty())));
    }

    /**
     * A selected entry outside the sell form shows the forgery or blocked panel, whose only
     * control is this cancel button. Grid slots then use the same column and row arithmetic as
     * drawSell.
     */
    private static void inventoryHits(PortalState s, List<PortalScene.Hit> hits) {
        if (s.entry() != null && !sellForm(s)) {
            hits.add(new PortalScene.Hit("back", "@mkt_cancel", 621, 423, 294, 27, !s.pending));
        }
        var rows = page(s);
        for (int i = 0; i < rows.size(); i++) {
            int col = i % INV_COLS;
            int row = i / INV_COLS;
            hits.add(new PortalScene.Hit("entry:" + rows.get(i).id(), rows.get(i).title(),
                    INV_X + col * (SLOT + SLOT_GAP), INV_Y + row * (SLOT + SLOT_GAP),
                    SLOT, SLOT, !s.pending));
        }
        paging(s, hits, 491, 429);
    }

    /**
     * No action means no form controls. A forgery gets only cancel. Otherwise the quantity row
     * appears only if the action declares an "amount" field, followed by the price field, an
     * optional use-price button, and cancel and confirm.
     */
    private static void sellHits(PortalState s, List<PortalScene.Hit> hits) {
        var action = s.action();
        if (action == null) {
            return;
        }
        var l = mp(s).listing(s.entry().id());
        boolean pending = s.pending;
        if (l.forgery()) {
            hits.add(new PortalScene.Hit("back", "@mkt_cancel", 633, 423, 282, 27, !pending));
            return;
        }
        int x = 633;
        int w = 282;
        int y = 187;
        if (action.fields().stream().anyMatch(field -> field.id().equals("amount"))) {
            // The field is 186 px wide, followed by three 28 px buttons at offsets -92, -60 and
            // -28 with 4 px between them.
            hits.add(new PortalScene.Hit("field:amount", "@mkt_quantity", x, y, w - 96, 22, !pending));
            hits.add(new PortalScene.Hit("mkt-qty:-", "−", x + w - 92, y, 28, 22, !pending));
            hits.add(new PortalScene.Hit("mkt-qty:+", "+", x + w - 60, y, 28, 22, !pending));
            hits.add(new PortalScene.Hit("mkt-qty:max", "@mkt_max", x + w - 28, y, 28, 22, !pending));
        }
        hits.add(new PortalScene.Hit("field:price", "@mkt_price_field", x, y + 27, w, 22, !pending));
        if (!l.serie().isEmpty()) {
            int by = 335;
            hits.add(new PortalScene.Hit("mkt-price:use", "@mkt_use", x + w - 52, by + 2, 46, 18, !pending));
            // Seven disabled, unlabelled columns split the chart area, and paint() skips them.
            // With w 282, column 1 starts at 633 + 40 = 673, is 40 wide, and is 335 - 257 - 12 =
            // 66 tall.
            for (int i = 0; i < 7; i++) {
                hits.add(new PortalScene.Hit("mkt-chart:" + i, "", x + w * i / 7, 257,
                        w / 7, by - 257 - 12, false));
            }
        } else if (l.hasHistory()) {
            hits.add(new PortalScene.Hit("mkt-price:use", "@mkt_use", x + w - 52, y + 57, 46, 18, !pending));
        }
        hits.add(new PortalScene.Hit("back", "@mkt_cancel", x, 423, 86, 27, !pending));
        hits.add(new PortalScene.Hit("confirm",
                s.pending ? "@commerce_pending" : "@mkt_list_action", x + 92, 423, w - 92, 27, s.canConfirm()));
    }

    /**
     * Tabs are added only for categories the model lists, and they pack left at a 126 px step.
     * Rows use a 48 px pitch like the browser.
     */
    private static void manageHits(PortalState s, List<PortalScene.Hit> hits) {
        boolean pending = s.pending;
        String[] tabs = {"mine", "expired", "sold"};
        int tx = 42;
        for (String tab : tabs) {
            if (s.model().categories().stream().noneMatch(category -> category.id().equals(tab))) {
                continue;
            }
            hits.add(new PortalScene.Hit("market-tab:" + tab, "@auction_tab_" + tab, tx, 95, 120, 22, !pending));
            tx += 126;
        }
        var rows = page(s);
        int w = 556;
        for (int i = 0; i < rows.size(); i++) {
            var row = rows.get(i);
            int y = ROWS_Y + i * 48;
            var action = row.actions().stream()
                    .filter(a -> a.id().equals("remove") || a.id().equals("inbox"))
                    .findFirst().orElse(null);
            // A "remove" or "inbox" action gets a 100 px button at the row's right edge, and the
            // row hit narrows by 110 so the two never overlap. With w 556, the button starts at
            // 492 and the row ends at 488.
            if (action != null) {
                hits.add(new PortalScene.Hit("act:" + row.id() + "|" + action.id(),
                        action.id().equals("remove") ? "@mkt_withdraw" : "@mkt_rewards_btn",
                        42 + w - 106, y + 22, 100, 18, !pending && s.model().permitted(row, action)));
            }
            hits.add(new PortalScene.Hit("entry:" + row.id(), row.title(), 42, y,
                    action == null ? w : w - 110, ROW_H, !pending));
        }
        paging(s, hits, 42 + w - 100, 429);
    }

    /**
     * The name resolved by the canvas wins; a blank result falls back to the listing's base name.
     * This is distinct from the hit-building base(s, hits).
     */
    static String base(GachaScene.Canvas c, PortalModel.Entry entry,
            MarketPresentation.Listing l) {
        String resolved = c.itemName(entry.item());
        return resolved.isBlank() ? l.base() : resolved;
    }

    static String orderLabel(PortalState s) {
        return "@mkt_order_" + s.marketOrder;
    }

    /**
     * Zeroing the scroll box width each frame makes scrolled() ignore the wheel unless
     * descriptionBox records a box again in this frame. The base hits are rebuilt and painted with
     * no hover and no focus.
     */
    static void draw(GachaScene.Canvas c, PortalState s) {
        s.detailScrollBox[2] = 0.0;
        header(c, s);
        if (s.marketManagement()) {
            drawManage(c, s);
        } else if (s.marketInventory()) {
            drawSell(c, s);
        } else {
            drawBrowse(c, s);
        }
        var base = new ArrayList<PortalScene.Hit>();
        base(s, base);
        for (var hit : base) {
            paint(c, s, hit, 0.0, false);
        }
    }

    /**
     * The modal is painted first. The purchase moment then takes the place of the feedback toast,
     * so no toast shows during the animation.
     */
    static void overlay(GachaScene.Canvas c, PortalState s, boolean reduced) {
        if (modal(s)) {
            confirmModal(c, s);
        }
        if (moment(s)) {
            moment(c, s, reduced);
        } else {
            feedback(c, s);
        }
    }

    /**
     * Hover strength comes from the state's highlight for this key, and focus is a plain key
     * comparison.
     */
    static void drawHit(GachaScene.Canvas c, PortalState s, PortalScene.Hit hit, String hover, String focus) {
        paint(c, s, hit, s.highlight(hit.key()), hit.key().equals(focus));
    }

    /**
     * Chips are laid out right to left from x 900: the balance chip (text width + 34), a 6 px gap,
     * then the slot counter. Nothing is drawn when the presentation is absent.
     */
    private static void header(GachaScene.Canvas c, PortalState s) {
        var mp = mp(s);
        if (!mp.present()) {
            return;
        }
        int right = 900;
        int y = 50;
        if (!mp.balance().isEmpty()) {
            String value = fmt(s, mp.balance());
            int w = (int) c.textWidth(value, 11.0) + 34;
            right -= w;
            ChampionsPortalStyle.button(c, right, y, w, 24, 0.0, false, true, GOLD);
            c.icon(ZENI, right + 8, y + 5, 14.0);
            c.text(value, right + 26, y + 7, 11.0, GOLD_HI, false, w - 28);
            right -= 6;
        }
        if (mp.slotsMax() > 0) {
            String label = s.text("@mkt_slots");
            String value = mp.slotsUsed() + "/" + mp.slotsMax();
            int w = (int) (c.textWidth(label, 10.0) + c.textWidth(value, 11.0)) + 24;
            right -= w;
            ChampionsPortalStyle.button(c, right, y, w, 24, 0.0, false, true, CYAN);
            c.text(label, right + 9, y + 8, 10.0, MUTED, false, w);
            c.text(value, right + 15 + (int) c.textWidth(label, 10.0), y + 7, 11.0, TEXT, false, w);
        }
    }

    private static void hint(GachaScene.Canvas c, PortalState s) {
        String key = s.marketManagement() ? "@mkt_hint_mine"
                : s.marketInventory() ? "@mkt_hint_sell" : "@mkt_hint_buy";
        c.text(key, 33.0, HINT_Y, 10.0, DIM, false, 894);
    }

    private static void drawBrowse(GachaScene.Canvas c, PortalState s) {
        var mp = mp(s);
        // Rail, list and inspector panels side by side. A negative marketMinTier means no rarity
        // filter, so the caption shows "all rarities" in the dim colour.
        PortalScene.panel(c, RAIL_X, 87, RAIL_W, 372, -15721689, CYAN);
        c.text("@mkt_category", RAIL_X + 12, 96, 10.0, CYAN, false, RAIL_W - 20);
        c.text("@mkt_rarity", RAIL_X + 12, RAR_LABEL, 10.0, CYAN, false, RAIL_W - 20);
        c.text(s.marketMinTier < 0 ? s.text("@mkt_all_rarities")
                        : s.text(s.model().theme().tiers().get(s.marketMinTier).label()) + " +",
                RAIL_X + 12, RAR_CAPTION, 10.0, s.marketMinTier < 0 ? DIM : tierColor(s, s.marketMinTier),
                false, RAIL_W - 20);
        c.text("@mkt_seal", RAIL_X + 12, SEAL_LABEL, 10.0, CYAN, false, RAIL_W - 20);
        c.text("@mkt_price", RAIL_X + 12, PRICE_LABEL, 10.0, CYAN, false, RAIL_W - 20);
        PortalScene.panel(c, LIST_X, 87, LIST_W, 372, -15721689, CYAN);
        var rows = page(s);
        // A negative count for the current group hides the listing count label.
        String listings = mp.count(s.marketGroup) >= 0
                ? s.text("@mkt_listings|" + mp.count(s.marketGroup)) : "";
        c.text(listings, LIST_X + 12, 124, 10.0, MUTED, false, 180);
        if (rows.isEmpty()) {
            empty(c, s, LIST_X, ROWS_Y, LIST_W, 282);
        }
        var inspected = inspected(s);
        for (int i = 0; i < rows.size(); i++) {
            row(c, s, rows.get(i), 201, 143 + i * 48, 402,
                    inspected != null && rows.get(i).id().equals(inspected.id()));
        }
        if (!rows.isEmpty()) {
            int size = s.model().pageSize();
            // 1-based range of the visible rows. Page 2 of size 10 with 4 rows shows 21 to 24.
            c.text(s.text("@mkt_range|" + (s.page * size + 1)
                            + "|" + (s.page * size + rows.size())),
                    LIST_X + 12, 429 + 5, 10.0, DIM, false, 200);
        }
        inspector(c, s, inspected(s));
    }

    /**
     * The tier is clamped to 0–6 to index the theme tiers. A selected row gets a cyan underline
     * and left bar instead of the tier-coloured rail, and tiers 4 and up add a glow behind the
     * icon.
     */
    static void row(GachaScene.Canvas c, PortalState s, PortalModel.Entry entry,
            int x, int y, int w, boolean selected) {
        var l = mp(s).listing(entry.id());
        int tier = Math.max(0, Math.min(6, entry.tier()));
        int tc = tierColor(s, tier);
        ChampionsPortalStyle.plate(c, x, y, w, ROW_H, 5,
                selected ? -316327351 : -938073296);
        if (selected) {
            GachaScene.rect(c, x + 4, y + ROW_H - 2, w - 8, 1.0, CYAN);
            GachaScene.rect(c, x + 2, y + 5, 1.0, 34.0, CYAN);
        } else {
            GachaScene.rect(c, x, y + 6, 1.0, 32.0, alpha(tc, 0.85));
        }
        if (tier >= 4) {
            ClanRankArt.glow(c, x + 24, y + 22.0, 22.0, tc, 0.12);
        }
        itemBox(c, s, entry, x + 6, y + 5, 34, 26, tc);
        qty(c, entry, x + 40, y + ROW_H - 4);

        // The name column is w - 48 - 128 - 6 wide (220 for w 402). The right column stacks price,
        // trend and clock at y + 5, + 19 and + 33, all right-aligned at x + w - 8.
        int nx = x + 48;
        int rightW = 128;
        int nameW = w - 48 - rightW - 6;
        c.text(entry.title(), nx, y + 4, 11.0, tierText(tier), false, nameW);
        int cw = seal(c, s, l, nx, y + 17, true);
        String base = l.renamed()
                ? s.text("@mkt_base|" + base(c, entry, l))
                : base(c, entry, l);
        c.text(base, nx + cw + 6, y + 19, 10.0,
                l.renamed() ? SALMON_HI : MUTED, false, Math.max(10, nameW - cw - 6));
        person(c, nx, y + 34, DIM);
        c.text(entry.seller(), nx + 12, y + 33, 10.0, DIM, false, nameW - 12);

        price(c, s, entry.sortValue(), x + w - 8, y + 5, selected ? GOLD_HI : TEXT);
        trend(c, s, l, entry.sortValue(), x + w - 8, y + 19);
        clock(c, s, l, x + w - 8, y + 33);
    }

    /**
     * Without an entry only a placeholder is shown. The character view needs a previewable listing
     * and tab 1; otherwise the item sheet is drawn. The price block at the bottom is drawn in both
     * views.
     */
    static void inspector(GachaScene.Canvas c, PortalState s, PortalModel.Entry entry) {
        PortalScene.panel(c, INS_X, 87, INS_W, 372, -15721689, CYAN);
        if (entry == null) {
            c.text("@mkt_inspector_empty", INS_X + INS_W / 2.0, 265, 11.0, DIM, true, 282);
            return;
        }
        var l = mp(s).listing(entry.id());
        int tier = Math.max(0, Math.min(6, entry.tier()));
        int tc = tierColor(s, tier);
        int cx = INS_X + INS_W / 2;
        if (!l.previewable()) {
            c.text("@mkt_details", INS_X + 12, 98, 10.0, CYAN, false, INS_W - 24);
        }
        boolean character = l.previewable() && s.marketTab == 1;
        int y = 119;
        if (!character) {
            itemSheet(c, s, entry, l, tier, tc, y);
        } else {
            ChampionsPortalStyle.plate(c, INS_X + 12, y, INS_W - 24, 146, 4, -1878718194);
            ClanRankArt.glow(c, cx, y + 70, 80.0, tc, 0.14);
            c.playerPreview(entry.item(), l.preview(), INS_X + 40, y + 4,
                    INS_W - 80, 136, s.marketYaw);
            c.text("@mkt_drag", INS_X + 18, y + 5, 10.0, DIM, false, INS_W - 36);
            c.text("@mkt_sim", cx, y + 132, 9.0, DIM, true, INS_W - 30);
            y += 152;
            c.text(entry.title(), cx, y, 12.0, tierText(tier), true, INS_W - 24);
            c.text(s.text(s.model().theme().tiers().get(tier).label()) + "  -  " + base(c, entry, l),
                    cx, y + 16, 10.0, alpha(tc, 0.9), true, INS_W - 24);
            String verify = verify(l);
            int sw = sealWidth(c, s, l, false);
            int vw = (int) c.textWidth(s.text(verify), 10.0) + (l.official() ? 14 : 0);
            // The seal, optional check mark and verify text are centred as one group: sx = cx -
            // (seal + 8 + text) / 2.
            int sx = cx - (sw + 8 + vw) / 2;
            seal(c, s, l, sx, y + 30, false);
            if (l.official()) {
                check(c, sx + sw + 8, y + 33, GOLD);
            }
            c.text(verify, sx + sw + 8 + (l.official() ? 14 : 0), y + 33, 10.0,
                    l.official() ? GOLD : l.renamed() ? SALMON_HI : MUTED,
                    false, vw + 4);
            y += 48;
            antiScam(c, s, entry, l, y);
            sellerRow(c, s, entry, l, y + 16);
        }
        priceBlock(c, s, entry, l);
    }

    /**
     * Same precedence as the seal colours: official, then renamed, then standard.
     */
    static String verify(MarketPresentation.Listing l) {
        return l.official() ? "@mkt_verified" : l.renamed() ? "@mkt_renamed_hint" : "@mkt_standard_hint";
    }

    /**
     * Official listings get the server-seal note and renamed ones get the real item's name;
     * standard listings draw nothing.
     */
    private static void antiScam(GachaScene.Canvas c, PortalState s, PortalModel.Entry entry,
            MarketPresentation.Listing l, int y) {
        int ix = INS_X + 14;
        if (l.official()) {
            shield(c, ix, y + 1, alpha(GOLD, 0.85));
            c.text("@mkt_seal_server", ix + 14, y, 10.0, alpha(GOLD, 0.9), false, INS_W - 40);
        } else if (l.renamed()) {
            pencil(c, ix, y + 1, SALMON);
            c.text(s.text("@mkt_real_item|" + base(c, entry, l)),
                    ix + 14, y, 10.0, SALMON_HI, false, INS_W - 40);
        }
    }

    /**
     * Seller on the left; the expiry clock is right-aligned 14 px inside the inspector's right
     * edge.
     */
    private static void sellerRow(GachaScene.Canvas c, PortalState s, PortalModel.Entry entry,
            MarketPresentation.Listing l, int y) {
        int ix = INS_X + 14;
        person(c, ix, y + 1, MUTED);
        c.text(entry.seller(), ix + 14, y, 10.0, TEXT, false, 140);
        clock(c, s, l, INS_X + INS_W - 14, y);
    }

    /**
     * Fixed at y 379 below the inspector content. listPrice, when not empty, must be a plain
     * decimal string, since it goes straight to new BigDecimal. The discount percentage comes from
     * the presentation and is not computed from the two prices.
     */
    private static void priceBlock(GachaScene.Canvas c, PortalState s, PortalModel.Entry entry,
            MarketPresentation.Listing l) {
        int py = 379;
        int ix = INS_X + 14;
        GachaScene.rect(c, ix - 2, py - 4, INS_W - 24, 1.0, 810120839);
        c.icon(ZENI, ix, py + 3, 16.0);
        String value = fmt(s, entry.sortValue().toPlainString());
        c.text(value, ix + 22, py + 4, 13.0, GOLD_HI, false, 150);
        boolean discounted = !l.listPrice().isEmpty()
                && new BigDecimal(l.listPrice()).compareTo(entry.sortValue()) > 0;
        if (discounted) {
            c.text("-" + mp(s).discount() + "%", ix + 28 + c.textWidth(value, 13.0), py + 6, 10.0, GREEN, false, 40);
        }
        if (l.hasHistory()) {
            c.text(s.text("@mkt_avg|" + compact(s, l.avg()) + "|" + l.sales()),
                    INS_X + 14, py + 24, 10.0, DIM, false, INS_W - 28);
            trend(c, s, l, entry.sortValue(), INS_X + INS_W - 8, py + 6);
        }
    }

    /**
     * Draws the look box, title, tier line, seal row and optional skin chip, then fills the space
     * left between them and the footer with the description. For the inspector, lx is 633 and the
     * text column starts at rx 727 with rw 188.
     */
    private static void itemSheet(GachaScene.Canvas c, PortalState s, PortalModel.Entry entry,
            MarketPresentation.Listing l, int tier, int tc, int y) {
        int lx = INS_X + 12;
        ClanRankArt.glow(c, lx + 42, y + 42, 60, tc, 0.22);
        ChampionsPortalStyle.plate(c, lx, y, LOOK, LOOK, Math.max(2, 9), -1073344228);
        GachaScene.rect(c, lx + 4, y, 32, 1, alpha(tc, 0.9));
        GachaScene.rect(c, lx, y + 4, 1, 25, alpha(tc, 0.6));
        boolean reduce = s.model().reducedMotion() || UiMotionStyle.reducedMotion();
        // With reduced motion, from the model or the global style, the item look stays at
        // LOOK_REST instead of turning with s.time.
        double yaw = reduce ? LOOK_REST : LOOK_REST + s.time * LOOK_SPEED % 360.0;
        String key = detailKey(entry, l);
        // The 3D look is skipped under the modal or moment and when no detail key exists. A result
        // of 1 means it rendered; any other result also draws the flat icon underneath. Any
        // non-zero result shows the skin chip, and 2 shows it as loading.
        int look = !modal(s) && !moment(s) && !key.isBlank()
                ? c.itemLook(key, lx + 3, y + 3, 78, 78, yaw) : 0;
        if (look != 1) {
            StoragePortalScene.item(c, entry, lx + 11, y + 11, 62,
                    s.model().theme().tiers().get(tier).icon());
        }
        qty(c, entry, lx + LOOK - 5, y + LOOK - 3);

        int rx = lx + LOOK + LOOK_GAP;
        int rw = INS_X + INS_W - 12 - rx;
        int ty = y + 1;
        for (String line : titleLines(c, entry.title(), rw)) {
            c.text(line, rx, ty, 12.0, tierText(tier), false, rw);
            ty += 15;
        }
        var theme = s.model().theme();
        var lines = twoLines(c, s.text(theme.tiers().get(tier).label()) + "  -  "
                + base(c, entry, l), 10.0, rw);
        for (String line : lines) {
            c.text(line, rx, ty + 1, 10.0, alpha(tc, 0.9), false, rw);
            ty += 13;
        }
        ty += 3;
        String verify = verify(l);
        int ck = l.official() ? 14 : 0;
        int vcol = l.official() ? GOLD : l.renamed() ? SALMON_HI : MUTED;
        int sw = sealWidth(c, s, l, false);
        int vw = (int) c.textWidth(s.text(verify), 10.0) + ck;
        seal(c, s, l, rx, ty, false);
        // Seal and verify text share one line when they fit in rw. Otherwise the verify text wraps
        // to at most two lines below the seal, with the check mark moved to the line start.
        if (sw + 8 + vw <= rw) {
            if (l.official()) {
                check(c, rx + sw + 8, ty + 3, GOLD);
            }
            c.text(verify, rx + sw + 8 + ck, ty + 3, 10.0, vcol, false, vw + 4);
            ty += 20;
        } else {
            ty += 19;
            var vl = twoLines(c, s.text(verify), 10.0, rw - ck);
            if (l.official()) {
                check(c, rx, ty + 1, GOLD);
            }
            for (var line : vl) {
                c.text(line, rx + ck, ty, 10.0, vcol, false, rw - ck);
                ty += 13;
            }
            ty += 4;
        }
        if (look != 0) {
            skinChip(c, s, rx, ty, look == 2, rw);
            ty += 18;
        }
        // The description starts 8 px below whichever is lower, the look box or the text column.
        // It ends at 338 when a seal note sits at 345, or at FOOT_Y - 7 otherwise.
        int top = Math.max(y + LOOK, ty) + 8;
        boolean notes = l.official() || l.renamed();
        int bottom = (notes ? 345 : FOOT_Y) - 7;
        description(c, s, entry, l, lx, top, INS_W - 24, bottom - top);
        if (notes) {
            antiScam(c, s, entry, l, 345);
        }
        sellerRow(c, s, entry, l, FOOT_Y);
    }

    static List<String> titleLines(GachaScene.Canvas c, String title, int rw) {
        return twoLines(c, title, 12.0, rw);
    }

    /**
     * Keeps the first wrapped line and joins all later ones into a single second string, so
     * callers draw at most two rows; that second string can be wider than rw.
     */
    static List<String> twoLines(GachaScene.Canvas c, String text, double size, int rw) {
        var lines = c.lines(text, size, rw);
        if (lines.size() <= 2) {
            return lines;
        }
        return List.of(lines.get(0), String.join(" ", lines.subList(1, lines.size())));
    }

    /**
     * Width is the label plus 16, capped at max. While loading, the text alpha pulses between 0.6
     * and 1.0 with |sin(3t)|.
     */
    static void skinChip(GachaScene.Canvas c, PortalState s, int x, int y,
            boolean loading, int max) {
        String label = s.text(loading ? "@mkt_skin_loading" : "@mkt_skin_badge");
        int w = (int) Math.min(max, c.textWidth(label, 9.0) + 16.0);
        ChampionsPortalStyle.plate(c, x, y, w, 14, 3, -266265805);
        GachaScene.rect(c, x, y + 3, 1, 8, alpha(VIOLET, 0.95));
        double pulse = loading ? 0.6 + 0.4 * Math.abs(Math.sin(s.time * 3.0)) : 1.0;
        c.text(label, x + 8, y + 3, 9.0, alpha(-1844737, pulse), false, w - 10);
    }

    /**
     * Complete listings point to the listing's own detail item; others use the entry's item key
     * directly.
     */
    static String detailKey(PortalModel.Entry entry, MarketPresentation.Listing l) {
        return l.complete() ? l.detailItem(entry.item()) : entry.item();
    }

    /**
     * Rich details from the canvas are used unless they are blank. The fallback encodes each
     * coloured lore row as "#RRGGBB|text" with alpha dropped, for example 0xFF336699 with "Sharp"
     * gives "#336699|Sharp"; rows with colour 0 stay plain text.
     */
    static List<ItemDetailLine> details(GachaScene.Canvas c, PortalModel.Entry entry, MarketPresentation.Listing l) {
        String key = detailKey(entry, l);
        var rich = key.isBlank() ? List.<ItemDetailLine>of() : c.itemDetails(key, l.complete());
        if (!ItemDetailLine.blank(rich)) {
            return rich;
        }
        var rows = new ArrayList<String>();
        for (var row : l.lore()) {
            rows.add(row.color() == 0 ? row.text()
                    : String.format(Locale.ROOT, "#%06X|%s", row.color() & 0xFFFFFF, row.text()));
        }
        return loreRows(rows);
    }

    /**
     * Static caches shared by every portal: the lore parse is keyed by list equality, and the
     * layout by row-list identity, width and language.
     */
    private static List<String> loreFrom = List.of();
    private static List<ItemDetailLine> loreRows = List.of();
    private static List<ItemDetailLine> layoutRows;
    private static int layoutWidth;

    /**
     * An unchanged lore list returns the same cached list instance, which also lets layout() hit
     * its identity check. A prefix needs more than 8 characters with '#' at 0 and '|' at 7. Bad
     * hex keeps colour 0 but still strips the prefix, so "#336699|Sharp" gives 0xFF336699 and
     * "Sharp".
     */
    static List<ItemDetailLine> loreRows(List<String> lore) {
        if (lore.equals(loreFrom)) {
            return loreRows;
        }
        var rows = new ArrayList<ItemDetailLine>();
        for (String raw : lore) {
            int color = 0;
            String text = raw;
            if (raw.length() > 8 && raw.charAt(0) == '#' && raw.charAt(7) == '|') {
                try {
                    color = 0xFF000000 | Integer.parseInt(raw.substring(1, 7), 16);
                } catch (NumberFormatException ignored) {
                    // keeps the default color
                }
                text = raw.substring(8);
            }
            rows.add(ItemDetailLine.text(text, color));
        }
        loreFrom = List.copyOf(lore);
        loreRows = List.copyOf(ItemDetailLine.tidy(rows));
        return loreRows;
    }

    /** One laid-out drawing step of the description. */
    record Op(int kind, double x, double y, double w, double h,
            String text, double size, int color, int color2) {
        /**
         * Op kinds. Any other kind paints nothing.
         */
        static final int TEXT = 0;
        static final int RECT = 1;
        static final int ICON = 2;
        static final int HERO = 3;
        static final int FILL = 4;

        /**
         * Only x gets the origin added: callers pass oy with op.y() and the scroll offset already
         * folded in. FILL draws two triangles giving a left-to-right blend from color to color2.
         */
        void paint(GachaScene.Canvas c, double ox, double oy) {
            double px = ox + x;
            double py = oy;
            switch (kind) {
                case TEXT -> c.text(text, px, py, size, color, false, (int) Math.ceil(w));
                case RECT -> GachaScene.rect(c, px, py, w, h, color);
                case ICON -> c.icon(text, px, py, size);
                case HERO -> BossPortalScenePecas.title(c, text, px + w / 2.0, py, size, color, color2, 1.0);
                case FILL -> {
                    c.triangle(px, py, color, px + w, py, color2, px + w, py + h, color2);
                    c.triangle(px, py, color, px + w, py + h, color2, px, py + h, color);
                }
                default -> { }
            }
        }
    }

    /**
     * Ops hold y positions relative to the top of the content; height is the total content height,
     * used for the scroll range.
     */
    record Layout(List<Op> ops, double height) {
    }

    /**
     * Resolves the entry's detail rows and hands them to the scrollable box.
     */
    private static void description(GachaScene.Canvas c, PortalState s,
            PortalModel.Entry entry, MarketPresentation.Listing l, int x, int y, int w, int h) {
        descriptionBox(c, s, entry.id(), details(c, entry, l), x, y, w, h);
    }

    /**
     * Scrollable description panel of the inspected item; the scroll position
     * and the scroll area are kept in the {@link PortalState}.
     */
    static void descriptionBox(GachaScene.Canvas c, PortalState s, String entryId,
            List<ItemDetailLine> rows, int x, int y, int w, int h) {
        // Plate, violet rail and header are drawn even when there is nothing to scroll.
        ChampionsPortalStyle.plate(c, x, y, w, h, 3, -1341517544);
        GachaScene.rect(c, x, y + 4, 1, h - 8, alpha(VIOLET, 0.8));
        c.text("@mkt_description", x + DESC_PAD, y + 5, 10.0, alpha(VIOLET, 0.9),
                false, w - DESC_PAD * 2);

        // A new item starts at the top.
        if (!entryId.equals(s.detailScrollFor)) {
            s.detailScrollFor = entryId;
            s.detailScrollTarget = 0.0;
            s.detailScroll = 0.0;
        }

        // The viewport sits inside the padding, with 4 px kept for the scrollbar. For w 282 and h
        // 100, vw is 262 and vh is 76.
        int vx = x + DESC_PAD;
        int vy = y + DESC_HEAD;
        int vw = w - DESC_PAD * 2 - 4;
        int vh = h - DESC_HEAD - 5;
        // Empty details, or a viewport under 12 px, set the scroll range to 0 and leave the box
        // unrecorded, so the wheel passes through.
        if (rows.isEmpty() || vh < 12) {
            s.detailScrollMax = 0.0;
            c.text("@mkt_no_lore", vx, vy + 1, 10.0, DIM, false, vw);
            return;
        }
        var layout = layout(c, s, rows, vw);
        // Content height 130.4 in a 76 px viewport gives ceil(54.4) = 55. The box is recorded only
        // here, which is what scrolled() checks.
        s.detailScrollMax = Math.max(0.0, Math.ceil(layout.height() - vh));
        s.detailScrollBox[0] = x;
        s.detailScrollBox[1] = y;
        s.detailScrollBox[2] = w;
        s.detailScrollBox[3] = h;
        // The current scroll is clamped to this frame's range, so a shorter layout after a change
        // cannot show empty space below the content.
        double offset = Math.max(0.0, Math.min(s.detailScrollMax, s.detailScroll));
        c.pushClip(x + 2, vy, w - 4, vh + 1);
        for (var op : layout.ops()) {
            double oy = vy - offset + op.y();
            // Ops entirely above or below the viewport are skipped; the clip trims the ones that
            // are partly visible.
            if (oy + op.h() < vy || oy > vy + vh + 1) {
                continue;
            }
            op.paint(c, vx, oy);
        }
        c.popClip();
        // A top fade shows once scrolled past half a pixel, and a bottom fade while more than half
        // a pixel remains.
        if (s.detailScrollMax > 0) {
            int face = -15985635;
            if (offset > 0.5) {
                GachaScene.rect(c, x + 2, vy, w - 4, 2, alpha(face, 0.98));
                vgrad(c, x + 2, vy + 2, w - 4, 12, alpha(face, 0.96), alpha(face, 0.0));
            }
            if (offset < s.detailScrollMax - 0.5) {
                vgrad(c, x + 2, vy + vh - 10, w - 4, 11, alpha(face, 0.0), alpha(face, 0.96));
            }
            double track = vh - 2;
            // The thumb is proportional with a 14 px minimum. With vh 76 and content 131, track 74
            // and thumb ≈ 42.9; at offset 27.5 of 55 its top sits ≈ 15.5 px into the track.
            double thumb = Math.max(14.0, track * vh / layout.height());
            double ty = vy + 1 + (track - thumb) * (offset / s.detailScrollMax);
            GachaScene.rect(c, x + w - 6, vy + 1, 2, track, alpha(VIOLET, 0.14));
            GachaScene.rect(c, x + w - 6, ty, 2, thumb, alpha(VIOLET, 0.8));
        }
    }

    /** Scrolls the description when the wheel turns over it; true if consumed. */
    static boolean scrolled(PortalState s, double x, double y, double delta) {
        // A zero box width means no scrollable description was drawn this frame. The modal and the
        // moment also block the wheel. The target moves against delta and is clamped: target 40
        // with delta -1 becomes 66, then is clamped to the maximum.
        double[] b = s.detailScrollBox;
        if (b[2] <= 0.0 || s.detailScrollMax <= 0.0 || modal(s) || moment(s)
                || x < b[0] || y < b[1] || x > b[0] + b[2] || y > b[1] + b[3]) {
            return false;
        }
        s.detailScrollTarget = Math.max(0.0, Math.min(s.detailScrollMax, s.detailScrollTarget - delta * WHEEL));
        return true;
    }

    private static String layoutLanguage = "";
    private static Layout layoutCache;

    /**
     * Cached while the same row-list instance, width and language come back; language is in the
     * key because every label passes through s.text. y accumulates the height of each row kind,
     * and sections after the first get 4 px extra above.
     */
    static Layout layout(GachaScene.Canvas c, PortalState s,
            List<ItemDetailLine> rows, int w) {
        if (rows == layoutRows && w == layoutWidth && s.language.equals(layoutLanguage)
                && layoutCache != null) {
            return layoutCache;
        }
        var ops = new ArrayList<Op>();
        double y = 0.0;
        boolean first = true;
        for (var r : rows) {
            switch (r.kind()) {
                case GAP -> y += 6;
                case SECTION -> {
                    if (!first) {
                        y += 4;
                    }
                    String title = s.text(r.text());
                    int col = r.color() == 0 ? CYAN : r.color();
                    ops.add(new Op(Op.TEXT, 0, y + 1, w, 10, title, 9.0, alpha(col, 0.95), 0));
                    double tw = c.textWidth(title, 9.0);
                    // A faint rule follows the section title only when at least 12 px remain
                    // beside it.
                    if (tw + 12 < w) {
                        ops.add(new Op(Op.RECT, tw + 6, y + 5, w - tw - 6, 1, "", 0,
                                alpha(col, 0.22), 0));
                    }
                    y += 14;
                }
                case STAT -> y += stat(c, s, r, y, w, ops);
                case HERO -> {
                    String text = s.text(r.value());
                    String suffix = s.text(r.text());
                    double sw = suffix.isEmpty() ? 0 : c.textWidth(suffix, 10.0) + 6;
                    int size = 18;
                    // The value shrinks 18, 14, 10 until it fits beside the suffix; 10 is kept
                    // even if still too wide, with the drawn width capped at w. The glyph height
                    // is size * 8 / 9, so 16 at size 18.
                    while (size > 10 && c.textWidth(text, size) > w - sw) {
                        size -= 4;
                    }
                    double tw = Math.min(w, c.textWidth(text, size));
                    double gh = size * 8 / 9.0;
                    ops.add(new Op(Op.HERO, 0, y, tw, gh + 2, text, size, 0xFFFFFFFF,
                            r.valueColor() == 0 ? GOLD_HI : r.valueColor()));
                    if (sw > 0) {
                        ops.add(new Op(Op.TEXT, tw + 6, y + gh - 9, w - tw - 6, 10, suffix, 10.0,
                                r.color() == 0 ? MUTED : r.color(), 0));
                    }
                    y += gh + 7;
                }
                case TEXT -> {
                    int col = r.color() == 0 ? LORE : r.color();
                    // Wrapped text takes 12 px per line.
                    for (String line : c.lines(s.text(r.text()), 10.0, w)) {
                        ops.add(new Op(Op.TEXT, 0, y, w, 10, line, 10.0, col, 0));
                        y += 12;
                    }
                }
                case BAR -> {
                    ops.add(new Op(Op.RECT, 0, y + 2, w, 4, "", 0, -1073082088, 0));
                    // The fill is the track width times amount; under 1 px it is omitted. With w
                    // 262 and amount 0.25 it is 65.5 px.
                    double fill = w * r.amount();
                    if (fill >= 1) {
                        ops.add(new Op(Op.FILL, 0, y + 2, fill, 4, "",
                                0, r.color() == 0 ? CYAN : r.color(), r.valueColor() == 0 ? CYAN : r.valueColor()));
                    }
                    y += 10;
                }
                default -> { }
            }
            first = false;
        }
        // Stored after the loop, so a cache hit returns exactly the ops and height computed here.
        layoutRows = rows;
        layoutWidth = w;
        layoutLanguage = s.language;
        layoutCache = new Layout(List.copyOf(ops), y);
        return layoutCache;
    }

    /**
     * Returns the height used. When the label and value fit in one line it is 13. Otherwise the
     * label wraps at 12 px per line and the value goes on the last line if it fits, else on a new
     * line; two label lines with the value fitting return 25.
     */
    private static double stat(GachaScene.Canvas c, PortalState s, ItemDetailLine r,
            double y, int w, List<Op> ops) {
        String label = s.text(r.text());
        String value = s.text(r.value());
        int iw = r.icon().isEmpty() ? 0 : 12;
        int lc = r.color() == 0 ? MUTED : r.color();
        int vc = r.valueColor() == 0 ? TEXT : r.valueColor();
        double vw = value.isEmpty() ? 0 : Math.min(w - iw, c.textWidth(value, 10.0));
        if (iw > 0) {
            ops.add(new Op(Op.ICON, 0, y, 9, 9, r.icon(), 9.0, 0, 0));
        }
        if (c.textWidth(label, 10.0) + (vw > 0 ? vw + 8 : 0) <= w - iw) {
            ops.add(new Op(Op.TEXT, iw, y, w - iw - (vw > 0 ? vw + 8 : 0), 10, label, 10.0, lc, 0));
            if (vw > 0) {
                ops.add(new Op(Op.TEXT, w - vw, y, vw + 4, 10, value, 10.0, vc, 0));
            }
            return 13;
        }
        double yy = y;
        double last = 0;
        for (String line : c.lines(label, 10.0, w - iw)) {
            ops.add(new Op(Op.TEXT, iw, yy, w - iw, 10, line, 10.0, lc, 0));
            last = c.textWidth(line, 10.0);
            yy += 12;
        }
        if (vw > 0) {
            if (last + 8 + vw <= w - iw) {
                ops.add(new Op(Op.TEXT, w - vw, yy - 12, vw + 4, 10, value, 10.0, vc, 0));
            } else {
                ops.add(new Op(Op.TEXT, w - vw, yy, vw + 4, 10, value, 10.0, vc, 0));
                yy += 12;
            }
        }
        return yy - y + 1;
    }

    /**
     * Two triangles: the top colour spans the upper edge and the bottom colour the lower edge,
     * blending vertically.
     */
    static void vgrad(GachaScene.Canvas c, double x, double y, double w, double h, int top, int bottom) {
        c.triangle(x, y, top, x + w, y, top, x + w, y + h, bottom);
        c.triangle(x, y, top, x + w, y + h, bottom, x, y + h, bottom);
    }

    /**
     * Inventory grid, auto-seal legend, and a right panel chosen in order: sell form, forgery
     * notice, blocked notice, then a pick-an-item prompt.
     */
    private static void drawSell(GachaScene.Canvas c, PortalState s) {
        int w = 570;
        PortalScene.panel(c, RAIL_X, 87, w, 372, -15721689, CYAN);
        c.text("@mkt_inventory", RAIL_X + 12, 96, 10.0, CYAN, false, 300);
        rightAlignedNote(c, s.text("@mkt_click_item"), RAIL_X + w - 12, 96, DIM);
        var rows = page(s);
        if (rows.isEmpty()) {
            c.text("@auction_inventory_empty", RAIL_X + w / 2.0, 197, 11.0, DIM, true, w - 40);
        }
        for (int i = 0; i < rows.size(); i++) {
            var entry = rows.get(i);
            var l = mp(s).listing(entry.id());
            int col = i % INV_COLS;
            int row = i / INV_COLS;
            int x = INV_X + col * (SLOT + SLOT_GAP);
            int y = INV_Y + row * (SLOT + SLOT_GAP);
            boolean sel = entry.id().equals(s.selected);
            // A slot is blocked for a forgery or when no enabled "sell_inventory" action exists; a
            // selected blocked slot gets a red border instead of cyan.
            boolean blocked = l.forgery() || entry.actions().stream()
                    .noneMatch(a -> a.id().equals("sell_inventory") && a.enabled());
            ChampionsPortalStyle.plate(c, x, y, SLOT, SLOT, 4,
                    sel ? (blocked ? -264759788 : -316327351) : -1073082088);
            if (sel) {
                int k = blocked ? RED : CYAN;
                GachaScene.rect(c, x + 3, y, SLOT - 6, 1, k);
                GachaScene.rect(c, x + 3, y + SLOT - 1, SLOT - 6, 1, k);
                GachaScene.rect(c, x, y + 3, 1, SLOT - 6, k);
                GachaScene.rect(c, x + SLOT - 1, y + 3, 1, SLOT - 6, k);
            }
            StoragePortalScene.item(c, entry, x + (SLOT - 40) / 2.0, y + 8, 40);
            qty(c, entry, x + SLOT - 6, y + SLOT - 20);
            c.text(entry.title(), x + SLOT / 2.0, y + SLOT - 16, 9.0,
                    blocked ? DIM : TEXT, true, SLOT - 6);
            // Corner mark: official is gold and renamed is salmon. A forgery overrides both with
            // red, and standard items get no mark.
            int mark = l.official() ? GOLD : l.renamed() ? SALMON : 0;
            if (l.forgery()) {
                mark = RED;
            }
            if (mark != 0) {
                GachaScene.rect(c, x + SLOT - 9, y + 4, 5, 5, mark);
            }
        }
        int ry = 291;
        GachaScene.rect(c, RAIL_X + 12, ry, w - 24, 1, 810120839);
        c.text("@mkt_auto_seal", RAIL_X + 12, ry + 9, 10.0, CYAN, false, 300);
        String[] rules = {"@mkt_rule_official", "@mkt_rule_renamed",
                "@mkt_rule_forgery", "@mkt_rule_min"};
        int[] colors = {GOLD, SALMON, RED, GREEN};
        for (int i = 0; i < rules.length; i++) {
            GachaScene.rect(c, RAIL_X + 14, ry + 29 + i * 17, 4, 4, colors[i]);
            c.text(rules[i], RAIL_X + 24, ry + 25 + i * 17,
                    10.0, MUTED, false, w - 40);
        }
        // The right panel extends 12 px further left than the inspector, starting at x 609 and 318
        // px wide.
        int x = INS_X - 12;
        int ww = INS_W + 12;
        var entry = s.entry();
        if (sellForm(s)) {
            sellForm(c, s, entry, x, 87, ww, 372);
        } else if (entry != null && mp(s).listing(entry.id()).forgery()) {
            forgery(c, s, entry, x, 87, ww, 372);
        } else if (entry != null) {
            blocked(c, s, entry, x, 87, ww, 372);
        } else {
            PortalScene.panel(c, x, 87, ww, 372, -15721689, CYAN);
            c.text("@mkt_sell_title", x + 12, 98, 10.0, CYAN, false, ww - 24);
            var lines = c.lines(s.text("@mkt_sell_pick"), 11.0, ww - 40);
            for (int i = 0; i < Math.min(4, lines.size()); i++) {
                c.text(lines.get(i), x + ww / 2.0, 207 + i * 16, 11.0, DIM, true, ww - 30);
            }
        }
    }

    /**
     * Item header, then a price chart, suggested price or no-history note from fy = y + 155, then
     * the "you receive" footer at y + h - 92. For the usual panel the chart is 87 + 372 - 102 -
     * 242 = 115 px tall.
     */
    private static void sellForm(GachaScene.Canvas c, PortalState s,
            PortalModel.Entry entry, int x, int y, int w, int h) {
        var l = mp(s).listing(entry.id());
        int tier = Math.max(0, Math.min(6, entry.tier()));
        int tc = tierColor(s, tier);
        PortalScene.panel(c, x, y, w, h, -15721689, CYAN);
        c.text("@mkt_sell_title", x + 12, y + 11, 10.0, CYAN, false, w - 24);

        itemBox(c, s, entry, x + 12, y + 30, 46, 34, tc);
        c.text(entry.title(), x + 66, y + 31, 11.0, tierText(tier), false, w - 78);
        int sw = seal(c, s, l, x + 66, y + 47, false);
        c.text("@mkt_goes_with", x + 72 + sw, y + 50, 10.0, DIM, false, w - 84 - sw);

        int fy = y + 100 + 27 + 28;
        boolean reduce = s.model().reducedMotion() || UiMotionStyle.reducedMotion();
        if (!l.serie().isEmpty()) {
            MarketPriceChart.draw(c, s, l, entry.id(), x + 12, fy, w - 24,
                    y + h - 92 - 4 - 6 - fy, reduce);
        } else if (l.hasHistory()) {
            ChampionsPortalStyle.plate(c, x + 12, fy, w - 24, 38, 3, -1609029090);
            c.text(s.text("@mkt_suggested|" + fmt(s, l.avg())), x + 18, fy + 5, 11.0,
                    GREEN, false, w - 90);
            c.text(s.text("@mkt_suggested_from|" + l.sales()), x + 18, fy + 21, 10.0,
                    DIM, false, w - 90);
            if (l.hasBand()) {
                band(c, s, l, x + 22, fy + 52, w - 44);
            }
        } else {
            c.text("@mkt_no_history_sell", x + 14, fy + 4, 10.0, DIM, false, w - 28);
        }

        int ey = y + h - 92;
        GachaScene.rect(c, x + 12, ey - 4, w - 24, 1, 810120839);
        String price = s.fields.getOrDefault("price", "");
        c.text("@mkt_you_receive", x + 14, ey + 2, 11.0, TEXT, false, 150);
        // Without a series, the typed price is formatted directly, with "-" when empty; with a
        // series, MarketPriceChart.recebe produces the amount.
        String receive = l.serie().isEmpty()
                ? (price.isEmpty() ? "-" : fmt(s, price))
                : MarketPriceChart.recebe(s, price, reduce);
        double rw = c.textWidth(receive, 12.0);
        c.text(receive, x + w - 14 - rw, ey + 2, 12.0, GOLD_HI, false, (int) rw + 4);
        // Passes slotsUsed + 1 and slotsMax, at least 1, as the message parameters.
        rightAlignedNote(c, s.text("@mkt_duration|" + (mp(s).slotsUsed() + 1)
                + "|" + Math.max(1, mp(s).slotsMax())), x + w - 14, ey + 20, DIM);
    }

    /**
     * Measures at size 10 and right-aligns to right, giving c.text the measured width plus 4.
     */
    private static void rightAlignedNote(GachaScene.Canvas c, String value, int right, int y, int color) {
        double w = c.textWidth(value, 10.0);
        c.text(value, right - w, y, 10.0, color, false, (int) w + 4);
    }

    /**
     * The reason is the sell action's own reason, or the entry description when that action is
     * missing or its reason is blank; at most four wrapped lines are shown.
     */
    private static void blocked(GachaScene.Canvas c, PortalState s,
            PortalModel.Entry entry, int x, int y, int w, int h) {
        PortalScene.panel(c, x, y, w, h, -15721689, SALMON);
        c.text("@mkt_sell_title", x + 12, y + 11, 10.0, MUTED, false, w - 24);
        int tier = Math.max(0, Math.min(6, entry.tier()));
        ClanRankArt.glow(c, x + w / 2.0, y + 90, 50.0, tierColor(s, tier), 0.14);
        itemBox(c, s, entry, x + w / 2 - 33, y + 58, 66, 50, tierColor(s, tier));
        c.text(entry.title(), x + w / 2.0, y + 132, 11.0, tierText(tier), true, w - 24);
        var action = entry.actions().stream()
                .filter(a -> a.id().equals("sell_inventory"))
                .findFirst().orElse(null);
        String reason = action == null || action.reason().isBlank()
                ? entry.description() : action.reason();
        var lines = c.lines(s.text(reason), 11.0, w - 40);
        for (int i = 0; i < Math.min(4, lines.size()); i++) {
            c.text(lines.get(i), x + w / 2.0, y + 156 + i * 16, 11.0, SALMON_HI,
                    true, w - 30);
        }
    }

    private static void forgery(GachaScene.Canvas c, PortalState s,
            PortalModel.Entry entry, int x, int y, int w, int h) {
        var l = mp(s).listing(entry.id());
        ChampionsPortalStyle.plate(c, x, y, w, h, 5, -216655070);
        GachaScene.rect(c, x + 8, y, w - 12, 1, alpha(RED, 0.35));
        GachaScene.rect(c, x + 5, y, 30, 1, alpha(RED, 0.9));
        GachaScene.rect(c, x, y + 8, 1, h - 16, alpha(RED, 0.7));
        c.text("@mkt_sell_title", x + 12, y + 11, 10.0, MUTED, false, w - 24);
        ChampionsPortalStyle.plate(c, x + 12, y + 28, w - 24, 36, 4, -264759788);
        cross(c, x + 20, y + 35, RED_HI);
        var title = c.lines(s.text("@mkt_forgery_title"), 11.0, w - 60);
        for (int i = 0; i < Math.min(2, title.size()); i++) {
            c.text(title.get(i), x + 36, y + 33 + i * 14, 11.0, RED_HI, false, w - 48);
        }
        // The official item and the player's item sit in 50 px boxes either side of the centre
        // with a 56 px gap, and the not-equal sign between them. For x 609 and w 318, cx is 768,
        // bx 690 and fx 796.
        int cx = x + w / 2;
        int box = 50;
        int gap = 56;
        int bx = cx - box - gap / 2;
        ClanRankArt.glow(c, bx + box / 2.0, y + 104, 42, GOLD, 0.16);
        ChampionsPortalStyle.plate(c, bx, y + 80, box, box, 5, -1073344228);
        GachaScene.rect(c, bx + 4, y + 80, 18, 1, GOLD);
        if (!l.officialItem().isEmpty()) {
            c.item(l.officialItem(), bx + 9, y + 89, 32.0);
        }
        c.text(s.text("@mkt_official_id|" + l.officialId()), bx + box / 2.0, y + 136,
                10.0, GOLD, true, box + 50);
        neq(c, cx - 7, y + 97, RED_HI);
        int fx = cx + gap / 2;
        ChampionsPortalStyle.plate(c, fx, y + 80, box, box, 5, -1073344228);
        GachaScene.rect(c, fx, y + 80, box, 1, RED);
        StoragePortalScene.item(c, entry, fx + 9, y + 89, 32);
        c.text("@mkt_your_item", fx + box / 2.0, y + 136, 10.0, RED_HI, true, box + 50);
        int ty = y + 158;
        var lines = new ArrayList<String>();
        lines.addAll(c.lines(s.text("@mkt_forgery_a|" + l.officialTitle()
                + "|" + l.officialId()), 10.0, w - 30));
        // The official text lines come first. The player-item lines are coloured from index first
        // on, and the total is capped at six, so long official text can push player lines out.
        int first = lines.size();
        lines.addAll(c.lines(s.text("@mkt_forgery_b|" + base(c, entry, l)), 10.0, w - 30));
        for (int i = 0; i < Math.min(6, lines.size()); i++) {
            c.text(lines.get(i), cx, ty + i * 14, 10.0,
                    i >= first ? SALMON_HI : TEXT, true, w - 24);
        }
        // The note box starts 6 px below the shown lines and grows 14 px per line, up to three.
        int hy = ty + Math.min(6, lines.size()) * 14 + 6;
        var fix = c.lines(s.text("@mkt_forgery_fix|" + base(c, entry, l)), 10.0, w - 44);
        ChampionsPortalStyle.plate(c, x + 12, hy, w - 24, 8 + Math.min(3, fix.size()) * 14,
                3, -1341517544);
        for (int i = 0; i < Math.min(3, fix.size()); i++) {
            c.text(fix.get(i), x + 20, hy + 5 + i * 14, 10.0, MUTED, false, w - 40);
        }
    }

    /**
     * Own listings on the left at a 48 px pitch. The week summary is on the right, and a recent
     * sale card pushes the stats down by 72.
     */
    private static void drawManage(GachaScene.Canvas c, PortalState s) {
        var mp = mp(s);
        int w = 574;
        PortalScene.panel(c, RAIL_X, 87, w, 372, -15721689, CYAN);
        var rows = page(s);
        if (rows.isEmpty()) {
            c.text(s.text(s.pending ? "@auction_waiting" : "@mkt_empty_mine"),
                    RAIL_X + w / 2.0, 237, 11.0, DIM, true, w - 40);
        }
        for (int i = 0; i < rows.size(); i++) {
            mineRow(c, s, rows.get(i), 42, ROWS_Y + i * 48, w - 18);
        }
        int x = INS_X;
        int ww = INS_W;
        PortalScene.panel(c, x, 87, ww, 372, -15721689, CYAN);
        c.text("@mkt_week", x + 12, 98, 10.0, CYAN, false, ww - 24);
        int y = 117;
        if (mp.hasSale()) {
            saleCard(c, s, mp.sale(), x + 10, y, ww - 20, 1.0);
            y += 72;
        }
        String[][] lines = {
                {"@mkt_week_sales", Integer.toString(mp.weekSales())},
                {"@mkt_week_received",
                        mp.weekReceived().isEmpty() ? "0" : "+" + fmt(s, mp.weekReceived())},
                {"@mkt_active_count", mp.slotsUsed() + "/" + mp.slotsMax()}};
        // Stats are right-aligned per line; only the received amount (index 1) is green.
        for (int i = 0; i < lines.length; i++) {
            c.text(lines[i][0], x + 14, y + i * 18, 10.0, MUTED, false, ww - 120);
            String value = lines[i][1];
            double vw = c.textWidth(value, 11.0);
            c.text(value, x + ww - 14 - vw, y + i * 18, 11.0,
                    i == 1 ? GREEN : TEXT, false, (int) vw + 4);
        }
    }

    private static void mineRow(GachaScene.Canvas c, PortalState s,
            PortalModel.Entry entry, int x, int y, int w) {
        var l = mp(s).listing(entry.id());
        int tier = Math.max(0, Math.min(6, entry.tier()));
        int tc = tierColor(s, tier);
        // An empty listing state falls back to the open category tab: a blank state in "sold"
        // counts as sold, and any tab other than sold or expired counts as active.
        String state = l.state().isEmpty()
                ? (s.category.equals("sold") ? "sold"
                : s.category.equals("expired") ? "expired" : "active") : l.state();
        int col = state.equals("sold") ? GREEN
                : state.equals("expired") ? SALMON : CYAN;
        boolean sel = entry.id().equals(s.selected);
        ChampionsPortalStyle.plate(c, x, y, w, ROW_H, 5,
                (state.equals("sold") ? -803722722
                        : sel ? -316327351 : -938073296));
        GachaScene.rect(c, x, y + 6, 1, 32, col);
        if (state.equals("sold")) {
            ClanRankArt.glow(c, x + 24, y + 22.0, 22, GREEN, 0.16);
        }
        itemBox(c, s, entry, x + 6, y + 5, 34, 26, tc);
        qty(c, entry, x + 40, y + ROW_H - 4);
        int nx = x + 48;
        c.text(entry.title(), nx, y + 5, 11.0, tierText(tier), false, w - 48 - 230);
        int cw = chip(c, nx, y + 21, s.text("@mkt_state_" + state),
                state.equals("sold") ? -266851810 : state.equals("expired") ? -265412581 : -266984656,
                col, state.equals("sold") ? -3738940 : col);
        String info = state.equals("sold")
                ? (l.buyer().isEmpty() ? ""
                : s.text("@mkt_sold_to|" + l.buyer()))
                : state.equals("expired") ? s.text("@mkt_returned") : "";
        if (state.equals("active")) {
            clockLeft(c, s, l, nx + cw + 8, y + 23);
        } else {
            c.text(info, nx + cw + 8, y + 23, 10.0,
                    state.equals("sold") ? -3738940 : MUTED, false, w - 48 - cw - 130);
        }
        // Sold rows show the credited amount from the list price, or from the sort value when no
        // list price exists. Other rows show the price, dimmed unless active.
        if (state.equals("sold")) {
            String v = "+" + fmt(s, l.listPrice().isEmpty()
                    ? entry.sortValue().toPlainString() : l.listPrice());
            double vw = c.textWidth(v, 11.0);
            c.text(v, x + w - 8 - vw, y + 5, 11.0, GREEN, false, (int) vw + 4);
            rightAlignedNote(c, s.text("@mkt_credited"), x + w - 8, y + 23, alpha(GREEN, 0.8));
        } else {
            price(c, s, entry.sortValue(), x + w - 8, y + 5,
                    state.equals("active") ? TEXT : DIM);
        }
    }

    /**
     * glow scales the green halo's strength; the management panel passes 1.0.
     */
    static void saleCard(GachaScene.Canvas c, PortalState s,
            MarketPresentation.Sale sale, int x, int y, int w, double glow) {
        ClanRankArt.glow(c, x + 28, y + 30, 46, GREEN, 0.22 * glow);
        ChampionsPortalStyle.plate(c, x, y, w, 64, 5, -166715368);
        GachaScene.rect(c, x + 6, y, w - 11, 1, alpha(GREEN, 0.9));
        GachaScene.rect(c, x, y + 8, 1, 48, GREEN);
        ChampionsPortalStyle.plate(c, x + 8, y + 10, 44, 44, 4, -1073344228);
        if (!sale.item().isEmpty()) {
            c.item(sale.item(), x + 14, y + 16, 32.0);
        }
        c.text("@mkt_sale_done", x + 60, y + 9, 11.0, GREEN, false, w - 66);
        c.icon(ZENI, x + 60, y + 25, 13.0);
        c.text("+" + fmt(s, sale.price()), x + 78, y + 26, 12.0, GOLD_HI, false, w - 84);
        c.text(sale.title() + (sale.buyer().isEmpty() ? "" : "  -  " + sale.buyer()),
                x + 60, y + 44, 10.0, MUTED, false, w - 66);
    }

    /**
     * While pending, only the waiting text is shown. Filters count as active when any of the
     * query, group, seal bits, minimum tier or price bounds is set. A query picks the search
     * message, and otherwise filters or an empty market pick the text, with a clear-filters hint
     * when filtered.
     */
    private static void empty(GachaScene.Canvas c, PortalState s, int x, int y, int w, int h) {
        int cx = x + w / 2;
        int cy = y + h / 2 - 30;
        if (s.pending) {
            c.text("@auction_waiting", cx, cy, 11.0, DIM, true, w - 40);
            return;
        }
        ClanRankArt.ring(c, cx, cy - 6, 22, 1.2, alpha(CYAN, 0.45));
        ClanRankArt.ring(c, cx, cy - 6, 32, 1.0, alpha(CYAN, 0.2));
        magnifier(c, cx - 6, cy - 12, CYAN);
        boolean filtered = !s.query.isEmpty() || !s.marketGroup.isEmpty()
                || s.marketSeal != 0 || s.marketMinTier >= 0
                || !s.minPrice.isEmpty() || !s.maxPrice.isEmpty();
        c.text(s.text(s.query.isEmpty()
                        ? (filtered ? "@mkt_empty_filters" : "@mkt_empty_market")
                        : "@mkt_empty_search|" + s.query),
                cx, cy + 36, 11.0, TEXT, true, w - 30);
        if (filtered) {
            c.text("@mkt_empty_clear", cx, cy + 53, 10.0, MUTED, true, w - 30);
        }
    }

    /**
     * Applies only to buy confirmations. An empty balance is treated as unknown and never blocks.
     * With a balance of 500 and a price of 800 it returns true.
     */
    static boolean insufficient(PortalState s, PortalModel.Entry entry) {
        if (entry == null || !s.confirmation.equals("buy")) {
            return false;
        }
        String balance = mp(s).balance();
        if (balance.isEmpty()) {
            return false;
        }
        return new BigDecimal(balance).compareTo(pay(s, entry)) < 0;
    }

    /**
     * Dims the whole scene, then draws the item column on the left and either the purchase ledger
     * or the action's confirmation text (up to eight lines) on the right. Buys use the gold
     * accent, other actions cyan.
     */
    private static void confirmModal(GachaScene.Canvas c, PortalState s) {
        GachaScene.rect(c, 14.0, 81.0, 932.0, 439.0, -670758900);
        int x = 225;
        int y = 111;
        int w = 510;
        int h = 321;
        var entry = s.entry();
        var action = s.action();

        int accent = s.confirmation.equals("buy") ? GOLD : CYAN;
        ChampionsPortalStyle.plate(c, x, y, w, h, 6, -15656154);
        GachaScene.rect(c, x + 10, y, w - 14, 1, alpha(accent, 0.35));
        GachaScene.rect(c, x + 6, y, 56, 1, accent);
        GachaScene.rect(c, x, y + 10, 1, h - 20, alpha(accent, 0.6));
        c.text(s.confirmation.equals("buy")
                        ? "@mkt_confirm_title" : action == null ? "" : action.label(),
                x + 14, y + 12, 12.0, accent, false, w - 28);

        if (entry != null) {
            var l = mp(s).listing(entry.id());
            int tier = Math.max(0, Math.min(6, entry.tier()));
            int tc = tierColor(s, tier);
            int lx = x + 14;
            int lw = 180;
            ChampionsPortalStyle.plate(c, lx, y + 36, lw, h - 96, 5, -1073082088);
            ClanRankArt.glow(c, lx + lw / 2.0, y + 84, 60, tc, 0.22);
            itemBox(c, s, entry, lx + lw / 2 - 33, y + 50, 66, 50, tc);
            c.text(entry.title(), lx + lw / 2.0, y + 124, 11.0, tierText(tier), true, lw - 10);
            int sw = sealWidth(c, s, l, false);
            seal(c, s, l, lx + (lw - sw) / 2, y + 142, false);
            c.text(entry.subtitle(), lx + lw / 2.0, y + 160, 10.0, MUTED, true, lw - 10);

            int rx = lx + lw + 16;
            int rw = x + w - 14 - rx;
            if (s.confirmation.equals("buy")) {
                BigDecimal pay = pay(s, entry);
                // The list price defaults to the paid price. The discount line appears only when
                // the list price is higher and shifts the rest down 17 px: list 1000 and pay 800
                // show "-200".
                BigDecimal list = l.listPrice().isEmpty() ? pay
                        : new BigDecimal(l.listPrice());
                int ly = y + 40;
                ledger(c, s, "@mkt_list_price", fmt(s, list.toPlainString()),
                        rx, ly, rw, MUTED, TEXT, false);
                if (list.compareTo(pay) > 0) {
                    ledger(c, s, s.text("@mkt_discount|" + mp(s).discount()),
                            "-" + fmt(s, list.subtract(pay).toPlainString()),
                            rx, ly + 17, rw, GREEN, GREEN, false);
                    ly += 17;
                }
                GachaScene.rect(c, rx, ly + 33, rw, 1, 810120839);
                ledger(c, s, "@mkt_you_pay", fmt(s, pay.toPlainString()),
                        rx, ly + 38, rw, TEXT, GOLD_HI, true);

                int by = ly + 62;
                ChampionsPortalStyle.plate(c, rx, by, rw, 42, 3, -1341517544);
                c.text("@mkt_balance", rx + 8, by + 5, 10.0, DIM, false, rw - 16);
                String balance = mp(s).balance();
                if (!balance.isEmpty()) {
                    // Balance after the purchase. If it goes negative the missing amount is shown:
                    // 500 - 800 shows 300 missing.
                    BigDecimal before = new BigDecimal(balance);
                    BigDecimal after = before.subtract(pay);
                    c.icon(ZENI, rx + 8, by + 21, 13.0);
                    String b = fmt(s, balance);
                    double bw = c.textWidth(b, 11.0);
                    c.text(b, rx + 26, by + 22, 11.0, TEXT, false, (int) bw + 4);
                    arrowRight(c, rx + 32 + bw, by + 24, MUTED);
                    boolean low = after.signum() < 0;
                    c.text(low ? s.text("@mkt_missing|" + fmt(s, after.negate().toPlainString()))
                                    : fmt(s, after.toPlainString()), rx + 46 + bw, by + 22, 11.0,
                            low ? RED_HI : GOLD_HI, false, (int) (rw - 60 - bw));
                }

                int gy = by + 54;
                c.text("@mkt_you_get", rx, gy, 10.0, DIM, false, rw);
                StoragePortalScene.item(c, entry, rx, gy + 14, 18);
                c.text(entry.title() + " " + qtyText(entry), rx + 24, gy + 15, 11.0,
                        TEXT, false, rw - 26);
                c.text("@mkt_delivery_now", rx + 24, gy + 30, 10.0, MUTED, false, rw - 26);
                c.text("@mkt_seller_full", rx, gy + 50, 10.0, DIM, false, rw);
                // The hold hint appears only when a hold is needed and the buyer can afford the
                // price.
                if (holdRequired(s) && !insufficient(s, entry)) {
                    rightAlignedNote(c, s.text("@mkt_hold_hint"), x + w - 14, y + h - 58, DIM);
                }
            } else {
                var lines = c.lines(s.text(action == null ? ""
                        : action.confirmation()), 11.0, rw);
                for (int i = 0; i < Math.min(8, lines.size()); i++) {
                    c.text(lines.get(i), rx, y + 44 + i * 16, 11.0, MUTED, false, rw);
                }
            }
        }

    }

    /**
     * Label on the left in w - 120, value right-aligned; big bumps both font sizes by one.
     */
    private static void ledger(GachaScene.Canvas c, PortalState s, String label, String value,
            int x, int y, int w, int lc, int vc, boolean big) {
        c.text(label, x, y, big ? 11.0 : 10.0, lc, false, w - 120);
        double vw = c.textWidth(value, big ? 12.0 : 11.0);
        c.text(value, x + w - vw, y, big ? 12.0 : 11.0, vc, false, (int) vw + 4);
    }

    /**
     * Phases are driven only by marketMomentAge. Under reduced motion t starts at 1.4, so the
     * moment opens on the revealed item with the explosion fully grown, the text visible and no
     * coin flight or shrinking modal.
     */
    private static void moment(GachaScene.Canvas c, PortalState s, boolean reduce) {
        var e = s.marketMoment;
        var l = s.marketMomentListing;
        double t = reduce ? Math.max(1.4, s.marketMomentAge) : s.marketMomentAge;
        int tier = Math.max(0, Math.min(6, e.tier()));
        int tc = tierColor(s, tier);
        double cx = 480.0;
        double cy = 250.0;

        // Veu na propria tela durante toda a animacao
        double fade = Math.min(1.0, t / 0.15);
        GachaScene.rect(c, 14.0, 81.0, 932.0, 439.0, alpha(-16447476, 0.86 + 0.08 * fade));

        // 1. A janela de confirmacao encolhe ate o cofre.
        if (!reduce && t < 0.35) {
            // Quadratic ease-out: the 510 x 321 plate shrinks to 90 x 90 by t 0.35.
            double k = t / 0.35;
            double ease = 1.0 - (1.0 - k) * (1.0 - k);
            int mw = (int) Math.round(510.0 - 420.0 * ease);
            int mh = (int) Math.round(321.0 - 231.0 * ease);
            ChampionsPortalStyle.plate(c, (int) (cx - mw / 2.0), (int) (cy - mh / 2.0),
                    mw, mh, 6, alpha(-15656154, 1.0 - k * 0.6));
            ClanRankArt.glow(c, cx, cy, 90 - 40 * k, GOLD_HI, 0.35 * (1.0 - k));
        }

        // 2. Cofre pulsando.
        if (!reduce && t >= 0.2 && t < 0.75) {
            double pulse = 0.5 + 0.5 * Math.sin(t * 18.0);
            ChampionsPortalStyle.plate(c, (int) cx - 45, (int) cy - 45, 90, 90, 6, -1073082088);
            GachaScene.rect(c, cx - 38, cy - 45, 82, 1, alpha(GOLD, 0.4 + 0.5 * pulse));
            GachaScene.rect(c, cx - 45, cy + 44, 82, 1, alpha(GOLD, 0.4 + 0.5 * pulse));
            ClanRankArt.glow(c, cx, cy, 64, GOLD, 0.12 + 0.12 * pulse);
        }

        // 2.5. As zenis voam e convergem para o cofre.
        if (!reduce) {
            for (int i = 0; i < 9; i++) {
                // Nine coins start 0.035 s apart and each flies for 0.38 s from (820, 58) to the
                // centre with smoothstep easing; i % 3 and i % 4 vary the sideways and upward arc.
                double k = (t - 0.2 - i * 0.035) / 0.38;
                if (k <= 0 || k >= 1) {
                    continue;
                }
                double ease = k * k * (3.0 - 2.0 * k);
                double sx = 820, sy = 58;
                double px = sx + (cx - sx) * ease + Math.sin(ease * Math.PI) * ((i % 3) - 1) * 40;
                double py = sy + (cy - sy) * ease - Math.sin(ease * Math.PI) * (45 + (i % 4) * 20);
                ClanRankArt.glow(c, px + 9, py + 9, 16, GOLD, 0.4);
                c.icon(ZENI, px, py, 18);
            }
        }

        // 3. Explosao na cor da raridade + raios + anel.
        if (t >= 0.7 && t < 2.2) {
            // k grows over 0.35 s, and everything fades between 1.9 and 2.2. The ring grows past
            // its 0.6 s span until t 1.4, and alpha() clamps its negative alpha to zero.
            double k = Math.min(1.0, (t - 0.7) / 0.35);
            double fadeOut = t > 1.9 ? Math.max(0.0, 1.0 - (t - 1.9) / 0.3) : 1.0;
            ClanRankArt.rays(c, cx, cy, 30, 120 + 70 * k, 14, t * 0.6, tc, 0.30 * fadeOut);
            ClanRankArt.glow(c, cx, cy, 100 * k + 30, tc, 0.45 * fadeOut);
            if (t < 1.4) {
                double r = (t - 0.7) / 0.6;
                ClanRankArt.ring(c, cx, cy, 30 + 130 * r, 2.0, alpha(tier >= 4 ? GOLD_HI : tc, 0.9 * (1.0 - r)));
            }
            for (int i = 0; i < 10; i++) {
                // A fixed angular step spreads the ten sparks, and the ellipse is stretched 1.5
                // wide and 0.8 tall. Each spark's alpha peaks at t = 0.9 + 0.06i and fades to
                // nothing 0.6 s either side.
                double ang = i * 2.39996 + 0.5;
                double dist = 70 + (i * 37) % 75 + 60 * k;
                double px = cx + Math.cos(ang) * dist * 1.5;
                double py = cy + Math.sin(ang) * dist * 0.8;
                double a = fadeOut * Math.max(0.0, 1.0 - Math.abs((t - 0.9 - i * 0.06) / 0.6));
                if (a <= 0) {
                    continue;
                }
                int sc = i % 3 == 0 ? 3 : 2;
                int col = (i % 2 == 0 ? (tier >= 4 ? GOLD_HI : tc) : 0xFFFFFFFF);
                GachaScene.rect(c, px - 3 * sc, py, 6 * sc + 1, 1.5, alpha(col, a * 0.8));
                GachaScene.rect(c, px, py - 3 * sc, 1.5, 6 * sc + 1, alpha(col, a * 0.8));
                GachaScene.rect(c, px - 1.5, py - 1.5, 3, 3, alpha(col, a));
            }
        }

        // 4. O item salta do cofre e cresce.
        double scale = reduce ? 1.0 : t < 0.7 ? 0.0
                : t < 0.85 ? (t - 0.7) / 0.15 * 1.12
                : t < 1.0 ? 1.12 - (t - 0.85) / 0.15 * 0.12 : 1.0;

        // 5. Voa ate a aba Recompensas.
        double fly = reduce || t < 1.9 ? 0.0 : Math.min(1.0, (t - 1.9) / 0.45);
        if (scale > 0 && fly < 1.0) {
            double tx = rewardsTabX(s);
            double ty = 501;
            double ease = fly * fly;
            double ccx = cx + (tx - cx) * ease;
            double ccy = cy + (ty - cy) * ease;
            int box = (int) Math.round(84 * scale * (1.0 - 0.75 * ease));
            if (box > 6) {
                ChampionsPortalStyle.plate(c, (int) (ccx - box / 2.0 - 4), (int) (ccy - box / 2.0 - 4),
                        box + 8, box + 8, 6, -267775720);
                itemBox(c, s, e, (int) (ccx - box / 2.0), (int) (ccy - box / 2.0),
                        box, (int) Math.round(box * 0.78), tc);
            }
        }

        // Texto - enquanto o cofre abre
        if (t >= 1.05 && fly < 0.4) {
            // a is used only as a threshold, so the headline appears from t 1.15. The amount line
            // and, from 1.25, the seal show until the item has flown 40% of the way.
            double a = Math.min(1.0, (t - 1.05) / 0.2);
            if (a > 0.5) {
                String hero = s.text("@mkt_done");
                ClanRankArt.glow(c, cx, cy - 106, 150, tc, 0.22);
                c.text(hero, cx + 2, cy - 118, 27.0, 0xC0000000, true, 700);
                c.text(hero, cx, cy - 120, 27.0, tier >= 4 ? GOLD_HI : 0xFFFFFFFF, true, 700);
            }
            String who = s.text("@mkt_sent|" + e.title() + "|"
                    + Math.max(1, amount(e)));
            double sw = c.textWidth(who, 11.0) + 24;
            ChampionsPortalStyle.plate(c, (int) (cx - sw / 2.0), (int) cy + 56,
                    (int) sw, 22, 3, -536211176);
            c.text(who, cx, cy + 61, 11.0, TEXT, true, (int) sw);
            if (t >= 1.25) {
                int w = sealWidth(c, s, l, false);
                seal(c, s, l, (int) (cx - w / 2.0), (int) cy + 82, false);
            }
        }
    }

    static int amount(PortalModel.Entry entry) {
        for (String fact : entry.facts()) {
            if (fact.startsWith("@auction_quantity|")) {
                try {
                    return Integer.parseInt(fact.substring("@auction_quantity|".length()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return 1;
    }

    /**
     * Only quantities above one get a suffix, such as "x12".
     */
    static String qtyText(PortalModel.Entry entry) {
        int n = amount(entry);
        return n > 1 ? "x" + n : "";
    }

    /**
     * Rebuilds the navigation hits to find the centre of the rewards button. With five buttons of
     * 174 px it is the fourth, at 33 + 3 * 180 = 573, centre 660; without it, 820 is used.
     */
    static double rewardsTabX(PortalState s) {
        var hits = new ArrayList<PortalScene.Hit>();
        base(s, hits);
        for (var hit : hits) {
            if (hit.key().equals("root-action:inbox")) {
                return hit.x() + hit.w() / 2.0;
            }
        }
        return 820;
    }

    /**
     * Each cue id plays once, tracked in marketCues. Ticks 10–15 fire 0.1 s apart only before 0.95
     * s, and the fanfare needs tier 4 or more or a price at or above HOLD_FROM. When muted the
     * method returns before the end check, leaving marketMoment set; moment() still ends the
     * display by age.
     */
    static void cues(PortalState s, boolean muted) {
        if (s.marketMoment == null || muted) {
            return;
        }
        double t = s.marketMomentAge;
        cue(s, 0, t >= 0.0, "confirm_menu", 1.0f, 0.6f);
        for (int i = 0; i < 6; i++) {
            cue(s, 10 + i, t >= 0.25 + i * 0.1 && t < 0.95,
                    "missoes_tp_tique", 1.0f + i * 0.04f, 0.35f);
        }
        cue(s, 1, t >= 0.3, "champions_orbs_converge", 1.1f, 0.45f);
        cue(s, 2, t >= 0.8, "champions_explosion_pop", 1.2f, 0.45f);
        boolean big = s.marketMoment.tier() >= 4
                || s.marketMoment.sortValue().compareTo(HOLD_FROM) >= 0;
        cue(s, 3, big && t >= 1.05, "missoes_fanfarra_saga", 1.0f, 0.5f);
        cue(s, 4, t >= 2.3, "tp_short", 1.2f, 0.4f);
        if (t >= MOMENT_END) {
            s.marketMoment = null;
        }
    }

    private static void cue(PortalState s, int id, boolean due, String sound, float pitch, float volume) {
        // Set.add returns false for an id already present, so a cue never replays on later frames.
        if (due && s.marketCues.add(id)) {
            CoreSounds.ui(sound, pitch, volume);
        }
    }

    /**
     * Same rule feedback() uses: nothing while pending or blank; errors stay until cleared, and
     * successes last FEEDBACK_SECONDS.
     */
    static boolean feedbackVisible(PortalState s) {
        return s.feedback != null && !s.feedback.isBlank()
                && !s.pending && (s.feedbackError || s.marketFeedbackAge < FEEDBACK_SECONDS);
    }

    private static void feedback(GachaScene.Canvas c, PortalState s) {
        if (s.feedback == null || s.feedback.isBlank() || s.pending) {
            return;
        }
        boolean error = s.feedbackError;
        if (!error && s.marketFeedbackAge >= FEEDBACK_SECONDS) {
            return;
        }
        String text = s.text(s.feedback);
        // The toast is sized to the text plus 44, capped at 620, and centred on x 480.
        int w = (int) Math.min(620.0, c.textWidth(text, 11.0) + 44);
        int x = 480 - w / 2;
        int y = 461;
        ChampionsPortalStyle.plate(c, x, y, w, 24, 4, error ? -164096492 : -166715368);
        GachaScene.rect(c, x, y + 5, 1, 14, error ? RED : GREEN);
        if (error) {
            cross(c, x + 10, y + 8, RED_HI);
        } else {
            check(c, x + 9, y + 8, GREEN);
        }
        c.text(text, x + 26, y + 7, 11.0, error ? RED_HI : -3738940, false, w - 34);
    }

    /** Paints Market controls with the hover/search/focus states of the portal. */
    static void paint(GachaScene.Canvas c, PortalState s, PortalScene.Hit hit,
                      double over, boolean focused) {
        // Keys are dispatched by prefix, and the order matters. "mkt-price:use" is excluded from
        // the price-filter branch so it reaches the button branch, and anything unmatched gets a
        // plain centred button.
        String k = hit.key();
        boolean en = hit.enabled();
        if (k.startsWith("mkt-chart:")) {
            return;
        }
        // Entry hits only draw the hover or focus highlight; the row content is painted by the
        // mode drawers.
        if (k.startsWith("entry:")) {
            if (over > 0 || focused) {
                ChampionsPortalStyle.selection(c, hit.x(), hit.y(), hit.w(), hit.h(),
                        focused ? 1.0 : over, CYAN);
            }
            return;
        }
        if (k.startsWith("root-action:")) {
            // The navigation button of the current mode stays highlighted, using the same
            // management-first precedence.
            boolean active = k.equals("root-action:" + (s.marketInventory() ? "browse_inventory"
                    : s.marketManagement() ? "browse_manage" : "browse_market"));
            ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), over,
                    active || focused, en, CYAN);
            String label = s.text(hit.label());
            int badge = k.equals("root-action:inbox") ? inboxBadge(s) : 0;
            double lw = c.textWidth(label, 11.0) + (badge > 0 ? 20 : 0);
            c.text(label, hit.x() + (hit.w() - lw) / 2.0, hit.y() + (hit.h() - 10) / 2.0,
                    11.0, active ? TEXT : en ? MUTED : DIM, false, hit.w() - 8);
            if (badge > 0) {
                double bx = hit.x() + (hit.w() - lw) / 2.0 + c.textWidth(label, 11.0) + 6;
                ChampionsPortalStyle.plate(c, (int) bx, hit.y() + 8, 14, 14, 2,
                        -2050738);
                c.text(Integer.toString(badge), bx + 7, hit.y() + 11,
                        9.0, -14017528, true, 14);
            }
            return;
        }
        if (k.startsWith("mkt-group:")) {
            String id = k.substring("mkt-group:".length());
            // "All" is active when no group is set; its count is requested with an empty group id,
            // and a negative count shows no number.
            boolean active = id.equals("all") ? s.marketGroup.isEmpty() : id.equals(s.marketGroup);
            ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), over,
                    active || focused, en, CYAN);
            int count = mp(s).count(id.equals("all") ? "" : id);
            String n = count >= 0 ? Integer.toString(count) : "";
            double nw = c.textWidth(n, 10.0);
            c.text(hit.label(), hit.x() + 6, hit.y() + 6, 10.0,
                    active ? TEXT : MUTED, false, (int) (hit.w() - 14 - nw));
            if (!n.isEmpty()) {
                c.text(n, hit.x() + hit.w() - 6 - nw, hit.y() + 6, 10.0, alpha(MUTED, 0.7),
                        false, (int) nw + 4);
            }
            return;
        }
        if (k.startsWith("mkt-tier:")) {
            // Buttons light from the minimum tier upward: a minimum of 3 lights tiers 3, 4 and 5.
            int tier = Integer.parseInt(k.substring("mkt-tier:".length()));
            boolean on = s.marketMinTier >= 0 && tier >= s.marketMinTier;
            int col = tierColor(s, tier);
            ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), over,
                    on || focused, en, col);
            diamond(c, hit.x() + hit.w() / 2.0, hit.y() + hit.h() / 2.0,
                    on ? col : alpha(col, 0.45));
            return;
        }
        if (k.startsWith("mkt-seal:")) {
            // marketSeal is a bitmask: bit 1 is official only and bit 2 hides renamed items.
            boolean on = k.endsWith("official") ? ((s.marketSeal & 1) != 0) : ((s.marketSeal & 2) != 0);
            int col = k.endsWith("official") ? GOLD : SALMON;
            ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), over,
                    on || focused, en, col);
            ChampionsPortalStyle.plate(c, hit.x() + 6, hit.y() + 6, 9, 9, 1,
                    on ? col : -14009785);
            if (on) {
                GachaScene.rect(c, hit.x() + 9, hit.y() + 9, 3, 3, -16117476);
            }
            c.text(hit.label(), hit.x() + 21, hit.y() + 6, 10.0,
                    on ? TEXT : MUTED, false, hit.w() - 26);
            return;
        }
        if (k.startsWith("mkt-price:") && !k.equals("mkt-price:use")) {
            boolean min = k.endsWith("min");
            String v = min ? s.minPrice : s.maxPrice;
            // Editing is signalled by s.input naming "filter:min" or "filter:max". The caret sits
            // after the compact text and blinks with blink().
            boolean editing = s.input.equals(min ? "filter:min" : "filter:max");
            ChampionsPortalStyle.plate(c, hit.x(), hit.y(), hit.w(), hit.h(), 2,
                    -536211176);
            if (editing || focused || over > 0) {
                GachaScene.rect(c, hit.x() + 2, hit.y() + hit.h() - 1, hit.w() - 4, 1,
                        CYAN);
            }
            c.text(v.isEmpty() ? s.text(hit.label()) : compact(s, v), hit.x() + 5, hit.y() + 6,
                    10.0, v.isEmpty() ? DIM : TEXT,
                    false, hit.w() - 10);
            if (editing && blink(s)) {
                GachaScene.rect(c, hit.x() + 6 + c.textWidth(v.isEmpty() ? "" : compact(s, v), 10.0),
                        hit.y() + 5, 1, 10, CYAN);
            }
            return;
        }
        if (k.equals("search")) {
            boolean editing = s.input.equals("search");
            ChampionsPortalStyle.plate(c, hit.x(), hit.y(), hit.w(), hit.h(), 4,
                    -536211176);
            GachaScene.rect(c, hit.x() + 3, hit.y() + hit.h() - 1, hit.w() - 6, 1,
                    editing || focused || over > 0 ? CYAN : 1078618233);
            magnifier(c, hit.x() + 8, hit.y() + 6, MUTED);
            String v = s.query.isEmpty() ? s.text("@mkt_search_hint") : s.query;
            c.text(v, hit.x() + 24, hit.y() + 6, 10.0,
                    s.query.isEmpty() ? DIM : TEXT, false,
                    hit.w() - 30);
            if (editing && blink(s)) {
                GachaScene.rect(c, hit.x() + 25 + (s.query.isEmpty() ? 0 : c.textWidth(s.query, 10.0)),
                        hit.y() + 5, 1, 11, CYAN);
            }
            return;
        }
        if (k.equals("mkt-order")) {
            ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), over,
                    focused, en, CYAN);
            c.text(hit.label(), hit.x() + 8, hit.y() + 6, 10.0, TEXT, false, hit.w() - 24);
            triangleDown(c, hit.x() + hit.w() - 14, hit.y() + 9, MUTED);
            return;
        }
        // Prev and next are 76 px apart, so the page label at hit.x() + 50 falls centred between
        // the two 24 px arrows.
        if (k.equals("prev") || k.equals("next") || k.startsWith("mkt-yaw:")) {
            ChampionsPortalStyle.iconButton(c, hit.x(), hit.y(), hit.w(), hit.h(),
                    over, focused, en, CYAN);
            boolean right = k.equals("next") || k.equals("mkt-yaw:+");
            arrow(c, hit.x() + hit.w() / 2.0 - 2, hit.y() + hit.h() / 2.0 - 4,
                    right, en ? TEXT : DIM);
            if (k.equals("prev")) {
                var mdl = s.model();
                String pg = PortalPaginador.rotulo(s, s.filtered().size(), mdl.pageSize());
                c.text(pg, hit.x() + 50, hit.y() + 5, 10.0, TEXT, true, 48);
            }
            return;
        }
        if (k.startsWith("mkt-tab:")) {
            boolean active = k.endsWith("item") ? s.marketTab == 0 : s.marketTab == 1;
            ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), over,
                    active || focused, en, CYAN);
            c.text(hit.label(), hit.x() + hit.w() / 2.0, hit.y() + 5, 10.0, active ? TEXT : MUTED, true, hit.w() - 8);
            return;
        }
        if (k.startsWith("market-tab:")) {
            boolean active = k.equals("market-tab:" + s.category);
            ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), over, active || focused, en, CYAN);
            c.text(hit.label(), hit.x() + hit.w() / 2.0, hit.y() + 6, 10.0, active ? TEXT : MUTED, true, hit.w() - 8);
            return;
        }
        // The label takes 86 px and the input box starts 90 px in. Amount shows "value / max",
        // other fields are grouped digits with "0" when empty, and red marks a value the action
        // field rejects.
        if (k.startsWith("field:")) {
            String id = k.substring("field:".length());
            String v = s.fields.getOrDefault(id, "");
            boolean editing = s.input.equals(id);
            c.text(hit.label(), hit.x(), hit.y() + 6, 10.0, MUTED, false, 86);
            int fx = hit.x() + 90;
            int fw = hit.w() - 90;
            ChampionsPortalStyle.plate(c, fx, hit.y(), fw, hit.h(), 2, -536211176);
            if (id.equals("price")) {
                MarketPriceChart.varreduraUsar(c, s, fx, hit.y(), fw, hit.h(),
                        s.model().reducedMotion() || UiMotionStyle.reducedMotion());
            }
            if (editing) {
                GachaScene.rect(c, fx + 2, hit.y() + hit.h() - 1, fw - 4, 1, CYAN);
                GachaScene.rect(c, fx, hit.y() + 4, 1, hit.h() - 8, CYAN);
            } else if (over > 0 || focused) {
                GachaScene.rect(c, fx + 2, hit.y() + hit.h() - 1, fw - 4, 1, alpha(CYAN, 0.6));
            }
            var f = s.action() == null ? null
                    : s.action().fields().stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
            boolean ok = f == null || f.accepts(v);
            String shown = id.equals("amount") && f != null
                    ? v + " / " + f.max().toPlainString()
                    : fmt(s, v.isEmpty() ? "0" : v);
            c.text(shown, fx + 7, hit.y() + 6, 11.0,
                    ok ? TEXT : RED_HI, false, fw - 12);
            return;
        }
        if (k.startsWith("mkt-qty:") || k.equals("mkt-price:use")) {
            ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), over,
                    focused, en, k.equals("mkt-price:use") ? GREEN : CYAN);
            c.text(hit.label(), hit.x() + hit.w() / 2.0, hit.y() + (hit.h() - 10) / 2.0,
                    10.0, en ? TEXT : DIM, true, hit.w() - 4);
            return;
        }
        if (k.equals("mkt-moment:close")) {
            ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), over, focused, en, CYAN);
            c.text(hit.label(), hit.x() + hit.w() / 2.0, hit.y() + 10, 11.0, MUTED, true, hit.w() - 8);
            return;
        }
        if (k.equals("confirm")) {
            boolean buy = s.confirmation.equals("buy");
            int accent = buy ? GOLD : CYAN;
            // An unaffordable buy replaces the button with a disabled red "insufficient" button,
            // whatever the hold state.
            if (insufficient(s, s.entry())) {
                ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), 0.0, false, false, RED);
                c.text("@mkt_insufficient", hit.x() + hit.w() / 2.0, hit.y() + (hit.h() - 10) / 2.0,
                        11.0, RED_HI, true, hit.w() - 8);
                return;
            }
            ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), over, true, en, accent);
            // Hold progress fills the button from the left, and the hold label shows only while
            // progress is strictly between 0 and 1.
            double hold = holdRequired(s) && s.marketHoldStart != 0L
                    ? Math.min(1.0, held(s) / HOLD_SECONDS) : 0.0;
            if (hold > 0) {
                GachaScene.rect(c, hit.x() + 3, hit.y() + 3, (hit.w() - 6) * hold, hit.h() - 6, alpha(accent, 0.28));
            }
            String label = hold > 0 && hold < 1 ? "@mkt_hold" : hit.label();
            c.text(label, hit.x() + hit.w() / 2.0, hit.y() + (hit.h() - 10) / 2.0, 11.0,
                    en ? buy ? GOLD_HI : TEXT : DIM, true, hit.w() - 8);
            return;
        }
        if (k.startsWith("act:") || k.equals("back")) {
            // The buy action is the primary button. The accent is salmon for withdraw and gold for
            // rewards, and the text size drops to 10 for hits shorter than 24 px.
            boolean primary = k.endsWith("|buy");
            int accent = primary ? GOLD : k.endsWith("|remove") ? SALMON : k.endsWith("|inbox") ? GOLD : CYAN;
            ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), over,
                    primary || focused, en, accent);
            c.text(hit.label(), hit.x() + hit.w() / 2.0, hit.y() + (hit.h() - 10) / 2.0,
                    hit.h() >= 24 ? 11.0 : 10.0,
                    !en ? DIM : primary ? GOLD_HI : k.equals("back") ? MUTED : TEXT,
                    true, hit.w() - 8);
            return;
        }
        ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), over, focused, en, CYAN);
        c.text(hit.label(), hit.x() + hit.w() / 2.0, hit.y() + (hit.h() - 10) / 2.0, 10.0, en ? TEXT : DIM, true, hit.w() - 8);
    }

    /** Badge count on the rewards tab; always zero. */
    static int inboxBadge(PortalState s) {
        return 0;
    }

    /**
     * Flips every half second of s.time.
     */
    static boolean blink(PortalState s) {
        return (int) (s.time * 2) % 2 == 0;
    }

    /**
     * The tier is clamped to 0–6 before indexing the theme's tier list.
     */
    static int tierColor(PortalState s, int tier) {
        return s.model().theme().tiers().get(Math.max(0, Math.min(6, tier))).color();
    }

    /**
     * Text colours per tier, independent of the theme; tier 0 and anything outside 1–6 use TEXT.
     */
    static int tierText(int tier) {
        return switch (tier) {
            case 1 -> -4854861;
            case 2 -> -5646089;
            case 3 -> -1850633;
            case 4 -> GOLD_HI;
            case 5 -> -19524;
            case 6 -> -4654093;
            default -> TEXT;
        };
    }

    /**
     * Corner accents scale with the box. For box 34 the top accent is min(28, 15.3) and the side
     * one min(28, 12.5).
     */
    static void itemBox(GachaScene.Canvas c, PortalState s, PortalModel.Entry entry,
                        int x, int y, int box, int icon, int tc) {
        ChampionsPortalStyle.plate(c, x, y, box, box, Math.max(2, box / 9), -1073344228);
        GachaScene.rect(c, x + 4, y, Math.min(box - 6, 4 + box / 3.0), 1, alpha(tc, 0.9));
        GachaScene.rect(c, x, y + 4, 1, Math.min(box - 6, 4 + box / 4.0), alpha(tc, 0.6));
        StoragePortalScene.item(c, entry, x + (box - icon) / 2.0, y + (box - icon) / 2.0,
                icon, s.model().theme().tiers()
                        .get(Math.max(0, Math.min(6, entry.tier()))).icon());
    }

    /**
     * Only quantities over one are drawn, right-aligned using an estimated 6.2 px per character:
     * "x12" is 18.6 px.
     */
    static void qty(GachaScene.Canvas c, PortalModel.Entry entry, double right, double bottom) {
        int n = amount(entry);
        if (n <= 1) {
            return;
        }
        String q = "x" + n;
        double w = q.length() * 6.2;
        c.text(q, right - w, bottom - 11, 10.0, TEXT, false, (int) w + 6);
    }

    static int sealWidth(GachaScene.Canvas c, PortalState s,
                                 MarketPresentation.Listing l, boolean compact) {
        String label = sealLabel(s, l, compact);
        // Adds 22 when an icon is drawn and 12 otherwise, matching seal(), which starts the text
        // at 17 or 6.
        return (int) c.textWidth(label, 10.0) + (l.official() || l.renamed() ? 22 : 12);
    }

    static String sealLabel(PortalState s, MarketPresentation.Listing l, boolean compact) {
        if (l.official()) {
            // The compact official form is just "#" with the seal id; the long form is the
            // localised label.
            return compact ? "#" + l.sealId() : s.text("@mkt_official_id|" + l.sealId());
        }
        return s.text(l.renamed() ? (compact ? "@mkt_renamed_short" : "@mkt_renamed") : "@mkt_standard");
    }

    /** Layered plaquette: holder + thin line + optional shield/pencil + text. */
    static int seal(GachaScene.Canvas c, PortalState s, MarketPresentation.Listing l,
                            int x, int y, boolean compact) {
        // Returns the plaque width so callers can place the text that follows it.
        int col = l.official() ? GOLD : l.renamed() ? SALMON : MUTED;
        int face = l.official() ? -265410794 : l.renamed() ? -265412581 : -535157456;
        String label = sealLabel(s, l, compact);
        int w = sealWidth(c, s, l, compact);
        int ph = compact ? 14 : 15;
        int ty = compact ? 2 : 3;
        ChampionsPortalStyle.plate(c, x, y, w, ph, 3, face);
        GachaScene.rect(c, x, y + 3, 1, ph - 6, alpha(col, 0.9));
        int tx = x + 6;
        if (l.official()) {
            shield(c, x + 6, y + ty, col);
            tx = x + 17;
        } else if (l.renamed()) {
            pencil(c, x + 6, y + ty, col);
            tx = x + 17;
        }
        c.text(label, tx, y + ty, 10.0,
                l.official() ? GOLD_HI : l.renamed() ? SALMON_HI : MUTED,
                false, w);
        return w;
    }

    /**
     * Returns the chip width so following text can start after it.
     */
    static int chip(GachaScene.Canvas c, int x, int y, String label, int face, int rail, int color) {
        int w = (int) c.textWidth(label, 10.0) + 12;
        ChampionsPortalStyle.plate(c, x, y, w, 15, 3, face);
        GachaScene.rect(c, x, y + 3, 1, 9, rail);
        c.text(label, x + 6, y + 3, 10.0, color, false, w);
        return w;
    }

    /**
     * The currency icon sits 16 px left of the right-aligned amount.
     */
    static void price(GachaScene.Canvas c, PortalState s, BigDecimal value,
                              double right, double y, int color) {
        String v = fmt(s, value.toPlainString());
        double w = c.textWidth(v, 11.0);
        c.icon(ZENI, right - w - 16, y, 12.0);
        c.text(v, right - w, y, 11.0, color, false, (int) w + 4);
    }

    /**
     * Compares the price with the history average. A difference within ±5% reads "average" with no
     * arrow, and averages of zero or less are skipped before dividing. Average 1000 with price
     * 1200 shows 20% above; with price 960 it shows average.
     */
    static void trend(GachaScene.Canvas c, PortalState s, MarketPresentation.Listing l,
                              BigDecimal price, double right, double y) {
        if (!l.hasHistory()) {
            return;
        }
        BigDecimal avg = new BigDecimal(l.avg());
        if (avg.signum() <= 0) {
            return;
        }
        double p = price.subtract(avg).doubleValue() / avg.doubleValue();
        int pct = (int) Math.round(Math.abs(p) * 100.0);
        String t;
        int col;
        boolean up = false;
        boolean arrow = true;
        if (Math.abs(p) < 0.05) {
            t = s.text("@mkt_average");
            col = MUTED;
            arrow = false;
        } else if (p < 0) {
            t = s.text("@mkt_below|" + pct);
            col = GREEN;
        } else {
            t = s.text("@mkt_above|" + pct);
            col = SALMON;
            up = true;
        }
        double w = c.textWidth(t, 10.0);
        c.text(t, right - w, y, 10.0, col, false, (int) w + 4);
        if (arrow) {
            if (up) {
                triangleUp(c, right - w - 10, y + 3, col);
            } else {
                triangleDown(c, right - w - 10, y + 3, col);
            }
        }
    }

    static void clock(GachaScene.Canvas c, PortalState s, MarketPresentation.Listing l,
                              double right, double y) {
        if (l.duration() <= 0) {
            return;
        }
        // Under 28,800 seconds (eight hours) left turns salmon. The bar shows the remaining
        // fraction of the duration, at least 1 px: 43,200 of 86,400 fills 15 px.
        boolean soon = l.expiresIn() < 28800;
        int col = soon ? SALMON : MUTED;
        int bw = 30;
        GachaScene.rect(c, right - bw, y + 5, bw, 3, -1073082088);
        GachaScene.rect(c, right - bw, y + 5,
                Math.max(1, bw * Math.min(1.0, l.expiresIn() / l.duration())), 3,
                alpha(soon ? SALMON : CYAN, 0.85));
        String t = duration(l.expiresIn());
        double w = c.textWidth(t, 10.0);
        c.text(t, right - bw - 6 - w, y, 10.0, col, false, (int) w + 4);
        clockIcon(c, right - bw - 6 - w - 12, y + 1, col);
    }

    static void clockLeft(GachaScene.Canvas c, PortalState s,
                                  MarketPresentation.Listing l, double x, double y) {
        // Same rules as clock(), laid out left to right: icon, text, then the bar.
        if (l.duration() <= 0) {
            return;
        }
        boolean soon = l.expiresIn() < 28800;
        int col = soon ? SALMON : MUTED;
        clockIcon(c, x, y + 1, col);
        String t = duration(l.expiresIn());
        c.text(t, x + 12, y, 10.0, col, false, 80);
        double w = c.textWidth(t, 10.0);
        GachaScene.rect(c, x + 18 + w, y + 5, 30, 3, -1073082088);
        GachaScene.rect(c, x + 18 + w, y + 5,
                Math.max(1, 30 * Math.min(1.0, l.expiresIn() / l.duration())), 3,
                alpha(soon ? SALMON : CYAN, 0.85));
    }

    /**
     * 93,784 s gives "1d 02h" and 3,900 s gives "1h 05m". Anything under a minute, including 0 or
     * negative values, reads "1min".
     */
    static String duration(double seconds) {
        long s = Math.max(0, Math.round(seconds));
        long d = s / 86400;
        long h = s % 86400 / 3600;
        long m = s % 3600 / 60;
        if (d > 0) {
            return d + "d " + (h < 10 ? "0" : "") + h + "h";
        }
        if (h > 0) {
            return h + "h " + (m < 10 ? "0" : "") + m + "m";
        }
        return Math.max(1, m) + "min";
    }

    /** Price band with the average and the typed price marked on it. */
    static void band(GachaScene.Canvas c, PortalState s, MarketPresentation.Listing l,
                             int x, int y, int w) {
        // low, high and avg must be plain decimal strings. The span is at least 1 so equal bounds
        // don't divide by zero. Markers are clamped to the band: low 100, high 300 and avg 250 put
        // the green mark at 0.75 of w. An invalid typed price draws no cyan marker.
        BigDecimal low = new BigDecimal(l.low());
        BigDecimal high = new BigDecimal(l.high());
        BigDecimal avg = new BigDecimal(l.avg());
        String priceText = s.fields.getOrDefault("price", "");
        BigDecimal mine = null;
        try {
            mine = priceText.isEmpty() ? null : PortalModel.decimal(priceText);
        } catch (IllegalArgumentException ignored) {
            // an invalid price draws no marker
        }
        double span = Math.max(1.0, high.subtract(low).doubleValue());
        GachaScene.rect(c, x, y + 5, w, 4, -1073082088);
        GachaScene.rect(c, x, y + 5, w, 4, alpha(GREEN, 0.25));
        double km = Math.max(0.0, Math.min(1.0, avg.subtract(low).doubleValue() / span));
        GachaScene.rect(c, x + w * km - 1, y + 2, 2, 10, GREEN);
        if (mine != null) {
            double k = Math.max(0.0, Math.min(1.0, mine.subtract(low).doubleValue() / span));
            GachaScene.rect(c, x + w * k - 1.5, y, 3, 14, CYAN);
            triangleDown(c, x + w * k - 3, y - 7, CYAN);
        }
        c.text(compact(s, l.low()), x, y + 17, 10.0, DIM, false, 80);
        c.text(s.text("@mkt_median|" + compact(s, l.avg())),
                x + w / 2.0, y + 17, 10.0, GREEN, true, w - 120);
        String hv = compact(s, l.high());
        double hw = c.textWidth(hv, 10.0);
        c.text(hv, x + w - hw, y + 17, 10.0, DIM, false, (int) hw + 4);
    }

    /** Short price form for thousands and millions. */
    static String compact(PortalState s, String plain) {
        // Non-numeric input is returned unchanged. Millions round to one decimal and drop ".0":
        // 2,500,000 gives "2.5M" in en_us, "2,5 mi" in pt_br and "2,5 M" otherwise. Thousands
        // truncate: 1,999 gives "1k" or "1 mil". Values under 1,000 stay plain.
        BigDecimal v;
        try {
            v = new BigDecimal(plain);
        } catch (NumberFormatException e) {
            return plain;
        }
        boolean en = s.language.equals("en_us");
        char dec = en ? '.' : ',';
        if (v.compareTo(new BigDecimal(1_000_000)) >= 0) {
            String d = String.format(Locale.ROOT, "%.1f", v.doubleValue() / 1_000_000);
            if (d.endsWith(".0")) {
                d = d.substring(0, d.length() - 2);
            }
            return d.replace('.', dec) + (en ? "M" : s.language.equals("pt_br") ? " mi" : " M");
        }
        if (v.compareTo(new BigDecimal(1_000)) >= 0) {
            long k = v.longValue() / 1000L;
            return k + (en || s.language.equals("fr_fr") ? "k" : " mil");
        }
        return v.toPlainString();
    }

    /**
     * Small pixel glyphs built from rectangles, about 8 px square, drawn with their top-left
     * corner at x, y.
     */
    static void shield(GachaScene.Canvas c, double x, double y, int col) {
        GachaScene.rect(c, x, y, 8, 5, col);
        GachaScene.rect(c, x + 1, y + 5, 6, 2, col);
        GachaScene.rect(c, x + 2, y + 7, 4, 1, col);
        GachaScene.rect(c, x + 3, y + 8, 2, 1, col);
        GachaScene.rect(c, x + 1, y + 1, 2, 1, alpha(0xFFFFFFFF, 0.5));
    }

    static void pencil(GachaScene.Canvas c, double x, double y, int col) {
        for (int i = 0; i < 6; i++) {
            GachaScene.rect(c, x + 2 + i, y + 6 - i, 2, 2, col);
        }
        GachaScene.rect(c, x, y + 7, 2, 1, alpha(col, 0.6));
    }

    static void cross(GachaScene.Canvas c, double x, double y, int col) {
        for (int i = 0; i < 8; i++) {
            GachaScene.rect(c, x + i, y + i, 1.5, 1.5, col);
            GachaScene.rect(c, x + 7 - i, y + i, 1.5, 1.5, col);
        }
    }

    static void check(GachaScene.Canvas c, double x, double y, int col) {
        GachaScene.rect(c, x, y + 3, 1.5, 2, col);
        GachaScene.rect(c, x + 1, y + 4, 1.5, 2, col);
        GachaScene.rect(c, x + 2, y + 5, 1.5, 2, col);
        GachaScene.rect(c, x + 3, y + 4, 1.5, 2, col);
        GachaScene.rect(c, x + 4, y + 3, 1.5, 2, col);
        GachaScene.rect(c, x + 5, y + 2, 1.5, 2, col);
        GachaScene.rect(c, x + 6, y + 1, 1.5, 2, col);
        GachaScene.rect(c, x + 7, y, 1.5, 2, col);
    }

    static void person(GachaScene.Canvas c, double x, double y, int col) {
        GachaScene.rect(c, x + 3, y, 4, 4, col);
        GachaScene.rect(c, x + 1, y + 5, 8, 4, col);
    }

    static void clockIcon(GachaScene.Canvas c, double x, double y, int col) {
        GachaScene.rect(c, x + 1, y, 6, 1, col);
        GachaScene.rect(c, x + 1, y + 8, 6, 1, col);
        GachaScene.rect(c, x, y + 1, 1, 7, col);
        GachaScene.rect(c, x + 7, y + 1, 1, 7, col);
        GachaScene.rect(c, x + 3.5, y + 2, 1, 3, col);
        GachaScene.rect(c, x + 3.5, y + 4, 2, 1, col);
    }

    static void magnifier(GachaScene.Canvas c, double x, double y, int col) {
        GachaScene.rect(c, x + 1, y, 5, 1, col);
        GachaScene.rect(c, x + 1, y + 6, 5, 1, col);
        GachaScene.rect(c, x, y + 1, 1, 5, col);
        GachaScene.rect(c, x + 6, y + 1, 1, 5, col);
        for (int i = 0; i < 3; i++) {
            GachaScene.rect(c, x + 6 + i, y + 6 + i, 1.5, 1.5, col);
        }
    }

    static void diamond(GachaScene.Canvas c, double cx, double cy, int col) {
        c.triangle(cx, cy - 5, col, cx + 5, cy, col, cx, cy + 5, col);
        c.triangle(cx, cy - 5, col, cx, cy + 5, col, cx - 5, cy, col);
        GachaScene.rect(c, cx - 2, cy - 2, 1.5, 1.5, alpha(0xFFFFFFFF, 0.45));
    }

    static void triangleDown(GachaScene.Canvas c, double x, double y, int col) {
        c.triangle(x, y, col, x + 7, y, col, x + 3.5, y + 4, col);
    }

    static void triangleUp(GachaScene.Canvas c, double x, double y, int col) {
        c.triangle(x + 3.5, y, col, x + 7, y + 4, col, x, y + 4, col);
    }

    /**
     * Filled triangle 5 px wide and 8 px tall pointing right or left.
     */
    static void arrow(GachaScene.Canvas c, double x, double y, boolean right, int col) {
        if (right) {
            c.triangle(x, y, col, x + 5, y + 4, col, x, y + 8, col);
        } else {
            c.triangle(x + 5, y, col, x + 5, y + 8, col, x, y + 4, col);
        }
    }

    static void arrowRight(GachaScene.Canvas c, double x, double y, int col) {
        c.triangle(x, y, col, x + 5, y + 4, col, x, y + 8, col);
    }

    /** "Not equal" sign drawn from rects: two bars and a diagonal stroke. */
    static void neq(GachaScene.Canvas c, double x, double y, int col) {
        GachaScene.rect(c, x, y + 4, 14, 2, col);
        GachaScene.rect(c, x, y + 10, 14, 2, col);
        for (int i = 0; i < 14; i++) {
            GachaScene.rect(c, x + 9 - i * 0.5, y + i, 1.5, 1, col);
        }
    }

    /**
     * Scales the colour's existing alpha byte by a, clamped to [0, 1], keeping the RGB. An opaque
     * colour at 0.5 gets 128; shifted into the top byte this yields a negative int, like the
     * constants above.
     */
    static int alpha(int color, double a) {
        return (int) Math.round(Math.max(0, Math.min(1, a)) * ((color >>> 24) & 0xFF)) << 24 | (color & 0xFFFFFF);
    }

    static String fmt(PortalState s, String plain) {
        if (plain == null || plain.isEmpty()) {
            return "";
        }
        // Any fraction is cut off, not rounded, and the digits are grouped by three with ',' for
        // en_us, a space for fr_fr and '.' otherwise. "1234567.89" in en_us gives "1,234,567".
        String digits = plain.contains(".") ? plain.substring(0, plain.indexOf('.')) : plain;
        char sep = s.language.equals("en_us") ? ',' : s.language.equals("fr_fr") ? ' ' : '.';
        var out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(sep);
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }
}
