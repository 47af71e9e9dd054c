/*
 * Draws a pause menu from the server model held by PauseMenuClient and turns clicks on it into
 * local or server actions. Each frame the draw method recomputes the layout into lay, clamps the
 * scroll, works out the id under the mouse, then paints header, left column, hub, right column and
 * footer, with the confirmation modal last. Hit testing returns string ids such as "resume",
 * "tab:2" or "entry:x" that drawing uses for highlights and the click handler dispatches on, so
 * input relies on the layout of the last drawn frame. Tab index, scroll, any pending confirmation
 * and a short footer notice persist between frames.
 */
package com.melvora.core.client.pause;

import com.melvora.core.api.hud.ResourceCompassModel;
import com.melvora.core.network.PauseMenuNetwork;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/**
 * The Champions pause menu, drawn from the server model ({@link PauseMenuClient#view()}) with
 * {@link PauseMenuLayout} and {@link PauseMenuPaint}: resume, the primary entry, the system buttons
 * and quit on the left, category tabs and activity cards in the middle, stage and context on the
 * right. Entry actions of type {@code server}/{@code console} go to the server
 * ({@link PauseMenuNetwork#action}); {@code command}, {@code url}, {@code copy} and {@code key} run here.
 */
public final class ChampionsPauseScreen extends PauseScreen {
    /** System buttons, in order; the catalog's {@code system.hide} removes any of them. */
    private static final List<String> SYSTEM = List.of("options", "language");

    /**
     * Layout of the last drawn frame; null before the first draw and after modelChanged, and while
     * null hit returns null and left clicks go straight to the parent screen.
     */
    private PauseMenuLayout lay;
    /**
     * Index into view.categories(), rebuilt from PauseMenuClient.lastTab by id whenever a screen
     * is made or the model changes.
     */
    private int tab;
    /**
     * Pixel offset of the card area, clamped on every draw to the range 0 to contentHeight minus
     * the area height.
     */
    private float scroll;
    /**
     * Id under the mouse as found on the last draw; drives button highlights and which entry the
     * context panel describes.
     */
    private String hover;
    /** Entry waiting for its confirmation, or null; {@code confirmDisconnect} for quit. */
    private PauseMenuView.Entry confirming;
    /**
     * True while the quit confirmation is shown; like a non-null confirming, it limits hover and
     * clicks to the modal's two buttons.
     */
    private boolean confirmDisconnect;
    /**
     * Yes and no rectangles, rebuilt each time the modal is drawn, so modalHit always tests the
     * positions last painted.
     */
    private PauseMenuLayout.Rect confirmYes;
    private PauseMenuLayout.Rect confirmNo;
    /**
     * Footer message, shown in salmon for three seconds after noticeAt, which is read from the
     * same client clock as the draw check.
     */
    private String notice;
    private long noticeAt;

    public ChampionsPauseScreen() {
        // The constructor picks up the remembered tab id, so the menu reopens on the category used
        // last.
        super(false);
        tab = tabOf(PauseMenuClient.view(), PauseMenuClient.lastTab);
    }

    /** The server pushed a new model: keep the tab by id, drop a confirmation whose entry is gone. */
    public void modelChanged() {
        PauseMenuView view = PauseMenuClient.view();
        tab = tabOf(view, PauseMenuClient.lastTab);
        // The primary entry and news items are not found by view.entry, so a pending confirmation
        // is kept when its id is "primary" or still names a news item, as well as when it is still
        // a regular entry.
        if (confirming != null && view.entry(confirming.id()) == null && !"primary".equals(confirming.id())
                && view.newsItem(confirming.id()) == null) {
            confirming = null;
        }
        // Dropping the layout makes hit return null until the next draw, so a click cannot land on
        // rectangles computed from the old model.
        lay = null;
    }

    /**
     * Linear search by id; an unknown or null id, or an empty category list, gives tab 0.
     */
    private static int tabOf(PauseMenuView view, String id) {
        for (int i = 0; i < view.categories().size(); i++) {
            if (view.categories().get(i).id().equals(id)) return i;
        }
        return 0;
    }

    /**
     * Always answers true.
     */
    @Override
    public boolean m_7043_() {
        return true;
    }

    // --- drawing ------------------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws one frame, starting with the layout, scroll clamp and hover that later painting
        // and input rely on.
        PauseMenuView view = PauseMenuClient.view();
        PauseMenuPaint p = new PauseMenuPaint(graphics, f_96541_);
        String language = PauseMenuClient.language();
        // floorMod keeps the news index in range for any stored counter: with three items,
        // lastNews 7 picks item 1 and -1 picks item 2.
        PauseMenuView.News news = view.news().isEmpty() ? null
                : view.news().get(Math.floorMod(PauseMenuClient.lastNews, view.news().size()));
        List<String> profile = new ArrayList<>();
        for (String line : view.profileLines()) profile.add(PauseMenuClient.tr(view, line, language));
        // The width callback measures each category's translated title, so the layout sizes tabs
        // from the text that will actually be drawn.
        lay = PauseMenuLayout.compute(f_96543_, f_96544_, view, tab, systemIds(view), profile, news,
                category -> p.width(PauseMenuClient.tr(view, category.title(), language)));
        // Clamps scroll for the new layout: with content 300 and area 200 the limit is 100, so 150
        // becomes 100; content shorter than the area forces 0.
        scroll = Math.max(0F, Math.min(scroll, Math.max(0, lay.contentHeight - lay.area.h())));
        // While a confirmation is open only its buttons can be hovered, so nothing behind the
        // modal lights up.
        hover = confirming != null || confirmDisconnect ? modalHit(mouseX, mouseY) : hit(mouseX, mouseY);

        p.fill(0, 0, f_96543_, f_96544_, 0xC8060B12);
        header(p, view);
        left(p, view, language);
        hub(p, view, language);
        right(p, view, language, news);
        footer(p);
        // The parent's drawing runs after the panels, and the modal is painted last so it covers
        // both.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (confirming != null || confirmDisconnect) modal(p, view, language);
    }

    /**
     * Keeps SYSTEM's order, drops ids the catalog hides, and drops "language" when no language
     * screen is available.
     */
    private List<String> systemIds(PauseMenuView view) {
        List<String> ids = new ArrayList<>();
        for (String id : SYSTEM) {
            if (view.systemHide().contains(id)) continue;
            if (id.equals("language") && !PauseMenuClient.hasLanguageScreen()) continue;
            ids.add(id);
        }
        return ids;
    }

    private void header(PauseMenuPaint p, PauseMenuView view) {
        int m = lay.margin;
        p.text(PauseMenuClient.L("label"), m, lay.labelY, PauseMenuPaint.MUTED, false);
        p.text(view.brandTitle(), m, lay.titleY, PauseMenuPaint.GOLD, true);
        // Status strip, right-aligned: combat, session, clock, ping, online.
        List<String> parts = new ArrayList<>();
        int combat = PauseMenuClient.combatSecondsLeft();
        if (combat > 0) parts.add(PauseMenuClient.L("combat", combat));
        PauseMenuView.Status status = view.status();
        if (status.session() && PauseMenuClient.sessionStart() > 0) {
            // Whole minutes since the session started, shown as hours and two-digit minutes: 125
            // minutes reads as 2 and "05".
            long minutes = (Util.m_137550_() - PauseMenuClient.sessionStart()) / 60_000L;
            parts.add(PauseMenuClient.L("session", minutes / 60, String.format(Locale.ROOT, "%02d", minutes % 60)));
        }
        if (status.clock()) {
            LocalTime now = LocalTime.now();
            parts.add(String.format(Locale.ROOT, "%02d:%02d", now.getHour(), now.getMinute()));
        }
        if (status.online() && f_96541_.m_91403_() != null) {
            parts.add(PauseMenuClient.L("online", f_96541_.m_91403_().m_105142_().size()));
        }
        int x = f_96543_ - m;
        for (String part : parts) {
            // When combat is running its text is the first part and is coloured salmon; each later
            // part is placed to the left of the previous one with a 10 px gap.
            p.textRight(part, x, lay.labelY, combat > 0 && part.equals(parts.get(0)) ? PauseMenuPaint.SALMAO : PauseMenuPaint.MUTED);
            x -= p.width(part) + 10;
        }
        p.fill(m, lay.railY, f_96543_ - m, lay.railY + 1, PauseMenuPaint.alpha(PauseMenuPaint.CYAN, 0.25F));
    }

    private void left(PauseMenuPaint p, PauseMenuView view, String language) {
        PauseMenuLayout.Rect l = lay.left;
        p.panel(l.x(), l.y(), l.w(), l.h(), PauseMenuPaint.GOLD, 1F);
        // In icon mode every label is empty, which makes button centre the glyph instead of
        // placing it beside text.
        button(p, "resume", lay.resume, lay.icons ? "" : PauseMenuClient.L("resume"), "retomar", true, PauseMenuPaint.GOLD);
        if (lay.primary != null && view.primary() != null) {
            PauseMenuView.Entry primary = view.primary();
            button(p, "primary", lay.primary, lay.icons ? "" : PauseMenuClient.tr(view, primary.title(), language),
                    glyph(primary.icon()), primary.enabled(), primary.accent() != 0 ? primary.accent() : PauseMenuPaint.CYAN);
        }
        if (lay.systemTitleX >= 0) {
            p.text(PauseMenuClient.L("system"), lay.systemTitleX, lay.systemTitleY, PauseMenuPaint.MUTED, false);
        }
        for (PauseMenuLayout.SystemItem item : lay.system) {
            // Strips the four-character prefix of the item id, the "sys:" that the click handler
            // dispatches on, to build the label key.
            String id = item.id().substring(4);
            button(p, item.id(), item.rect(), lay.icons ? "" : PauseMenuClient.L("system." + id), item.glyph(), true, PauseMenuPaint.CYAN);
        }
        button(p, "quit", lay.quit, lay.icons ? "" : PauseMenuClient.L("quit"), "sair", true, PauseMenuPaint.SALMAO);
    }

    /** A left-column button: plate, glyph and label. */
    private void button(PauseMenuPaint p, String id, PauseMenuLayout.Rect r, String label, String glyph, boolean enabled, int tint) {
        // Hover only highlights enabled buttons, so a locked primary never looks clickable.
        float hv = id.equals(hover) && enabled ? 1F : 0F;
        p.button(r.x(), r.y(), r.w(), r.h(), hv, false, enabled, tint);
        int textX = r.x() + 6;
        // With a known glyph the label moves to x+21; without a label the 16 px glyph is centred
        // in the button.
        if (glyph != null && !glyph.isEmpty() && PauseMenuGlyphs.has(glyph)) {
            p.glyph(glyph, label.isEmpty() ? r.x() + (r.w() - 16) / 2 : r.x() + 3, r.y() + (r.h() - 16) / 2,
                    enabled ? tint : PauseMenuPaint.MUTED, 1);
            textX = r.x() + 21;
        }
        if (!label.isEmpty()) {
            // The label is fitted to the width left after the glyph and 4 px of padding.
            p.text(p.fit(label, r.right() - textX - 4), textX, r.y() + (r.h() - 8) / 2,
                    enabled ? PauseMenuPaint.TEXT : PauseMenuPaint.MUTED, false);
        }
    }

    private static String glyph(String icon) {
        // Only icons written as "glyph:name" give a glyph name; anything else gives "" and button
        // draws no glyph.
        return icon != null && icon.startsWith("glyph:") ? icon.substring(6) : "";
    }

    private void hub(PauseMenuPaint p, PauseMenuView view, String language) {
        PauseMenuLayout.Rect h = lay.hub;
        p.panel(h.x(), h.y(), h.w(), h.h(), PauseMenuPaint.CYAN, 1F);
        List<PauseMenuView.Category> categories = view.categories();
        for (PauseMenuLayout.Tab t : lay.tabs) {
            PauseMenuView.Category category = categories.get(t.index());
            PauseMenuLayout.Rect r = t.rect();
            int accent = category.accent() != 0 ? category.accent() : PauseMenuPaint.CYAN;
            // A tab glows when hovered and is drawn selected when its index equals the current
            // tab.
            p.button(r.x(), r.y(), r.w(), r.h(), ("tab:" + t.index()).equals(hover) ? 1F : 0F, t.index() == tab, true, accent);
            p.icon(category.icon(), r.x() + 3, r.y() + (r.h() - 16) / 2, 16, accent, 1F);
            if (!t.iconOnly()) {
                p.text(p.fit(PauseMenuClient.tr(view, category.title(), language), r.w() - 26), r.x() + 22,
                        r.y() + (r.h() - 8) / 2, t.index() == tab ? PauseMenuPaint.TEXT : PauseMenuPaint.MUTED, false);
            }
        }
        PauseMenuLayout.Rect a = lay.area;
        if (lay.cards.isEmpty()) {
            // With no cards the area shows "empty" once the model has arrived and "loading" before
            // that.
            p.textCentered(PauseMenuClient.received() ? PauseMenuClient.L("empty") : PauseMenuClient.L("loading"),
                    a.x() + a.w() / 2F, a.y() + a.h() / 2 - 4, PauseMenuPaint.MUTED);
            return;
        }
        // Cards are laid out in unscrolled coordinates; drawing shifts each up by the offset,
        // skips those wholly outside the area and lets the scissor clip the partly visible ones.
        int offset = Math.round(scroll);
        p.g.m_280588_(a.x(), a.y(), a.right(), a.bottom());
        try {
            for (PauseMenuLayout.Card card : lay.cards) {
                PauseMenuLayout.Rect r = card.rect();
                if (r.bottom() - offset < a.y() || r.y() - offset > a.bottom()) continue;
                card(p, view, language, card.entry(), new PauseMenuLayout.Rect(r.x(), r.y() - offset, r.w(), r.h()));
            }
        } finally {
            // Popping the scissor in finally keeps the clip from leaking into later drawing even
            // if a card throws.
            p.g.m_280618_();
        }
        if (lay.contentHeight > a.h()) {
            // Scroll bar on the right edge of the card area.
            int bar = Math.max(12, a.h() * a.h() / lay.contentHeight);
            // Bar position follows scroll: in that example scroll 200, the maximum, puts the bar's
            // top 100 px down, flush with the area's bottom.
            int y = a.y() + Math.round((a.h() - bar) * scroll / Math.max(1, lay.contentHeight - a.h()));
            p.fill(a.right() + 2, y, a.right() + 4, y + bar, PauseMenuPaint.alpha(PauseMenuPaint.CYAN, 0.5F));
        }
    }

    private void card(PauseMenuPaint p, PauseMenuView view, String language, PauseMenuView.Entry e, PauseMenuLayout.Rect r) {
        int accent = e.accent() != 0 ? e.accent() : PauseMenuPaint.CYAN;
        boolean on = e.toggle() && PauseMenuClient.toggleState(e);
        p.button(r.x(), r.y(), r.w(), r.h(), ("entry:" + e.id()).equals(hover) && e.enabled() ? 1F : 0F, on, e.enabled(), accent);
        // Cards 34 px or taller get a 30 px icon and a second line; shorter cards get a 16 px icon
        // and only the title.
        int box = r.h() >= 34 ? 30 : 16;
        p.icon(e.icon(), r.x() + 5, r.y() + (r.h() - box) / 2, box, e.enabled() ? accent : PauseMenuPaint.MUTED, e.enabled() ? 1F : 0.5F);
        // Title starts after the icon box, or 10 px in when the entry has no icon.
        int tx = r.x() + 10 + (e.icon().isEmpty() ? 0 : box);
        int right = r.right() - 6;
        // A toggle shows a 16 px switch and reserves 20 px on the right; badges are drawn only for
        // entries that are not toggles.
        if (e.toggle()) {
            // Switch: a small rail with the knob on the right when on.
            p.fill(right - 16, r.y() + 6, right, r.y() + 12, PauseMenuPaint.alpha(on ? accent : 0xFF425562, 0.7F));
            p.fill(on ? right - 6 : right - 16, r.y() + 5, on ? right : right - 10, r.y() + 13, on ? accent : PauseMenuPaint.MUTED);
            right -= 20;
        } else if (!e.badge().isEmpty()) {
            String badge = PauseMenuClient.tr(view, e.badge(), language);
            int color = PauseMenuView.color(e.badgeColor());
            int bw = p.width(badge) + 6;
            // A badge colour of 0 falls back to gold; the plate is the text width plus 6 px.
            p.plate(right - bw, r.y() + 4, bw, 11, 2, PauseMenuPaint.alpha(color != 0 ? color : PauseMenuPaint.GOLD, 0.85F));
            p.text(badge, right - bw + 3, r.y() + 6, PauseMenuPaint.INK, false);
            right -= bw + 4;
        }
        p.text(p.fit(PauseMenuClient.tr(view, e.title(), language), right - tx), tx, r.y() + 6,
                e.enabled() ? PauseMenuPaint.TEXT : PauseMenuPaint.MUTED, false);
        if (r.h() >= 34) {
            // A disabled entry with a reason shows that reason, in salmon, in place of its
            // subtitle.
            String sub = !e.enabled() && !e.disabledReason().isEmpty() ? PauseMenuClient.tr(view, e.disabledReason(), language)
                    : PauseMenuClient.tr(view, e.subtitle(), language);
            p.text(p.fit(sub, r.right() - 6 - tx), tx, r.y() + 19, e.enabled() ? PauseMenuPaint.MUTED : PauseMenuPaint.SALMAO, false);
        }
    }

    private void right(PauseMenuPaint p, PauseMenuView view, String language, PauseMenuView.News news) {
        // The right column is skipped entirely when the layout leaves no room for it.
        if (lay.right == null) return;
        PauseMenuLayout.Rect s = lay.stage;
        p.panel(s.x(), s.y(), s.w(), s.h(), PauseMenuPaint.GOLD, 1F);
        if (f_96541_.f_91074_ != null) {
            p.text(p.fit(f_96541_.f_91074_.m_7755_().getString(), s.w() - 14), s.x() + 7, s.y() + 7, PauseMenuPaint.GOLD, false);
        }
        int y = s.y() + 20;
        for (ResourceCompassModel.Resource resource : PauseMenuClient.wallet(view)) {
            // Wallet lines stop before the footer strip of the stage, which is kept for the
            // profile lines drawn below.
            if (y + 12 > s.bottom() - lay.footer) break;
            p.icon(resource.icon(), s.x() + 7, y - 4, 16, resource.accent(), 1F);
            p.text(p.fit(resource.value(), s.w() - 34), s.x() + 27, y, resource.accent(), false);
            y += 14;
        }
        int py = s.bottom() - lay.footer + 6;
        for (String line : lay.profile) {
            p.text(p.fit(line, s.w() - 14), s.x() + 7, py, PauseMenuPaint.MUTED, false);
            py += 11;
        }

        PauseMenuLayout.Rect c = lay.context;
        p.panel(c.x(), c.y(), c.w(), c.h(), PauseMenuPaint.CYAN, 1F);
        // The context panel prefers the hovered entry, then the current news item, else stays
        // blank.
        PauseMenuView.Entry focused = hovered(view);
        String title;
        String body;
        if (focused != null) {
            title = PauseMenuClient.tr(view, focused.title(), language);
            body = !focused.enabled() && !focused.disabledReason().isEmpty()
                    ? PauseMenuClient.tr(view, focused.disabledReason(), language)
                    : PauseMenuClient.tr(view, focused.description(), language);
        } else if (news != null) {
            String tag = PauseMenuClient.tr(view, news.tag(), language);
            p.text(p.fit(tag, c.w() - 14), c.x() + 7, c.y() + 7, PauseMenuPaint.GOLD, false);
            title = PauseMenuClient.tr(view, news.title(), language);
            body = PauseMenuClient.tr(view, news.body(), language);
        } else {
            title = "";
            body = "";
        }
        p.text(p.fit(title, c.w() - 14), c.x() + 7, c.y() + 19, PauseMenuPaint.TEXT, false);
        // Body lines that fit: panel height minus 36, minus 28 more when a news button is shown,
        // over 10 px per line; a 120 px panel with a button fits 5.
        int lines = Math.max(0, (c.h() - 36 - (lay.newsButton != null ? 28 : 0)) / 10);
        int ly = c.y() + 32;
        for (String line : p.wrap(body, c.w() - 14, lines)) {
            p.text(line, c.x() + 7, ly, PauseMenuPaint.MUTED, false);
            ly += 10;
        }
        // The news button is drawn only when no entry is hovered, so it never sits under an
        // entry's description.
        if (lay.newsButton != null && focused == null && news != null) {
            PauseMenuLayout.Rect b = lay.newsButton;
            String label = news.action().label().isEmpty() ? PauseMenuClient.L("news_open")
                    : PauseMenuClient.tr(view, news.action().label(), language);
            p.button(b.x(), b.y(), b.w(), b.h(), lay.newsButtonId.equals(hover) ? 1F : 0F, false, true, PauseMenuPaint.GOLD);
            p.textCentered(p.fit(label, b.w() - 8), b.x() + b.w() / 2F, b.y() + 3, PauseMenuPaint.TEXT);
        }
    }

    private void footer(PauseMenuPaint p) {
        p.fill(lay.margin, lay.lineY, f_96543_ - lay.margin, lay.lineY + 1, PauseMenuPaint.alpha(PauseMenuPaint.CYAN, 0.18F));
        int x = lay.margin;
        x += p.keycap("ESC", x, lay.keysY - 2) + 4;
        p.text(PauseMenuClient.L("key_back"), x, lay.keysY, PauseMenuPaint.MUTED, false);
        // The notice disappears three seconds after it was set without any field being cleared.
        if (notice != null && Util.m_137550_() - noticeAt < 3_000L) {
            p.textRight(notice, f_96543_ - lay.margin, lay.keysY, PauseMenuPaint.SALMAO);
        }
    }

    private void modal(PauseMenuPaint p, PauseMenuView view, String language) {
        p.fill(0, 0, f_96543_, f_96544_, 0xA0000000);
        // The modal is at most 260 px wide and keeps 10 px from each screen edge on narrow
        // windows.
        int w = Math.min(260, f_96543_ - 20);
        int h = 84;
        int x = (f_96543_ - w) / 2;
        int y = (f_96544_ - h) / 2;
        p.panel(x, y, w, h, PauseMenuPaint.SALMAO, 1F);
        String text = confirmDisconnect ? PauseMenuClient.L("quit_confirm")
                : PauseMenuClient.tr(view, confirming.action().confirmation(), language);
        int ly = y + 10;
        for (String line : p.wrap(text, w - 20, 4)) {
            p.text(line, x + 10, ly, PauseMenuPaint.TEXT, false);
            ly += 10;
        }
        // Two buttons share the width with 10 px margins and a 10 px gap: a 260 px modal gives
        // buttons of 115 px.
        int bw = (w - 30) / 2;
        confirmYes = new PauseMenuLayout.Rect(x + 10, y + h - 24, bw, 16);
        confirmNo = new PauseMenuLayout.Rect(x + 20 + bw, y + h - 24, bw, 16);
        p.button(confirmYes.x(), confirmYes.y(), bw, 16, "confirm:yes".equals(hover) ? 1F : 0F, false, true, PauseMenuPaint.GOLD);
        p.textCentered(PauseMenuClient.L("confirm"), confirmYes.x() + bw / 2F, confirmYes.y() + 4, PauseMenuPaint.TEXT);
        p.button(confirmNo.x(), confirmNo.y(), bw, 16, "confirm:no".equals(hover) ? 1F : 0F, false, true, PauseMenuPaint.CYAN);
        p.textCentered(PauseMenuClient.L("cancel"), confirmNo.x() + bw / 2F, confirmNo.y() + 4, PauseMenuPaint.TEXT);
    }

    // --- input --------------------------------------------------------------------------------

    /** The id under the mouse: resume, primary, quit, sys:*, tab:*, entry:*, news:*, or null. */
    private String hit(double x, double y) {
        // Regions are tested in a fixed order and the first match wins.
        if (lay == null) return null;
        if (lay.resume.contains(x, y)) return "resume";
        if (lay.primary != null && lay.primary.contains(x, y)) return "primary";
        if (lay.quit.contains(x, y)) return "quit";
        for (PauseMenuLayout.SystemItem item : lay.system) if (item.rect().contains(x, y)) return item.id();
        for (PauseMenuLayout.Tab t : lay.tabs) if (t.rect().contains(x, y)) return "tab:" + t.index();
        if (lay.area.contains(x, y)) {
            for (PauseMenuLayout.Card card : lay.cards) {
                // Card rects are unscrolled, so the mouse y is shifted by scroll; cards are tested
                // only when the mouse is inside the area, so scrolled-out cards cannot be clicked.
                if (card.rect().contains(x, y + scroll)) return "entry:" + card.entry().id();
            }
        }
        // The news button's id comes from the layout and is dispatched as a "news:" id in the
        // click handler.
        if (lay.newsButton != null && lay.newsButton.contains(x, y)) return lay.newsButtonId;
        return null;
    }

    private String modalHit(double x, double y) {
        if (confirmYes != null && confirmYes.contains(x, y)) return "confirm:yes";
        if (confirmNo != null && confirmNo.contains(x, y)) return "confirm:no";
        return null;
    }

    private PauseMenuView.Entry hovered(PauseMenuView view) {
        if (hover == null) return null;
        if (hover.equals("primary")) return view.primary();
        return hover.startsWith("entry:") ? view.entry(hover.substring(6)) : null;
    }

    /**
     * Handles mouse presses using the layout from the last draw.
     */
    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Other mouse buttons, and any click before a layout exists, are left to the parent
        // screen.
        if (button != 0 || lay == null) return super.m_6375_(x, y, button);
        PauseMenuView view = PauseMenuClient.view();
        // While a confirmation is open every left click is consumed; a click outside both buttons
        // does nothing.
        if (confirming != null || confirmDisconnect) {
            String id = modalHit(x, y);
            if ("confirm:yes".equals(id)) {
                // Local copies are taken because both fields are cleared before the confirmed
                // action runs.
                PauseMenuView.Entry entry = confirming;
                boolean quit = confirmDisconnect;
                confirming = null;
                confirmDisconnect = false;
                if (quit) disconnect();
                else run(entry);
            } else if ("confirm:no".equals(id)) {
                confirming = null;
                confirmDisconnect = false;
                PauseMenuClient.sound(PauseMenuClient.PIP);
            }
            return true;
        }
        String id = hit(x, y);
        if (id == null) return super.m_6375_(x, y, button);
        if (id.equals("resume")) {
            PauseMenuClient.sound(PauseMenuClient.PIP);
            f_96541_.m_91152_(null);
        } else if (id.equals("quit")) {
            PauseMenuClient.sound(PauseMenuClient.PIP);
            // The model decides whether quitting asks first or leaves at once.
            if (view.disconnectConfirmation()) confirmDisconnect = true;
            else disconnect();
        } else if (id.equals("primary")) {
            click(view.primary());
        } else if (id.startsWith("sys:")) {
            system(id.substring(4));
        } else if (id.startsWith("tab:")) {
            // Changing tab resets scroll and stores the tab id, which the constructor and
            // modelChanged read to restore it.
            int next = Integer.parseInt(id.substring(4));
            if (next != tab) {
                tab = next;
                scroll = 0F;
                PauseMenuClient.lastTab = view.categories().get(next).id();
                PauseMenuClient.sound(PauseMenuClient.SWITCH);
            }
        } else if (id.startsWith("entry:")) {
            click(view.entry(id.substring(6)));
        } else if (id.startsWith("news:")) {
            PauseMenuView.News item = view.newsItem(id.substring(5));
            if (item != null) click(item.asEntry());
        }
        return true;
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        if (lay != null && lay.area.contains(x, y) && lay.contentHeight > lay.area.h()) {
            // Each wheel step of 1 moves 18 px, positive scrolling up, clamped to the same range
            // as the draw.
            scroll = Math.max(0F, Math.min(lay.contentHeight - lay.area.h(), scroll - (float) delta * 18F));
            return true;
        }
        return super.m_6050_(x, y, delta);
    }

    /**
     * Handles key presses; everything other than escape during a confirmation goes to the parent.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape closes an open confirmation before it closes the menu.
        if (keyCode == 256 && (confirming != null || confirmDisconnect)) {
            confirming = null;
            confirmDisconnect = false;
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** An entry click: refused when locked, asked again when it has a confirmation. */
    private void click(PauseMenuView.Entry entry) {
        // A null entry, such as an id missing from the current model, or one without an action is
        // ignored.
        if (entry == null || entry.action() == null) return;
        if (!entry.enabled()) {
            PauseMenuClient.sound(PauseMenuClient.PIP);
            // A locked entry shows its own reason, or the generic "locked" text when it has none,
            // in the footer.
            notice = entry.disabledReason().isEmpty() ? PauseMenuClient.L("locked")
                    : PauseMenuClient.tr(PauseMenuClient.view(), entry.disabledReason(), PauseMenuClient.language());
            noticeAt = Util.m_137550_();
            return;
        }
        // An action with a confirmation text opens the modal instead of running; run is called
        // later from the yes button.
        if (entry.action().confirmation() != null) {
            confirming = entry;
            PauseMenuClient.sound(PauseMenuClient.PIP);
            return;
        }
        run(entry);
    }

    /** Runs the entry's action; {@code server} and {@code console} go to the server by entry id. */
    private void run(PauseMenuView.Entry entry) {
        PauseMenuView.Action action = entry.action();
        PauseMenuClient.sound(PauseMenuClient.CONFIRM);
        // A toggle flips its local state before the action is dispatched, so the switch redraws in
        // its new position.
        if (entry.toggle()) PauseMenuClient.flip(entry);
        String value = PauseMenuClient.keys(action.value());
        switch (action.type()) {
            case "server", "console" -> PauseMenuNetwork.action(entry.id());
            case "command" -> {
                // A leading slash is stripped; a blank command or no connection sends nothing.
                String command = value.startsWith("/") ? value.substring(1) : value;
                if (!command.isBlank() && f_96541_.m_91403_() != null) f_96541_.m_91403_().m_246623_(command);
            }
            case "url" -> {
                if (value.startsWith("https://") || value.startsWith("http://")) Util.m_137581_().m_137646_(value);
            }
            case "copy" -> {
                f_96541_.f_91068_.m_90911_(value);
                notice = PauseMenuClient.L("copied");
                noticeAt = Util.m_137550_();
            }
            case "key" -> {
                // Uses the raw action value, not the keys result; when a mapping is found the menu
                // closes first and the method returns, skipping the close check below.
                KeyMapping mapping = PauseMenuClient.keyMapping(action.value());
                if (mapping != null) {
                    f_96541_.m_91152_(null);
                    KeyMapping.m_90835_(mapping.getKey());
                    return;
                }
            }
            default -> {
                // Unknown action types return without closing the menu.
                return;
            }
        }
        // Closes only if this screen is still current, so a screen opened by the action stays
        // open.
        if (action.close() && f_96541_.f_91080_ == this) f_96541_.m_91152_(null);
    }

    private void system(String id) {
        PauseMenuClient.sound(PauseMenuClient.PIP);
        Minecraft minecraft = f_96541_;
        switch (id) {
            case "options" -> minecraft.m_91152_(new OptionsScreen(this, minecraft.f_91066_));
            case "language" -> {
                // A null language screen leaves the menu as it is.
                Screen screen = PauseMenuClient.languageScreen(this);
                if (screen != null) minecraft.m_91152_(screen);
            }
            default -> {
            }
        }
    }

    /** Leaves the world and returns to the title screen. */
    private void disconnect() {
        // The level is disconnected first, then a saving screen is shown, then the title screen
        // replaces it.
        if (f_96541_.f_91073_ != null) f_96541_.f_91073_.m_7462_();
        f_96541_.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        f_96541_.m_91152_(new TitleScreen());
    }
}
