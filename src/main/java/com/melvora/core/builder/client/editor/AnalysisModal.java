/*
 * Shows a modal that lists the block counts from BuilderClient's analysis. Each entry gets one
 * scrollable row with its name, count, stack breakdown, share of placed blocks and a bar. Two
 * buttons turn the list into a random pattern or copy it as text. Rows are built once in the
 * constructor from the analysis captured when the modal is created, and render only reads them. A
 * null analysis leaves rows empty and makes render draw a loading line instead.
 */
package com.melvora.core.builder.client.editor;

import com.melvora.core.builder.BuilderMessages;
import com.melvora.core.builder.BuilderProtocol;
import com.melvora.core.builder.client.BuilderClient;
import com.melvora.core.builder.client.ui.BuilderTheme;
import com.melvora.core.builder.client.ui.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

final class AnalysisModal implements BuilderEditorScreen.Modal {
    private record Row(String state, String name, long count) {}
    private final ModalFrame frame = new ModalFrame();
    private final BuilderMessages.Analysis analysis = BuilderClient.analysis();
    private final List<Row> rows = new ArrayList<>();

    AnalysisModal(BuilderEditorScreen screen) {
        if (analysis == null) return;
        for (BuilderMessages.Analysis.Entry entry : analysis.entries()) {
            // Uses the parsed block's name when the state string parses, otherwise the raw string.
            BlockState parsed = OptionsPanel.parse(entry.state());
            rows.add(new Row(entry.state(), parsed == null
                    ? entry.state() : parsed.m_60734_().m_49954_().getString(), entry.count()));
        }
    }

    @Override
    public boolean render(Ui ui, int sw, int sh) {
        if (!frame.begin(ui, sw, sh, 380, 310, "analyze", BuilderTheme.tr("championsbuilder.ui.analysis"))) {
            return false;
        }
        GuiGraphics g = ui.g;
        int x = frame.contentX(), y = frame.contentY(), cw = frame.contentW(), ch = frame.contentH();
        if (analysis == null) {
            ui.textClipped(BuilderTheme.tr("championsbuilder.ui.loading"), x, y + 4, cw, -7561812);
            return true;
        }
        // Placed blocks are the total minus air, clamped at 0; each row's share below is taken of
        // this number.
        long placed = Math.max(0, analysis.total() - analysis.air());
        var summary = Component.m_237110_("championsbuilder.ui.analysis_summary",
                group(placed), group(analysis.air()), analysis.distinct()).getString();
        BuilderTheme.plate(g, x, y, cw, 16, -1878322147, 2);
        ui.textClipped(BuilderTheme.text(summary), x + 5, y + 4, cw - 10, -1774093);

        int list = y + 20, listH = ch - 20 - 22, row = 26;
        int scroll = ui.scrollArea("analysis.list", x, list, cw, listH, rows.size() * row + 2);
        g.m_280588_(x, list, x + cw, list + listH);
        // Bar widths are scaled against the first row's count. It is floored at 1, so the bar
        // division never divides by zero.
        long largest = rows.isEmpty() ? 1 : Math.max(1, rows.get(0).count());
        for (int i = 0; i < rows.size(); i++) {
            Row line = rows.get(i);
            int ry = list + 1 + i * row - scroll;
            // Rows lying wholly outside the visible list area are skipped.
            if (ry + row < list || ry > list + listH) continue;
            boolean hover = ui.hovered(x, ry, cw - 5, row - 2);
            BuilderTheme.plate(g, x, ry, cw - 5, row - 2, hover ? -265600429 : -1878322147, 2);
            OptionsPanel.blockIcon(g, line.state(), x + 2, ry + 4, 16);
            var count = BuilderTheme.text(group(line.count()));
            int countW = ui.width(count);
            ui.textClipped(BuilderTheme.text(line.name()), x + 22, ry + 3, cw - 34 - countW, -1774093);
            ui.text(count, x + cw - 9 - countW, ry + 3, -1325720);
            // Example: 250 of 1000 placed blocks gives "25.0%". With no placed blocks the share is
            // left blank.
            String share = placed == 0 ? "" : String.format(Locale.ROOT, "%.1f%%",
                    line.count() * 100.0 / placed);
            ui.textClipped(BuilderTheme.text(stacks(line.count()) + "   " + share), x + 22, ry + 13,
                    cw - 34, -7561812);
            // Example: a content width of 330 leaves 300 pixels, so a row with half the first
            // row's count gets a 150-pixel bar. Math.max keeps every bar at least 1 pixel wide.
            int bar = (int) ((cw - 30) * ((double) line.count() / largest));
            g.m_280509_(x + 22, ry + row - 5, x + 22 + Math.max(1, bar), ry + row - 4,
                    BuilderTheme.withAlpha(-7024670, 0.55F));
            if (ui.hovered(x, ry, cw - 5, row - 2)) ui.tooltip(BuilderTheme.text(line.state()));
        }
        if (rows.isEmpty()) {
            ui.textClipped(BuilderTheme.tr("championsbuilder.ui.analysis_empty"), x + 4, list + 6,
                    cw - 8, -7561812);
        }
        g.m_280618_();

        int bottom = y + ch - 18, half = (cw - 3) / 2;
        if (ui.button("analysis.pattern", x, bottom, half, 16,
                BuilderTheme.tr("championsbuilder.ui.use_as_pattern"), false, !rows.isEmpty())) usePattern();
        if (ui.button("analysis.copy", x + half + 3, bottom, half, 16,
                BuilderTheme.tr("championsbuilder.ui.copy_list"), false, !rows.isEmpty())) copyList();
        return true;
    }

    /** Turns the analysed block counts into a weighted random pattern. */
    private void usePattern() {
        // Reached only through the button that is enabled when rows is non-empty, which
        // rows.get(0) relies on. Each weight is the row's count as a percentage of the first
        // row's, rounded and at least 1: with a first count of 500, a row of 250 weighs 50 and a
        // row of 3 weighs 1. The previous pattern is replaced, and at most 32 entries are kept.
        EditorPrefs prefs = EditorPrefs.get();
        prefs.pattern.clear();
        long top = Math.max(1, rows.get(0).count());
        for (Row line : rows) {
            if (prefs.pattern.size() >= 32) break;
            int weight = (int) Math.max(1, Math.round(line.count() * 100.0 / top));
            prefs.pattern.add(new EditorPrefs.Entry(line.state(), weight));
        }
        prefs.patternMode = "RANDOM";
        BuilderClient.toast(BuilderProtocol.NoticeLevel.SUCCESS,
                BuilderTheme.tr("championsbuilder.notice.pattern_from_analysis", prefs.pattern.size()));
    }

    private void copyList() {
        var text = new StringBuilder();
        // Writes one line per row as "count x state", in row order.
        for (Row line : rows) text.append(line.count()).append(" x ").append(line.state()).append('\n');
        Minecraft.m_91087_().f_91068_.m_90911_(text.toString());
        BuilderClient.toast(BuilderProtocol.NoticeLevel.INFO, BuilderTheme.tr("championsbuilder.notice.list_copied"));
    }

    /**
     * A stack holds 64 items and a shulker holds 27 stacks. Example: 100 gives 1 stack and 36
     * items. 2000 gives 31 stacks, reported as 1 shulker and 4 stacks, with the 16 loose items
     * left out. A count of 1 uses the singular key.
     */
    private static String stacks(long blocks) {
        long stacks = blocks / 64;
        long rest = blocks % 64;
        if (stacks == 0) {
            return Component.m_237110_(rest == 1
                    ? "championsbuilder.ui.item_one" : "championsbuilder.ui.items", rest).getString();
        }
        long shulkers = stacks / 27;
        if (shulkers > 0) {
            return Component.m_237110_("championsbuilder.ui.shulkers",
                    shulkers, stacks % 27).getString();
        }
        return Component.m_237110_("championsbuilder.ui.stacks", stacks, rest).getString();
    }

    /**
     * Groups thousands with dots, so 1234567 becomes "1.234.567".
     */
    static String group(long value) {
        return String.format(Locale.ROOT, "%,d", value).replace(',', '.');
    }
}
