/*
 * Lays out and paints the progression portal screen: controls builds the clickable hit boxes, draw
 * paints the matching layout, and confirmation paints the review overlay shown while a
 * confirmation is open. controls and draw each wrap the state's model in a new ProgressionModel
 * and call reconcile on the local state before any tab or page index is read. review flattens the
 * pending action's text, the current and next titles, the requirements and the rewards into
 * wrapped lines, and reviewPages splits them into pages of eight that both controls and
 * confirmation use. Hit boxes and drawing share fixed screen coordinates, so moving one means
 * moving the other.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.ProgressionModel;
import com.melvora.core.api.portal.ProgressionState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ProgressionScene {
  private ProgressionScene() {}
  public static boolean supports(PortalState state) {
    return ProgressionModel.supports(state.model());
  }
  /**
   * Returns hit boxes in one of three modes: review paging, cancel and confirm while a
   * confirmation is open; nothing after success; otherwise the tab strip, page arrows, up to two
   * action buttons and action paging. Confirm depends on canConfirm, and every other control is
   * disabled while s.pending is set.
   */
  public static List<PortalScene.Hit> controls(PortalState s, ProgressionState local) {
    var hits = new ArrayList<PortalScene.Hit>();
    var view = new ProgressionModel(s.model());
    local.reconcile(view);
    if (!s.confirmation.isEmpty()) {
      // An action that still has fields to fill gets an empty list here instead of the review
      // buttons.
      if (s.action() == null || !s.action().fields().isEmpty()) return hits;
      int pages = reviewPages(s);
      // The arrows enable only within range: with 3 review pages, prev needs page 1 or 2 and next
      // needs page 0 or 1.
      hits.add(hit("progression:review-prev", "‹", 756, 151, 40, 27, !s.pending && local.reviewPage(pages) > 0));
      hits.add(hit("progression:review-next", "›", 810, 151, 40, 27, !s.pending && local.reviewPage(pages) + 1 < pages));
      hits.add(hit("back", "@progression_cancel", 110, 444, 254, 38, !s.pending));
      hits.add(hit("confirm", s.pending ? "@progression_pending" : "@progression_confirm", 384, 444, 466, 38, s.canConfirm()));
      return hits;
    }
    if (view.success()) return hits;
    var tabs = view.tabs();
    // The 594-pixel strip is split evenly, and tabs must not be empty because its size is the
    // divisor. With 3 tabs the stride is 198 and each button is 186 wide, which leaves a 12-pixel
    // gap.
    int stride = 594 / tabs.size();
    for (int i = 0; i < tabs.size(); i++)
      hits.add(hit("progression:" + tabs.get(i),
          "@progression_" + tabs.get(i), 326 + i * stride, 96, stride - 12, 30,
          !s.pending));
    int pages = view.pages(local.tab());
    if (pages > 1) {
      hits.add(hit("progression:prev", "‹", 814, 404, 40, 27, !s.pending && local.page(view) > 0));
      hits.add(hit("progression:next", "›", 868, 404, 40, 27, !s.pending && local.page(view) + 1 < pages));
    }
    var actions = view.actions();
    // Actions show two per page, and the stored page is clamped to the last one. With 5 actions
    // the last page is (5-1)/2 = 2, and with none it is 0.
    int actionPage = Math.min(s.actionPage, Math.max(0, (actions.size() - 1) / 2));
    // Page 2 of 5 actions shows 5-4 = 1 button, which then spans the full 590 width instead of
    // 289. With no actions count is 0 and no buttons are added.
    int count = Math.min(2, actions.size() - actionPage * 2);
    for (int i = 0; i < count; i++) {
      var action = actions.get(actionPage * 2 + i);
      int width = count == 1 ? 590 : 289;
      hits.add(hit("action:" + action.id(), action.label(), 326 + i * 301, 466, width,
          38, !s.pending && s.selected.isEmpty() && s.model().permitted(null, action)));
    }
    // Paging arrows appear only when the actions overflow a single page of two.
    if (actions.size() > 2) {
      hits.add(hit("progression:actions-prev", "‹", 220, 469, 36, 30, !s.pending && actionPage > 0));
      hits.add(hit("progression:actions-next", "›", 266, 469, 36, 30, !s.pending && (actionPage + 1) * 2 < actions.size()));
    }
    return hits;
  }
  private static PortalScene.Hit hit(String key, String label, int x, int y, int w, int h, boolean enabled) {
    return new PortalScene.Hit(key, label, x, y, w, h, enabled);
  }

  /**
   * Paints the left summary in mastery or breaker style, then either the success panel or the
   * active tab's underline, panel, page counter, status hint and, when there are no actions, a
   * fallback line. With reduced set, requirement bars use each row's own ratio instead of the
   * state's progress values.
   */
  public static void draw(
      GachaScene.Canvas c, PortalState s, ProgressionState local, boolean reduced) {
    var view = new ProgressionModel(s.model());
    local.reconcile(view);
    if (view.mastery()) MasteryScene.summary(c, s, view);
    else BreakerScene.summary(c, s, view, reduced);
    var t = s.model().theme();
    if (view.success()) {
      ChampionsPortalStyle.panel(c, 326, 106, 590, 386, 0xF0101B27, t.secondary());
      label(c, s, "@progression_success", 350, 137, 24, 540, t.secondary(), 2);
      label(c, s, s.model().message(), 350, 205, 16, 530, t.text(), 7);
      return;
    }
    // The underline uses the same stride as the tab buttons in controls and is inset 5 pixels on
    // each side: x is 331 instead of 326, and the width is stride-22 instead of stride-12.
    int tab = view.tabs().indexOf(local.tab());
    int stride = 594 / view.tabs().size();
    GachaScene.rect(c, 331 + tab * stride, 128, stride - 22, 2, t.accent());
    ChampionsPortalStyle.panel(c, 326, 140, 590, 298, 0xF0101B27, t.accent());
    // Any tab other than track and rewards falls through to the requirements view.
    if (local.tab().equals("track")) track(c, s, view, local);
    else if (local.tab().equals("rewards")) rewards(c, s, view, local);
    else requirements(c, s, view, local, reduced);

    int pages = view.pages(local.tab());
    if (pages > 1)
      c.text(
          s.text("@page|" + (local.page(view) + 1) + "|" + pages),
          346,
          414,
          10,
          t.mutedText(),
          false,
          448);

    // The hint is chosen in order: complete, then pending, then ready if any action is permitted,
    // and otherwise the generic requirements hint.
    String hint =
        view.complete()
            ? "@progression_complete"
            : s.pending
                ? "@progression_pending"
                : view.actions().stream().anyMatch(a -> s.model().permitted(null, a))
                    ? "@progression_ready"
                    : "@requirements_hint";
    var blocked =
        view.actions().stream().filter(a -> !a.reason().isBlank()).findFirst();
    // The first non-blank action reason replaces the hint unless a request is pending, so it also
    // overrides the complete and ready messages.
    if (blocked.isPresent() && !s.pending) hint = blocked.get().reason();
    label(c, s, hint, 330, 444, 10, 584, t.mutedText(), 1);
    if (view.actions().isEmpty())
      label(
          c,
          s,
          view.complete() ? "@progression_complete" : "@progression_no_action",
          330,
          480,
          13,
          584,
          t.text(),
          1);
  }

  private static void requirements(
      GachaScene.Canvas c, PortalState s, ProgressionModel view, ProgressionState local, boolean reduced) {
    var rows = s.model().requirements();
    var t = s.model().theme();
    if (rows.isEmpty()) {
      label(
          c,
          s,
          view.complete()
              ? "@progression_complete"
              : "@progression_no_requirements",
          348,
          178,
          14,
          540,
          t.mutedText(),
          4);
      return;
    }
    // Three rows per page, 82 pixels apart, so page 1 shows rows 3 to 5 at y 153, 235 and 317.
    int start = local.page(view) * 3;
    for (int i = start; i < Math.min(rows.size(), start + 3); i++) {
      var r = rows.get(i);
      int y = 153 + (i - start) * 82;
      if (!r.icon().isEmpty()) c.texture(r.icon(), 344, y + 9, 30, 30, 0xFFFFFFFF);
      label(c, s, r.label(), 388, y, 12, 442, t.text(), 2);
      c.text(s.text(r.display()), 388, y + 32, 11, t.mutedText(), false, 440);
      GachaScene.rect(c, 388, y + 53, 430, 5, 0xFF081321);
      // The ratio is clamped to 0..1 before it scales the 430-pixel bar, so 1.4 fills the bar and
      // -0.2 draws nothing over the dark track.
      double ratio = reduced ? r.ratio() : s.progress("root:" + r.id());
      GachaScene.rect(c, 388, y + 53, 430 * Math.max(0, Math.min(1, ratio)), 5, r.color());
      c.text(
          s.text(r.met() ? "@progression_met" : "@progression_missing"),
          895,
          y + 51,
          9,
          r.met() ? t.secondary() : t.mutedText(),
          true,
          34);
    }
  }

  private static void rewards(
      GachaScene.Canvas c, PortalState s, ProgressionModel view, ProgressionState local) {
    var rows = view.rewards();
    var t = s.model().theme();
    // Rewards page three per slot column, the same way requirements do.
    int start = local.page(view) * 3;
    if (rows.isEmpty()) {
      label(c, s, "@progression_no_rewards", 348, 178, 14, 540, t.mutedText(), 4);
      return;
    }
    for (int i = start; i < Math.min(rows.size(), start + 3); i++) {
      var e = rows.get(i);
      int y = 153 + (i - start) * 82;
      icon(c, e, 346, y + 9, 42);
      label(c, s, e.title(), 404, y + 5, 14, 484, t.text(), 2);
      label(c, s, e.description(), 404, y + 40, 10, 414, t.mutedText(), 2);
      c.text(s.text(e.badge()), 887, y + 56, 11, t.accent(), true, 60);
    }
  }

  private static void track(
      GachaScene.Canvas c, PortalState s, ProgressionModel view, ProgressionState local) {
    var rows = view.track();
    var t = s.model().theme();
    // Track entries fit six per page in a two-column grid; slot 3 lands in column 1, row 1, at x
    // 624 and y 235.
    int start = local.page(view) * 6;
    if (rows.isEmpty()) {
      label(c, s, "@progression_no_track", 348, 178, 14, 540, t.mutedText(), 4);
      return;
    }
    for (int i = start; i < Math.min(rows.size(), start + 6); i++) {
      var e = rows.get(i);
      var slot = i - start;
      int x = 340 + slot % 2 * 284, y = 153 + slot / 2 * 82;
      ChampionsPortalStyle.panel(c, x, y, 270, 73, 0xED142432, t.secondary());
      icon(c, e, x + 10, y + 15, 36);
      label(c, s, e.title(), x + 56, y + 8, 12, 202, t.text(), 1);
      label(c, s, e.badge(), x + 56, y + 28, 10, 202, t.accent(), 1);
      label(c, s, e.subtitle(), x + 56, y + 48, 9, 202, t.mutedText(), 1);
    }
  }

  /**
   * Draws the card in the left column at height y; a null entry shows the complete message in
   * place of the icon and titles.
   */
  static void summaryCard(
      GachaScene.Canvas c, PortalState s, PortalModel.Entry entry, String caption, int y) {
    var t = s.model().theme();
    ChampionsPortalStyle.panel(c, 28, y, 276, 155, 0xF012202B, t.accent());
    label(c, s, caption, 44, y + 14, 10, 240, t.mutedText(), 1);
    if (entry == null) {
      label(c, s, "@progression_complete", 48, y + 63, 16, 232, t.text(), 3);
      return;
    }
    icon(c, entry, 44, y + 50, 64);
    label(c, s, entry.title(), 122, y + 52, 17, 166, t.text(), 2);
    label(c, s, entry.subtitle(), 44, y + 123, 10, 240, t.accent(), 2);
  }

  /**
   * An item takes precedence over a texture icon; with neither, nothing is drawn.
   */
  static void icon(GachaScene.Canvas c, PortalModel.Entry e, int x, int y, int size) {
    if (!e.item().isEmpty()) c.item(e.item(), x, y, size);
    else if (!e.icon().isEmpty())
      c.texture(e.icon(), x, y, size, size, 0xFFFFFFFF);
  }

  /**
   * Resolves text through the state, wraps it to width and draws at most maxLines lines, each
   * size+3 pixels below the last (15 for size 12). Any further lines are dropped without notice.
   */
  static void label(
      GachaScene.Canvas c,
      PortalState s,
      String text,
      int x,
      int y,
      int size,
      int width,
      int color,
      int maxLines) {
    var lines = c.lines(s.text(text), size, width);
    for (int i = 0; i < Math.min(maxLines, lines.size()); i++)
      c.text(lines.get(i), x, y + i * (size + 3), size, color, false, width);
  }

  /**
   * Builds the review text in a fixed order: confirmation text, current, next, each requirement,
   * then each reward, skipping any part that is absent. Each line then goes through wrapReview and
   * the pieces are flattened, so one long line may become several.
   */
  public static List<String> review(PortalState s) {
    var view = new ProgressionModel(s.model());
    var lines = new ArrayList<String>();
    if (s.action() != null) lines.add(s.text(s.action().confirmation()));
    if (view.current() != null)
      lines.add(s.text("@progression_current") + ": " + s.text(view.current().title()));
    if (view.next() != null)
      lines.add(s.text("@progression_next") + ": " + s.text(view.next().title()));
    for (var r : s.model().requirements())
      lines.add(s.text(r.label()) + ": " + s.text(r.display()));
    for (var e : view.rewards())
      lines.add(
          s.text("@progression_rewards")
              + ": "
              + s.text(e.title())
              + " "
              + s.text(e.badge()));
    return lines.stream().flatMap(line -> s.wrapReview.apply(line).stream()).toList();
  }

  public static int reviewPages(PortalState s) {
    // Eight lines per page, rounded up with a minimum of one: 0 lines give 1 page, 8 give 1, and 9
    // give 2.
    return Math.max(1, (review(s).size() + 7) / 8);
  }

  /**
   * Paints the modal overlay and the current review page, building the review lines again on every
   * call; without an action it draws nothing.
   */
  public static void confirmation(GachaScene.Canvas c, PortalState s, ProgressionState local) {
    if (s.action() == null) return;
    var t = s.model().theme();
    GachaScene.rect(c, 14, 81, 932, 439, 0xEF08111A);
    ChampionsPortalStyle.panel(c, 88, 110, 784, 390, 0xFF13232D, t.accent());
    label(c, s, s.action().label(), 110, 126, 21, 730, t.text(), 1);
    c.text(s.text("@progression_review"), 110, 164, 11, t.accent(), false, 618);
    var lines = review(s);
    // reviewPage gets the page count the same way it does in controls, so the page drawn here and
    // the arrow states agree.
    int page = local.reviewPage(reviewPages(s));
    int start = page * 8;
    for (int i = start; i < Math.min(lines.size(), start + 8); i++)
      c.text(lines.get(i), 110, 198 + (i - start) * 24, 12, t.text(), false, 732);
    c.text(
        s.text(
            s.pending
                ? "@progression_pending"
                : "@page|" + (page + 1) + "|" + reviewPages(s)),
        110,
        416,
        10,
        t.mutedText(),
        false,
        732);
  }
}
