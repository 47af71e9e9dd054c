/*
 * Builds the builder editor's scrolling right-hand panel again on every frame, in immediate-mode
 * style. render walks a y cursor (cy) down the panel and lays out, in order, the tool header, the
 * widgets for the tool's options, a card for the tool's kind via toolCard, the pattern strip, the
 * mask row, the selection actions and the clipboard card. Rows outside the visible band are
 * skipped, but cy still advances by the same amount, so the layout does not depend on scrolling.
 * Widget results are written straight into EditorPrefs or ToolController fields, or open modals
 * and send selection or clipboard operations. The height measured at the end of one frame sets the
 * scroll range on the next. The fields armed and armedAt hold a two-click confirmation that
 * confirmed and selectionActions share.
 */
package com.melvora.core.builder.client.editor;

import com.melvora.core.builder.BuilderMessages;
import com.melvora.core.builder.BuilderProtocol;
import com.melvora.core.builder.client.BuilderClient;
import com.melvora.core.builder.client.ClientSelection;
import com.melvora.core.builder.client.ClientTransform;
import com.melvora.core.builder.client.PreviewMesher;
import com.melvora.core.builder.client.ui.BuilderTheme;
import com.melvora.core.builder.client.ui.Icons;
import com.melvora.core.builder.client.ui.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Right panel: tool options, pattern and mask, selection actions and clipboard.
 *  Scrolls as a whole. */
final class OptionsPanel {
    static final int WIDTH = 164;

    private final BuilderEditorScreen screen;
    /**
     * Height of the content measured by the previous render. It starts at 200 so the first frame's
     * scroll area has a range before any layout has been measured.
     */
    private int contentHeight = 200;
    /**
     * The visible band in screen y, inset 2 pixels from the panel's edges. render sets it before
     * any card runs, and visible and every card read it.
     */
    private int top;
    private int bottom;
    /**
     * Scroll amount returned by the scroll area this frame; it is subtracted from every row's y.
     */
    private int offset;
    /**
     * Action id waiting for its confirming second click, or null when none is waiting. armedAt
     * holds the clock reading in milliseconds from when it was armed.
     */
    private String armed;
    private long armedAt;

    OptionsPanel(BuilderEditorScreen screen) {
        this.screen = screen;
    }

    /**
     * True when the row [y, y+h) overlaps the band. For example, with top 100 and bottom 300, a
     * row at y 90 with h 16 gives 106 > 100 and 90 < 300, so it is drawn partly. Callers still
     * advance cy for rows that fail this test.
     */
    private boolean visible(int y, int h) {
        return y + h > top && y < bottom;
    }

    void render(Ui ui, int x, int y, int w, int h) {
        GuiGraphics g = ui.g;
        BuilderTheme.panel(g, x, y, w, h, -1325720);
        ui.region(x, y, w, h);

        top = y + 2;
        bottom = y + h - 2;
        // The range passed here is last frame's contentHeight plus 8. A section that grows or
        // shrinks therefore changes the scroll range one frame later.
        offset = ui.scrollArea("panel", x, y + 2, w, h - 4, contentHeight + 8);
        // Bounds drawing to the inner band between top and bottom. The matching call at the end of
        // render closes it, so every card must draw between the two calls.
        g.m_280588_(x + 1, top, x + w - 1, bottom);
        // start keeps the unscrolled origin of the content, so that cy - start at the end gives
        // the content height whatever the offset is.
        int cy = y + 6 - offset;
        int start = cy;
        int ix = x + 6;
        int iw = w - 14;

        ToolController tools = screen.tools;
        ToolCatalog.Tool tool = tools.def();

        if (visible(cy, 30)) {
            BuilderTheme.header(g, ix - 2, cy - 2, iw + 4, 30);
            Icons.draw(g, tool.icon(), ix + 2, cy + 3, 20f, -1325720);
            ui.textClipped(BuilderTheme.tr("championsbuilder.tool." + tool.id()), ix + 28, cy + 3, iw - 30, -1325720);
            ui.textClipped(BuilderTheme.tr("championsbuilder.tool." + tool.id() + ".desc"), ix + 28, cy + 15, iw - 30, -7561812);
        }
        // The header always takes 34 pixels, whether or not it was drawn.
        cy += 34;

        // A wrapped help plate for the select tool, shown only while nothing is selected. Its
        // height is the wrapped text height plus 8 padding.
        if (tool.kind() == ToolCatalog.Kind.SELECT && BuilderClient.selection().isEmpty()) {
            Component help = BuilderTheme.tr("championsbuilder.help.select");
            int hh = ui.wrappedHeight(help, iw - 10) + 8;
            if (visible(cy, hh)) {
                BuilderTheme.plate(g, ix, cy, iw, hh, -1878322147, 2);
                g.m_280509_(ix, cy + 3, ix + 2, cy + hh - 3, -7024670);
                ui.textWrapped(help, ix + 6, cy + 4, iw - 10, -3615008);
            }
            cy += hh + 4;
        }

        EditorPrefs prefs = tools.prefs;

        // The server's brush-radius cap, or 48 when no capability has been received.
        int maxRadius = BuilderClient.capability() == null ? 48 : BuilderClient.capability().maxBrushRadius();
        for (ToolCatalog.Option option : tool.options()) {
            // The stored string for this tool and option, falling back to the option's declared
            // default.
            String value = prefs.option(tool.id(), option.key(), option.def());
            Component label = BuilderTheme.tr("championsbuilder.option." + option.key());
            // The widget id is unique per tool and option, so widget state is kept per tool and
            // option.
            String id = "opt." + tool.id() + "." + option.key();
            switch (option.type()) {
                case SLIDER -> {
                    // Only a "radius" option declared with max 48 takes the server cap. With a
                    // capability of 32 this slider's max becomes 32, while every other option
                    // keeps its declared max.
                    float max = option.key().equals("radius") && option.max() == 48 ? maxRadius : option.max();
                    if (visible(cy, 16)) {
                        float v = ui.slider(id, ix, cy, iw, label, (float) ToolController.parse(value, Double.parseDouble(option.def())), option.min(), max, option.step(), "");
                        // Integer steps store a whole number, so 7.6 becomes "8". Finer steps
                        // round to two decimals: 0.256 gives 25.6, which rounds to 26 and divides
                        // back to 0.26, stored as "0.26". Writing only when the text differs keeps
                        // prefs from being rewritten on every frame.
                        String text = option.step() >= 1 ? Integer.toString(Math.round(v)) : Float.toString(Math.round(v * 100f) / 100f);
                        if (!text.equals(value)) prefs.put(tool.id(), option.key(), text);
                    }
                    cy += 19;
                }
                case TOGGLE -> {
                    if (visible(cy, 14)) {
                        // Toggles are stored as "true" or "false"; any other stored text reads as
                        // off.
                        boolean v = ui.toggle(id, ix, cy, iw, label, "true".equals(value));
                        if (v != "true".equals(value)) prefs.put(tool.id(), option.key(), Boolean.toString(v));
                    }
                    cy += 17;
                }
                case CHOICE -> {
                    if (visible(cy, 16)) {
                        List<Component> choices = new ArrayList<>();
                        for (String choice : option.choices())
                            choices.add(BuilderTheme.tr("championsbuilder.choice." + option.key() + "." + choice));
                        // A stored value not found among the choices gives -1, which is clamped to
                        // 0 so the first choice is shown.
                        int index = Math.max(0, option.choices().indexOf(value));
                        int next = ui.select(id, ix, cy, iw, label, index, choices);
                        // The raw choice key is stored, not the translated label.
                        if (next != index) prefs.put(tool.id(), option.key(), option.choices().get(next));
                    }
                    cy += 19;
                }
                case TEXT -> {
                    if (visible(cy, 28)) {
                        ui.text(label, ix, cy, -7561812);
                        String v = ui.textField(id, ix, cy + 10, iw, value, BuilderTheme.tr("championsbuilder.ui.type_text"), 64);
                        if (!v.equals(value)) prefs.put(tool.id(), option.key(), v);
                    }
                    cy += 30;
                }
                case BIOME -> {
                    if (visible(cy, 16)) {
                        // The namespace is dropped for display, so "minecraft:plains" shows as
                        // "plains".
                        String name = value.contains(":") ? value.substring(value.indexOf(':') + 1) : value;
                        if (ui.button(id, ix, cy, iw, 16, BuilderTheme.text(Component.m_237115_("championsbuilder.option.biome").getString() + ": " + name), false, true))
                            screen.modal = new BiomeModal(screen, tool.id(), option.key());
                    }
                    cy += 19;
                }
            }
        }

        // The card for the tool's kind comes next; it returns the cursor after whatever it laid
        // out.
        cy = toolCard(ui, tool, ix, cy, iw);

        // shared pattern surface for fill-type tools and any synced selection
        if ((tool.pattern() || (BuilderClient.selection().sync != null && !BuilderClient.selection().isEmpty()))) {
            cy += 2;
            if (visible(cy, 10))
                ui.text(BuilderTheme.tr("championsbuilder.ui.pattern"), ix, cy, -7024670);
            cy += 11;
            if (visible(cy, 22)) {
                BuilderTheme.plate(g, ix, cy, iw, 22, -1878322147, 2);
                int chipX = ix + 3;
                // At most six chips are drawn, 18 pixels apart. Any remainder is shown as a count,
                // so nine entries give six chips and "+3".
                for (int i = 0; i < Math.min(6, prefs.pattern.size()); i++) {
                    EditorPrefs.Entry entry = prefs.pattern.get(i);
                    blockIcon(g, entry.state, chipX, cy + 3, 16);
                    chipX += 18;
                }
                if (prefs.pattern.size() > 6)
                    ui.text(BuilderTheme.text("+" + (prefs.pattern.size() - 6)), chipX, cy + 7, -7561812);
                // The edit button and a click on the strip's left part, which excludes the
                // button's 22 pixels, both open the pattern picker (PickerModal with false).
                if (ui.iconButton("pattern.edit", ix + iw - 20, cy + 2, 18, "pattern", BuilderTheme.tr("championsbuilder.ui.edit_pattern"), false, true))
                    screen.modal = new PickerModal(screen, false);
                // Hovering the strip shows the full pattern summary, which the six chips cannot
                // show.
                if (ui.hovered(ix, cy, iw - 22, 22))
                    ui.tooltip(BuilderTheme.text(patternSummary(prefs)));
                if (ui.clicked(ix, cy, iw - 22, 22)) screen.modal = new PickerModal(screen, false);
            }
            cy += 25;
        }

        // The mask row shows for tools that use a mask, or whenever any selection exists.
        if (tool.mask() || !BuilderClient.selection().isEmpty()) {
            if (visible(cy, 16)) {
                List<Component> modes = new ArrayList<>();
                // The order of these keys maps the select's index to the stored maskMode. Labels
                // come from the lower-cased keys.
                String[] keys = {"NONE", "ONLY", "EXCEPT", "AIR", "SOLID", "SURFACE"};
                for (String key : keys) modes.add(BuilderTheme.tr("championsbuilder.mask." + key.toLowerCase(Locale.ROOT)));
                // An unrecognised maskMode is shown as NONE (index 0).
                int index = Math.max(0, Arrays.asList(keys).indexOf(prefs.maskMode));
                int next = ui.select("mask.mode", ix, cy, iw - 22, BuilderTheme.tr("championsbuilder.ui.mask"), index, modes);
                if (next != index) prefs.maskMode = keys[next];
                // The icon is highlighted while any mask blocks are set. It opens the picker in
                // mask mode (true).
                if (ui.iconButton("mask.edit", ix + iw - 20, cy - 1, 18, "mask", BuilderTheme.tr("championsbuilder.ui.edit_mask"), !prefs.maskBlocks.isEmpty(), true))
                    screen.modal = new PickerModal(screen, true);
            }
            cy += 20;
        }

        cy = selectionActions(ui, ix, cy, iw);
        cy = clipboardCard(ui, ix, cy, iw);

        // Closes the bounds opened at the top of render.
        g.m_280618_();
        // Stored for the next frame's scroll range.
        contentHeight = cy - start;
    }

    /**
     * Entries are joined with ", ", "minecraft:" (10 characters) is stripped, and a weight prefix
     * is added only above 1. So [("minecraft:stone",3), ("minecraft:dirt",1)] gives "3x stone,
     * dirt", and an empty pattern gives "".
     */
    private static String patternSummary(EditorPrefs prefs) {
        StringBuilder text = new StringBuilder();
        for (EditorPrefs.Entry entry : prefs.pattern) {
            if (text.length() > 0) text.append(", ");
            String state = entry.state.startsWith("minecraft:") ? entry.state.substring(10) : entry.state;
            text.append(entry.weight > 1 ? entry.weight + "x " : "").append(state);
        }
        return text.toString();
    }

    /** Icon for a state string: the block's item, or its map color when it has none; a dark square if it doesn't parse. */
    static void blockIcon(GuiGraphics g, String stateText, int x, int y, int size) {
        BlockState state = parse(stateText);
        if (state == null) {
            g.m_280509_(x, y, x + size, y + size, -10671317);
            return;
        }
        // Draws the block's item when it has one. The 16-pixel item drawing is scaled by size/16
        // (size 14 gives 0.875) inside a push/pop pair, so the transform does not carry over to
        // later drawing.
        ItemStack stack = new ItemStack(state.m_60734_().m_5456_());
        if (!stack.m_41619_()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, y, 0);
            g.m_280168_().m_85841_(size / 16f, size / 16f, 1f);
            g.m_280480_(stack, 0, 0);
            g.m_280168_().m_85849_();
        } else {
            // The map color is ORed with 0xff000000 so the plate is opaque. It is read with an
            // empty block getter at the origin, so no world is needed.
            int color = 0xff000000 | state.m_284242_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).f_283871_;
            BuilderTheme.plate(g, x + 1, y + 1, size - 2, size - 2, color, 2);
        }
    }

    /**
     * Parses against the block registry. Any exception turns into null, and callers such as
     * blockIcon treat null as unparseable text.
     */
    static BlockState parse(String text) {
        try {
            return BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), text, false).f_234748_();
        } catch (Exception failure) {
            return null;
        }
    }

    /**
     * Lays out a card for the tool's kind, starting at cy, and returns the cursor below it. Kinds
     * without a case add nothing.
     */
    private int toolCard(Ui ui, ToolCatalog.Tool tool, int ix, int cy, int iw) {
        ToolController tools = screen.tools;
        GuiGraphics g = ui.g;

        switch (tool.kind()) {
            case PASTE -> {
                BuilderMessages.ClipboardInfo clip = BuilderClient.clipboard();
                // With no clipboard, paste shows a hint and a button that opens the library, then
                // returns early, skipping transforms and progress.
                if (!clip.present()) {
                    if (visible(cy, 24))
                        ui.textClipped(BuilderTheme.tr("championsbuilder.ui.no_clipboard"), ix, cy + 2, iw, -7561812);
                    cy += 14;
                    if (visible(cy, 16) && ui.button("paste.library", ix, cy, iw, 16, BuilderTheme.tr("championsbuilder.ui.open_library"), false, true))
                        screen.modal = new LibraryModal(screen);
                    cy += 20;
                    return cy;
                }
                cy = transformButtons(ui, "paste", ix, cy, iw, true);
                if (visible(cy, 16)) {
                    // Two buttons share the width with a 3-pixel gap; iw 150 gives 73 each.
                    int half = (iw - 3) / 2;
                    // Place and lock are enabled only once a paste anchor exists.
                    if (ui.button("paste.place", ix, cy, half, 16, BuilderTheme.tr("championsbuilder.ui.place_here"), false, tools.pasteAnchor != null))
                        tools.paste();
                    if (ui.button("paste.lock", ix + half + 3, cy, half, 16,
                            BuilderTheme.tr(tools.pasteLocked ? "championsbuilder.ui.unlock" : "championsbuilder.ui.lock"),
                            tools.pasteLocked, tools.pasteAnchor != null))
                        tools.togglePasteLock();
                }
                cy += 19;
                // The product of the mesher's and the client's preview progress. The bar is hidden
                // once this reaches 0.999, so a product just short of 1 does not leave it showing.
                float progress = PreviewMesher.progress() * BuilderClient.previewProgress();
                if (progress < 0.999f) {
                    if (visible(cy, 10)) {
                        g.m_280509_(ix, cy + 3, ix + iw, cy + 5, -2143660954);
                        // The filled width is iw times progress, truncated: iw 150 at 0.5 gives
                        // 75.
                        g.m_280509_(ix, cy + 3, ix + (int) (iw * progress), cy + 5, -7024670);
                    }
                    cy += 8;
                }
                if (PreviewMesher.truncated()) {
                    if (visible(cy, 10))
                        ui.textClipped(BuilderTheme.tr("championsbuilder.ui.preview_partial"), ix, cy, iw, -1006758);
                    cy += 11;
                }
            }
            case MOVE -> {
                // Move needs a selection. Without one it shows only a hint and takes 14 pixels.
                if (BuilderClient.selection().isEmpty()) {
                    if (visible(cy, 10))
                        ui.textClipped(BuilderTheme.tr("championsbuilder.ui.need_selection"), ix, cy, iw, -7561812);
                    return cy + 14;
                }
                if (visible(cy, 10))
                    ui.text(BuilderTheme.text("X " + tools.moveX + "   Y " + tools.moveY + "   Z " + tools.moveZ), ix, cy + 1, -1774093);
                cy += 13;
                cy = transformButtons(ui, "move", ix, cy, iw, false);
                if (visible(cy, 16)) {
                    int half = (iw - 3) / 2;
                    if (ui.button("move.apply", ix, cy, half, 16, BuilderTheme.tr("championsbuilder.ui.apply"), false, true))
                        tools.applyMove();
                    if (ui.button("move.reset", ix + half + 3, cy, half, 16, BuilderTheme.tr("championsbuilder.ui.reset"), false, true))
                        tools.resetMove();
                }
                cy += 19;
            }
            case STACK -> {
                if (visible(cy, 10))
                    ui.textClipped(BuilderTheme.text(Component.m_237115_("championsbuilder.ui.direction").getString()
                            + ": " + (tools.stackDirection == null ? "-"
                            : Component.m_237115_("championsbuilder.direction." + tools.stackDirection.m_122433_()).getString())),
                            ix, cy, iw, -1774093);
                cy += 12;
                if (visible(cy, 16)) {
                    int half = (iw - 3) / 2;
                    // Enabled only with a selection. When no direction is set, the integer 2 is
                    // sent in place of the direction's own numeric value, along with the tool's
                    // options.
                    if (ui.button("stack.apply", ix, cy, half, 16, BuilderTheme.tr("championsbuilder.ui.apply"), false, !BuilderClient.selection().isEmpty()))
                        tools.send("stack", List.of(),
                                tools.stackDirection == null ? 2 : tools.stackDirection.m_122411_(), tools.options());
                    // Highlighted while the direction is automatic; clicking clears stackManual.
                    if (ui.button("stack.auto", ix + half + 3, cy, half, 16, BuilderTheme.tr("championsbuilder.ui.auto_direction"), !tools.stackManual, true))
                        tools.stackManual = false;
                }
                cy += 19;
            }
            case PATH -> {
                if (visible(cy, 10))
                    ui.text(BuilderTheme.tr("championsbuilder.ui.points", tools.path.size()), ix, cy, -1774093);
                cy += 12;
                if (visible(cy, 16)) {
                    int half = (iw - 3) / 2;
                    // Applying a path needs at least two points; clear needs at least one.
                    if (ui.button("path.apply", ix, cy, half, 16, BuilderTheme.tr("championsbuilder.ui.apply"), false, tools.path.size() >= 2))
                        tools.applyPath();
                    if (ui.button("path.clear", ix + half + 3, cy, half, 16, BuilderTheme.tr("championsbuilder.ui.clear"), false, !tools.path.isEmpty()))
                        tools.path.clear();
                }
                cy += 19;
            }
            case TINKER -> cy = tinkerCard(ui, ix, cy, iw);
            case REPLACE -> {
                EditorPrefs prefs = tools.prefs;
                if (visible(cy, 10))
                    ui.text(BuilderTheme.tr("championsbuilder.ui.replace_from"), ix, cy, -7024670);
                cy += 11;
                // Replace lists the mask blocks as the blocks to replace, with a hint when the
                // list is empty.
                if (prefs.maskBlocks.isEmpty()) {
                    if (visible(cy, 10))
                        ui.textClipped(BuilderTheme.tr("championsbuilder.ui.replace_hint"), ix, cy, iw, -7561812);
                    cy += 12;
                }
                // Rows whose remove button is clicked are collected here and removed after the
                // loop. Removing inside the for-each would modify the collection while it is being
                // iterated.
                List<String> remove = new ArrayList<>();
                for (String block : prefs.maskBlocks) {
                    if (visible(cy, 16)) {
                        blockIcon(g, block, ix, cy, 14);
                        ui.textClipped(BuilderTheme.text(block.replace("minecraft:", "")), ix + 18, cy + 3, iw - 36, -1774093);
                        // The block text is part of the id, so each row's button is a distinct
                        // widget.
                        if (ui.iconButton("replace.rm." + block, ix + iw - 14, cy, 14, "close", null, false, true))
                            remove.add(block);
                    }
                    cy += 16;
                }
                prefs.maskBlocks.removeAll(remove);
                if (visible(cy, 16) && ui.button("replace.apply", ix, cy, iw, 16, BuilderTheme.tr("championsbuilder.action.replace"), false, !BuilderClient.selection().isEmpty()))
                    tools.action("replace", Map.of());
                cy += 20;
            }
            case RULER -> {
                // Sizes are inclusive per axis: a=(0,64,0) and b=(3,60,9) give 4 x 5 x 10. Nothing
                // shows until both points are set.
                if (tools.rulerA != null && tools.rulerB != null) {
                    if (visible(cy, 10)) {
                        BlockPos a = tools.rulerA, b = tools.rulerB;
                        ui.text(BuilderTheme.text((Math.abs(b.m_123341_() - a.m_123341_()) + 1) + " x "
                                + (Math.abs(b.m_123342_() - a.m_123342_()) + 1) + " x "
                                + (Math.abs(b.m_123343_() - a.m_123343_()) + 1)), ix, cy, -1774093);
                    }
                    cy += 12;
                }
            }
            case STROKE -> {
                // The biome tool applies the stored biome option to the selection, defaulting to
                // minecraft:plains. The button is enabled only with a selection, and its 19 pixels
                // are reserved even while hidden.
                if (tool.id().equals("biome") && visible(cy, 16)
                        && ui.button("biome.selection", ix, cy, iw, 16, BuilderTheme.tr("championsbuilder.ui.biome_selection"), false, !BuilderClient.selection().isEmpty()))
                    tools.action("biome", Map.of("biome", tools.prefs.option("biome", "biome", "minecraft:plains")));
                if (tool.id().equals("biome")) cy += 19;
                // The stamp tool warns with wrapped text while no clipboard is present.
                if (tool.id().equals("stamp") && !BuilderClient.clipboard().present()) {
                    Component need = BuilderTheme.tr("championsbuilder.ui.stamp_needs_clipboard");
                    int nh = ui.wrappedHeight(need, iw);
                    if (visible(cy, nh))
                        ui.textWrapped(need, ix, cy, iw, -1006758);
                    cy += nh + 4;
                }
                // Every stroke tool except bulldozer gets the symmetry row.
                if (!tool.id().equals("bulldozer")) cy = symmetryCard(ui, ix, cy, iw);
            }
            case SELECT -> cy = selectionCard(ui, ix, cy, iw);
            case EXTRUDE -> {
                // The hint shows while nothing has been captured; otherwise the count, with "+"
                // when truncated (500 truncated shows "500+").
                int n = tools.extrude.blocks.size();
                Component info = n == 0
                        ? BuilderTheme.tr("championsbuilder.ui.extrude_hint")
                        : BuilderTheme.tr("championsbuilder.ui.extrude_region", n + (tools.extrude.truncated ? "+" : ""));
                int nh = ui.wrappedHeight(info, iw);
                if (visible(cy, nh))
                    ui.textWrapped(info, ix, cy, iw, n == 0 ? -7561812 : -1774093);
                cy += nh + 4;
            }
            case PAINT_SELECT -> {
                if (visible(cy, 16) && ui.button("paint.clear", ix, cy, iw, 16, BuilderTheme.tr("championsbuilder.action.clear"),
                        false, !BuilderClient.selection().isEmpty()))
                    BuilderClient.selection(new BuilderMessages.SelectionOp(BuilderProtocol.SelectionKind.CLEAR, BlockPos.f_121853_, BlockPos.f_121853_, -1, 0, Map.of()));
                cy += 19;
            }
            default -> { }
        }
        return cy;
    }

    /**
     * Edits prefs.symmetry through a select whose index maps into modes; an unknown stored mode
     * shows as "none". Choosing any other mode while no center is set places the center at the
     * player's block position. The button beside it moves the center there again, and is enabled
     * only when the mode is not "none". Both need a player. The row always takes 20 pixels.
     */
    private int symmetryCard(Ui ui, int ix, int cy, int iw) {
        ToolController tools = screen.tools;
        EditorPrefs prefs = tools.prefs;
        String[] modes = {"none", "x", "z", "xz"};
        if (visible(cy, 16)) {
            List<Component> labels = new ArrayList<>();
            for (String mode : modes) labels.add(BuilderTheme.tr("championsbuilder.symmetry." + mode));
            int index = Math.max(0, Arrays.asList(modes).indexOf(prefs.symmetry));
            int next = ui.select("sym.mode", ix, cy, iw - 22, BuilderTheme.tr("championsbuilder.ui.symmetry"), index, labels);
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (next != index) {
                prefs.symmetry = modes[next];
                if (!"none".equals(prefs.symmetry) && tools.symmetryCenter == null && player != null)
                    tools.symmetryCenter = player.m_20183_();
            }
            if (ui.iconButton("sym.center", ix + iw - 20, cy - 1, 18, "symmetry",
                    BuilderTheme.tr("championsbuilder.ui.symmetry_center"), false, !"none".equals(prefs.symmetry)) && player != null)
                tools.symmetryCenter = player.m_20183_();
        }
        return cy + 20;
    }

    /**
     * Shows the selection bounds. They are editable only for a single box with no mask that is not
     * subtractive; otherwise each coordinate is drawn on a read-only plate. An empty selection
     * adds nothing.
     */
    private int selectionCard(Ui ui, int ix, int cy, int iw) {
        ClientSelection selection = BuilderClient.selection();
        if (selection.isEmpty()) return cy;
        boolean single = selection.boxes().size() == 1 && !selection.hasMask()
                && !selection.boxes().get(0).subtract();
        int labelW = 24;
        // Three columns after a 24-pixel label column: iw 150 gives fw (150-24-4)/3 = 40, with
        // columns at ix+24, ix+66 and ix+108.
        int fw = (iw - labelW - 4) / 3;

        if (visible(cy, 10)) {
            ui.text(BuilderTheme.tr("championsbuilder.ui.selection_coords"), ix, cy, -7024670);
            int[] colors = {-1545633, -8399206, -9525008};
            String[] axes = {"X", "Y", "Z"};
            for (int axis = 0; axis < 3; axis++)
                ui.textCentered(BuilderTheme.text(axes[axis]), ix + labelW + axis * (fw + 2) + fw / 2, cy, colors[axis]);
        }
        cy += 12;
        BlockPos min = selection.sync.min(), max = selection.sync.max();
        // Indexed as row*3+axis: 0-2 hold the min corner and 3-5 the max corner.
        int[] values = {min.m_123341_(), min.m_123342_(), min.m_123343_(), max.m_123341_(), max.m_123342_(), max.m_123343_()};
        boolean changed = false;
        for (int row = 0; row < 2; row++) {
            if (visible(cy, 16)) {
                ui.text(BuilderTheme.tr(row == 0 ? "championsbuilder.ui.min" : "championsbuilder.ui.max"), ix, cy + 4,
                        -7561812);
                for (int axis = 0; axis < 3; axis++) {
                    int i = row * 3 + axis;
                    int fx = ix + labelW + axis * (fw + 2);
                    if (!single) {
                        BuilderTheme.plate(ui.g, fx, cy, fw, 16, -536144867, 2);
                        ui.textClipped(BuilderTheme.text(Integer.toString(values[i])), fx + 3, cy + 4, fw - 6, -7561812);
                        continue;
                    }
                    String id = "sel.coord." + i;
                    // submitted is read before the field is drawn. On that frame the field gets
                    // null in place of the current coordinate, and the returned text is parsed.
                    // Text that is not a number is ignored and leaves the coordinate as it was.
                    boolean submit = ui.submitted(id);
                    String text = ui.textField(id, fx, cy, fw, submit ? null : Integer.toString(values[i]), null, 9);
                    if (submit) {
                        try {
                            values[i] = Integer.parseInt(text.trim());
                            changed = true;
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            cy += 18;
        }
        // Every field submitted in the frame goes out as one SET_BOX built from the six values.
        if (changed)
            BuilderClient.selection(new BuilderMessages.SelectionOp(BuilderProtocol.SelectionKind.SET_BOX,
                    new BlockPos(values[0], values[1], values[2]),
                    new BlockPos(values[3], values[4], values[5]), -1, 0, Map.of()));

        if (visible(cy, 16)) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Keeps x and z and spans y from the level's lower value to its upper value minus 1.
            // It is enabled only for a single editable box while a level is loaded.
            if (ui.button("sel.fullheight", ix, cy, iw, 16, BuilderTheme.tr("championsbuilder.ui.full_height"), false, single && level != null))
                BuilderClient.selection(new BuilderMessages.SelectionOp(BuilderProtocol.SelectionKind.SET_BOX,
                        new BlockPos(values[0], level.m_141937_(), values[2]),
                        new BlockPos(values[3], level.m_151558_() - 1, values[5]), -1, 0, Map.of()));
        }
        return cy + 20;
    }

    /** Destructive actions beyond a volume threshold require two clicks (the second within 4s). */
    private static final Set<String> DESTRUCTIVE = Set.of("set", "replace", "delete", "walls", "outline",
            "hollow", "naturalize", "cut");

    /**
     * Selections of at most 2,000,000 blocks, and actions not in DESTRUCTIVE, pass at once.
     * Otherwise the first click arms the action, warns and returns false, and the same action
     * clicked again within 4000 ms disarms and returns true. With a 3,000,000-block selection,
     * "delete" at 0 ms fails and warns, at 2500 ms it passes, and at 5000 ms it is armed again and
     * fails. A different action replaces the armed one.
     */
    boolean confirmed(String action) {
        long volume = BuilderClient.selection().sync.volume();
        if (volume <= 2_000_000L || !DESTRUCTIVE.contains(action)) return true;
        long now = Util.m_137550_();
        if (action.equals(armed) && now - armedAt < 4000) {
            armed = null;
            return true;
        }
        armed = action;
        armedAt = now;
        BuilderClient.toast(BuilderProtocol.NoticeLevel.WARNING,
                BuilderTheme.tr("championsbuilder.notice.confirm_large", AnalysisModal.group(volume)));
        return false;
    }

    private int transformButtons(Ui ui, String prefix, int ix, int cy, int iw, boolean paste) {
        // When the row is hidden, none of the buttons are built, but the same 22 pixels are still
        // reserved.
        if (!visible(cy, 18)) return cy + 22;
        ToolController tools = screen.tools;
        int size = 18;
        int gap = 3;
        int x = ix;
        // The paste flag picks which transform is read. Each button replaces that same field with
        // a new transform from rotated, mirrored or flipped.
        ClientTransform transform = paste ? tools.pasteTransform : tools.moveTransform;
        if (ui.iconButton(prefix + ".rotate", x, cy, size, "rotate", BuilderTheme.tr("championsbuilder.ui.rotate"), transform.rotation() != 0, true)) {
            if (paste) tools.pasteTransform = transform.rotated(1); else tools.moveTransform = transform.rotated(1);
        }
        x += size + gap;
        if (ui.iconButton(prefix + ".mirror", x, cy, size, "mirror", BuilderTheme.tr("championsbuilder.ui.mirror"),
                transform.mirror() != BuilderProtocol.Mirror.NONE, true)) {
            ClientTransform next = transform.mirrored(BuilderProtocol.Mirror.LEFT_RIGHT);
            if (paste) tools.pasteTransform = next; else tools.moveTransform = next;
        }
        x += size + gap;
        if (ui.iconButton(prefix + ".mirror2", x, cy, size, "mirror", BuilderTheme.tr("championsbuilder.ui.mirror_z"),
                transform.mirror() == BuilderProtocol.Mirror.FRONT_BACK, true)) {
            ClientTransform next = transform.mirrored(BuilderProtocol.Mirror.FRONT_BACK);
            if (paste) tools.pasteTransform = next; else tools.moveTransform = next;
        }
        x += size + gap;
        if (ui.iconButton(prefix + ".flip", x, cy, size, "flip", BuilderTheme.tr("championsbuilder.ui.flip"), transform.flipY(), true)) {
            if (paste) tools.pasteTransform = transform.flipped(); else tools.moveTransform = transform.flipped();
        }
        x += size + gap;
        // The rotation counts quarter turns, so 3 shows as "270°".
        Component rotation = BuilderTheme.text((transform.rotation() * 90) + "°");
        ui.text(rotation, x + 2, cy + 5, -7561812);
        return cy + 22;
    }

    // ---- tinker ----------------------------------------------------------------------------

    private int tinkerCard(Ui ui, int ix, int cy, int iw) {
        ToolController tools = screen.tools;
        // Without a tinker target only a hint shows. Otherwise the block is shown, then a select
        // for each property of its state, then rotate, mirror and use-block buttons.
        BlockState state = tools.tinkerState;
        if (state == null) {
            if (visible(cy, 10))
                ui.textClipped(BuilderTheme.tr("championsbuilder.ui.tinker_hint"), ix, cy, iw, -7561812);
            return cy + 14;
        }
        if (visible(cy, 18)) {
            blockIcon(ui.g, BlockStateParser.m_116769_(state), ix, cy, 16);
            ui.textClipped(BuilderTheme.styled(state.m_60734_().m_49954_()), ix + 20, cy + 4, iw - 20, -1325720);
        }
        cy += 20;
        for (Property<?> property : state.m_61147_()) {
            if (visible(cy, 16)) {
                List<Component> values = new ArrayList<>();
                List<String> raw = new ArrayList<>();
                for (Object value : property.m_6908_()) {
                    String name = valueName(property, value);
                    raw.add(name);
                    values.add(BuilderTheme.text(name));
                }
                String currentName = valueName(property, state.m_61143_(property));
                // Every allowed value is listed by its name, and the current value's name picks
                // the index. The next >= 0 guard keeps a -1 result from being applied.
                int index = raw.indexOf(currentName);
                int next = ui.select("tinker." + property.m_61708_(), ix, cy, iw, BuilderTheme.text(property.m_61708_()), index, values);
                if (next != index && next >= 0)
                    tools.applyTinker(withValue(state, property, raw.get(next)));
            }
            cy += 19;
        }
        if (visible(cy, 16)) {
            int third = (iw - 6) / 3;
            if (ui.button("tinker.rot", ix, cy, third, 16, BuilderTheme.tr("championsbuilder.ui.rotate"), false, true))
                tools.applyTinker(state.m_60717_(Rotation.CLOCKWISE_90));
            if (ui.button("tinker.mir", ix + third + 3, cy, third, 16, BuilderTheme.tr("championsbuilder.ui.mirror"), false, true))
                tools.applyTinker(state.m_60715_(Mirror.LEFT_RIGHT));
            if (ui.button("tinker.pick", ix + 2 * third + 6, cy, third, 16, BuilderTheme.tr("championsbuilder.ui.use_block"), false, true)) {
                String text = BlockStateParser.m_116769_(state);
                // Use-block replaces the whole pattern with this one state at weight 1 and passes
                // its text to remember.
                tools.prefs.pattern.clear();
                tools.prefs.pattern.add(new EditorPrefs.Entry(text, 1));
                tools.prefs.remember(text);
            }
        }
        return cy + 20;
    }

    /**
     * Raw types let a value of unknown type be passed to the property's value-to-name conversion.
     */
    private static String valueName(Property property, Object value) {
        return property.m_6940_((Comparable) value);
    }

    private static BlockState withValue(BlockState state, Property property, String name) {
        // A name the property does not accept leaves the state unchanged.
        Optional value = property.m_6215_(name);
        return value.isPresent() ? (BlockState) state.m_61124_(property, (Comparable) value.get()) : state;
    }

    // ---- selection actions -----------------------------------------------------------------

    private int selectionActions(Ui ui, int ix, int cy, int iw) {
        // Icon buttons for actions on the selection, wrapped into rows, then the thickness slider.
        // Nothing shows while the selection is empty.
        if (BuilderClient.selection().isEmpty()) return cy;
        ToolController tools = screen.tools;
        if (visible(cy, 10))
            ui.text(BuilderTheme.tr("championsbuilder.ui.selection_actions"), ix, cy, -7024670);
        cy += 12;
        // Thickness is kept under the "actions" key, so it is shared by every tool, and defaults
        // to "1".
        String thickness = tools.prefs.option("actions", "thickness", "1");

        // Each pair is an action id and an icon name; "clear" uses the "close" icon.
        String[][] actions = {
                {"set", "set"}, {"replace", "replace"}, {"delete", "delete"}, {"walls", "walls"},
                {"outline", "outline"}, {"hollow", "hollow"}, {"naturalize", "naturalize"},
                {"copy", "copy"}, {"cut", "cut"}, {"save", "save"}, {"fix_light", "fix_light"},
                {"analyze", "analyze"}, {"clear", "close"},
        };
        int size = 22;
        int gap = 3;
        // Buttons per row: iw 150 gives 153/25 = 6. The 13 actions then fill rows of 6, 6 and 1,
        // and the partial last row still advances cy.
        int perRow = Math.max(1, (iw + gap) / (size + gap));
        int col = 0;
        for (String[] action : actions) {
            int bx = ix + col * (size + gap);
            // Highlights the action that is waiting for its confirming click, and only within the
            // 4-second window.
            boolean isArmed = action[0].equals(armed) && Util.m_137550_() - armedAt < 4000;
            if (visible(cy, size) && ui.iconButton("act." + action[0], bx, cy, size, action[1],
                    BuilderTheme.tr("championsbuilder.action." + action[0]), isArmed, true))
                if (confirmed(action[0])) switch (action[0]) {
                    case "copy" -> screen.copy(false);
                    case "cut" -> screen.copy(true);
                    case "save" -> screen.modal = new LibraryModal(screen).saving();
                    case "clear" -> BuilderClient.selection(new BuilderMessages.SelectionOp(
                            BuilderProtocol.SelectionKind.CLEAR, BlockPos.f_121853_, BlockPos.f_121853_, -1, 0, Map.of()));
                    case "walls", "outline", "hollow" -> tools.action(action[0], Map.of("thickness", thickness));
                    default -> tools.action(action[0], Map.of());
                }
            if (++col >= perRow) {
                col = 0;
                cy += size + gap;
            }
        }
        if (col != 0) {
            cy += size + gap;
        }
        if (visible(cy, 16)) {
            // Slider from 1 to 16 in steps of 1. Whole numbers are written back only when they
            // change.
            float v = ui.slider("act.thickness", ix, cy, iw, BuilderTheme.tr("championsbuilder.option.thickness"),
                    (float) ToolController.parse(thickness, 1), 1, 16, 1, "");
            String text = Integer.toString(Math.round(v));
            if (!text.equals(thickness)) tools.prefs.put("actions", "thickness", text);
        }
        return cy + 21;
    }

    /**
     * Shows the current clipboard and its history; both absent adds nothing.
     */
    private int clipboardCard(Ui ui, int ix, int cy, int iw) {
        BuilderMessages.ClipboardInfo clip = BuilderClient.clipboard();
        List<BuilderMessages.ClipboardHistory.Entry> older = BuilderClient.clipboardHistory().entries();
        if (!clip.present() && older.isEmpty()) return cy;
        if (visible(cy, 10))
            ui.text(BuilderTheme.tr("championsbuilder.ui.clipboard"), ix, cy, -7024670);
        cy += 12;
        if (clip.present() && visible(cy, 30)) {
            BuilderTheme.plate(ui.g, ix, cy, iw, 30, -1878322147, 2);
            // An empty name shows as "-". The second text line gives the size and the block count.
            ui.textClipped(BuilderTheme.text(clip.name().isEmpty() ? "-" : clip.name()), ix + 4, cy + 4, iw - 26, -1774093);
            ui.textClipped(BuilderTheme.text(clip.sizeX() + "x" + clip.sizeY() + "x" + clip.sizeZ() + "  |  " + clip.blocks()),
                    ix + 4, cy + 16, iw - 26, -7561812);
            if (ui.iconButton("clip.clear", ix + iw - 20, cy + 6, 18, "close", BuilderTheme.tr("championsbuilder.ui.clear_clipboard"), false, true))
                BuilderClient.clipboard(new BuilderMessages.ClipboardOp(BuilderProtocol.ClipboardKind.CLEAR, "", 0));
            // Clicking the plate outside its clear button switches to the paste tool.
            if (ui.clicked(ix, cy, iw - 22, 30)) screen.tools.select("paste");
        }
        // The current clipboard's 34 pixels are reserved even while scrolled out of view.
        if (clip.present()) cy += 34;
        if (!older.isEmpty()) {
            if (visible(cy, 10))
                ui.text(BuilderTheme.tr("championsbuilder.ui.clipboard_older"), ix, cy, -7561812);
            cy += 11;
            for (BuilderMessages.ClipboardHistory.Entry entry : older) {
                if (visible(cy, 14)) {
                    boolean over = ui.hovered(ix, cy, iw, 13);
                    BuilderTheme.plate(ui.g, ix, cy, iw, 13, over ? -265600429 : 1879774237, 2);
                    Component size = BuilderTheme.text(entry.sizeX() + "x" + entry.sizeY() + "x" + entry.sizeZ());
                    int sw = ui.width(size);
                    // The name is clipped to leave room for the size, which is right-aligned at
                    // the row's end.
                    ui.textClipped(BuilderTheme.text(entry.name().isEmpty() ? "-" : entry.name()), ix + 4, cy + 3, iw - sw - 12, -1774093);
                    ui.text(size, ix + iw - 4 - sw, cy + 3, -7561812);
                    if (over) ui.tooltip(BuilderTheme.tr("championsbuilder.ui.restore_clipboard", AnalysisModal.group(entry.blocks())));
                    // Clicking a history row asks for a RESTORE of that entry, passing its index
                    // as text.
                    if (ui.clicked(ix, cy, iw, 13))
                        BuilderClient.clipboard(new BuilderMessages.ClipboardOp(BuilderProtocol.ClipboardKind.RESTORE,
                                Integer.toString(entry.index()), 0));
                }
                cy += 15;
            }
        }
        return cy;
    }
}
