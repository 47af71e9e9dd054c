package com.melvora.core.client.pause;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Everything the pause menu draws, computed from the current GUI-scaled size:
 * each section picks its own breakpoints — tabs keep icon + title while they fit,
 * activity cards go from three to two to one column, and the right column is
 * dropped when there is no room for it.
 */
final class PauseMenuLayout {
    record Rect(int x, int y, int w, int h) {
        int right() { return x + w; }
        int bottom() { return y + h; }
        boolean contains(double px, double py) {
            // Half-open: the right and bottom edges are outside.
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    record Tab(int index, Rect rect, boolean iconOnly) {
    }

    record SystemItem(String id, String glyph, Rect rect) {
    }

    record Card(PauseMenuView.Entry entry, Rect rect) {
    }

    /** True when the height is under 300: spacings tighten. */
    boolean compact;
    int margin;
    int gap;

    /** Vertical baselines and the content band {@code y0..y1}. */
    int labelY;
    int titleY;
    int railY;
    int lineY;
    int keysY;
    int y0;
    int y1;

    Rect left;
    Rect resume;
    Rect primary;
    Rect quit;
    Rect hub;

    /** Position of the system section title; x is -1 in icon mode. */
    int systemTitleX;
    int systemTitleY;

    /** Collapsed to glyph-only buttons (left column under threshold). */
    boolean icons;
    /** Card area under the tabs. */
    Rect area;
    int cols;
    int contentHeight;
    /** Right-column panels; null when the window is too narrow for them. */
    Rect right;
    Rect stage;
    Rect context;
    int footer;
    List<String> profile = List.of();
    /** The news button's placement inside the context panel and its action id. */
    Rect newsButton;
    String newsButtonId;

    List<SystemItem> system = List.of();
    List<Tab> tabs = List.of();
    List<Card> cards = List.of();

    /**
     * Lay the menu out for a logical (already GUI-scaled) size {@code W}×{@code H},
     * each section taking its breakpoints from the room it has.
     */
    static PauseMenuLayout compute(int W, int H, PauseMenuView m, int tab, List<String> systemIds,
                                   List<String> profile, PauseMenuView.News news,
                                   ToIntFunction<PauseMenuView.Category> tabTitle) {
        PauseMenuLayout R = new PauseMenuLayout();
        boolean compacto = H < 300;
        int M = W >= 560 ? 22 : 12;
        int GAP = W >= 600 ? 8 : 6;
        R.compact = compacto;
        R.margin = M;
        R.gap = GAP;

        // --- canvas geometry (vertical budget) -----------------------------------------
        R.labelY = compacto ? 7 : 15;
        R.titleY = compacto ? 17 : 30;
        R.railY = compacto ? 31 : 49;
        R.lineY = H - (compacto ? 22 : 39);
        R.keysY = R.lineY + (compacto ? 7 : 12);
        int y0 = R.railY + (compacto ? 6 : 9);
        int y1 = R.lineY - (compacto ? 5 : 8);
        R.y0 = y0;
        R.y1 = y1;

        // --- columns: widths by breakpoint; no right column when narrow
        int LW = W >= 900 ? 140 : W >= 600 ? 124 : W >= 470 ? 106 : 32;
        int RW = W >= 900 ? 196 : W >= 600 ? 158 : W >= 470 ? 124 : 0;
        int lx = M;
        int rx = W - M - RW;
        int hx = lx + LW + GAP;
        // Without a right column, the hub stretches to the right margin.
        int hw = (RW > 0 ? rx - GAP : W - M) - hx;

        R.left = new Rect(lx, y0, LW, y1 - y0);
        R.icons = LW < 60;
        int bh = compacto ? 20 : 24;
        int ih = compacto ? 14 : 16;
        R.resume = new Rect(lx + 5, y0 + 6, LW - 10, bh);
        int desce = m.primary() != null ? bh + 4 : 0;
        R.primary = m.primary() != null ? new Rect(lx + 5, y0 + 6 + bh + 4, LW - 10, bh) : null;

        // Section title above the system buttons (hidden x in icon mode).
        R.systemTitleX = R.icons ? -1 : lx + 7;
        R.systemTitleY = y0 + 6 + bh + desce + (compacto ? 5 : 8);

        // Quit anchored at the bottom of the left column.
        R.quit = new Rect(lx + 5, y1 - 6 - (compacto ? 16 : 18), LW - 10, compacto ? 16 : 18);

        int yy = y0 + 6 + bh + desce + (R.icons ? 6 : compacto ? 17 : 21);
        int fim = R.quit.y() - 4;
        int passo = ih + 2;
        int n = systemIds.size();
        // The "- 2" means the last item's trailing gap is not counted against the space above
        // quit.
        if (n > 0 && yy + n * passo - 2 > fim) {
            // With a floor of 12, many items can still spill past the quit button.
            passo = Math.max(12, Math.floorDiv(fim - yy + 2, n)); // pressure shrinks spacing, never below 12
        }
        List<SystemItem> sys = new ArrayList<>(n);
        for (String id : systemIds) {
            sys.add(new SystemItem("sys:" + id, glyphOf(id), new Rect(lx + 5, yy, LW - 10, passo - 2)));
            yy += passo;
        }
        R.system = sys;

        // --- center hub ------------------------------------------------------------------
        R.hub = new Rect(hx, y0, hw, y1 - y0);
        List<PauseMenuView.Category> cats = m.categories();
        int th = compacto ? 16 : 18;
        // Clamps the tab into range; with no categories this gives 0, and the card loop below is
        // skipped.
        int aba = Math.max(0, Math.min(tab, cats.size() - 1));
        // Tabs: icon + full title while they all fit; otherwise only the active
        // tab keeps its title and the rest show the icon alone.
        int[] comNome = new int[cats.size()];
        // Starts at -3 so n tabs count only n-1 gaps of 3.
        int total = -3;
        for (int i = 0; i < cats.size(); i++) {
            // A width of 28 is added to each title, for the icon and padding.
            comNome[i] = tabTitle.applyAsInt(cats.get(i)) + 28;
            total += comNome[i] + 3;
        }
        int cabe = hw - 12;
        boolean colapsa = total > cabe;
        // The active tab gets what is left after the others take 22 plus a 3 gap each, but never
        // less than 22.
        int selMax = colapsa ? Math.max(22, cabe - (cats.size() - 1) * 25) : Integer.MAX_VALUE;
        List<Tab> tabs = new ArrayList<>(cats.size());
        int tx = hx + 6;
        for (int i = 0; i < cats.size(); i++) {
            boolean so = colapsa && i != aba;
            int w = so ? 22 : Math.min(comNome[i], selMax);
            // A tab narrower than 40 also drops its title, even when it is the active one.
            tabs.add(new Tab(i, new Rect(tx, y0 + 6, w, th), so || w < 40));
            tx += w + 3;
        }
        R.tabs = tabs;

        int ay = y0 + 6 + th + (compacto ? 6 : 8);
        R.area = new Rect(hx + 6, ay, hw - 12, y1 - ay - 6);
        // Activity cards: 3, 2 or 1 columns by the area's own width.
        int aw = R.area.w();
        int cols = aw >= 420 ? 3 : aw >= 236 ? 2 : 1;
        int cg = 5;
        // For example, aw 430 gives 3 columns of (430 - 10) / 3 = 140.
        int cw = Math.floorDiv(aw - (cols - 1) * cg, cols);
        int ch = compacto ? 26 : 40;
        R.cols = cols;
        List<Card> cards = new ArrayList<>();
        if (!cats.isEmpty()) {
            int col = 0;
            int lin = 0;
            for (PauseMenuView.Entry e : m.entriesOf(cats.get(aba).id())) {
                // A featured card spans two columns; in a one-column layout it stays one wide.
                int larg = e.featured() && cols >= 2 ? 2 : 1;
                // A wide card that would overflow the row starts a new row, leaving a hole.
                if (col + larg > cols) {
                    col = 0;
                    lin++;
                }
                cards.add(new Card(e, new Rect(R.area.x() + col * (cw + cg), R.area.y() + lin * (ch + cg),
                        cw * larg + cg * (larg - 1), ch)));
                col += larg;
                if (col >= cols) {
                    col = 0;
                    lin++;
                }
            }
        }
        R.cards = cards;
        int bottom = 0;
        for (Card c : cards) {
            bottom = Math.max(bottom, c.rect().bottom());
        }
        // Can exceed the area's height; it is the full scrollable height of the cards.
        R.contentHeight = cards.isEmpty() ? 0 : bottom - R.area.y();

        // --- right column: stage on top, context panel below it.
        if (RW > 0) {
            int altura = y1 - y0;
            // The stage is at most 1.1 × the column width and at most 58% of the height.
            int palco = (int) Math.round(Math.min(RW * 1.1, altura * 0.58));
            R.right = new Rect(rx, y0, RW, altura);
            R.stage = new Rect(rx, y0, RW, palco);
            // At most two profile lines; a third changes nothing.
            R.profile = profile.size() > 2 ? profile.subList(0, 2) : profile;
            R.footer = R.profile.size() >= 2 ? 41 : 30;
            R.context = new Rect(rx, y0 + palco + GAP, RW, altura - palco - GAP);
            // News action button at the bottom of the context panel, when it has room.
            if (news != null && news.action() != null && R.context.h() >= 56) {
                R.newsButtonId = "news:" + news.id();
                R.newsButton = new Rect(R.context.x() + 7, R.context.y() + R.context.h() - 26, R.context.w() - 14, 14);
            }
        }
        return R;
    }

    /** The glyph name of a system entry is its id. */
    static String glyphOf(String systemId) {
        return systemId;
    }
}
