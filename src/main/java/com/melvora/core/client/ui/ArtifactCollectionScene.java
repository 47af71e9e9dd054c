/*
 * Lays out and draws the artifact collection popup of the portal UI: an eight-per-page, two-column
 * list of inventory artifacts and a detail panel with up to six equip-slot buttons. controls
 * builds the clickable hit areas and draw paints the same geometry, so both must keep the same
 * coordinates, paging and slot filtering. Both read everything from PortalState and get entries
 * through items, which moves slot-compatible ones forward when a target slot is set. Both also
 * shift content downward while the popup animates in.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.ArtifactPresentation;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ArtifactCollectionScene {
    private ArtifactCollectionScene() {
    }

    /**
     * Any language value other than the three listed codes falls back to the English text.
     */
    private static String tr(PortalState s, String pt, String en, String es, String fr) {
        return switch (s.language) {
            case "pt_br" -> pt;
            case "es_es" -> es;
            case "fr_fr" -> fr;
            default -> en;
        };
    }

    /**
     * Maps a slot id such as slot_3 or slot-3 to action id equip_3 by dropping the five-character
     * prefix, then returns the entry's first action with that id; null for a null entry, another
     * prefix or no matching action.
     */
    private static PortalModel.Action equip(PortalModel.Entry entry, String slot) {
        if (entry == null || (!slot.startsWith("slot_") && !slot.startsWith("slot-"))) {
            return null;
        }
        String id = "equip_" + slot.substring(5);
        return entry.actions().stream().filter(action -> action.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Sorts a new list so the state's own entry order is untouched; List.sort is stable, so each
     * group keeps its original order.
     */
    private static List<PortalModel.Entry> items(PortalState s) {
        ArrayList<PortalModel.Entry> result = new ArrayList<>(s.artifactEntries());
        if (!s.artifactTargetSlot.isEmpty()) {
            // Entries that can be equipped into the target slot come first
            result.sort(Comparator.comparingInt(entry -> {
                PortalModel.Action action = equip(entry, s.artifactTargetSlot);
                // An entry ranks first only if it has the equip action for the target slot and the
                // model permits it.
                return action != null && s.model().permitted(entry, action) ? 0 : 1;
            }));
        }
        return result;
    }

    /**
     * Hit keys are back, entry:<id>, the two page arrows and action:equip_<n>, each enabled by the
     * same rules draw uses to style them.
     */
    public static List<PortalScene.Hit> controls(PortalState s) {
        ArrayList<PortalScene.Hit> hits = new ArrayList<>();
        List<PortalModel.Entry> items = items(s);
        PortalModel.Entry choice = s.artifactSelection();
        hits.add(new PortalScene.Hit("back", "×", 841, 112, 34, 31, true));
        // Page p covers indexes 8p to 8p + 7; parity picks the column and (i % 8) / 2 the row,
        // e.g. i = 13 gives x 342, y 179 + 2 * 64 = 307.
        for (int i = s.artifactCollectionPage * 8; i < Math.min(items.size(), s.artifactCollectionPage * 8 + 8); i++) {
            PortalModel.Entry entry = items.get(i);
            int x = 88 + i % 2 * 254;
            int y = 179 + i % 8 / 2 * 64;
            hits.add(new PortalScene.Hit("entry:" + entry.id(), entry.title(), x, y, 246, 58, true));
        }
        hits.add(new PortalScene.Hit("artifact-collection-prev", "←", 88, 449, 42, 29, s.artifactCollectionPage > 0));
        // Next is enabled only while another page exists: 9 items on page 0 give 8 < 9, so it is
        // enabled.
        hits.add(new PortalScene.Hit("artifact-collection-next", "→", 538, 449, 42, 29, (s.artifactCollectionPage + 1) * 8 < items.size()));
        // Slot buttons exist only while an artifact is selected.
        if (choice != null) {
            for (ArtifactPresentation.Slot slot : s.model().artifact().slots()) {
                int n = slotNumber(slot.id());
                // Only slots 1 to 6 fit the two-column, three-row grid; ids that do not parse give
                // -1 and are skipped.
                if (n < 1 || n > 6) {
                    continue;
                }
                PortalModel.Action action = equip(choice, slot.id());
                // Slot n sits at column (n - 1) % 2 and row (n - 1) / 2, e.g. slot 5 at x 622, y
                // 401; it is enabled only if the action exists, nothing is pending and the model
                // permits it.
                hits.add(new PortalScene.Hit("action:equip_" + n, tr(s, "Slot ", "Slot ", "Ranura ", "Emplacement ") + n,
                        622 + (n - 1) % 2 * 122, 325 + (n - 1) / 2 * 38, 114, 32,
                        action != null && !s.pending && s.model().permitted(choice, action)));
            }
        }
        // Slide offset starts at 15 times the motion style's movement and falls linearly to 0 once
        // artifactPopupAge reaches 1; e.g. age 0.6 and movement 1.0 give round(0.4 * 15) = 6.
        int motion = (int) Math.round((1.0 - Math.min(1.0, s.artifactPopupAge)) * 15.0 * s.model().motionStyle().movement());
        // Hits are rebuilt with the offset so click areas follow the panel as it slides.
        return hits.stream()
                .map(hit -> new PortalScene.Hit(hit.key(), hit.label(), hit.x(), hit.y() + motion, hit.w(), hit.h(), hit.enabled()))
                .toList();
    }

    /**
     * Returns the number after a slot_ or slot- prefix, or -1 for any other prefix or a
     * non-numeric suffix such as slot_a.
     */
    private static int slotNumber(String id) {
        try {
            return id.startsWith("slot_") || id.startsWith("slot-") ? Integer.parseInt(id.substring(5)) : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    public static void draw(GachaScene.Canvas base, PortalState s, boolean reduced) {
        PortalModel m = s.model();
        GachaTheme t = m.theme();
        // reduced pins phase to 1, so the popup shows fully opaque and unshifted from the first
        // frame.
        double phase = reduced ? 1.0 : Math.min(1.0, s.artifactPopupAge);
        GachaScene.rect(base, 0, 81, 960, 439, PortalScene.alpha(0x06131D, 0.77 * phase));
        // Everything after this is drawn through c under one vertical transform matching the
        // offset in controls; popTransform at the end undoes it.
        OpacityCanvas c = new OpacityCanvas(base, phase);
        c.pushTransform(0, (1.0 - phase) * 15.0 * m.motionStyle().movement(), 0, 1);
        ChampionsPortalStyle.panel(c, 66, 102, 828, 395, 0xF30A1C2A, t.accent());
        GachaScene.rect(c, 86, 160, 788, 1, PortalScene.alpha(t.accent(), 0.4));
        c.text(tr(s, "COLEÇÃO / INVENTÁRIO", "COLLECTION / INVENTORY", "COLECCIÓN / INVENTARIO", "COLLECTION / INVENTAIRE"), 89, 118, 17, t.text(), false, 630);
        c.text(tr(s, "Somente artefatos válidos presentes no inventário", "Only valid artifacts in your inventory", "Solo artefactos válidos del inventario", "Artefacts valides présents dans l'inventaire"), 89, 143, 10, t.mutedText(), false, 685);
        // count is the unsorted entry total; the singular label is used only for exactly 1.
        int count = s.artifactEntries().size();
        c.text(count + " " + tr(s, count == 1 ? "ARTEFATO" : "ARTEFATOS", count == 1 ? "ARTIFACT" : "ARTIFACTS", count == 1 ? "ARTEFACTO" : "ARTEFACTOS", count == 1 ? "ARTEFACT" : "ARTEFACTS"), 566, 170, 9, t.accent(), true, 180);

        List<PortalModel.Entry> items = items(s);
        for (int i = s.artifactCollectionPage * 8; i < Math.min(items.size(), s.artifactCollectionPage * 8 + 8); i++) {
            PortalModel.Entry entry = items.get(i);
            int x = 88 + i % 2 * 254, y = 179 + i % 8 / 2 * 64;
            boolean selected = entry.id().equals(s.selected);
            double hover = s.highlight("entry:" + entry.id());
            int color = t.tiers().get(entry.tier()).color();
            // Background mixes toward the lighter colour by the larger of 40% of hover and 0.36
            // when selected; e.g. hover 0.5, unselected gives 0.2.
            ChampionsPortalStyle.panel(c, x, y, 246, 58, UiTheme.mix(0xF0102A39, 0xF0224250, (float) Math.max(hover * 0.4, selected ? 0.36 : 0)), selected ? color : 0xFF35505C);
            GachaScene.rect(c, x + 3, y + 5, 2, 48, color);
            ChampionsPortalStyle.plate(c, x + 10, y + 8, 42, 42, 2, 0xC5081520);
            // An item stack is preferred; otherwise the entry's icon, or the tier icon when the
            // entry has none.
            if (!entry.item().isEmpty()) {
                c.item(entry.item(), x + 17, y + 14, 29);
            } else {
                c.texture(entry.icon().isEmpty() ? t.tiers().get(entry.tier()).icon() : entry.icon(), x + 17, y + 14, 29, 29, 0xFFFFFFFF);
            }
            c.text(s.text(entry.title()), x + 60, y + 11, 11, t.text(), false, 176);
            // A blank subtitle falls back to the tier label.
            String subtitle = s.text(entry.subtitle()).isBlank() ? t.tiers().get(entry.tier()).label() : s.text(entry.subtitle());
            // The ready test matches the sort in items, so rows marked ready are the ones listed
            // first.
            if (!s.artifactTargetSlot.isEmpty()) {
                PortalModel.Action action = equip(entry, s.artifactTargetSlot);
                boolean ready = action != null && m.permitted(entry, action);
                subtitle = (ready ? tr(s, "COMPATÍVEL · ", "READY · ", "COMPATIBLE · ", "COMPATIBLE · ")
                        : tr(s, "INDISPONÍVEL · ", "UNAVAILABLE · ", "NO DISPONIBLE · ", "INDISPONIBLE · ")) + subtitle;
            }
            c.text(subtitle, x + 60, y + 34, 9, color, false, 176);
            if (selected) {
                GachaScene.rect(c, x + 60, y + 53, 170, 2, color);
            }
        }
        // Fewer than 3 items leave empty space below the list, which holds a three-step guide
        // instead.
        if (items.isEmpty()) {
            ChampionsPortalStyle.panel(c, 105, 214, 457, 175, 0xE9102B39, 0xFF426573);
            c.text("◇", 333, 235, 35, t.accent(), true, 360);
            c.text(tr(s, "Nenhum artefato no inventário", "No artifacts in your inventory", "No hay artefactos en el inventario", "Aucun artefact dans l'inventaire"), 333, 286, 15, t.text(), true, 430);
            c.text(tr(s, "Obtenha um artefato e abra a coleção novamente.", "Obtain an artifact, then reopen this collection.", "Consigue un artefacto y vuelve a abrir la colección.", "Obtenez un artefact, puis rouvrez la collection."), 333, 321, 10, t.mutedText(), true, 430);
        } else if (items.size() < 3) {
            GachaScene.rect(c, 103, 286, 458, 1, PortalScene.alpha(t.secondary(), 0.35));
            c.text(tr(s, "SELEÇÃO RÁPIDA", "QUICK EQUIP", "EQUIPAR RÁPIDO", "ÉQUIPEMENT RAPIDE"), 105, 302, 10, t.accent(), false, 448);
            c.text(tr(s, "01  Escolha um artefato do inventário", "01  Choose an artifact in your inventory", "01  Elige un artefacto del inventario", "01  Choisissez un artefact de l'inventaire"), 105, 337, 10, t.text(), false, 454);
            c.text(tr(s, "02  Confira os slots disponíveis ao lado", "02  Check available slots on the right", "02  Comprueba las ranuras disponibles", "02  Vérifiez les emplacements disponibles"), 105, 367, 10, t.text(), false, 454);
            c.text(tr(s, "03  Confirme para equipar sem sair do loadout", "03  Confirm to equip without leaving the loadout", "03  Confirma sin salir del equipo", "03  Confirmez sans quitter l'équipement"), 105, 397, 10, t.text(), false, 454);
        }

        ChampionsPortalStyle.panel(c, 606, 179, 266, 266, 0xF00C2635, 0xFF385967);
        PortalModel.Entry chosen = s.artifactSelection();
        if (chosen == null) {
            c.text(tr(s, "ESCOLHA UM ARTEFATO", "CHOOSE AN ARTIFACT", "ELIGE UN ARTEFACTO", "CHOISISSEZ UN ARTEFACT"), 622, 198, 12, t.accent(), false, 235);
            c.text(tr(s, "Toque em um item à esquerda", "Select an item on the left", "Selecciona un objeto a la izquierda", "Choisissez un objet à gauche"), 622, 237, 10, t.mutedText(), false, 234);
        } else {
            int color = t.tiers().get(chosen.tier()).color();
            if (!chosen.item().isEmpty()) {
                c.item(chosen.item(), 624, 199, 34);
            } else {
                c.texture(chosen.icon().isEmpty() ? t.tiers().get(chosen.tier()).icon() : chosen.icon(), 624, 199, 34, 34, 0xFFFFFFFF);
            }
            c.text(s.text(chosen.title()), 665, 199, 12, t.text(), false, 193);
            c.text(t.tiers().get(chosen.tier()).label(), 665, 219, 9, color, false, 193);
            GachaScene.rect(c, 622, 242, 234, 1, PortalScene.alpha(color, 0.55));
            List<String> facts = chosen.facts();
            for (int i = 0; i < Math.min(3, facts.size()); i++) {
                c.text(s.text(facts.get(i)), 622, 252 + i * 16, 9, t.mutedText(), false, 234);
            }
            c.text(tr(s, "EQUIPAR EM", "EQUIP IN", "EQUIPAR EN", "ÉQUIPER DANS"), 622, 307, 10, t.accent(), false, 234);
            if (!s.artifactTargetSlot.isEmpty()) {
                c.text(tr(s, "Slot escolhido destacado", "Chosen slot highlighted", "Ranura elegida resaltada", "Emplacement choisi surligné"), 855, 307, 8, t.mutedText(), true, 130);
            }
            for (ArtifactPresentation.Slot slot : m.artifact().slots()) {
                int n = slotNumber(slot.id());
                if (n < 1 || n > 6) {
                    continue;
                }
                PortalModel.Action action = equip(chosen, slot.id());
                int x = 622 + (n - 1) % 2 * 122, y = 325 + (n - 1) / 2 * 38;
                boolean enabled = action != null && !s.pending && m.permitted(chosen, action);
                // Edge colour priority: the target slot gets the accent, then ornamental slots
                // gold, else the secondary colour.
                int edge = slot.id().equals(s.artifactTargetSlot) ? t.accent() : slot.family().equals("ornamental") ? 0xFFFFC45C : t.secondary();
                ChampionsPortalStyle.panel(c, x, y, 114, 32, enabled ? 0xF0183642 : 0xF00F202C, edge);
                // Any family other than ornamental is labelled FUND.
                c.text(n + " · " + s.text(slot.family().equals("ornamental") ? "ORN." : "FUND."), x + 57, y + 8, 10, enabled ? t.text() : t.mutedText(), true, 104);
            }
        }
        // Page total rounds count up to whole pages and shows at least 1, e.g. 9 artifacts give (9
        // + 7) / 8 = 2.
        c.text(tr(s, "Página", "Page", "Página", "Page") + " " + (s.artifactCollectionPage + 1) + " / " + Math.max(1, (count + 7) / 8), 334, 456, 10, t.mutedText(), true, 330);
        String instruction = tr(s, "Clique para selecionar · confirme para equipar", "Select an item · confirm to equip", "Selecciona un objeto · confirma para equipar", "Choisissez un objet · confirmez pour équiper");
        // When the chosen artifact cannot go into the target slot and its action gives a reason,
        // that reason replaces the generic hint.
        if (chosen != null && !s.artifactTargetSlot.isEmpty()) {
            PortalModel.Action action = equip(chosen, s.artifactTargetSlot);
            if (action != null && !m.permitted(chosen, action) && !action.reason().isBlank()) {
                instruction = s.text(action.reason());
            }
        }
        c.text(instruction, 622, 456, 9, t.mutedText(), false, 250);
        c.popTransform();
    }
}
