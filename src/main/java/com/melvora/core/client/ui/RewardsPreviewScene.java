/*
 * Builds a read-only overlay that lists the current entry's rift rewards, marking each as
 * guaranteed or chance-based. pages() groups the rewards by section into rows of up to three
 * tiles, gives info items a row of their own, and splits the rows into pages by the body height.
 * page() clamps the shared state.rewardsPage. Both controls() and draw() rebuild the pages and
 * clamp the index on every call, so the arrow buttons and the drawn page stay in step. draw()
 * fades and slides the panel in according to state.rewardsAge and draws each row through tile().
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMotion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Somente-leitura: mostra ao jogador quais recompensas do RIFT existem e de que forma
 * (garantida / chance). Cada item aparece com seu percentual.
 */
public final class RewardsPreviewScene {
    /**
     * Panel rectangle and tile grid in canvas coordinates. X and Y are also the origin for the
     * buttons in controls().
     */
    static final int X = 96;
    static final int Y = 100;
    static final int W = 768;
    static final int H = 396;
    static final int COLS = 3;
    static final int TILE_W = 240;
    static final int TILE_H = 60;
    static final int GAP = 8;

    /* Área útil disponível entre o cabeçalho e a nota de rodapé. */
    private static final int BODY_Y = Y + 78;
    /**
     * Vertical budget for section lines on one page. A section header plus its first row costs 86,
     * and each further row costs 66. One section therefore fits as 86, 152, 218, and a fourth row
     * (284) moves to the next page.
     */
    private static final int BODY_H = 268;
    private static final int HEADER_H = 20;
    private static final int ROW_H = 66;
    /**
     * Full grid width: 3 * 240 + 2 * 8 = 736. Info tiles, header dividers and the title rule use
     * this width.
     */
    private static final int WIDE_W = COLS * TILE_W + (COLS - 1) * GAP;

    /**
     * Opaque ARGB edge and badge colours for guaranteed, first/bonus and info rewards.
     */
    private static final int GUARANTEED = 0xFF8FE3A1;
    private static final int BONUS = 0xFFF2C46B;
    private static final int INFO = 0xFF94CFE2;

    private RewardsPreviewScene() {}

    /**
     * The preview is offered only when there is an entry and it has at least one rift reward.
     * openHit() uses this as its enabled flag.
     */
    public static boolean available(PortalState state) {
        return state.entry() != null && !state.entry().riftRewards().isEmpty();
    }

    /**
     * The open button sits at a fixed spot above the panel, and it is disabled rather than hidden
     * when there is nothing to show.
     */
    static PortalScene.Hit openHit(PortalState state) {
        return new PortalScene.Hit("rewards-open", "@rewards_preview_open",
                320, 94, 236, 34, available(state));
    }

    /** Uma linha de exibição: cabeçalho de seção ({@code row == null}) ou fileira de recompensas. */
    private record Line(String section, List<PortalModel.RiftReward> row) {
        /**
         * Section headers are marked by a null row, not by a separate type.
         */
        boolean header() { return row == null; }
    }

    /* Agrupa as recompensas por seção em fileiras de até COLS e as distribui em páginas pela altura útil. */
    static List<List<Line>> pages(PortalState state) {
        // LinkedHashMap keeps sections in the order they first appear, and each section keeps its
        // rewards in list order.
        Map<String, List<PortalModel.RiftReward>> sections = new LinkedHashMap<>();
        for (PortalModel.RiftReward r : state.entry().riftRewards()) {
            sections.computeIfAbsent(r.section(), k -> new ArrayList<>()).add(r);
        }
        List<List<Line>> pages = new ArrayList<>();
        List<Line> page = new ArrayList<>();
        int used = 0;
        for (var sec : sections.entrySet()) {
            List<List<PortalModel.RiftReward>> rows = new ArrayList<>();
            List<PortalModel.RiftReward> cur = new ArrayList<>();
            for (PortalModel.RiftReward r : sec.getValue()) {
                // Any partial row is flushed before the info item, so order is kept. For example,
                // item, item, info, item becomes rows [item, item], [info], [item].
                if (r.kind().equals("info")) {
                    /* Itens informativos ocupam uma fileira própria. */
                    if (!cur.isEmpty()) { rows.add(cur); cur = new ArrayList<>(); }
                    rows.add(List.of(r));
                    continue;
                }
                cur.add(r);
                if (cur.size() == COLS) { rows.add(cur); cur = new ArrayList<>(); }
            }
            if (!cur.isEmpty()) rows.add(cur);
            for (int i = 0; i < rows.size(); i++) {
                boolean first = i == 0;
                // The first row of a section also pays for its header, so a header is never left
                // alone at the bottom of a page.
                int need = ROW_H + (first ? HEADER_H : 0);
                // The non-empty check means a line is always placed, even if it alone exceeds the
                // budget, so the loop cannot stall.
                if (used + need > BODY_H && !page.isEmpty()) {
                    pages.add(page);
                    page = new ArrayList<>();
                    used = 0;
                }
                // A section that spills onto a new page gets its header repeated at the top of
                // that page.
                if (first || page.isEmpty()) {
                    page.add(new Line(sec.getKey(), null));
                    used += HEADER_H;
                }
                page.add(new Line(sec.getKey(), rows.get(i)));
                used += ROW_H;
            }
        }
        // An entry with no rewards yields an empty page list.
        if (!page.isEmpty()) pages.add(page);
        return pages;
    }

    private static int page(PortalState state, int total) {
        // Clamps the index into [0, total-1] and writes it back. With 3 pages, an index of 5
        // becomes 2. With 0 pages it becomes 0.
        state.rewardsPage = Math.max(0, Math.min(state.rewardsPage, Math.max(0, total - 1)));
        return state.rewardsPage;
    }

    public static List<PortalScene.Hit> controls(PortalState state) {
        ArrayList<PortalScene.Hit> hits = new ArrayList<>();
        int total = pages(state).size();
        int page = page(state, total);
        // Arrows appear only when there are several pages, and each is enabled only if a page
        // exists in its direction.
        if (total > 1) {
            hits.add(new PortalScene.Hit("rewards-prev", "←", X + 16, Y + 348, 40, 28, page > 0));
            hits.add(new PortalScene.Hit("rewards-next", "→", X + W - 56, Y + 348, 40, 28, page + 1 < total));
        }
        hits.add(new PortalScene.Hit("rewards-close", "@rewards_preview_close",
                X + W / 2 - 70, Y + 348, 140, 28, true));
        return hits;
    }

    public static void draw(GachaScene.Canvas c, PortalState state, boolean reducedMotion) {
        PortalModel.Entry e = state.entry();
        if (e == null) return;
        // Every draw below goes through an opacity wrapper whose alpha eases in with rewardsAge /
        // 0.16. Reduced motion skips the fade.
        c = new OpacityCanvas(c, reducedMotion ? 1.0 : PresentationMotion.ease(state.rewardsAge / 0.16));
        int accent = state.model().theme().accent();
        GachaScene.rect(c, 0, 81, 960, 439, 0xD907121F);
        // The panel starts 10 units lower and rises by 10 * (1 - ease(age / 0.22)). Reduced motion
        // removes the offset.
        double rise = reducedMotion ? 0.0 : (1.0 - PresentationMotion.ease(state.rewardsAge / 0.22)) * 10.0;
        // This is paired with popTransform() at the end. The dimmed backdrop above is drawn
        // outside the transform, so it does not slide.
        c.pushTransform(0, rise, 0, 1.0);
        ChampionsPortalStyle.panel(c, X, Y, W, H, 0xFF0D1823, accent);
        int inner = X + 16;
        ChampionsPortalStyle.plate(c, X + 14, Y + 14, 52, 52, 4, 0xFF09131E);
        ChallengeBriefingScene.icon(c, e, state.model(), X + 18, Y + 18, 44);
        c.text(state.text("@rewards_preview_title"), X + 80, Y + 16, 16, accent, false, 420);
        c.text(state.text(e.title()), X + 80, Y + 40, 11, 0xFFE4EDF3, false, 420);
        // Info items are left out of both counts. The counts are passed as pipe-separated
        // arguments of the summary text key.
        long guaranteed = e.riftRewards().stream().filter(r -> r.guaranteed() && !r.kind().equals("info")).count();
        long chance = e.riftRewards().stream().filter(r -> !r.guaranteed() && !r.kind().equals("info")).count();
        c.text(state.text("@rewards_preview_summary|" + guaranteed + "|" + chance),
                X + W - 146, Y + 22, 10, 0xFF8C9DAC, true, 260);
        GachaScene.rect(c, inner, Y + 70, WIDE_W, 1, 0xFF263747);

        List<List<Line>> pages = pages(state);
        int page = page(state, pages.size());
        int y = BODY_Y;
        // The guard avoids indexing into an empty page list. When pages exist, page() has already
        // clamped the index.
        if (!pages.isEmpty()) {
        for (Line line : pages.get(page)) {
            if (line.header()) {
                c.text(sectionTitle(state, line.section()).toUpperCase(java.util.Locale.ROOT),
                        inner, y + 3, 10, sectionColor(line.section(), accent), false, 400);
                GachaScene.rect(c, inner, y + HEADER_H - 4, WIDE_W, 1, 0xFF1B2A38);
                y += HEADER_H;
                continue;
            }
            // Only a lone info item spans the full width. A trailing row with a single normal
            // reward keeps the normal tile width.
            boolean wide = line.row().size() == 1 && line.row().get(0).kind().equals("info");
            for (int i = 0; i < line.row().size(); i++) {
                // Tiles step by TILE_W + GAP, so columns start at 0, 248 and 496 from the inner
                // edge.
                tile(c, state, line.row().get(i), inner + i * (TILE_W + GAP), y, wide ? WIDE_W : TILE_W, accent);
            }
            y += ROW_H;
        }
        }
        if (pages.size() > 1) {
            c.text(state.text("@page|" + (page + 1) + "|" + pages.size()), X + 66, Y + 357, 9, 0xFF8C9DAC, false, 160);
        }
        c.text(state.text("@rewards_preview_footnote"), X + W / 2, Y + H - 16, 8, 0xFF8C9DAC, true, W - 40);
        c.popTransform();
    }

    private static void tile(GachaScene.Canvas c, PortalState state, PortalModel.RiftReward r,
            int x, int y, int tileW, int accent) {
        boolean info = r.kind().equals("info");
        // Info tiles take the info colour, guaranteed rewards take the green, and chance rewards
        // take their tier colour.
        int edge = info ? INFO : (r.guaranteed() ? GUARANTEED : tierColor(state, r, accent));
        ChampionsPortalStyle.plate(c, x, y, tileW, TILE_H, 4, 0xFF142330);
        GachaScene.rect(c, x, y + 6, 2, TILE_H - 12, edge);
        /* Ícone: remoto, item ou textura de fallback. */
        String fallback = r.icon().isBlank()
                ? (state.model().theme().tiers().isEmpty() ? ""
                        : state.model().theme().tiers().get(Math.min(r.tier(), state.model().theme().tiers().size() - 1)).icon())
                : r.icon();
        // Icon priority is remote URL (with the fallback texture passed along), then item, then
        // texture. If none is set, no icon is drawn.
        if (!r.iconUrl().isBlank()) c.remoteIcon(r.iconUrl(), fallback, x + 10, y + 14, 32, 0xFFFFFFFF);
        else if (!r.item().isBlank()) c.item(r.item(), x + 10, y + 14, 32);
        else if (!fallback.isBlank()) c.texture(fallback, x + 10, y + 14, 32, 32, 0xFFFFFFFF);
        int textX = x + 50;
        int textW = tileW - 50 - 8;
        /* Selo de chance à direita. */
        String badge = info ? "" : r.guaranteed() ? state.text("@rewards_preview_guaranteed") : chance(r.chance());
        // Badge width is the text width plus 14, capped at 92. It stays 0 for info tiles, which
        // have no badge.
        int badgeW = badge.isEmpty() ? 0 : (int) Math.min(92, c.textWidth(badge, 9) + 14);
        if (badgeW > 0) {
            ChampionsPortalStyle.plate(c, x + tileW - badgeW - 6, y + 6, badgeW, 15, 3, 0xFF0A1520);
            // Centred in the badge plate, using the edge colour as text colour.
            c.text(badge, x + tileW - badgeW / 2.0 - 6, y + 9, 9, edge, true, badgeW - 4);
        }
        // The title width shrinks by the badge width so the two do not overlap.
        c.text(state.text(r.title()), textX, y + 7, 11, 0xFFE4EDF3, false, textW - badgeW - 4);
        /* Quantidade da recompensa. */
        String amount = !r.amount().isBlank() ? state.text(r.amount())
                : info ? "" : r.kind().equals("resource") ? "" : "x" + r.quantity();
        /* Estágio exigido, se houver. */
        if (r.stage() > 0) {
            // The stage is appended to any amount. For example, "x3" becomes "x3 · " followed by
            // the localised stage text.
            amount = (amount.isEmpty() ? "" : amount + " · ") + state.text("@rift_reward_stage|" + r.stage());
        }
        if (!amount.isEmpty()) c.text(amount, textX, y + 24, 10, info ? INFO : accent, false, textW);
        /* Tags e descrição, em até 3 linhas (2 quando há quantidade). */
        String foot = java.lang.String.join(" · ", r.tags().stream().map(state::text).toList());
        String note = r.description().isBlank() ? "" : state.text(r.description());
        String last = foot.isEmpty() ? note : (note.isEmpty() ? foot : foot + " — " + note);
        if (!last.isEmpty()) {
            List<String> lines = c.lines(last, 8, textW);
            // With an amount line, the footnote starts at y+39 and is limited to two lines;
            // without one, it starts at y+24 with up to three lines. This keeps the text inside
            // the 60-high tile.
            int max = amount.isEmpty() ? 3 : 2;
            int startY = amount.isEmpty() ? y + 24 : y + 39;
            for (int i = 0; i < Math.min(max, lines.size()); i++) {
                c.text(lines.get(i), textX, startY + i * 10, 8, 0xFF8C9DAC, false, textW);
            }
        }
    }

    /**
     * The title comes from the first reward in the section with a group label. Otherwise a
     * localisation key is used. If the lookup returns the key unchanged, the raw section name is
     * shown with underscores turned into spaces.
     */
    private static String sectionTitle(PortalState state, String section) {
        for (PortalModel.RiftReward r : state.entry().riftRewards()) {
            if (r.section().equals(section) && !r.groupLabel().isBlank()) {
                return state.text(r.groupLabel());
            }
        }
        String key = "@rewards_group_" + section;
        String text = state.text(key);
        return text.equals(key) ? section.replace('_', ' ') : text;
    }

    /**
     * Known section ids map to the fixed colours, and any other section uses the theme accent.
     */
    private static int sectionColor(String section, int accent) {
        return switch (section) {
            case "garantido" -> GUARANTEED;
            case "primeira", "bonus" -> BONUS;
            case "info", "escala" -> INFO;
            default -> accent;
        };
    }

    private static int tierColor(PortalState state, PortalModel.RiftReward r, int accent) {
        List<GachaTheme.Tier> tiers = state.model().theme().tiers();
        // Tier 0 or below, or a theme with no tiers, uses the accent. Higher tiers are clamped to
        // the last tier, and the alpha byte is forced opaque.
        if (tiers.isEmpty() || r.tier() <= 0) return accent;
        return tiers.get(Math.min(r.tier(), tiers.size() - 1)).color() | 0xFF000000;
    }

    /** Percentual com 1 casa a partir de 10%, 2 a partir de 1% e 3 abaixo disso, sem zeros à direita. */
    static String chance(double chance) {
        // Examples: 12.50 becomes "12.5", 5.0 becomes "5.00" and then "5", 0.125 stays "0.125",
        // and 0 becomes "0.000" and then "0". Rounding can cross a band, as 9.996 gives "10.00"
        // and then "10".
        String v = chance >= 10 ? String.format(java.util.Locale.ROOT, "%.1f", chance)
                : chance >= 1 ? String.format(java.util.Locale.ROOT, "%.2f", chance)
                : String.format(java.util.Locale.ROOT, "%.3f", chance);
        if (v.contains(".")) v = v.replaceAll("0+$", "").replaceAll("\\.$", "");
        return v + "%";
    }
}
