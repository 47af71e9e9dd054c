/*
 * One modal edits either the block pattern or the block mask, chosen by the mask flag, and writes
 * every change straight into the shared EditorPrefs. Each render draws a search field and a
 * category dropdown. It rebuilds the filtered block list only when the filter text or category has
 * changed, then draws a scrolling icon grid and a row of recent blocks, and finally a right-hand
 * panel for pattern entries and presets or for the mask list. Grid and recent clicks go through
 * add and addState, which turn a block into either a mask id or a weighted pattern entry. Block
 * lists are cached in static fields, so they are built once and shared by every instance.
 */
package com.melvora.core.builder.client.editor;

import com.melvora.core.builder.client.ui.BuilderTheme;
import com.melvora.core.builder.client.ui.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Block search/picker modal: category dropdown + installed-block grid + recents,
 *  the mask tag/block list editor, and the pattern entry/preset editor. */
final class PickerModal implements BuilderEditorScreen.Modal {
    /**
     * True makes clicks add ids to the mask list and shows the mask panel; false makes them edit
     * pattern entries and shows the pattern and preset panel.
     */
    private final boolean mask;
    private final ModalFrame frame = new ModalFrame();

    private String filter = "";
    private List<Block> filtered = List.of();
    /**
     * Starts null, so the first render always sees a changed filter, because "" never equals null,
     * and fills the filtered list.
     */
    private String lastFilter;

    private static final String[] CATEGORIES = {"all", "building", "colored", "natural", "functional", "redstone", "modded"};
    /**
     * Static, so the chosen category survives closing and reopening the modal, while lastCategory
     * starts at -1 in each instance to force the first rebuild.
     */
    private static int category;
    private int lastCategory = -1;
    /**
     * Built lazily on first use and never rebuilt afterwards.
     */
    private static List<Block> allBlocks;
    /**
     * Holds only non-empty results, so a category that came back empty is computed again on the
     * next request.
     */
    private static final Map<String, List<Block>> CATEGORY_BLOCKS = new HashMap<>();
    /**
     * Name of the preset most recently loaded or saved in this instance, or null; it drives the
     * preset dropdown's selection.
     */
    private String activePreset;

    PickerModal(BuilderEditorScreen owner, boolean mask) {
        this.mask = mask;
    }

    /**
     * Collects registry blocks in registry iteration order the first time it is called, and
     * afterwards returns the same cached list.
     */
    private static List<Block> blocks() {
        if (allBlocks == null) {
            List<Block> list = new ArrayList<>();
            for (Block b : BuiltInRegistries.f_256975_) {
                // Blocks that pass this state check are skipped, except the single named block,
                // which is always kept.
                if (b.m_49966_().m_60795_() && b != Blocks.f_50016_) continue;
                list.add(b);
            }
            allBlocks = list;
        }
        return allBlocks;
    }

    /**
     * "all" returns the full list directly; the other keys are built once into an ordered,
     * duplicate-free list and cached when non-empty.
     */
    private static List<Block> categoryBlocks(String cat) {
        if (cat.equals("all")) return blocks();
        List<Block> cached = CATEGORY_BLOCKS.get(cat);
        if (cached != null) return cached;
        LinkedHashSet<Block> set = new LinkedHashSet<>();
        if (cat.equals("modded")) {
            for (Block b : blocks()) {
                // A block counts as modded when its registry id's namespace is anything other than
                // "minecraft".
                if (!BuiltInRegistries.f_256975_.m_7981_(b).m_135827_().equals("minecraft")) {
                    set.add(b);
                }
            }
        } else {
            try {
                Minecraft mc = Minecraft.m_91087_();
                // Tab contents are rebuilt only when a player and a level both exist; otherwise
                // the tabs are read in their current state.
                if (mc.f_91074_ != null && mc.f_91073_ != null) {
                    CreativeModeTabs.m_269226_(
                            mc.f_91074_.f_108617_.m_247016_(), false, mc.f_91073_.m_9598_());
                }
                ResourceKey<CreativeModeTab> key = switch (cat) {
                    case "building" -> CreativeModeTabs.f_256788_;
                    case "colored" -> CreativeModeTabs.f_256725_;
                    case "natural" -> CreativeModeTabs.f_256776_;
                    case "functional" -> CreativeModeTabs.f_256791_;
                    // "redstone", and any other key not listed here, falls through to this tab.
                    default -> CreativeModeTabs.f_257028_;
                };
                for (ItemStack stack
                        : BuiltInRegistries.f_279662_.m_123013_(key).m_260957_()) {
                    // Only stacks whose item is a BlockItem contribute, and the LinkedHashSet
                    // keeps first-seen order while dropping repeats.
                    if (stack.m_41720_() instanceof BlockItem bi) set.add(bi.m_40614_());
                }
            } catch (RuntimeException ignored) {
                // creative tabs unavailable; keep whatever was collected so far
            }
        }
        List<Block> out = List.copyOf(set);
        // An empty result, for example when the tabs threw or had no contents yet, is left
        // uncached so a later call can try again.
        if (!out.isEmpty()) CATEGORY_BLOCKS.put(cat, out);
        return out;
    }

    @Override
    public boolean render(Ui ui, int sw, int sh) {
        // A false result from the frame ends this render with false and draws nothing further.
        if (!frame.begin(ui, sw, sh, 470, 300, mask ? "mask" : "pattern",
                BuilderTheme.tr(mask ? "championsbuilder.ui.edit_mask" : "championsbuilder.ui.edit_pattern"))) {
            return false;
        }
        GuiGraphics g = ui.g;
        EditorPrefs prefs = EditorPrefs.get();
        int x = frame.contentX(), y = frame.contentY();
        int w = frame.contentW(), h = frame.contentH();
        // The grid takes 60% of the content width, so w = 450 gives gridW = 270, and the right
        // panel gets the remainder.
        int gridW = (int) (w * 0.6F);

        int catW = 92;
        filter = ui.textField("picker.search", x, y, gridW - catW - 3, filter,
                BuilderTheme.tr("championsbuilder.ui.search_blocks"), 48);
        List<Component> catLabels = new ArrayList<>();
        for (String s : CATEGORIES) catLabels.add(BuilderTheme.tr("championsbuilder.category." + s));
        category = ui.select("picker.category", x + gridW - catW, y, catW, null, category, catLabels);

        // Filtering runs only when the text or category actually changed, not on every frame.
        if (!filter.equals(lastFilter) || category != lastCategory) {
            lastFilter = filter;
            lastCategory = category;
            String f = filter.toLowerCase(Locale.ROOT).trim();
            List<Block> list = new ArrayList<>();
            // Clamps the stored index into range before using it as a category key.
            String catKey = CATEGORIES[Math.max(0, Math.min(CATEGORIES.length - 1, category))];
            for (Block b : categoryBlocks(catKey)) {
                if (f.isEmpty()) { list.add(b); continue; }
                String id = BuiltInRegistries.f_256975_.m_7981_(b).toString();
                // Matches the lowercased filter against the full registry id or the lowercased
                // display name, so "oak" matches "minecraft:oak_planks".
                if (id.contains(f) || b.m_49954_().getString().toLowerCase(Locale.ROOT).contains(f)) list.add(b);
            }
            filtered = list;
            // The scroll position is reset so a new result list starts at its top.
            ui.resetScroll("picker.grid");
        }

        // grid
        int gy = y + 20, gh = h - 20 - 24;
        // per is the number of columns, at least 1, and rows is a ceiling division; gridW = 270
        // gives (264) / 20 = 13 columns, so 30 blocks take 3 rows.
        int cell = 20, per = Math.max(1, (gridW - 6) / cell);
        int rows = (filtered.size() + per - 1) / per;
        int scroll = ui.scrollArea("picker.grid", x, gy, gridW, gh, rows * cell + 4);
        BuilderTheme.plate(g, x, gy, gridW, gh, 0x700B141D, 2);
        // Scissors drawing to the grid viewport until the matching call after the loop.
        g.m_280588_(x, gy, x + gridW, gy + gh);
        for (int i = 0; i < filtered.size(); i++) {
            int row = i / per, col = i % per;
            int bx = x + 3 + col * cell, by = gy + 2 + row * cell - scroll;
            // Cells fully outside the scissored viewport are skipped, so only visible icons are
            // drawn, and only the visible part of a cell is clickable.
            if (by + cell < gy || by > gy + gh) continue;
            Block block = filtered.get(i);
            boolean hov = ui.hovered(bx, by, cell - 1, cell - 1);
            if (hov) {
                BuilderTheme.plate(g, bx, by, cell - 1, cell - 1, BuilderTheme.FACE_HOVER, 2);
                ui.tooltip(BuilderTheme.text(block.m_49954_().getString() + "  ("
                        + BuiltInRegistries.f_256975_.m_7981_(block) + ")"));
            }
            String state = BlockStateParser.m_116769_(block.m_49966_());
            OptionsPanel.blockIcon(g, state, bx + 2, by + 2, 16);
            // The click test is also bounded to gy..gy+gh, so a partly scrolled-off cell only
            // reacts inside the viewport.
            if (ui.clickedWithin(bx, by, cell - 1, cell - 1, gy, gy + gh)) add(prefs, block, ui.shiftClick());
        }
        g.m_280618_();

        // recently used blocks
        int ry = gy + gh + 4;
        ui.text(BuilderTheme.tr("championsbuilder.ui.recent"), x, ry + 4, BuilderTheme.MUTED);
        int rx = x + ui.width(BuilderTheme.tr("championsbuilder.ui.recent")) + 6;
        for (String s : prefs.recentBlocks) {
            // Recent icons stop at the grid's right edge instead of spilling into the right panel.
            if (rx + 18 > x + gridW) break;
            if (ui.hovered(rx, ry, 18, 18)) BuilderTheme.plate(g, rx, ry, 18, 18, BuilderTheme.FACE_HOVER, 2);
            OptionsPanel.blockIcon(g, s, rx + 1, ry + 1, 16);
            // Recents are stored as state strings, so they go through addState rather than add.
            if (ui.clicked(rx, ry, 18, 18)) addState(prefs, s, ui.shiftClick());
            rx += 19;
        }

        // right panel: pattern entries or mask list
        int rxx = x + gridW + 8, rww = w - gridW - 8;
        if (mask) renderMaskEntries(ui, prefs, rxx, y, rww, h);
        else renderPatternEntries(ui, prefs, rxx, y, rww, h);
        return true;
    }

    /**
     * In mask mode the plain block id is added once, and the mask mode is switched to ONLY unless
     * it is already ONLY or EXCEPT, so the list takes effect; in pattern mode the block's default
     * state string is added.
     */
    private void add(EditorPrefs prefs, Block block, boolean shift) {
        if (mask) {
            String id = BuiltInRegistries.f_256975_.m_7981_(block).toString();
            if (!prefs.maskBlocks.contains(id)) prefs.maskBlocks.add(id);
            if (!prefs.maskMode.equals("ONLY") && !prefs.maskMode.equals("EXCEPT")) prefs.maskMode = "ONLY";
        } else addState(prefs, BlockStateParser.m_116769_(block.m_49966_()), shift);
    }

    /**
     * For the mask, any property part is cut off at '[', so "minecraft:oak_stairs[facing=north]"
     * becomes "minecraft:oak_stairs"; this path neither changes the mask mode nor records a
     * recent.
     */
    private void addState(EditorPrefs prefs, String state, boolean shift) {
        if (mask) {
            int bracket = state.indexOf('[');
            String id = bracket < 0 ? state : state.substring(0, bracket);
            if (!prefs.maskBlocks.contains(id)) prefs.maskBlocks.add(id);
            return;
        }
        // A shift-click replaces the whole pattern with just this state.
        if (shift) prefs.pattern.clear();
        for (EditorPrefs.Entry e : prefs.pattern) {
            // An existing entry with the same state gains 1 weight, capped at 100, instead of
            // becoming a duplicate.
            if (e.state.equals(state)) { e.weight = Math.min(100, e.weight + 1); prefs.remember(state); return; }
        }
        // The pattern holds at most 32 entries; once full, a new state is not added but is still
        // recorded as recent.
        if (prefs.pattern.size() < 32) prefs.pattern.add(new EditorPrefs.Entry(state, 1));
        prefs.remember(state);
    }

    private void renderPatternEntries(Ui ui, EditorPrefs prefs, int x, int y, int w, int h) {
        GuiGraphics g = ui.g;
        String[] modes = {"RANDOM", "NOISE", "GRADIENT_Y", "CHECKER"};
        List<Component> labels = new ArrayList<>();
        for (String m : modes) labels.add(BuilderTheme.tr("championsbuilder.pattern." + m.toLowerCase(Locale.ROOT)));
        // An unrecognised stored mode shows as the first option.
        int modeIdx = Math.max(0, Arrays.asList(modes).indexOf(prefs.patternMode));
        int nm = ui.select("picker.mode", x, y, w, BuilderTheme.tr("championsbuilder.ui.mode"), modeIdx, labels);
        if (nm != modeIdx) prefs.patternMode = modes[nm];

        int cy = y + 20;
        // The scale slider appears only for NOISE and pushes the entry list down by 20 pixels.
        if (prefs.patternMode.equals("NOISE")) {
            prefs.patternScale = ui.slider("picker.scale", x, cy, w,
                    BuilderTheme.tr("championsbuilder.ui.noise_scale"), prefs.patternScale, 0.25F, 8.0F, 0.25F, "x");
            cy += 20;
        }

        // Leaves 62 pixels at the bottom for the preset controls and the hint line.
        int listH = y + h - cy - 62;
        int rowH = 20;
        int total = 0;
        for (EditorPrefs.Entry e : prefs.pattern) total += e.weight;
        int scroll = ui.scrollArea("picker.entries", x, cy, w, listH, prefs.pattern.size() * rowH);
        g.m_280588_(x, cy, x + w, cy + listH);
        // Removals are collected and applied after the loop so indices do not shift while
        // iterating.
        List<EditorPrefs.Entry> toRemove = new ArrayList<>();
        for (int i = 0; i < prefs.pattern.size(); i++) {
            EditorPrefs.Entry e = prefs.pattern.get(i);
            int ey = cy + i * rowH - scroll;
            if (ey + rowH < cy || ey > cy + listH) continue;
            BuilderTheme.plate(g, x, ey, w - 4, rowH - 2, 0x900B141D, 2);
            OptionsPanel.blockIcon(g, e.state, x + 2, ey + 1, 16);
            String name = e.state.startsWith("minecraft:") ? e.state.substring(10) : e.state;
            // Share of the summed weight, rounded, so weights 1, 1 and 2 show 25%, 25% and 50%;
            // rounded values need not add up to 100.
            int pct = total == 0 ? 0 : Math.round(e.weight * 100F / total);
            ui.textClipped(BuilderTheme.text(name), x + 21, ey + 1, w - 76, BuilderTheme.TEXT);
            ui.text(BuilderTheme.text(pct + "%"), x + 21, ey + 10, BuilderTheme.MUTED);
            int bx = x + w - 54;
            // Minus is enabled only above weight 1, plus only below 100, and remove only while
            // more than one entry exists, so these buttons never empty the pattern.
            if (ui.iconButton("pick.minus." + i, bx, ey + 2, 13, "minus", null, false, e.weight > 1)) e.weight--;
            ui.text(BuilderTheme.text(Integer.toString(e.weight)), bx + 15, ey + 5, BuilderTheme.GOLD);
            if (ui.iconButton("pick.plus." + i, bx + 26, ey + 2, 13, "plus", null, false, e.weight < 100)) e.weight++;
            if (ui.iconButton("pick.rm." + i, bx + 40, ey + 2, 13, "close", null, false, prefs.pattern.size() > 1)) toRemove.add(e);
        }
        g.m_280618_();
        prefs.pattern.removeAll(toRemove);

        // presets
        renderPresets(ui, prefs, x, y + h - 58, w);
        ui.textClipped(BuilderTheme.tr("championsbuilder.ui.picker_hint"), x, y + h - 14, w, 0xFF5D6B78);
    }

    private void renderPresets(Ui ui, EditorPrefs prefs, int x, int y, int w) {
        List<String> names = new ArrayList<>(prefs.presets.keySet());
        List<Component> labels = new ArrayList<>();
        for (String n : names) labels.add(BuilderTheme.text(n));
        // -1 means no selection, either because nothing is active or because the active name is no
        // longer in the map.
        int cur = activePreset == null ? -1 : names.indexOf(activePreset);
        int idx = ui.select("picker.preset", x, y, w - 20, BuilderTheme.tr("championsbuilder.ui.presets"), cur, labels);
        // Loading a preset replaces the pattern with new Entry objects, so later edits to the
        // pattern do not alter the stored preset.
        if (idx != cur && idx >= 0) {
            activePreset = names.get(idx);
            prefs.pattern.clear();
            for (EditorPrefs.Entry e : prefs.presets.get(activePreset)) prefs.pattern.add(new EditorPrefs.Entry(e.state, e.weight));
        }
        // Delete is enabled only while the active preset is present in the list.
        if (ui.iconButton("picker.preset.rm", x + w - 18, y, 16, "close",
                BuilderTheme.tr("championsbuilder.ui.delete_preset"), false, cur >= 0)) {
            prefs.presets.remove(activePreset);
            activePreset = null;
        }
        // A submit on the name field saves the same way the save button does.
        boolean go = ui.submitted("picker.preset.name");
        String name = ui.textField("picker.preset.name", x, y + 20, w - 20, null,
                BuilderTheme.tr("championsbuilder.ui.preset_name"), 32);
        if (ui.iconButton("picker.preset.save", x + w - 18, y + 20, 16, "save",
                BuilderTheme.tr("championsbuilder.ui.save_preset"), false, !name.isBlank()) || go) {
            if (!name.isBlank()) {
                List<EditorPrefs.Entry> copy = new ArrayList<>();
                for (EditorPrefs.Entry e : prefs.pattern) copy.add(new EditorPrefs.Entry(e.state, e.weight));
                // The trimmed name is the key, so saving under an existing name overwrites that
                // preset with copies of the current entries.
                prefs.presets.put(name.trim(), copy);
                while (prefs.presets.size() > 48) prefs.presets.remove(prefs.presets.keySet().iterator().next());
                activePreset = name.trim();
                ui.setText("picker.preset.name", "");
            }
        }
    }

    private void renderMaskEntries(Ui ui, EditorPrefs prefs, int x, int y, int w, int h) {
        GuiGraphics g = ui.g;
        // The mask modes, in the order shown in the dropdown.
        String[] modes = {"NONE", "ONLY", "EXCEPT", "AIR", "SOLID", "SURFACE"};
        List<Component> labels = new ArrayList<>();
        for (String m : modes) labels.add(BuilderTheme.tr("championsbuilder.mask." + m.toLowerCase(Locale.ROOT)));
        int idx = Math.max(0, Arrays.asList(modes).indexOf(prefs.maskMode));
        int n = ui.select("picker.mask", x, y, w, BuilderTheme.tr("championsbuilder.ui.mode"), idx, labels);
        if (n != idx) prefs.maskMode = modes[n];

        int cy = y + 20;
        String tag = ui.textField("picker.tag", x, cy, w - 40, null, BuilderTheme.tr("championsbuilder.ui.tag_hint"), 96);
        if (ui.button("picker.tag.add", x + w - 37, cy, 37, 16, BuilderTheme.tr("championsbuilder.ui.add"), false, !tag.isBlank())
                || ui.submitted("picker.tag")) {
            if (!tag.isBlank()) {
                // The typed text is trimmed and added once; entries starting with "#" are treated
                // as tags when listed below.
                if (!prefs.maskBlocks.contains(tag.trim())) prefs.maskBlocks.add(tag.trim());
                ui.setText("picker.tag", "");
            }
        }
        cy += 20;
        int listH = y + h - cy - 4;
        int rowH = 18;
        int scroll = ui.scrollArea("picker.maskentries", x, cy, w, listH, prefs.maskBlocks.size() * rowH);
        g.m_280588_(x, cy, x + w, cy + listH);
        List<String> remove = new ArrayList<>();
        for (int i = 0; i < prefs.maskBlocks.size(); i++) {
            String b = prefs.maskBlocks.get(i);
            int ey = cy + i * rowH - scroll;
            if (ey + rowH < cy || ey > cy + listH) continue;
            BuilderTheme.plate(g, x, ey, w - 4, rowH - 2, 0x900B141D, 2);
            // Tag entries get no block icon and are drawn in cyan.
            if (!b.startsWith("#")) OptionsPanel.blockIcon(g, b, x + 1, ey, 16);
            // Every "minecraft:" occurrence is stripped from the displayed text only; the stored
            // string keeps it.
            ui.textClipped(BuilderTheme.text(b.replace("minecraft:", "")), x + 20, ey + 4, w - 40,
                    b.startsWith("#") ? BuilderTheme.CYAN : BuilderTheme.TEXT);
            if (ui.iconButton("mask.rm." + i, x + w - 19, ey + 1, 13, "close", null, false, true)) remove.add(b);
        }
        g.m_280618_();
        // Removals are deferred until after the loop for the same index reason as the pattern
        // list.
        prefs.maskBlocks.removeAll(remove);
    }
}
