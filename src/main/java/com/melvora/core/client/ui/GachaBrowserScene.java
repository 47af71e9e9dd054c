/*
 * Lays out and paints the summon browser on a 960x540 canvas. controls builds the clickable Hit
 * rectangles for the current GachaBrowserState and picks one of four modes: info overlay, offer
 * confirmation, single banner detail, or the category and banner grid. draw paints the same mode,
 * then walks controls(s) again so the visuals match the hit rectangles exactly. Geometry is fixed
 * pixel values, and paging uses fixed page sizes: six rewards, categories or banners per page, and
 * fourteen info lines.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaBrowserState;
import com.melvora.core.api.gacha.GachaCatalog;
import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.PresentationMedia;
import com.melvora.core.api.portal.PresentationMotion;

import java.util.ArrayList;
import java.util.List;

/** Browser visual da invocação, incluindo telas de detalhes e confirmação. */
public final class GachaBrowserScene {
    /**
     * A named, possibly disabled rectangle whose key identifies the action; contains uses
     * half-open bounds, so with x=28 and w=200 a point at 227.9 is inside but 228 is not.
     */
    public record Hit(String key, String label, int x, int y, int w, int h, boolean enabled) {
        public boolean contains(double mx, double my) { return mx >= x && my >= y && mx < x + w && my < y + h; }
    }

    /**
     * Only static layout and paint methods exist, so the class is never instantiated.
     */
    private GachaBrowserScene() {}

    /**
     * The close button is appended after the mode-specific controls, so it is present in every
     * mode and always last in the list.
     */
    public static List<Hit> controls(GachaBrowserState s) {
        List<Hit> hits = baseControls(s);
        hits.add(new Hit("close", "×", 914, 22, 28, 26, true));
        return hits;
    }

    /**
     * The branch order sets precedence: an open info view wins over a chosen offer, which wins
     * over a selected banner, and the grid appears only when none of these is set.
     */
    private static List<Hit> baseControls(GachaBrowserState s) {
        List<Hit> hits = new ArrayList<>();
        GachaCatalog.Banner b = s.banner();
        if (!s.info().isEmpty()) {
            hits.add(new Hit("back", "Voltar", 100, 451, 180, 35, true));
            hits.add(new Hit("info-prev", "←", 742, 451, 48, 35, s.infoPage() > 0));
            // Next stays enabled while another 14-line page remains; with 30 lines on page index
            // 1, (1+1)*14=28 < 30, so a third page exists.
            hits.add(new Hit("info-next", "→", 810, 451, 48, 35, (s.infoPage() + 1) * 14 < s.infoLines().size()));
        } else if (!s.offer().isEmpty()) {
            // While a request is pending, both buttons are flagged disabled and confirm shows a
            // waiting label instead of its action text.
            hits.add(new Hit("back", "Voltar", 250, 370, 200, 40, !s.pending()));
            hits.add(new Hit("confirm", s.pending() ? "Aguardando servidor…" : "Confirmar invocação", 470, 370, 240, 40, !s.pending()));
        } else if (b != null) {
            hits.add(new Hit("back", "← Convergências", 28, 72, 225, 32, true));
            hits.add(new Hit("info:rules", "Regras e detalhes completos", 458, 446, 470, 40, true));
            hits.add(new Hit("rewards-prev", "←", 860, 113, 30, 28, s.rewardPage() > 0));
            hits.add(new Hit("rewards-next", "→", 898, 113, 30, 28, (s.rewardPage() + 1) * 6 < b.entries().size()));
            // Only the current page of rewards gets hits, and rows repeat by i % 6, so index 7 on
            // page 1 sits in the second row at y=191.
            for (int i = s.rewardPage() * 6; i < Math.min(b.entries().size(), s.rewardPage() * 6 + 6); i++)
                hits.add(new Hit("info:entry:" + b.entries().get(i).id(), "Ver recompensa", 458, 151 + i % 6 * 40, 470, 36, true));
            // Offers are placed two per row: index 3 lands in column 1 (x=238) and row 1 (y=463);
            // the label is an @invoke token carrying the count rather than display text.
            for (int i = 0; i < b.offers().size(); i++) {
                GachaCatalog.Offer o = b.offers().get(i);
                hits.add(new Hit("offer:" + o.id(), "@invoke|" + o.count(), 28 + i % 2 * 210, 420 + i / 2 * 43, 200, 40,
                        b.enabled() && o.enabled() && o.disabledReason().isEmpty()));
            }
        } else {
            // The empty id after "category:" stands for the unfiltered list of all banners.
            hits.add(new Hit("category:", "Todas as convergências", 28, 111, 206, 38, true));
            List<GachaCatalog.Category> categories = s.catalog().categories();
            for (int i = s.categoryPage() * 6; i < Math.min(categories.size(), s.categoryPage() * 6 + 6); i++)
                hits.add(new Hit("category:" + categories.get(i).id(), categories.get(i).title(), 28, 158 + i % 6 * 43, 206, 36, true));
            hits.add(new Hit("categories-prev", "←", 28, 429, 94, 30, s.categoryPage() > 0));
            hits.add(new Hit("categories-next", "→", 140, 429, 94, 30, (s.categoryPage() + 1) * 6 < categories.size()));
            List<GachaCatalog.Banner> list = s.filtered();
            // Banners fill a 2x3 grid per page; slot k=3 goes to column 1 (x=601) and row 1
            // (y=224).
            for (int i = s.page() * 6; i < Math.min(list.size(), s.page() * 6 + 6); i++) {
                GachaCatalog.Banner banner = list.get(i); int k = i % 6;
                hits.add(new Hit("banner:" + banner.id(), banner.title(), 264 + k % 2 * 337, 111 + k / 2 * 113, 326, 104, true));
            }
            hits.add(new Hit("prev", "← Anterior", 264, 457, 150, 32, s.page() > 0));
            hits.add(new Hit("next", "Próxima →", 777, 457, 150, 32, (s.page() + 1) * 6 < list.size()));
        }
        return hits;
    }

    /**
     * Paints the window and chrome, then mode content through a fading canvas, then a button per
     * control, then any modal overlay, and finally the close button and footer at full opacity;
     * reduced turns every easing into an immediate full value.
     */
    public static void draw(GachaScene.Canvas c, GachaBrowserState s, String hover, String focus, boolean reduced) {
        GachaCatalog catalog = s.catalog(); GachaTheme t = catalog.theme();
        GachaScene.Canvas measure = c;
        // The state wraps text with this canvas at size 12 and width 758, the same size and width
        // used to draw info lines below; measure is captured because c is reassigned later.
        s.wrapText = value -> measure.lines(value, 12, 758);
        ChampionsPortalStyle.window(c, t.backdrop());
        ChampionsPortalStyle.chrome(c, catalog.title(), catalog.subtitle(), t.accent(), s.openAge(), reduced, 92);
        // The outer chrome (close button and footer) is drawn without the fade-in.
        GachaScene.Canvas chrome = c;
        // Content alpha eases in over openAge/.18, so it reaches full opacity after about 0.18
        // units of openAge.
        c = new OpacityCanvas(c, reduced ? 1 : PresentationMotion.ease(s.openAge() / .18));
        double enter = reduced ? 1 : PresentationMotion.ease(s.openAge() / .28);
        GachaCatalog.Banner banner = s.banner();
        if (banner == null) {
            ChampionsPortalStyle.panel(c, 20, 104, 222, 390, 0xef101b27, t.secondary());
            if (s.filtered().isEmpty()) c.text("Nenhuma convergência nesta categoria", 600, 260, 16, t.mutedText(), true, 610);
            // Page count is a ceiling division with a floor of one: 13 banners give (13+5)/6 = 3
            // pages, and an empty list gives 1 instead of 0.
            c.text("@page|" + (s.page() + 1) + "|" + Math.max(1, (s.filtered().size() + 5) / 6), 598, 467, 11, t.mutedText(), true, 240);
        } else {
            panel(c, 28, 114, 408, 298, t.panel(), banner.accent());
            if (!banner.artwork().isEmpty()) c.texture(banner.artwork(), 30, 116, 404, 142, 0xbbffffff);
            else c.texture(t.backdrop(), 30, 116, 404, 142, 0x88ffffff); GachaScene.rect(c, 30, 227, 404, 54, 0xe5102c3b);
            c.text(banner.title(), 44, 238, 19, t.text(), false, 376);
            wrapped(c, banner.description(), 44, 281, 12, t.mutedText(), 374, 3);
            wrapped(c, banner.requirement(), 44, 335, 11, banner.enabled() ? t.mutedText() : 0xffff9292, 374, 2);
            wrapped(c, banner.pity(), 44, 374, 11, banner.accent(), 374, 2);
            c.text("RECOMPENSAS E CHANCES", 461, 115, 15, t.text(), false, 387);
            for (int i = s.rewardPage() * 6; i < Math.min(banner.entries().size(), s.rewardPage() * 6 + 6); i++) {
                // Each entry's tier is looked up in the theme; an empty entry icon or detail falls
                // back to the tier's icon or label.
                GachaCatalog.Entry r = banner.entries().get(i); GachaTheme.Tier tier = t.tiers().get(r.tier()); int y = 151 + i % 6 * 40;
                panel(c, 458, y, 470, 36, t.panel(), 0xff294756);
                c.texture(r.icon().isEmpty() ? tier.icon() : r.icon(), 466, y + 4, 28, 28, 0xffffffff);
                c.text(r.title(), 502, y + 4, 12, t.text(), false, 250);
                c.text(r.detail().isEmpty() ? tier.label() : r.detail(), 502, y + 20, 9, tier.color(), false, 272);
                c.text(r.chance(), 796, y + 12, 10, tier.color(), false, 122);
            }
            if (banner.entries().isEmpty()) c.text("Catálogo não informado", 690, 245, 14, t.mutedText(), true, 440);
            wrapped(c, banner.rules(), 460, 401, 10, t.mutedText(), 467, 2);
        }
        for (Hit h : controls(s)) {
            // The hit for the current category counts as active and gets full highlight even
            // without hover or focus; otherwise reduced mode uses 0 or 1 and normal mode uses the
            // state's animated highlight.
            boolean active = h.key().equals(hover) || h.key().equals(focus) || h.key().equals("category:" + s.category());
            double visual = h.key().equals("category:" + s.category()) ? 1 : reduced ? active ? 1 : 0 : s.highlight(h.key()); int y = h.y();
            // Reward rows were already painted above, so their hits only add a 3-pixel accent bar
            // when active and skip the button.
            if (h.key().startsWith("info:") && !h.key().equals("info:rules")) { if (active) GachaScene.rect(c, h.x(), y, 3, h.h(), t.accent()); continue; }
            // The slot is recovered from the position, so x=601, y=224 gives 1 + 1*2 = 3, and each
            // later slot starts its fade .025 later; substring(7) strips the "banner:" prefix to
            // find the banner.
            if (h.key().startsWith("banner:")) { GachaCatalog.Banner b = catalog.banner(h.key().substring(7)); int slot = (h.x() - 264) / 337 + (y - 111) / 113 * 2; OpacityCanvas cc = new OpacityCanvas(c, reduced ? 1 : PresentationMotion.ease((s.openAge() - slot * .025) / .22));
                // The card fill blends toward a lighter color by up to 40% as the highlight rises.
                panel(cc, h.x(), y, h.w(), h.h(), mix(t.panel(), 0xff253a49, visual * .4), b.accent());
                cc.texture(b.artwork().isEmpty() ? t.backdrop() : b.artwork(), h.x() + 4, y + 4, 78, 96, 0x55ffffff);
                if (!b.entries().isEmpty()) { GachaCatalog.Entry fe = b.entries().get(0); cc.texture(fe.icon().isEmpty() ? t.tiers().get(fe.tier()).icon() : fe.icon(), h.x() + 22, y + 28, 42, 42, 0xffffffff); }
                List<String> lines = cc.lines(b.title(), 12, 222);
                for (int line = 0; line < Math.min(2, lines.size()); line++) cc.text(lines.get(line), h.x() + 94, y + 12 + line * 14, 12, t.text(), false, 222);
                wrapped(cc, b.description(), h.x() + 94, y + 47, 9, t.mutedText(), 220, 2); cc.text(b.enabled() ? "VER CONVERGÊNCIA" : "VER REQUISITOS", h.x() + 94, y + 84, 9, active ? b.accent() : t.mutedText(), false, 220);
                // An underline grows in width with the highlight and is skipped when the highlight
                // is effectively zero.
                if (visual > .001) GachaScene.rect(cc, h.x() + 94, y + h.h() - 3, (h.w() - 106) * visual, 1, b.accent()); continue; }
            ChampionsPortalStyle.button(c, h.x(), y, h.w(), h.h(), visual, active, h.enabled(), t.accent());
            if (h.key().startsWith("offer:") && banner != null) {
                // The key was built from this same banner's offers, so the lookup finds it; the
                // second line shows the disabled reason in place of the cost.
                GachaCatalog.Offer o = banner.offers().stream().filter(v -> h.key().equals("offer:" + v.id())).findFirst().orElseThrow();
                c.text(h.label(), h.x() + h.w() / 2.0, y + 6, 12, h.enabled() ? t.text() : t.mutedText(), true, h.w() - 12);
                c.text(o.disabledReason().isEmpty() ? o.cost() : o.disabledReason(), h.x() + h.w() / 2.0, y + 25, 9, t.mutedText(), true, h.w() - 12);
            } else {
                // Icon priority is a media control icon keyed by the hit key, then the matching
                // category's icon, otherwise none; a remote URL is preferred over a local texture.
                GachaCatalog.Category cat = catalog.categories().stream().filter(v -> h.key().equals("category:" + v.id())).findFirst().orElse(null);
                PresentationMedia.ControlIcon control = catalog.media().controlIcons().get(h.key());
                String icon = control != null ? control.icon() : cat == null ? "" : cat.icon();
                String iconUrl = control != null ? control.iconUrl() : cat == null ? "" : cat.iconUrl();
                boolean categoryIcon = !icon.isEmpty() || !iconUrl.isEmpty();
                if (!iconUrl.isEmpty()) c.remoteIcon(iconUrl, icon, h.x() + 6, y + (h.h() - 20) / 2.0, 20, -1);
                else if (!icon.isEmpty()) c.texture(icon, h.x() + 6, y + (h.h() - 20) / 2.0, 20, 20, -1);
                // With an icon, the label moves right of it into a centered two-line area; without
                // one it is a single centered line.
                if (categoryIcon)
                    PortalScene.centeredLabel(c, h.label(), h.x() + 32, Math.round(y) + 3, h.w() - 38, h.h() - 6, 11, 2,
                            h.enabled() ? t.text() : t.mutedText());
                else
                    c.text(h.label(), h.x() + h.w() / 2.0, y + h.h() / 2.0 - 6, 12, h.enabled() ? t.text() : t.mutedText(), true, h.w() - 12);
            }
        }
        // Drawn after the page so the dim layer covers it; the current controls are repainted on
        // top as plain panels so they remain visible.
        if (!s.info().isEmpty()) {
            GachaScene.rect(c, 0, 0, 960, 540, 0xdc030b14); panel(c, 76, 92, 808, 408, t.panel(), t.accent());
            c.text("DETALHES DA CONVERGÊNCIA", 100, 112, 19, t.text(), false, 760); List<String> lines = s.infoLines();
            // Shows lines with indices from page*14 up to the next page start, and i % 14 picks
            // the row.
            for (int i = s.infoPage() * 14; i < Math.min(lines.size(), (s.infoPage() + 1) * 14); i++) c.text(lines.get(i), 100, 155 + i % 14 * 19, 12, t.text(), false, 758);
            for (Hit h : controls(s)) { panel(c, h.x(), h.y(), h.w(), h.h(), t.panel(), h.key().equals(hover) || h.key().equals(focus) ? t.accent() : t.secondary()); c.text(h.label(), h.x() + h.w() / 2.0, h.y() + 10, 12, h.enabled() ? t.text() : t.mutedText(), true, h.w() - 12); }
        }
        // The dialog needs a selected banner; if no offer matches the id, only the titles, notice
        // and buttons are shown.
        if (!s.offer().isEmpty() && banner != null) {
            GachaScene.rect(c, 0, 0, 960, 540, 0xcb030b14); panel(c, 210, 136, 540, 300, t.panel(), banner.accent()); c.text("CONFIRMAR CONVERGÊNCIA", 480, 160, 21, t.text(), true, 500);
            GachaCatalog.Offer offer = banner.offers().stream().filter(o -> o.id().equals(s.offer())).findFirst().orElse(null); c.text(banner.title(), 480, 201, 16, banner.accent(), true, 480);
            if (offer != null) { c.text("@shots|" + offer.count(), 480, 242, 18, t.text(), true, 480); wrapped(c, "@cost|" + c.localized(offer.cost()), 246, 276, 13, t.text(), 466, 2); }
            c.text("As regras e os saldos serão conferidos pelo servidor.", 480, 332, 10, t.mutedText(), true, 480);
            for (Hit h : controls(s)) { panel(c, h.x(), h.y(), h.w(), h.h(), h.enabled() ? 0xff244b59 : t.panel(), h.key().equals(hover) || h.key().equals(focus) ? t.accent() : 0xff54727b); c.text(h.label(), h.x() + h.w() / 2.0, h.y() + 14, 12, t.text(), true, h.w() - 12); }
        }
        // Restores the unfaded canvas, so the close button and footer ignore the fade-in.
        c = chrome;
        ChampionsPortalStyle.close(c, s.highlight("close"), focus.equals("close"), t.accent()); GachaScene.rect(c, 14, 510, 932, 28, 0xeb081b26);
        c.text(catalog.balance(), 28, 520, 10, t.text(), false, 485); c.text("SETAS: navegar · ENTER: selecionar", 743, 520, 9, t.mutedText(), true, 400);
    }

    /**
     * Rounds the double coordinates to ints for the shared panel style.
     */
    public static void panel(GachaScene.Canvas c, double x, double y, double w, double h, int fill, int border) { ChampionsPortalStyle.panel(c, (int)Math.round(x), (int)Math.round(y), (int)Math.round(w), (int)Math.round(h), fill, border); }
    /**
     * Interpolates each of the four bytes, alpha included, with t clamped to [0,1]; a channel
     * going from 0x10 to 0x30 at t=.5 becomes 0x20.
     */
    private static int mix(int a, int b, double t) { t = Math.max(0, Math.min(1, t)); int outColor = 0; for (int shift : new int[]{0, 8, 16, 24}) { int va = a >>> shift & 0xff, vb = b >>> shift & 0xff; outColor |= (int)Math.round(va * (1 - t) + vb * t) << shift; } return outColor; }
    /**
     * Draws at most max lines spaced sz+5 apart and adds an ellipsis to the last shown line when
     * text was cut, so five lines with max 3 show three, the third ending in "…".
     */
    private static void wrapped(GachaScene.Canvas c, String text, int x, int y, int sz, int color, int width, int max) { List<String> lines = c.lines(text, sz, width); for (int i = 0; i < Math.min(max, lines.size()); i++) c.text(lines.get(i) + (i == max - 1 && lines.size() > max ? "…" : ""), x, y + i * (sz + 5), sz, color, false, width); }
}
