/*
 * Lays out, hit-tests and paints the inbox screen of a portal UI on a 960 by 540 area using fixed
 * pixel coordinates. controls builds the clickable hit list for the current tab and state, and
 * perform turns a clicked key into InboxState changes or returns an action string. walk,
 * scrollKey, pageKey and esc turn keyboard and wheel input into those same keys or state changes.
 * draw paints the header and then the history view, the empty dashboard, or the full group,
 * search, rail, grid and inspector layout. overlay and cues add the timed flights, chips, toast,
 * claim moment, error banner and sounds, all driven by InboxState.time. Text widths measured
 * during draw are cached in InboxState.widths so that controls, which has no canvas, can size its
 * hit boxes to match the drawn buttons.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.InboxPresentation;
import com.melvora.core.api.portal.InboxState;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMotion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated.
 */
final class InboxPortalScene {
   /**
    * Color ints handed to the canvas and style helpers. Each _HI value is the text or highlight
    * shade paired with its base color; for example, spaceColor and spaceHi return AMBER and
    * AMBER_HI for the same free-slot count.
    */
   static final int ACC = -4807453;
   static final int ACC_HI = -1449221;
   static final int MINT = -7156824;
   static final int MINT_HI = -2886175;
   static final int AMBER = -1325720;
   static final int AMBER_HI = -6234;
   static final String ICO = "dragonminez:textures/item/champions/";
   static final String ICON_GIFT = "dragonminez:textures/item/champions/gift01.png";
   static final String ICON_BAG = "dragonminez:textures/item/champions/bag_icon.png";
   static final String ICON_HISTORY = "dragonminez:textures/item/champions/check_azul.png";
   static final String ICON_MARKET = "dragonminez:textures/item/champions/cash_shop_icon.png";
   static final String ICON_PASS = "dragonminez:textures/item/champions/pass.png";
   /**
    * Layout constants in canvas pixels. Many methods below repeat these values as literals
    * (overGrid, for example, spans GRID_X to GRID_X + GRID_W = 612), so a layout change has to
    * update both the constant and the literal.
    */
   static final int X = 33;
   static final int W = 579;
   static final int TAB_Y = 87;
   static final int SEARCH_Y = 114;
   static final int BODY_Y = 142;
   static final int RAIL_W = 150;
   static final int GRID_X = 192;
   static final int GRID_W = 420;
   static final int GRID_H = 284;
   static final int ALL_Y = 432;
   static final int ALL_H = 27;
   static final int BODY_H = 317;
   static final int INS_X = 621;
   static final int INS_W = 306;
   static final int TOP = 87;
   static final int H = 372;
   static final int NAV_Y = 486;
   static final int NAV_H = 30;
   /**
    * The grid shows 3 by 3 cards. cell() steps CARD_W + GAP_X = 135 across and CARD_H + GAP = 92
    * down from (CARD_X0, CARD_Y0).
    */
   static final int COLS = 3;
   static final int ROWS = 3;
   static final int CARD_W = 130;
   static final int CARD_H = 86;
   static final int GAP_X = 5;
   static final int GAP = 6;
   static final int CARD_X0 = 199;
   static final int CARD_Y0 = 150;
   /**
    * The source rail shows at most 7 rows, 24 px apart, starting at y 168. controls and railPanel
    * both use these values as literals.
    */
   static final int RAIL_Y0 = 168;
   static final int RAIL_STEP = 24;
   static final int RAIL_ROWS = 7;
   static final int HIST_Y0 = 115;
   static final int HIST_STEP = 37;
   /**
    * Same value as the literal that perform and the ib-qty:type branch store in state.input to
    * mark the amount field as focused.
    */
   static final String AMOUNT = "inbox:amount";
   static final String[][] GO = {
      {"3", "desafios", "dragonminez:textures/item/champions/desafio_rupturas.png"},
      {"4", "bosses", "dragonminez:textures/item/champions/world_boss_orb.png"},
      {"2", "passe", "dragonminez:textures/item/champions/pass.png"},
      {"5", "convergencia", "dragonminez:textures/item/champions/capsula_1.png"},
      {"6", "rifts", "dragonminez:textures/item/champions/key_temporal_key.png"}
   };

   private InboxPortalScene() {
   }

   static boolean supports(PortalModel model) {
      return InboxState.supports(model);
   }

   static InboxState st(PortalState state) {
      return state.inbox;
   }

   static InboxPresentation ip(PortalState state) {
      return state.model().inbox();
   }

   /**
    * Formats a long through MarketPortalScene.fmt, applied to its plain decimal string.
    */
   static String n(PortalState state, long value) {
      return MarketPortalScene.fmt(state, Long.toString(value));
   }

   /**
    * Looks up a width that measure cached under "size|text". On a cache miss it estimates 0.62 of
    * the font size per code point; "Full" at size 10 gives 4 * 10 * 0.62 = 24.8. Counting code
    * points makes a surrogate pair count as one character.
    */
   static double tw(PortalState state, String text, double size) {
      Double cached = st(state).widths.get(size + "|" + text);
      return cached != null ? cached : text.codePointCount(0, text.length()) * size * 0.62;
   }

   /**
    * Stores the canvas's real width under the same "size|text" key that tw reads.
    */
   static void measure(GachaScene.Canvas canvas, PortalState state, String text, double size) {
      st(state).widths.put(size + "|" + text, canvas.textWidth(text, size));
   }

   /**
    * Called from draw before anything is laid out. It measures every string whose width controls
    * and header derive through tw, so hit boxes match the drawn buttons at the same sizes. Labels
    * that embed changing numbers keep adding new keys, so the cache is emptied once it passes 300
    * entries.
    */
   static void measureControls(GachaScene.Canvas canvas, PortalState state) {
      if (st(state).widths.size() > 300) {
         st(state).widths.clear();
      }

      for (int group = 0; group < BagPortalScene.GROUPS.length; group++) {
         measure(canvas, state, state.text(BagPortalScene.GROUPS[group]), 10.0);
         measure(canvas, state, Integer.toString(st(state).count(state.model(), group)), 10.0);
      }

      measure(canvas, state, orderLabel(state), 10.0);
      measure(canvas, state, spaceLabel(state), 10.0);
      measure(canvas, state, n(state, ip(state).units()), 11.0);
      measure(canvas, state, n(state, st(state).units(state.model())), 11.0);
      measure(canvas, state, unitsLabel(state), 10.0);
   }

   static boolean reduced(PortalState state) {
      return state.model().reducedMotion() || UiMotionStyle.reducedMotion();
   }

   /**
    * Treats a request as busy only after pendingAge passes 0.3, so brief requests never grey out
    * buttons.
    */
   static boolean waiting(PortalState state) {
      return state.pending && state.pendingAge > 0.3;
   }

   /**
    * Converts a card index to its top-left corner in the grid, offset by the scrolled row count.
    * With index 7 and scroll 1, the column is 1 (x = 199 + 135 = 334) and the row is 2 - 1 = 1 (y
    * = 150 + 92 = 242).
    */
   static double[] cell(PortalState state, int index) {
      return new double[] {
         199 + index % 3 * 135, 150 + (index / 3 - st(state).scroll) * 92
      };
   }

   /**
    * True only for cards in the three rows currently on screen. A row above the scroll gives a
    * negative value, and a row more than two below gives 3 or more.
    */
   static boolean visible(PortalState state, int index) {
      int row = index / 3 - st(state).scroll;
      return row >= 0 && row < 3;
   }

   /**
    * Grid panel area from GRID_X to GRID_X + GRID_W across and from BODY_Y to BODY_Y + GRID_H
    * down; used to route the mouse wheel.
    */
   static boolean overGrid(double mx, double my) {
      return mx >= 192.0 && mx < 612.0 && my >= 142.0 && my < 426.0;
   }

   /**
    * Rail panel area, RAIL_W wide and BODY_H tall, so the wheel scrolls the rail over its whole
    * height.
    */
   static boolean overRail(double mx, double my) {
      return mx >= 33.0 && mx < 183.0 && my >= 142.0 && my < 459.0;
   }

   /**
    * Center of the free-space pill, computed with the same arithmetic as header: pillX = unitsX -
    * 6 - pillW, and y is 50 + 12. Flights use it as their landing point and draw their ripple
    * there.
    */
   static double[] pillCenter(PortalState state) {
      return new double[] {
         unitsX(state) - 6 - spaceW(state) / 2.0, 62.0
      };
   }

   static int spaceW(PortalState state) {
      return (int)tw(state, spaceLabel(state), 10.0) + 36;
   }

   /**
    * Sizes the units pill for whichever is wider, the presentation's unit count or InboxState's
    * own count (the one header draws), then adds the label width and 42 px of padding for the icon
    * and gaps.
    */
   static int unitsW(PortalState state) {
      double units = tw(state, n(state, ip(state).units()), 11.0);
      double description = tw(state, n(state, st(state).units(state.model())), 11.0);
      return (int)(Math.max(units, description) + tw(state, unitsLabel(state), 10.0)) + 42;
   }

   static String unitsLabel(PortalState state) {
      return state.text(ip(state).units() == 1L ? "@inbox_pill_unit" : "@inbox_pill_units");
   }

   /**
    * Right-aligns the units pill so that its right edge sits at x 900.
    */
   static int unitsX(PortalState state) {
      return 900 - unitsW(state);
   }

   /**
    * Shows the "full" label at zero free slots; otherwise passes free and slots as '|'-separated
    * parts of the key handed to state.text.
    */
   static String spaceLabel(PortalState state) {
      return state.text(
         ip(state).free() == 0
            ? "@inbox_pill_full"
            : "@inbox_pill_free|" + ip(state).free() + "|" + ip(state).slots()
      );
   }

   /**
    * Thresholds: zero or fewer free slots gives the first color, 1 to 4 gives AMBER, 5 or more
    * gives MINT. With free = 3 the result is AMBER. spaceHi below follows the same thresholds.
    */
   static int spaceColor(int free) {
      if (free <= 0) {
         return -1336451;
      } else {
         return free <= 4 ? AMBER : MINT;
      }
   }

   static int spaceHi(int free) {
      if (free <= 0) {
         return -671314;
      } else {
         return free <= 4 ? AMBER_HI : MINT_HI;
      }
   }

   /**
    * Translates the current sort option's name first, then places it inside the order label text.
    */
   static String orderLabel(PortalState state) {
      return state.text("@bag_order_label|" + state.text(BagPortalScene.ORDERS[st(state).order(state.model())]));
   }

   static int orderW(PortalState state) {
      return (int)tw(state, orderLabel(state), 10.0) + 28;
   }

   static int groupW(PortalState state, int index) {
      double label = tw(state, state.text(BagPortalScene.GROUPS[index]), 10.0);
      double number = tw(state, Integer.toString(st(state).count(state.model(), index)), 10.0);
      // Label width plus count width plus 22 px padding; groups() draws the count 15 px after the
      // label and advances by this width plus 4.
      return (int)(label + number) + 22;
   }

   static String pageLabel(PortalState state) {
      // The page index is 0-based, so the label shows page + 1, for example "1|3" on the first of
      // three pages.
      return state.text("@inbox_page|" + (ip(state).page() + 1) + "|" + ip(state).pages());
   }

   static String typesLabel(PortalState state, int shown) {
      return state.text(shown == 1 ? "@inbox_types_one" : "@bag_sel_types|" + shown);
   }

   static String itemsLabel(PortalState state, long count) {
      return state.text(count == 1L ? "@bag_items_one|1" : "@bag_items|" + n(state, count));
   }

   /**
    * No fit gives the first color, a partial fit gives AMBER, and a full fit gives the third. With
    * fit 3 and amount 5, the result is AMBER.
    */
   static int fitColor(long fit, long amount) {
      if (fit <= 0L) {
         return -1336451;
      } else {
         return fit < amount ? AMBER : -7414900;
      }
   }

   static String originName(PortalState state, String code) {
      return state.text("@inbox_src_" + code);
   }

   /**
    * Puts a synthetic "all" source first, with an empty code and the overall type and unit totals,
    * ahead of the real sources. Rail index 0 is therefore always "all", and selecting it sets the
    * filter to the empty code.
    */
   static List<InboxPresentation.Source> rail(PortalState state) {
      List<InboxPresentation.Source> out = new ArrayList<>();
      out.add(new InboxPresentation.Source("", ip(state).types(), ip(state).units()));
      out.addAll(ip(state).sources());
      return out;
   }

   /**
    * Five 106 px buttons with 6 px gaps, starting at x 45, y 337. Index 4 starts at 45 + 4 * 112 =
    * 493.
    */
   static int[] emptyGo(int index) {
      int width = 106;
      int gap = 6;
      return new int[] {
         45 + index * (width + gap), 337, width, 84
      };
   }

   /**
    * Mirrors draw's branches. An open moment yields a single full-screen hit; the five nav buttons
    * are always added; the history tab adds nothing else; an empty inbox adds the go buttons and
    * dashboard hits; otherwise the full layout is added. Positions repeat the literals used by the
    * matching draw methods.
    */
   static List<PortalScene.Hit> controls(PortalState state) {
      List<PortalScene.Hit> hits = new ArrayList<>();
      PortalModel model = state.model();
      InboxState inbox = st(state);
      InboxPresentation view = ip(state);
      // Copies the query into InboxState before cards() is filtered, so hit boxes match the cards
      // draw shows.
      inbox.search = state.query;
      if (inbox.momentOpen()) {
         // Returned alone, so nothing under the moment can be clicked while it is open.
         hits.add(new PortalScene.Hit("ib-moment", "@inbox_moment_skip", 0, 0, 960, 540, true));
         return hits;
      } else {
         boolean busy = waiting(state);
         String[][] buttons = {
            {"ib-tab:0", "@bag_nav_rewards"}, {"ib-tab:1", "@bag_nav_history"}, {"ib-go:0", "@bag_nav_bag"}, {"ib-go:1", "@bag_nav_market"}, {"ib-go:2", "@inbox_nav_pass"}
         };
         int gap = 6;
         // (894 - 24) / 5 = 174 px per button, so the five buttons span x 33 to 927.
         int tabW = (894 - gap * 4) / 5;
         int x = 33;

         for (String[] btn : buttons) {
            // Tab buttons stay enabled while busy; the three buttons that leave the inbox are
            // disabled until the request settles.
            hits.add(new PortalScene.Hit(btn[0], btn[1], x, NAV_Y, tabW, NAV_H, btn[0].startsWith("ib-tab:") || !busy));
            x += tabW + gap;
         }

         if (inbox.tab == 1) {
            return hits;
         } else if (view.empty()) {
            for (int i = 0; i < GO.length; i++) {
               int[] r = emptyGo(i);
               hits.add(new PortalScene.Hit("ib-where:" + GO[i][0], "@inbox_go_" + GO[i][1], r[0], r[1], r[2], r[3], !busy));
            }

            InboxPanels.dashboardHits(state, hits);
            return hits;
         } else {
            x = 33;

            // Steps exactly as groups() does, so each chip's hit box covers its drawn button.
            for (int i = 0; i < BagPortalScene.GROUPS.length; i++) {
               int w = groupW(state, i);
               hits.add(new PortalScene.Hit("ib-group:" + i, BagPortalScene.GROUPS[i], x, 87, w, 22, true));
               x += w + 4;
            }

            hits.add(new PortalScene.Hit("ib-search", "@bag_search", 33, 114, 309, 22, true));
            hits.add(new PortalScene.Hit("ib-order", "@bag_order", 348, 114, orderW(state), 22, true));
            if (inbox.orderOpen) {
               for (int i = 0; i < 4; i++) {
                  hits.add(new PortalScene.Hit("ib-order:" + i, BagPortalScene.ORDERS[i], 348, 139 + i * 21, 156, 20, true));
               }
            }

            // Both page arrows are disabled while busy, and each one is also disabled at its end
            // of the page range.
            if (view.paged()) {
               hits.add(new PortalScene.Hit("ib-page-", "◀", 566, 114, 20, 22, !busy && view.page() > 0));
               hits.add(new PortalScene.Hit("ib-page+", "▶", 592, 114, 20, 22, !busy && view.page() + 1 < view.pages()));
            }

            List<InboxPresentation.Source> rail = rail(state);

            // Shows up to 7 rows starting at the rail offset. With 10 sources and rail = 3, rows
            // cover indices 3 to 9.
            for (int i = 0; i < Math.min(7, rail.size() - inbox.rail); i++) {
               InboxPresentation.Source src = rail.get(i + inbox.rail);
               hits.add(
                  new PortalScene.Hit(
                     "ib-src:" + src.code(),
                     src.code().isEmpty() ? "@inbox_src_all" : "@inbox_src_" + src.code(),
                     40,
                     168 + i * 24,
                     136,
                     21,
                     true
                  )
               );
            }

            if (rail.size() > 7) {
               hits.add(new PortalScene.Hit("ib-rail-", "▲", 141, 146, 16, 17, inbox.rail > 0));
               hits.add(new PortalScene.Hit("ib-rail+", "▼", 159, 146, 16, 17, inbox.rail + 7 < rail.size()));
            }

            List<PortalModel.Entry> cards = inbox.cards(model);

            // Adds hits only for cards in the three visible rows, indices scroll * 3 through
            // (scroll + 3) * 3 - 1, capped at the list size.
            for (int i = inbox.scroll * 3; i < Math.min(cards.size(), (inbox.scroll + 3) * 3); i++) {
               double[] at = cell(state, i);
               hits.add(
                  new PortalScene.Hit(
                     "ib-card:" + cards.get(i).id(), cards.get(i).title(), (int)at[0], (int)at[1], CARD_W, CARD_H, true
                  )
               );
            }

            if (cards.size() > 9) {
               hits.add(new PortalScene.Hit("ib-scroll-", "▲", 599, 147, 11, 16, inbox.scroll > 0));
               hits.add(new PortalScene.Hit("ib-scroll+", "▼", 599, 405, 11, 16, inbox.scroll < inbox.maxScroll(model)));
            }

            // Enabled only when at least one unit can be claimed and no request is waiting.
            hits.add(new PortalScene.Hit("ib-all", "@inbox_all", GRID_X, ALL_Y, GRID_W, ALL_H, !busy && view.all() > 0L));
            // The right panel follows one priority: marked cards first, then a selected entry,
            // otherwise the dashboard.
            if (!inbox.marked.isEmpty()) {
               InboxPanels.selectionHits(state, hits);
            } else if (inbox.entry(model) != null) {
               InboxPanels.inspectorHits(state, hits);
            } else {
               InboxPanels.dashboardHits(state, hits);
            }

            return hits;
         }
      }
   }

   /**
    * Returns null when the click only changes local state; otherwise it returns whatever the
    * InboxState action call gives back. Unknown keys fall through and return null. Numeric
    * suffixes go through Integer.parseInt, which throws on text that is not a number.
    */
   static String perform(PortalState state, String key) {
      PortalModel model = state.model();
      InboxState inbox = st(state);
      // Any click other than the amount field ends quantity typing and drops the amount focus,
      // leaving other focused inputs such as search alone.
      if (!key.equals("ib-qty:type")) {
         inbox.endTyping();
         if (state.input.equals("inbox:amount")) {
            state.input = "";
         }
      }

      // Any click outside the order keys closes the sort menu. The ib-order key itself toggles the
      // menu below.
      if (!key.startsWith("ib-order")) {
         inbox.orderOpen = false;
      }

      if (key.equals("ib-moment")) {
         inbox.skipMoment();
         return null;
      } else if (key.startsWith("ib-tab:")) {
         // A key ending in "1" opens history; any other tab key opens rewards. Setting toastStart
         // to -99 pushes the toast's age well past its 4.2 window, which hides it.
         inbox.tab = key.endsWith("1") ? 1 : 0;
         inbox.history = 0;
         inbox.toastStart = -99.0;
         state.input = "";
         state.feedback = "";
         state.feedbackError = false;
         return null;
      } else if (key.equals("ib-last")) {
         inbox.tab = 1;
         inbox.history = 0;
         return null;
      } else if (key.startsWith("ib-go:")) {
         // "ib-go:" has 6 characters and "ib-where:" has 9, so the substrings are the numeric
         // targets passed to go.
         return inbox.go(state, Integer.parseInt(key.substring(6)));
      } else if (key.startsWith("ib-where:")) {
         return inbox.go(state, Integer.parseInt(key.substring(9)));
      } else if (key.startsWith("ib-group:")) {
         // Changing the group resets the grid scroll, because row offsets from the previous filter
         // may no longer exist.
         inbox.group = Integer.parseInt(key.substring(9));
         inbox.scroll = 0;
         return null;
      } else if (key.startsWith("ib-src:")) {
         String code = key.substring(7);
         // Clicking the active source again clears the filter back to "all", the empty code.
         inbox.source = code.equals(inbox.source) ? "" : code;
         inbox.scroll = 0;
         return null;
      } else if (key.equals("ib-rail-") || key.equals("ib-rail+")) {
         // Clamps the rail offset to the range 0 to size - 7. With 9 rail rows the offset stays
         // between 0 and 2.
         int max = Math.max(0, rail(state).size() - 7);
         inbox.rail = Math.max(0, Math.min(max, inbox.rail + (key.endsWith("+") ? 1 : -1)));
         return null;
      } else if (key.equals("ib-search")) {
         state.input = "search";
         return null;
      } else if (key.equals("ib-order")) {
         inbox.orderOpen = !inbox.orderOpen;
         return null;
      } else if (key.startsWith("ib-order:")) {
         return inbox.chooseOrder(state, Integer.parseInt(key.substring(9)));
      } else if (key.equals("ib-scroll-") || key.equals("ib-scroll+")) {
         inbox.scrollBy(model, key.endsWith("+") ? 1 : -1);
         return null;
      } else if (!key.equals("ib-hist-") && !key.equals("ib-hist+")) {
         if (!key.equals("ib-page-") && !key.equals("ib-page+")) {
            if (key.startsWith("ib-card:")) {
               String id = key.substring(8);
               // Clicking the selected card while nothing is marked deselects it. Any card click
               // also clears the marks, so it leaves multi-select.
               boolean deselect = id.equals(inbox.selected) && inbox.marked.isEmpty();
               inbox.marked.clear();
               inbox.pick(deselect ? "" : id);
               return null;
            } else if (key.startsWith("ib-mark:")) {
               inbox.mark(model, key.substring(8));
               return null;
            } else if (key.startsWith("ib-range:")) {
               inbox.markRange(model, key.substring(9));
               return null;
            } else if (key.startsWith("ib-quick:")) {
               // Selects the card and immediately claims whatever part of it fits.
               String id = key.substring(9);
               inbox.marked.clear();
               inbox.pick(id);
               return inbox.takeFit(state, id);
            } else if (key.startsWith("ib-star:")) {
               return inbox.lock(state, key.substring(8));
            } else if (key.equals("ib-lock")) {
               return inbox.lock(state, inbox.selected);
            } else if (key.equals("ib-all")) {
               return inbox.takeAll(state);
            } else if (key.equals("ib-take")) {
               return inbox.takeSelected(state);
            } else if (key.equals("ib-marks-go")) {
               return inbox.takeMarked(state);
            } else if (key.equals("ib-marks-all")) {
               inbox.markAll(model);
               return null;
            } else if (key.equals("ib-marks-clear")) {
               inbox.marked.clear();
               return null;
            } else if (key.equals("ib-qty:-")) {
               inbox.step(model, -1);
               return null;
            } else if (key.equals("ib-qty:+")) {
               inbox.step(model, 1);
               return null;
            } else if (key.equals("ib-qty:type")) {
               state.input = "inbox:amount";
               inbox.typing = false;
               return null;
            } else if (key.startsWith("ib-qty:")) {
               inbox.choose(key.substring(7));
               return null;
            } else {
               return null;
            }
         } else {
            // Resets the grid scroll and asks for the neighbouring page; InboxState.page decides
            // whether that page is valid.
            inbox.scroll = 0;
            int next = ip(state).page() + (key.endsWith("+") ? 1 : -1);
            return inbox.page(state, next);
         }
      } else {
         // Clamps the history offset to the range 0 to size - 8. With 20 history rows the maximum
         // is 12.
         int max = Math.max(0, ip(state).history().size() - 8);
         inbox.history = Math.max(0, Math.min(max, inbox.history + (key.endsWith("+") ? 1 : -1)));
         return null;
      }
   }

   /**
    * Arrow-key navigation over the 3-column grid: dx moves by one card and dy by one row of 3. It
    * applies only on the rewards tab with a single selection and no marks. Moving right from the
    * last card in a row lands on the first card of the next row (index 2 goes to 3).
    */
   static boolean walk(PortalState state, int dx, int dy) {
      InboxState inbox = st(state);
      PortalModel model = state.model();
      if (inbox.tab == 0 && !inbox.selected.isEmpty() && inbox.marked.isEmpty()) {
         List<PortalModel.Entry> cards = inbox.cards(model);
         int index = InboxState.index(cards, inbox.selected);
         // The selection is not among the filtered cards, so the key is left for other handlers.
         if (index < 0) {
            return false;
         } else {
            int next = index + dx + dy * 3;
            if (next >= 0 && next < cards.size()) {
               inbox.pick(cards.get(next).id());
               // Adjusts the scroll so the newly picked card is inside the three visible rows.
               inbox.reveal(model, inbox.selected);
               return true;
            } else {
               // A move past either end is still reported as handled, so the key does not fall
               // through to other handlers.
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * A negative wheel value maps to "+" (scroll further down). The returned key is then routed
    * through perform; an empty string means no action.
    */
   static String scrollKey(PortalState state, double mx, double my, double wheel) {
      InboxState inbox = st(state);
      String dir = wheel < 0.0 ? "+" : "-";
      if (inbox.momentOpen()) {
         return "";
      } else if (inbox.tab == 1) {
         return mx >= 33.0 && mx < 927.0 && my >= 87.0 && my < 459.0 ? "ib-hist" + dir : "";
      } else if (ip(state).empty()) {
         return "";
      } else {
         return overRail(mx, my) ? "ib-rail" + dir : (overGrid(mx, my) ? "ib-scroll" + dir : "");
      }
   }

   /**
    * Page up and page down become single-step scroll keys for whichever list the current tab
    * shows.
    */
   static String pageKey(PortalState state, boolean next) {
      return (st(state).tab == 1 ? "ib-hist" : "ib-scroll") + (next ? "+" : "-");
   }

   static boolean searchable(PortalState state) {
      return st(state).tab == 0 && !ip(state).empty() && !st(state).momentOpen();
   }

   /**
    * Each press closes one layer, in this order: focused input, sort menu, marks, then the search
    * query. It returns false only when none was open.
    */
   static boolean esc(PortalState state) {
      InboxState inbox = st(state);
      if (!state.input.isEmpty()) {
         state.input = "";
         inbox.endTyping();
         return true;
      } else if (inbox.orderOpen) {
         inbox.orderOpen = false;
         return true;
      } else if (!inbox.marked.isEmpty()) {
         inbox.marked.clear();
         return true;
      } else if (!state.query.isEmpty()) {
         state.query = "";
         return true;
      } else {
         return false;
      }
   }

   /**
    * Per-frame paint. Names and widths are refreshed first because the header, rail and card
    * layout read them.
    */
   static void draw(GachaScene.Canvas canvas, PortalState state) {
      InboxState inbox = st(state);
      // Resets the third slot of the shared detail scroll box each frame, before any panel draws.
      state.detailScrollBox[2] = 0.0;
      inbox.search = state.query;
      names(canvas, state);
      measureControls(canvas, state);
      header(canvas, state);
      if (inbox.tab == 1) {
         InboxPanels.history(canvas, state);
         nav(canvas, state);
      } else if (ip(state).empty()) {
         InboxPanels.empty(canvas, state);
         InboxPanels.dashboard(canvas, state);
         nav(canvas, state);
      } else {
         // Prunes per-entry animation and selection state for entries no longer in the model
         // before the grid reads it.
         inbox.dropGone(state.model());
         groups(canvas, state);
         searchRow(canvas, state);
         railPanel(canvas, state);
         grid(canvas, state);
         allButton(canvas, state);
         InboxPanels.inspector(canvas, state);
         // Drawn after the inspector so the dropdown covers the panels beneath it.
         if (inbox.orderOpen) {
            orderMenu(canvas, state);
         }

         nav(canvas, state);
      }
   }

   /**
    * Resolves each entry's display name once per id. For entries whose item is not marked as named
    * and has an item id, the canvas's item name is used. A null or blank result falls back to the
    * translated title. Cached names are not recomputed later.
    */
   static void names(GachaScene.Canvas canvas, PortalState state) {
      InboxState inbox = st(state);

      for (PortalModel.Entry entry : state.model().entries()) {
         if (!inbox.names.containsKey(entry.id())) {
            String base = !ip(state).item(entry.id()).named() && !entry.item().isEmpty() ? canvas.itemName(entry.item()) : "";
            inbox.named(entry.id(), base == null || base.isBlank() ? state.text(entry.title()) : base);
         }
      }
   }

   /**
    * Draws the free-space pill to the left of the units pill, 6 px apart. Under the label, a bar
    * shows used over slots, at least 1 px wide; the max with 1 keeps zero slots from dividing by
    * zero. With pillW 100, used 12 and slots 40, the bar is 67 * 12 / 40 = 20.1 px.
    */
   static void header(GachaScene.Canvas canvas, PortalState state) {
      InboxState inbox = st(state);
      InboxPresentation view = ip(state);
      int pillW = spaceW(state);
      int pillX = unitsX(state) - 6 - pillW;
      int y = 50;
      int color = spaceColor(view.free());
      double click = pillPulse(state);
      if (click > 0.0) {
         ClanRankArt.glow(canvas, pillX + pillW / 2.0, y + 12, pillW * 0.7, color, 0.3 * click);
      }

      ChampionsPortalStyle.button(canvas, pillX, y, pillW, 24, 0.0, false, true, color);
      // During a pulse the icon grows by up to 3 px and lifts by up to 1.5 px.
      canvas.icon("dragonminez:textures/item/champions/bag_icon.png", pillX + 6, y + 4 - 1.5 * click, 15.0 + 3.0 * click);
      canvas.text(spaceLabel(state), pillX + 26, y + 6, 10.0, spaceHi(view.free()), false, pillW);
      GachaScene.rect(canvas, pillX + 26, y + 19, pillW - 33, 1.5, -1073082088);
      GachaScene.rect(
         canvas,
         pillX + 26,
         y + 19,
         Math.max(1.0, (double)((pillW - 33) * view.used()) / Math.max(1, view.slots())),
         1.5,
         MarketPortalScene.alpha(color, 0.95)
      );
      int unitsW = unitsW(state);
      int unitsX = unitsX(state);
      ChampionsPortalStyle.button(canvas, unitsX, y, unitsW, 24, 0.0, false, true, ACC);
      canvas.icon("dragonminez:textures/item/champions/gift01.png", unitsX + 7, y + 5, 14.0);
      String count = n(state, inbox.units(state.model()));
      canvas.text(count, unitsX + 26, y + 7, 11.0, ACC_HI, false, unitsW);
      // Places the label 5 px after the count's actual measured width, so it follows the number as
      // the count animates.
      canvas.text(unitsLabel(state), unitsX + 31 + canvas.textWidth(count, 11.0), y + 8, 10.0, -7561812, false, unitsW);
   }

   /**
    * Each flight pulses the pill for 0.25 starting 0.378 after its start, the same offset the
    * "land" sound uses. It returns the strongest pulse. At 0.5 after the start, t = (0.5 - 0.378)
    * / 0.25 = 0.488, giving 0.512.
    */
   static double pillPulse(PortalState state) {
      double peak = 0.0;

      for (InboxState.Flight flight : st(state).flights) {
         double t = (st(state).time - flight.start() - 0.378) / 0.25;
         if (t >= 0.0 && t < 1.0) {
            peak = Math.max(peak, 1.0 - t);
         }
      }

      return peak;
   }

   static void groups(GachaScene.Canvas canvas, PortalState state) {
      int x = 33;

      for (int i = 0; i < BagPortalScene.GROUPS.length; i++) {
         int w = groupW(state, i);
         int n = st(state).count(state.model(), i);
         boolean on = i == st(state).group;
         ChampionsPortalStyle.button(canvas, x, 87, w, 22, state.highlight("ib-group:" + i), on, true, ACC);
         String label = state.text(BagPortalScene.GROUPS[i]);
         canvas.text(label, x + 9, 93.0, 10.0, on ? -1774093 : -7561812, false, w);
         canvas.text(Integer.toString(n), x + 15 + tw(state, label, 10.0), 93.0, 10.0, on ? ACC_HI : MarketPortalScene.alpha(-7561812, 0.7), false, 40);
         x += w + 4;
      }
   }

   /**
    * The underline switches to ACC when the field is focused or hovered. The caret is drawn after
    * the measured query text. The right-hand count is right-aligned at x 612, or at 558 with the
    * page label when paging arrows take the last 54 px.
    */
   static void searchRow(GachaScene.Canvas canvas, PortalState state) {
      InboxState inbox = st(state);
      InboxPresentation view = ip(state);
      boolean focused = state.input.equals("search");
      double hover = state.highlight("ib-search");
      ChampionsPortalStyle.plate(canvas, 33, 114, 309, 22, 4, -536211176);
      GachaScene.rect(canvas, 36.0, 135.0, 303.0, 1.0, !focused && !(hover > 0.0) ? 1078618233 : ACC);
      MarketPortalScene.magnifier(canvas, 41.0, 121.0, -7561812);
      canvas.text(
         state.query.isEmpty() ? state.text("@bag_search") : state.query,
         57.0,
         120.0,
         10.0,
         state.query.isEmpty() ? -10588548 : -1774093,
         false,
         278
      );
      if (focused && MarketPortalScene.blink(state)) {
         GachaScene.rect(canvas, 58.0 + (state.query.isEmpty() ? 0.0 : canvas.textWidth(state.query, 10.0)), 119.0, 1.0, 11.0, ACC);
      }

      int orderW = orderW(state);
      ChampionsPortalStyle.button(canvas, 348, 114, orderW, 22, state.highlight("ib-order"), inbox.orderOpen, true, -7024670);
      canvas.text(orderLabel(state), 357.0, 120.0, 10.0, -1774093, false, orderW - 24);
      MarketPortalScene.triangleDown(canvas, 348 + orderW - 14, 123.0, -7561812);
      int rightEdge = 612;
      String count = typesLabel(state, inbox.cards(state.model()).size());
      if (view.paged()) {
         for (String key : new String[] {"ib-page-", "ib-page+"}) {
            boolean next = key.endsWith("+");
            boolean enabled = next ? view.page() + 1 < view.pages() : view.page() > 0;
            int bx = next ? 592 : 566;
            ChampionsPortalStyle.iconButton(canvas, bx, 114, 20, 22, state.highlight(key), false, enabled, ACC);
            MarketPortalScene.arrow(canvas, bx + 8, 121.0, next, enabled ? -1774093 : -10588548);
         }

         rightEdge -= 54;
         count = pageLabel(state);
      }

      canvas.text(count, rightEdge - canvas.textWidth(count, 10.0), 120.0, 10.0, -7561812, false, 100);
   }

   static void orderMenu(GachaScene.Canvas canvas, PortalState state) {
      int x = 348;
      int y = 137;
      int w = 160;
      ChampionsPortalStyle.plate(canvas, x - 2, y, w, 90, 4, -166651098);
      GachaScene.rect(canvas, x + 4, y, 40.0, 1.0, -7024670);

      for (int i = 0; i < 4; i++) {
         boolean on = i == st(state).order(state.model());
         ChampionsPortalStyle.button(canvas, x + 2, y + 3 + i * 21, w - 8, 20, state.highlight("ib-order:" + i), on, true, ACC);
         canvas.text(state.text(BagPortalScene.ORDERS[i]), x + 10, y + 8 + i * 21, 10.0, on ? -1774093 : -7561812, false, w - 30);
         if (on) {
            MarketPortalScene.check(canvas, x + w - 22, y + 9 + i * 21, ACC);
         }
      }
   }

   /**
    * Each rail row right-aligns its type count at x 170 and narrows the name's width limit by the
    * count's width. The help text below wraps at 126 px and is capped at 8 lines.
    */
   static void railPanel(GachaScene.Canvas canvas, PortalState state) {
      InboxState inbox = st(state);
      List<InboxPresentation.Source> rail = rail(state);
      ChampionsPortalStyle.panel(canvas, X, BODY_Y, RAIL_W, BODY_H, -15721689, -7024670);
      canvas.text(state.text("@inbox_from"), 45.0, 151.0, 10.0, -7024670, false, 94);
      if (rail.size() > 7) {
         BagPortalScene.arrowUpDown(
            canvas, 146.0, 153.0, true, arrowColor(state, "ib-rail-", inbox.rail > 0)
         );
         BagPortalScene.arrowUpDown(
            canvas, 164.0, 153.0, false, arrowColor(state, "ib-rail+", inbox.rail + 7 < rail.size())
         );
      }

      int visible = Math.min(7, rail.size() - inbox.rail);

      for (int i = 0; i < visible; i++) {
         InboxPresentation.Source src = rail.get(i + inbox.rail);
         String key = "ib-src:" + src.code();
         boolean on = src.code().equals(inbox.source);
         int y = 168 + i * 24;
         ChampionsPortalStyle.button(canvas, 40, y, 136, 21, state.highlight(key), on, true, ACC);
         String count = Integer.toString(src.types());
         double countW = canvas.textWidth(count, 10.0);
         canvas.text(state.text(src.code().isEmpty() ? "@inbox_src_all" : "@inbox_src_" + src.code()), 46.0, y + 6, 10.0, on ? -1774093 : -7561812, false, (int)(120.0 - countW));
         canvas.text(count, 170.0 - countW, y + 6, 10.0, on ? ACC_HI : MarketPortalScene.alpha(-7561812, 0.7), false, (int)countW + 4);
      }

      int callY = 342;
      GachaScene.rect(canvas, 45.0, callY - 4, 126.0, 1.0, 810120839);
      canvas.text(state.text("@inbox_how"), 45.0, callY + 3, 10.0, -7024670, false, 130);
      List<String> hint = canvas.lines(state.text("@inbox_how_text"), 10.0, 126);

      for (int i = 0; i < Math.min(8, hint.size()); i++) {
         canvas.text(hint.get(i), 45.0, callY + 18 + i * 12, 10.0, MarketPortalScene.alpha(-7561812, 0.8), false, 128);
      }
   }

   static int arrowColor(PortalState state, String key, boolean active) {
      // An enabled arrow blends toward the bright shade by its hover amount; a disabled arrow is
      // drawn dim.
      return active
         ? UiTheme.mix(-7561812, -1774093, (float)state.highlight(key))
         : MarketPortalScene.alpha(-10588548, 0.5);
   }

   /**
    * Draws the visible cards, sliding each from its previous index over 0.34 after a reorder.
    * Removed cards fade out as ghosts. A scrollbar is added when there are more than 9 cards.
    */
   static void grid(GachaScene.Canvas canvas, PortalState state) {
      InboxState inbox = st(state);
      PortalModel model = state.model();
      List<PortalModel.Entry> cards = inbox.cards(model);
      ChampionsPortalStyle.panel(canvas, GRID_X, BODY_Y, GRID_W, GRID_H, -15721689, ACC);
      if (cards.isEmpty()) {
         int cx = 402;
         int cy = 246;
         MarketPortalScene.magnifier(canvas, cx - 4, cy, ACC);
         canvas.text(
            state.text(state.query.isEmpty() ? "@inbox_empty_filter" : "@bag_empty_search|" + state.query),
            cx,
            cy + 20,
            11.0,
            -1774093,
            true,
            380
         );
         canvas.text(state.text(state.query.isEmpty() ? "@inbox_empty_filter_hint" : "@inbox_empty_search_hint"), cx, cy + 38, 10.0, -10588548, true, 380);
      }

      boolean calm = reduced(state);
      // Reduced motion forces the progress to 1, which skips the slide. A negative value (before
      // organizeStart) holds cards at their old cells.
      double rearrange = calm ? 1.0 : (inbox.time - inbox.organizeStart) / 0.34;
      // Clips to the panel interior so cards sliding in from rows off screen, and the growing
      // ghosts, stay inside the panel.
      canvas.pushClip(194.0, 144.0, 416.0, 280.0);

      for (int i = inbox.scroll * 3; i < Math.min(cards.size(), (inbox.scroll + 3) * 3); i++) {
         PortalModel.Entry entry = cards.get(i);
         double[] at = cell(state, i);
         Integer from = rearrange < 1.0 ? inbox.organizeFrom.get(entry.id()) : null;
         if (from != null && from != i) {
            double t = rearrange < 0.0 ? 0.0 : PresentationMotion.ease(rearrange);
            double[] source = cell(state, from);
            at = new double[] {
               source[0] + (at[0] - source[0]) * t, source[1] + (at[1] - source[1]) * t
            };
         }

         card(canvas, state, entry, at[0], at[1]);
      }

      if (!calm) {
         for (InboxState.Ghost ghost : inbox.ghosts) {
            double t = (inbox.time - ghost.start()) / 0.26;
            // Each ghost grows about 30% and fades out over 0.26 at its old cell, and only when
            // that cell is in a visible row.
            if (!(t < 0.0) && !(t >= 1.0) && visible(state, ghost.from())) {
               double[] at = cell(state, ghost.from());
               int color = MarketPortalScene.tierColor(state, ghost.entry().tier());
               BagPortalScene.soft(canvas, at[0] + 65.0, at[1] + 43.0, 60.0 * (1.0 + t * 0.3), color, 0.5 * (1.0 - t));
               ChampionsPortalStyle.plate(canvas, (int)at[0], (int)at[1], CARD_W, CARD_H, 4, MarketPortalScene.alpha(UiTheme.mix(-15326674, color, 0.25F), 0.8 * (1.0 - t)));
            }
         }
      }

      canvas.popClip();
      if (cards.size() > 9) {
         // rows = ceil(size / 3). The thumb is 234 * 3 / rows tall and is offset by 234 * scroll /
         // rows. With 20 cards there are 7 rows, so the thumb is about 100 px tall and sits about
         // 67 px down at scroll 2.
         int rows = (cards.size() + 3 - 1) / 3;
         int x = 604;
         int y = 167;
         double viewport = 234.0;
         GachaScene.rect(canvas, x, y, 1.0, viewport, 1078552695);
         GachaScene.rect(canvas, x, y + viewport * inbox.scroll / rows, 1.0, viewport * 3.0 / rows, ACC);
         BagPortalScene.arrowUpDown(
            canvas, 601.0, 153.0, true, arrowColor(state, "ib-scroll-", inbox.scroll > 0)
         );
         BagPortalScene.arrowUpDown(
            canvas, 601.0, 411.0, false, arrowColor(state, "ib-scroll+", inbox.scroll < inbox.maxScroll(model))
         );
      }
   }

   /**
    * Draws one 130 by 86 card. Tier is clamped to 0 to 6. A bump pops the card by up to 5% over
    * 0.32. A newly born card starts 15% smaller and eases to full size over 0.4, and is not drawn
    * at all before its birth time. Fresh items get pulsing rays.
    */
   static void card(GachaScene.Canvas canvas, PortalState state, PortalModel.Entry entry, double x0, double y0) {
      InboxState inbox = st(state);
      InboxPresentation.Item item = ip(state).item(entry.id());
      int x = (int)Math.round(x0);
      int y = (int)Math.round(y0);
      int tier = Math.max(0, Math.min(6, entry.tier()));
      int color = MarketPortalScene.tierColor(state, tier);
      boolean active = entry.id().equals(inbox.selected) && inbox.marked.isEmpty();
      boolean marked = inbox.marked.contains(entry.id());
      boolean calm = reduced(state);
      double press = state.highlight("ib-card:" + entry.id());
      double pop = 0.0;
      double rays = 0.0;
      Double bumped = calm ? null : inbox.bumps.get(entry.id());
      Double appeared = calm ? null : inbox.born.get(entry.id());
      if (bumped != null) {
         double t = (inbox.time - bumped) / 0.32;
         if (t >= 0.0 && t < 1.0) {
            pop = 0.05 * Math.sin(t * Math.PI);
            rays = 1.0 - t;
         }
      }

      if (appeared != null) {
         double t = (inbox.time - appeared) / 0.4;
         if (t < 0.0) {
            return;
         }

         if (t < 1.0) {
            pop = -0.15 * (1.0 - PresentationMotion.ease(t));
            rays = Math.max(rays, 1.0 - t * 0.6);
         }
      }

      if (item.fresh()) {
         rays = Math.max(rays, calm ? 0.3 : 0.28 + 0.12 * Math.sin(inbox.time * 3.0));
      }

      double cx = x + 65.0;
      double cy = y + 43.0;
      boolean scale = Math.abs(pop) > 0.001;
      if (scale) {
         // Translates by -pop times the center and then scales by 1 + pop, so the center stays
         // fixed: cx * (1 + pop) - cx * pop = cx.
         canvas.pushTransform(cx * -pop, cy * -pop, 0.0, 1.0 + pop);
      }

      ChampionsPortalStyle.button(
         canvas, x, y, CARD_W, CARD_H, active || marked ? 1.0 : press, active || marked, true, ACC
      );
      if (rays > 0.0) {
         BagPortalScene.soft(canvas, x + 31, y + 30, 40.0, color, 0.4 * rays);
      } else if (tier >= 3) {
         BagPortalScene.soft(canvas, x + 31, y + 30, 32.0, color, 0.16);
      }

      MarketPortalScene.itemBox(canvas, state, entry, x + 8, y + 7, 46, 36, color);
      // Shows the animated counter value while a bump is running, and the real amount otherwise.
      long amount = shown(inbox, entry.id(), item.amount());
      // Amounts under 100000 are shown in full; larger ones use the short form.
      String tag = "x" + (amount < 100000L ? n(state, amount) : BagPortalScene.shortAmount(state, amount));
      boolean chip = item.locked() || marked;
      double tagW = canvas.textWidth(tag, 14.0);
      // The tag stays at 14 pt if it fits in 64 px, or in 46 px when a check or lock icon takes
      // the corner; otherwise it drops to 11 pt with the baseline 2 px lower.
      double tagSize = tagW <= 64 - (chip ? 18 : 0) ? 14.0 : 11.0;
      canvas.text(tag, x + 60, y + (tagSize > 12.0 ? 11 : 13), tagSize, item.amount() > 1L ? -1774093 : -7561812, false, 68);
      // A single origin is named directly; several origins show only their count.
      String origin = item.codes().size() == 1
         ? originName(state, item.codes().iterator().next())
         : state.text("@inbox_origins_n|" + item.codes().size());
      shrink(canvas, origin, x + 60, y + 34, active || marked ? -7561812 : MarketPortalScene.alpha(-7561812, 0.8), 66.0);
      shrink(canvas, inbox.name(entry), x + 9, y + 57, MarketPortalScene.tierText(tier), 114.0);
      long fit = item.fits(ip(state).free());
      fitMark(canvas, fit, item.amount(), x + 9, y + 71);
      // The label picks all, none, one or some from the same fit comparison that fitMark and
      // fitColor use.
      canvas.text(
         state.text(
            fit >= item.amount()
               ? "@inbox_fit_all"
               : fit <= 0L
                  ? "@inbox_fit_none"
                  : (fit == 1L ? "@inbox_fit_one" : "@inbox_fit_some|" + n(state, fit))
         ),
         x + 22,
         y + 71,
         10.0,
         fitColor(fit, item.amount()),
         false,
         102
      );
      if (item.fresh()) {
         String badge = state.text("@bag_new");
         int badgeW = (int)canvas.textWidth(badge, 10.0) + 10;
         ChampionsPortalStyle.plate(canvas, x + 4, y + 3, badgeW, 14, 2, UiTheme.mix(-16117476, ACC, 0.45F));
         canvas.text(badge, x + 9, y + 5, 10.0, ACC_HI, false, badgeW);
      }

      // The mark check and the lock icon share one corner, and the mark wins.
      if (marked) {
         ChampionsPortalStyle.plate(canvas, x + CARD_W - 19, y + 5, 14, 14, 2, -267775720);
         MarketPortalScene.check(canvas, x + CARD_W - 16, y + 7, ACC_HI);
      } else if (item.locked()) {
         BagPortalScene.lock(canvas, x + CARD_W - 14, y + 7, AMBER_HI);
      }

      if (active || marked) {
         outline(canvas, x, y, 130.0, 86.0, ACC, 1.0);
      }

      if (scale) {
         canvas.popTransform();
      }
   }

   /**
    * Draws at 10 pt if the text fits, at 9 pt if 90% of its 10 pt width fits, and otherwise at 8
    * pt, lowering the baseline by 0.6 for each point lost. With a width of 66 and a measured 70,
    * 63 fits, so 9 pt is used with a 0.6 px offset.
    */
   static void shrink(GachaScene.Canvas canvas, String text, double x, double baseline, int color, double width) {
      double measured = canvas.textWidth(text, 10.0);
      double size = measured <= width ? 10.0 : (measured * 0.9 <= width ? 9.0 : 8.0);
      canvas.text(text, x, baseline + (10.0 - size) * 0.6, size, color, false, (int)Math.ceil(width));
   }

   /**
    * counters holds the count before and after a change, and bumps holds when the change started.
    * Over 0.55 the shown value eases from the old count to the new one; before the start it shows
    * the old count, and afterwards the authoritative one. Going from 10 to 15, halfway gives
    * round(10 + 5 * ease(0.5)).
    */
   static long shown(InboxState inbox, String id, long authoritative) {
      long[] pair = inbox.counters.get(id);
      Double started = inbox.bumps.get(id);
      if (pair != null && started != null) {
         double t = (inbox.time - started) / 0.55;
         if (t >= 1.0) {
            return authoritative;
         } else if (t < 0.0) {
            return pair[0];
         } else {
            double eased = PresentationMotion.ease(t);
            return Math.round(pair[0] + (pair[1] - pair[0]) * eased);
         }
      } else {
         return authoritative;
      }
   }

   /**
    * A check means everything fits, a cross means nothing fits, and a partial fit draws a small
    * AMBER box outline with a filled lower part.
    */
   static void fitMark(GachaScene.Canvas canvas, long fit, long amount, double x, double y) {
      if (fit >= amount) {
         MarketPortalScene.check(canvas, x, y, -7414900);
      } else if (fit <= 0L) {
         MarketPortalScene.cross(canvas, x, y + 1.0, -1336451);
      } else {
         GachaScene.rect(canvas, x, y + 1.0, 8.0, 1.0, AMBER);
         GachaScene.rect(canvas, x, y + 8.0, 8.0, 1.0, AMBER);
         GachaScene.rect(canvas, x, y + 1.0, 1.0, 8.0, AMBER);
         GachaScene.rect(canvas, x + 7.0, y + 1.0, 1.0, 8.0, AMBER);
         GachaScene.rect(canvas, x + 1.0, y + 5.0, 6.0, 3.0, AMBER);
      }
   }

   /**
    * The 1 px edges stop 4 px short of each corner, leaving the corners open to suit rounded
    * plates.
    */
   static void outline(GachaScene.Canvas canvas, double x, double y, double w, double h, int color, double opacity) {
      int c = MarketPortalScene.alpha(color, opacity);
      GachaScene.rect(canvas, x + 4.0, y, w - 8.0, 1.0, c);
      GachaScene.rect(canvas, x + 4.0, y + h - 1.0, w - 8.0, 1.0, c);
      GachaScene.rect(canvas, x, y + 4.0, 1.0, h - 8.0, c);
      GachaScene.rect(canvas, x + w - 1.0, y + 4.0, 1.0, h - 8.0, c);
   }

   /**
    * The bar under the button shows the share of units that can be claimed. When nothing can be
    * claimed, the label says "all locked" if every type is locked, and otherwise falls back to the
    * full-inventory text. The count is right-aligned at x 600 and can take up to 230 px.
    */
   static void allButton(GachaScene.Canvas canvas, PortalState state) {
      InboxPresentation view = ip(state);
      boolean active = view.all() > 0L && !waiting(state);
      boolean every = view.all() >= view.units();
      ChampionsPortalStyle.button(canvas, GRID_X, ALL_Y, GRID_W, ALL_H, state.highlight("ib-all"), active, active, ACC);
      if (view.all() > 0L) {
         double fill = Math.min(1.0, (double)view.all() / Math.max(1L, view.units()));
         GachaScene.rect(canvas, 196.0, 456.0, 412.0 * fill, 1.5, MarketPortalScene.alpha(every ? -7414900 : AMBER, 0.9));
      }

      canvas.icon("dragonminez:textures/item/champions/gift01.png", 204.0, 438.0, 15.0);
      boolean allLocked = view.all() <= 0L && view.locks() > 0 && view.locks() >= view.types();
      canvas.text(
         state.text(view.all() > 0L ? "@inbox_all" : (allLocked ? "@inbox_all_locked" : "@bag_inv_full_button")),
         226.0,
         440.0,
         11.0,
         active ? ACC_HI : -9799548,
         false,
         190
      );
      if (view.all() <= 0L) {
         return;
      }

      String count = state.text(
         every ? "@inbox_all_every|" + n(state, view.all()) : "@inbox_all_some|" + n(state, view.all()) + "|" + n(state, view.units())
      );
      if (view.locks() > 0) {
         count = count + "  -  " + state.text(view.locks() == 1 ? "@inbox_locks_one" : "@inbox_locks_n|" + view.locks());
      }

      canvas.text(count, 600.0 - Math.min(230.0, canvas.textWidth(count, 10.0)), 440.0, 10.0, every ? -7414900 : AMBER_HI, false, 232);
   }

   static void nav(GachaScene.Canvas canvas, PortalState state) {
      String[][] tabs = {
         {"ib-tab:0", "@bag_nav_rewards", "dragonminez:textures/item/champions/gift01.png"},
         {"ib-tab:1", "@bag_nav_history", "dragonminez:textures/item/champions/check_azul.png"},
         {"ib-go:0", "@bag_nav_bag", "dragonminez:textures/item/champions/bag_icon.png"},
         {"ib-go:1", "@bag_nav_market", "dragonminez:textures/item/champions/cash_shop_icon.png"},
         {"ib-go:2", "@inbox_nav_pass", "dragonminez:textures/item/champions/pass.png"}
      };
      int gap = 6;
      int tabW = (894 - gap * 4) / 5;
      int x = 33;

      for (int i = 0; i < tabs.length; i++) {
         // Only the first two entries (the tabs) can appear active. The other three leave the
         // inbox and get a trailing arrow.
         boolean active = i < 2 && st(state).tab == i;
         int color = i < 2 ? ACC : -7024670;
         ChampionsPortalStyle.button(canvas, x, NAV_Y, tabW, NAV_H, state.highlight(tabs[i][0]), active, true, color);
         String display = state.text(tabs[i][1]);
         double contentW = 20.0 + canvas.textWidth(display, 11.0);
         // Centers the 20 px icon together with the label inside each 174 px button.
         double start = x + (tabW - contentW) / 2.0;
         canvas.icon(tabs[i][2], start, 494.0, 14.0);
         canvas.text(display, start + 20.0, 495.0, 11.0, active ? -1774093 : -7561812, false, tabW - 30);
         if (i >= 2) {
            MarketPortalScene.arrow(canvas, x + tabW - 14, 497.0, true, MarketPortalScene.alpha(-7561812, 0.6));
         }

         x += tabW + gap;
      }
   }

   /**
    * Flights are skipped in the overlay pass, and moment() switches to its settled form. Chips and
    * the toast appear only on the rewards tab.
    */
   static void overlay(GachaScene.Canvas canvas, PortalState state, boolean overlay) {
      if (st(state).tab == 0) {
         if (!overlay) {
            flights(canvas, state);
         }

         chips(canvas, state);
         toast(canvas, state);
      }

      moment(canvas, state, overlay);
      feedback(canvas, state);
   }

   /**
    * Each flight flies an item icon along arc() for 0.42, shrinking from 36 * 1.12 to 36 * 0.5 px.
    * A faint trail copy follows 0.07 behind. Only the first 8 flights in flight get a trail. A
    * ring ripples at the pill from 0.3864 after the start, for 0.3.
    */
   static void flights(GachaScene.Canvas canvas, PortalState state) {
      InboxState inbox = st(state);
      double[] target = pillCenter(state);
      int stacks = 0;

      for (InboxState.Flight flight : inbox.flights) {
         double t = (inbox.time - flight.start()) / 0.42;
         if (t >= 0.0 && t < 1.0) {
            double[] from = cell(state, flight.from());
            double sx = from[0] + 31.0;
            double sy = from[1] + 30.0;
            double eased = PresentationMotion.ease(t);
            double side = 36.0 * (1.12 - 0.62 * eased);
            double[] pos = arc(sx, sy, target, eased);
            double[] trail = arc(sx, sy, target, Math.max(0.0, eased - 0.07));
            if (stacks++ < 8) {
               canvas.itemWithOpacity(flight.item(), trail[0] - side / 2.0, trail[1] - side / 2.0, side, 0.22);
            }

            ClanRankArt.glow(canvas, pos[0], pos[1], side * 0.8, MarketPortalScene.tierColor(state, flight.tier()), 0.45);
            canvas.itemWithOpacity(flight.item(), pos[0] - side / 2.0, pos[1] - side / 2.0, side, 1.0);
         }

         double rippleAt = inbox.time - flight.start() - 0.3864;
         t = rippleAt / 0.3;
         if (t >= 0.0 && t < 1.0) {
            BagPortalScene.ring(canvas, target[0], target[1], 10.0 + 16.0 * t, MarketPortalScene.tierColor(state, flight.tier()), 0.7 * (1.0 - t));
         }
      }
   }

   // Quadratic Bezier from (sx, sy) to target, bowed above and to the right of the midpoint.
   private static double[] arc(double sx, double sy, double[] target, double t) {
      // The control point sits 40 px right of the midpoint and 46 px above the higher of the two
      // endpoints, so the path always rises before it lands.
      double cx = (sx + target[0]) / 2.0 + 40.0;
      double cy = Math.min(sy, target[1]) - 46.0;
      double u = 1.0 - t;
      return new double[] {
         u * u * sx + 2.0 * u * t * cx + t * t * target[0], u * u * sy + 2.0 * u * t * cy + t * t * target[1]
      };
   }

   /**
    * Each counter bump shows a floating "+n" or "-n" chip beside its card, but only while the card
    * is visible. The chip rises 8 px over the first 0.5 and fades during the last 0.6 of its 1.6
    * life.
    */
   static void chips(GachaScene.Canvas canvas, PortalState state) {
      InboxState inbox = st(state);
      if (!inbox.bumps.isEmpty()) {
         List<PortalModel.Entry> cards = inbox.cards(state.model());

         for (Map.Entry<String, Double> bump : inbox.bumps.entrySet()) {
            double age = inbox.time - bump.getValue();
            long[] pair = inbox.counters.get(bump.getKey());
            int index = InboxState.index(cards, bump.getKey());
            if (pair != null && !(age < 0.0) && !(age > 1.6) && index >= 0 && visible(state, index)) {
               long delta = pair[1] - pair[0];
               double[] at = cell(state, index);
               BagPortalScene.chip(
                  canvas,
                  state,
                  (delta > 0L ? "+" : "-") + n(state, Math.abs(delta)),
                  at[0] + 92.0,
                  at[1] + 46.0 - 8.0 * PresentationMotion.ease(Math.min(1.0, age / 0.5)),
                  delta > 0L ? MINT : AMBER,
                  Math.min(1.0, 1.6 - age)
               );
            }
         }
      }
   }

   static String toastTitle(PortalState state) {
      InboxState inbox = st(state);
      InboxPresentation.Result result = inbox.toast;
      // Names the item only for a single-type result whose entry is known; otherwise it shows the
      // total amount and the number of types.
      if (result.types() == 1 && inbox.toastEntry != null) {
         return state.text("@inbox_toast_one|" + n(state, result.amount()) + "|" + inbox.toastName);
      } else {
         return state.text("@inbox_toast_many|" + n(state, result.amount()) + "|" + result.types());
      }
   }

   static String leftLabel(PortalState state, long left) {
      return state.text(left == 1L ? "@inbox_toast_left_one" : "@inbox_toast_left|" + n(state, left));
   }

   /**
    * When units are left over, the "stay" wording is used unless the leftover equals all remaining
    * units or the claim was a single-type "one" claim, in which case the plain left-count label is
    * used. With nothing left over, it reports "clean" if the inbox is now empty and "done"
    * otherwise.
    */
   static String toastSub(PortalState state) {
      InboxPresentation.Result result = st(state).toast;
      long units = ip(state).units();
      if (result.left() > 0L) {
         return units != result.left() && (result.types() != 1 || !result.mode().equals("one"))
            ? state.text("@inbox_toast_stay|" + n(state, result.left()))
            : leftLabel(state, result.left());
      } else {
         return state.text(units == 0L ? "@inbox_toast_clean" : "@inbox_toast_done");
      }
   }

   static void toast(GachaScene.Canvas canvas, PortalState state) {
      InboxState inbox = st(state);
      double age = inbox.time - inbox.toastStart;
      if (inbox.toast.present() && inbox.toast.amount() > 0L && !(age < 0.0) && !(age > 4.2)) {
         // Fades in over 0.12 and out over the last 0.3 of 4.2. At age 4.0 the fade is 0.2 / 0.3 =
         // 0.67.
         double fade = Math.min(1.0, Math.min(age / 0.12, (4.2 - age) / 0.3));
         String title = toastTitle(state);
         String sub = toastSub(state);
         double width = Math.min(400.0, Math.max(canvas.textWidth(title, 11.0), canvas.textWidth(sub, 10.0)) + 40.0);
         double cx = 402.0;
         double y = 378.0;
         int accent = inbox.toast.left() > 0L ? AMBER : MINT;
         ClanRankArt.glow(canvas, cx, y + 19.0, width * 0.6, accent, 0.16 * fade);
         ChampionsPortalStyle.plate(canvas, (int)(cx - width / 2.0), (int)y, (int)width, 40, 5, MarketPortalScene.alpha(-15786974, 0.97 * fade));
         GachaScene.rect(canvas, cx - width / 2.0 + 7.0, y, 46.0, 1.0, MarketPortalScene.alpha(accent, fade));
         GachaScene.rect(canvas, cx - width / 2.0, y + 9.0, 1.0, 22.0, MarketPortalScene.alpha(accent, 0.7 * fade));
         canvas.text(title, cx, y + 7.0, 11.0, MarketPortalScene.alpha(UiTheme.mix(accent, -1, 0.35F), fade), true, (int)width - 20);
         canvas.text(sub, cx, y + 23.0, 10.0, MarketPortalScene.alpha(-7561812, fade), true, (int)width - 20);
      }
   }

   /**
    * Full-screen claim moment. It fades in over 0.15 and out ending at 2.8. Reward tiles pop in
    * one after another, 0.07 apart after 0.12, growing to 1.14 by 0.16 and settling to 1.0 by
    * 0.28. The headline counts up from 0.25 over 0.8, and the leftover banner fades in from 0.7.
    */
   static void moment(GachaScene.Canvas canvas, PortalState state, boolean overlay) {
      InboxState inbox = st(state);
      if (inbox.momentOpen()) {
         double age = inbox.time - inbox.momentStart;
         // The overlay pass uses at least 1.4, so tiles and headline appear already settled,
         // without rays.
         double t = overlay ? Math.max(1.4, age) : age;
         double cx = 480.0;
         double cy = 262.0;
         double fadeIn = Math.min(1.0, age / 0.15);
         double fadeOut = Math.min(1.0, (2.8 - age) / 0.25);
         double scrim = fadeIn * fadeOut;
         int accent = inbox.momentTier > 0 ? MarketPortalScene.tierColor(state, inbox.momentTier) : ACC;
         GachaScene.rect(canvas, 14.0, 81.0, 932.0, 439.0, MarketPortalScene.alpha(-16447476, 0.9 * scrim));
         if (!overlay) {
            double entry = Math.min(1.0, t / 0.4);
            ClanRankArt.rays(canvas, cx, cy, 30.0, 150.0 + 70.0 * entry, 16, t * 0.5, accent, 0.26 * entry * fadeOut);
            ClanRankArt.glow(canvas, cx, cy, 120.0 * entry + 40.0, accent, 0.4 * fadeOut);
            if (t < 0.9) {
               ClanRankArt.ring(canvas, cx, cy, 30.0 + 190.0 * t / 0.9, 2.0, MarketPortalScene.alpha(UiTheme.mix(accent, -1, 0.4F), 0.9 * (1.0 - t / 0.9)));
            }
         } else {
            ClanRankArt.glow(canvas, cx, cy, 150.0, accent, 0.32 * scrim);
         }

         int visible = Math.min(8, inbox.moment.size());
         // Up to 8 tiles: 56 px when there are more than 5, else 66, each 12 px apart and
         // centered. With 4 tiles the pitch is 78, the row is 300 px wide, and it starts at x 330.
         int cell = visible > 5 ? 56 : 66;
         int pitch = cell + 12;
         double start = cx - (visible * pitch - 12) / 2.0;

         for (int i = 0; i < visible; i++) {
            InboxState.Reward reward = inbox.moment.get(i);
            double local = t - 0.12 - i * 0.07;
            if (!(local < 0.0) || overlay) {
               double scale = overlay
                  ? 1.0
                  : (local < 0.16 ? local / 0.16 * 1.14 : (local < 0.28 ? 1.14 - (local - 0.16) / 0.12 * 0.14 : 1.0));
               double size = cell * scale * (0.6 + 0.4 * fadeOut);
               int color = MarketPortalScene.tierColor(state, reward.entry().tier());
               // Tiles still under 8 px while scaling in are skipped.
               if (!(size < 8.0)) {
                  double left = start + i * pitch + (cell - size) / 2.0;
                  double top = cy - size / 2.0;
                  ClanRankArt.glow(canvas, left + size / 2.0, top + size / 2.0, size * 0.75, color, 0.3 * fadeOut);
                  ChampionsPortalStyle.plate(canvas, (int)left - 4, (int)top - 4, (int)size + 8, (int)size + 8, 6, MarketPortalScene.alpha(-16117480, 0.95 * scrim));
                  MarketPortalScene.itemBox(canvas, state, reward.entry(), (int)left, (int)top, (int)size, (int)Math.round(size * 0.72), color);
                  if (reward.amount() > 1L) {
                     String amount = BagPortalScene.shortAmount(state, reward.amount());
                     canvas.shadowText(amount, left + size - 2.0 - canvas.textWidth(amount, 10.0), top + size - 12.0, 10.0, -1774093, -16117996, 60);
                  }
               }
            }
         }

         if (inbox.momentTypes > visible) {
            canvas.text(state.text("@bag_sel_more|" + (inbox.momentTypes - visible)), cx, cy + cell / 2.0 + 12.0, 10.0, MarketPortalScene.alpha(-7561812, scrim), true, 300);
         }

         double count = overlay ? 1.0 : PresentationMotion.ease(Math.max(0.0, Math.min(1.0, (t - 0.25) / 0.8)));
         double reveal = Math.min(1.0, Math.max(0.0, (t - 0.15) / 0.2)) * fadeOut;
         String headline = state.text(
            inbox.momentAmount == 1L ? "@inbox_moment_one" : "@inbox_moment|" + n(state, Math.round(inbox.momentAmount * count))
         );
         ClanRankArt.glow(canvas, cx, cy - 92.0, 150.0, accent, 0.2 * reveal);
         canvas.text(headline, cx + 2.0, cy - 104.0, 27.0, MarketPortalScene.alpha(-16777216, 0.75 * reveal), true, 760);
         canvas.text(headline, cx, cy - 106.0, 27.0, MarketPortalScene.alpha(UiTheme.mix(accent, -1, 0.55F), reveal), true, 760);
         String leftover = inbox.momentLeft <= 0L ? state.text("@inbox_toast_clean") : leftLabel(state, inbox.momentLeft);
         double bannerW = canvas.textWidth(leftover, 11.0) + 28.0;
         double bannerFade = Math.min(1.0, Math.max(0.0, (t - 0.7) / 0.25)) * fadeOut;
         int bannerColor = inbox.momentLeft <= 0L ? MINT : AMBER;
         ChampionsPortalStyle.plate(canvas, (int)(cx - bannerW / 2.0), (int)cy + 64, (int)bannerW, 24, 3, MarketPortalScene.alpha(-16117480, 0.9 * bannerFade));
         GachaScene.rect(canvas, cx - bannerW / 2.0 + 6.0, cy + 64.0, 34.0, 1.0, MarketPortalScene.alpha(bannerColor, bannerFade));
         canvas.text(leftover, cx, cy + 70.0, 11.0, MarketPortalScene.alpha(UiTheme.mix(bannerColor, -1, 0.35F), bannerFade), true, (int)bannerW);
         canvas.text(state.text("@inbox_moment_skip"), cx, cy + 112.0, 10.0, MarketPortalScene.alpha(-10588548, bannerFade), true, 400);
      }
   }

   /**
    * Only error feedback is shown, only after the request has settled, and for 4 of
    * marketFeedbackAge.
    */
   static boolean feedbackVisible(PortalState state) {
      return state.feedback != null
         && !state.feedback.isBlank()
         && !state.pending
         && state.feedbackError
         && state.marketFeedbackAge < 4.0;
   }

   static void feedback(GachaScene.Canvas canvas, PortalState state) {
      if (feedbackVisible(state)) {
         String message = state.text(state.feedback);
         // Messages about rewards that changed, have to wait or are gone get a check icon and
         // their own colors; any other error gets a cross.
         boolean gone = state.feedback.contains("rewards_changed")
            || state.feedback.contains("rewards_wait")
            || state.feedback.contains("rewards_gone");
         int w = (int)Math.min(620.0, canvas.textWidth(message, 11.0) + 44.0);
         int x = 480 - w / 2;
         int y = 461;
         ChampionsPortalStyle.plate(canvas, x, y, w, 24, 4, gone ? -166715352 : -164096492);
         GachaScene.rect(canvas, x, y + 5, 1.0, 14.0, gone ? -7024670 : -2070694);
         if (gone) {
            MarketPortalScene.check(canvas, x + 9, y + 8, -7024670);
         } else {
            MarketPortalScene.cross(canvas, x + 10, y + 8, -25972);
         }

         canvas.text(message, x + 26, y + 7, 11.0, gone ? -3151118 : -25972, false, w - 34);
      }
   }

   static void drawHit(GachaScene.Canvas canvas, PortalState state, PortalScene.Hit hit, String hover, String cursor) {
      // Draws the keyboard-cursor frame on the focused hit, except the full-screen moment hit.
      if (hit.key().equals(cursor) && !hit.key().equals("ib-moment")) {
         ChampionsPortalStyle.selection(canvas, hit.x(), hit.y(), hit.w(), hit.h(), 1.0, ACC);
      }
   }

   /**
    * Plays each UI sound once per unique key. Keys include start times, so each new flight, toast,
    * birth or moment gets fresh sounds. Only the first 6 flights get a lift sound and the first 4
    * a landing sound, with pitch rising per index and tier. The toast sound plays only when no
    * flights are running.
    */
   static void cues(PortalState state, boolean overlay) {
      if (!overlay) {
         InboxState inbox = st(state);
         double now = inbox.time;
         // Plays only within 0.05 to 0.6 after opening.
         cue(state, "open:" + inbox.openStart, now >= inbox.openStart + 0.05 && now < inbox.openStart + 0.6, "pip_menu", 1.0F, 0.45F);

         int i = 0;
         for (InboxState.Flight flight : inbox.flights) {
            if (i < 6) {
               cue(state, "lift:" + flight.start(), now >= flight.start(), "missoes_tp_tique", 0.95F + 0.06F * i, 0.32F);
            }

            if (i < 4) {
               cue(state, "land:" + flight.start(), now >= flight.start() + 0.378, flight.tier() >= 4 ? "tp_short" : "confirm_menu", 1.0F + 0.05F * Math.min(6, flight.tier()), 0.38F);
            }

            i++;
         }

         if (inbox.flights.isEmpty() && inbox.toast.present() && inbox.toast.amount() > 0L) {
            cue(state, "toast:" + inbox.toast.id(), now >= inbox.toastStart && now < inbox.toastStart + 0.5, "confirm_menu", 1.0F, 0.45F);
         }

         for (Map.Entry<String, Double> born : inbox.born.entrySet()) {
            cue(state, "born:" + born.getValue(), now >= born.getValue(), "pip_menu", 1.1F, 0.45F);
         }

         if (inbox.momentOpen()) {
            double t = now - inbox.momentStart;
            String base = "mo:" + inbox.momentStart;
            cue(state, base + "a", t >= 0.0, "ui_menu_switch", 1.0F, 0.5F);

            for (int slot = 0; slot < Math.min(8, inbox.moment.size()); slot++) {
               cue(state, base + "i" + slot, t >= 0.12 + slot * 0.07, "missoes_tp_tique", 1.0F + slot * 0.05F, 0.35F);
            }

            cue(state, base + "b", t >= 0.5, inbox.momentTier >= 4 ? "missoes_fanfarra_saga" : "confirm_menu", inbox.momentTier >= 4 ? 1.0F : 1.1F, 0.5F);
         }

         // Empties the key collection after 300 entries so it cannot grow without limit.
         if (inbox.cues.size() > 300) {
            inbox.cues.clear();
         }
      }
   }

   private static void cue(PortalState state, String key, boolean ready, String sound, float pitch, float volume) {
      // Plays only on a frame when the cue is ready and add reports the key as newly added, so the
      // sound is not repeated on later frames.
      if (ready && st(state).cues.add(key)) {
         CoreSounds.ui(sound, pitch, volume);
      }
   }
}
