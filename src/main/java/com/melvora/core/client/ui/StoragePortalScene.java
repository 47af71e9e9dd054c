/*
 * Builds the clickable regions and paints the storage browser screen from a PortalState. controls
 * and draw share the card geometry, so the hit boxes and the painted cards always line up. A view
 * counts as scoped when the model offers either browse action. A scoped view gets stored and
 * inventory tabs in place of the catalog heading. Entry cards, root actions and per-entry actions
 * are each paged, and every control is disabled while the state is pending. Selection mode
 * replaces the entry detail panel with a batch summary and drops the per-entry actions.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMedia;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class StoragePortalScene {
  private StoragePortalScene() {}

  /**
   * Places a card in a six-column grid by its index within the page. For i = 7 that is column 1,
   * row 1, so x = 28 + 105 = 133 and y = 184 + 88 = 272, and the card is 96 by 78.
   */
  static PortalScene.Hit card(PortalModel.Entry e, int i) {
    int x = 28 + i % 6 * 105;
    int y = 184 + i / 6 * 88;
    return new PortalScene.Hit("entry:" + e.id(), e.title(), x, y, 96, 78, true);
  }

  /**
   * True when either browse action is offered. Both controls and draw use this to choose the tab
   * layout over the catalog heading.
   */
  static boolean scoped(PortalState s) {
    return s.model().actions().stream()
        .anyMatch(
            a -> a.id().equals("browse_inventory") || a.id().equals("browse_stored"));
  }

  /**
   * Keeps the actions for the bottom row only. It removes the two browse ids and the two batch
   * ids. It also removes the back action whenever navigation shows a back control.
   */
  static List<PortalModel.Action> rootActions(PortalState s) {
    return s.model().actions().stream()
        .filter(
            a ->
                !Set.of("browse_inventory", "browse_stored", "batch_deposit", "batch_withdraw")
                    .contains(a.id()))
        .filter(
            a ->
                !s.model().navigation().showBack()
                    || !a.id().equals(s.model().navigation().backAction()))
        .toList();
  }

  static List<PortalScene.Hit> controls(PortalState s) {
    ArrayList<PortalScene.Hit> h = new ArrayList<>();
    PortalModel m = s.model();
    List<PortalModel.Entry> rows = s.filtered();
    int size = m.pageSize();
    if (scoped(s)) {
      // The stored tab is always added and is disabled if its action is missing. The inventory tab
      // is skipped when missing. Tabs sit at x = 28 and 28 + 315 = 343.
      for (int i = 0; i < 2; i++) {
        String id = i == 0 ? "browse_stored" : "browse_inventory";
        PortalModel.Action a =
            m.actions().stream().filter(v -> v.id().equals(id)).findFirst().orElse(null);
        if (a == null && i == 1) continue;
        h.add(
            new PortalScene.Hit(
                "root-action:" + id,
                i == 0 ? "@storage_view_stored" : "@storage_view_inventory",
                28 + i * 315,
                94,
                306,
                32,
                a != null && !s.pending && m.permitted(null, a)));
      }
    }
    h.add(
        new PortalScene.Hit(
            "search",
            s.query.isBlank() ? "@storage_search" : s.query,
            28,
            135,
            428,
            32,
            !s.pending));
    // An explicit submit button exists only when searching happens on the server.
    if (m.serverSearch()) h.add(new PortalScene.Hit("query", "→", 466, 135, 48, 32, !s.pending));
    // The select toggle appears only when the state reports a batch action.
    if (!s.storageBatchAction().isEmpty()) {
      h.add(
          new PortalScene.Hit(
              "storage-select",
              s.storageSelecting ? "@storage_selection_cancel" : "@storage_select",
              525,
              135,
              124,
              32,
              !s.pending));
    }
    // Emits only the current page's slice of the filtered rows. With size 12 and page 1, rows 12
    // to 23 become grid positions 0 to 11.
    for (int i = s.page * size; i < Math.min(rows.size(), (s.page + 1) * size); i++)
      h.add(card(rows.get(i), i % size));
    // Paging is enabled from either the local page index or a server cursor. In server search an
    // empty cursor string means there is no page in that direction.
    h.add(new PortalScene.Hit("prev", "←", 28, 449, 44, 26, !s.pending && (s.page > 0 || (m.serverSearch() && !m.previousCursor().isEmpty()))));
    h.add(new PortalScene.Hit("next", "→", 605, 449, 44, 26, !s.pending && ((s.page + 1) * size < rows.size() || (m.serverSearch() && !m.nextCursor().isEmpty()))));
    // The apply button label carries the selection count, and the button is disabled while nothing
    // is selected.
    if (s.storageSelecting) {
      h.add(
          new PortalScene.Hit(
              "storage-select-page", "@storage_select_page", 84, 449, 192, 26, !s.pending));
      h.add(
          new PortalScene.Hit(
              "storage-batch",
              "@storage_selection_apply|" + s.storageSelection.size(),
              290,
              449,
              303,
              26,
              !s.pending && !s.storageSelection.isEmpty()));
    }

    List<PortalModel.Action> roots = rootActions(s);
    // Clamps start to the first item of the last group of three. With 7 roots and
    // storageActionPage 5, the last group starts at (7 - 1) / 3 * 3 = 6, so start = 6 and count =
    // 1. An empty list gives start 0 and count 0.
    int start = Math.min(s.storageActionPage * 3, Math.max(0, (roots.size() - 1) / 3 * 3));
    int count = Math.min(3, roots.size() - start);
    // Splits 621 px among the visible buttons with 9 px gaps; three buttons each get (621 - 18) /
    // 3 = 201. Count zero is guarded to avoid dividing by zero.
    int width = count == 0 ? 0 : (621 - (count - 1) * 9) / count;
    for (int i = 0; i < count; i++) {
      PortalModel.Action a = roots.get(start + i);
      h.add(
          new PortalScene.Hit(
              "root-action:" + a.id(),
              a.label(),
              28 + i * (width + 9),
              482,
              width,
              28,
              !s.pending && m.permitted(null, a)));
    }
    // The root-action arrows appear only when more than three roots exist.
    if (roots.size() > 3) {
      h.add(
          new PortalScene.Hit(
              "storage-actions-prev", "←", 545, 137, 44, 28, !s.pending && s.storageActionPage > 0));
      h.add(
          new PortalScene.Hit(
              "storage-actions-next",
              "→",
              605,
              137,
              44,
              28,
              !s.pending && start + 3 < roots.size()));
    }
    // Per-entry actions use the same clamped paging by three. Their permission is checked against
    // the chosen entry rather than null.
    if (s.entry() != null && !s.storageSelecting) {
      List<PortalModel.Action> actions = s.actions();
      int first = Math.min(s.actionPage * 3, Math.max(0, (actions.size() - 1) / 3 * 3));
      for (int i = first; i < Math.min(first + 3, actions.size()); i++) {
        PortalModel.Action a = actions.get(i);
        h.add(
            new PortalScene.Hit(
                "action:" + a.id(),
                a.label(),
                686,
                392 + (i - first) * 37,
                222,
                30,
                !s.pending && m.permitted(s.entry(), a)));
      }
      if (actions.size() > 3) {
        h.add(
            new PortalScene.Hit(
                "actions-prev", "←", 808, 353, 44, 26, !s.pending && s.actionPage > 0));
        h.add(
            new PortalScene.Hit(
                "actions-next", "→", 864, 353, 44, 26, !s.pending && first + 3 < actions.size()));
      }
    }
    return h;
  }

  /**
   * Uses the bag icon as the fallback when the entry carries no image of its own.
   */
  static void item(GachaScene.Canvas c, PortalModel.Entry e, double x, double y, int size) {
    item(c, e, x, y, size, "dragonminez:textures/item/champions/bag_icon.png");
  }

  static void item(
      GachaScene.Canvas c,
      PortalModel.Entry e,
      double x,
      double y,
      int size,
      String fallback) {
    // Image precedence is the item id first, then the remote URL with the entry icon passed along,
    // then the icon or the fallback.
    if (!e.item().isBlank()) c.item(e.item(), x, y, size);
    else if (!e.iconUrl().isBlank()) c.remoteIcon(e.iconUrl(), e.icon(), x, y, size, 0xffffffff);
    else c.icon(e.icon().isBlank() ? fallback : e.icon(), x, y, size);
  }

  static void draw(GachaScene.Canvas c, PortalState s) {
    PortalModel m = s.model();
    GachaTheme t = m.theme();
    List<PortalModel.Entry> rows = s.filtered();
    ChallengeBriefingScene.surface(c);
    // The recipients category gets an extra backdrop panel behind the whole grid.
    if (m.initialCategory().equals("recipients")) {
      GachaScene.rect(c, 16, 86, 928, 428, 0xdf07111a);
      ChampionsPortalStyle.panel(c, 20, 88, 920, 426, 0xff101b27, t.accent());
    }
    if (!scoped(s)) {
      c.icon(m.media().controlIcons().containsKey("storage") ? m.media().controlIcons().get("storage").icon() : "dragonminez:textures/item/champions/bag_icon.png", 28, 96, 26);
      c.text(m.presentation().catalogTitle(), 65, 104, 14, t.accent(), false, 580);
    } else {
      // Underlines the active tab. The x values 33 and 348 are the tab positions 28 and 343 plus
      // 5.
      GachaScene.rect(c, m.initialCategory().equals("inventory") ? 348 : 33, 128, 296, 2, t.accent());
    }
    ChampionsPortalStyle.panel(c, 667, 95, 261, 415, 0xff101b27, t.accent());

    if (rows.isEmpty()) {
      c.icon("dragonminez:textures/item/champions/bag_big_bag.png", 304, 248, 64);
      PortalScene.centeredLabel(c, s.text(m.presentation().emptyText()), 60, 324, 553, 60, 13, 3, t.mutedText());
    }
    int size = m.pageSize();
    for (int i = s.page * size; i < Math.min(rows.size(), (s.page + 1) * size); i++) {
      PortalModel.Entry e = rows.get(i);
      PortalScene.Hit b = card(e, i % size);
      // Highlighting depends on the mode: membership in the selection set when selecting,
      // otherwise a match with the single selected id.
      boolean selected = s.storageSelecting ? s.storageSelection.contains(e.id()) : e.id().equals(s.selected);
      ChampionsPortalStyle.panel(c, b.x(), b.y(), b.w(), b.h(), selected ? 0xff284139 : 0xf011202a, selected ? t.accent() : 0xff314451);
      item(c, e, b.x() + 29, b.y() + 5, 38);
      PortalScene.centeredLabel(c, s.text(e.title()), b.x() + 5, b.y() + 45, b.w() - 10, 14, 10, 1, t.text());
      c.text(e.badge(), b.x() + b.w() / 2.0, b.y() + 63, 9, t.accent(), true, b.w() - 10);
      if (s.storageSelecting)
        StorageSelectionMarker.draw(
            c,
            b.x() + 12,
            b.y() + 12,
            selected,
            s.progress("storage-selection:" + e.id()),
            s.storageSelectable(e));
    }
    // The page count is a ceiling division. With 25 rows and size 12 it gives (25 + 11) / 12 = 3,
    // and at least 1 so an empty list reads page 1 of 1. Server search shows a hint instead.
    if (!s.storageSelecting) c.text(m.serverSearch() ? "@storage_page_hint" : "@page|" + (s.page + 1) + "|" + Math.max(1, (rows.size() + size - 1) / size), 339, 458, 10, t.mutedText(), true, 480);

    // Selection mode returns early, so no entry detail is painted over the batch summary.
    if (s.storageSelecting) {
      c.icon("dragonminez:textures/item/champions/bag_icon.png", 774, 162, 46);
      PortalScene.centeredLabel(c, s.text("@storage_selection_count|" + s.storageSelection.size()), 685, 228, 224, 60, 17, 2, t.text());
      PortalScene.centeredLabel(c, s.text(s.storageBatchAction().equals("batch_deposit") ? "@storage_batch_deposit_hint" : "@storage_batch_withdraw_hint"), 685, 306, 224, 95, 11, 5, t.mutedText());
      return;
    }
    PortalModel.Entry e = s.entry();
    if (e == null) {
      c.icon("dragonminez:textures/item/champions/gift01.png", 774, 196, 46);
      PortalScene.centeredLabel(c, s.text("@storage_pick"), 685, 266, 224, 55, 15, 2, t.text());
      PortalScene.centeredLabel(c, s.text("@storage_pick_hint"), 685, 326, 224, 45, 11, 3, t.mutedText());
      return;
    }
    c.text(m.presentation().detailTitle(), 686, 110, 10, t.accent(), false, 222);
    item(c, e, 765, 138, 64);
    PortalScene.centeredLabel(c, s.text(e.title()), 686, 216, 222, 42, 17, 2, t.text());
    c.text(e.badge(), 797, 264, 12, t.accent(), true, 220);
    List<String> lines = c.lines(s.text(e.description()), 11, 220);
    // Up to four description lines are shown, or three when a fact takes the slot at y 356.
    boolean fact = !e.facts().isEmpty();
    for (int i = 0; i < Math.min(fact ? 3 : 4, lines.size()); i++)
      c.text(lines.get(i), 686, 294 + i * 15, 11, t.mutedText(), false, 220);
    if (fact) c.text(s.text(e.facts().get(0)), 686, 356, 10, t.accent(), false, 220);
    // The divider sits just above the entry action buttons that controls places from y 392.
    GachaScene.rect(c, 686, 378, 222, 1, 0xff2d4149);
  }
}
