/*
 * Builds the portal's store screen for three store kinds, zeni, rift and lumens, chosen by flags
 * on the current model's StorePresentation. On each frame controls() returns the clickable hits,
 * and only one layer is clickable at a time: the post-purchase moment buttons, the confirm modal
 * buttons, or the background layout from base() with categories, search, page cells, inspector
 * buttons and bottom navigation. draw() paints panels and rows, then repaints the same base() hits
 * through paint(); overlay() adds the modal, the moment animation or the feedback toast on top.
 * Shared geometry helpers (top, height, listX, cell, qtyY) keep hit boxes and drawing aligned.
 * Prices, pack counts, balance-after and blocking all derive from the inspected entry's Offer and
 * s.storeQty, while cues() plays each moment sound once and ends the moment.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalModel.Entry;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.StorePresentation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Cena da loja do portal: desenha e mapeia os controles das lojas zeni, rift e lumens.
 */
final class StorePortalScene {
    // A partir deste custo em lumens, a confirmação exige manter pressionado; abaixo disso a compra continua rápida.
    static final java.math.BigDecimal HOLD_FROM_LUMENS = new java.math.BigDecimal(1000);
    // Paleta fixa por loja: a mesma Scene desenha zeni âmbar, rift roxo e lumens ciano sem as misturar.
    static final int AMBER = -1325720;
    /**
     * Each _HI constant is the brighter partner of the base accent above it; accentHi returns it
     * for prices, titles and selected text.
     */
    static final int AMBER_HI = -6234;
    static final int RIFT = -4748033;
    static final int RIFT_HI = -2308353;
    static final int LUM = -8522778;
    static final int LUM_HI = -2686982;

    static final String ICON_ZENI = "championscore:textures/legacy/necrotempus/textures/iconzeni.png";
    /**
     * ICON_ESS and ESSENCE_GLYPH_BITMAP hold the same texture path; icon() and the rift rail read
     * ESSENCE_GLYPH_BITMAP.
     */
    static final String ICON_ESS = "championscore:textures/glyphs/u2394.png";
    static final String ICON_LUM = "championscore:textures/legacy/necrotempus/textures/iconlumen.png";
    static final String ESSENCE_GLYPH_BITMAP = "championscore:textures/glyphs/u2394.png";

    // Geometria compartilhada entre desenho e hitboxes.
    static final int TOP = 87, H = 372, NAV_Y = 486, NAV_H = 30, INS_X = 621, INS_W = 306, STRIP_H = 28;
    /**
     * Length in seconds of the post-purchase moment: moment(s) reports false from this age on, and
     * cues() sets storeMoment to null once storeMomentAge reaches it.
     */
    static final double MOMENT_END = 3.0;
    // Tempo de pressão exigido para confirmar compras altas em lumens.
    static final double HOLD_SECONDS = 0.6;
    // Feedback de sucesso some após este tempo; erros permanecem.
    static final double FEEDBACK_SECONDS = 4.0;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private StorePortalScene() {
    }

    /**
     * The scene applies only to shop models whose store presentation reports present().
     */
    static boolean supports(PortalModel m) {
        return m.isShop() && m.store().present();
    }

    /**
     * Re-reads the presentation from the state's current model on every call, so helpers always
     * see the latest server data.
     */
    static StorePresentation sp(PortalState s) {
        return s.model().store();
    }

    /**
     * Zeni is tested first, then rift; any presentation that is neither gets the lumens accent,
     * even if lumens() is false.
     */
    static int accent(PortalState s) {
        StorePresentation p = sp(s);
        return p.zeni() ? AMBER : p.rift() ? RIFT : LUM;
    }

    static int accentHi(PortalState s) {
        StorePresentation p = sp(s);
        return p.zeni() ? AMBER_HI : p.rift() ? RIFT_HI : LUM_HI;
    }

    static String icon(String currency) {
        return switch (currency) {
            case "essencias" -> ESSENCE_GLYPH_BITMAP;
            case "lumens" -> ICON_LUM;
            default -> ICON_ZENI;
        };
    }

    /**
     * The moment counts as visible only while an entry is recorded and its age is under 3.0 s; at
     * 2.99 it is true, at 3.0 it is false even before cues() clears the field.
     */
    static boolean moment(PortalState s) {
        return s.storeMoment != null && s.storeMomentAge < MOMENT_END;
    }

    /**
     * Any non-empty confirmation string opens the modal; holdRequired additionally checks that the
     * confirmation is "buy".
     */
    static boolean modal(PortalState s) {
        return !s.confirmation.isEmpty();
    }

    // Lumens reserva espaço acima do conteúdo para a faixa de efeitos ativos.
    static int top(PortalState s) {
        // With TOP 87 and STRIP_H 28, lumens content starts at 87 + 28 + 8 = 123; the other stores
        // start at 87.
        return sp(s).lumens() ? TOP + STRIP_H + 8 : TOP;
    }

    static int height(PortalState s) {
        // The bottom edge stays at TOP + H = 459 for every store, so the lumens strip shrinks the
        // panels: 459 - 123 = 336 for lumens, 372 for the others.
        return TOP + H - top(s);
    }

    static int railW(PortalState s) {
        // Rift gets a wider category rail, 174 against 150, which pushes the list to the right.
        return sp(s).rift() ? 174 : 150;
    }

    static int listX(PortalState s) {
        // The list starts after the rail at x 33 with a 9 px gap: 33 + 150 + 9 = 192 for zeni and
        // lumens, 216 for rift.
        return 33 + railW(s) + 9;
    }

    static int listW(PortalState s) {
        // The list ends at x 612, left of the inspector at INS_X 621, so its width is 420 for zeni
        // and lumens and 396 for rift.
        return 612 - listX(s);
    }

    static int pageSize(PortalState s) {
        // Clamped to at least 1 so page slicing and the cell height divisions never work with a
        // zero page size.
        return Math.max(1, s.model().pageSize());
    }

    /**
     * Slices the filtered rows for s.page, with both bounds clamped to the list size so a page
     * past the end yields an empty view instead of throwing. Example with 25 rows and size 12:
     * page 2 gives from 24, to 25, one row; page 3 gives from 25 and to 25, empty. The result is a
     * subList view of the filtered list.
     */
    static List<PortalModel.Entry> page(PortalState s) {
        List<PortalModel.Entry> rows = s.filtered();
        int size = pageSize(s);
        int from = Math.min(rows.size(), s.page * size);
        int to = Math.min(rows.size(), from + size);
        return rows.subList(from, to);
    }

    /**
     * The receipts view has no inspector, so it yields null; an explicit selection from s.entry()
     * wins; otherwise the first row of the current page is inspected, so the inspector is filled
     * without a click, and null results only when the page is empty.
     */
    static Entry inspected(PortalState s) {
        if (s.storeReceipts)
            return null;
        Entry e = s.entry();
        if (e != null)
            return e;
        List<Entry> rows = page(s);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * A null entry maps to Offer.EMPTY so callers can read offer fields without null checks.
     */
    static StorePresentation.Offer offer(PortalState s, Entry e) {
        return e == null ? StorePresentation.Offer.EMPTY : sp(s).offer(e.id());
    }

    /**
     * A non-empty offer price wins and is parsed with new BigDecimal, which throws
     * NumberFormatException on non-numeric text; an empty price falls back to the entry's
     * sortValue, or zero when there is no entry.
     */
    static BigDecimal price(StorePresentation.Offer o, Entry e) {
        return !o.price().isEmpty() ? new BigDecimal(o.price()) : e == null ? BigDecimal.ZERO : e.sortValue();
    }

    /**
     * An offer without its own currency inherits the store's currency.
     */
    static String currency(PortalState s, StorePresentation.Offer o) {
        return o.currency().isEmpty() ? sp(s).currency() : o.currency();
    }

    /**
     * Only quantity offers use storeQty, clamped between 1 and o.packs(): storeQty 7 with 5 packs
     * gives 5, storeQty 0 gives 1, and packs 0 still gives 1. Other offers always count as one
     * pack.
     */
    static int packs(PortalState s, StorePresentation.Offer o) {
        return o.quantity() ? Math.max(1, Math.min(o.packs(), s.storeQty)) : 1;
    }

    /**
     * Unit price times pack count, for example 250 × 3 packs = 750.
     */
    static BigDecimal total(PortalState s, Entry e) {
        StorePresentation.Offer o = offer(s, e);
        return price(o, e).multiply(BigDecimal.valueOf(packs(s, o)));
    }

    // Saldo após a compra; null quando a troca é por materiais ou a moeda da oferta não é a do saldo exibido.
    static BigDecimal after(PortalState s, Entry e) {
        StorePresentation.Offer o = offer(s, e);
        String bal = sp(s).balance();
        // An empty balance also returns null, so in that case blocked() never reports a funds
        // shortfall locally.
        if (bal.isEmpty() || o.materials() || !currency(s, o).equals(sp(s).currency()))
            return null;
        // A negative result means the balance does not cover the purchase: balance 500 and total
        // 750 give -250, which blocked() treats as blocking and the inspectors show as a missing
        // 250.
        return new BigDecimal(bal).subtract(total(s, e));
    }

    /**
     * The requirement scales with the pack count and is computed from have and need directly
     * rather than from m.ok(): need 4 over 3 packs requires 12, so having 10 is short.
     */
    static boolean shortOfMaterials(PortalState s, StorePresentation.Offer o) {
        int n = packs(s, o);
        for (var m : o.mats())
            if (m.have() < m.need() * n)
                return true;
        return false;
    }

    /**
     * Checks in order: no entry, a server lock, a negative balance after purchase, then a material
     * shortfall for trade offers. Currency offers whose after() is null (other currency or empty
     * balance) are not blocked for funds here.
     */
    static boolean blocked(PortalState s, Entry e) {
        if (e == null)
            return true;
        StorePresentation.Offer o = offer(s, e);
        if (o.locked())
            return true;
        BigDecimal a = after(s, e);
        if (a != null && a.signum() < 0)
            return true;
        return o.materials() && shortOfMaterials(s, o);
    }

    // Rótulo do botão de compra quando ela está bloqueada.
    static String reasonLabel(PortalState s, StorePresentation.Offer o, Entry e) {
        // A lock whose reason is "funds" falls through to the currency-specific insufficient label
        // below; any other lock reason becomes a key built from that reason.
        if (o.locked() && !o.reason().equals("funds"))
            return "@st_reason_" + o.reason();
        if (o.materials())
            return "@st_reason_materials";
        // Reached for unlocked blocks, such as a negative balance after purchase; unknown
        // currencies get the generic funds key.
        return switch (currency(s, o)) {
            case "essencias" -> "@st_ess_insufficient";
            case "lumens" -> "@st_lum_insufficient";
            default -> "@st_reason_funds";
        };
    }

    // Texto enviado pelo servidor tem precedência sobre o motivo calculado localmente.
    static String reasonShort(PortalState s, StorePresentation.Offer o, Entry e) {
        if (!o.reasonText().isEmpty())
            return s.text(o.reasonText());
        // For a funds reason the server's missing amount is shown, shortened through
        // MarketPortalScene.compact.
        if (o.reason().equals("funds") && !o.missing().isEmpty())
            return s.text("@st_missing|" + MarketPortalScene.compact(s, o.missing()));
        if (o.materials()) {
            // Counts unmet materials; name keeps the last unmet one seen, which is the only one
            // when miss is 1.
            long miss = 0;
            String name = "";
            for (var m : o.mats())
                if (!m.ok()) {
                    miss++;
                    name = m.name();
                }
            // With exactly one shortfall, the materials are scanned again to find it and report
            // its missing count together with its translated name.
            if (miss == 1)
                for (var m : o.mats())
                    if (!m.ok())
                        return s.text("@st_missing_mat|" + m.missing() + "|" + s.text(name));
            if (miss > 1)
                return s.text("@st_missing_mats|" + miss);
        }
        // Falls back to the generic reason key; an empty string means no reason at all, which
        // callers treat as nothing to draw.
        if (!o.reason().isEmpty())
            return s.text("@st_reason_" + o.reason());
        return "";
    }

    // Zeni e essências continuam rápidas; lumens altos pedem intenção sem punir compras pequenas.
    static boolean holdRequired(PortalState s) {
        if (!s.confirmation.equals("buy") || s.entry() == null || !sp(s).lumens())
            return false;
        // The total includes packs, so 400 lumens × 3 = 1200 requires holding, 999 does not, and
        // exactly 1000 does.
        return total(s, s.entry()).compareTo(HOLD_FROM_LUMENS) >= 0;
    }

    /**
     * A start of 0 means the button is not being held; otherwise the elapsed time since the
     * recorded System.nanoTime value is converted to seconds.
     */
    static double held(PortalState s) {
        return s.storeHoldStart == 0 ? 0 : (System.nanoTime() - s.storeHoldStart) / 1e9;
    }

    /**
     * Passes at once when no hold is required; otherwise the press must have lasted at least 0.6
     * s.
     */
    static boolean holdSatisfied(PortalState s) {
        return !holdRequired(s) || held(s) >= HOLD_SECONDS;
    }

    // Momento de compra e modal substituem os controles de fundo.
    static List<PortalScene.Hit> controls(PortalState s) {
        List<PortalScene.Hit> h = new ArrayList<>();
        if (moment(s)) {
            // Moment buttons sit at y 362 centred on x 480; in the two-button layout Continue
            // starts at 480 - 168 - 6 = 306 and the rifts button at 486.
            int bw = 168, cx = 480, y = 362;
            // The rifts shortcut needs the rift store, a store_rifts action in the model, and a
            // material trade for the moment's entry, looked up through the current presentation
            // rather than storeMomentOffer.
            boolean rifts = sp(s).rift() && hasAction(s, "store_rifts") && offer(s, s.storeMoment).materials();
            if (rifts) {
                h.add(new PortalScene.Hit("st-moment:close", "@st_continue", cx - bw - 6, y, bw, 30, true));
                h.add(new PortalScene.Hit("act:|store_rifts", "@st_open_rifts", cx + 6, y, bw, 30, true));
            } else
                h.add(new PortalScene.Hit("st-moment:close", "@st_continue", cx - bw / 2, y, bw, 30, true));
            // Returning early keeps every background control out of the hit list while the moment
            // plays.
            return h;
        }
        if (modal(s)) {
            // Same frame as confirmModal: x 225, y 111, 510 × 321. Each button is (510 - 30) / 2 =
            // 240 wide, and yb = 111 + 321 - 42 = 390.
            int x = 225, y = 111, w = 510, hh = 321, bw = (w - 30) / 2, yb = y + hh - 42;
            // Cancel is disabled while a request is pending, so the modal cannot close
            // mid-request.
            h.add(new PortalScene.Hit("back", "@st_cancel", x + 10, yb, bw, 30, !s.pending));
            // The confirm label switches to the pending key during a request; it is enabled only
            // when the state allows confirming and the selected entry is not blocked.
            h.add(new PortalScene.Hit("confirm", s.pending ? "@commerce_pending" : "@st_confirm", x + 20 + bw, yb, bw,
                    30, s.canConfirm() && !blocked(s, s.entry())));
            return h;
        }
        base(s, h);
        return h;
    }

    /**
     * Appends the background hits to h. The receipts view skips the rail, search, rows, pager and
     * inspector but keeps the bottom navigation so the user can leave it.
     */
    static void base(PortalState s, List<PortalScene.Hit> h) {
        boolean p = s.pending;
        PortalModel m = s.model();
        if (!s.storeReceipts) {
            int top = top(s), rw = railW(s);
            int y = top + 26;
            for (var cat : m.categories()) {
                // Categories start 26 below the top and step 24; the loop stops once y passes top
                // + 194, so at most 8 fit (offsets 26, 50 … 194), matching the 8-row cap that
                // rail() assumes.
                if (y > top + 26 + 168)
                    break;
                h.add(new PortalScene.Hit("category:" + cat.id(), cat.title(), 40, y, rw - 14, 21, !p));
                y += 24;
            }
            int lx = listX(s), lw = listW(s);
            // The search hit's label is the current query, or the store-specific hint key when the
            // query is empty.
            h.add(new PortalScene.Hit("search", s.query.isEmpty() ? searchHint(s) : s.query, lx + 9, top + 9,
                    lw - 18, 22, !p));
            List<Entry> rows = page(s);
            // One "entry:<id>" hit per visible row, using the same cell() rectangles that list()
            // draws into.
            for (int i = 0; i < rows.size(); i++) {
                var b = cell(s, i);
                h.add(new PortalScene.Hit("entry:" + rows.get(i).id(), rows.get(i).title(), b[0], b[1], b[2], b[3], !p));
            }
            // The pager exists only when the filtered rows exceed one page.
            if (s.filtered().size() > pageSize(s)) {
                int py = top + height(s) - 30;
                // Previous is enabled past the first page.
                h.add(new PortalScene.Hit("prev", "◀", lx + lw - 9 - 100, py, 24, 21, !p && s.page > 0));
                // Next stays enabled while rows remain beyond this page: with 25 rows and size 12,
                // page 1 checks 24 < 25 and is enabled, page 2 checks 36 < 25 and is not.
                h.add(new PortalScene.Hit("next", "▶", lx + lw - 9 - 24, py, 24, 21, !p
                        && (s.page + 1) * pageSize(s) < s.filtered().size()));
            }
            inspectorHits(s, h);
        }
        List<StorePresentation.Nav> nav = sp(s).nav();
        int n = nav.size();
        if (n > 0) {
            // The 894 px bar is split evenly with 6 px gaps; for 4 targets each cell is (894 - 18)
            // / 4 = 219 wide.
            int gap = 6, cell = (894 - (n - 1) * gap) / n, x = 33;
            for (var v : nav) {
                // A "receipts" target toggles the receipts view, the current store's own target
                // returns to the shop, and every other target becomes an action key
                // "act:|<action>".
                String key = v.target().equals("receipts") ? "st-receipts"
                        : v.target().equals(sp(s).store()) ? "st-shop" : "act:|" + v.action();
                // Local st- keys are enabled whenever nothing is pending; action keys also need
                // the model to offer that action.
                boolean en = !p && (key.startsWith("st-") || hasAction(s, v.action()));
                h.add(new PortalScene.Hit(key, "@st_nav_" + v.target(), x, NAV_Y, cell, NAV_H, en));
                x += cell + gap;
            }
        }
    }

    /**
     * The hint key depends on the store id, so each store can show its own placeholder.
     */
    static String searchHint(PortalState s) {
        return "@st_search_" + sp(s).store();
    }

    /**
     * Returns {x, y, w, h} for row i. util is the panel height minus 36 when the pager shows, else
     * minus 8. Zeni example with list width 420, page size 12 and the pager shown: w = (420 - 30)
     * / 3 = 130, rows = 4, util = 336, hh = min(102, (336 - 38 - 18) / 4) = 70, so cell 4 (column
     * 1, row 1) lands at x 192 + 9 + 136 = 337, y 87 + 38 + 76 = 201.
     */
    static int[] cell(PortalState s, int i) {
        int top = top(s), lx = listX(s), lw = listW(s), util = height(s) - (s.filtered().size() > pageSize(s) ? 36 : 8);
        int size = pageSize(s);
        if (sp(s).zeni()) {
            // Grade de 3 colunas; a altura se limita ao espaço útil do painel.
            int w = (lw - 18 - 12) / 3, rows = (size + 2) / 3;
            // Math.max(1, rows) guards the division; the 102 px cap keeps tiles from stretching
            // when a page has few rows.
            int hh = Math.min(102, (util - 38 - (rows - 1) * 6) / Math.max(1, rows));
            return new int[] { lx + 9 + (i % 3) * (w + 6), top + 38 + (i / 3) * (hh + 6), w, hh };
        }
        if (sp(s).lumens()) {
            // Lumens uses two columns with an 8 px gap: (420 - 26) / 2 = 197 wide, with (size + 1)
            // / 2 rows.
            int w = (lw - 18 - 8) / 2, rows = (size + 1) / 2;
            int hh = Math.min(94, (util - 38 - (rows - 1) * 6) / Math.max(1, rows));
            return new int[] { lx + 9 + (i % 2) * (w + 8), top + 38 + (i / 2) * (hh + 6), w, hh };
        }
        // Rift uses one column starting at top + 52, leaving room for the offers count drawn at
        // top + 37. Each step is at most 48 px: with util 364 and page size 8 it is (364 - 52) / 8
        // = 39, and each row is 35 tall.
        int passo = Math.min(48, (util - 52) / Math.max(1, size));
        return new int[] { lx + 9, top + 52 + i * passo, lw - 18, passo - 4 };
    }

    /**
     * Adds hits for the inspected entry only, so an empty page adds no inspector controls.
     */
    static void inspectorHits(PortalState s, List<PortalScene.Hit> h) {
        Entry e = inspected(s);
        if (e == null)
            return;
        StorePresentation.Offer o = offer(s, e);
        boolean p = s.pending;
        int top = top(s), hh = height(s);
        // Outfit offers get item and character tabs at the top of the inspector, always enabled.
        if (o.outfit()) {
            int tw = 141;
            h.add(new PortalScene.Hit("st-tab:item", "@st_item", 630, top + 8, tw, 20, true));
            h.add(new PortalScene.Hit("st-tab:char", "@st_tab_char", 636 + tw, top + 8, tw, 20, true));
            // Yaw arrows exist only on the character tab (storeTab 1), flanking the preview drawn
            // by riftInspector.
            if (s.storeTab == 1) {
                h.add(new PortalScene.Hit("st-yaw:-", "◀", 635, top + 90, 22, 26, true));
                h.add(new PortalScene.Hit("st-yaw:+", "▶", 891, top + 90, 22, 26, true));
            }
        }
        // Quantity buttons share the row at qtyY: minus is disabled at 1, plus at the offer's pack
        // limit, x5 needs at least 5 packs, and max is always enabled unless a request is pending.
        if (o.quantity()) {
            int qy = qtyY(s), x = 635;
            h.add(new PortalScene.Hit("st-qty:-", "−", x, qy, 24, 24, !p && s.storeQty > 1));
            h.add(new PortalScene.Hit("st-qty:+", "+", x + 120, qy, 24, 24, !p && s.storeQty < o.packs()));
            h.add(new PortalScene.Hit("st-qty:x5", "x5", x + 150, qy, 34, 24, !p && o.packs() >= 5));
            h.add(new PortalScene.Hit("st-qty:max", "@st_max", x + 190, qy, 48, 24, !p));
        }
        // The buy hit exists only if the entry lists a "buy" action; its key carries the entry id
        // so the action handler knows the target.
        var buy = e.actions().stream().filter(x -> x.id().equals("buy")).findFirst().orElse(null);
        if (buy != null) {
            // It sits 36 px above the panel bottom and is enabled only when nothing is pending,
            // the model permits the action, and blocked() is false.
            h.add(new PortalScene.Hit("act:" + e.id() + "|buy", buyLabel(s, e), 633, top + hh - 36, 282, 27,
                    !p && s.model().permitted(e, buy) && !blocked(s, e)));
        }
    }

    /**
     * A fixed y shared by the quantity hitboxes, qtyBlock and the owned line in counter(), so hits
     * and drawing stay aligned whatever the store.
     */
    static int qtyY(PortalState s) {
        return 281;
    }

    /**
     * A blocked offer shows why it is blocked; an offer whose reason is "active" offers to extend;
     * otherwise trade or buy depending on whether it costs materials.
     */
    static String buyLabel(PortalState s, Entry e) {
        StorePresentation.Offer o = offer(s, e);
        if (blocked(s, e))
            return reasonLabel(s, o, e);
        if (o.reason().equals("active"))
            return "@st_extend";
        return o.materials() ? "@st_trade" : "@st_buy";
    }

    /**
     * An empty id never matches; otherwise true when any model action has that id.
     */
    static boolean hasAction(PortalState s, String id) {
        return !id.isEmpty() && s.model().actions().stream().anyMatch(a -> a.id().equals(id));
    }

    /**
     * Paints in order: header, the lumens effects strip, then either receipts or rail, list and
     * the store's inspector, so later layers cover earlier ones.
     */
    static void draw(GachaScene.Canvas c, PortalState s) {
        header(c, s);
        if (sp(s).lumens())
            activeStrip(c, s);
        if (s.storeReceipts) {
            receipts(c, s);
        } else {
            rail(c, s);
            list(c, s);
            Entry e = inspected(s);
            if (sp(s).zeni())
                counter(c, s, e);
            else if (sp(s).rift())
                riftInspector(c, s, e);
            else
                lumensInspector(c, s, e);
        }
        // Background hits are rebuilt with base() rather than controls(), so they are still drawn
        // under the modal or moment; they are painted with no hover and no focus, while drawHit
        // supplies highlight and focus.
        var base = new ArrayList<PortalScene.Hit>();
        base(s, base);
        for (var hit : base)
            paint(c, s, hit, 0, false);
    }

    /**
     * The modal is drawn before the moment; the feedback toast appears only when no moment is
     * playing.
     */
    static void overlay(GachaScene.Canvas c, PortalState s, boolean reduced) {
        if (modal(s))
            confirmModal(c, s);
        if (moment(s))
            moment(c, s, reduced);
        else
            feedback(c, s);
    }

    /**
     * Hover strength comes from s.highlight for the hit key, and focus is matched by key equality.
     */
    static void drawHit(GachaScene.Canvas c, PortalState s, PortalScene.Hit h, String hover, String focus) {
        paint(c, s, h, s.highlight(h.key()), h.key().equals(focus));
    }

    /**
     * Pills are laid out right to left from x 900: the balance pill first, each one text width
     * plus padding, then the note pill to its left.
     */
    private static void header(GachaScene.Canvas c, PortalState s) {
        StorePresentation p = sp(s);
        int right = 900, y = 50, ac = accent(s);
        if (!p.balance().isEmpty()) {
            String v = MarketPortalScene.fmt(s, p.balance());
            int w = (int) c.textWidth(v, 11) + 34;
            right -= w;
            ChampionsPortalStyle.button(c, right, y, w, 24, 0, false, true, ac);
            c.icon(icon(p.currency()), right + 8, y + 5, 14);
            c.text(v, right + 26, y + 7, 11, accentHi(s), false, w - 28);
            // Leaves a 6 px gap before the next pill.
            right -= 6;
        }
        if (!p.note().isEmpty()) {
            String label = s.text(p.note());
            int w = (int) c.textWidth(label, 10) + 20;
            right -= w;
            ChampionsPortalStyle.button(c, right, y, w, 24, 0, false, true, -7024670);
            c.text(label, right + 10, y + 8, 10, -7561812, false, w);
        }
    }

    // Faixa de efeitos ativos da loja de lumens.
    private static void activeStrip(GachaScene.Canvas c, PortalState s) {
        StorePresentation p = sp(s);
        int x = 33, y = TOP, w = 894;
        ChampionsPortalStyle.plate(c, x, y, w, STRIP_H, 4, -1072948707);
        GachaScene.rect(c, x, y + 4, 1, STRIP_H - 8, -8522778);
        c.text("@st_active_now", x + 10, y + 9, 10, -8522778, false, 120);
        int ax = x + 130;
        // A placeholder is drawn when no effects are active; the loop below then draws nothing.
        if (p.active().isEmpty())
            c.text("@st_active_none", ax, y + 9, 10, -10588548, false, 300);
        for (var a : p.active()) {
            String title = s.text(a.title()), left = s.text(a.left());
            // Each chip is title width plus remaining-time width plus 40 px of padding.
            int cw = (int) (c.textWidth(title, 10) + c.textWidth(left, 10)) + 40;
            // Stops at the first chip that would pass 12 px from the right edge, so later effects
            // are not drawn at all.
            if (ax + cw > x + w - 12)
                break;
            ChampionsPortalStyle.plate(c, ax, y + 4, cw, STRIP_H - 8, 3, -267046854);
            if (!a.icon().isEmpty())
                c.icon(a.icon(), ax + 4, y + 7, 14);
            c.text(title, ax + 22, y + 9, 10, -1774093, false, cw);
            // The remaining text follows the title; the warn flag switches its colour.
            c.text(left, ax + 28 + c.textWidth(title, 10), y + 9, 10, a.warn() ? -1336451 : -2686982, false,
                    cw);
            ax += cw + 6;
        }
    }

    private static void rail(GachaScene.Canvas c, PortalState s) {
        int top = top(s), hh = height(s), rw = railW(s);
        PortalScene.panel(c, 33, top, rw, hh, -15721689, -7024670);
        c.text(sp(s).zeni() ? "@st_products" : sp(s).rift() ? "@st_category" : "@st_sections", 45, top + 9, 10,
                -7024670, false, rw - 20);
        // The explanatory text starts below the category buttons, counting at most 8 as base()
        // does, plus a 10 px gap: with 3 categories it begins at top + 26 + 72 + 10 = top + 108.
        int y = top + 26 + Math.min(8, s.model().categories().size()) * 24 + 10;
        if (sp(s).zeni()) {
            c.text("@st_fixed_title", 45, y, 10, -7024670, false, rw - 20);
            // Wrapped text is capped at 6 lines of 13 px.
            List<String> lines = c.lines(s.text("@st_fixed_text"), 10, rw - 26);
            for (int i = 0; i < Math.min(6, lines.size()); i++)
                c.text(lines.get(i), 45, y + 15 + i * 13, 10, -10588548, false, rw - 24);
        } else if (sp(s).rift()) {
            c.text("@st_howpay", 45, y, 10, -7024670, false, rw - 20);
            c.item("registry:minecraft:iron_ingot", 44, y + 15, 14);
            c.text("@st_howpay_keys", 62, y + 16, 10, -7561812, false, rw - 34);
            c.text("@st_howpay_ores", 62, y + 29, 10, -1774093, false, rw - 34);
            c.icon(ESSENCE_GLYPH_BITMAP, 45, y + 48, 12);
            c.text("@st_howpay_rest", 62, y + 48, 10, -7561812, false, rw - 34);
            c.text("@st_howpay_ess", 62, y + 61, 10, -1774093, false, rw - 34);
        } else {
            c.text("@st_how_title", 45, y, 10, -7024670, false, rw - 20);
            List<String> lines = c.lines(s.text("@st_how_text"), 10, rw - 26);
            for (int i = 0; i < Math.min(6, lines.size()); i++)
                c.text(lines.get(i), 45, y + 15 + i * 13, 10, -10588548, false, rw - 24);
        }
    }

    private static void list(GachaScene.Canvas c, PortalState s) {
        int top = top(s), hh = height(s), lx = listX(s), lw = listW(s);
        PortalScene.panel(c, lx, top, lw, hh, -15721689, -7024670);
        List<Entry> rows = page(s);
        Entry shown = inspected(s);
        // Rift mostra a contagem de ofertas filtradas acima das linhas.
        if (sp(s).rift())
            c.text(s.text("@st_offers|" + s.filtered().size()), lx + 12, top + 37, 10, -10588548, false, 200);
        // The empty-state message is centred in the list panel.
        if (rows.isEmpty())
            c.text("@st_empty", lx + lw / 2.0, top + hh / 2.0 - 8, 11, -10588548, true, lw - 24);
        for (int i = 0; i < rows.size(); i++) {
            Entry e = rows.get(i);
            var b = cell(s, i);
            // Selection compares ids with inspected(), so the fallback first row also appears
            // selected when nothing was clicked.
            boolean sel = shown != null && e.id().equals(shown.id());
            if (sp(s).zeni())
                tile(c, s, e, b, sel);
            else if (sp(s).rift())
                riftRow(c, s, e, b, sel);
            else
                lumenCard(c, s, e, b, sel);
        }
        // The divider and page label appear under the same condition as the pager hits in base().
        if (s.filtered().size() > pageSize(s)) {
            GachaScene.rect(c, lx + 9, top + hh - 34, lw - 18, 1, MarketPortalScene.alpha(-7024670, 0.18));
            c.text(PortalPaginador.rotulo(s, s.filtered().size(), pageSize(s)), lx + lw - 9 - 50, top + hh - 26, 10,
                    -1774093, true, 48);
        }
    }

    /**
     * Active and wait reasons share one colour regardless of blocking; otherwise blocked offers
     * get the warning colour and the rest the positive one.
     */
    static int stateColor(StorePresentation.Offer o, boolean blocked) {
        return o.reason().equals("active") || o.reason().equals("wait") ? -8522778
                : blocked ? -1336451 : -7414900;
    }

    // Chip de estado que quebra em até duas linhas quando o texto não cabe em uma.
    static int stateChipLinhas(GachaScene.Canvas c, PortalState s, int x, int y, String text, int col, int maxW) {
        if (text.isEmpty())
            return 0;
        // Text that fits with 12 px of padding goes to the single-line chip.
        if (c.textWidth(text, 10) + 12 <= maxW)
            return stateChip(c, s, x, y, text, col, maxW);
        List<String> ls = c.lines(text, 10, maxW - 12);
        // A two-line chip grows upward: yy = y - 13, height 28, so its bottom edge is y + 15, the
        // same as a one-line chip's.
        int n = Math.min(2, ls.size()), w = maxW, yy = y - 13 * (n - 1);
        ChampionsPortalStyle.plate(c, x, yy, w, 2 + 13 * n, 3, MarketPortalScene.alpha(UiTheme.mix(-16117476, col, 0.14f), 0.94));
        GachaScene.rect(c, x, yy + 3, 1, 13 * n - 4, col);
        for (int i = 0; i < n; i++) {
            String l = ls.get(i);
            // An ellipsis marks text cut after two lines.
            if (i == n - 1 && ls.size() > n)
                l += "…";
            c.text(l, x + 6, yy + 3 + i * 13, 10, UiTheme.mix(col, -1, 0.25f), false, w - 8);
        }
        return w;
    }

    /**
     * Width is the text width plus 12, capped at maxW; it returns the drawn width, or 0 for empty
     * text so callers can skip spacing.
     */
    static int stateChip(GachaScene.Canvas c, PortalState s, int x, int y, String text, int col, int maxW) {
        if (text.isEmpty())
            return 0;
        int w = Math.min(maxW, (int) c.textWidth(text, 10) + 12);
        ChampionsPortalStyle.plate(c, x, y, w, 15, 3, MarketPortalScene.alpha(UiTheme.mix(-16117476, col, 0.14f), 0.94));
        GachaScene.rect(c, x, y + 3, 1, 9, col);
        c.text(text, x + 6, y + 3, 10, UiTheme.mix(col, -1, 0.25f), false, w - 8);
        return w;
    }

    /**
     * Right-aligned: the number ends at right and the currency icon sits 17 px left of the
     * number's start.
     */
    static void priceRight(GachaScene.Canvas c, PortalState s, BigDecimal v, String currency, double right, double y,
            int col) {
        String t = MarketPortalScene.fmt(s, v.toPlainString());
        double w = c.textWidth(t, 11);
        c.icon(icon(currency), right - w - 17, y - 1, 13);
        c.text(t, right - w, y, 11, col, false, (int) w + 4);
    }

    /**
     * Zeni grid tile; tier is clamped to 0..6 before the colour lookup, as in the other renderers.
     */
    private static void tile(GachaScene.Canvas c, PortalState s, Entry e, int[] b, boolean sel) {
        StorePresentation.Offer o = offer(s, e);
        boolean lock = o.locked();
        int tier = Math.max(0, Math.min(6, e.tier())), tc = MarketPortalScene.tierColor(s, tier);
        ChampionsPortalStyle.button(c, b[0], b[1], b[2], b[3], sel ? 1 : 0, sel, true, AMBER);
        int box = 50;
        MarketPortalScene.itemBox(c, s, e, b[0] + (b[2] - box) / 2, b[1] + 7, box, 38, tc);
        // A pack badge is shown only when one pack holds more than one unit.
        if (o.unit() > 1) {
            String q = "x" + o.unit();
            double w = c.textWidth(q, 10);
            c.text(q, b[0] + (b[2] + box) / 2.0 - w - 3, b[1] + 44, 10, -1774093, false, (int) w + 4);
        }
        c.text(e.title(), b[0] + b[2] / 2.0, b[1] + 61, 11, sel ? AMBER_HI : -1774093, true, b[2] - 8);
        // Tiles show the unit price, not the pack-adjusted total.
        String pr = MarketPortalScene.fmt(s, price(o, e).toPlainString());
        double pw = c.textWidth(pr, 11) + 17;
        c.icon(ICON_ZENI, b[0] + (b[2] - pw) / 2.0, b[1] + 75, 13);
        c.text(pr, b[0] + (b[2] - pw) / 2.0 + 17, b[1] + 76, 11, lock ? -1336451 : AMBER_HI, false, (int) pw);
        // Uses o.locked() rather than blocked(), so a tile shows a reason only for server locks;
        // otherwise it shows the owned count when positive.
        String sub = lock ? reasonShort(s, o, e)
                : o.owned() > 0 ? s.text("@st_you_have|" + o.owned()) : "";
        if (!sub.isEmpty())
            c.text(sub, b[0] + b[2] / 2.0, b[1] + 89, 10, lock ? MarketPortalScene.alpha(-1336451, 0.85) : -10588548, true,
                    b[2] - 8);
    }

    /**
     * Zeni inspector: item, description, quantity, then total and the balance after purchase
     * anchored 84 px above the panel bottom.
     */
    private static void counter(GachaScene.Canvas c, PortalState s, Entry e) {
        int top = top(s), hh = height(s), cx = 774;
        PortalScene.panel(c, INS_X, top, INS_W, hh, -15721689, AMBER);
        c.text("@st_counter", INS_X + 12, top + 9, 10, AMBER, false, INS_W - 24);
        if (e == null) {
            c.text("@st_inspector_empty", cx, top + hh / 2.0 - 8, 11, -10588548, true, INS_W - 24);
            return;
        }
        StorePresentation.Offer o = offer(s, e);
        int tier = Math.max(0, Math.min(6, e.tier())), tc = MarketPortalScene.tierColor(s, tier);
        ClanRankArt.glow(c, cx, top + 62, 72, tc, 0.18);
        MarketPortalScene.itemBox(c, s, e, cx - 33, top + 28, 66, 52, tc);
        if (o.unit() > 1) {
            String q = "x" + o.unit();
            double w = c.textWidth(q, 10);
            c.text(q, cx + 33 - w - 3, top + 82, 10, -1774093, false, (int) w + 4);
        }
        c.text(e.title(), cx, top + 100, 12, MarketPortalScene.tierText(tier), true, INS_W - 24);
        if (o.unit() > 1)
            c.text(s.text("@st_pack|" + o.unit() + "|" + s.text(o.unitName())), cx, top + 116, 10, -7561812,
                    true, INS_W - 24);
        int y = top + 130;
        List<String> lines = c.lines(s.text(e.description()), 10, INS_W - 28);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            c.text(lines.get(i), INS_X + 14, y, 10, -4602673, false, INS_W - 28);
            y += 13;
        }
        int qy = qtyY(s);
        // A negative owned value hides the line; zero is still shown. It sits 32 px above the
        // quantity row.
        if (o.owned() >= 0)
            c.text(s.text("@st_owned|" + o.owned()), INS_X + 14, qy - 32, 10, -10588548, false, INS_W - 28);
        qtyBlock(c, s, o);
        int ty = top + hh - 84;
        GachaScene.rect(c, INS_X + 14, ty - 4, INS_W - 28, 1, 810120839);
        c.text("@st_total", INS_X + 14, ty + 2, 11, -1774093, false, 120);
        // The total is always drawn with the zeni icon.
        priceRight(c, s, total(s, e), "zeni", INS_X + INS_W - 14, ty + 2, AMBER_HI);
        BigDecimal a = after(s, e);
        // Shown only when after() can compute it; a negative result is shown as the missing
        // amount, so -250 reads as missing 250.
        if (a != null) {
            c.text("@st_after", INS_X + 14, ty + 20, 10, -10588548, false, 140);
            String t = a.signum() < 0 ? s.text("@st_missing|" + MarketPortalScene.fmt(s, a.negate().toPlainString()))
                    : MarketPortalScene.fmt(s, a.toPlainString());
            rightText(c, t, INS_X + INS_W - 14, ty + 20, a.signum() < 0 ? -25972 : -7561812);
        }
    }

    /**
     * Draws nothing for non-quantity offers. The units line multiplies packs by pack size: 3 packs
     * of 10 show 30.
     */
    static void qtyBlock(GachaScene.Canvas c, PortalState s, StorePresentation.Offer o) {
        if (!o.quantity())
            return;
        int qy = qtyY(s), n = packs(s, o);
        c.text("@st_qty", INS_X + 14, qy - 16, 10, -7024670, false, INS_W - 28);
        ChampionsPortalStyle.plate(c, INS_X + 42, qy, 88, 24, 3, -536211176);
        c.text(s.text(n == 1 ? "@st_pack1" : "@st_packs|" + n), INS_X + 86, qy + 7, 10, -1774093, true, 84);
        String units = o.unitName().isEmpty() ? "x" + n * o.unit()
                : s.text("@st_equals|" + (n * o.unit()) + "|" + s.text(o.unitName()));
        rightText(c, units, INS_X + INS_W - 14, qy + 32, -7561812);
    }

    /**
     * Right-aligns size-10 text so it ends at right.
     */
    static void rightText(GachaScene.Canvas c, String t, double right, double y, int col) {
        double w = c.textWidth(t, 10);
        c.text(t, right - w, y, 10, col, false, (int) w + 4);
    }

    private static void riftRow(GachaScene.Canvas c, PortalState s, Entry e, int[] b, boolean sel) {
        StorePresentation.Offer o = offer(s, e);
        // Rows use blocked(), so local funds or material shortfalls also tint the price and show a
        // reason chip.
        boolean lock = blocked(s, e);
        int tier = Math.max(0, Math.min(6, e.tier())), tc = MarketPortalScene.tierColor(s, tier);
        ChampionsPortalStyle.plate(c, b[0], b[1], b[2], b[3], 5, sel ? -316400077 : -938073296);
        if (sel) {
            GachaScene.rect(c, b[0] + 4, b[1] + b[3] - 2, b[2] - 8, 1, RIFT);
            GachaScene.rect(c, b[0] + 2, b[1] + 5, 1, b[3] - 10, RIFT);
        } else
            GachaScene.rect(c, b[0], b[1] + 6, 1, b[3] - 12, MarketPortalScene.alpha(tc, 0.85));
        MarketPortalScene.itemBox(c, s, e, b[0] + 6, b[1] + 5, 36, 28, tc);
        int nx = b[0] + 50;
        // Trade rows list every material as have/need side by side, each advancing by its text
        // width plus 28 px.
        if (o.materials()) {
            c.text(e.title(), nx, b[1] + 6, 11, sel ? RIFT_HI : -1774093, false, b[2] - 60);
            // Cada material mostra quantidade possuída/necessária.
            int x = nx;
            for (var m : o.mats()) {
                String q = m.have() + "/" + m.need();
                c.item(m.item(), x, b[1] + 23, 14);
                c.text(q, x + 17, b[1] + 26, 10, m.ok() ? -7414900 : -1336451, false, 80);
                x += (int) c.textWidth(q, 10) + 28;
            }
        } else {
            // Priced rows narrow the title to leave room for the right-aligned price.
            c.text(e.title(), nx, b[1] + 6, 11, sel ? RIFT_HI : -1774093, false, b[2] - 170);
            priceRight(c, s, price(o, e), currency(s, o), b[0] + b[2] - 10, b[1] + 7, lock ? -1336451 : RIFT_HI);
            // A blocked row shows its reason chip; otherwise a subtitle with the outfit piece
            // count and/or tier.
            String st = lock ? reasonShort(s, o, e) : "";
            if (!st.isEmpty())
                stateChip(c, s, nx, b[1] + 24, st, -1336451, b[2] - 60);
            else {
                String sub = o.outfit() ? s.text("@st_outfit_pieces|" + o.pieces().size())
                        : tier > 0 ? s.text("@st_tier_" + tier) : "";
                // Outfits with a tier show both, tier first.
                if (tier > 0 && o.outfit())
                    sub = s.text("@st_tier_" + tier) + "  -  " + sub;
                c.text(sub, nx, b[1] + 26, 10, MarketPortalScene.alpha(tier > 0 ? tc : -7561812, 0.9), false, b[2] - 60);
            }
        }
    }

    // Inspetor rift: prévia de traje, troca por materiais ou compra direta.
    private static void riftInspector(GachaScene.Canvas c, PortalState s, Entry e) {
        int top = top(s), hh = height(s), cx = 774;
        PortalScene.panel(c, INS_X, top, INS_W, hh, -15721689, RIFT);
        if (e == null) {
            c.text("@st_inspector_empty", cx, top + hh / 2.0 - 8, 11, -10588548, true, INS_W - 24);
            return;
        }
        StorePresentation.Offer o = offer(s, e);
        int tier = Math.max(0, Math.min(6, e.tier())), tc = MarketPortalScene.tierColor(s, tier);
        // Only non-outfits get a heading, since outfits place their tab hits there.
        if (!o.outfit())
            c.text(o.materials() ? "@st_trade_ores" : "@st_item", INS_X + 12, top + 9, 10, RIFT, false, INS_W - 24);
        int y = top + 34;
        // The character tab shows a player preview turned by storeYaw, then the title and piece
        // count under it.
        if (o.outfit() && s.storeTab == 1) {
            ChampionsPortalStyle.plate(c, INS_X + 12, y, INS_W - 24, 150, 4, -1878718194);
            ClanRankArt.glow(c, cx, y + 74, 80, tc, 0.14);
            c.playerPreviewOutfit(o.pieces(), INS_X + 40, y + 4, 226, 140, s.storeYaw);
            c.text("@st_drag", cx, y + 136, 9, -10588548, true, INS_W - 30);
            y += 158;
            c.text(e.title(), cx, y, 12, MarketPortalScene.tierText(tier), true, INS_W - 24);
            c.text(s.text("@st_outfit_pieces|" + o.pieces().size()), cx, y + 16, 10, -7561812, true, INS_W - 24);
            c.text("@st_pieces_inventory", cx, y + 30, 10, -10588548, true, INS_W - 24);
        } else {
            // The item view shows a glow, plus rings for trades, then the title, tier and two
            // description lines.
            ClanRankArt.glow(c, cx, y + 36, 70, tc, 0.20);
            if (o.materials()) {
                ClanRankArt.ring(c, cx, y + 36, 40, 1, MarketPortalScene.alpha(RIFT, 0.35));
                ClanRankArt.ring(c, cx, y + 36, 46, 1, MarketPortalScene.alpha(RIFT, 0.15));
            }
            MarketPortalScene.itemBox(c, s, e, cx - 30, y + 6, 60, 46, tc);
            c.text(e.title(), cx, y + 76, 12, MarketPortalScene.tierText(tier), true, INS_W - 24);
            if (tier > 0)
                c.text(s.text("@st_tier_" + tier), cx, y + 92, 10, MarketPortalScene.alpha(tc, 0.9), true,
                        INS_W - 24);
            y += 110;
            // The description is cut to two wrapped lines.
            for (String line : c.lines(s.text(e.description()), 10, INS_W - 28).subList(0,
                    Math.min(2, c.lines(s.text(e.description()), 10, INS_W - 28).size()))) {
                c.text(line, INS_X + 14, y, 10, -4602673, false, INS_W - 28);
                y += 13;
            }
            y += 4;
        }
        if (o.materials()) {
            // Receita: contagem e barra de progresso por material.
            c.text("@st_recipe", INS_X + 14, y, 10, -7024670, false, INS_W - 28);
            y += 15;
            for (var m : o.mats()) {
                c.item(m.item(), INS_X + 14, y - 2, 14);
                c.text(s.text(m.name()), INS_X + 33, y, 10, -1774093, false, 170);
                rightText(c, m.have() + "/" + m.need(), INS_X + INS_W - 14, y, m.ok() ? -7414900 : -1336451);
                GachaScene.rect(c, INS_X + 33, y + 14, INS_W - 47, 3, -1073082088);
                // The bar fill is the width times m.ratio(), at least 1 px so an empty bar still
                // shows a mark.
                GachaScene.rect(c, INS_X + 33, y + 14, Math.max(1, (INS_W - 47) * m.ratio()), 3,
                        MarketPortalScene.alpha(m.ok() ? -7414900 : -1336451, 0.9));
                if (!m.ok())
                    rightText(c, s.text("@st_missing|" + m.missing()), INS_X + INS_W - 14, y + 19, MarketPortalScene.alpha(-1336451, 0.8));
                // Unmet materials take 32 px instead of 24 to fit their missing line.
                y += m.ok() ? 24 : 32;
            }
            // A cross-store note is pinned 80 px above the panel bottom with the lumens icon, at
            // most two lines.
            if (!o.cross().isEmpty()) {
                int cy = top + hh - 80;
                ChampionsPortalStyle.plate(c, INS_X + 12, cy, INS_W - 24, 36, 3, -1877663701);
                c.icon(ICON_LUM, INS_X + 18, cy + 6, 12);
                List<String> cl = c.lines(s.text(o.cross()), 10, INS_W - 52);
                for (int i = 0; i < Math.min(2, cl.size()); i++)
                    c.text(cl.get(i), INS_X + 34, cy + 5 + i * 13, 10, i == 0 ? -7561812 : -8522778, false,
                            INS_W - 52);
            }
        } else {
            // The purchase footer is anchored 74 px above the panel bottom.
            int py = top + hh - 74;
            GachaScene.rect(c, INS_X + 14, py - 4, INS_W - 28, 1, 810120839);
            qtyBlock(c, s, o);
            // With more than one pack the footer shows the total; otherwise it shows the unit
            // price.
            boolean many = packs(s, o) > 1;
            c.text(many ? "@st_total" : "@st_price", INS_X + 14, py + 2, 11, -1774093, false, 100);
            priceRight(c, s, many ? total(s, e) : price(o, e), currency(s, o), INS_X + INS_W - 14, py + 2,
                    blocked(s, e) ? -1336451 : RIFT_HI);
            BigDecimal a = after(s, e);
            // The balance-after line appears only for multiple packs or a shortfall, keeping
            // single affordable purchases uncluttered.
            if (a != null && (many || a.signum() < 0))
                rightText(c,
                        a.signum() < 0
                                ? s.text("@st_missing|" + MarketPortalScene.fmt(s, a.negate().toPlainString()))
                                : s.text("@st_after") + "  " + MarketPortalScene.fmt(s, a.toPlainString()),
                        INS_X + INS_W - 14, py + 19, a.signum() < 0 ? -25972 : -7561812);
            c.text("@st_delivery_" + o.delivery(), INS_X + 14, py + 19, 10, -10588548, false, 166);
        }
    }

    private static void lumenCard(GachaScene.Canvas c, PortalState s, Entry e, int[] b, boolean sel) {
        StorePresentation.Offer o = offer(s, e);
        // A "limit" reason dims the item icon with an overlay and mutes the price colour.
        boolean limit = o.reason().equals("limit");
        int tier = Math.max(0, Math.min(6, e.tier())), tc = MarketPortalScene.tierColor(s, tier);
        ChampionsPortalStyle.button(c, b[0], b[1], b[2], b[3], sel ? 1 : 0, sel, true, LUM);
        ChampionsPortalStyle.plate(c, b[0] + 8, b[1] + 8, 46, 46, 5, -1073344228);
        GachaScene.rect(c, b[0] + 12, b[1] + 8, 16, 1, MarketPortalScene.alpha(tc, 0.9));
        // The icon comes from the theme's tier list, indexed by the clamped tier.
        StoragePortalScene.item(c, e, b[0] + 13, b[1] + 13, 36, s.model().theme().tiers().get(tier).icon());
        if (limit)
            GachaScene.rect(c, b[0] + 8, b[1] + 8, 46, 46, -1877992665);
        // The title wraps to at most two lines of 14 px.
        for (int i = 0; i < Math.min(2, c.lines(s.text(e.title()), 11, b[2] - 72).size()); i++)
            c.text(c.lines(s.text(e.title()), 11, b[2] - 72).get(i), b[0] + 62, b[1] + 10 + i * 14, 11,
                    sel ? LUM_HI : -1774093, false, b[2] - 70);
        // Status priority: time left for an active effect, the server text while waiting, then the
        // block reason; a limited offer with no status shows its usage instead.
        String st = o.reason().equals("active") ? s.text("@st_active_left|" + s.text(o.active()))
                : o.reason().equals("wait") ? s.text(o.reasonText())
                : blocked(s, e) ? reasonShort(s, o, e) : "";
        if (st.isEmpty() && o.limited())
            st = s.text("@st_limit_short|" + o.used() + "|" + o.max());
        if (!st.isEmpty())
            stateChipLinhas(c, s, b[0] + 62, b[1] + b[3] - 42, st, stateColor(o, blocked(s, e) && !o.reason().equals("active")),
                    b[2] - 70);
        priceRight(c, s, price(o, e), "lumens", b[0] + b[2] - 10, b[1] + b[3] - 20,
                limit ? -7561812 : LUM_HI);
    }

    private static void lumensInspector(GachaScene.Canvas c, PortalState s, Entry e) {
        int top = top(s), hh = height(s), cx = 774;
        PortalScene.panel(c, INS_X, top, INS_W, hh, -15721689, LUM);
        if (e == null) {
            c.text("@st_inspector_empty", cx, top + hh / 2.0 - 8, 11, -10588548, true, INS_W - 24);
            return;
        }
        StorePresentation.Offer o = offer(s, e);
        int tier = Math.max(0, Math.min(6, e.tier())), tc = MarketPortalScene.tierColor(s, tier);
        ClanRankArt.glow(c, cx, top + 40, 70, LUM, 0.14);
        MarketPortalScene.itemBox(c, s, e, cx - 27, top + 12, 54, 42, tc);
        int y = top + 64;
        List<String> tl = c.lines(s.text(e.title()), 12, INS_W - 24);
        for (int i = 0; i < Math.min(2, tl.size()); i++) {
            c.text(tl.get(i), cx, y, 12, LUM_HI, true, INS_W - 24);
            y += 15;
        }
        y += 3;
        for (String line : c.lines(s.text(e.description()), 10, INS_W - 28).subList(0,
                Math.min(3, c.lines(s.text(e.description()), 10, INS_W - 28).size()))) {
            c.text(line, INS_X + 14, y, 10, -4602673, false, INS_W - 28);
            y += 13;
        }
        y += 5;
        // limitY reserves the space from 108 px above the bottom for the limit bar and price
        // footer.
        int limitY = top + hh - 108;
        if (!o.does().isEmpty()) {
            c.text("@st_does", INS_X + 14, y, 10, -7024670, false, INS_W - 28);
            y += 14;
            for (String d : o.does()) {
                List<String> ll = c.lines(s.text(d), 10, INS_W - 44);
                // Each list stops once y reaches limitY, truncating long lists; only the first
                // wrapped line of each item gets the mark.
                for (int i = 0; i < ll.size() && y < limitY; i++, y += 12) {
                    if (i == 0)
                        MarketPortalScene.check(c, INS_X + 14, y, -7414900);
                    c.text(ll.get(i), INS_X + 28, y, 10, -1774093, false, INS_W - 44);
                }
                y += 2;
            }
        }
        // The exclusions heading needs at least 14 px above limitY, otherwise the section is
        // skipped.
        if (!o.not().isEmpty() && y < limitY - 14) {
            c.text("@st_not", INS_X + 14, y, 10, -10588548, false, INS_W - 28);
            y += 14;
            for (String d : o.not()) {
                List<String> ll = c.lines(s.text(d), 10, INS_W - 44);
                for (int i = 0; i < ll.size() && y < limitY; i++, y += 12) {
                    if (i == 0)
                        MarketPortalScene.cross(c, INS_X + 15, y + 1, MarketPortalScene.alpha(-7561812, 0.8));
                    c.text(ll.get(i), INS_X + 28, y, 10, -7561812, false, INS_W - 44);
                }
                y += 2;
            }
        }
        // The usage bar fills used/max, clamped to 1, so overuse never draws past the track.
        if (o.limited()) {
            int by = top + hh - 98;
            c.text(s.text("@st_limit|" + o.used() + "|" + o.max()), INS_X + 14, by, 10, -7561812, false, INS_W - 28);
            GachaScene.rect(c, INS_X + 14, by + 14, INS_W - 28, 3, -1073082088);
            GachaScene.rect(c, INS_X + 14, by + 14,
                    Math.max(1, (INS_W - 28) * Math.min(1.0, o.used() / (double) o.max())), 3,
                    MarketPortalScene.alpha(LUM, 0.9));
        }
        int py = top + hh - 74;
        GachaScene.rect(c, INS_X + 14, py - 4, INS_W - 28, 1, 810120839);
        c.text("@st_price", INS_X + 14, py + 2, 11, -1774093, false, 100);
        priceRight(c, s, price(o, e), "lumens", INS_X + INS_W - 14, py + 2, LUM_HI);
        // Active effects explain the extension with their remaining time; everything else shows
        // the no-refund note.
        c.text(o.reason().equals("active") ? s.text("@st_extend_hint|" + s.text(o.active())) : s.text("@st_norefund"),
                INS_X + 14, py + 19, 10, -10588548, false, INS_W - 28);
    }

    /**
     * Full-width list of past purchases in 40 px rows starting 30 below the top.
     */
    private static void receipts(GachaScene.Canvas c, PortalState s) {
        StorePresentation p = sp(s);
        int top = top(s), hh = height(s);
        PortalScene.panel(c, 33, top, 894, hh, -15721689, -7024670);
        c.text("@st_receipts_title", 45, top + 9, 10, -7024670, false, 800);
        if (p.receipts().isEmpty())
            c.text("@st_receipts_empty", 480, top + hh / 2.0 - 8, 11, -10588548, true, 600);
        int y = top + 30;
        // Up to 8 rows, 7 when the panel is shorter than 330 px.
        for (int i = 0; i < Math.min(p.receipts().size(), hh < 330 ? 7 : 8); i++) {
            var r = p.receipts().get(i);
            // Only lumens and zeni have their own tone; any other currency, materials included,
            // uses the rift tone.
            int tone = switch (r.currency()) {
                case "lumens" -> LUM;
                case "zeni" -> AMBER;
                default -> RIFT;
            };
            int col = tone;
            ChampionsPortalStyle.plate(c, 42, y, 876, 36, 3,
                    i % 2 == 0 ? -1877992665 : 1611668263);
            GachaScene.rect(c, 42, y + 4, 1, 28, col);
            c.text(r.when(), 52, y + 13, 10, -10588548, false, 100);
            c.text(s.text(r.title()), 160, y + 6, 11, -1774093, false, 440);
            c.text(r.refunded() ? s.text("@st_refunded|" + s.text(r.detail()))
                    : s.text(r.detail().isEmpty() ? "@st_delivered" : r.detail()), 160, y + 21, 10,
                    r.refunded() ? -1336451 : -7414900, false, 440);
            // Numeric prices get an icon and number; material receipts and non-numeric prices are
            // drawn as plain text.
            BigDecimal paid = null;
            try {
                if (!r.price().isEmpty() && !r.currency().equals("materials"))
                    paid = new BigDecimal(r.price());
            } catch (NumberFormatException ignored) {
                // Preço não numérico é exibido como texto abaixo.
            }
            if (paid != null)
                priceRight(c, s, paid, r.currency(), 810, y + 12, UiTheme.mix(col, -1, 0.3f));
            else if (!r.price().isEmpty())
                rightText(c, s.text(r.price()), 810, y + 13, -7561812);
            // The operation id is right-aligned at the far edge with a # prefix.
            if (!r.op().isEmpty())
                rightText(c, "#" + r.op(), 906, y + 13, -10588548);
            y += 40;
        }
        c.text("@st_receipts_hint", 45, top + hh - 22, 10, -10588548, false, 860);
    }

    private static void confirmModal(GachaScene.Canvas c, PortalState s) {
        // The dim backdrop is drawn before the entry check, so it covers the screen even when no
        // entry is selected.
        GachaScene.rect(c, 14, 81, 932, 439, -670758900);
        int x = 225, y = 111, w = 510, h = 321;
        Entry e = s.entry();
        if (e == null)
            return;
        StorePresentation.Offer o = offer(s, e);
        int ac = accent(s), acH = accentHi(s);
        int tier = Math.max(0, Math.min(6, e.tier())), tc = MarketPortalScene.tierColor(s, tier);
        // Material needs and the quantity line scale by this pack count.
        int n = packs(s, o);
        ChampionsPortalStyle.plate(c, x, y, w, h, 6, -15656154);
        GachaScene.rect(c, x + 10, y, w - 14, 1, MarketPortalScene.alpha(ac, 0.35));
        GachaScene.rect(c, x + 6, y, 56, 1, ac);
        GachaScene.rect(c, x, y + 10, 1, h - 20, MarketPortalScene.alpha(ac, 0.6));
        c.text(o.materials() ? "@st_confirm_trade" : "@st_confirm_buy", x + 14, y + 12, 12, ac, false, w - 28);
        int lx = x + 14, lw = 170;
        ChampionsPortalStyle.plate(c, lx, y + 36, lw, h - 96, 5, -1073082088);
        ClanRankArt.glow(c, lx + lw / 2.0, y + 84, 60, tc, 0.22);
        MarketPortalScene.itemBox(c, s, e, lx + lw / 2 - 33, y + 50, 66, 50, tc);
        List<String> tl = c.lines(s.text(e.title()), 11, lw - 12);
        int ty = y + 112;
        for (int i = 0; i < Math.min(2, tl.size()); i++) {
            c.text(tl.get(i), lx + lw / 2.0, ty, 11, MarketPortalScene.tierText(tier), true, lw - 10);
            ty += 14;
        }
        // Shown when a pack holds several units or several packs are bought: 3 packs of 10 give
        // 30, followed by the unit name when there is one.
        if (o.unit() > 1 || n > 1)
            c.text(o.unitName().isEmpty() ? "x" + (n * o.unit()) : (n * o.unit()) + " " + s.text(o.unitName()),
                    lx + lw / 2.0, ty + 2, 10, -7561812, true, lw - 10);
        // The right column runs from rx = 225 + 14 + 170 + 16 = 425 to the inner right edge, so rw
        // = 225 + 510 - 14 - 425 = 296.
        int rx = lx + lw + 16, rw = x + w - 14 - rx, ly = y + 40;
        if (o.materials()) {
            c.text("@st_you_give", rx, ly, 10, -10588548, false, rw);
            ly += 16;
            for (var m : o.mats()) {
                // The need is multiplied by the packs, as in shortOfMaterials, so the modal
                // matches the blocking check.
                long need = m.need() * n;
                boolean ok = m.have() >= need;
                c.item(m.item(), rx, ly - 2, 14);
                c.text(s.text(m.name()), rx + 18, ly, 10, -1774093, false, rw - 80);
                rightText(c, m.have() + "/" + need, rx + rw, ly, ok ? -7414900 : -1336451);
                GachaScene.rect(c, rx, ly + 13, rw, 3, -1073082088);
                // The fill ratio is clamped to 1 so a surplus never overdraws the bar.
                GachaScene.rect(c, rx, ly + 13, Math.max(1, rw * Math.min(1.0, m.have() / (double) need)), 3,
                        MarketPortalScene.alpha(ok ? -7414900 : -1336451, 0.9));
                ly += 24;
            }
            ly += 6;
        } else {
            BigDecimal unit = price(o, e), tot = total(s, e);
            String cur = currency(s, o);
            // Multiple packs show the unit price and pack count as two ledger rows; a single pack
            // shows one price row.
            if (n > 1) {
                ledger(c, s, "@st_price_pack", MarketPortalScene.fmt(s, unit.toPlainString()), rx, ly, rw, -7561812,
                        -1774093);
                ledger(c, s, "@st_packs_row", "x" + n, rx, ly + 17, rw, -7561812, -1774093);
                ly += 34;
            } else {
                ledger(c, s, "@st_price_row", MarketPortalScene.fmt(s, unit.toPlainString()), rx, ly, rw, -7561812,
                        -1774093);
                ly += 17;
            }
            GachaScene.rect(c, rx, ly - 1, rw, 1, 810120839);
            c.text("@st_you_pay", rx, ly + 4, 11, -1774093, false, rw - 120);
            priceRight(c, s, tot, cur, rx + rw, ly + 4, acH);
            int by = ly + 24;
            String bal = sp(s).balance();
            ChampionsPortalStyle.plate(c, rx, by, rw, 42, 3, -1341517544);
            c.text("@st_balance", rx + 8, by + 5, 10, -10588548, false, rw - 16);
            // Before and after balances are shown only when the payment currency matches the
            // displayed balance; otherwise the plate shows just its label.
            if (!bal.isEmpty() && cur.equals(sp(s).currency())) {
                BigDecimal before = new BigDecimal(bal), aft = before.subtract(tot);
                c.icon(icon(cur), rx + 8, by + 21, 13);
                String b = MarketPortalScene.fmt(s, bal);
                double bw = c.textWidth(b, 11);
                c.text(b, rx + 26, by + 22, 11, -1774093, false, (int) bw + 4);
                MarketPortalScene.arrowRight(c, rx + 32 + bw, by + 24, -7561812);
                boolean low = aft.signum() < 0;
                c.text(low ? s.text("@st_missing|" + MarketPortalScene.fmt(s, aft.negate().toPlainString()))
                        : MarketPortalScene.fmt(s, aft.toPlainString()), rx + 46 + bw, by + 22, 11,
                        low ? -25972 : acH, false, (int) (rw - 60 - bw));
            }
            // The next section starts below the 42 px balance plate.
            ly = by + 54;
        }
        c.text("@st_you_get", rx, ly, 10, -10588548, false, rw);
        StoragePortalScene.item(c, e, rx, ly + 14, 18);
        // Effect deliveries show the title alone; inventory deliveries append the count, packs ×
        // max(1, unit).
        boolean effect = !o.delivery().equals("inventory");
        c.text(effect ? s.text(e.title()) : s.text(e.title()) + "  x" + (n * Math.max(1, o.unit())), rx + 24, ly + 15,
                11, -1774093, false, rw - 26);
        c.text("@st_delivery_" + o.delivery(), rx + 24, ly + 30, 10, -7561812, false, rw - 26);
        // Aviso de compra definitiva na loja de lumens.
        if (sp(s).lumens())
            c.text("@st_lumens_final", rx, ly + 48, 10, MarketPortalScene.alpha(-1336451, 0.9), false, rw);
        // Dica de manter pressionado, acima dos botões de confirmação.
        if (holdRequired(s) && !blocked(s, e))
            rightText(c, s.text("@st_hold_hint"), x + w - 14, y + h - 58, -10588548);
    }

    /**
     * The label gets the width minus 120 px, leaving room for the right-aligned size-11 value.
     */
    private static void ledger(GachaScene.Canvas c, PortalState s, String label, String value, int x, int y, int w,
            int lc, int vc) {
        c.text(label, x, y, 10, lc, false, w - 120);
        double vw = c.textWidth(value, 11);
        c.text(value, x + w - vw, y, 11, vc, false, (int) vw + 4);
    }

    /**
     * Plays the post-purchase animation from storeMomentAge using the entry, offer and store
     * captured at purchase, so it does not depend on the current selection.
     */
    private static void moment(GachaScene.Canvas c, PortalState s, boolean reduced) {
        Entry e = s.storeMoment;
        StorePresentation.Offer o = s.storeMomentOffer;
        String store = s.storeMomentStore;
        // Reduced motion jumps time to at least 1.4 s, skipping the entrance; scale is fixed at 1
        // and the item never flies.
        double t = reduced ? Math.max(1.4, s.storeMomentAge) : s.storeMomentAge;
        int tier = Math.max(0, Math.min(6, e.tier())), tc = MarketPortalScene.tierColor(s, tier);
        int ac = store.equals("zeni") ? AMBER : store.equals("rift") ? RIFT : LUM;
        int acH = store.equals("zeni") ? AMBER_HI : store.equals("rift") ? RIFT_HI : LUM_HI;
        double cx = 480, cy = 250;
        // Over the first 0.15 s the backdrop alpha rises from 0.86 to 0.94.
        double fade = Math.min(1, t / 0.15);
        GachaScene.rect(c, 14, 81, 932, 439, MarketPortalScene.alpha(store.equals("rift") ? -16120300 : -16447476, 0.86 + 0.08 * fade));
        // The shrinking window runs only in the first 0.35 s.
        if (!reduced && t < 0.35) {
            // A janela do modal se comprime em direção ao centro.
            double k = t / 0.35, ease = 1 - (1 - k) * (1 - k);
            // Eased out from 510 × 321 to 90 × 90: at t = 0.175, k = 0.5, ease = 0.75, giving 195
            // × 148.
            int mw = (int) Math.round(510 + (90 - 510) * ease);
            int mh = (int) Math.round(321 + (90 - 321) * ease);
            ChampionsPortalStyle.plate(c, (int) (cx - mw / 2.0), (int) (cy - mh / 2.0), mw, mh, 6,
                    MarketPortalScene.alpha(-15656154, 1 - k * 0.6));
            ClanRankArt.glow(c, cx, cy, 90 - 40 * k, store.equals("lumens") ? -1 : acH, 0.35 * (1 - k));
        }
        // Material trades in the rift store get the convergence effect; other stores get the arc
        // particles below.
        if (!reduced && store.equals("rift") && o.materials()) {
            // Rift com materiais: os insumos convergem em espiral para o centro.
            for (int i = 0; i < 18; i++) {
                // 18 particles start 0.025 s apart and each travels for 0.55 s; particle i shows
                // material i modulo the material count.
                double k = (t - i * 0.025) / 0.55;
                if (k <= 0 || k >= 1)
                    continue;
                double ease = k * k;
                var m = o.mats().get(i % o.mats().size());
                double sx = INS_X + 60 + (i % 3) * 20, sy = 300 + (i % 3) * 30;
                double ang = ease * 4 + i;
                // ease = k² accelerates toward the centre while the orbit radius shrinks from 30
                // to 0.
                double px = sx + (cx - sx) * ease + Math.cos(ang) * 30 * (1 - ease);
                double py = sy + (cy - sy) * ease + Math.sin(ang) * 30 * (1 - ease);
                ClanRankArt.glow(c, px + 7, py + 7, 14, RIFT, 0.35);
                c.item(m.item(), px, py, 14);
            }
            // From 0.3 s the glow grows over 0.5 s; f fades it out between 2.0 and 2.3 s.
            if (t >= 0.3) {
                double k = Math.min(1, (t - 0.3) / 0.5);
                double f = t > 2.0 ? Math.max(0, 1 - (t - 2.0) / 0.3) : 1;
                ClanRankArt.glow(c, cx, cy, 140 * k + 14, RIFT, 0.35 * f);
                // Anéis concêntricos que se abrem e desvanecem.
                for (int r = 0; r < 3; r++)
                    ClanRankArt.ring(c, cx, cy, (20 + r * 12) * k + 3, 2, MarketPortalScene.alpha(r == 0 ? RIFT_HI : RIFT, (0.8 - r * 0.2) * f));
                ClanRankArt.glow(c, cx, cy, 24 * k + 3, 0xFF000000, 0.9 * f);
            }
        } else if (!reduced) {
            // Partículas partem do canto superior direito e descem em arco até o centro.
            int quantity = store.equals("lumens") ? 12 : 9;
            for (int i = 0; i < quantity; i++) {
                // Particle i starts at 0.2 + 0.035·i s and flies for 0.38 s with smoothstep
                // easing.
                double k = (t - 0.2 - i * 0.035) / 0.38;
                if (k <= 0 || k >= 1)
                    continue;
                double ease = k * k * (3 - 2 * k);
                double sx = 830, sy = 58;
                // The sideways offset depends on i % 3 (-40, 0 or +40) and the lift on i % 4 (45
                // to 105 px), both peaking mid-flight through sin(ease·π).
                double px = sx + (cx - sx) * ease + Math.sin(ease * Math.PI) * (i % 3 - 1) * 40;
                double py = sy + (cy - sy) * ease - Math.sin(ease * Math.PI) * (45 + i % 4 * 20);
                if (store.equals("lumens")) {
                    ClanRankArt.glow(c, px, py, 12, LUM, 0.5);
                    GachaScene.rect(c, px - 3, py, 7, 1.5, LUM_HI);
                    GachaScene.rect(c, px, py - 3, 1.5, 7, LUM_HI);
                } else {
                    ClanRankArt.glow(c, px + 9, py + 9, 16, AMBER, 0.4);
                    c.icon(ICON_ZENI, px, py, 18);
                }
            }
        }
        // Rays and glow run from 0.7 to 2.2 s: k grows over 0.35 s and fo fades them after 1.9 s.
        if (t >= 0.7 && t < 2.2) {
            // Raios e brilho atrás do item.
            double k = Math.min(1, (t - 0.7) / 0.35);
            double fo = t > 1.9 ? Math.max(0, 1 - (t - 1.9) / 0.3) : 1;
            ClanRankArt.rays(c, cx, cy, 30, 120 + 70 * k, store.equals("lumens") ? 16 : 14, t * 0.6,
                    store.equals("zeni") ? tc : ac, 0.30 * fo);
            ClanRankArt.glow(c, cx, cy, 100 * k + 30, store.equals("zeni") ? tc : ac, 0.45 * fo);
            // An expanding ring runs from 0.7 to 1.3 s, widening from 30 to 160 px as it fades.
            if (t < 1.4) {
                double r = (t - 0.7) / 0.6;
                ClanRankArt.ring(c, cx, cy, 30 + 130 * r, 2, MarketPortalScene.alpha(acH, 0.9 * (1 - r)));
            }
        }
        // Scale is 0 before 0.7 s, overshoots to 1.12 at 0.85 s, and settles to 1 at 1.0 s; at t =
        // 0.775 it is 0.5 × 1.12 = 0.56.
        double scale = reduced ? 1
                : t < 0.7 ? 0 : t < 0.85 ? (t - 0.7) / 0.15 * 1.12 : t < 1.0 ? 1.12 - (t - 0.85) / 0.15 * 0.12 : 1;
        // The flight runs from 1.9 to 2.35 s.
        double fly = reduced || t < 1.9 ? 0 : Math.min(1, (t - 1.9) / 0.45);
        if (scale > 0 && fly < 1) {
            // O item voa até a faixa de ativos (lumens) ou até a barra de navegação inferior.
            double tx = store.equals("lumens") ? 200 : cx;
            // Lumens items fly up to the effects strip; the others fly down to the navigation bar.
            double ty = store.equals("lumens") ? 101 : 446;
            double ease = fly * fly;
            double ccx = cx + (tx - cx) * ease, ccy = cy + (ty - cy) * ease;
            // The box shrinks to a quarter over the flight: 84 px at rest down to 21 px at the
            // end.
            int box = (int) Math.round(84 * scale * (1 - 0.75 * ease));
            // Boxes of 6 px or less are skipped.
            if (box > 6) {
                // Zeni: pacotes extras empilhados atrás do item.
                if (store.equals("zeni") && s.storeMomentPacks > 1)
                    for (int i = Math.min(3, s.storeMomentPacks) - 1; i > 0; i--)
                        ChampionsPortalStyle.plate(c, (int) (ccx - box / 2.0 - 4 + i * 5),
                                (int) (ccy - box / 2.0 - 4 - i * 8), box + 8, box + 8, 6, -1073082088);
                ChampionsPortalStyle.plate(c, (int) (ccx - box / 2.0 - 4), (int) (ccy - box / 2.0 - 4), box + 8,
                        box + 8, 6, -267775720);
                MarketPortalScene.itemBox(c, s, e, (int) (ccx - box / 2.0), (int) (ccy - box / 2.0), box,
                        (int) Math.round(box * 0.78),
                        tc);
            }
        }
        // The title appears at 1.05 s and stays until 40% of the flight.
        if (t >= 1.05 && fly < 0.4) {
            // Rift material trades say forged, lumens effects say activated, and everything else
            // says done.
            String key = store.equals("rift") && o.materials() ? "@st_forged"
                    : store.equals("lumens") && !o.delivery().equals("inventory") ? "@st_activated" : "@st_done";
            String title = s.text(key);
            ClanRankArt.glow(c, cx, cy - 106, 150, ac, 0.22);
            // A dark copy offset by 2 px serves as a drop shadow.
            c.text(title, cx + 2, cy - 118, 27, 0xC0000000, true, 700);
            c.text(title, cx, cy - 120, 27, acH, true, 700);
            // Unit and pack count are each floored at 1: 10 per pack × 3 packs gives 30.
            int amount = Math.max(1, o.unit()) * Math.max(1, s.storeMomentPacks);
            String sub = o.delivery().equals("inventory") ? s.text("@st_sent_inventory|" + s.text(e.title()) + "|" + amount)
                    : s.text("@st_sent_effect|" + s.text(e.title()));
            double sw = c.textWidth(sub, 11) + 24;
            ChampionsPortalStyle.plate(c, (int) (cx - sw / 2.0), (int) cy + 56, (int) sw, 22, 3, -536211176);
            c.text(sub, cx, cy + 61, 11, -1774093, true, (int) sw);
        }
    }

    /**
     * Call once per frame while a moment plays; muted or idle states play nothing and do not end
     * the moment.
     */
    static void cues(PortalState s, boolean muted) {
        if (s.storeMoment == null || muted)
            return;
        double t = s.storeMomentAge;
        String store = s.storeMomentStore;
        // Each cue has a fixed numeric id; the storeCues set lets each one play only once per
        // moment.
        cue(s, 0, t >= 0, "confirm_menu", 1, 0.6f);
        if (store.equals("rift") && s.storeMomentOffer.materials()) {
            cue(s, 1, t >= 0.15, "champions_orbs_converge", 1, 0.5f);
            cue(s, 2, t >= 0.5, "champions_fall_whoosh", 1.1f, 0.45f);
        } else {
            // Zeni/lumens: tiques em sequência durante o voo das partículas.
            for (int i = 0; i < 6; i++)
                cue(s, 10 + i, t >= 0.25 + i * 0.1 && t < 0.95, "missoes_tp_tique", 1 + i * 0.04f, 0.35f);
            // In this branch converge waits until 0.3 s; the ticks above use ids 10 to 15 due at
            // 0.25 s plus 0.1 s each and only before 0.95 s, so a moment first seen late skips
            // them.
            cue(s, 1, t >= 0.3, "champions_orbs_converge", 1.1f, 0.45f);
        }
        cue(s, 3, t >= 0.8, "champions_explosion_pop", 1.2f, 0.45f);
        // Extra-pack pips use ids 21 and 22, due at 0.97 and 1.09 s.
        if (store.equals("zeni"))
            // Um som por pacote extra, até dois.
            for (int i = 1; i < Math.min(3, s.storeMomentPacks); i++)
                cue(s, 20 + i, t >= 0.85 + i * 0.12, "pip_menu", 1 + i * 0.1f, 0.4f);
        // The fanfare plays only for tier 4 and above.
        boolean big = s.storeMoment.tier() >= 4;
        cue(s, 4, big && t >= 1.05, "missoes_fanfarra_saga", 1, 0.5f);
        cue(s, 5, t >= 2.3, "tp_short", 1.2f, 0.4f);
        // Ending the moment here makes moment(s) false; storeCues is not emptied in this method.
        if (t >= MOMENT_END)
            s.storeMoment = null;
    }

    private static void cue(PortalState s, int id, boolean due, String sound, float pitch, float volume) {
        // Set.add returns false for an id already present, so each id plays once until storeCues
        // is emptied.
        if (due && s.storeCues.add(id))
            CoreSounds.ui(sound, pitch, volume);
    }

    // Erros ficam visíveis; sucesso some após FEEDBACK_SECONDS.
    static boolean feedbackVisible(PortalState s) {
        // A null or blank message counts as none, and a pending request hides feedback.
        return s.feedback != null && !s.feedback.isBlank() && !s.pending
                && (s.feedbackError || s.marketFeedbackAge < FEEDBACK_SECONDS);
    }

    // Toast curto no rodapé: sucesso com marca de verificação, erro com contraste direto.
    private static void feedback(GachaScene.Canvas c, PortalState s) {
        if (s.feedback == null || s.feedback.isBlank() || s.pending)
            return;
        boolean error = s.feedbackError;
        // Success toasts are also hidden during a purchase moment; errors still show.
        if (!error && (s.marketFeedbackAge >= FEEDBACK_SECONDS || s.storeMoment != null))
            return;
        String text = s.text(s.feedback);
        // Width is the text width plus 44, capped at 620, centred on x 480.
        int w = (int) Math.min(620, c.textWidth(text, 11) + 44), x = 480 - w / 2, y = 461;
        ChampionsPortalStyle.plate(c, x, y, w, 24, 4, error ? -164096492 : -166715368);
        GachaScene.rect(c, x, y + 5, 1, 14, error ? -2070694 : -7414900);
        if (error)
            MarketPortalScene.cross(c, x + 10, y + 8, -25972);
        else
            MarketPortalScene.check(c, x + 9, y + 8, -7414900);
        c.text(text, x + 26, y + 7, 11, error ? -25972 : -3738940, false, w - 34);
    }

    // Desenha um controle conforme o prefixo da sua chave.
    static void paint(GachaScene.Canvas c, PortalState s, PortalScene.Hit h, double over, boolean focused) {
        String k = h.key();
        boolean en = h.enabled();
        int ac = accent(s);
        // Entry hits draw only the hover or focus overlay; the cell art itself comes from list().
        if (k.startsWith("entry:")) {
            if (over > 0 || focused)
                ChampionsPortalStyle.selection(c, h.x(), h.y(), h.w(), h.h(), focused ? 1 : over, ac);
        } else if (k.startsWith("category:")) {
            // The active category matches s.category and is never highlighted in the receipts
            // view.
            boolean active = k.equals("category:" + s.category) && !s.storeReceipts;
            ChampionsPortalStyle.button(c, h.x(), h.y(), h.w(), h.h(), over, active || focused, en, ac);
            // substring(9) strips the "category:" prefix.
            String id = k.substring(9);
            // The count covers all model entries in that category, not just filtered ones.
            long count = s.model().entries().stream().filter(e -> e.category().equals(id)).count();
            String n = Long.toString(count);
            double nw = c.textWidth(n, 10);
            c.text(h.label(), h.x() + 6, h.y() + 6, 10, active ? -1774093 : -7561812, false, (int) (h.w() - 14 - nw));
            c.text(n, h.x() + h.w() - 6 - nw, h.y() + 6, 10, MarketPortalScene.alpha(-7561812, 0.7), false, (int) nw + 4);
        } else if (k.equals("st-receipts") || k.equals("st-shop") || k.startsWith("act:|")
                && !k.equals("act:|store_rifts")) {
            // Navigation keys exclude act:|store_rifts, which the moment branch below paints; the
            // target is recovered from the label key.
            String target = h.label().replace("@st_nav_", "");
            boolean active = k.equals("st-receipts") ? s.storeReceipts
                    : k.equals("st-shop") && !s.storeReceipts;
            int tint = switch (target) {
                case "zeni" -> AMBER;
                case "rift" -> RIFT;
                case "lumens" -> LUM;
                default -> -7024670;
            };
            ChampionsPortalStyle.button(c, h.x(), h.y(), h.w(), h.h(), over, active || focused, en, tint);
            String label = s.text(h.label());
            String ic = switch (target) {
                case "zeni" -> ICON_ZENI;
                case "rift" -> "dragonminez:textures/item/champions/key_temporal_key.png";
                case "lumens" -> ICON_LUM;
                case "market" -> "dragonminez:textures/item/champions/cash_shop_icon.png";
                default -> "dragonminez:textures/item/champions/check_azul.png";
            };
            double lw = c.textWidth(label, 11) + 18, lx = h.x() + (h.w() - lw) / 2;
            c.icon(ic, lx, h.y() + 8, 14);
            c.text(label, lx + 18, h.y() + (h.h() - 10) / 2.0, 11, active ? -1774093 : en ? -7561812 : -10588548,
                    false, h.w() - 26);
            if (target.equals("market"))
                MarketPortalScene.arrow(c, h.x() + h.w() - 12, h.y() + 11, true, MarketPortalScene.alpha(-7561812, 0.6));
        } else if (k.startsWith("st-tab:")) {
            boolean active = k.endsWith("item") ? s.storeTab == 0 : s.storeTab == 1;
            ChampionsPortalStyle.button(c, h.x(), h.y(), h.w(), h.h(), over, active || focused, en, ac);
            c.text(h.label(), h.x() + h.w() / 2.0, h.y() + 5, 10, active ? -1774093 : -7561812, true, h.w() - 8);
        } else if (k.startsWith("st-qty:")) {
            ChampionsPortalStyle.button(c, h.x(), h.y(), h.w(), h.h(), over, focused, en, ac);
            c.text(h.label(), h.x() + h.w() / 2.0, h.y() + (h.h() - 10) / 2.0,
                    k.equals("st-qty:-") || k.equals("st-qty:+") ? 12 : 10, en ? -1774093 : -10588548, true,
                    h.w() - 4);
        } else if (k.startsWith("st-moment:") || k.equals("act:|store_rifts")) {
            // The rifts shortcut is always drawn as the primary button in the rift accent.
            boolean primary = k.equals("act:|store_rifts");
            ChampionsPortalStyle.button(c, h.x(), h.y(), h.w(), h.h(), over, primary || focused, en,
                    primary ? RIFT : -7024670);
            c.text(h.label(), h.x() + h.w() / 2.0, h.y() + 10, 11, primary ? RIFT_HI : -7561812, true, h.w() - 8);
        } else if (k.equals("confirm")) {
            // A blocked entry forces a disabled look showing the reason, whatever the hit's
            // enabled flag says.
            PortalModel.Entry e = s.entry();
            if (e != null && blocked(s, e)) {
                ChampionsPortalStyle.button(c, h.x(), h.y(), h.w(), h.h(), 0, false, false, -2070694);
                c.text(reasonLabel(s, offer(s, e), e), h.x() + h.w() / 2.0, h.y() + (h.h() - 10) / 2.0, 11,
                        -25972, true, h.w() - 8);
            } else {
                ChampionsPortalStyle.button(c, h.x(), h.y(), h.w(), h.h(), over, true, en, ac);
                // Preenche atrás do texto: a leitura permanece estável enquanto o hold avança.
                double hold = holdRequired(s) && s.storeHoldStart != 0
                        ? Math.min(1, held(s) / HOLD_SECONDS) : 0;
                // The fill grows left to right as held time approaches HOLD_SECONDS.
                if (hold > 0)
                    GachaScene.rect(c, h.x() + 3, h.y() + 3, (h.w() - 6) * hold, h.h() - 6, MarketPortalScene.alpha(ac, 0.28));
                // The hold prompt shows only during a partial hold; once full, the normal confirm
                // or trade label returns.
                String label = hold > 0 && hold < 1 ? "@st_hold"
                        : e != null && offer(s, e).materials() ? "@st_trade" : h.label();
                c.text(label, h.x() + h.w() / 2.0, h.y() + (h.h() - 10) / 2.0, 11, en ? accentHi(s) : -10588548,
                        true, h.w() - 8);
            }
        } else if (k.startsWith("act:")) {
            // Remaining action keys, such as buy, use the warning tint and red text when disabled.
            ChampionsPortalStyle.button(c, h.x(), h.y(), h.w(), h.h(), over, en || focused, en, en ? ac : -2070694);
            c.text(h.label(), h.x() + h.w() / 2.0, h.y() + (h.h() - 10) / 2.0, 11, en ? accentHi(s) : -25972,
                    true, h.w() - 8);
        } else if (k.equals("back")) {
            ChampionsPortalStyle.button(c, h.x(), h.y(), h.w(), h.h(), over, focused, en, -7024670);
            c.text(h.label(), h.x() + h.w() / 2.0, h.y() + (h.h() - 10) / 2.0, 11, -7561812, true, h.w() - 8);
        } else if (k.startsWith("st-yaw:")) {
            ChampionsPortalStyle.iconButton(c, h.x(), h.y(), h.w(), h.h(), over, focused, en, ac);
            MarketPortalScene.arrow(c, h.x() + h.w() / 2.0 - 2, h.y() + h.h() / 2.0 - 4, k.equals("st-yaw:+"),
                    en ? -1774093 : -10588548);
        } else if (k.equals("prev") || k.equals("next")) {
            ChampionsPortalStyle.iconButton(c, h.x(), h.y(), h.w(), h.h(), over, focused, en, ac);
            MarketPortalScene.arrow(c, h.x() + h.w() / 2.0 - 2, h.y() + h.h() / 2.0 - 4, k.equals("next"),
                    en ? -1774093 : -10588548);
        } else if (k.equals("search")) {
            // The field is in edit mode when s.input is "search"; the blinking cursor is placed
            // after the query's width.
            boolean editing = s.input.equals("search");
            ChampionsPortalStyle.plate(c, h.x(), h.y(), h.w(), h.h(), 4, -536211176);
            GachaScene.rect(c, h.x() + 3, h.y() + h.h() - 1, h.w() - 6, 1,
                    editing || focused || over > 0 ? ac : 1078618233);
            MarketPortalScene.magnifier(c, h.x() + 8, h.y() + 6, -7561812);
            String v = s.query.isEmpty() ? s.text(searchHint(s)) : s.query;
            c.text(v, h.x() + 24, h.y() + 6, 10, s.query.isEmpty() ? -10588548 : -1774093, false, h.w() - 30);
            if (editing && MarketPortalScene.blink(s))
                GachaScene.rect(c, h.x() + 25 + (s.query.isEmpty() ? 0 : c.textWidth(s.query, 10)), h.y() + 5, 1, 11,
                        ac);
        } else {
            // Any other key gets a plain neutral button.
            ChampionsPortalStyle.button(c, h.x(), h.y(), h.w(), h.h(), over, focused, en, -7024670);
            c.text(h.label(), h.x() + h.w() / 2.0, h.y() + (h.h() - 10) / 2.0, 10, en ? -1774093 : -10588548,
                    true, h.w() - 8);
        }
    }
}
