/*
 * Builds the clickable hit areas and draws the convergence portal screen from a PortalState: a
 * paged path list on the left, the animated core in the middle, and the selected entry's facts,
 * requirements and actions on the right. controls and draw each compute the same page and row
 * positions, so a layout change in one must be repeated in the other or clicks will miss the drawn
 * buttons. While a type is being chosen, both hand the left column to ConvergenceTypesScene and
 * skip the entry list.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.ConvergenceHierarchy;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

import java.util.ArrayList;
import java.util.List;

/** Convergence portal view: path list, central core and the selected entry's summary and actions. */
public final class ConvergenceScene {
    private ConvergenceScene() {}

    static int accent(PortalState s) {return accent(s, s.category);}

    /**
     * The accent follows the root of the category's hierarchy. A weapons root gets its own colour
     * here instead of the ritual colour ConvergenceRitualArt would give.
     */
    static int accent(PortalState s, String category) {
        var model = s.model();
        var root = ConvergenceHierarchy.root(model, category);
        return root.equals("weapons") ? 0xFFB6A4E3 : ConvergenceRitualArt.color(root);
    }

    public static List<PortalScene.Hit> controls(PortalState s) {
        var h = new ArrayList<PortalScene.Hit>(ConvergenceTypesScene.roots(s));
        // The type toggle appears only when the current category has types, and its id and label
        // switch between opening and closing the chooser.
        if (!ConvergenceHierarchy.types(s.model(), s.category).isEmpty()) h.add(new PortalScene.Hit(
                s.convergence.choosingType ? "convergence:close" : "convergence:types",
                s.convergence.choosingType ? "@convergence_back_rituals" : "@convergence_change_type", 28, 130, 184, 20, !s.pending));
        if (s.convergence.choosingType) h.addAll(ConvergenceTypesScene.controls(s));
        var entries = s.filtered();
        // Clamps the stored page to the last page: with 20 entries that is (20-1)/9 = 2, and with
        // none it is 0.
        int page = Math.min(s.convergence.entryPage, Math.max(0, (entries.size() - 1) / 9));
        for (int i = page * 9; !s.convergence.choosingType && i < Math.min((page + 1) * 9, entries.size()); i++) {
            var e = entries.get(i);
            // Rows tighten from 38 to 35 pixels when there are more than nine entries. At 38 the
            // ninth row would end at 493 and cover the pager at 477, while at 35 it ends at 469.
            h.add(new PortalScene.Hit("entry:" + e.id(), e.title(), 28, 156 + (i % 9) * (entries.size() > 9 ? 35 : 38), 184, 33, !s.pending));
        }
        if (!s.convergence.choosingType && entries.size() > 9) {
            h.add(new PortalScene.Hit("convergence:entries-prev", "‹", 28, 477, 76, 27, !s.pending && page > 0));
            // Next is enabled only while entries remain past the current page.
            h.add(new PortalScene.Hit("convergence:entries-next", "›", 136, 477, 76, 27, !s.pending && (page + 1) * 9 < entries.size()));
        }
        if (s.entry() != null) {
            var actions = s.actions();
            // Only the first two actions get buttons. Each is disabled while a request is pending,
            // while a type is being chosen, or when the model does not permit it for this entry.
            for (int i = 0; i < Math.min(2, actions.size()); i++) h.add(new PortalScene.Hit("action:" + actions.get(i).id(),
                actions.get(i).label(), 666, 432 + i * 39, 246, 34, !s.pending && !s.convergence.choosingType && s.model().permitted(s.entry(), actions.get(i))));
        }
        return h;
    }

    public static void draw(GachaScene.Canvas c, PortalState s, boolean reduced) {
        // Reduced motion is forced on whenever the model's motion style is not ambient.
        reduced |= !s.model().motionStyle().ambient();
        GachaTheme t = s.model().theme();
        int accent = accent(s);
        ChampionsPortalStyle.panel(c, 20, 94, 200, 414, 0xF3101B27, accent);
        c.text(s.convergence.choosingType ? "@convergence_types_title" : "@convergence_paths", 36, 112, 12, accent, false, 164);
        if (s.convergence.choosingType) ConvergenceTypesScene.draw(c, s);
        List<PortalModel.Entry> entries = s.filtered();
        int page = Math.min(s.convergence.entryPage, Math.max(0, (entries.size() - 1) / 9));
        for (int i = page * 9; !s.convergence.choosingType && i < Math.min((page + 1) * 9, entries.size()); i++) {
            var e = entries.get(i);
            int y = 156 + (i % 9) * (entries.size() > 9 ? 35 : 38);
            boolean chosen = e.id().equals(s.selected), ready = e.actions().stream().anyMatch(a -> s.model().permitted(e, a));
            ChampionsPortalStyle.button(c, 28, y, 184, 33, s.highlight("entry:" + e.id()), chosen, true, accent);
            // An entry without a badge shows its list index instead.
            c.text(e.badge().isEmpty() ? Integer.toString(i) : e.badge(), 47, y + 9, 13,
                    chosen ? accent : t.mutedText(), true, 24);
            // Entries below their root category show their title, and root entries show a stage
            // label, where badge 0 means the first stage.
            if (!ConvergenceHierarchy.root(s.model(), e.category()).equals(e.category())) {
                PortalScene.centeredLabel(c, s.text(e.title()), 68, y + 3, 129, 27, 10, 2, ready ? t.text() : t.mutedText());
            } else {
                c.text(e.badge().equals("0") ? "@convergence_first_stage" : "@convergence_stage|" + e.badge(), 68, y + 10, 10,
                        ready ? t.text() : t.mutedText(), false, 129);
            }
            // The marker lights in the accent only when at least one action is permitted.
            GachaScene.rect(c, 31, y + 13, 2, 7, ready ? accent : 0xFF52616E);
        }

        ChampionsPortalStyle.plate(c, 236, 145, 408, 363, 10, 0xD0091420);
        ConvergenceCoreArt.draw(c, s.time, accent, reduced, s.model().motionStyle().movement());
        c.text("@convergence_focus", 440, 167, 10, t.mutedText(), true, 352);
        PortalModel.Entry e = s.entry();
        // Without a selected entry, the summary panel is not drawn at all.
        if (e == null) {
            c.text("@noResults", 440, 462, 12, t.mutedText(), true, 360);
            return;
        }
        c.text(e.title(), 440, 460, 14, t.text(), true, 370);

        ChampionsPortalStyle.panel(c, 654, 145, 270, 363, 0xF3101B27, accent);
        c.text("@convergence_summary", 674, 165, 12, accent, false, 226);
        // The tutorial offer is always shown first
        ArrayList<String> facts = new ArrayList<>(e.facts());
        if (facts.remove("@convergence_tutorial_offer")) {
            facts.add(0, "@convergence_tutorial_offer");
        }

        int y = 201;
        // At most four facts are shown, 34 pixels apart, each wrapped to at most two lines; a
        // single line is nudged down 3 pixels to sit in the middle of its plate.
        for (var fact : facts.stream().limit(4).toList()) {
            boolean offer = fact.equals("@convergence_tutorial_offer");
            ChampionsPortalStyle.plate(c, 670, y - 7, 238, 30, 4,
                    offer ? UiTheme.mix(0xFF1B2938, accent, .16f) : 0xD31B2938);
            if (offer) GachaScene.rect(c, 673, y - 3, 2, 22, accent);
            var lines = c.lines(fact, 10, 210);
            for (int line = 0; line < Math.min(2, lines.size()); line++) {
                c.text(lines.get(line), 684, y + (lines.size() > 1 ? line * 12 : 3), 10,
                        offer ? accent : t.text(), false, 210);
            }
            y += 34;
        }

        int row = 0;
        for (var line : c.lines(e.description(), 10, 226)) {
            // The description is cut to three wrapped lines.
            if (row >= 3) break;
            c.text(line, 674, 336 + row++ * 14, 10, t.mutedText(), false, 226);
        }
        boolean ready = e.actions().stream().anyMatch(a -> s.model().permitted(e, a));
        c.text(ready ? "@convergence_choose_count" : "@convergence_locked", 674, 379, 10,
                ready ? accent : t.mutedText(), false, 226);
        int requirementY = 401;
        for (PortalModel.Requirement r : e.requirements()) {
            // Rows start at 401 and step by 17, so at most two requirements show (401 and 418); a
            // third would fall at 435.
            if (requirementY > 423) break;
            // Unmet requirements get their own colour, and met ones are muted.
            c.text(s.text(r.label()) + "  " + r.display(), 674, requirementY, 10,
                    r.met() ? t.mutedText() : 0xFFEB9B7D, false, 226);
            requirementY += 17;
        }
    }

}
