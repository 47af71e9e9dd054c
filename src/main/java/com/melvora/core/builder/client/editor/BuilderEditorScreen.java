/*
 * Runs the builder editor screen: each frame it lays out a top bar, a tool column, an options
 * panel, a status line, toasts and an optional modal, and hands pointer and keyboard input to
 * these or to the ToolController. A static field holds the live instance, so other client code can
 * reach its camera controller through current(), ownsActiveCamera, clearBodyInput and
 * releaseCamera. Holding the right mouse button outside the UI hides the cursor and turns a
 * BuilderCameraController through BuilderCameraDrag deltas. Rotation ends whenever
 * movementAllowed() turns false, which cameraFrame, the per-tick method and mouse moves all check.
 * Edits such as undo, clipboard and selection clears are sent as BuilderMessages records through
 * BuilderClient.
 */
package com.melvora.core.builder.client.editor;

import com.melvora.core.builder.BuilderMessages;
import com.melvora.core.builder.BuilderProtocol;
import com.melvora.core.builder.client.BuilderClient;
import com.melvora.core.builder.client.BuilderRaycast;
import com.melvora.core.builder.client.ClientSelection;
import com.melvora.core.builder.client.PreviewMesher;
import com.melvora.core.builder.client.render.WorldDraw;
import com.melvora.core.builder.client.render.WorldLabels;
import com.melvora.core.builder.client.ui.BuilderTheme;
import com.melvora.core.builder.client.ui.Icons;
import com.melvora.core.builder.client.ui.Ui;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Champions Builder editor: top bar, tool column, options panel, status line,
 * toasts and modals drawn over a detached editor camera.
 */
public final class BuilderEditorScreen extends Screen {
    /**
     * Set when the screen is set up and cleared on removal or by releaseCamera, so it points at
     * the one editor that currently holds the camera.
     */
    private static BuilderEditorScreen current;

    /** The live editor, or {@code null} when none is open. */
    public static BuilderEditorScreen current() {
        return current;
    }

    /** True when the open editor's camera is owned by this player. */
    public static boolean ownsActiveCamera(LocalPlayer player) {
        // Reads the field once into a local so the null check and the later calls see the same
        // editor.
        BuilderEditorScreen editor = current;
        return editor != null
                && Minecraft.m_91087_().f_91080_ == editor
                && editor.camera != null
                && editor.camera.owns(player);
    }

    /** Clears body input only when this player owns the editor camera. */
    public static void clearBodyInput(LocalPlayer player) {
        // Guards the static call so the body input of a player who does not own the editor camera
        // is left alone.
        if (ownsActiveCamera(player)) {
            BuilderCameraController.clearBodyInput(player);
        }
    }

    /**
     * Widget state for the whole screen; it is bracketed by ui.begin and ui.end in the render
     * method, and also gets presses, releases, scrolls and typed characters.
     */
    final Ui ui = new Ui();
    final ToolController tools = new ToolController();
    final OptionsPanel options = new OptionsPanel(this);

    /**
     * At most one modal is open; while it is set, panel input is disabled and every key goes to it
     * first.
     */
    Modal modal;
    /**
     * Toggled with Tab; when true only a short notice is drawn and the layout fields keep their
     * last values.
     */
    private boolean hideUi;
    private boolean rotating;
    /**
     * Raw cursor position captured when rotation starts, restored when it stops so the pointer
     * reappears where it was hidden.
     */
    private double savedRawX;
    private double savedRawY;
    private final BuilderCameraDrag cameraDrag = new BuilderCameraDrag();
    private BuilderCameraController camera;
    /**
     * Starts at 52, the right edge of a toolbar with 20-pixel buttons (4 + 20 * 2 + 8), until
     * drawToolbar measures the real width.
     */
    private int toolbarRight = 52;
    /**
     * Left edge of the options panel, written during rendering and read by the status line and the
     * toasts.
     */
    private int panelLeft;
    /**
     * Seeded with the serial at construction, so an analysis finished before the editor opened
     * does not pop up a modal.
     */
    private int seenAnalysis = BuilderClient.analysisSerial();

    /**
     * Digit shortcuts: key 1 selects index 0 ("select") and key 0 selects index 9 ("bulldozer");
     * the toolbar badge shows (index + 1) % 10, so the last entry shows 0.
     */
    private static final String[] QUICK = {
            "select", "magic_select", "move", "paste", "place",
            "brush_sphere", "paint", "smooth", "shape", "bulldozer"};

    /**
     * A modal draws itself each frame inside render and decides when to close by its return value.
     */
    public interface Modal {
        /** @return false to close the modal. */
        boolean render(Ui ui, int screenWidth, int screenHeight);

        /**
         * The screen ignores this result; a key that reaches an open modal is consumed either way.
         */
        default boolean keyPressed(int key) {
            return false;
        }
    }

    public BuilderEditorScreen() {
        super(Component.m_237115_("championsbuilder.title"));
    }

    /**
     * Stops any leftover rotation, records this as the live editor and creates the camera
     * controller and resets the raycast only when no camera exists yet, so running this again
     * keeps the same camera. It then pushes the saved fly speed and night vision preference to
     * BuilderClient.
     */
    @Override
    protected void m_7856_() {
        stopRotating();
        current = this;
        if (camera == null) {
            camera = new BuilderCameraController();
            BuilderRaycast.reset();
        }
        BuilderClient.editorActive(true);
        EditorPrefs prefs = EditorPrefs.get();
        BuilderClient.settings(prefs.flySpeed, prefs.nightVision);
    }

    /**
     * Clears the static reference only if it still points here, so a newer editor is not dropped.
     * The camera is closed and nulled before saving preferences.
     */
    @Override
    public void m_7861_() {
        if (current == this) {
            current = null;
        }
        stopRotating();
        if (camera != null) {
            camera.close();
            camera = null;
        }
        BuilderClient.editorActive(false);
        EditorPrefs.get().save();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    /**
     * Calls m_7379_ when the player is gone, the builder is not allowed or the camera is missing
     * or invalid. Otherwise it opens an AnalysisModal on a new analysis serial, replacing any open
     * modal, and ends rotation when movement is blocked or the right button (GLFW index 1) is no
     * longer held.
     */
    @Override
    public void m_86600_() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !BuilderClient.allowed()
                || camera == null || !camera.valid()) {
            m_7379_();
            return;
        }
        // The serial is re-read and stored before the modal is built, so one analysis opens the
        // modal only once.
        if (BuilderClient.analysisSerial() != seenAnalysis) {
            seenAnalysis = BuilderClient.analysisSerial();
            modal = new AnalysisModal(this);
        }
        boolean allow = movementAllowed();
        if (rotating && (!allow
                || GLFW.glfwGetMouseButton(
                        mc.m_91268_().m_85439_(), 1) != GLFW.GLFW_PRESS)) {
            stopRotating();
        }
        tools.tick();
    }

    /**
     * Collects seven conditions, among them whether this is the shown screen, whether a modal,
     * text focus or open select is active, and lets BuilderMovementKeys decide.
     */
    private boolean movementAllowed() {
        Minecraft mc = Minecraft.m_91087_();
        return BuilderMovementKeys.allowsMovement(
                mc.f_91080_ == this, mc.m_91302_(), mc.f_91074_ != null,
                BuilderClient.allowed(), modal != null,
                ui.hasTextFocus(), ui.selectOpen());
    }

    /**
     * Per-frame camera update; rotation stops whenever movement is not allowed.
     */
    public void cameraFrame() {
        // Without a camera, for example after releaseCamera, there is nothing to update.
        if (camera == null) {
            return;
        }
        boolean allow = movementAllowed();
        if (!allow) {
            stopRotating();
        }
        // The busy flag and the rotating state are passed along so the camera controller can react
        // to an active tool drag and to mouse look.
        camera.frame(allow, tools.busy(), rotating);
    }

    /** Stops rotation and closes the camera of the live editor, if any. */
    public static void releaseCamera() {
        BuilderEditorScreen editor = current;
        if (editor == null) {
            return;
        }
        // Does the same teardown as the removal method, except that it saves no preferences and
        // leaves the editor-active flag untouched.
        editor.stopRotating();
        if (editor.camera != null) {
            editor.camera.close();
            editor.camera = null;
        }
        current = null;
    }

    /**
     * Renders one frame. The tool hover is updated first with a flag that is true only when the
     * pointer is over UI or a modal and no tool is busy, so a busy tool keeps getting pointer
     * updates even over panels.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        boolean overUi = modal != null || (!hideUi && ui.overUi(mouseX, mouseY));
        tools.frame(mouseX, mouseY, overUi && !tools.busy());
        ui.begin(g, mouseX, mouseY);
        WorldLabels.draw(ui);
        if (!hideUi) {
            // Panel widgets take no input while a modal is open; the finally block turns input
            // back on so a failed draw cannot leave the UI dead.
            ui.setInputEnabled(modal == null);
            try {
                drawTopBar(g);
                // Set again because drawTopBar may have just opened a modal via toggle, which must
                // disable the toolbar and panel in the same frame.
                ui.setInputEnabled(modal == null);
                drawToolbar(g);
                // The options panel is 164 wide with a 4-pixel margin, so on a 480-wide screen
                // panelLeft is 312; it spans from y 28 to 26 pixels above the bottom, leaving room
                // for the status line.
                panelLeft = f_96543_ - 164 - 4;
                options.render(ui, panelLeft, 28,
                        164, f_96544_ - 28 - 26);
                drawStatus(g);
                drawToasts(g);
            } finally {
                ui.setInputEnabled(true);
            }
        } else {
            ui.text(BuilderTheme.tr("championsbuilder.ui.hidden"), 6, 6, 0x90FFFFFF);
        }
        // Drawn after all panels, with a dimming fill across the whole screen and one UI region
        // that covers everything, so clicks cannot reach the widgets below.
        if (modal != null) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
            // Translucent backdrop behind the modal.
            g.m_280509_(0, 0, f_96543_, f_96544_, 0x70000000);
            ui.region(0, 0, f_96543_, f_96544_);
            // A false return closes the modal right after its last frame.
            if (!modal.render(ui, f_96543_, f_96544_)) {
                modal = null;
            }
            g.m_280168_().m_85849_();
        }
        ui.end();
    }

    /**
     * Lays the title and current tool name out from the left, then places icon buttons from the
     * right edge leftwards in 18-pixel steps, with a 22-pixel step before redo. The space left
     * between them holds the operation readout.
     */
    private void drawTopBar(GuiGraphics g) {
        int x = 4;
        int y = 4;
        int w = f_96543_ - 8;
        int h = 20;
        BuilderTheme.panel(g, x, y, w, h, BuilderTheme.GOLD);
        ui.region(x, y, w, h);
        Icons.draw(g, "brush_cube", x + 5, y + 3, 14.0F, BuilderTheme.GOLD);
        Component title = BuilderTheme.tr("championsbuilder.title");
        ui.text(title, x + 23, y + 6, BuilderTheme.GOLD);
        int afterTitle = x + 27 + ui.width(title);
        Component tool = BuilderTheme.tr("championsbuilder.tool." + tools.tool);
        g.m_280509_(afterTitle, y + 5, afterTitle + 1, y + h - 5, BuilderTheme.DIVIDER);
        ui.text(tool, afterTitle + 6, y + 6, BuilderTheme.CYAN);

        int bx = x + w - 20;
        if (ui.iconButton("top.close", bx, y + 2, 16, "close",
                BuilderTheme.tr("championsbuilder.ui.close"), false, true)) {
            m_7379_();
        }
        bx -= 18;
        // Each modal button passes whether a modal of its class is already open and toggles that
        // modal when clicked.
        if (ui.iconButton("top.settings", bx, y + 2, 16, "settings",
                BuilderTheme.tr("championsbuilder.ui.settings"),
                modal instanceof SettingsModal, true)) {
            toggle(new SettingsModal(this));
        }
        bx -= 18;
        if (ui.iconButton("top.library", bx, y + 2, 16, "library",
                BuilderTheme.tr("championsbuilder.ui.library"),
                modal instanceof LibraryModal, true)) {
            toggle(new LibraryModal(this));
        }
        bx -= 18;
        if (ui.iconButton("top.bookmarks", bx, y + 2, 16, "bookmark",
                BuilderTheme.tr("championsbuilder.ui.bookmarks"),
                modal instanceof BookmarksModal, true)) {
            toggle(new BookmarksModal(this));
        }
        bx -= 18;
        if (ui.iconButton("top.history", bx, y + 2, 16, "history",
                BuilderTheme.tr("championsbuilder.ui.history"),
                modal instanceof HistoryModal, true)) {
            toggle(new HistoryModal(this));
        }
        bx -= 22;
        BuilderMessages.HistorySync history = BuilderClient.history();
        // Redo is enabled only while the history cursor is below the entry count, undo only while
        // it is above zero.
        if (ui.iconButton("top.redo", bx, y + 2, 16, "redo",
                BuilderTheme.tr("championsbuilder.ui.redo"), false,
                history.cursor() < history.entries().size())) {
            redo();
        }
        bx -= 18;
        if (ui.iconButton("top.undo", bx, y + 2, 16, "undo",
                BuilderTheme.tr("championsbuilder.ui.undo"), false,
                history.cursor() > 0)) {
            undo();
        }

        // Operation readout: latest operation with a progress bar and a
        // cancel control while it is queued or running.
        List<BuilderClient.Op> ops = BuilderClient.operations();
        // The readout takes whatever width is left between the tool name and the undo button, at
        // most 220, and is skipped when 80 or less.
        int opW = Math.min(220, bx - afterTitle - ui.width(tool) - 30);
        if (!ops.isEmpty() && opW > 80) {
            // Only the last operation in the list is shown; a count suffix such as " (3)" appears
            // when more are listed.
            BuilderClient.Op op = ops.get(ops.size() - 1);
            BuilderMessages.OperationStatus status = op.status();
            // Centred on the bar and shifted 20 pixels right.
            int ox = (x + w) / 2 - opW / 2 + 20;
            int oy = y + 4;
            boolean running = status.state() == BuilderProtocol.OperationState.RUNNING
                    || status.state() == BuilderProtocol.OperationState.QUEUED;
            int color = switch (status.state()) {
                case DONE -> BuilderTheme.GREEN;
                case FAILED -> 0xFFE8685F;
                case CANCELLED -> BuilderTheme.MUTED;
                default -> BuilderTheme.GOLD;
            };
            BuilderTheme.plate(g, ox, oy, opW, 12, 0xC00B141D, 2);
            // The bar is full once DONE; otherwise it scales by progress, e.g. opW 200 and
            // progress 0.25 give (200 - 4) * 0.25 = 49 pixels.
            int fill = (int) ((opW - 4) * (status.state()
                    == BuilderProtocol.OperationState.DONE
                    ? 1.0F : status.progress()));
            g.m_280509_(ox + 2, oy + 9, ox + 2 + fill, oy + 11, color);
            String label = Component.m_237115_(
                    "championsbuilder.op." + status.label()).getString();
            String count = ops.size() > 1 ? " (" + ops.size() + ")" : "";
            // A percentage appears only for a queued or running operation with a positive total.
            String detail = running && status.total() > 0L
                    ? "  " + Math.round(status.progress() * 100.0F) + "%" : "";
            // A message already starting with "championsbuilder." is used as a translation key as
            // is; any other is prefixed with "championsbuilder.note.".
            String note = status.message().isEmpty() ? ""
                    : "  " + Component.m_237115_(status.message()
                            .startsWith("championsbuilder.")
                            ? status.message() : "championsbuilder.note."
                                    + status.message()).getString();
            // Keeps 20 pixels free at the right while running so the text does not run under the
            // cancel button.
            ui.textClipped(BuilderTheme.text(label + count + detail + note),
                    ox + 4, oy + 1, opW - (running ? 20 : 8), BuilderTheme.TEXT);
            if (running && ui.iconButton("op.cancel", ox + opW - 13, oy, 12,
                    "cancel", BuilderTheme.tr("championsbuilder.ui.cancel"),
                    false, true)) {
                BuilderClient.cancel(0L);
            }
        }
    }

    /**
     * Counts the tools of each of the five groups, sizes the buttons to fit the window height and
     * draws two buttons per row with a divider between groups.
     */
    private void drawToolbar(GuiGraphics g) {
        List<ToolCatalog.Tool> list = ToolCatalog.TOOLS;
        int groups = 5;
        int rows = 0;
        for (int group = 0; group < groups; group++) {
            int count = 0;
            for (ToolCatalog.Tool t : list) {
                if (t.group() == group) {
                    count++;
                }
            }
            // Two buttons per row, rounded up: 3 tools take (3 + 1) / 2 = 2 rows.
            rows += (count + 1) / 2;
        }
        // Button size shrinks with the window height, down to 12.
        int available = f_96544_ - 28 - 30 - (groups - 1) * 5;
        // The space left after the top bar, bottom margin and four 5-pixel dividers is split over
        // the rows; e.g. height 400 with 15 rows gives 322 / 15 - 2 = 19, then clamped to 12..20.
        int size = Math.max(12, Math.min(20, available / Math.max(1, rows) - 2));
        int x = 4;
        int y = 28;
        int panelW = size * 2 + 8;
        int panelH = rows * (size + 2) + (groups - 1) * 5 + 6;
        BuilderTheme.panel(g, x, y, panelW, panelH, BuilderTheme.CYAN);
        ui.region(x, y, panelW, panelH);
        // Stored for drawStatus, which starts 4 pixels to the right of the toolbar.
        toolbarRight = x + panelW;
        int cy = y + 3;
        for (int group = 0; group < groups; group++) {
            int column = 0;
            for (ToolCatalog.Tool t : list) {
                if (t.group() != group) {
                    continue;
                }
                int tx = x + 3 + column * (size + 2);
                // Bare digit shortcuts for tool selection ride the corner badge.
                int quick = Arrays.asList(QUICK).indexOf(t.id());
                Component tip = quick < 0
                        ? BuilderTheme.tr("championsbuilder.tool." + t.id())
                        : BuilderTheme.text(
                                Component.m_237115_("championsbuilder.tool."
                                        + t.id()).getString()
                                        + "   [" + ((quick + 1) % 10) + "]");
                if (ui.iconButton("tool." + t.id(), tx, cy, size, t.icon(),
                        tip, tools.tool.equals(t.id()), true)) {
                    tools.select(t.id());
                }
                // Badges are skipped below size 14, where the half-scale digit would not fit the
                // corner.
                if (quick >= 0 && size >= 14) {
                    badge(g, tx + size - 5, cy + size - 6, (quick + 1) % 10);
                }
                if (++column == 2) {
                    column = 0;
                    cy += size + 2;
                }
            }
            // A group ending with a single button still needs its row advanced.
            if (column != 0) {
                cy += size + 2;
            }
            if (group < groups - 1) {
                g.m_280509_(x + 4, cy + 1, x + panelW - 4, cy + 2, BuilderTheme.DIVIDER);
                cy += 5;
            }
        }
    }

    /**
     * Draws a digit at half scale inside its own pushed pose, so the scale does not leak into
     * later drawing.
     */
    private void badge(GuiGraphics g, int x, int y, int digit) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(0.5F, 0.5F, 1.0F);
        g.m_280614_(f_96547_, BuilderTheme.text(Integer.toString(digit)),
                0, 0, 0xB0E4EDF3, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Splits the space between the toolbar and the options panel into three columns: hovered
     * block, selection size and clipboard with fly speed. It returns early when narrower than 80
     * pixels.
     */
    private void drawStatus(GuiGraphics g) {
        int x = toolbarRight + 4;
        int w = panelLeft - 4 - x;
        int y = f_96544_ - 22;
        int h = 18;
        if (w < 80) {
            return;
        }
        BuilderTheme.softPanel(g, x, y, w, h);
        ui.region(x, y, w, h);

        StringBuilder left = new StringBuilder();
        BuilderRaycast.Hit hover = tools.hover;
        Minecraft mc = Minecraft.m_91087_();
        // Air hits and a missing level give an empty left column.
        if (hover != null && !hover.air() && mc.f_91073_ != null) {
            BlockState state = mc.f_91073_.m_8055_(hover.pos());
            left.append(state.m_60734_().m_49954_().getString()).append("  ")
                    .append(hover.pos().m_123341_()).append(' ')
                    .append(hover.pos().m_123342_()).append(' ')
                    .append(hover.pos().m_123343_());
        }
        ClientSelection selection = BuilderClient.selection();
        StringBuilder middle = new StringBuilder();
        if (!selection.isEmpty()) {
            BlockPos min = selection.sync.min();
            BlockPos max = selection.sync.max();
            // Sizes are inclusive, so min 0,0,0 and max 9,4,2 read as 10x5x3.
            middle.append(Component.m_237115_("championsbuilder.ui.selection")
                            .getString()).append(' ')
                    .append(max.m_123341_() - min.m_123341_() + 1).append('x')
                    .append(max.m_123342_() - min.m_123342_() + 1).append('x')
                    .append(max.m_123343_() - min.m_123343_() + 1)
                    .append(" (").append(compact(selection.sync.volume()))
                    .append(')');
        }
        BuilderMessages.ClipboardInfo clip = BuilderClient.clipboard();
        StringBuilder right = new StringBuilder();
        if (clip.present()) {
            right.append(clip.name()).append(' ').append(clip.sizeX()).append('x')
                    .append(clip.sizeY()).append('x').append(clip.sizeZ());
        }
        // Speed is shown relative to 0.05, so a fly speed of 0.05 reads 1.0x and the 0.5 maximum
        // reads 10.0x.
        right.append("  ").append(Component.m_237115_(
                        "championsbuilder.ui.speed").getString()).append(' ')
                .append(String.format(Locale.ROOT, "%.1fx",
                        EditorPrefs.get().flySpeed / 0.05F));

        int third = w / 3;
        ui.textClipped(BuilderTheme.text(left.toString()), x + 6, y + 5,
                third - 8, BuilderTheme.TEXT);
        ui.textClipped(BuilderTheme.text(middle.toString()), x + third + 4, y + 5,
                third - 8, BuilderTheme.CYAN);
        Component rightText = BuilderTheme.text(right.toString());
        // The right column is right-aligned by measuring its text, capped at a third of the width.
        int rw = Math.min(third - 8, ui.width(rightText));
        ui.textClipped(rightText, x + w - 6 - rw, y + 5, third - 8,
                BuilderTheme.MUTED);

        // The tool hint sits on a plate 15 pixels above the status line, no wider than the status
        // line itself.
        if (EditorPrefs.get().showHints) {
            Component hint = BuilderTheme.tr("championsbuilder.hint." + tools.tool);
            int hw = Math.min(w, ui.width(hint) + 12);
            BuilderTheme.plate(g, x, y - 15, hw, 13, 0xB80B141D, 3);
            ui.textClipped(hint, x + 6, y - 12, hw - 10, 0xFFC8D6E0);
        }
    }

    /**
     * Formats counts for the status line: 1,500,000 gives "1.5M", 45,678 gives "45k" by integer
     * division, and 9,999 stays "9999".
     */
    private static String compact(long value) {
        if (value >= 1_000_000) {
            return String.format(Locale.ROOT, "%.1fM", value / 1_000_000.0);
        }
        if (value >= 10_000) {
            return (value / 1000) + "k";
        }
        return Long.toString(value);
    }

    /**
     * Stacks the toasts from y 28 downwards, 17 pixels apart, each right-aligned just left of the
     * options panel and at most 260 wide.
     */
    private void drawToasts(GuiGraphics g) {
        int y = 28;
        for (BuilderClient.Toast toast : BuilderClient.toasts()) {
            Component text = BuilderTheme.styled(toast.text());
            int w = Math.min(260, ui.width(text) + 14);
            int x = panelLeft - 6 - w;
            int color = switch (toast.level()) {
                case SUCCESS -> BuilderTheme.GREEN;
                case WARNING -> BuilderTheme.ORANGE;
                case ERROR -> 0xFFE8685F;
                default -> BuilderTheme.CYAN;
            };
            BuilderTheme.plate(g, x, y, w, 15, 0xE80B141D, 3);
            g.m_280509_(x, y + 3, x + 2, y + 12, color);
            ui.textClipped(text, x + 7, y + 4, w - 10, BuilderTheme.TEXT);
            y += 17;
        }
    }

    /**
     * Handles a press. A right click outside UI starts rotation and the UI never sees it; any
     * other press goes to the UI. Only if the pointer is off UI is the tool hover refreshed at the
     * click point and the press given to the tools.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!Minecraft.m_91087_().m_91302_() || rotating) {
            // Clicks are swallowed while the window is inactive or the camera rotates.
            return true;
        }
        // An open select counts as UI even when the pointer is outside it, so the click goes to
        // the UI and the tools do not get it.
        boolean overUi = modal != null || ui.selectOpen()
                || (!hideUi && ui.overUi(mouseX, mouseY));
        if (button == GLFW.GLFW_MOUSE_BUTTON_2 && !overUi) {
            startRotating();
            return true;
        }
        ui.press(mouseX, mouseY, button, m_96638_(), m_96637_());
        if (overUi) {
            return true;
        }
        tools.frame(mouseX, mouseY, false);
        return tools.mousePressed(button);
    }

    /**
     * Releasing the right button ends rotation; every other release goes to both the UI and the
     * tools and is always consumed.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_2 && rotating) {
            stopRotating();
            return true;
        }
        ui.release(button);
        tools.mouseReleased(button);
        return true;
    }

    /**
     * Drags are consumed without action; rotation is driven from the mouse-move method instead.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button,
            double dragX, double dragY) {
        return true;
    }

    /**
     * Turns the camera while rotating. The sensitivity option gives s = value * 0.6 + 0.2 and a
     * factor of s cubed times 8, so a value of 0.5 gives s = 0.5 and factor 1.0. A boolean option
     * read through the same options object negates the vertical turn.
     */
    @Override
    public void m_94757_(double mouseX, double mouseY) {
        if (!rotating) {
            return;
        }
        if (!movementAllowed()) {
            stopRotating();
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Window window = mc.m_91268_();
        // The drag helper receives two pairs of window dimensions along with the cursor position
        // and returns the delta to apply.
        BuilderCameraDrag.Delta delta = cameraDrag.move(
                mouseX, mouseY, window.m_85443_(), window.m_85444_(),
                window.m_85445_(), window.m_85446_());
        double s = mc.f_91066_.m_231964_().m_231551_() * 0.6 + 0.2;
        double f = s * s * s * 8.0;
        if (camera != null) {
            camera.turn(delta.x() * f,
                    delta.y() * f * (mc.f_91066_.m_231820_().m_231551_() ? -1 : 1));
        }
    }

    /**
     * Clears text focus even when rotation is refused, which happens if movement is blocked or a
     * tool is busy.
     */
    private void startRotating() {
        Minecraft mc = Minecraft.m_91087_();
        ui.unfocus();
        if (!movementAllowed() || tools.busy()) {
            return;
        }
        rotating = true;
        savedRawX = mc.f_91067_.m_91589_();
        savedRawY = mc.f_91067_.m_91594_();
        cameraDrag.start(savedRawX, savedRawY);
        // Hiding the cursor lets the mouse move without limit while turning; stopRotating undoes
        // it.
        GLFW.glfwSetInputMode(mc.m_91268_().m_85439_(), GLFW.GLFW_CURSOR,
                GLFW.GLFW_CURSOR_DISABLED);
    }

    /**
     * Returns at once when not rotating, so it can be called freely from setup, removal, ticks and
     * input handlers.
     */
    private void stopRotating() {
        if (!rotating) {
            return;
        }
        rotating = false;
        Minecraft mc = Minecraft.m_91087_();
        long window = mc.m_91268_().m_85439_();
        // The cursor is moved back in a finally block so the saved position is restored even if
        // switching the cursor mode fails.
        try {
            GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        } finally {
            GLFW.glfwSetCursorPos(window, savedRawX, savedRawY);
        }
    }

    /**
     * Scrolling over UI or a modal scrolls the UI; with Ctrl held it changes fly speed; otherwise
     * the tools get it.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        boolean overUi = modal != null || (!hideUi && ui.overUi(mouseX, mouseY));
        if (overUi) {
            ui.scroll(amount);
            return true;
        }
        if (m_96637_()) {
            EditorPrefs prefs = EditorPrefs.get();
            // Steps by 0.01, rounds to two decimals and clamps to 0.01..0.5; e.g. 0.05 scrolled up
            // becomes 0.06, and 0.5 scrolled up stays 0.5.
            prefs.flySpeed = Math.max(0.01F, Math.min(0.5F,
                    Math.round((prefs.flySpeed + (amount > 0 ? 0.01F : -0.01F))
                            * 100.0F) / 100.0F));
            BuilderClient.settings(prefs.flySpeed, prefs.nightVision);
            return true;
        }
        return tools.scrolled(amount);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        // Typed characters go to the focused UI field first and reach the base class only when the
        // UI does not take them.
        return ui.charTyped(c) || super.m_5534_(c, modifiers);
    }

    /**
     * Keys are handled in a fixed order: rotation, text focus, modal, open select, Escape, Ctrl
     * shortcuts, tool keys, plain shortcuts and digits. Every path returns true, so no key passes
     * through to the base handler.
     */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (rotating && key == GLFW.GLFW_KEY_ESCAPE) {
            stopRotating();
            return true;
        }
        // While rotating every key is swallowed; only Escape above does anything.
        if (rotating) {
            return true;
        }
        if (ui.hasTextFocus()) {
            ui.keyPressed(key, modifiers);
            return true;
        }
        if (modal != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                modal = null;
                ui.closeSelect();
                return true;
            }
            // With a modal open, keys go only to the modal, so tool and shortcut keys are
            // inactive.
            modal.keyPressed(key);
            return true;
        }
        if (ui.selectOpen() && key == GLFW.GLFW_KEY_ESCAPE) {
            ui.closeSelect();
            return true;
        }
        boolean ctrl = m_96637_();
        boolean shift = m_96638_();
        // Escape first cancels an active tool action; the screen closes only when there is nothing
        // to cancel.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (!tools.cancel()) {
                m_7379_();
            }
            return true;
        }
        // Ctrl combinations not matched here fall through to the tool keys and plain shortcuts
        // below.
        if (ctrl) {
            switch (key) {
                case GLFW.GLFW_KEY_Z -> {
                    if (shift) {
                        redo();
                    } else {
                        undo();
                    }
                    return true;
                }
                case GLFW.GLFW_KEY_Y -> {
                    redo();
                    return true;
                }
                case GLFW.GLFW_KEY_C -> {
                    copy(false);
                    return true;
                }
                case GLFW.GLFW_KEY_X -> {
                    copy(true);
                    return true;
                }
                case GLFW.GLFW_KEY_V -> {
                    tools.select("paste");
                    return true;
                }
                case GLFW.GLFW_KEY_S -> {
                    modal = new LibraryModal(this).saving();
                    return true;
                }
                case GLFW.GLFW_KEY_O -> {
                    modal = new LibraryModal(this);
                    return true;
                }
                // Ctrl+D sends a CLEAR selection op; the positions and numbers passed with it are
                // fixed values.
                case GLFW.GLFW_KEY_D -> {
                    BuilderClient.selection(new BuilderMessages.SelectionOp(
                            BuilderProtocol.SelectionKind.CLEAR,
                            BlockPos.f_121853_, BlockPos.f_121853_, -1, 0,
                            Map.of()));
                    return true;
                }
                default -> {
                }
            }
        }
        // Tool keys are checked before the plain shortcuts, so a tool can take Tab, B, H, K, L or
        // Delete for itself.
        if (tools.keyPressed(key)) {
            return true;
        }
        switch (key) {
            case GLFW.GLFW_KEY_TAB -> {
                hideUi = !hideUi;
                return true;
            }
            case GLFW.GLFW_KEY_B -> {
                modal = new PickerModal(this, false);
                return true;
            }
            case GLFW.GLFW_KEY_H -> {
                toggle(new HistoryModal(this));
                return true;
            }
            case GLFW.GLFW_KEY_K -> {
                toggle(new BookmarksModal(this));
                return true;
            }
            case GLFW.GLFW_KEY_L -> {
                toggle(new LibraryModal(this));
                return true;
            }
            // Delete acts only on a non-empty selection and only once the options panel reports
            // the delete action as confirmed.
            case GLFW.GLFW_KEY_DELETE -> {
                if (!BuilderClient.selection().isEmpty()
                        && options.confirmed("delete")) {
                    tools.action("delete", Map.of());
                }
                return true;
            }
            default -> {
            }
        }
        if (key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9) {
            // Maps key 1..9 to index 0..8 and key 0 to index 9, matching QUICK.
            int index = key == GLFW.GLFW_KEY_0 ? 9 : key - GLFW.GLFW_KEY_1;
            tools.select(QUICK[index]);
            return true;
        }
        return true;
    }

    /**
     * Opening the modal class that is already shown closes it; any other class replaces the
     * current modal. Any open select is closed in both cases.
     */
    void toggle(Modal next) {
        modal = modal != null && modal.getClass() == next.getClass() ? null : next;
        ui.closeSelect();
    }

    /**
     * Both history requests pass -1 and leave the actual step to the receiving side.
     */
    void undo() {
        BuilderClient.history(new BuilderMessages.HistoryOp(
                BuilderProtocol.HistoryKind.UNDO, -1));
    }

    void redo() {
        BuilderClient.history(new BuilderMessages.HistoryOp(
                BuilderProtocol.HistoryKind.REDO, -1));
    }

    /**
     * An empty selection only produces a warning toast. Otherwise a copy or cut request is sent
     * with an empty name and mode 2 when the paste "entities" option is the string "true", else 0.
     */
    void copy(boolean cut) {
        if (BuilderClient.selection().isEmpty()) {
            BuilderClient.toast(BuilderProtocol.NoticeLevel.WARNING,
                    Component.m_237115_("championsbuilder.error.no_selection"));
            return;
        }
        boolean entities = "true".equals(EditorPrefs.get().option(
                "paste", "entities", "false"));
        BuilderClient.clipboard(new BuilderMessages.ClipboardOp(
                cut ? BuilderProtocol.ClipboardKind.CUT
                        : BuilderProtocol.ClipboardKind.COPY,
                "", entities ? 2 : 0));
    }

    /** Renders the active tool's world overlay. */
    public void renderWorld(WorldDraw draw, PoseStack view,
            Matrix4f projection) {
        // World overlays are drawn entirely by the active tool through the ToolController.
        tools.renderWorld(draw, view, projection);
    }

    /** Whether the preview mesh is ready. */
    public static boolean ghostReady() {
        // Reports the PreviewMesher state directly; the editor keeps no mesh state of its own.
        return PreviewMesher.ready();
    }
}
