/*
 * Builds the portal's artifact screen: controls(s) returns the clickable regions and draw(c, s,
 * reduced) paints the matching layout, both read from PortalState and its model. They share the
 * same layout helpers (displaySlots with slotX/slotY, orderedActions, pages), so hit boxes and
 * drawn cards land on the same coordinates. Each recomputes and clamps the paging counters kept in
 * PortalState (artifactPages, artifactPage, actionPage) before using them. Tab 2 is handed whole
 * to ArtifactEvolutionScene; tab 0 shows stat cards or one inspected stat's text, and tab 1 shows
 * set lines. draw installs s.wrapText, which lines() uses to wrap the text it pages through.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.ArtifactPresentation;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMotion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class ArtifactScene {
    private ArtifactScene() {}
    /**
     * Takes the selected entry id from s.selected, or from the artifact's selected entry when that
     * is empty ("" if none is selected). It then sorts the actions so links for that entry come
     * first. Stream sorting of an ordered list is stable, so the order within each group is kept.
     */
    private static List<ArtifactPresentation.ActionLink> orderedActions(PortalState s) {
        var a = s.model().artifact(); String selected = s.selected.isEmpty() ? a.selected()==null?"":a.selected().entryId() : s.selected;
        return a.actions().stream().sorted(Comparator.comparingInt(l -> l.entryId().equals(selected) ? 0 : 1)).toList();
    }

    /**
     * The stable sort keeps model order within each family, and a slot's index in this list
     * decides its position through slotX/slotY.
     */
    private static List<ArtifactPresentation.Slot> displaySlots(PortalState s) {
        // Ornamental slots are listed after the fundamental ones.
        return s.model().artifact().slots().stream()
                .sorted(Comparator.comparingInt(v -> v.family().equals("ornamental") ? 1 : 0))
                .toList();
    }

    /**
     * Even indices go in the left column at x 32 and odd indices in the right column at x 156.
     */
    private static int slotX(int i) { return i % 2 == 0 ? 32 : 156; }
    /**
     * The first four indices fill two rows, at y 174 and y 252. Every index from 4 on shares row y
     * 342, so index 4 lands at (32, 342) and index 5 at (156, 342).
     */
    private static int slotY(int i) { return i < 4 ? 174 + (i / 2) * 78 : 342; }

    /**
     * Returns the stat whose id equals s.artifactStat, or null when none matches.
     */
    private static ArtifactPresentation.Stat inspected(PortalState s) {
        return s.model().artifact().stats().stream().filter(v -> v.id().equals(s.artifactStat)).findFirst().orElse(null);
    }

    private static boolean statCards(PortalState s) {
        // The attributes tab shows compact cards until a stat is inspected.
        return s.artifactTab == 0 && inspected(s) == null;
    }

    /**
     * Page counts use ceiling division. With cards, four fit on a page, so 9 stats give (9+3)/4 =
     * 3 pages. With text, 13 lines fit on a page, so 27 lines give (27+12)/13 = 3 pages. Math.max
     * keeps at least one page, even with no stats.
     */
    private static int pages(PortalState s) {
        return Math.max(1, statCards(s)
                ? (s.model().artifact().stats().size() + 3) / 4
                : (lines(s).size() + 12) / 13);
    }

    public static List<PortalScene.Hit> controls(PortalState s) {
        // Tab 2 returns early, so the paging state below is left untouched.
        if (s.artifactTab == 2) return ArtifactEvolutionScene.controls(s);

        var a = s.model().artifact(); var hits = new ArrayList<PortalScene.Hit>();
        // Clamping keeps the current page valid after the content shrinks: on page 2 with only 2
        // pages left, it moves back to page 1.
        s.artifactPages = pages(s);
        s.artifactPage = Math.min(s.artifactPage, s.artifactPages - 1);

        // Hit ids use a "kind" or "kind:suffix" form; the suffix carries the tab index or the
        // slot, entry, stat or link id.
        hits.add(new PortalScene.Hit("artifact-catalog", "Coleção de artefatos", 28, 93, 244, 32, true));
        hits.add(new PortalScene.Hit("artifact-tab:0", "Atributos", 548, 93, 116, 32, true));
        hits.add(new PortalScene.Hit("artifact-tab:1", "Conjuntos", 674, 93, 116, 32, true));
        hits.add(new PortalScene.Hit("artifact-tab:2", "Evolução", 800, 93, 128, 32, true));

        var slots = displaySlots(s);
        // Each slot region is 112×68 at the same index-based position draw uses, and its final
        // flag is false for locked slots.
        for (int i = 0; i < slots.size(); i++) {
            var slot = slots.get(i); hits.add(new PortalScene.Hit("artifact-slot:"+slot.id(), slot.label(), slotX(i), slotY(i), 112, 68, !slot.locked()));
        }

        var p = a.selected();
        // The selected artifact's card area is added only when it has a non-empty entry id.
        if (p != null && !p.entryId().isEmpty()) hits.add(new PortalScene.Hit("entry:" + p.entryId(), p.title(), 300, 408, 224, 50, true));
        var focused = s.entry();
        // When the focused entry sits in some slot, an unequip button is offered, but only if
        // there are no listed actions. It depends on nothing pending and on the model permitting
        // the entry's "unequip" action.
        if (focused != null && a.slots().stream().anyMatch(v -> v.entryId().equals(focused.id()))) {
            var un = focused.actions().stream().filter(v -> v.id().equals("unequip")).findFirst().orElse(null);
            if (orderedActions(s).isEmpty())
                hits.add(new PortalScene.Hit("action:unequip", "Desequipar artefato", 300, 466, 224, 34, !s.pending && s.model().permitted(focused, un)));
        } else if (orderedActions(s).isEmpty()) {
            hits.add(new PortalScene.Hit("artifact-pick", focused == null ? "Escolher artefato" : "Equipar em um slot", 300, 466, 224, 34, true));
        }

        if (statCards(s)) {
            // Cards run from index page*4, and y uses i % 4 so every page restarts at 171. On page
            // 1, indices 4..7 sit at y 171, 236, 301 and 366.
            for (int i = s.artifactPage * 4; i < Math.min(a.stats().size(), s.artifactPage * 4 + 4); i++)
                hits.add(new PortalScene.Hit("artifact-stat:"+a.stats().get(i).id(), a.stats().get(i).label(), 556, 171 + (i % 4) * 65, 360, 59, true));
        }
        else if (inspected(s) != null) hits.add(new PortalScene.Hit("artifact-stat-back", "← Visão geral", 556, 437, 360, 30, true));
        // The arrows are flagged only when a previous or next page exists.
        hits.add(new PortalScene.Hit("artifact-prev", "←", 548, 482, 42, 28, s.artifactPage > 0));
        hits.add(new PortalScene.Hit("artifact-next", "→", 886, 482, 42, 28, s.artifactPage + 1 < s.artifactPages));

        var actions = orderedActions(s);
        // Three actions fit on a page. With 7 actions the last page is (7-1)/3 = 2; with none,
        // Math.max holds it at 0.
        s.actionPage = Math.min(s.actionPage, Math.max(0, (actions.size() - 1) / 3));
        for (int i = s.actionPage * 3; i < Math.min(actions.size(), s.actionPage * 3 + 3); i++) {
            // The action is looked up among the link's entry actions, or among the model-wide
            // actions when no entry has that id.
            var link = actions.get(i); var e = s.model().entry(link.entryId());
            var action = (e == null ? s.model().actions() : e.actions()).stream().filter(x -> x.id().equals(link.actionId())).findFirst().orElse(null);
            var slot = a.slots().stream().filter(x -> x.id().equals(link.slotId())).findFirst().orElse(null);
            var label = action == null ? "" : action.label();
            // When the link names a known slot, the label becomes "Equipar" or "Desequipar" joined
            // to the slot's label, replacing the action's own label.
            if (slot != null) label = s.text(link.operation().equals("unequip") ? "Desequipar" : "Equipar") + " · " + s.text(slot.label());
            // Links whose action can't be found get no region. Columns sit at x 28, 174 and 320
            // for i % 3 = 0, 1 and 2.
            if (action != null) hits.add(new PortalScene.Hit("artifact-action:"+link.id(), label, 28 + i % 3 * 146, 470, 140, 38, !s.pending && s.model().permitted(e, action)));
        }
        // The pager arrows exist only when the actions overflow one page of three.
        if (actions.size() > 3) {
            hits.add(new PortalScene.Hit("artifact-actions-prev", "←", 176, 424, 30, 26, s.actionPage > 0));
            hits.add(new PortalScene.Hit("artifact-actions-next", "→", 212, 424, 30, 26, (s.actionPage + 1) * 3 < actions.size()));
        }
        return hits;
    }

    /**
     * Returns an empty list when no artifact is selected. Otherwise it lists the level, the
     * evolution description and each stat, then one line per subattribute. A revealed subattribute
     * shows its stat line; an unrevealed one shows "Subatributo não revelado" when its state is
     * "available", and otherwise a locked line with its unlock level.
     */
    public static List<String> selectedDetails(PortalState s) {
        var p = s.model().artifact().selected(); if (p == null) return List.of();
        var lines = new ArrayList<String>();
        lines.add(s.text("@artifact-level|" + p.evolution().level() + "|" + p.evolution().maxLevel()));
        lines.add(s.text(p.evolution().description()));
        for (var stat : p.stats()) lines.add(statLine(s, stat));
        for (var sub : p.subattributes()) {
            if (sub.stat() != null) lines.add(statLine(s, sub.stat()));
            else lines.add(s.text(sub.state().equals("available") ? "Subatributo não revelado" : "@artifact-locked-level|" + sub.unlockLevel()));
        }
        return lines;
    }

    /**
     * Builds the raw lines for the current tab, then wraps each one through s.wrapText, so page
     * counts depend on wrapped rows. Empty strings act as spacer rows.
     */
    private static List<String> lines(PortalState s) {
        var a = s.model().artifact(); var out = new ArrayList<String>(); var stat = inspected(s);
        if (s.artifactTab == 0 && stat != null) {
            out.add(s.text(stat.label())); out.add(s.text(stat.valueText(s.language)));
            out.add(s.text(stat.context().equals("all") ? "Todos os modos" : stat.context())); out.add("");
            if (!stat.baseDisplay().isBlank()) out.add(s.text("Valor base") + ": " + s.text(stat.baseDisplay()));
            if (!stat.bonusDisplay().isBlank()) out.add(s.text("Bônus equipado") + ": " + s.text(stat.bonusDisplay()));
            out.add(s.text(stat.description())); out.add(""); out.add(s.text("Valores informados pelo servidor"));
        } else if (s.artifactTab == 1) {
            for (var set : a.sets()) {
                out.add(s.text(set.label()));
                // For example, 3 pieces of 4 gives "3 / 4 · Conjunto incompleto", unless the set
                // reports itself active.
                out.add(set.pieces()+" / "+set.requiredPieces()+" · "+s.text(set.active()?"Conjunto ativo":"Conjunto incompleto"));
                // Each bonus line is prefixed "[+] " when active and "[-] " otherwise, followed by
                // its piece requirement.
                for (var b : set.bonuses()) out.add((b.active()?"[+] ":"[-] ") + b.requiredPieces() + ": " + s.text(b.description()));
                out.add("");
            }
        } else if (s.artifactTab == 2) {
            out.addAll(selectedDetails(s));
        }
        // The placeholder keeps at least one line when a tab has nothing to show.
        if (out.isEmpty()) out.add(s.text("Nenhum atributo informado"));
        var wrapped = new ArrayList<String>(); for (var line : out) wrapped.addAll(s.wrapText.apply(line)); return wrapped;
    }

    private static String statLine(PortalState s, ArtifactPresentation.Stat stat) {
        // The context suffix is dropped when the context is "all" or already appears in the
        // lowercased label. For example, context "pvp" with label "Dano PvP" gives "Dano PvP: "
        // plus the value, with no suffix.
        var context = stat.context().equals("all") || stat.label().toLowerCase(Locale.ROOT).contains(stat.context()) ? "" : " · " + s.text(stat.context());
        return s.text(stat.label()) + context + ": " + s.text(stat.valueText(s.language));
    }

    /**
     * Uses the entry's remote icon URL when it has one, then its item, and falls back to the given
     * texture when the entry is unknown or has neither.
     */
    private static void icon(GachaScene.Canvas c, PortalState s, String entryId, String fallback, int x, int y, int size) {
        var e = s.model().entry(entryId);
        if (e != null && !e.iconUrl().isEmpty()) c.remoteIcon(e.iconUrl(), fallback, x, y, size, 0xffffffff);
        else if (e != null && !e.item().isEmpty()) c.item(e.item(), x, y, size);
        else c.texture(fallback, x, y, size, size, 0xffffffff);
    }

    /**
     * Reduz o texto em passos de 0,5 até caber na largura, sem descer a uma
     * escala de 7 ou menos.
     */
    private static void fittedHeader(GachaScene.Canvas c, String label, int x, int y, int width,
                                     double preferred, int color) {
        var value = c.localized(label);
        // Counts half-point steps while the size is above 7 and the text is still too wide. From a
        // preferred size of 10, a label that never fits takes six steps and is drawn at 7.0, with
        // the width still passed to c.text.
        int scale = 0;
        for (double candidate = preferred; candidate > 7.0 && c.textWidth(value, candidate) > width; candidate -= 0.5) scale++;
        c.text(value, x, y, preferred - scale * 0.5, color, false, width);
    }

    public static void draw(GachaScene.Canvas c, PortalState s, boolean reduced) {
        if (s.artifactTab == 2) { ArtifactEvolutionScene.draw(c, s, reduced); return; }
        // The wrapper set here (size 11, width 304) is what lines() and pages() use to split text.
        var m = s.model(); var a = m.artifact(); var t = m.theme(); s.wrapText = value -> c.lines(value, 11, 304);
        // enter eases from 0 to 1 as openAge reaches 0.34; reduced motion starts it at 1.
        double enter = reduced ? 1 : PresentationMotion.ease(s.openAge / .34);

        // Three columns: loadout slots, the central core portrait, and the stat or set analysis.
        // Their positions match the regions built in controls.
        PortalScene.panel(c,  20, 157, 260, 279, 0xf00a1d2a, 0xff315764);
        PortalScene.panel(c, 292, 157, 240, 301, 0xe9091b28, 0xff315764);
        PortalScene.panel(c, 544, 157, 384, 318, 0xf10b2230, 0xff3c5962);
        fittedHeader(c, "LOADOUT", 32, 132, 224, 10, t.accent());
        fittedHeader(c, "@artifact-slot-summary", 32, 146, 224, 8, t.mutedText());
        fittedHeader(c, "NÚCLEO DE RESSONÂNCIA", 300, 143, 224, 10, t.accent());
        fittedHeader(c, s.artifactTab == 0 ? "ANÁLISE DE ATRIBUTOS" : "SINERGIA DE CONJUNTOS", 556, 143, 360, 10, t.accent());

        // Connector ticks every 34 px link the side panels to the core panel.
        for (int y = 186; y <= 390; y += 34) {
            GachaScene.rect(c, 278, y, 16, 1, 0x404fcbd9);
            GachaScene.rect(c, 530, y, 14, 1, 0x404fcbd9);
        }
        // Faint grid lines inside the core panel, 24 px apart.
        for (int x = 312; x < 516; x += 24) GachaScene.rect(c, x, 162, 1, 236, 0x123acfe8);
        for (int y = 174; y < 400; y += 24) GachaScene.rect(c, 300, y, 224, 1, 0x123acfe8);

        // The portrait starts up to 8 × movement px lower and settles at y 166 as enter reaches 1.
        double portraitY = 166 + Math.round((1 - enter) * 8 * m.motionStyle().movement());
        c.texture(a.portrait(), 322, portraitY, 180, 216, 0xf3ffffff);
        GachaScene.rect(c, 324, 382, 176, 2, t.secondary());
        PortalScene.panel(c, 310, 383, 204, 23, 0xf20a2230, t.secondary());
        c.text(a.owner(), 412, 388, 10, t.text(), true, 190);
        if (!a.profileLabel().isBlank()) c.text(a.profileLabel(), 412, 399, 7, t.mutedText(), true, 190);

        // Divider between the fundamental slots and the ornamental ones below.
        GachaScene.rect(c, 32, 328, 224, 1, 0x504fcbd9);
        c.text("ORNAMENTAIS", 144, 330, 8, 0xffffc45c, true, 206);

        var slots = displaySlots(s);
        for (int i = 0; i < slots.size(); i++) {
            var slot = slots.get(i); int x = slotX(i), y = slotY(i);
            var ornamental = slot.family().equals("ornamental");
            int familyColor = ornamental ? 0xffffc45c : t.secondary();
            int rarityColor = slot.occupied() ? t.tiers().get(slot.tier()).color() : 0xff385160;
            // Staggered reveal: each slot starts 0.035 later and eases over 0.28, so slot 3 begins
            // at openAge 0.105.
            double reveal = reduced ? 1 : PresentationMotion.ease((s.openAge - i * .035) / .28);
            // Card drawing goes through this wrapper built with reveal; the odd-slot connector
            // draws on c directly.
            var card = new OpacityCanvas(c, reveal);
            double hover = s.highlight("artifact-slot:" + slot.id());
            int base = ornamental ? 0xf02a2525 : 0xf0102b38;
            // The fill moves toward the hover colour by up to 45% at full hover.
            int fill = UiTheme.mix(slot.locked() ? 0xf00b1721 : base, ornamental ? 0xf0473828 : 0xf0224857, (float)(hover * .45));
            PortalScene.panel(card, x, y, 112, 68, fill, familyColor);
            // Hover effects are skipped below 0.005 to avoid near-invisible draws.
            if (hover > .005) {
                int glow = PortalScene.alpha(familyColor, hover * .15 * m.motionStyle().effects());
                GachaScene.rect(card, x+2, y+2, 108, 62, glow);
                GachaScene.rect(card, x+3, y+2, 106, 1, PortalScene.alpha(familyColor, hover * .82));
                GachaScene.rect(card, x+3, y+65, 106, 1, PortalScene.alpha(familyColor, hover * .82));
                GachaScene.rect(card, x+2, y+4, 1, 59, PortalScene.alpha(familyColor, hover * .55));
                GachaScene.rect(card, x+109, y+4, 1, 59, PortalScene.alpha(familyColor, hover * .55));
                GachaScene.rect(card, x+7, y+62, 98 * PresentationMotion.ease(hover), 2, PortalScene.alpha(familyColor, hover));
                // Right-column slots grow a connector up to 22 px toward the core panel.
                if (i % 2 == 1) GachaScene.rect(c, 269, y + 34, 22 * PresentationMotion.ease(hover), 2, PortalScene.alpha(familyColor, hover * .8));
            }
            GachaScene.rect(card, x + 3, y + 3, 15, 2, familyColor); GachaScene.rect(card, x + 3, y + 3, 2, 15, familyColor);
            card.text(s.text(ornamental ? "ORN." : "FUND."), x + 88, y + 6, 7, familyColor, true, 34);
            // Slots without their own icon use their tier's theme icon.
            String texture = slot.icon().isEmpty() ? m.theme().tiers().get(slot.tier()).icon() : slot.icon();
            if (slot.occupied()) {
                // Only the slot matching committedArtifactSlot gets an icon size animated by
                // ArtifactFeedback; the others stay at 30.
                int icon = slot.id().equals(s.committedArtifactSlot) ? ArtifactFeedback.iconSize(s, 30, reduced) : 30;
                icon(card, s, slot.entryId(), texture, x + 56 - icon / 2, y + 20 - icon / 2, icon);
            } else {
                card.text(slot.locked() ? "×" : "+", x + 56, y + 8, 20, hover > .1 ? familyColor : t.mutedText(), true, 104);
            }
            PortalScene.centeredLabel(card, slot.label(), x + 6, y + 36, 100, 27, 11, 2, slot.locked() ? t.mutedText() : t.text());
            // The bottom bar colour follows a priority: locked first, then the tier colour when
            // occupied, otherwise the family colour at alpha 0.48 rising to 1 with hover.
            GachaScene.rect(card, x + 7, y + 63, 98, 2, slot.locked() ? 0xff805f5a : slot.occupied() ? rarityColor : PortalScene.alpha(familyColor, 0.48 + 0.52 * hover));
            if (slot.id().equals(s.committedArtifactSlot)) ArtifactFeedback.draw(card, s, x, y, 112, 68, reduced);
        }

        var p = a.selected(); var focused = s.entry();
        PortalScene.panel(c, 300, 408, 224, 50, 0xf0102c36, t.accent());
        // Three cases: a focused entry with no selected artifact, a selected artifact, or neither,
        // which shows the ready prompt.
        if (focused != null && p == null) {
            icon(c, s, focused.id(), focused.icon().isEmpty() ? t.tiers().get(focused.tier()).icon() : focused.icon(), 310, 417, 30);
            c.text(s.text(focused.title()), 348, 416, 11, t.text(), false, 166);
            c.text(s.text(a.slots().stream().anyMatch(v -> v.entryId().equals(focused.id())) ? "Equipado · clique para devolver" : "Na mochila · escolha um slot"), 348, 437, 9, t.mutedText(), false, 166);
        } else if (p != null) {
            int icon = p.entryId().equals(s.committedEntry) ? ArtifactFeedback.iconSize(s, 34, reduced) : 34;
            icon(c, s, p.entryId(), p.icon().isEmpty() ? t.tiers().get(p.tier()).icon() : p.icon(), 323 - icon / 2, 433 - icon / 2, icon);
            c.text(p.title(), 348, 414, 11, t.text(), false, 164); c.text(p.rarity(), 348, 432, 9, t.tiers().get(p.tier()).color(), false, 164);
            // With reduced motion the bar uses level/maxLevel, or 0 when maxLevel is 0; level 3 of
            // 10 fills 164 × 0.3 = 49.2 px. Otherwise the value comes from s.progress, keyed by
            // the artifact id.
            var evo = p.evolution(); double ratio = reduced ? (evo.maxLevel() > 0 ? (double)evo.level() / evo.maxLevel() : 0) : s.progress("artifact:" + p.id());
            GachaScene.rect(c, 348, 449, 164, 4, 0xff06121c); GachaScene.rect(c, 348, 449, 164 * ratio, 4, t.accent());
            c.text("@artifact-level|" + evo.level() + "|" + evo.maxLevel(), 482, 432, 9, t.mutedText(), true, 58);
            if (p.entryId().equals(s.committedEntry)) ArtifactFeedback.draw(c, s, 300, 408, 224, 50, reduced);
        } else {
            c.text("SEU CIRCUITO ESTÁ PRONTO", 412, 417, 10, t.text(), true, 204); c.text("Toque em + ou abra a coleção", 412, 437, 9, t.mutedText(), true, 204);
        }
        // The heading appears only when the action pager arrows do.
        if (orderedActions(s).size() > 3) c.text("AÇÕES", 32, 431, 9, t.mutedText(), false, 132);

        // draw repeats the clamping from controls, so the page it paints stays in range even when
        // controls has not run first.
        s.artifactPages = pages(s); s.artifactPage = Math.min(s.artifactPage, s.artifactPages - 1);
        if (statCards(s)) {
            for (int i = s.artifactPage * 4; i < Math.min(a.stats().size(), s.artifactPage * 4 + 4); i++) {
                var st = a.stats().get(i); int y = 171 + (i % 4) * 65; double hover = s.highlight("artifact-stat:"+st.id());
                PortalScene.panel(c, 556, y, 360, 59, UiTheme.mix(0xf014303d, 0xf0204350, (float)(hover * .4)), 0xff264653);
                GachaScene.rect(c, 557, y + 1, 3, 57, st.color());
                // A stat with an icon reserves 38 px, which shifts its text right and narrows its
                // width.
                int iconSize = st.icon().isBlank() ? 0 : 38;
                if (iconSize > 0) c.texture(st.icon(), 569, y + 15, 26, 26, 0xffffffff);
                var wrappedLabel = c.lines(st.label(), 10, 330 - iconSize);
                // Labels are cut to at most two wrapped rows to fit the 59 px card.
                for (int line = 0; line < Math.min(2, wrappedLabel.size()); line++) {
                    c.text(wrappedLabel.get(line), 571 + iconSize, y + 7 + line * 12, 10, t.mutedText(), false, 326 - iconSize);
                }
                c.text(st.valueText(s.language), 571 + iconSize, y + 34, 15, t.text(), false, 241 - iconSize);
                c.text(st.context().equals("all") ? "GERAL" : st.context().toUpperCase(Locale.ROOT), 881, y + 39, 9, st.color(), true, 66);
            }
            if (a.stats().isEmpty()) {
                // Estado vazio: passos curtos para equipar o primeiro artefato.
                c.text("COMO EQUIPAR", 573, 203, 13, t.accent(), false, 320);
                c.text("01  Abra a coleção ou toque em um slot vazio", 573, 248, 11, t.text(), false, 320);
                c.text("02  Escolha um artefato da sua mochila", 573, 289, 11, t.text(), false, 320);
                c.text("03  Confirme um slot compatível", 573, 330, 11, t.text(), false, 320);
                GachaScene.rect(c, 573, 370, 314, 1, 0x5051cad4);
                c.text("4 fundamentais  /  2 ornamentais", 573, 390, 10, t.mutedText(), false, 320);
                c.text("Os atributos surgem aqui após equipar.", 573, 416, 10, t.mutedText(), false, 320);
            } else c.text("Selecione um atributo para analisar", 736, 445, 10, t.mutedText(), true, 344);
        } else {
            var output = lines(s);
            // Thirteen rows fit on a page, and y restarts through i % 13. The first row on each
            // page is drawn in the accent colour.
            for (int i = s.artifactPage * 13; i < Math.min(output.size(), s.artifactPage * 13 + 13); i++) c.text(output.get(i), 560, 174 + (i % 13) * 20, 11, i % 13 == 0 ? t.accent() : t.text(), false, 352);
        }
        c.text("@page|" + (s.artifactPage + 1) + "|" + s.artifactPages, 738, 490, 10, t.mutedText(), true, 278);
    }
}
