/*
 * Lays out and paints the portal's hub dashboard: a row of featured tiles, a paged category column
 * with an "all" entry, a search box, a two-column paged entry grid, and a paged row of root
 * actions. controls builds the clickable Hit list at fixed pixel coordinates, and draw paints
 * tiles through the same tile method, so painted and clickable rectangles line up. While
 * state.pending is set, every control is disabled. active applies this scene only when the model
 * is a hub and no entry is open.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.MainDashboardModel;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.client.ui.GachaScene.Canvas;
import com.melvora.core.client.ui.PortalScene.Hit;

import java.util.ArrayList;
import java.util.List;

import static com.melvora.core.client.ui.ChampionsPortalStyle.panel;
import static com.melvora.core.client.ui.ChampionsPortalStyle.selection;
import static com.melvora.core.client.ui.GachaScene.rect;

public final class MainDashboardScene {
  private MainDashboardScene() {
  }

  public static boolean active(PortalState state) {
    return MainDashboardModel.isHub(state.model()) && state.entry() == null;
  }

  /**
   * Featured tiles (292x82) step 304px across at y=105; grid tiles (337x62) sit two per row, so
   * page index 3 lands at x=242+1*349=591, y=248+1*70=318. Tiles are enabled only when nothing is
   * pending and the model reports ready.
   */
  private static Hit tile(PortalState state, PortalModel.Entry entry, int index, boolean featured) {
    return new Hit(featured ? "hub-featured:" + entry.id() : "hub-entry:" + entry.id(), entry.title(),
        featured ? 28 + index * 304 : 242 + (index % 2) * 349,
        featured ? 105 : 248 + (index / 2) * 70, featured ? 292 : 337, featured ? 82 : 62,
        !state.pending && state.model().ready());
  }

  public static List<Hit> controls(PortalState state) {
    var hits = new ArrayList<Hit>();
    var featured = MainDashboardModel.featured(state);
    for (var index = 0; index < featured.size(); index++)
      hits.add(tile(state, featured.get(index), index, true));
    // The "category:" key with an empty id sits above the paged list and stays visible on every
    // category page.
    hits.add(new Hit("category:", "@hub_all", 28, 234, 194, 31, !state.pending));
    int categorySize = state.model().presentation().categoryPageSize();
    int categoryStart = state.categoryPage * categorySize;
    // The window runs from categoryPage*size and is cut off at the list's end; with size 5 on page
    // 1, indices 5..9 draw at rows y=271, 306, and so on.
    for (var i = categoryStart; i < Math.min(categoryStart + categorySize, state.model().categories().size());
        i++) {
      var category = state.model().categories().get(i);
      hits.add(new Hit("category:" + category.id(), category.title(), 28,
          271 + (i - categoryStart) * 35, 194, 31, !state.pending));
    }
    // Arrows appear only when the categories overflow one page; next stays enabled while another
    // page starts before the list's end.
    if (state.model().categories().size() > categorySize) {
      hits.add(new Hit("categories-prev", "←", 28, 455, 88, 26,
          !state.pending && state.categoryPage > 0));
      hits.add(new Hit("categories-next", "→", 134, 455, 88, 26,
          !state.pending && categoryStart + categorySize < state.model().categories()
              .size()));
    }
    hits.add(new Hit("search", state.query.isEmpty() ? "@hub_search" : state.query, 242, 205, 686, 32,
        !state.pending));
    var entries = state.filtered();
    int first = state.page * state.model().pageSize();
    // The tile index is taken relative to the page start, so every page fills the grid from its
    // top-left cell.
    for (var index = first; index < Math.min(entries.size(), first + state.model().pageSize()); index++)
      hits.add(tile(state, entries.get(index), index - first, false));
    hits.add(new Hit("prev", "←", 242, 460, 46, 26, !state.pending && state.page > 0));
    hits.add(new Hit("next", "→", 882, 460, 46, 26,
        !state.pending && first + state.model().pageSize() < entries.size()));
    var actions = MainDashboardModel.rootActions(state);
    int actionSize = state.model().presentation().actionPageSize();
    int actionStart = state.actionPage * actionSize;
    // If actionPage points past the list, max(0, ...) makes the count zero instead of negative,
    // and no action buttons are added.
    int actionCount = Math.min(actionSize, Math.max(0, actions.size() - actionStart));
    // Action buttons share the 686px row evenly, with 12px gaps between them.
    int actionWidth = actionCount == 0 ? 686 : (686 - 12 * (actionCount - 1)) / actionCount;
    // With 3 actions, each width is (686-24)/3=220, placed at x=242, 474 and 706.
    for (var i = 0; i < actionCount; i++) {
      var action = actions.get(actionStart + i);
      hits.add(new Hit("action:" + action.id(), action.label(), 242 + i * (actionWidth + 12), 490,
          actionWidth, 26, !state.pending && state.model().permitted(null, action)));
    }
    if (actions.size() > actionSize) {
      hits.add(new Hit("actions-prev", "←", 28, 490, 88, 26,
          !state.pending && state.actionPage > 0));
      hits.add(new Hit("actions-next", "→", 134, 490, 88, 26,
          !state.pending && actionStart + actionSize < actions.size()));
    }
    return hits;
  }

  public static void draw(Canvas canvas, PortalState state, String hoveredKey,
      String selectedKey, boolean reducedMotion) {
    var theme = state.model().theme();
    canvas.text(state.text("@hub_shortcuts"), 28, 89, 10, theme.mutedText(), false, 600);
    panel(canvas, 20, 200, 210, 284, 0xef101b27, theme.secondary());
    canvas.text(state.text("@hub_explore"), 30, 210, 12, theme.accent(), false, 187);
    var featured = MainDashboardModel.featured(state);
    for (var index = 0; index < featured.size(); index++)
      drawTile(canvas, state, featured.get(index), tile(state, featured.get(index), index, true),
          true, hoveredKey, selectedKey);
    var entries = state.filtered();
    int first = state.page * state.model().pageSize();
    for (var index = first; index < Math.min(entries.size(), first + state.model().pageSize()); index++)
      drawTile(canvas, state, entries.get(index), tile(state, entries.get(index), index - first, false),
          false, hoveredKey, selectedKey);
    if (entries.isEmpty()) {
      canvas.text(state.text(state.model().presentation().emptyText()), 585, 321, 15, theme.text(),
          true, 630);
      canvas.text(state.text("@hub_search_hint"), 585, 350, 11, theme.mutedText(), true, 630);
    }
    // The page total is a ceiling division with a floor of 1: 0 entries shows page 1 of 1, and 25
    // entries at page size 10 gives 3.
    canvas.text(state.text("@hub_page|" + (state.page + 1) + "|"
        + Math.max(1, (entries.size() + state.model().pageSize() - 1) / state.model().pageSize())
        + "|" + entries.size()), 585, 468, 10, theme.mutedText(), true, 560);
    if (MainDashboardModel.rootActions(state).isEmpty())
      canvas.text(state.text("@hub_catalog_hint"), 242, 501, 10, theme.mutedText(), false, 686);
  }

  private static void drawTile(Canvas canvas, PortalState state, PortalModel.Entry entry, Hit hit,
      boolean featured, String hoveredKey, String selectedKey) {
    var theme = state.model().theme();
    int x = hit.x(), y = hit.y();
    boolean available = MainDashboardModel.available(state, entry);
    // Unavailable entries use the muted colour; available ones use accent when featured and
    // secondary otherwise.
    int accent = available ? featured ? theme.accent() : theme.secondary() : theme.mutedText();
    // hover is at least 1 while the tile is hovered or selected, and otherwise follows the
    // animated highlight; 40% of it tints the panel background.
    var hover = Math.max(state.highlight(hit.key()),
        hit.key().equals(hoveredKey) || hit.key().equals(selectedKey) ? 1 : 0);
    panel(canvas, x, y, hit.w(), hit.h(), UiTheme.mix(0xef101b27, 0xf02b4253, (float) (hover * 0.4)),
        accent);
    // The clip is inset 3px so tile contents cannot paint over the panel border; the finally block
    // pops it even if drawing throws.
    canvas.pushClip(x + 3, y + 3, hit.w() - 6, hit.h() - 6);
    try {
      int icon = featured ? 48 : 38;
      int iconX = x + 10;
      int iconY = y + (hit.h() - icon) / 2;
      ChampionsPortalStyle.plate(canvas, iconX - 3, iconY - 3, icon + 6, icon + 6, 3, 0xd00a111c);
      if (entry.showIcon()) {
        // An entry without its own icon falls back to its tier's icon from the theme.
        String iconPath = entry.icon().isEmpty()
            ? theme.tiers().get(entry.tier()).icon()
            : entry.icon();
        // The remote URL wins, and the local iconPath is passed along with it; an item comes next,
        // and the plain texture is the last choice.
        if (!entry.iconUrl().isEmpty())
          canvas.remoteIcon(entry.iconUrl(), iconPath, iconX, iconY, icon, 0xffffffff);
        else if (!entry.item().isEmpty())
          canvas.item(entry.item(), iconX, iconY, icon);
        else
          canvas.texture(iconPath, iconX, iconY, icon, icon, 0xffffffff);
      }
      int textX = x + icon + 23;
      // The text starts icon+23px in and keeps a 15px right margin; a grid tile gets
      // 337-38-38=261px.
      int textWidth = hit.w() - icon - 38;
      // Falls back from badge to subtitle, then to the matching category's title, else empty; it
      // is drawn only on featured tiles.
      String eyebrow = entry.badge().isBlank() ? entry.subtitle() : entry.badge();
      if (eyebrow.isBlank())
        eyebrow = state.model().categories().stream()
            .filter(value -> value.id().equals(entry.category()))
            .map(PortalModel.Category::title).findFirst().orElse("");
      if (featured)
        canvas.text(state.text(eyebrow), textX, y + 9, 8, accent, false, textWidth);
      canvas.text(state.text(entry.title()), textX, y + (featured ? 24 : 9), 12, theme.text(), false,
          textWidth);
      String detail = available ? entry.description() : "@hub_locked";
      // A locked tile shows the first non-blank reason among its actions, or "@hub_locked" when
      // none has one.
      if (!available) {
        detail = entry.actions().stream().map(PortalModel.Action::reason)
            .filter(value -> !value.isBlank()).findFirst().orElse(detail);
      }
      var lines = canvas.lines(state.text(detail), 9, textWidth);
      // The description is wrapped to the text width and cut to two lines, 12px apart.
      for (var index = 0; index < Math.min(2, lines.size()); index++)
        canvas.text(lines.get(index), textX, y + (featured ? 43 : 27) + index * 12, 9,
            theme.mutedText(), false, textWidth);
      rect(canvas, x + hit.w() - 10, y + 10, 2, 2, accent);
    } finally {
      canvas.popClip();
    }
    // The selection outline is drawn after the clip is popped, so it can cover the full tile edge.
    if (hover > 0)
      selection(canvas, x, y, hit.w(), hit.h(), hover, accent);
  }
}
