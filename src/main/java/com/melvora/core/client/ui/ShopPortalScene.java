/*
 * Lays out and draws a shop portal that shows either a paged catalogue (category list, search bar,
 * optional filter and refresh buttons, a three-column grid of entry cards and a sort selector) or,
 * once an entry is selected, a detail view with details and terms tabs. controls returns clickable
 * Hit rectangles whose ids ("entry:", "category:", "action:", the paging keys) and enabled flags
 * follow the PortalState. draw reuses card so painted panels match those hit areas. scrollKey
 * turns wheel input into the same "prev"/"next" style ids. Detail text flows from lines or terms
 * through wrapped and is cut into pages by detailPageSize.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class ShopPortalScene {
  private ShopPortalScene() {
  }

  /**
   * Places the i-th card of the current page in a three-column grid of 220x139 cells with 12px
   * horizontal and 10px vertical gaps; for example i = 4 gives col 1, row 1, so x = 476 and y =
   * 299. Callers pass the index within the page, not within the whole list.
   */
  static PortalScene.Hit card(PortalModel.Entry e, int i) {
    int col = i % 3;
    int row = i / 3;
    return new PortalScene.Hit("entry:" + e.id(), e.title(), 244 + col * 232,
        150 + row * 149, 220, 139, true);
  }

  /**
   * With no entry selected and the back button enabled, the action whose id equals the
   * navigation's backAction is dropped. Once an entry is selected, every action is kept.
   */
  static List<PortalModel.Action> actions(PortalState s) {
    return s.actions().stream().filter(
        a -> s.entry() != null || !s.model().navigation().showBack() || !a.id().equals(s.model().navigation().backAction())).toList();
  }

  /**
   * Returns nothing when no entry is selected. On the details tab it returns the entry
   * description, or the details hint when that description is blank.
   */
  static List<String> lines(PortalState s) {
    PortalModel.Entry e = s.entry();
    if (e == null) {
      return List.of();
    }
    if (s.shopTab.equals("terms")) {
      return terms(s);
    }
    ArrayList<String> v = new ArrayList<>();
    if (!e.description().isBlank()) {
      v.add(s.text(e.description()));
    }
    if (v.isEmpty()) {
      v.add(s.text("@store_details_hint"));
    }
    return v;
  }

  /**
   * Collects lines in a fixed order: entry facts, then the entry's requirements, then model-wide
   * requirements, then the reasons of disabled entry actions. The subtitle and then a hint are
   * used only when nothing else was found. The LinkedHashSet drops repeated lines but keeps the
   * first occurrence in place.
   */
  static List<String> terms(PortalState s) {
    PortalModel.Entry e = s.entry();
    if (e == null) {
      return List.of();
    }
    ArrayList<String> v = new ArrayList<>();
    e.facts().forEach(f -> v.add(s.text(f)));
    for (PortalModel.Requirement r : e.requirements()) {
      v.add((r.met() ? s.text("@store_met") : s.text("@store_unmet")) + " · " + s.text(r.label()) + " · " + s.text(r.display()));
    }
    for (PortalModel.Requirement r : s.model().requirements()) {
      v.add((r.met() ? s.text("@store_met") : s.text("@store_unmet")) + " · " + s.text(r.label()) + " · " + s.text(r.display()));
    }
    for (PortalModel.Action a : e.actions()) {
      if (!a.enabled() && !a.reason().isBlank()) {
        v.add(s.text(a.reason()));
      }
    }
    if (v.isEmpty() && !e.subtitle().isBlank()) {
      v.add(s.text(e.subtitle()));
    }
    if (v.isEmpty()) {
      v.add(s.text("@store_terms_hint"));
    }
    return List.copyOf(new LinkedHashSet<>(v));
  }

  /**
   * Each logical line can expand into several display lines through wrapText. Paging counts these
   * wrapped lines.
   */
  static List<String> wrapped(PortalState s) {
    return lines(s).stream().flatMap(v -> s.wrapText.apply(v).stream()).toList();
  }

  /**
   * Caps a detail page at 8 lines, even when the presentation asks for more.
   */
  static int detailPageSize(PortalState s) {
    return Math.min(8, s.model().presentation().detailLinesPerPage());
  }

  static String scrollKey(PortalState s, double mouseX, double mouseY, double amountY) {
    // An empty key means the scroll is ignored. A positive amount maps to "prev" and a negative
    // amount to "next".
    if (s.pending || s.filterOpen || !Double.isFinite(amountY) || amountY == 0) {
      return "";
    }
    String delta = amountY > 0 ? "prev" : "next";
    // While a confirmation is open, scrolling only pages the review, and only when the action has
    // no input fields and the pointer is inside the review box.
    if (!s.confirmation.isEmpty()) {
      return s.action() != null && s.action().fields().isEmpty()
          && mouseX >= 391 && mouseX <= 740 && mouseY >= 235 && mouseY <= 385
          ? "shop-review-" + delta : "";
    }
    if (s.entry() != null) {
      return mouseX >= 338 && mouseY >= 147 && mouseY <= 428 ? "detail-" + delta : "";
    }
    if (mouseY < 135 || mouseY > 478) {
      return "";
    }
    // Inside the catalogue band, the left column pages categories and the rest pages entries,
    // using the same ids as the arrow controls.
    return mouseX < 230 ? "categories-" + delta : delta;
  }

  static List<PortalScene.Hit> controls(PortalState s) {
    ArrayList<PortalScene.Hit> x = new ArrayList<>();
    PortalModel m = s.model();
    if (s.entry() != null) {
      // Every control here is disabled while a request is pending.
      x.add(new PortalScene.Hit("back", "@store_back", 28, 98, 290, 32, !s.pending));
      x.add(new PortalScene.Hit("shop-tab:details", "@store_details", 356, 159, 268, 31, !s.pending));
      x.add(new PortalScene.Hit("shop-tab:terms", "@store_terms", 636, 159, 274, 31, !s.pending));
      x.add(new PortalScene.Hit("detail-prev", "←", 824, 100, 40, 28, !s.pending && s.detailPage > 0));
      // Next stays enabled while another page exists. With 20 wrapped lines and 8 per page, page 1
      // gives 16 < 20 (enabled) and page 2 gives 24 (disabled).
      x.add(new PortalScene.Hit("detail-next", "→", 880, 100, 40, 28,
          !s.pending && (s.detailPage + 1) * detailPageSize(s) < wrapped(s).size()));
    } else {
      boolean f = m.filters().seller() || m.filters().tier() || m.filters().price();
      // The search box gives up 68px for the refresh button and 128px for the filters button. With
      // both present the width is 488, so filters starts at 744 and ends at 860, before refresh at
      // 880.
      int searchW = 684 - (m.serverSearch() ? 68 : 0) - (f ? 128 : 0);
      x.add(new PortalScene.Hit("search", s.query.isEmpty() ? "@store_search" : s.query,
          244, 98, searchW, 32, !s.pending));
      if (f) {
        x.add(new PortalScene.Hit("filters", "@store_filters", 256 + searchW, 98, 116, 32, !s.pending));
      }
      if (m.serverSearch()) {
        x.add(new PortalScene.Hit("query", "↻", 880, 98, 48, 32, !s.pending));
      }
      // An empty category id stands for all categories.
      x.add(new PortalScene.Hit("category:", "@portal_all_categories", 40, 144, 178, 32, !s.pending));
      int categoriesPerPage = m.presentation().categoryPageSize();
      // Only the current category page gets buttons. Their rows restart at y = 184 on each page
      // because the row comes from i modulo the page size.
      for (int i = s.categoryPage * categoriesPerPage; i < Math.min(
          m.categories().size(), (s.categoryPage + 1) * categoriesPerPage); i++) {
        PortalModel.Category c = m.categories().get(i);
        x.add(new PortalScene.Hit("category:" + c.id(), c.title(), 40, 184 + (i % categoriesPerPage) * 41,
            178, 32, !s.pending));
      }
      x.add(new PortalScene.Hit("categories-prev", "←", 40, 409, 80, 28, !s.pending && s.categoryPage > 0));
      x.add(new PortalScene.Hit("categories-next", "→", 138, 409, 80, 28,
          !s.pending && (s.categoryPage + 1) * categoriesPerPage < m.categories().size()));
      List<PortalModel.Entry> list = s.filtered();
      int cap = m.pageSize();
      for (int i = s.page * cap; i < Math.min(list.size(), (s.page + 1) * cap); i++) {
        x.add(card(list.get(i), i % cap));
      }
      // Prev is enabled on any later local page, or when server search has a previous cursor even
      // on local page 0. Next follows the same rule with the next cursor.
      x.add(new PortalScene.Hit("prev", "←", 244, 448, 44, 27,
          !s.pending && (s.page > 0 || m.serverSearch() && !m.previousCursor().isEmpty())));
      x.add(new PortalScene.Hit("next", "→", 884, 448, 44, 27,
          !s.pending && ((s.page + 1) * cap < list.size() || m.serverSearch() && !m.nextCursor().isEmpty())));
      if (m.filters().price()) {
        // s.sort indexes the three labels, so it must lie in 0..2.
        x.add(new PortalScene.Hit("sort", new String[] {"@auction_sort_recent", "@commerce_price_up", "@commerce_price_down"}[s.sort],
            304, 448, 222, 27, !s.pending));
      }
    }
    List<PortalModel.Action> actions = actions(s);
    int cap = m.presentation().actionPageSize();
    // Clamps actionPage to the last page. With 7 actions and cap 3 the last offset is 6, so
    // actionPage 5 gives offset 6 and n = 1. With no actions, (-1)/cap truncates to 0 and n is 0.
    int offset = Math.min(s.actionPage * cap, Math.max(0, (actions.size() - 1) / cap * cap));
    int n = Math.min(cap, actions.size() - offset);
    int ax = s.entry() == null ? 244 : 28;
    int aw = s.entry() == null ? 684 : 900;
    // Splits the row among n buttons with 12px gaps. For example, 684px and 3 buttons give (684 -
    // 24) / 3 = 220 each.
    int aw2 = n == 0 ? 0 : (aw - 12 * (n - 1)) / n;
    for (int i = 0; i < n; i++) {
      PortalModel.Action a = actions.get(offset + i);
      x.add(new PortalScene.Hit("action:" + a.id(), a.label(), ax + i * (aw2 + 12), 484,
          aw2, 30, !s.pending && m.permitted(s.entry(), a)));
    }
    // Action paging arrows appear only when the actions overflow one page.
    if (actions.size() > cap) {
      int ox = s.entry() == null ? 40 : 824;
      int nx = s.entry() == null ? 138 : 880;
      x.add(new PortalScene.Hit("actions-prev", "←", ox, 447, 40, 28, !s.pending && s.actionPage > 0));
      x.add(new PortalScene.Hit("actions-next", "→", nx, 447, 40, 28,
          !s.pending && offset + cap < actions.size()));
    }
    return x;
  }

  static void draw(GachaScene.Canvas c, PortalState s) {
    if (s.entry() != null) {
      detail(c, s);
      return;
    }
    PortalModel m = s.model();
    GachaTheme t = m.theme();
    ChampionsPortalStyle.panel(c, 28, 96, 202, 383, 0xF0101D27, t.accent());
    c.text(m.presentation().catalogTitle(), 40, 114, 11, t.accent(), false, 178);
    List<PortalModel.Entry> list = s.filtered();
    int cap = m.pageSize();
    // An empty list shows a pending message while a request is in flight, otherwise the model's
    // empty text.
    if (list.isEmpty()) {
      PortalScene.centeredLabel(c, s.text(s.pending ? "@commerce_pending" : m.presentation().emptyText()),
          285, 235, 585, 110, 16, 4, t.mutedText());
    }
    for (int i = s.page * cap; i < Math.min(list.size(), (s.page + 1) * cap); i++) {
      PortalModel.Entry e = list.get(i);
      // Uses the same geometry as the hit areas. The panel border and icon come from the entry's
      // tier.
      PortalScene.Hit b = card(e, i % cap);
      ChampionsPortalStyle.panel(c, b.x(), b.y(), b.w(), b.h(), 0xF0101E29,
          t.tiers().get(e.tier()).color());
      StoragePortalScene.item(c, e, b.x() + 12, b.y() + 13, 42, t.tiers().get(e.tier()).icon());
      PortalScene.centeredLabel(c, s.text(e.title()), b.x() + 65, b.y() + 14, 144, 43, 12, 2, t.text());
      GachaScene.rect(c, b.x() + 12, b.y() + 66, 196, 1, 0xFF2B4149);
      PortalScene.centeredLabel(c,
          s.text(e.subtitle().isBlank() ? "@store_view_terms" : e.subtitle()),
          b.x() + 12, b.y() + 77, 196, 30, 11, 2, t.accent());
      c.text(e.badge(), b.x() + 12, b.y() + 119, 9, t.mutedText(), false, 196);
    }
    // Locally the label encodes the current and total page, for example 10 entries at 6 per page
    // gives 2 pages, with at least 1. Server search shows a fixed label. The label shifts right
    // and narrows when the sort control occupies the bar.
    c.text(m.serverSearch() ? "@store_server_page" : "@page|" + (s.page + 1) + "|" + Math.max(1, (list.size() + cap - 1) / cap),
        m.filters().price() ? 704 : 586, 456, 10, t.mutedText(), true, m.filters().price() ? 332 : 530);
  }

  private static void detail(GachaScene.Canvas c, PortalState s) {
    PortalModel.Entry e = s.entry();
    PortalModel m = s.model();
    GachaTheme t = m.theme();
    ChampionsPortalStyle.panel(c, 28, 147, 290, 281, 0xFF101D27, t.tiers().get(e.tier()).color());
    ChampionsPortalStyle.plate(c, 100, 166, 146, 132, 8, 0xFF09151E);
    StoragePortalScene.item(c, e, 125, 179, 96, t.tiers().get(e.tier()).icon());
    PortalScene.centeredLabel(c, s.text(e.title()), 44, 311, 258, 56, 18, 3, t.text());
    c.text(e.badge(), 173, 393, 10, t.accent(), true, 258);
    ChampionsPortalStyle.panel(c, 338, 147, 590, 281, 0xFF101D27, t.accent());
    List<String> lines = wrapped(s);
    int cap = detailPageSize(s);
    // Clamps the stored page to the last page that exists; for example 10 lines at 8 per page
    // allows page index 1 at most.
    int page = Math.min(s.detailPage, Math.max(0, (lines.size() - 1) / cap));
    for (int i = page * cap; i < Math.min(lines.size(), (page + 1) * cap); i++) {
      c.text(lines.get(i), 356, 207 + (i % cap) * 23, 12, t.mutedText(), false, 550);
    }
    c.text("@page|" + (page + 1) + "|" + Math.max(1, (lines.size() + cap - 1) / cap),
        628, 410, 9, t.mutedText(), true, 500);
    c.text("@store_review_hint", 28, 452, 11, t.mutedText(), false, 750);
  }
}
