/*
 * Draws the prestige portal screen and reports its clickable regions. The screen is a hero band
 * with the prestige button and up to nine buff cards, resources first. Data comes from the model's
 * entries, mostly as "key=value" fact strings that are parsed again on every call; the entry with
 * id "hero" supplies level, points and the keep/loss split. `controls` and `draw` build their
 * buttons from the same `prestigeHit`, `buffHit` and `cardAt` geometry, so what is drawn lines up
 * with what is clicked. Motion is driven by `openAge`, `time` and `committedAge` on the state, and
 * `reduced` swaps every animation for its final frame.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Prestige portal scene. It renders the hero band with the prestige action and the
 * three-column buff grid, grouped into Resources and Attributes.
 */
public final class PrestigeScene {
    /**
     * Static-only holder; it is never instantiated.
     */
    private PrestigeScene() {
    }

    // Palette: one prestige gold, near-black ink, the keep/lose pair.
    static final int GOLD      = 0xFFEBC568;
    static final int GOLD_LIGHT = 0xFFFFE6A0;
    static final int INK       = 0xFF0A111C;
    /**
     * KEEP colours the kept share of the bar and met requirement values, and LOSE the lost share
     * and unmet values. All five colours are opaque ARGB, which `alpha()` then scales down.
     */
    static final int KEEP      = 0xFF7FE0A0;
    static final int LOSE      = 0xFFFF6B6B;

    public static boolean supports(PortalModel model) {
        // A case-sensitive exact match on the model kind.
        return model.kind().equals("prestige");
    }

    // ---- Authored-facts accessors ------------------------------------------------------------

    private static Map<String, String> facts(PortalModel.Entry entry) {
        // Splits each fact at its first '=', so the value may itself contain '='. Facts with no
        // '=' or an empty key ("=x") are skipped. `putIfAbsent` keeps the first value for a
        // repeated key, which is why repeated "stat=" facts are read by `stats()` instead. A null
        // entry yields an empty map, so callers fall back to their defaults.
        Map<String, String> out = new HashMap<>();
        if (entry == null) {
            return out;
        }
        for (String fact : entry.facts()) {
            int eq = fact.indexOf('=');
            if (eq > 0) {
                out.putIfAbsent(fact.substring(0, eq), fact.substring(eq + 1));
            }
        }
        return out;
    }

    /** The ordered, server-formatted stat projections ({@code stat=name|now|after}). */
    private static List<String[]> stats(PortalModel.Entry entry) {
        // The split limit of 3 keeps any further '|' inside the last field. For example,
        // "stat=ATK|120|96" becomes ["ATK", "120", "96"], while "stat=ATK|120" has two parts and
        // is dropped. Model order is kept.
        List<String[]> out = new ArrayList<>();
        if (entry == null) {
            return out;
        }
        for (String fact : entry.facts()) {
            if (fact.startsWith("stat=")) {
                String[] p = fact.substring(5).split("\\|", 3);
                if (p.length == 3) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /**
     * A missing key becomes "", which fails to parse, so missing, non-numeric and out-of-range
     * values all return `fallback`. Surrounding spaces are trimmed, so " 12 " gives 12.
     */
    private static int number(Map<String, String> f, String key, int fallback) {
        try {
            return Integer.parseInt(f.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Accepts only '#' followed by exactly six hex digits and forces full alpha, so "#1A2B3C"
     * gives 0xFF1A2B3C. Eight-digit or hash-less values return `fallback`.
     */
    private static int color(Map<String, String> f, String key, int fallback) {
        String v = f.getOrDefault(key, "");
        if (!v.matches("#[0-9A-Fa-f]{6}")) {
            return fallback;
        }
        return 0xFF000000 | Integer.parseInt(v.substring(1), 16);
    }

    /**
     * Takes the first nine entries whose id starts with "buff_", in model order, then does a
     * stable partition: resources keep their relative order, followed by the rest. `toList()` is
     * unmodifiable, hence the copy into an ArrayList before `addAll`.
     */
    private static List<PortalModel.Entry> buffs(PortalModel model) {
        // Resources first, then Attributes; the grouping is read from the authored facts.
        List<PortalModel.Entry> all = model.entries().stream().filter(e -> e.id().startsWith("buff_")).limit(9).toList();
        List<PortalModel.Entry> ordered = new ArrayList<>(all.stream().filter(PrestigeScene::resource).toList());
        ordered.addAll(all.stream().filter(e -> !resource(e)).toList());
        return ordered;
    }

    /**
     * A non-empty group fact decides alone, and any value other than "resources" counts as an
     * attribute. Only when that fact is absent or empty does the fixed id list apply.
     */
    private static boolean resource(PortalModel.Entry e) {
        String g = facts(e).getOrDefault("group", "");
        if (!g.isEmpty()) {
            return g.equals("resources");
        }
        // Fallback when no group fact is present.
        return e.id().equals("buff_tp") || e.id().equals("buff_essencias") || e.id().equals("buff_zeni");
    }

    // ---- Layout ------------------------------------------------------------------------------

    /** Hero band. */
    private static final int HX = 28, HY = 96, HW = 424, HH = 408;
    // Buff area.
    private static final int BX = 468, BW = 460;
    private static final int CARD_Y = 136;
    /**
     * The card width divides the buff area into three columns less two gaps: (460 - 8*2) / 3 =
     * 148.
     */
    private static final int COLS = 3, GAP = 8, CARD_W = (BW - GAP * (COLS - 1)) / COLS, CARD_H = 102;
    /**
     * LABEL_H is the space kept above each group for its heading, and ROW_GAP is the vertical gap
     * between card rows.
     */
    private static final int LABEL_H = 14, ROW_GAP = 6;

    /** Screen x and y of card {@code i} within the resources-first layout. */
    private static int[] cardAt(List<PortalModel.Entry> list, int i) {
        // Assumes `list` is ordered resources-first as `buffs()` builds it, and recounts resources
        // on every call. For example, with 4 resources and i=5: index=1, resourceRows=2, y =
        // 136+14+0 + 2*(102+6)+14 = 380, and x = 468 + 1*(148+8) = 624.
        int resources = (int) list.stream().filter(PrestigeScene::resource).count();
        boolean res = i < resources;
        int index = res ? i : i - resources;
        int resourceRows = (resources + COLS - 1) / COLS;
        int y = CARD_Y + LABEL_H
                + (index / COLS) * (CARD_H + ROW_GAP);
        if (!res) {
            // Attribute cards sit below every resource row plus one more heading. When there are
            // no resources they start at the top with no extra offset.
            y += resources > 0 ? resourceRows * (CARD_H + ROW_GAP) + LABEL_H : 0;
        }
        return new int[]{BX + (index % COLS) * (CARD_W + GAP), y};
    }

    private static PortalModel.Action action(List<PortalModel.Action> list, String id) {
        // Returns the first action with this id, or null if there is none.
        return list.stream().filter(a -> a.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * The button spans the bottom of the hero band at x=44, y=454, 392 by 38. A Hit is returned
     * even when the hero entry or its action is missing, just disabled. It is enabled only when
     * the action exists, no request is pending and the model permits it.
     */
    private static PortalScene.Hit prestigeHit(PortalState s) {
        PortalModel.Entry hero = s.model().entry("hero");
        PortalModel.Action a = hero == null ? null : action(hero.actions(), "prestige");
        return new PortalScene.Hit("act:hero|prestige", "@prestige_go", HX + 16, HY + HH - 50, HW - 32, 38,
            a != null && !s.pending && s.model().permitted(hero, a));
    }

    private static PortalScene.Hit buffHit(PortalState s, List<PortalModel.Entry> list, int i) {
        PortalModel.Entry e = list.get(i);
        PortalModel.Action a = action(e.actions(), "upgrade");
        int[] at = cardAt(list, i);
        // The button is inset 8 px at the bottom of the card: card y + 72, 132 by 22. Its key
        // "act:<id>|upgrade" is also the highlight key that `draw` looks up.
        return new PortalScene.Hit("act:" + e.id() + "|upgrade", "@prestige_upgrade", at[0] + 8, at[1] + CARD_H - 30, CARD_W - 16, 22,
            a != null && !s.pending && s.model().permitted(e, a));
    }

    /**
     * The prestige button comes first, then one hit per buff in display order, matching the card
     * positions `draw` uses.
     */
    public static List<PortalScene.Hit> controls(PortalState s) {
        ArrayList<PortalScene.Hit> hits = new ArrayList<>();
        hits.add(prestigeHit(s));
        List<PortalModel.Entry> buffs = buffs(s.model());
        for (int i = 0; i < buffs.size(); i++) {
            hits.add(buffHit(s, buffs, i));
        }
        return hits;
    }

    // ---- Draw --------------------------------------------------------------------------------

    public static void draw(GachaScene.Canvas c, PortalState s, boolean reduced) {
        // The hero band is drawn first, then the buff column; each sets up its own opacity and
        // transforms.
        hero(c, s, reduced);
        buffColumn(c, s, reduced);
    }

    private static void hero(GachaScene.Canvas c, PortalState s, boolean reduced) {
        PortalModel m = s.model();
        PortalModel.Entry hero = m.entry("hero");
        Map<String, String> f = facts(hero);
        int level = number(f, "level", 0);
        int points = number(f, "points", 0);
        int next = number(f, "next", level + 1);
        int keep = number(f, "keep", 70);
        // Missing keep defaults to 70 and missing loss to 100 - keep, so 30. A loss fact that is
        // present is used as given, independent of keep.
        int loss = number(f, "loss", 100 - keep);
        // The band fades in over 0.45 of `openAge`. In reduced mode it is fully open and `t` is
        // frozen at 0, which stops ray rotation and every sine pulse.
        double open = reduced ? 1.0 : ease(s.openAge / 0.45);
        double t = reduced ? 0.0 : s.time;
        // Everything in the band is drawn through `panel`, so it all shares the `open` factor.
        OpacityCanvas panel = new OpacityCanvas(c, open);
        ChampionsPortalStyle.panel(panel, HX, HY, HW, HH, 0xF00C1622, GOLD);
        // The burst centre is (240, 188), the middle of the band and 92 px below its top.
        double cx = HX + HW / 2.0, cy = HY + 92.0;

        // Radiating burst: faint alternating rays then a bright rim ring.
        int RAYS = 18;
        for (int i = 0; i < RAYS; i++) {
            // Each ray is a thin triangle with its base at radius 50 (±0.05 rad) and a fully
            // transparent tip. The whole burst turns at 0.12 rad per unit of `t`.
            double a0 = i * Math.PI * 2 / RAYS + t * 0.12;
            // Even rays reach 84 and odd rays 66; both grow from 60% to full length over 0.7 of
            // `openAge`.
            double len = (i % 2 == 0 ? 84 : 66) * (reduced ? 1.0 : 0.6 + 0.4 * ease(s.openAge / 0.7));
            double w = 0.05;
            panel.triangle(cx + Math.cos(a0 - w) * 50, cy + Math.sin(a0 - w) * 50, alpha(GOLD, 0.22),
                cx + Math.cos(a0) * len, cy + Math.sin(a0) * len, alpha(GOLD, 0.0),
                cx + Math.cos(a0 + w) * 50, cy + Math.sin(a0 + w) * 50, alpha(GOLD, 0.22));
        }
        ring(panel, cx, cy, 44, 2, alpha(GOLD, 0.6));
        ring(panel, cx, cy, 50, 1, alpha(GOLD, 0.25));
        // Six gold orbit nodes.
        for (int i = 0; i < 6; i++) {
            // Six 7x7 nodes sit at 30°, 90°, … on radius 47, between the two rings. The -3 offset
            // centres each plate on its point.
            double a = i * Math.PI / 3 + Math.PI / 6;
            ChampionsPortalStyle.plate(panel, (int) Math.round(cx + Math.cos(a) * 47 - 3), (int) Math.round(cy + Math.sin(a) * 47 - 3), 7, 7, 2, alpha(GOLD, 0.8));
        }

        panel.text(s.text("@prestige_label"), cx, cy - 76, 10, GOLD, true, 240);
        // A level of zero or less shows a dash instead of a numeral.
        String numeral = level <= 0 ? "—" : roman(level);
        // The numeral starts at 1.35× scale and settles to 1 over 0.5 of `openAge`.
        double pop = reduced ? 1.0 : 1 + 0.35 * (1 - ease(s.openAge / 0.5));
        panel.pushTransform(cx, cy - 4, 0, pop);
        // Numerals longer than three characters, such as "VIII", drop from size 36 to 24 to fit.
        panel.text(numeral, 0, -18, numeral.length() > 3 ? 24 : 36, GOLD_LIGHT, true, HW - 340);
        panel.popTransform();
        panel.text(s.text(level <= 0 ? "@prestige_none" : "@prestige_current"), cx, cy + 58, 9, 0xFF8C9DAC, true, HW - 164);

        // Points chip.
        int chipW = 268, chipX = (int) (cx - chipW / 2.0), chipY = 268;
        // The chip is centred on the band: chipX = 240 - 134 = 106.
        if (points > 0) {
            double pulse = reduced ? 1.0 : 0.55 + 0.45 * Math.sin(t * 4.2);
            ChampionsPortalStyle.plate(panel, chipX - 2, chipY - 2, chipW + 4, 30, 6, alpha(GOLD, 0.22 + 0.2 * pulse));
            ChampionsPortalStyle.plate(panel, chipX, chipY, chipW, 26, 5, 0xF02A2210);
            // One point uses the singular key. Larger counts pass the number after '|', as every
            // parameterised key in this file does.
            panel.text(s.text(points == 1 ? "@prestige_point" : "@prestige_points|" + points), cx, chipY + 8, 11, GOLD_LIGHT, true, chipW - 12);
        } else {
            ChampionsPortalStyle.plate(panel, chipX, chipY, chipW, 26, 5, 0xC0131F2A);
            panel.text(s.text("@prestige_no_points"), cx, chipY + 8, 10, 0xFF8C9DAC, true, chipW - 12);
        }

        // Next-level card: target, completion bar, bonuses, stats, requirements.
        int y = 306;
        GachaScene.rect(panel, HX + 16, y, HW - 32, 1, alpha(GOLD, 0.25));
        // Clamping to at least 1 keeps a missing or zero next level showing as a numeral rather
        // than the raw number that `roman` returns for values of zero or less.
        panel.text(s.text("@prestige_next|" + roman(Math.max(1, next))), HX + 16, y + 10, 12, GOLD, false, HW - 32);

        int barX = HX + 16, barW = HW - 32, barY = y + 30;
        double grow = reduced ? 1.0 : ease((s.openAge - 0.15) / 0.6);
        // For example, with barW=392, keep=70 and grow=1, the green segment is round(274.4) = 274
        // px. The red segment fills the rest, and both grow together after a 0.15 delay.
        int keepW = (int) Math.round(barW * keep / 100.0 * grow);
        GachaScene.rect(panel, barX, barY, barW, 8, 0xFF081321);
        GachaScene.rect(panel, barX, barY, keepW, 8, alpha(KEEP, 0.85));
        // Since LOSE is opaque, the red segment's alpha pulses between 0.55 and 0.8 unless motion
        // is reduced.
        GachaScene.rect(panel, barX + keepW, barY, (barW - keepW) * grow, 8, alpha(LOSE, 0.55 + (reduced ? 0 : 0.25 * Math.sin(t * 3.1))));
        panel.text(s.text("@prestige_keep|" + keep), barX, barY + 13, 9, KEEP, false, barW / 2);
        String lose = s.text("@prestige_lose|" + loss);
        // The loss text is right-aligned by measuring its width first.
        panel.text(lose, barX + barW - panel.textWidth(lose, 9), barY + 13, 9, LOSE, false, barW / 2);

        // Next-level stats, in the server's formatted projections.
        List<String[]> rows = stats(hero);
        // Up to six stats are laid out two per row: columns 196 px apart, rows 20 px apart.
        for (int i = 0; i < Math.min(6, rows.size()); i++) {
            String[] r = rows.get(i);
            int col = i % 2, row = i / 2;
            int x = HX + 16 + col * 196, yy = barY + 30 + row * 20;
            ChampionsPortalStyle.plate(panel, x, yy - 3, 188, 19, 3, 0x9A0F1A26);
            panel.text(r[0], x + 6, yy + 1, 9, GOLD, false, 34);
            String now = r[1], after = r[2];
            panel.text(now, x + 40, yy + 1, 10, 0xFFE4EDF3, false, 66);
            panel.text("\u2192", x + 108, yy + 1, 10, 0xFF8C9DAC, false, 14);
            panel.text(after, x + 124, yy + 1, 10, LOSE, false, 70);
        }

        // Requirements, below the space reserved for three stat rows.
        List<PortalModel.Requirement> reqs = hero != null && !hero.requirements().isEmpty()
            ? hero.requirements() : m.requirements();
        // Requirements come from the hero entry when it has any, otherwise from the model. Their
        // row sits after space for three stat rows whether or not they are used, so with barY=336
        // it is at 428.
        int ry = barY + 30 + 3 * 20 + 2;
        int cells = Math.min(3, reqs.size());
        // Zero requirements give zero cells and skip the division. Three cells are (392 - 20) / 3
        // = 124 px wide.
        int cellGap = 10, cellW = cells == 0 ? 0 : (barW - cellGap * (cells - 1)) / cells;
        for (int i = 0; i < cells; i++) {
            PortalModel.Requirement r = reqs.get(i);
            int qx = barX + i * (cellW + cellGap);
            if (!r.icon().isEmpty()) {
                panel.texture(r.icon(), qx, ry, 14, 14, 0xFFFFFFFF);
            }
            int tx = qx + (r.icon().isEmpty() ? 0 : 18);
            // Measure the value first so the label is truncated to the space left beside it.
            String disp = s.text(r.display());
            double dw = panel.textWidth(disp, 9);
            panel.text(s.text(r.label()), tx, ry + 2, 9, r.met() ? 0xFFE4EDF3 : 0xFF8C9DAC, false,
                (int) Math.max(10, cellW - (tx - qx) - dw - 4));
            panel.text(disp, qx + cellW - dw, ry + 2, 9, r.met() ? KEEP : LOSE, false, cellW);
            // The progress bar starts at the text column and grows to the requirement's ratio
            // after a 0.2 delay. It turns KEEP once the requirement is met.
            double ratio = r.ratio() * (reduced ? 1.0 : ease((s.openAge - 0.2) / 0.6));
            GachaScene.rect(panel, tx, ry + 15, (qx + cellW) - tx, 2, 0xFF081321);
            GachaScene.rect(panel, tx, ry + 15, ((qx + cellW) - tx) * ratio, 2, r.met() ? KEEP : r.color());
        }

        // Prestige action: a real button with a breathing gold rim and a sweeping gloss.
        PortalScene.Hit hit = prestigeHit(s);
        // Reuses the same Hit as `controls`, so the drawn button covers exactly the clickable
        // area. `over` then blends the fill and rim.
        double over = s.highlight(hit.key());
        if (hit.enabled()) {
            double breathe = reduced ? 0.0 : 0.5 + 0.5 * Math.sin(t * 3.4);
            ChampionsPortalStyle.plate(panel, hit.x() - 3, hit.y() - 3, hit.w() + 6, hit.h() + 6, 7,
                alpha(GOLD, 0.18 + 0.18 * breathe + 0.20 * over));
            ChampionsPortalStyle.plate(panel, hit.x(), hit.y(), hit.w(), hit.h(), 6, mix(0xFFD8AE48, 0xFFF4D27A, (float) over));
            if (!reduced) {
                // The gloss cycle is 1.6 long but visible only for its first 1.0, giving a sweep
                // and then a pause. Its alpha peaks mid-sweep through sin(π·sw).
                double sw = (t * 0.45) % 1.6;
                if (sw < 1.0) {
                    GachaScene.rect(panel, hit.x() + 8 + (hit.w() - 30) * sw, hit.y() + 3, 14, hit.h() - 6, alpha(0xFFFFFFFF, 0.22 * Math.sin(Math.PI * sw)));
                }
            }
            panel.text(s.text("@prestige_go"), hit.x() + hit.w() / 2.0, hit.y() + 12, 15, INK, true, hit.w() - 16);
        } else {
            ChampionsPortalStyle.plate(panel, hit.x(), hit.y(), hit.w(), hit.h(), 6, 0xC0131F2A);
            PortalModel.Action a = hero == null ? null : action(hero.actions(), "prestige");
            // A disabled button shows the action's own reason when it has one, otherwise the
            // generic locked text.
            String reason = a != null && !a.reason().isEmpty() ? s.text(a.reason()) : s.text("@prestige_locked");
            panel.text(reason, hit.x() + hit.w() / 2.0, hit.y() + 13, 11, 0xFF8C9DAC, true, hit.w() - 16);
        }
    }

    private static void buffColumn(GachaScene.Canvas c, PortalState s, boolean reduced) {
        PortalModel m = s.model();
        // Points are read straight from the hero facts, defaulting to 0 when the hero entry is
        // missing.
        int points = number(facts(m.entry("hero")), "points", 0);
        double t = reduced ? 0.0 : s.time;
        List<PortalModel.Entry> list = buffs(m);
        c.text(s.text("@prestige_buffs"), BX, 98, 13, GOLD, false, BW);
        // The hint line describes the buff most under the pointer; otherwise it shows the generic hint.
        String hint = s.text("@prestige_buffs_hint");
        // A card's highlight must exceed 0.2 and beat every earlier card strictly, so ties keep
        // the earlier card. Below that threshold the generic hint stays.
        double best = 0.2;
        for (int i = 0; i < list.size(); i++) {
            double over = s.highlight(buffHit(s, list, i).key());
            if (over > best) {
                best = over;
                hint = s.text(list.get(i).description());
            }
        }
        c.text(hint, BX, 117, 9, 0xFF8C9DAC, false, BW);

        int resources = (int) list.stream().filter(PrestigeScene::resource).count();
        if (resources > 0) {
            c.text(s.text("@prestige_group_resources"), BX, CARD_Y + 2, 9, GOLD, false, BW);
        }
        if (list.size() > resources) {
            // The Attributes heading goes LABEL_H above the first attribute card, plus 2. With 4
            // resources that card is at y=380, so the heading is at 368.
            c.text(s.text("@prestige_group_attributes"), BX, cardAt(list, resources)[1] - LABEL_H + 2, 9, GOLD, false, BW);
        }

        for (int i = 0; i < list.size(); i++) {
            PortalModel.Entry e = list.get(i);
            Map<String, String> f = facts(e);
            int[] at = cardAt(list, i);
            int x = at[0], y = at[1];
            int accent = color(f, "accent", GOLD);
            // `max` is at least 1, keeping the pip-width division valid. `cost` defaults to 1.
            int lvl = number(f, "level", 0), max = Math.max(1, number(f, "max", 5)), cost = number(f, "cost", 1);
            // Cards enter one after another, each starting 0.045 later and easing over 0.34 while
            // sliding up from 12 px below.
            double enter = reduced ? 1.0 : ease((s.openAge - 0.08 - i * 0.045) / 0.34);
            OpacityCanvas card = new OpacityCanvas(c, enter);
            card.pushTransform(0, (1 - enter) * 12, 0, 1);
            PortalScene.Hit hit = buffHit(s, list, i);
            // `ready` also needs points, so an enabled button with zero points gets no accent ring
            // and no pulsing pip.
            boolean ready = hit.enabled() && points > 0;
            double over = s.highlight(hit.key());
            double pulse = reduced ? 0.0 : 0.5 + 0.5 * Math.sin(t * 3.8 + i);

            if (ready) {
                // Accent ring, only on buffs a point can buy.
                ChampionsPortalStyle.plate(card, x - 2, y - 2, CARD_W + 4, CARD_H + 4, 6, alpha(accent, 0.10 + 0.14 * pulse));
            }
            ChampionsPortalStyle.panel(card, x, y, CARD_W, CARD_H, 0xF0101B27, accent);

            // Icon medallion + authored name.
            ChampionsPortalStyle.plate(card, x + 8, y + 8, 30, 30, 4, alpha(accent, 0.16));
            ChampionsPortalStyle.plate(card, x + 9, y + 9, 28, 28, 3, 0xE00A111C);
            if (!e.icon().isEmpty()) {
                card.texture(e.icon(), x + 11, y + 11, 24, 24, 0xFFFFFFFF);
            }
            card.text(s.text(e.title()), x + 43, y + 10, 10, 0xFFE4EDF3, false, CARD_W - 49);

            // Current bonus, animated when this card was just bought.
            String bonus = "+" + f.getOrDefault("bonus", "0") + "%";
            // Only the just-bought card bumps: its bonus starts at 1.4× and returns to 1 over 0.45
            // of `committedAge`.
            double bump = !reduced && e.id().equals(s.committedEntry) ? 1 + 0.4 * (1 - ease(s.committedAge / 0.45)) : 1.0;
            card.pushTransform(x + 44, y + 23, 0, bump);
            card.text(bonus, 0, 0, 15, lvl > 0 ? accent : 0xFF8C9DAC, false, CARD_W - 52);
            card.popTransform();

            // Level pips: filled in order, the next level pulsing when it can be bought.
            int pipW = Math.max(6, (CARD_W - 16 - (max - 1) * 4) / max);
            int px = x + 8, py = y + 46;
            for (int k = 0; k < max; k++) {
                int xx = px + k * (pipW + 4);
                // Filled pips appear in turn, each 0.06 after the previous one and taking 0.18,
                // starting at `openAge` 0.25.
                double fill = reduced ? (k < lvl ? 1 : 0)
                    : Math.max(0, Math.min(1, (s.openAge - 0.25 - k * 0.06) / 0.18)) * (k < lvl ? 1 : 0);
                ChampionsPortalStyle.plate(card, xx, py, pipW, 6, 2, 0xFF081321);
                if (fill > 0) {
                    ChampionsPortalStyle.plate(card, xx, py, (int) Math.round(pipW * fill), 6, 2, accent);
                }
                // Only the pip at index `lvl`, the next level, pulses. No pip matches once `lvl`
                // reaches `max`.
                if (k == lvl && ready) {
                    ChampionsPortalStyle.plate(card, xx, py, pipW, 6, 2, alpha(accent, 0.25 + 0.45 * pulse));
                }
            }

            // Next bonus preview + action.
            String next = lvl < max ? s.text("@prestige_next_bonus|" + f.getOrDefault("next", "")) : s.text("@prestige_maxed");
            card.text(next, x + 8, y + 57, 9, lvl < max ? mix(accent, 0xFFFFFFFF, 0.35f) : accent, false, CARD_W - 16);

            // Label precedence is maxed first, then no points, then the upgrade cost.
            String label = lvl >= max ? "@prestige_max" : points <= 0 ? "@prestige_need_points" : ("@prestige_upgrade|" + cost);
            if (hit.enabled()) {
                ChampionsPortalStyle.plate(card, hit.x(), hit.y(), hit.w(), hit.h(), 4, mix(mix(accent, 0xFF101B27, 0.25f), accent, (float) over));
                card.text(s.text(label), hit.x() + hit.w() / 2.0, hit.y() + 7, 9, INK, true, hit.w() - 8);
            } else {
                // Disabled: the button reads as a control, not as paused art.
                ChampionsPortalStyle.plate(card, hit.x(), hit.y(), hit.w(), hit.h(), 4, 0xC0131F2A);
                card.text(s.text(label), hit.x() + hit.w() / 2.0, hit.y() + 7, 9, 0xFF8C9DAC, true, hit.w() - 8);
            }

            // Purchase feedback on the committed card: the shared commit effect, a bonus label
            // that rises 22 px and fades over 1.4, and ten motes over 0.9.
            if (e.id().equals(s.committedEntry)) {
                PortalScene.commitEffect(card, s, x, y, CARD_W, CARD_H, reduced);
                if (!reduced && s.committedAge < 1.4) {
                    double k = ease(s.committedAge / 1.4);
                    card.text(bonus, x + CARD_W - 44, y + 28 - 22 * k, 12, alpha(mix(accent, 0xFFFFFFFF, 0.4f), 1 - k), true, 80);
                }
                if (!reduced && s.committedAge < 0.9) {
                    // Pip-land motes: tiny squares burst from the freshly filled pip.
                    int xx = px + Math.max(0, lvl - 1) * (pipW + 4) + pipW / 2;
                    double k = ease(s.committedAge / 0.9);
                    for (int q = 0; q < 10; q++) {
                        double ang = q * Math.PI * 2 / 10;
                        GachaScene.rect(card, xx + Math.cos(ang) * 20 * k, py + 3 + Math.sin(ang) * 12 * k, 2, 2, alpha(accent, 1 - k));
                    }
                }
            }
            // Pops the slide transform pushed when the card was set up, so each card's push and
            // pop stay paired.
            card.popTransform();
        }
    }

    // ---- Helpers -----------------------------------------------------------------------------

    private static void ring(GachaScene.Canvas c, double cx, double cy, double r, double thick, int color) {
        // Draws the ring as 64 segments, each a quad between radii r and r + thick split into two
        // triangles.
        int n = 64;
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
            double r1 = r + thick;
            c.triangle(cx + Math.cos(a0) * r, cy + Math.sin(a0) * r, color, cx + Math.cos(a0) * r1, cy + Math.sin(a0) * r1, color, cx + Math.cos(a1) * r1, cy + Math.sin(a1) * r1, color);
            c.triangle(cx + Math.cos(a0) * r, cy + Math.sin(a0) * r, color, cx + Math.cos(a1) * r1, cy + Math.sin(a1) * r1, color, cx + Math.cos(a1) * r, cy + Math.sin(a1) * r, color);
        }
    }

    static String roman(int n) {
        // Values outside 1..3999 are returned in decimal, for example 0 gives "0".
        if (n <= 0 || n > 3999) {
            return Integer.toString(n);
        }
        // Greedy conversion, largest value first. For example, 14 is X (leaving 4), then IV,
        // giving "XIV".
        int[] v = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] r = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < v.length; i++) {
            while (n >= v[i]) {
                b.append(r[i]);
                n -= v[i];
            }
        }
        return b.toString();
    }

    private static double ease(double x) {
        // Clamps to [0, 1] first, so delayed starts with negative progress and finished ones both
        // stay at the ends of the curve.
        return PresentationMotion.ease(Math.max(0.0, Math.min(1.0, x)));
    }

    private static int alpha(int color, double a) {
        // The requested alpha is multiplied by the colour's own alpha and clamped, so a
        // half-transparent colour at 0.5 ends up near 0.25.
        return UiTheme.withAlpha(color, (float) Math.max(0.0, Math.min(1.0, a * ((color >>> 24) / 255.0))));
    }

    private static int mix(int a, int b, float k) {
        // Passes straight through to UiTheme, with k as the blend factor from a to b.
        return UiTheme.mix(a, b, k);
    }
}
