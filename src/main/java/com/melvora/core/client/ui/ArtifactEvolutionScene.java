/*
 * Builds and paints the artifact evolution workshop screen from a PortalState. controls computes
 * the clickable Hit regions and, along the way, clamps the page indexes, the chosen workshop
 * operation and the chosen subattribute stored in the state. draw installs a text-wrapping
 * function, calls controls so those values are valid, and then paints using the same state. With
 * no selected artifact, both methods show a picker view that lists the entry's upgrade, reveal and
 * reroll actions. Otherwise they show the artifact, its level bar, comparisons, costs and paged
 * subattributes.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.ArtifactPresentation;
import com.melvora.core.api.portal.ArtifactWorkshop;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.client.ui.PortalScene.Hit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Artifact evolution workshop scene. */
public final class ArtifactEvolutionScene {
    private ArtifactEvolutionScene() {}

    /**
     * Keeps only the artifact action links whose operation is upgrade, reveal or reroll, in their
     * original order; a link's index in this list decides its slot among the three-per-page
     * operation buttons.
     */
    private static List<ArtifactPresentation.ActionLink> operations(PortalState state) {
        ArtifactPresentation artifact = state.model().artifact();
        return artifact.actions().stream().filter(action ->
                Set.of("upgrade", "reveal", "reroll").contains(action.operation())).toList();
    }

    /**
     * Picks the link whose id equals state.workshopOperation, falling back to the first listed
     * operation when the stored id is unknown or blank. It writes the chosen id back, or "" when
     * there are no operations, so later workshop().operation(...) lookups use the same id.
     */
    private static ArtifactPresentation.ActionLink active(PortalState state) {
        List<ArtifactPresentation.ActionLink> operations = operations(state);
        ArtifactPresentation.ActionLink active = operations.stream()
                .filter(action -> action.id().equals(state.workshopOperation))
                .findFirst().orElse(operations.isEmpty() ? null : operations.get(0));
        state.workshopOperation = active == null ? "" : active.id();
        return active;
    }

    /**
     * Maps a link to its PortalModel.Action by actionId. It searches the linked entry's actions,
     * or the model-wide actions when entryId names no entry, and returns null when the link is
     * null or nothing matches.
     */
    private static PortalModel.Action action(PortalState state, ArtifactPresentation.ActionLink link) {
        if (link == null) return null;
        PortalModel.Entry entry = state.model().entry(link.entryId());
        List<PortalModel.Action> actions = entry == null ? state.model().actions() : entry.actions();
        return actions.stream()
                .filter(candidate -> candidate.id().equals(link.actionId()))
                .findFirst().orElse(null);
    }

    /**
     * Produces the wrapped lines for the detail pane, which draw shows eleven per page.
     * state.artifactSub selects either the "operation" pseudo-entry or a subattribute id. Every
     * line passes through state.wrapText, which draw installs before calling controls.
     */
    private static List<String> detail(PortalState state) {
        ArtifactPresentation.Selected artifact = state.model().artifact().selected();
        // With no selected artifact there is no detail, whatever artifactSub holds.
        if (artifact == null) return List.of();
        // "operation" is the id behind the "i" hit in controls; it yields the operation
        // description, then one "label: display" line per cost.
        if (state.artifactSub.equals("operation")) {
            ArtifactWorkshop.Operation operation = state.model().artifact().workshop()
                    .operation(state.workshopOperation);
            ArrayList<String> content = new ArrayList<>();
            content.add(state.text(operation.description()));
            for (ArtifactWorkshop.Cost cost : operation.costs()) {
                content.add(state.text(cost.label()) + ": " + cost.display());
            }
            return content.stream().flatMap(line -> state.wrapText.apply(line).stream()).toList();
        }
        ArtifactPresentation.Subattribute sub = artifact.subattributes().stream()
                .filter(candidate -> candidate.id().equals(state.artifactSub)).findFirst().orElse(null);
        // A blank or stale id, for example one left over from another artifact, is cleared here,
        // which returns the pane to the subattribute list; controls depends on this reset before
        // it counts pages.
        if (sub == null) { state.artifactSub = ""; return List.of(); }
        ArrayList<String> content = new ArrayList<>();
        content.add(state.text("Subatributos"));
        content.add(sub.id());
        // "locked" shows the unlock level through the "@artifact-locked-level|" key, "available"
        // reads as not yet revealed, and any other state reads as revealed.
        content.add(state.text(sub.state().equals("locked") ? "@artifact-locked-level|" + sub.unlockLevel()
                : sub.state().equals("available") ? "Subatributo não revelado" : "Revelado"));
        if (sub.stat() != null) {
            ArtifactPresentation.Stat stat = sub.stat();
            content.add(state.text(stat.label()));
            content.add(stat.valueText(state.language));
            content.add(state.text(stat.description()));
            // Base and bonus lines are added only when their display strings are non-blank.
            if (!stat.baseDisplay().isBlank()) content.add(state.text("Valor base") + ": " + stat.baseDisplay());
            if (!stat.bonusDisplay().isBlank()) content.add(state.text("Bônus equipado") + ": " + stat.bonusDisplay());
        }
        return content.stream().flatMap(line -> state.wrapText.apply(line).stream()).toList();
    }

    /**
     * Returns the hit regions for the current view and normalises the paging and selection fields
     * in state; draw calls it first so layout and painting agree. The four header buttons are
     * always present.
     */
    public static List<Hit> controls(PortalState state) {
        ArrayList<Hit> result = new ArrayList<>();
        ArtifactPresentation.Selected artifact = state.model().artifact().selected();
        result.add(new Hit("artifact-catalog", "Coleção de artefatos", 28, 93, 244, 32, true));
        result.add(new Hit("artifact-tab:0", "Atributos", 548, 93, 116, 32, true));
        result.add(new Hit("artifact-tab:1", "Conjuntos", 674, 93, 116, 32, true));
        result.add(new Hit("artifact-tab:2", "Evolução", 800, 93, 128, 32, true));
        // Picker view: one pick button, then a button for each upgrade, reveal or reroll action
        // the entry has, in that fixed order and 66 px apart. Each is disabled while a request is
        // pending or when the model does not permit it.
        if (artifact == null) {
            PortalModel.Entry entry = state.entry();
            result.add(new Hit("artifact-pick", entry == null ? "Escolher artefato" : "Abrir coleção", 57, 388, 290, 42, true));
            if (entry != null) {
                String[] ids = {"upgrade", "reveal", "reroll"};
                for (int index = 0; index < ids.length; index++) {
                    String id = ids[index];
                    PortalModel.Action value = entry.actions().stream()
                            .filter(candidate -> candidate.id().equals(id)).findFirst().orElse(null);
                    if (value != null) {
                        result.add(new Hit("action:" + id, value.label(), 423, 235 + index * 66, 478, 48,
                                !state.pending && state.model().permitted(entry, value)));
                    }
                }
            }
            return result;
        }
        List<ArtifactPresentation.ActionLink> operations = operations(state);
        ArtifactPresentation.ActionLink operation = active(state);
        // Clamps the action page to the last page of three. With 7 operations the last page is
        // (7-1)/3 = 2; with none, (0-1)/3 truncates to 0.
        state.actionPage = Math.min(state.actionPage, Math.max(0, (operations.size() - 1) / 3));
        // Buttons sit in three columns at x 28, 218 and 408 by index within the page; a link whose
        // action cannot be resolved leaves its slot empty instead of shifting the others.
        for (int index = state.actionPage * 3;
             index < Math.min(operations.size(), state.actionPage * 3 + 3); index++) {
            ArtifactPresentation.ActionLink candidate = operations.get(index);
            PortalModel.Action value = action(state, candidate);
            if (value != null) result.add(new Hit("workshop-operation:" + candidate.id(), value.label(),
                    28 + index % 3 * 190, 478, 180, 32, true));
        }
        result.add(new Hit("artifact-actions-prev", "←", 600, 478, 30, 32, state.actionPage > 0));
        result.add(new Hit("artifact-actions-next", "→", 638, 478, 30, 32,
                (state.actionPage + 1) * 3 < operations.size()));
        // The commit button shows the waiting text and stays disabled while pending. Permission is
        // checked against the linked entry, which entry(...) may return as null.
        if (operation != null) {
            PortalModel.Action value = action(state, operation);
            result.add(new Hit("artifact-action:" + operation.id(),
                    state.pending ? "Aguardando servidor…" : value == null ? "" : value.label(), 686, 478, 242, 32,
                    !state.pending && state.model().permitted(state.model().entry(operation.entryId()), value)));
        }
        // Costs are looked up by state.workshopOperation, which active() has just normalised. They
        // show two per page, so the cost pager appears only when there are more than two.
        List<ArtifactWorkshop.Cost> costs = state.model().artifact().workshop()
                .operation(state.workshopOperation).costs();
        // With 5 costs the last page is (5-1)/2 = 2, which shows cost index 4 alone.
        state.workshopCostPage = Math.min(state.workshopCostPage, Math.max(0, (costs.size() - 1) / 2));
        result.add(new Hit("artifact-sub:operation", "i", 272, 350, 28, 24, true));
        if (costs.size() > 2) {
            result.add(new Hit("workshop-cost-prev", "←", 308, 350, 28, 24, state.workshopCostPage > 0));
            result.add(new Hit("workshop-cost-next", "→", 340, 350, 28, 24,
                    (state.workshopCostPage + 1) * 2 < costs.size()));
        }
        // Comparisons page the same way, two per page, with a page index separate from the cost
        // page.
        List<ArtifactWorkshop.Comparison> comparisons = state.model().artifact().workshop().comparisons();
        state.workshopComparisonPage = Math.min(state.workshopComparisonPage, Math.max(0, (comparisons.size() - 1) / 2));
        if (comparisons.size() > 2) {
            result.add(new Hit("workshop-comparison-prev", "←", 308, 227, 28, 24, state.workshopComparisonPage > 0));
            result.add(new Hit("workshop-comparison-next", "→", 340, 227, 28, 24,
                    (state.workshopComparisonPage + 1) * 2 < comparisons.size()));
        }
        // detail() must run before artifactSub is tested below, because it may clear a stale id
        // and so switch the page count back to the list.
        List<String> detailLines = detail(state);
        // Ceiling division with a minimum of one page. The list shows three subattributes per
        // page, so 7 give (7+2)/3 = 3 pages. The detail shows eleven lines per page, so 12 lines
        // give (12+10)/11 = 2 pages. An empty list still counts as one page.
        state.artifactPages = Math.max(1, state.artifactSub.isBlank()
                ? (artifact.subattributes().size() + 2) / 3 : (detailLines.size() + 10) / 11);
        // Keeps artifactPage in range after the content shrinks, such as when leaving a long
        // detail view for a short list.
        state.artifactPage = Math.min(state.artifactPage, state.artifactPages - 1);
        result.add(new Hit("artifact-prev", "←", 832, 143, 36, 27, state.artifactPage > 0));
        result.add(new Hit("artifact-next", "→", 879, 143, 36, 27, state.artifactPage + 1 < state.artifactPages));
        if (!state.artifactSub.isBlank()) {
            result.add(new Hit("artifact-sub-back", "← Subatributos", 419, 422, 482, 32, true));
        } else {
            // Cards are stacked 90 px apart by index within the page. Each hit id carries the
            // subattribute id that detail() later matches.
            for (int index = state.artifactPage * 3;
                 index < Math.min(artifact.subattributes().size(), state.artifactPage * 3 + 3); index++) {
                ArtifactPresentation.Subattribute sub = artifact.subattributes().get(index);
                result.add(new Hit("artifact-sub:" + sub.id(), sub.id(), 419, 182 + index % 3 * 90, 482, 80, true));
            }
        }
        return result;
    }

    /**
     * Paints the scene; reduce asks for the static form of the animations. Because it calls
     * controls first, drawing also changes the paging and selection fields in state.
     */
    public static void draw(GachaScene.Canvas canvas, PortalState state, boolean reduce) {
        PortalModel model = state.model();
        ArtifactPresentation.Selected artifact = model.artifact().selected();
        GachaTheme theme = model.theme();
        // Wraps 12-size text to 458 px; detail() uses this function, both from controls and from
        // the detail pane below.
        state.wrapText = value -> canvas.lines(value, 12d, 458);
        // The result is discarded; the call only clamps the state before painting.
        controls(state);
        PortalScene.panel(canvas, 20, 157, 364, 311, 0xf00b2230, 0xff315764);
        PortalScene.panel(canvas, 404, 157, 524, 311, 0xf00b2230, 0xff315764);
        canvas.text("ARTEFATO / OPERAÇÃO", 32, 143, 10, theme.accent(), false, 340);
        canvas.text("SUBATRIBUTOS / RESULTADO", 416, 143, 10, theme.accent(), false, 500);
        if (artifact == null) {
            PortalModel.Entry entry = state.entry();
            canvas.text("BANCADA DE EVOLUÇÃO", 40, 186, 17, theme.text(), false, 320);
            canvas.text(state.text(entry == null ? "Escolha um artefato da mochila ou um slot" : "ARTEFATO SELECIONADO"),
                    40, 222, 11, theme.mutedText(), false, 318);
            if (entry != null) {
                if (!entry.item().isEmpty()) canvas.item(entry.item(), 52, 257, 44);
                else canvas.texture(entry.icon().isEmpty() ? theme.tiers().get(entry.tier()).icon()
                        : entry.icon(), 52, 257, 44, 44, -1);
                canvas.text(state.text(entry.title()), 111, 264, 13, theme.text(), false, 244);
                canvas.text(state.text(entry.subtitle()), 111, 285, 10, theme.accent(), false, 244);
            } else {
                canvas.text("01  Abra a coleção", 40, 272, 12, theme.text(), false, 304);
                canvas.text("02  Selecione o artefato", 40, 305, 12, theme.text(), false, 304);
                canvas.text("03  Consulte as ações disponíveis", 40, 338, 12, theme.text(), false, 304);
            }
            canvas.text("AÇÕES DISPONÍVEIS", 423, 190, 12, theme.accent(), false, 470);
            if (entry == null) {
                canvas.text("Selecione um artefato para consultar as operações.", 423, 244, 11,
                        theme.mutedText(), false, 470);
            } else if (entry.actions().stream().noneMatch(action -> Set.of("upgrade", "reveal", "reroll")
                    .contains(action.id()))) {
                canvas.text("Equipe o artefato para liberar as operações disponíveis.", 423, 244, 11,
                        theme.mutedText(), false, 470);
            } else {
                canvas.text("Custos e requisitos são confirmados pelo servidor.", 423, 418, 10,
                        theme.mutedText(), false, 470);
            }
            return;
        }
        PortalModel.Entry entry = model.entry(artifact.entryId());
        String icon = artifact.icon().isEmpty() ? theme.tiers().get(artifact.tier()).icon() : artifact.icon();
        // The icon pulses only for the entry that was just committed. Offsetting by half its size
        // keeps it centred on (60, 175).
        int movingIconSize = artifact.entryId().equals(state.committedEntry)
                ? ArtifactFeedback.iconSize(state, 46, reduce) : 46;
        // Icon source order: the entry's item, then its remote icon URL with the local icon as
        // fallback, then the artifact's icon or its tier's default.
        if (entry != null && !entry.item().isEmpty()) {
            canvas.item(entry.item(), 60 - movingIconSize / 2, 175 - movingIconSize / 2, movingIconSize);
        } else {
            if (entry != null && !entry.iconUrl().isEmpty()) {
                canvas.remoteIcon(entry.iconUrl(), icon, 60 - movingIconSize / 2, 175 - movingIconSize / 2,
                        movingIconSize, -1);
            } else canvas.texture(icon, 60 - movingIconSize / 2, 175 - movingIconSize / 2, movingIconSize, movingIconSize, -1);
        }
        // Titles that wrap to more than two lines are cut to two.
        List<String> titleLines = canvas.lines(artifact.title(), 13, 270);
        for (int index = 0; index < Math.min(2, titleLines.size()); index++) {
            canvas.text(titleLines.get(index), 91, 148 + index * 15, 13, theme.text(), false, 270);
        }
        canvas.text(artifact.rarity(), 91, 178, 11, theme.tiers().get(artifact.tier()).color(), false, 270);
        // In reduced mode the bar shows level/maxLevel directly, or 0 when maxLevel is 0, which
        // avoids dividing by zero. Otherwise it uses the animated progress keyed by the artifact
        // id. Level 3 of 12 fills 85 px of the 340.
        double ratio = reduce ? artifact.evolution().maxLevel() > 0
                ? (double) artifact.evolution().level() / artifact.evolution().maxLevel() : 0
                : state.progress("artifact:" + artifact.id());
        GachaScene.rect(canvas, 32, 207, 340, 5, 0xff06121c);
        GachaScene.rect(canvas, 32, 207, 340 * ratio, 5, theme.accent());
        canvas.text("@artifact-level|" + artifact.evolution().level() + "|"
                + artifact.evolution().maxLevel(), 203, 192, 12, theme.text(), true, 332);
        canvas.text("Atual → Próximo", 32, 232, 12, theme.accent(), false, 270);
        List<ArtifactWorkshop.Comparison> comparisons = model.artifact().workshop().comparisons();
        if (comparisons.isEmpty()) canvas.text("Prévia não informada", 32, 272, 12, theme.mutedText(), false, 328);
        // Comparison rows are 37 px apart, two per page, using the page index clamped in controls.
        for (int index = state.workshopComparisonPage * 2;
             index < Math.min(comparisons.size(), state.workshopComparisonPage * 2 + 2); index++) {
            ArtifactWorkshop.Comparison comparison = comparisons.get(index);
            int y = 260 + index % 2 * 37;
            canvas.text(comparison.label(), 32, y, 11, theme.mutedText(), false, 328);
            canvas.text(comparison.current() + " → " + comparison.next(), 32, y + 16, 12, theme.text(), false, 328);
        }
        canvas.text("Materiais e custos", 32, 354, 12, theme.accent(), false, 268);
        ArtifactWorkshop.Operation operation = model.artifact().workshop().operation(state.workshopOperation);
        List<ArtifactWorkshop.Cost> costs = operation.costs();
        if (costs.isEmpty()) canvas.text("Custos não informados", 32, 391, 12, theme.mutedText(), false, 328);
        // Unmet costs get the "[-] " prefix and a reddish colour. When a cost has an icon, its
        // text moves from x 32 to x 66 and the width shrinks so the text still ends at x 368.
        for (int index = state.workshopCostPage * 2;
             index < Math.min(costs.size(), state.workshopCostPage * 2 + 2); index++) {
            ArtifactWorkshop.Cost cost = costs.get(index);
            int y = 383 + index % 2 * 37;
            if (!cost.icon().isBlank()) canvas.texture(cost.icon(), 32, y + 4, 24, 24, -1);
            int textX = cost.icon().isBlank() ? 32 : 66;
            canvas.text((cost.met() ? "[+] " : "[-] ") + state.text(cost.label()), textX, y,
                    11, cost.met() ? theme.text() : 0xffffaaa0, false, 368 - textX);
            canvas.text(cost.display(), textX, y + 16, 12, theme.mutedText(), false, 368 - textX);
        }
        canvas.text("Subatributos", 419, 149, 15, theme.accent(), false, 260);
        canvas.text((state.artifactPage + 1) + " / " + state.artifactPages, 779, 151, 12, theme.mutedText(), true, 80);
        // Detail lines use the same eleven-per-page split that controls used for artifactPages, 21
        // px apart.
        if (!state.artifactSub.isBlank()) {
            List<String> content = detail(state);
            for (int index = state.artifactPage * 11;
                 index < Math.min(content.size(), state.artifactPage * 11 + 11); index++) {
                canvas.text(content.get(index), 419, 180 + index % 11 * 21, 12, theme.text(), false, 482);
            }
        } else {
            for (int index = state.artifactPage * 3;
                 index < Math.min(artifact.subattributes().size(), state.artifactPage * 3 + 3); index++) {
                ArtifactPresentation.Subattribute sub = artifact.subattributes().get(index);
                ArtifactPresentation.Stat stat = sub.stat();
                // Card position must match the hit rectangle from controls: y = 182 + (index % 3)
                // * 90.
                int y = 182 + index % 3 * 90;
                boolean locked = sub.state().equals("locked");
                PortalScene.panel(canvas, 419, y, 482, 80, locked ? 0xff0c1d29 : 0xff14303d,
                        locked ? 0xff324653 : theme.secondary());
                if (stat != null && !stat.icon().isBlank()) canvas.texture(stat.icon(), 431, y + 24, 28, 28, -1);
                else canvas.text(locked ? "×" : stat == null ? "?" : "+", 445, y + 24, 22,
                        theme.mutedText(), true, 32);
                // Without a stat, a locked subattribute shows its unlock level and any other shows
                // as unrevealed; with a stat, its label and value are shown.
                canvas.text(stat == null ? locked ? "@artifact-locked-level|" + sub.unlockLevel()
                                : "Subatributo não revelado" : stat.label(), 475, y + 12, 12,
                        theme.text(), false, 408);
                canvas.text(stat == null ? state.text(locked ? "Evolua para desbloquear"
                                : "Selecione uma ação de revelação") : stat.valueText(state.language),
                        475, y + 34, 13, locked ? theme.mutedText() : theme.accent(), false, 408);
                canvas.text("Clique para detalhes", 475, y + 60, 10, theme.mutedText(), false, 408);
                // Subattributes whose ids are in changedSubattributes get the commit flash over
                // their card.
                if (state.changedSubattributes.contains(sub.id())) {
                    ArtifactFeedback.draw(canvas, state, 419, y, 482, 80, reduce);
                }
            }
            if (artifact.subattributes().isEmpty()) {
                canvas.text("Nenhum subatributo", 660, 285, 14, theme.mutedText(), true, 480);
            }
        }
        // The committed artifact's header area gets the same flash, drawn last so it sits above
        // the icon and level bar.
        if (artifact.entryId().equals(state.committedEntry)) {
            ArtifactFeedback.draw(canvas, state, 20, 136, 364, 80, reduce);
        }
    }
}
