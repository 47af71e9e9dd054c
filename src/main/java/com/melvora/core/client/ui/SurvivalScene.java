/*
 * Paints the farm and last-stand portal screens. catalog draws a side panel and a paged card list,
 * and it cross-fades the outgoing page while a page change blends in. detail draws the chosen
 * entry with its requirements and paged detail lines. The kind "farms" switches texts, artwork and
 * the background surface, while "last_stand" sends detail to a separate briefing layout.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMotion;

import java.util.List;

public final class SurvivalScene {
  private SurvivalScene() {}

  /**
   * Delegates to the shared portal layout so click areas match the drawn cards.
   */
  public static PortalScene.Hit card(PortalModel.Entry e, int i) {
    return PortalLayout.card(e, i);
  }

  public static void catalog(GachaScene.Canvas c, PortalState s, boolean reduced) {
    PortalModel m = s.model();
    GachaTheme t = m.theme();
    boolean farms = m.kind().equals("farms");
    // Farms skip the briefing surface that other kinds draw underneath.
    if (!farms) ChallengeBriefingScene.surface(c);
    PortalScene.panel(c, 20, 137, 206, 305, 0xef101b27, t.secondary());
    c.text(
        s.text(farms ? "@farm_areas_title" : "@last_stand_catalog_title"),
        30,
        farms ? 157 : 111,
        12,
        t.accent(),
        false,
        187);
    if (farms) {
      drawWrapped(c, s.text("@farm_selector_hint"), 30, 250, 180, 3, 9, t.mutedText());
      c.text(s.text("@farm_area_count|" + s.filtered().size()), 30, 306, 10, t.accent(), false, 180);
      drawWrapped(c, s.text("@farm_catalog_hint"), 30, 337, 180, 2, 9, t.mutedText());
    }
    List<PortalModel.Entry> list = s.filtered();
    if (list.isEmpty())
      c.text(
          s.text(farms ? "@farm_empty" : "@challenge_empty"),
          580,
          267,
          17,
          t.mutedText(),
          true,
          640);
    cards(c, s, list, s.page, reduced);
    // The outgoing list is drawn at opacity 1 - blend, so a blend of 0.25 leaves it at 0.75. It is
    // passed as reduced so its reveal bars stay full.
    if (s.pageBlend(reduced) < 1.0)
      cards(new OpacityCanvas(c, 1.0 - s.pageBlend(reduced)), s, s.outgoingPage(), 0, true);
    // The page count is a ceiling division with a minimum of 1, shown only for local search.
    if (!m.serverSearch())
      c.text(
          "@page|" + (s.page + 1) + "|" + Math.max(1, (list.size() + m.pageSize() - 1) / m.pageSize()),
          580,
          448,
          11,
          t.mutedText(),
          true,
          500);
  }

  /**
   * Wraps the text to the width and draws at most max lines, spaced size + 3 px apart, so size 9
   * gives 12 px rows.
   */
  private static void drawWrapped(
      GachaScene.Canvas c,
      String value,
      double x,
      double y,
      int width,
      int max,
      int size,
      int color) {
    List<String> lines = c.lines(value, size, width);
    for (int i = 0; i < Math.min(max, lines.size()); i++)
      c.text(lines.get(i), x, y + i * (size + 3), size, color, false, width);
  }

  private static void cards(
      GachaScene.Canvas c,
      PortalState s,
      List<PortalModel.Entry> list,
      int page,
      boolean reduced) {
    PortalModel m = s.model();
    GachaTheme t = m.theme();
    int pageSize = m.pageSize();
    for (int i = page * pageSize; i < Math.min(list.size(), page * pageSize + pageSize); i++) {
      PortalModel.Entry e = list.get(i);
      PortalScene.Hit h = card(e, i % pageSize);
      int x = h.x(), y = h.y();
      // An entry is ready when any of its actions is permitted. Readiness picks the border, badge
      // and reveal bar colours.
      boolean ready = e.actions().stream().anyMatch(a -> m.permitted(e, a));
      PortalScene.panel(c, x, y, h.w(), h.h(), 0xf2102935, ready ? 0xff447476 : 0xff554b51);
      GachaScene.rect(c, x + 2, y + 2, 70, h.h() - 4, 0xd0081927);
      if (m.kind().equals("farms") && !e.artwork().isBlank())
        c.texture(e.artwork(), x + 2, y + 2, 70, h.h() - 4, 0x44ffffff);
      // Icon precedence here is the remote URL, then the item, then the texture.
      if (e.showIcon()) {
        if (!e.iconUrl().isBlank())
          c.remoteIcon(e.iconUrl(), e.icon(), x + 14, y + 18, 44, 0xffffffff);
        else if (!e.item().isBlank()) c.item(e.item(), x + 14, y + 18, 44);
        else if (!e.icon().isBlank()) c.texture(e.icon(), x + 14, y + 18, 44, 44, 0xffffffff);
      }
      List<String> title = c.lines(s.text(e.title()), 13, 244);
      for (int n = 0; n < Math.min(2, title.size()); n++)
        c.text(title.get(n), x + 83, y + 9 + n * 15, 13, t.text(), false, 244);
      c.text(s.text(e.subtitle()), x + 83, y + 44, 10, t.mutedText(), false, 244);
      c.text(s.text(e.badge()), x + 83, y + 66, 9, ready ? t.secondary() : 0xffebaa8b, false, 244);
      // Staggers each bar by its column, at 0.035 s per column and capped at 0.21, then eases over
      // 0.28 s. For column 3 the delay is 0.105, so at openAge 0.245 the ease input is 0.5.
      double reveal =
          reduced ? 1 : PresentationMotion.ease((s.openAge - Math.min(0.21, (i % 6) * 0.035)) / 0.28);
      GachaScene.rect(c, x + 2, y + h.h() - 3, (h.w() - 4) * reveal, 2, ready ? t.accent() : 0xff796767);
      if (e.id().equals(s.committedEntry))
        PortalScene.commitEffect(c, s, x, y, h.w(), h.h(), reduced);
    }
  }

  public static void detail(GachaScene.Canvas c, PortalState s, boolean reduced) {
    // Last-stand entries use the briefing layout instead of the standard detail panel.
    if (s.model().kind().equals("last_stand")) {
      briefing(c, s);
      return;
    }
    PortalModel.Entry e = s.entry();
    GachaTheme t = s.model().theme();
    PortalScene.panel(c, 28, 145, 365, 265, 0xf0102935, t.accent());
    // Falls back to the model artwork when the entry has none.
    c.texture(
        e.artwork().isBlank() ? s.model().artwork() : e.artwork(),
        30,
        147,
        361,
        103,
        0xaaffffff);
    GachaScene.rect(c, 30, 209, 361, 41, 0xb7081927);
    c.text(s.text(e.title()), 44, 221, 19, t.text(), false, 330);
    c.text(s.text(e.subtitle()), 44, 261, 12, t.accent(), false, 330);
    c.text(s.text(e.badge()), 44, 284, 11, t.secondary(), false, 330);
    // Shows at most two requirements. Reduced motion draws the bar straight from the ratio, while
    // otherwise it follows the animated progress keyed by entry id and requirement id.
    for (int i = 0; i < Math.min(2, e.requirements().size()); i++) {
      PortalModel.Requirement r = e.requirements().get(i);
      int y = 312 + i * 43;
      c.text(s.text(r.label()), 44, y, 10, t.mutedText(), false, 322);
      c.text(s.text(r.display()), 44, y + 15, 10, t.text(), false, 322);
      GachaScene.rect(c, 44, y + 30, 330, 3, 0xff071725);
      GachaScene.rect(
          c, 44, y + 30, 330 * (reduced ? r.ratio() : s.progress(e.id() + ":" + r.id())), 3, r.color());
    }
    if (e.requirements().isEmpty())
      c.text(
          s.text(s.model().kind().equals("farms") ? "@farm_detail_hint" : "@challenge_detail_hint"),
          44,
          340,
          11,
          t.mutedText(),
          false,
          326);
    PortalScene.panel(c, 414, 145, 514, 265, 0xef0a2230, 0xff426172);
    c.text(
        s.text(
            s.model().kind().equals("farms") ? "@farm_detail_title" : "@challenge_detail_title"),
        416,
        105,
        12,
        t.accent(),
        false,
        390);
    int detailLines = s.model().presentation().detailLinesPerPage();
    List<String> lines = PortalScene.details(s);
    // Draws one page of detail lines, and i % detailLines gives the row within that page.
    for (int i = s.detailPage * detailLines;
        i < Math.min(lines.size(), s.detailPage * detailLines + detailLines);
        i++)
      c.text(lines.get(i), 430, 156 + (i % detailLines) * 17, 12, t.text(), false, 481);
    if (e.id().equals(s.committedEntry))
      PortalScene.commitEffect(c, s, 28, 145, 365, 265, reduced);
  }

  private static void briefing(GachaScene.Canvas c, PortalState s) {
    ChallengeBriefingScene.surface(c);
    PortalModel.Entry e = s.entry();
    int accent = s.model().theme().accent();
    PortalScene.panel(c, 28, 145, 365, 265, 0xff101b27, accent);
    PortalScene.panel(c, 414, 145, 514, 265, 0xff101b27, accent);
    ChallengeBriefingScene.icon(c, e, s.model(), 44, 162, 56);
    drawWrapped(c, s.text(e.title()), 116, 163, 260, 2, 17, 0xffe4edf3);
    drawWrapped(c, s.text(e.subtitle()), 44, 238, 328, 2, 11, accent);
    c.text(s.text(e.badge()), 44, 277, 10, 0xff8c9dac, false, 328);
    // Each requirement line is prefixed met or missing and coloured to match.
    for (int i = 0; i < Math.min(2, e.requirements().size()); i++) {
      PortalModel.Requirement r = e.requirements().get(i);
      int y = 310 + i * 44;
      c.text(
          s.text(r.met() ? "@progression_met" : "@progression_missing") + " · " + s.text(r.label()),
          44,
          y,
          10,
          r.met() ? 0xff8fd6a8 : 0xffff9b9b,
          false,
          328);
      c.text(s.text(r.display()), 44, y + 17, 10, 0xffe4edf3, false, 328);
    }
    c.text(s.text("@last_stand_briefing"), 430, 158, 12, accent, false, 478);
    int size = s.model().presentation().detailLinesPerPage();
    List<String> lines = PortalScene.details(s);
    for (int i = s.detailPage * size; i < Math.min(lines.size(), (s.detailPage + 1) * size); i++)
      c.text(lines.get(i), 430, 184 + (i % size) * 15, 12, 0xffe4edf3, false, 481);
    // The page indicator uses a ceiling division with a minimum of 1.
    c.text(
        s.text("@page|" + (s.detailPage + 1) + "|" + Math.max(1, (lines.size() + size - 1) / size)),
        612,
        105,
        10,
        0xff8c9dac,
        true,
        370);
  }
}
