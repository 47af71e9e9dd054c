/*
 * Shows a searchable, scrollable list of ids from a registry of the client level and stores the
 * clicked id as a tool option in EditorPrefs, then closes. The id list is rebuilt only when the
 * search text changes. This also happens on the first frame, because lastFilter starts as null and
 * never equals the filter. The selected row is drawn from the stored option each frame.
 */
package com.melvora.core.builder.client.editor;

import com.melvora.core.builder.client.ui.BuilderTheme;
import com.melvora.core.builder.client.ui.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class BiomeModal implements BuilderEditorScreen.Modal {
    private final ModalFrame frame = new ModalFrame();
    private final BuilderEditorScreen screen;
    private final String tool;
    private final String key;
    private String filter = "";
    private List<ResourceLocation> biomes = List.of();
    private String lastFilter;

    BiomeModal(BuilderEditorScreen screen, String tool, String key) {
        this.screen = screen;
        this.tool = tool;
        this.key = key;
    }

    @Override
    public boolean render(Ui ui, int sw, int sh) {
        if (!frame.begin(ui, sw, sh, 280, 280, "biome", BuilderTheme.tr("championsbuilder.option.biome"))) {
            return false;
        }
        int x = frame.contentX(), y = frame.contentY(), cw = frame.contentW(), ch = frame.contentH();
        filter = ui.textField("biome.search", x, y, cw, filter,
                BuilderTheme.tr("championsbuilder.ui.search"), 48);
        if (!filter.equals(lastFilter)) {
            lastFilter = filter;
            var ids = new ArrayList<ResourceLocation>();
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Without a loaded level the list stays empty.
            if (level != null) ids.addAll(level.m_9598_().m_175515_(Registries.f_256952_).m_6566_());
            ids.sort((a, b) -> a.toString().compareTo(b.toString()));
            String query = filter.toLowerCase(Locale.ROOT);
            // Ids are sorted by their full string, and each is kept if it contains the lower-cased
            // query as a substring.
            biomes = ids.stream().filter(id -> id.toString().contains(query)).toList();
            // Scrolling resets so that each new result list starts at its top.
            ui.resetScroll("biome.list");
        }
        // The highlighted row is the stored option, which defaults to "minecraft:plains" when none
        // is set.
        String current = EditorPrefs.get().option(tool, key, "minecraft:plains");
        int list = y + 20, listH = ch - 20, row = 14;
        int scroll = ui.scrollArea("biome.list", x, list, cw, listH, biomes.size() * row);
        ui.g.m_280588_(x, list, x + cw, list + listH);
        for (int i = 0; i < biomes.size(); i++) {
            int ry = list + i * row - scroll;
            if (ry + row < list || ry > list + listH) continue;
            var id = biomes.get(i);
            boolean active = id.toString().equals(current);
            if (active) {
                BuilderTheme.plate(ui.g, x, ry, cw - 4, row - 1, -316327351, 2);
            } else if (ui.hovered(x, ry, cw - 4, row - 1)) {
                BuilderTheme.plate(ui.g, x, ry, cw - 4, row - 1, -265600429, 2);
            }
            String translation = "biome." + id.m_135827_() + "." + id.m_135815_();
            String label = Component.m_237115_(translation).getString();
            // If the lookup returns its own key, no translation exists and the raw id is shown;
            // otherwise the translated name is followed by the id.
            label = label.equals(translation) ? id.toString() : label + "  (" + id + ")";
            ui.textClipped(BuilderTheme.text(label), x + 4, ry + 3, cw - 12,
                    active ? -1325720 : -1774093);
            if (ui.clicked(x, ry, cw - 4, row - 1)) {
                EditorPrefs.get().put(tool, key, id.toString());
                // Clearing the screen's modal closes this dialog once the choice has been stored.
                screen.modal = null;
            }
        }
        ui.g.m_280618_();
        return true;
    }
}
