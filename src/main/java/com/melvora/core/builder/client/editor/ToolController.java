package com.melvora.core.builder.client.editor;

import com.melvora.core.builder.BuilderMessages;
import com.melvora.core.builder.BuilderProtocol;
import com.melvora.core.builder.client.BuilderClient;
import com.melvora.core.builder.client.BuilderRaycast;
import com.melvora.core.builder.client.ClientSelection;
import com.melvora.core.builder.client.ClientTransform;
import com.melvora.core.builder.client.PreviewMesher;
import com.melvora.core.builder.client.PreviewModel;
import com.melvora.core.builder.client.render.MaskMesh;
import com.melvora.core.builder.client.render.VoxelMesh;
import com.melvora.core.builder.client.render.WorldDraw;
import com.melvora.core.builder.client.ui.BuilderTheme;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * The per-tool state machine behind the editor: turns mouse and key input into interactions, draws each tool's preview, and sends the result to the server.
 *
 * <p>All action goes through {@link #frame} first, which casts a ray from the cursor and records where it lands; mouse, key and world-drawing methods then use that result.
 * Tools either apply on a click, run a drag in the world (boxing or painting a selection, resizing a face, dragging the move gizmo), stream a stroke to the server while dragged,
 * or hold a paste or stack preview that can be adjusted before it is committed. States tied to a particular tool are reset in {@link #select} when the tool changes.</p>
 *
 * <p>Everything here runs on the game thread.</p>
 */
public final class ToolController {
    private static final int SELECTION = 0xFF94CFE2, SUBTRACT = 0xFFE86A5F, ACTIVE = 0xFFEBC568;
    private static final int AXIS_X = 0xFFE86A5F, AXIS_Y = 0xFF7FD69A, AXIS_Z = 0xFF6EA8F0, MIRROR = 0xD094CFE2;

    private final Minecraft mc = Minecraft.m_91087_();
    final EditorPrefs prefs = EditorPrefs.get();

    /** Active tool id. */
    String tool;
    /** This frame's mouse ray and the block it lands on. */
    BuilderRaycast.Ray ray;
    BuilderRaycast.Hit hover;

    // Modes of an in-world drag: live for its duration, cleared when it ends, and reset when the tool changes.
    // Drag a box to select, scrolling raises or lowers it.
    private boolean selecting;
    private BlockPos selA, selB;
    private int selMode; // 0 = set (plain drag), 1 = add (shift), 2 = subtract (alt)
    private int selHeight;

    // Pull a selection face to resize the box it belongs to.
    private int hoverBox = -1, hoverFace = -1;
    private int resizeBox = -1, resizeFace = -1, resizeAmount;
    private double resizeStart;
    private Vec3 resizeCenter;

    // Brush protocol: one stroke at a time, points streamed and thinned by spacing, flushed in a batch.
    private int strokeCounter;
    private boolean stroking;
    private boolean strokeErase;
    private final List<BlockPos> pending = new ArrayList<>();
    private BlockPos strokeLast;
    private int strokeTicks;

    // Move and paste: a transform and anchor moved by the mouse, previewed live, and sent to the server to commit; locking keeps the paste still while the mouse moves.
    ClientTransform pasteTransform = ClientTransform.IDENTITY;
    int pasteY;
    BlockPos pasteNudge = BlockPos.f_121853_;
    BlockPos pasteAnchor;
    boolean pasteLocked;
    private int lockX2, lockY2, lockZ2;
    private int lockPreviewId;
    private final Random random = new Random();
    ClientTransform moveTransform = ClientTransform.IDENTITY;
    int moveX, moveY, moveZ;

    // Axis gizmo: the axis being dragged and the axis under the cursor.
    private int gizmoAxis = -1, hoverAxis = -1;
    private int gizmoStartValue;
    private double gizmoStart;
    private Vec3 gizmoOrigin = Vec3.f_82478_;

    // Paints and erases a spherical region.
    private boolean painting, paintSubtract;
    private BlockPos paintLast;

    // Extrude preview of the hovered face.
    final ExtrudePreview extrude = new ExtrudePreview();

    // Shape preview mesh, rebuilt off the main thread; the generation drops stale results.
    private final VoxelMesh shapeMesh = new VoxelMesh();
    private String shapeKey;
    private int shapeGeneration;
    private boolean shapeBuilding;

    // The point mirrored for a symmetry stroke.
    BlockPos symmetryCenter;

    // Points of the path being built for the path tool.
    final List<BlockPos> path = new ArrayList<>();

    // Ruler endpoints, and where a bulldozer box dragged with shift is going.
    BlockPos rulerA, rulerB;
    private boolean boxing;
    private BlockPos boxA, boxB;

    BlockPos tinkerPos;
    BlockState tinkerState;

    Direction stackDirection;
    boolean stackManual;

    ToolController() {
        tool = ToolCatalog.get(prefs.tool).id();
    }

    /** The active tool's catalogue entry. */
    ToolCatalog.Tool def() {
        return ToolCatalog.get(tool);
    }

    /** Switches tools and drops any transient interaction state. */
    void select(String id) {
        finishStroke();
        selecting = false;
        boxing = false;
        resizeBox = -1;
        gizmoAxis = -1;
        painting = false;
        extrude.reset();
        if (!id.equals("path")) {
            path.clear();
        }
        tool = ToolCatalog.get(id).id();
        prefs.tool = tool;
    }

    /** Whether an overlay interaction is in progress, which suppresses hover feedback. */
    boolean busy() {
        return selecting || stroking || resizeBox >= 0 || gizmoAxis >= 0 || boxing || painting;
    }

    /** Live option values for the active tool. */
    Map<String, String> options() {
        return prefs.optionsFor(def());
    }

    private static boolean shift() {
        return Screen.m_96638_();
    }

    private static boolean ctrl() {
        return Screen.m_96637_();
    }

    private static boolean alt() {
        return Screen.m_96639_();
    }

    /**
     * Refreshes this frame's ray, hit block, hover target, and any active drag.
     *
     * @param overUi whether the cursor is on an overlay panel, which suppresses world hover
     */
    void frame(double mouseX, double mouseY, boolean overUi) {
        if (mc.f_91073_ == null) {
            return;
        }
        ray = BuilderRaycast.mouseRay(mouseX, mouseY);
        double reach = 6.0;
        BuilderMessages.ClipboardInfo clip = BuilderClient.clipboard();
        if (tool.equals("paste") && clip.present()) {
            reach = 4 + Math.max(clip.sizeX(), Math.max(clip.sizeY(), clip.sizeZ()));
        }
        hover = BuilderRaycast.trace(mc.f_91073_, ray, 1024.0, prefs.fluidsSolid, reach);
        hoverFace = -1;
        hoverBox = -1;
        hoverAxis = -1;

        if (!overUi || busy()) {
            if (tool.equals("select") && !selecting && resizeBox < 0) {
                findSelectionFace();
            }
            if ((tool.equals("move") || (tool.equals("paste") && pasteLocked)) && gizmoAxis < 0) {
                hoverAxis = gizmoHit();
            }
        }

        if (selecting) {
            selB = selectionTarget();
        }
        if (resizeBox >= 0) {
            Direction d = Direction.m_122376_(resizeFace);
            double s = BuilderRaycast.closestOnAxis(ray, resizeCenter, Vec3.m_82528_(d.m_122436_()));
            resizeAmount = (int) Math.round(s - resizeStart);
        }
        if (gizmoAxis >= 0) {
            double s = BuilderRaycast.closestOnAxis(ray, gizmoOrigin, axisVector(gizmoAxis));
            int delta = (int) Math.round(s - gizmoStart);
            if (tool.equals("paste")) {
                // The lock corners are in doubled coordinates, so a one block move steps two units.
                int value = gizmoStartValue + 2 * delta;
                if (gizmoAxis == 0) {
                    lockX2 = value;
                } else if (gizmoAxis == 1) {
                    lockY2 = value;
                } else {
                    lockZ2 = value;
                }
            } else {
                int value = gizmoStartValue + delta;
                if (gizmoAxis == 0) {
                    moveX = value;
                } else if (gizmoAxis == 1) {
                    moveY = value;
                } else {
                    moveZ = value;
                }
            }
        }
        if (stroking && hover != null && !hover.air()) {
            addStrokePoint(strokeCenter(hover));
        }
        if (painting && hover != null && !hover.air()) {
            paintDab(hover.pos());
        }
        if (tool.equals("move")) {
            BuilderClient.requestSelectionPreview();
        }
        if (boxing && hover != null) {
            boxB = hover.pos();
        }

        // The paste anchor and the stack direction follow the cursor.
        if (tool.equals("paste")) {
            pasteAnchor = computePasteAnchor();
        }
        if (tool.equals("stack") && !stackManual) {
            stackDirection = lookDirection();
        }
    }

    /** Where a dragged selection corner lands: the block struck, otherwise the horizontal plane through the first corner. */
    private BlockPos selectionTarget() {
        if (hover != null && !hover.air()) {
            return hover.pos();
        }
        if (selA == null || ray == null) {
            return selB;
        }
        // The plane sits at the block's vertical middle, so a ray that grazes the first corner's
        // layer still resolves to that layer when floored.
        double planeY = selA.m_123342_() + 0.5;
        double dy = ray.direction().f_82480_;
        // A near-horizontal ray never meets the plane within reach; keeping the last corner avoids
        // a division by almost zero.
        if (Math.abs(dy) < 1.0E-6) {
            return selB;
        }
        double t = (planeY - ray.origin().f_82480_) / dy;
        // Hits behind the camera or farther than the trace range are ignored, and the corner keeps
        // its previous value.
        if (t <= 0 || t > 1024) {
            return selB;
        }
        return BlockPos.m_274446_(ray.at(t));
    }

    /** Resolves the hovered selection face (box index + face) for the select tool, so a drag or scroll can resize it. */
    private void findSelectionFace() {
        ClientSelection selection = BuilderClient.selection();
        // Have a face win unless the world test hits something closer.
        double best = hover != null && !hover.air() ? hover.distance() + 0.01 : Double.MAX_VALUE;
        int[] face = new int[1];
        List<BuilderMessages.Box> boxes = selection.boxes();
        for (int i = 0; i < boxes.size(); i++) {
            BuilderMessages.Box box = boxes.get(i);
            AABB aabb = new AABB(box.min().m_123341_(), box.min().m_123342_(), box.min().m_123343_(),
                    box.max().m_123341_() + 1, box.max().m_123342_() + 1, box.max().m_123343_() + 1);
            // The face index comes back through the one-element array; a negative index means the
            // ray hit no usable face.
            double t = BuilderRaycast.intersect(ray, aabb, face);
            if (t >= 0 && t < best && face[0] >= 0) {
                best = t;
                hoverBox = i;
                hoverFace = face[0];
            }
        }
    }

    /** Handles a cursor press; returns whether the tool consumed it. */
    boolean mousePressed(int button) {
        // The gizmo is checked before the hover test, so a handle drawn over empty sky can still
        // be grabbed.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && hoverAxis >= 0) {
            beginGizmo();
            return true;
        }
        if (hover == null) {
            return false;
        }
        // Middle click, or alt plus click on a pattern tool, samples the block under the cursor.
        if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE
                || (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && alt() && def().pattern())) {
            pick();
            return true;
        }
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }
        switch (def().kind()) {
            case SELECT -> {
                if (hoverFace >= 0) {
                    // Drag the face outward to extend the box and inward to cut it.
                    resizeBox = hoverBox;
                    resizeFace = hoverFace;
                    BuilderMessages.Box box = BuilderClient.selection().boxes().get(hoverBox);
                    resizeCenter = faceCenter(box, hoverFace);
                    resizeStart = BuilderRaycast.closestOnAxis(ray, resizeCenter,
                            Vec3.m_82528_(Direction.m_122376_(hoverFace).m_122436_()));
                    resizeAmount = 0;
                } else {
                    selecting = true;
                    selA = hover.pos();
                    selB = selA;
                    selHeight = 0;
                    // Shift takes precedence over alt when both are held.
                    selMode = shift() ? 1 : alt() ? 2 : 0;
                }
            }
            case MAGIC -> {
                Map<String, String> o = options();
                o.put("mode", shift() ? "add" : alt() ? "subtract" : "set");
                BuilderClient.selection(new BuilderMessages.SelectionOp(
                        BuilderProtocol.SelectionKind.MAGIC, hover.pos(), hover.pos(), -1, 0, o));
            }
            case PASTE -> {
                // Unlocked it pastes in place. Locked, a click relocks the paste at the cursor.
                if (pasteLocked) {
                    // The lock is dropped first so the anchor is computed from the cursor rather
                    // than from the old locked centre.
                    pasteLocked = false;
                    lockPaste(computePasteAnchor());
                } else {
                    paste();
                }
            }
            case PAINT_SELECT -> {
                if (!hover.air()) {
                    painting = true;
                    paintSubtract = ctrl() || alt();
                    paintLast = null;
                    paintDab(hover.pos());
                }
            }
            case EXTRUDE -> extrudeClick();
            case STACK -> stack();
            case STROKE -> {
                // Drag a box and release to pave it.
                if (tool.equals("bulldozer") && shift()) {
                    boxing = true;
                    boxA = hover.pos();
                    boxB = boxA;
                } else if (!hover.air()) {
                    beginStroke();
                }
            }
            case CLICK -> click();
            case PATH -> {
                if (hover.air() && !shift()) {
                    break;
                }
                path.add(shift() ? hover.pos() : hover.adjacent()); // shift targets the clicked block; plain uses the face neighbor.
            }
            case RULER -> {
                if (rulerA == null || rulerB != null) {
                    rulerA = hover.pos();
                    rulerB = null;
                } else {
                    rulerB = hover.pos();
                }
            }
            case TINKER -> {
                if (!hover.air()) {
                    tinkerPos = hover.pos();
                    tinkerState = mc.f_91073_.m_8055_(tinkerPos);
                }
            }
            case REPLACE -> {
                if (!hover.air()) {
                    toggleReplaceSource(mc.f_91073_.m_8055_(hover.pos()));
                }
            }
            default -> {
            }
        }
        return true;
    }

    /** Handles a cursor release, committing or ending any in-progress interaction. */
    void mouseReleased(int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return;
        }
        if (selecting) {
            selecting = false;
            // Scrolled height is applied only to the second corner, so the box grows up or down
            // from the first corner's layer.
            BlockPos b = selB.m_7918_(0, selHeight, 0);
            BuilderProtocol.SelectionKind kind = switch (selMode) {
                case 1 -> BuilderProtocol.SelectionKind.ADD_BOX;
                case 2 -> BuilderProtocol.SelectionKind.SUBTRACT_BOX;
                default -> BuilderProtocol.SelectionKind.SET_BOX;
            };
            BuilderClient.selection(new BuilderMessages.SelectionOp(kind, selA, b, -1, 0, Map.of()));
        }
        if (resizeBox >= 0) {
            // A press and release without movement sends nothing, so a plain click on a face does
            // not resize the box.
            if (resizeAmount != 0) {
                BuilderClient.selection(new BuilderMessages.SelectionOp(
                        BuilderProtocol.SelectionKind.RESIZE_FACE,
                        BlockPos.f_121853_, BlockPos.f_121853_, resizeFace, resizeAmount,
                        Map.of("box", Integer.toString(resizeBox))));
            }
            resizeBox = -1;
        }
        // These are cleared unconditionally, so a release always ends a gizmo or paint drag even
        // if none was running.
        gizmoAxis = -1;
        painting = false;
        if (stroking) {
            finishStroke();
        }
        if (boxing) {
            boxing = false;
            // The bulldozer box is sent as its two raw corners; ordering them is left to the
            // receiver.
            send("bulldozer", List.of(boxA, boxB), -1, options());
        }
    }

    /**
     * Handles the mouse wheel, stepping the hovered tool's size, count, or spacing option.
     * @return whether the wheel event was consumed
     */
    boolean scrolled(double delta) {
        // Only the sign of the wheel delta counts, so one event steps by exactly one regardless of
        // its magnitude.
        int step = delta > 0 ? 1 : -1;
        // While a box is being dragged, the wheel raises or lowers the second corner and the tool
        // option is left alone.
        if (selecting) {
            selHeight += step;
            return true;
        }
        return switch (def().kind()) {
            case SELECT -> {
                // Scrolling over a face resizes its box by one block.
                if (hoverFace >= 0) {
                    BuilderClient.selection(new BuilderMessages.SelectionOp(
                            BuilderProtocol.SelectionKind.RESIZE_FACE,
                            BlockPos.f_121853_, BlockPos.f_121853_, hoverFace, step,
                            Map.of("box", Integer.toString(hoverBox))));
                    yield true;
                }
                yield false;
            }
            case PASTE -> {
                // A locked paste moves its locked centre; an unlocked one its height offset.
                if (pasteLocked) {
                    // Locked coordinates are doubled, so one scroll step adds 2 to move the paste
                    // one block.
                    lockY2 += 2 * step;
                } else {
                    pasteY += step;
                }
                yield true;
            }
            case PAINT_SELECT -> {
                adjust("radius", step, 1, 32);
                yield true;
            }
            case EXTRUDE -> {
                adjust("count", step, 1, 64);
                yield true;
            }
            case STACK -> {
                adjust("count", step, 1, 64);
                yield true;
            }
            case STROKE -> {
                if (tool.equals("stamp")) {
                    adjust("spacing", step, 2, 64);
                    yield true;
                }
                if (def().options().stream().anyMatch(o -> o.key().equals("radius"))) {
                    // Without a server capability the radius is capped at 48.
                    int max = BuilderClient.capability() == null ? 48 : BuilderClient.capability().maxBrushRadius();
                    adjust("radius", step, 1, max);
                    yield true;
                }
                yield false;
            }
            case CLICK -> {
                if (tool.equals("shape")) {
                    adjust("radius", step, 1, 64);
                    yield true;
                }
                if (tool.equals("text")) {
                    adjust("height", step, 1, 8);
                    yield true;
                }
                yield false;
            }
            default -> false;
        };
    }

    /** Steps an integer option, clamped to its range. */
    private void adjust(String key, int step, int min, int max) {
        // The stored value may be missing or not a number; both fall back to the option's declared
        // default.
        String raw = prefs.option(tool, key, null);
        float current;
        try {
            current = raw == null ? defaultValue(key) : Float.parseFloat(raw);
        } catch (NumberFormatException e) {
            current = defaultValue(key);
        }
        // The value is rounded before stepping, so a stored 2.6 with step +1 becomes 4, then
        // clamped to min..max.
        float next = Math.max(min, Math.min(max, Math.round(current) + step));
        prefs.put(tool, key, Integer.toString((int) next));
    }

    /** The declared default of a tool option. */
    private float defaultValue(String key) {
        for (ToolCatalog.Option option : def().options()) {
            if (option.key().equals(key)) {
                // Assumes the catalogue default is numeric; a non-numeric default would throw
                // here.
                return Float.parseFloat(option.def());
            }
        }
        // Options with no declared default start from 1.
        return 1;
    }

    /** Handles a key press, reporting whether the tool used it; otherwise it falls through to the owning panel. */
    boolean keyPressed(int key) {
        switch (def().kind()) {
            case MOVE -> {
                if (key == GLFW.GLFW_KEY_R) {
                    // Three quarter turns one way equal one quarter turn the other, so shift
                    // rotates backwards.
                    moveTransform = moveTransform.rotated(shift() ? 3 : 1);
                    return true;
                }
                if (key == GLFW.GLFW_KEY_M) {
                    moveTransform = moveTransform.mirrored(shift()
                            ? BuilderProtocol.Mirror.FRONT_BACK : BuilderProtocol.Mirror.LEFT_RIGHT);
                    return true;
                }
                if (key == GLFW.GLFW_KEY_F) {
                    moveTransform = moveTransform.flipped();
                    return true;
                }
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                    applyMove();
                    return true;
                }
                if (key == GLFW.GLFW_KEY_BACKSPACE) {
                    resetMove();
                    return true;
                }
                BlockPos nudge = nudge(key);
                if (nudge != null) {
                    moveX += nudge.m_123341_();
                    moveY += nudge.m_123342_();
                    moveZ += nudge.m_123343_();
                    return true;
                }
            }
            case PASTE -> {
                if (key == GLFW.GLFW_KEY_R) {
                    pasteTransform = pasteTransform.rotated(shift() ? 3 : 1);
                    return true;
                }
                if (key == GLFW.GLFW_KEY_M) {
                    pasteTransform = pasteTransform.mirrored(shift()
                            ? BuilderProtocol.Mirror.FRONT_BACK : BuilderProtocol.Mirror.LEFT_RIGHT);
                    return true;
                }
                if (key == GLFW.GLFW_KEY_F) {
                    pasteTransform = pasteTransform.flipped();
                    return true;
                }
                if (key == GLFW.GLFW_KEY_G) {
                    togglePasteLock();
                    return true;
                }
                // Enter commits the paste.
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                    paste();
                    return true;
                }
                BlockPos nudge = nudge(key);
                if (nudge != null) {
                    // A locked paste moves its doubled centre; an unlocked one accumulates a block offset.
                    if (pasteLocked) {
                        // Doubled coordinates again: a nudge of 8 blocks adds 16 to each locked
                        // axis.
                        lockX2 += 2 * nudge.m_123341_();
                        lockY2 += 2 * nudge.m_123342_();
                        lockZ2 += 2 * nudge.m_123343_();
                    } else {
                        pasteNudge = pasteNudge.m_121955_(nudge);
                    }
                    return true;
                }
                if (key == GLFW.GLFW_KEY_BACKSPACE) {
                    pasteNudge = BlockPos.f_121853_;
                    pasteY = 0;
                    pasteLocked = false;
                    return true;
                }
            }
            case STACK -> {
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                    stack();
                    return true;
                }
                BlockPos nudge = nudge(key);
                if (nudge != null) {
                    // The arrow and page keys aim the stack at any axis, overriding the look direction.
                    stackManual = true;
                    // The nudge is a single-axis vector, so it resolves to exactly one direction.
                    stackDirection = Direction.m_122372_(nudge.m_123341_(), nudge.m_123342_(), nudge.m_123343_());
                    return true;
                }
            }
            case STROKE -> {
                // C places the symmetry center on the surface under the cursor.
                if (key == GLFW.GLFW_KEY_C && hover != null && !hover.air()) {
                    symmetryCenter = hover.pos();
                    // Placing a centre with symmetry off turns on X symmetry so the centre has a
                    // visible effect.
                    if ("none".equals(prefs.symmetry)) {
                        prefs.symmetry = "x";
                    }
                    BuilderClient.toast(BuilderProtocol.NoticeLevel.INFO, BuilderTheme.tr(
                            "championsbuilder.notice.symmetry_center",
                            symmetryCenter.m_123341_() + " " + symmetryCenter.m_123342_() + " " + symmetryCenter.m_123343_()));
                    return true;
                }
            }
            case PATH -> {
                if (key == GLFW.GLFW_KEY_BACKSPACE && !path.isEmpty()) {
                    path.remove(path.size() - 1);
                    return true;
                }
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                    applyPath();
                    return true;
                }
            }
            default -> {
            }
        }
        return false;
    }

    /** Maps an arrow key to a nudge relative to the view, and page up/down to a vertical one. */
    private BlockPos nudge(int key) {
        Direction forward = BuilderRaycast.facing();
        // Shift moves eight blocks at a time instead of one.
        int amount = shift() ? 8 : 1;
        Direction direction = switch (key) {
            case GLFW.GLFW_KEY_UP -> forward;
            case GLFW.GLFW_KEY_DOWN -> forward.m_122424_();
            case GLFW.GLFW_KEY_LEFT -> forward.m_122428_();
            case GLFW.GLFW_KEY_RIGHT -> forward.m_122427_();
            case GLFW.GLFW_KEY_PAGE_UP -> Direction.UP;
            case GLFW.GLFW_KEY_PAGE_DOWN -> Direction.DOWN;
            default -> null;
        };
        // Scaling the zero vector along the direction gives an offset of the given amount on one
        // axis.
        return direction == null ? null : BlockPos.f_121853_.m_5484_(direction, amount);
    }

    /** Handles Escape: backs the active interaction out, telling the caller whether it did anything. */
    boolean cancel() {
        // Escape backs out one thing at a time, in this order, so repeated presses peel back state
        // step by step.
        if (stroking) {
            finishStroke();
            return true;
        }
        if (painting) {
            painting = false;
            return true;
        }
        if (pasteLocked && tool.equals("paste")) {
            pasteLocked = false;
            return true;
        }
        if (selecting || resizeBox >= 0 || gizmoAxis >= 0 || boxing) {
            selecting = false;
            resizeBox = -1;
            gizmoAxis = -1;
            boxing = false;
            return true;
        }
        if (!path.isEmpty()) {
            path.clear();
            return true;
        }
        if (rulerA != null) {
            rulerA = rulerB = null;
            return true;
        }
        if (tool.equals("move") && (moveX != 0 || moveY != 0 || moveZ != 0 || !moveTransform.identity())) {
            resetMove();
            return true;
        }
        if (tool.equals("paste") && (!pasteTransform.identity() || pasteY != 0 || !pasteNudge.equals(BlockPos.f_121853_))) {
            pasteTransform = ClientTransform.IDENTITY;
            pasteY = 0;
            pasteNudge = BlockPos.f_121853_;
            return true;
        }
        // Nothing to back out; the caller handles Escape.
        return false;
    }

    /** Called once a game tick to drain the brush stroke. Points are streamed as they are dragged rather than left to pile up until release. */
    void tick() {
        // Points are flushed every second tick, in addition to the 32-point batch limit.
        if (stroking && ++strokeTicks >= 2) {
            strokeTicks = 0;
            flushStroke(BuilderProtocol.StrokePhase.POINTS);
        }
    }

    /** Picks the block under the cursor into the pattern, or sets the tinker target. */
    private void pick() {
        if (hover == null || hover.air()) {
            return;
        }
        BlockState state = mc.f_91073_.m_8055_(hover.pos());
        if (tool.equals("tinker")) {
            tinkerPos = hover.pos();
            tinkerState = state;
            return;
        }
        String text = BlockStateParser.m_116769_(state);
        // Ctrl appends the picked block to the pattern; otherwise the pattern is replaced by it.
        if (ctrl()) {
            prefs.pattern.add(new EditorPrefs.Entry(text, 1));
        } else {
            prefs.pattern.clear();
            prefs.pattern.add(new EditorPrefs.Entry(text, 1));
        }
        prefs.remember(text);
        BuilderClient.toast(BuilderProtocol.NoticeLevel.INFO,
                BuilderTheme.tr("championsbuilder.notice.picked", state.m_60734_().m_49954_()));
    }

    /** Replace tool source marking: toggle the clicked block, and switch the mask to ONLY unless it already filters by block. */
    private void toggleReplaceSource(BlockState state) {
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
        // Set remove reports whether the id was present, so a second click on the same block
        // unmarks it.
        if (!prefs.maskBlocks.remove(id)) {
            prefs.maskBlocks.add(id);
        }
        // An existing ONLY or EXCEPT mode is kept; any other mode is switched to ONLY.
        if (!prefs.maskMode.equals("ONLY") && !prefs.maskMode.equals("EXCEPT")) {
            prefs.maskMode = "ONLY";
        }
    }

    // Brushes start running the moment the button goes down rather than sending one big payload at the end, spreading the work across several requests.

    /** The block a brush tool strokes around: the face neighbor for place, otherwise the hovered block itself. */
    private BlockPos strokeCenter(BuilderRaycast.Hit hit) {
        return tool.equals("place") ? hit.adjacent() : hit.pos();
    }

    private void beginStroke() {
        stroking = true;
        // Ctrl erases only for the three shaped brushes; other stroke tools ignore it.
        strokeErase = ctrl() && (tool.equals("brush_sphere") || tool.equals("brush_cylinder") || tool.equals("brush_cube"));
        // Each stroke gets a new id, so later POINTS and END messages are matched to this BEGIN.
        strokeCounter++;
        strokeTicks = 0;
        pending.clear();
        BlockPos first = strokeCenter(hover);
        strokeLast = first;
        Map<String, String> o = strokeOptions();
        // With symmetry on and no centre chosen, the player's position becomes the centre.
        if (!"none".equals(prefs.symmetry) && symmetryCenter == null && mc.f_91074_ != null) {
            symmetryCenter = mc.f_91074_.m_20183_();
        }
        BuilderClient.stroke(new BuilderMessages.StrokeRequest(
                BuilderProtocol.StrokePhase.BEGIN, strokeCounter, tool, hover.face().m_122411_(),
                o, def().pattern() ? prefs.patternSpec() : BuilderMessages.PatternSpec.EMPTY,
                def().mask() ? prefs.maskSpec() : BuilderMessages.MaskSpec.NONE,
                withSymmetry(first)));
    }

    private Map<String, String> strokeOptions() {
        Map<String, String> o = new LinkedHashMap<>(options());
        if (strokeErase) {
            o.put("air", "true");
        }
        return o;
    }

    /** Skip points closer together than the tool's spacing, so a slow drag does not edit the same place repeatedly. */
    private void addStrokePoint(BlockPos point) {
        if (strokeLast != null) {
            double radius = parse(options().get("radius"), 1);
            // Spacing is a fraction of the radius for most brushes, an absolute block count for
            // stamp, and just under a block for place so every neighbour is painted.
            double spacing = tool.equals("place") ? 0.9
                    : tool.equals("stamp") ? Math.max(1, parse(options().get("spacing"), 8))
                    : Math.max(0.5, radius * parse(options().get("spacing"), 0.35));
            // Squared distances are compared to avoid a square root; with radius 4 and spacing
            // 0.35, points nearer than 1.4 blocks are skipped.
            if (strokeLast.m_123331_(point) < spacing * spacing) {
                return;
            }
        }
        strokeLast = point;
        pending.addAll(withSymmetry(point));
        // Large batches are sent at once rather than waiting for the tick flush.
        if (pending.size() >= 32) {
            flushStroke(BuilderProtocol.StrokePhase.POINTS);
        }
    }

    private void flushStroke(BuilderProtocol.StrokePhase phase) {
        // An empty POINTS message is pointless, but END is always sent so the stroke is closed.
        if (pending.isEmpty() && phase == BuilderProtocol.StrokePhase.POINTS) {
            return;
        }
        List<BlockPos> points = new ArrayList<>(pending);
        pending.clear();
        // Only BEGIN carries options, pattern and mask; follow-up messages send empty ones and the
        // stroke id ties them together.
        BuilderClient.stroke(new BuilderMessages.StrokeRequest(
                phase, strokeCounter, tool, -1, Map.of(),
                BuilderMessages.PatternSpec.EMPTY, BuilderMessages.MaskSpec.NONE, points));
    }

    private void finishStroke() {
        // Guards against sending END twice, since tool switches and Escape call this too.
        if (!stroking) {
            return;
        }
        stroking = false;
        flushStroke(BuilderProtocol.StrokePhase.END);
    }

    /** Every point the stroke actually paints, after symmetry: x, z, and the x and z doubly mirrored versions. */
    List<BlockPos> withSymmetry(BlockPos p) {
        String mode = prefs.symmetry;
        if (symmetryCenter == null || mode == null || mode.equals("none")) {
            return List.of(p);
        }
        int cx = symmetryCenter.m_123341_();
        int cz = symmetryCenter.m_123343_();
        boolean x = mode.contains("x");
        boolean z = mode.contains("z");
        List<BlockPos> out = new ArrayList<>(4);
        out.add(p);
        if (x) {
            // Mirroring about a block centre c maps x to 2c - x; with c = 10, x = 13 becomes 7.
            out.add(new BlockPos(2 * cx - p.m_123341_(), p.m_123342_(), p.m_123343_()));
        }
        if (z) {
            out.add(new BlockPos(p.m_123341_(), p.m_123342_(), 2 * cz - p.m_123343_()));
        }
        if (x && z) {
            // The diagonal copy is needed only when both axes mirror, giving four points in total.
            out.add(new BlockPos(2 * cx - p.m_123341_(), p.m_123342_(), 2 * cz - p.m_123343_()));
        }
        return out;
    }

    /** Paints or erases a spherical selection dab at the dragged position. */
    private void paintDab(BlockPos center) {
        // The radius is clamped to 1..32, matching the scroll range for this tool.
        int radius = (int) Math.max(1, Math.min(32, parse(options().get("radius"), 4)));
        // Dabs are spaced half a radius apart, at least one block, so a drag does not flood the
        // server with overlapping spheres.
        double spacing = Math.max(1.0, radius * 0.5);
        if (paintLast != null && paintLast.m_123331_(center) < spacing * spacing) {
            return;
        }
        paintLast = center;
        Map<String, String> o = new LinkedHashMap<>(options());
        o.put("mode", paintSubtract ? "subtract" : "add");
        BuilderClient.selection(new BuilderMessages.SelectionOp(
                BuilderProtocol.SelectionKind.PAINT, center, center, -1, radius, o));
    }

    private void extrudeClick() {
        if (hover == null || hover.air()) {
            return;
        }
        Map<String, String> o = new LinkedHashMap<>(options());
        // Control or alt intrudes instead of extruding.
        if (ctrl() || alt()) {
            o.put("intrude", "true");
        }
        send("extrude", List.of(hover.pos()), hover.face().m_122411_(), o);
    }

    private void click() {
        if (hover == null) {
            return;
        }
        switch (tool) {
            case "fill" -> send("fill", List.of(shift() ? hover.pos() : hover.adjacent()),
                    hover.face().m_122411_(), options());
            case "shape" -> send("shape", List.of(hover.adjacent()), hover.face().m_122411_(), options());
            case "text" -> {
                // Faces out from the surface that was hit; air or the underside of a block turns it toward the player instead.
                Direction facing = hover.air() || (hover.face().m_122434_() == Direction.Axis.Y && hover.face() == Direction.DOWN)
                        ? BuilderRaycast.facing().m_122424_()
                        : hover.face();
                send("text", List.of(hover.adjacent()), facing.m_122411_(), options());
            }
            default -> {
            }
        }
    }

    /** Sends a tool request with the currently selected pattern and mask attached where the tool uses them. */
    void send(String toolId, List<BlockPos> points, int face, Map<String, String> options) {
        ToolCatalog.Tool t = ToolCatalog.get(toolId);
        BuilderClient.tool(new BuilderMessages.ToolRequest(
                toolId, points, face, options,
                t.pattern() || toolId.equals("set") || toolId.equals("replace")
                        || toolId.equals("walls") || toolId.equals("outline") || toolId.equals("hollow")
                        ? prefs.patternSpec() : BuilderMessages.PatternSpec.EMPTY,
                prefs.maskSpec()));
    }

    /** Sends a zero point tool action, such as delete, naturalize or fix_light. */
    void action(String action, Map<String, String> extra) {
        Map<String, String> o = new LinkedHashMap<>(extra == null ? Map.of() : extra);
        BuilderClient.tool(new BuilderMessages.ToolRequest(
                action, List.of(), -1, o,
                action.equals("delete") || action.equals("naturalize") || action.equals("fix_light")
                        ? BuilderMessages.PatternSpec.EMPTY : prefs.patternSpec(),
                prefs.maskSpec()));
    }

    /** Drops the clipboard at the anchor as a server paste, with the configured world rules. Skipped when there is nothing to paste or nowhere to paste it. */
    void paste() {
        BuilderMessages.ClipboardInfo clip = BuilderClient.clipboard();
        if (!clip.present() || pasteAnchor == null) {
            return;
        }
        Map<String, String> o = options();
        // Bit 0x20 is set unless block entities are turned off explicitly, so it is on by default.
        int flags = 0;
        if ("true".equals(o.get("air"))) {
            flags |= 1;
        }
        if (!"false".equals(o.get("block_entities"))) {
            flags |= 0x20;
        }
        if ("true".equals(o.get("entities"))) {
            flags |= 2;
        }
        if ("true".equals(o.get("keep"))) {
            flags |= 8;
        }
        BuilderClient.place(new BuilderMessages.PlaceRequest(
                clip.previewId(), pasteAnchor, pasteTransform.rotation(), pasteTransform.mirror(),
                pasteTransform.flipY(), flags, prefs.maskSpec()));

        // Rolled after the request is sent, so the new random transform applies to the next placement.
        boolean turn = "true".equals(o.get("random_rotation"));
        boolean flip = "true".equals(o.get("random_flip"));
        if (turn || flip) {
            // Random flip picks only left-right or none; front-back is never chosen.
            int rotation = turn ? random.nextInt(4) : pasteTransform.rotation();
            BuilderProtocol.Mirror mirror = flip
                    ? (random.nextBoolean() ? BuilderProtocol.Mirror.LEFT_RIGHT : BuilderProtocol.Mirror.NONE)
                    : pasteTransform.mirror();
            pasteTransform = new ClientTransform(rotation, mirror, pasteTransform.flipY());
        }
    }

    /** The AABB the pasted clipboard occupies with the given transform and anchor, matching the dimensions label the paste tool shows. */
    AABB pasteBox(ClientTransform transform, BlockPos anchor) {
        BuilderMessages.ClipboardInfo clip = BuilderClient.clipboard();
        BlockPos[] box = transform.bounds(clip.sizeX(), clip.sizeY(), clip.sizeZ(),
                transform.base(anchor, clip.origin()));
        return new AABB(box[0].m_123341_(), box[0].m_123342_(), box[0].m_123343_(),
                box[1].m_123341_() + 1, box[1].m_123342_() + 1, box[1].m_123343_() + 1);
    }

    /**
     * Locks the paste at the given anchor, storing its box centre in doubled coordinates so it stays put while the cursor moves.
     */
    void lockPaste(BlockPos anchor) {
        BuilderMessages.ClipboardInfo clip = BuilderClient.clipboard();
        if (anchor == null || !clip.present()) {
            return;
        }
        AABB box = pasteBox(pasteTransform, anchor);
        // min + max is twice the centre, an integer even when the centre falls on a half block; a
        // box from 0 to 5 gives 5.
        lockX2 = (int) Math.round(box.f_82288_ + box.f_82291_);
        lockY2 = (int) Math.round(box.f_82289_ + box.f_82292_);
        lockZ2 = (int) Math.round(box.f_82290_ + box.f_82293_);
        lockPreviewId = clip.previewId();
        pasteLocked = true;
        pasteNudge = BlockPos.f_121853_;
        pasteY = 0;
    }

    /** Switches between a paste that follows the cursor and one locked in place. */
    void togglePasteLock() {
        if (pasteLocked) {
            pasteLocked = false;
        } else {
            lockPaste(pasteAnchor);
        }
    }

    /** The anchor that puts the pasted box's centre at the locked position. Coordinates are doubled so half-block centres stay exact. */
    private BlockPos lockedAnchor() {
        // The box measured at the zero anchor gives the doubled offset from anchor to centre,
        // which is subtracted from the locked centre.
        AABB box = pasteBox(pasteTransform, BlockPos.f_121853_);
        int cx2 = (int) Math.round(box.f_82288_ + box.f_82291_);
        int cy2 = (int) Math.round(box.f_82289_ + box.f_82292_);
        int cz2 = (int) Math.round(box.f_82290_ + box.f_82293_);
        // floorDiv rounds toward negative infinity, so odd differences land consistently in
        // negative coordinates too.
        return new BlockPos(
                Math.floorDiv(lockX2 - cx2, 2),
                Math.floorDiv(lockY2 - cy2, 2),
                Math.floorDiv(lockZ2 - cz2, 2));
    }

    /** Empty layers below the clipboard's lowest block, with the vertical flip applied; 0 when no matching preview is loaded. */
    private int emptyBottom(BuilderMessages.ClipboardInfo clip) {
        PreviewModel model = BuilderClient.preview();
        // Stale or missing preview data would give a wrong floor, so no adjustment is made until
        // the preview matches the clipboard.
        if (model == null || model.previewId != clip.previewId()) {
            return 0;
        }
        // Under a vertical flip the empty layers above the top block end up at the bottom.
        return pasteTransform.flipY() ? model.sizeY - 1 - model.topY() : model.bottomY();
    }

    /**
     * The anchor a placed stamp sits at: one block above the hit, centred horizontally over it.
     */
    private BlockPos stampAnchor(BuilderMessages.ClipboardInfo clip, BlockPos hit) {
        PreviewModel model = BuilderClient.preview();
        int bottom = model != null && model.previewId == clip.previewId() ? model.bottomY() : 0;
        BlockPos origin = clip.origin();
        // The offset subtracted from the block above the hit places the clipboard's horizontal
        // middle and its lowest block there.
        return hit.m_7494_().m_121996_(
                new BlockPos(clip.sizeX() / 2 - origin.m_123341_(), bottom - origin.m_123342_(),
                        clip.sizeZ() / 2 - origin.m_123343_()));
    }

    /** Where the pasted clipboard would anchor, with the active rotation and mirror applied about its own footprint center and aligned so it touches the hit face. */
    private BlockPos computePasteAnchor() {
        BuilderMessages.ClipboardInfo clip = BuilderClient.clipboard();
        if (!clip.present()) {
            return null;
        }
        // Holding the lock across a clipboard change would pin a box sized for the old content.
        if (pasteLocked && clip.previewId() != lockPreviewId) {
            pasteLocked = false; // the clipboard under the lock changed
        }
        if (pasteLocked) {
            return lockedAnchor();
        }
        if (hover == null) {
            return null;
        }
        int sx = clip.sizeX(), sy = clip.sizeY(), sz = clip.sizeZ();
        BlockPos target = hover.adjacent();
        BlockPos origin = clip.origin();
        // Center the footprint under the hit so rotating spins it in place.
        BlockPos anchor = pasteTransform.anchorFor(target, sx / 2 - origin.m_123341_(), -origin.m_123342_(), sz / 2 - origin.m_123343_());
        BlockPos[] box = pasteTransform.bounds(sx, sy, sz, pasteTransform.base(anchor, origin));
        Direction face = hover.air() ? Direction.UP : hover.face();
        int dx = 0, dy = 0, dz = 0;
        // The box is shifted along the hit face's normal so its near side touches the target
        // block, whatever the transform's extents.
        switch (face) {
            case UP -> dy = target.m_123342_() - box[0].m_123342_();
            case DOWN -> dy = target.m_123342_() - box[1].m_123342_();
            case EAST -> dx = target.m_123341_() - box[0].m_123341_();
            case WEST -> dx = target.m_123341_() - box[1].m_123341_();
            case SOUTH -> dz = target.m_123343_() - box[0].m_123343_();
            case NORTH -> dz = target.m_123343_() - box[1].m_123343_();
        }
        // A schematic often carries empty space below its real floor. Skip it when pasting onto the ground,
        // unless ground alignment is turned off.
        if (face == Direction.UP && !"false".equals(options().get("ground"))) {
            dy -= emptyBottom(clip);
        }
        // The scroll height and keyboard nudges are applied last, on top of the face alignment.
        return anchor.m_7918_(dx, dy + pasteY, dz).m_121955_(pasteNudge);
    }

    /** Stacks the selection along the stack direction, placing copies end to end. */
    private void stack() {
        if (BuilderClient.selection().isEmpty() || stackDirection == null) {
            return;
        }
        send("stack", List.of(), stackDirection.m_122411_(), options());
    }

    private Direction lookDirection() {
        Vec3 look = ray == null ? new Vec3(0, 0, 1) : ray.direction();
        // With no ray yet, the stack direction defaults to south.
        return Direction.m_122366_(look.f_82479_, look.f_82480_, look.f_82481_);
    }

    /** Moves the selection by the accumulated offset. The transform is built so its footprint center stays fixed while rotation and mirror are applied. */
    void applyMove() {
        ClientSelection selection = BuilderClient.selection();
        if (selection.isEmpty()) {
            return;
        }
        BlockPos anchor = moveAnchor(selection);
        Map<String, String> o = new LinkedHashMap<>(options());
        // Rotation, mirror, and vertical flip ride along as options.
        o.put("rotation", Integer.toString(moveTransform.rotation()));
        o.put("mirror", moveTransform.mirror() == BuilderProtocol.Mirror.LEFT_RIGHT ? "left_right"
                : moveTransform.mirror() == BuilderProtocol.Mirror.FRONT_BACK ? "front_back" : "none");
        o.put("flip", Boolean.toString(moveTransform.flipY()));
        BuilderClient.tool(new BuilderMessages.ToolRequest("move", List.of(anchor),
                -1, o, BuilderMessages.PatternSpec.EMPTY, prefs.maskSpec()));
        resetMove();
    }

    void resetMove() {
        moveX = moveY = moveZ = 0;
        moveTransform = ClientTransform.IDENTITY;
    }

    /** World anchor for the move preview and the applied position: the selection's min corner, shifted so the transformed footprint keeps the selection's center and offset. */
    private BlockPos moveAnchor(ClientSelection selection) {
        BlockPos min = selection.sync.min();
        BlockPos max = selection.sync.max();
        int sx = max.m_123341_() - min.m_123341_() + 1;
        int sy = max.m_123342_() - min.m_123342_() + 1;
        int sz = max.m_123343_() - min.m_123343_() + 1;
        // The transformed size at the origin gives the new extents; b[0] may be negative after
        // rotation.
        BlockPos[] b = moveTransform.bounds(sx, sy, sz, BlockPos.f_121853_);
        int bx = b[1].m_123341_() - b[0].m_123341_() + 1;
        int by = b[1].m_123342_() - b[0].m_123342_() + 1;
        int bz = b[1].m_123343_() - b[0].m_123343_() + 1;
        // Half the size difference keeps the centre fixed; a 4-wide box rotated to 2-wide is
        // shifted by 1.
        BlockPos desiredMin = min.m_7918_(moveX + Math.floorDiv(sx - bx, 2), moveY + Math.floorDiv(sy - by, 2),
                moveZ + Math.floorDiv(sz - bz, 2));
        // Subtracting the transformed min corner turns the desired min corner into the anchor the
        // transform expects.
        return desiredMin.m_121996_(b[0]);
    }

    /** The AABB the selection occupies at the previewed anchor and transform, matching the preview mesh offset. */
    private AABB movedBox(ClientSelection selection) {
        BlockPos min = selection.sync.min();
        BlockPos max = selection.sync.max();
        int sx = max.m_123341_() - min.m_123341_() + 1;
        int sy = max.m_123342_() - min.m_123342_() + 1;
        int sz = max.m_123343_() - min.m_123343_() + 1;
        BlockPos[] b = moveTransform.bounds(sx, sy, sz, moveAnchor(selection));
        return new AABB(b[0].m_123341_(), b[0].m_123342_(), b[0].m_123343_(),
                b[1].m_123341_() + 1, b[1].m_123342_() + 1, b[1].m_123343_() + 1);
    }

    /** Sends the collected points to the path tool and clears them; needs at least two points. */
    void applyPath() {
        if (path.size() < 2) {
            return;
        }
        send("path", new ArrayList<>(path), -1, options());
        path.clear();
    }

    /**
     * Replaces the tinker target's blockstate.
     * @param state the new blockstate from the tinker selector
     */
    void applyTinker(BlockState state) {
        if (tinkerPos == null || state == null) {
            return;
        }
        tinkerState = state;
        BuilderClient.tool(new BuilderMessages.ToolRequest(
                "tinker", List.of(tinkerPos), -1,
                Map.of("state", BlockStateParser.m_116769_(state)),
                BuilderMessages.PatternSpec.EMPTY, BuilderMessages.MaskSpec.NONE));
    }

    /** Whether the axis gizmo is usable: a paste is locked, or the selection is not empty. */
    private boolean gizmoActive() {
        return tool.equals("paste")
                ? pasteLocked && pasteAnchor != null && BuilderClient.clipboard().present()
                : !BuilderClient.selection().isEmpty();
    }

    /** The box the handles sit on: the moved selection's bounds, or the paste's footprint. */
    private AABB gizmoBox() {
        if (tool.equals("paste")) {
            return pasteAnchor == null || !BuilderClient.clipboard().present()
                    ? null : pasteBox(pasteTransform, pasteAnchor);
        }
        ClientSelection selection = BuilderClient.selection();
        return selection.isEmpty() ? null : movedBox(selection);
    }

    private Vec3 gizmoCenter() {
        AABB box = gizmoBox();
        return box == null ? Vec3.f_82478_ : box.m_82399_();
    }

    private void beginGizmo() {
        gizmoAxis = hoverAxis;
        gizmoOrigin = gizmoCenter();
        gizmoStart = BuilderRaycast.closestOnAxis(ray, gizmoOrigin, axisVector(gizmoAxis));
        // The dragged axis's value at drag start; the drag adds its delta to it.
        gizmoStartValue = tool.equals("paste")
                ? gizmoAxis == 0 ? lockX2 : gizmoAxis == 1 ? lockY2 : lockZ2
                : gizmoAxis == 0 ? moveX : gizmoAxis == 1 ? moveY : moveZ;
    }

    private static Vec3 axisVector(int axis) {
        return axis == 0 ? new Vec3(1, 0, 0) : axis == 1 ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1);
    }

    /** Gizmo arm length: scales with the box so the handles read at any size. */
    private double gizmoLength() {
        AABB box = gizmoBox();
        if (box == null) {
            return 3;
        }
        // Arms extend two blocks past the box's half-extent and are never shorter than 3.
        return Math.max(3, Math.max(box.m_82362_(), Math.max(box.m_82376_(), box.m_82385_())) * 0.5 + 2);
    }

    /** The gizmo axis under the cursor, or -1 for no hit; the axis line nearest the ray within a distance-scaled pick radius wins. */
    private int gizmoHit() {
        if (!gizmoActive() || ray == null) {
            return -1;
        }
        Vec3 center = gizmoCenter();
        double length = gizmoLength();
        double distanceToCamera = center.m_82554_(ray.origin());
        // The pick tolerance grows with distance from the camera.
        double tolerance = Math.max(0.35, distanceToCamera * 0.02);
        int best = -1;
        double bestDistance = tolerance;
        for (int axis = 0; axis < 3; axis++) {
            Vec3 dir = axisVector(axis);
            // Closest point on the axis line to the ray, clamped to the arm length so points beyond the tip do not hit.
            double s = Math.max(-length, Math.min(length, BuilderRaycast.closestOnAxis(ray, center, dir)));
            Vec3 point = center.m_82549_(dir.m_82490_(s));
            Vec3 w = point.m_82546_(ray.origin());
            double along = w.m_82526_(ray.direction());
            // Points behind the camera cannot be under the cursor.
            if (along < 0) {
                continue;
            }
            double distance = w.m_82546_(ray.direction().m_82490_(along)).m_82553_();
            // The region within 0.6 of the centre belongs to no axis, since all three arms cross
            // there.
            if (distance < bestDistance && Math.abs(s) > 0.6) {
                bestDistance = distance;
                best = axis;
            }
        }
        return best;
    }

    /**
     * Center of a box's given face in world space.
     * @param box the box being resized
     * @param face block face index (0–5: down/up/north/south/west/east)
     * @return center of that face, where the resize handle and drag plane sit
     */
    private static Vec3 faceCenter(BuilderMessages.Box box, int face) {
        double x0 = box.min().m_123341_(), y0 = box.min().m_123342_(), z0 = box.min().m_123343_();
        double x1 = box.max().m_123341_() + 1, y1 = box.max().m_123342_() + 1, z1 = box.max().m_123343_() + 1;
        double cx = (x0 + x1) / 2, cy = (y0 + y1) / 2, cz = (z0 + z1) / 2;
        return switch (face) {
            case 0 -> new Vec3(cx, y0, cz);
            case 1 -> new Vec3(cx, y1, cz);
            case 2 -> new Vec3(cx, cy, z0);
            case 3 -> new Vec3(cx, cy, z1);
            case 4 -> new Vec3(x0, cy, cz);
            default -> new Vec3(x1, cy, cz);
        };
    }

    /**
     * Parses a numeric option, falling back to {@code fallback} when absent or not a number.
     * @param raw the option value as entered, possibly {@code null}
     * @param fallback value returned when {@code raw} cannot be read as a number
     * @return the parsed number, or {@code fallback}
     */
    static double parse(String raw, double fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Draws this frame's world geometry: the selection, the hover cursor, and the active tool's previews and handles. */
    void renderWorld(WorldDraw draw, PoseStack view, Matrix4f projection) {
        ClientSelection selection = BuilderClient.selection();
        renderSelection(draw, selection);

        // A hover cursor shows what a click will touch before anything is sent to the server. The extrude tool has its own face preview drawn in renderExtrude.
        if (hover != null && !hover.air() && !busy() && def().kind() != ToolCatalog.Kind.EXTRUDE) {
            AABB block = new AABB(hover.pos());
            draw.boxLines(block.m_82400_(0.002), 0xC0FFFFFF, false);
            draw.boxFace(block.m_82400_(0.004), hover.face().m_122411_(), 0x30FFFFFF, false);
        }

        switch (def().kind()) {
            case SELECT -> {
                // Dragging a new box shows it with its axis sizes, and a box being resized shows the box it grows into with a live readout.
                if (selecting && selA != null && selB != null) {
                    BlockPos b = selB.m_7918_(0, selHeight, 0);
                    AABB box = new AABB(Math.min(selA.m_123341_(), b.m_123341_()), Math.min(selA.m_123342_(), b.m_123342_()), Math.min(selA.m_123343_(), b.m_123343_()),
                            Math.max(selA.m_123341_(), b.m_123341_()) + 1, Math.max(selA.m_123342_(), b.m_123342_()) + 1, Math.max(selA.m_123343_(), b.m_123343_()) + 1);
                    int color = selMode == 2 ? SUBTRACT : ACTIVE;
                    draw.boxFaces(box, (color & 0x00FFFFFF) | 0x24000000, false);
                    draw.box(box, color);
                    axisLabels(draw, box);
                }
                // The index is range-checked because the selection may have shrunk since the drag
                // began.
                if (resizeBox >= 0 && resizeBox < selection.boxes().size()) {
                    BuilderMessages.Box box = selection.boxes().get(resizeBox);
                    AABB resized = resize(box, resizeFace, resizeAmount);
                    draw.boxFaces(resized, 0x30EBC568, false);
                    draw.box(resized, 0xFFEBC568);
                    axisLabels(draw, resized);
                } else if (hoverFace >= 0 && hoverBox < selection.boxes().size()) {
                    BuilderMessages.Box box = selection.boxes().get(hoverBox);
                    draw.boxFace(boxOf(box).m_82400_(0.01), hoverFace, 0x55EBC568, false);
                    draw.boxFace(boxOf(box).m_82400_(0.01), hoverFace, 0x1CEBC568, true);
                }
                // Resize handles on every face of every box while nothing is being dragged.
                if (!selecting && resizeBox < 0) {
                    for (int i = 0; i < selection.boxes().size(); i++) {
                        AABB aabb = boxOf(selection.boxes().get(i));
                        for (int face = 0; face < 6; face++) {
                            handle(draw, aabb, face, i == hoverBox && face == hoverFace);
                        }
                    }
                }
            }
            case MOVE -> renderMove(draw, selection, view, projection);
            case PASTE -> renderPaste(draw, view, projection);
            case PAINT_SELECT -> renderPaintSelect(draw);
            case EXTRUDE -> renderExtrude(draw);
            case STACK -> renderStack(draw, selection);
            case STROKE -> renderBrush(draw, view, projection);
            case CLICK -> renderClick(draw);
            case PATH -> renderPath(draw);
            case RULER -> renderRuler(draw);
            case TINKER -> {
                if (tinkerPos != null) {
                    draw.box(new AABB(tinkerPos).m_82400_(0.01), ACTIVE);
                }
            }
            default -> {
            }
        }
    }

    private static AABB boxOf(BuilderMessages.Box box) {
        return new AABB(box.min().m_123341_(), box.min().m_123342_(), box.min().m_123343_(),
                box.max().m_123341_() + 1, box.max().m_123342_() + 1, box.max().m_123343_() + 1);
    }

    /** The box as it would be after resizing its selected face by {@code amount} blocks, never thinner than one block. */
    private static AABB resize(BuilderMessages.Box box, int face, int amount) {
        AABB b = boxOf(box);
        return switch (face) {
            // Each Math.min or Math.max keeps the moved face at least one block from the opposite
            // face.
            case 0 -> new AABB(b.f_82288_, Math.min(b.f_82292_ - 1, b.f_82289_ - amount), b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_);
            case 1 -> new AABB(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, Math.max(b.f_82289_ + 1, b.f_82292_ + amount), b.f_82293_);
            case 2 -> new AABB(b.f_82288_, b.f_82289_, Math.min(b.f_82293_ - 1, b.f_82290_ - amount), b.f_82291_, b.f_82292_, b.f_82293_);
            case 3 -> new AABB(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, Math.max(b.f_82290_ + 1, b.f_82293_ + amount));
            case 4 -> new AABB(Math.min(b.f_82291_ - 1, b.f_82288_ - amount), b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_);
            default -> new AABB(b.f_82288_, b.f_82289_, b.f_82290_, Math.max(b.f_82288_ + 1, b.f_82291_ + amount), b.f_82292_, b.f_82293_);
        };
    }

    /** The active selection: each box faintly filled with a crisp wire, any mask drawn as its own mesh, and the bounding box's dimensions. */
    private void renderSelection(WorldDraw draw, ClientSelection selection) {
        if (selection.isEmpty()) {
            return;
        }
        for (BuilderMessages.Box box : selection.boxes()) {
            AABB aabb = boxOf(box);
            int color = box.subtract() ? SUBTRACT : SELECTION;
            draw.boxFaces(aabb, (color & 0x00FFFFFF) | 0x16000000, false);
            draw.box(aabb, color);
        }
        if (selection.hasMask()) {
            // Buffered lines are drawn before the mask mesh so the two render in order.
            draw.flush();
            MaskMesh.render(selection, draw.pose, draw.camera);
        }
        AABB bounds = selection.boundsBox();
        if (bounds == null) {
            return;
        }
        // Selection tools show per-axis size labels; every other tool shows the overall dimensions.
        ToolCatalog.Kind kind = def().kind();
        if (kind != ToolCatalog.Kind.SELECT && kind != ToolCatalog.Kind.MAGIC && kind != ToolCatalog.Kind.PAINT_SELECT) {
            dimensions(draw, bounds, SELECTION);
        } else if (!selecting && resizeBox < 0) {
            axisLabels(draw, bounds);
        }
    }

    /** Size labels for each axis, placed on the box edges nearest the camera. */
    private void axisLabels(WorldDraw draw, AABB box) {
        Vec3 cam = draw.camera;
        double cx = (box.f_82288_ + box.f_82291_) / 2;
        double cy = (box.f_82289_ + box.f_82292_) / 2;
        double cz = (box.f_82290_ + box.f_82293_) / 2;
        double pad = 0.45;
        double ex = cam.f_82479_ > cx ? box.f_82291_ + pad : box.f_82288_ - pad;
        double ez = cam.f_82481_ > cz ? box.f_82293_ + pad : box.f_82290_ - pad;
        double ey = cam.f_82480_ > cy ? box.f_82292_ + pad : box.f_82289_ - pad;
        draw.label(Component.m_237113_("X " + Math.round(box.m_82362_())), cx, ey, ez, AXIS_X);
        draw.label(Component.m_237113_("Z " + Math.round(box.m_82385_())), ex, ey, cz, AXIS_Z);
        draw.label(Component.m_237113_("Y " + Math.round(box.m_82376_())), ex, cy, ez, AXIS_Y);
    }

    /** A drag handle at the center of one box face, highlighted under the cursor. */
    private static void handle(WorldDraw draw, AABB box, int face, boolean hot) {
        double x0 = box.f_82288_, y0 = box.f_82289_, z0 = box.f_82290_;
        double x1 = box.f_82291_, y1 = box.f_82292_, z1 = box.f_82293_;
        double cx = (x0 + x1) / 2, cy = (y0 + y1) / 2, cz = (z0 + z1) / 2;
        // Scaled to the box, so it does not turn into a plate squatting on a one block selection.
        double s = Math.max(0.16, Math.min(0.55, Math.min(box.m_82362_(), Math.min(box.m_82376_(), box.m_82385_())) * 0.12));
        double t = 0.03;
        AABB grip = switch (face) {
            case 0 -> new AABB(cx - s, y0 - t, cz - s, cx + s, y0 + t, cz + s);
            case 1 -> new AABB(cx - s, y1 - t, cz - s, cx + s, y1 + t, cz + s);
            case 2 -> new AABB(cx - s, cy - s, z0 - t, cx + s, cy + s, z0 + t);
            case 3 -> new AABB(cx - s, cy - s, z1 - t, cx + s, cy + s, z1 + t);
            case 4 -> new AABB(x0 - t, cy - s, cz - s, x0 + t, cy + s, cz + s);
            default -> new AABB(x1 - t, cy - s, cz - s, x1 + t, cy + s, cz + s);
        };
        int color = hot ? ACTIVE : 0xFFB8E4F2;
        draw.boxFaces(grip, (color & 0x00FFFFFF) | (hot ? 0xD0000000 : 0x60000000), false);
        draw.boxLines(grip, color, false);
    }

    /** A w x h x l readout floating above the given bounds. */
    private void dimensions(WorldDraw draw, AABB box, int color) {
        int w = (int) Math.round(box.m_82362_());
        int h = (int) Math.round(box.m_82376_());
        int l = (int) Math.round(box.m_82385_());
        draw.label(Component.m_237113_(w + " x " + h + " x " + l),
                (box.f_82288_ + box.f_82291_) / 2, box.f_82292_ + 0.6, (box.f_82290_ + box.f_82293_) / 2, color);
    }

    /** Move tool: shows the arrow gizmo, the translated selection with a mesh preview, the dimensions, and the offset readout. */
    private void renderMove(WorldDraw draw, ClientSelection selection, PoseStack view, Matrix4f projection) {
        if (selection.isEmpty()) {
            return;
        }
        AABB original = selection.boundsBox();
        AABB moved = movedBox(selection);
        boolean changed = moveX != 0 || moveY != 0 || moveZ != 0 || !moveTransform.identity();
        boolean ghost = BuilderClient.selectionGhostReady();
        if (changed) {
            // Where it came from, then where it goes: a faint fill while the ghost mesh carries the shape, a stronger one otherwise.
            draw.boxLines(original, 0x6094CFE2, false);
            draw.boxFaces(moved, ghost ? 0x0CEBC568 : 0x26EBC568, false);
            draw.box(moved, ACTIVE);
            dimensions(draw, moved, ACTIVE);
            if (ghost) {
                draw.flush();
                PreviewMesher.SELECTION.render(view, projection, draw.camera,
                        moveAnchor(selection), moveTransform, BlockPos.f_121853_,
                        prefs.ghostAlpha, 0.9f);
            }
        }
        renderGizmo(draw, moved);
        Vec3 c = moved.m_82399_();
        if (changed) {
            draw.label(Component.m_237113_((moveX >= 0 ? "+" : "") + moveX + ", "
                            + (moveY >= 0 ? "+" : "") + moveY + ", "
                            + (moveZ >= 0 ? "+" : "") + moveZ),
                    c.f_82479_, moved.f_82292_ + 1.4, c.f_82481_, ACTIVE);
        }
    }

    /** Three axis arrows through the given box's center. */
    private void renderGizmo(WorldDraw draw, AABB box) {
        Vec3 c = box.m_82399_();
        double length = gizmoLength();
        int[] colors = {AXIS_X, AXIS_Y, AXIS_Z};
        for (int axis = 0; axis < 3; axis++) {
            Vec3 dir = axisVector(axis);
            // Whichever axis is being dragged or hovered lights up, so the cursor target reads unmistakably.
            int color = axis == gizmoAxis || axis == hoverAxis ? 0xFFFFFFFF : colors[axis];
            Vec3 a = c.m_82546_(dir.m_82490_(length));
            Vec3 b = c.m_82549_(dir.m_82490_(length));
            draw.line(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_, color, false);
            draw.line(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_,
                    (color & 0x00FFFFFF) | 0x80000000, true);
            // Cube tips stand in for arrowheads.
            draw.box(new AABB(b.m_82492_(0.18, 0.18, 0.18), b.m_82520_(0.18, 0.18, 0.18)), color);
            draw.box(new AABB(a.m_82492_(0.12, 0.12, 0.12), a.m_82520_(0.12, 0.12, 0.12)), color);
        }
    }

    /** Paste tool: the box, its dimensions, the gizmo when locked, and the ghost of the clipboard. */
    private void renderPaste(WorldDraw draw, PoseStack view, Matrix4f projection) {
        BuilderMessages.ClipboardInfo clip = BuilderClient.clipboard();
        if (!clip.present() || pasteAnchor == null) {
            return;
        }
        AABB aabb = pasteBox(pasteTransform, pasteAnchor);
        // A locked paste is drawn in its own colour.
        draw.box(aabb, pasteLocked ? AXIS_Y : ACTIVE);
        dimensions(draw, aabb, pasteLocked ? AXIS_Y : ACTIVE);
        if (pasteLocked) {
            renderGizmo(draw, aabb);
        }
        // Flushing before the ghost mesh keeps the batched lines from drawing over or after it out
        // of order.
        draw.flush();
        PreviewMesher.render(view, projection, draw.camera, pasteAnchor, pasteTransform,
                clip.origin(), prefs.ghostAlpha, 0.9f);
    }

    /** Previews every successive copy as an outlined box along the stack direction. */
    private void renderStack(WorldDraw draw, ClientSelection selection) {
        if (selection.isEmpty() || stackDirection == null) {
            return;
        }
        AABB box = selection.boundsBox();
        // The outlines are capped at 64 copies whatever count is stored.
        int count = (int) parse(options().get("count"), 2);
        int spacing = (int) parse(options().get("spacing"), 0);
        double extent = switch (stackDirection.m_122434_()) {
            case X -> box.m_82362_();
            case Y -> box.m_82376_();
            default -> box.m_82385_();
        };
        // Copies step by the box's extent along the stack axis plus the spacing, so they sit end
        // to end.
        double step = extent + spacing;
        for (int k = 1; k <= Math.min(count, 64); k++) {
            AABB copy = box.m_82386_(stackDirection.m_122429_() * step * k,
                    stackDirection.m_122430_() * step * k, stackDirection.m_122431_() * step * k);
            draw.boxFaces(copy, 0x18EBC568, false);
            draw.boxLines(copy, 0xB0EBC568, false);
        }
        Vec3 c = box.m_82399_();
        draw.label(Component.m_237113_(count + "x " + stackDirection.m_122433_()),
                c.f_82479_, box.f_82292_ + 0.8, c.f_82481_, ACTIVE);
    }

    /** Brush tools: the brush outline at the hover, symmetry mirrors, and a translucent clipboard ghost for the stamp brush. */
    private void renderBrush(WorldDraw draw, PoseStack view, Matrix4f projection) {
        renderSymmetry(draw);
        if (hover == null || hover.air() || boxing) {
            if (boxing && boxA != null && boxB != null) {
                AABB box = new AABB(Math.min(boxA.m_123341_(), boxB.m_123341_()), Math.min(boxA.m_123342_(), boxB.m_123342_()),
                        Math.min(boxA.m_123343_(), boxB.m_123343_()),
                        Math.max(boxA.m_123341_(), boxB.m_123341_()) + 1, Math.max(boxA.m_123342_(), boxB.m_123342_()) + 1,
                        Math.max(boxA.m_123343_(), boxB.m_123343_()) + 1);
                draw.boxFaces(box, 0x30E86A5F, false);
                draw.box(box, SUBTRACT);
            }
            return;
        }
        BlockPos center = strokeCenter(hover);
        double r = parse(options().get("radius"), 4);
        // Bulldozer always draws as removal; shaped brushes do so only while ctrl is held.
        int color = tool.equals("bulldozer") || (ctrl() && tool.startsWith("brush_")) ? SUBTRACT : ACTIVE;
        List<BlockPos> mirrors = withSymmetry(center);
        if (tool.equals("stamp")) {
            BuilderMessages.ClipboardInfo clip = BuilderClient.clipboard();
            if (!clip.present()) {
                draw.box(new AABB(center).m_82400_(0.02), SUBTRACT);
                draw.label(BuilderTheme.tr("championsbuilder.error.no_clipboard"),
                        center.m_123341_() + 0.5, center.m_123342_() + 1.8, center.m_123343_() + 0.5, SUBTRACT);
                return;
            }
            // The ghost sits one block above the hit, centred over it.
            BlockPos anchor = stampAnchor(clip, center);
            draw.box(pasteBox(ClientTransform.IDENTITY, anchor), color);
            for (int i = 1; i < mirrors.size(); i++) {
                draw.box(pasteBox(ClientTransform.IDENTITY, stampAnchor(clip, mirrors.get(i))), MIRROR);
            }
            draw.flush();
            PreviewMesher.render(view, projection, draw.camera, anchor,
                    ClientTransform.IDENTITY, clip.origin(), prefs.ghostAlpha * 0.75f, 0.9f);
            return;
        }
        cursor(draw, center, r, color);
        for (int i = 1; i < mirrors.size(); i++) {
            cursor(draw, mirrors.get(i), r, MIRROR);
        }
    }

    /** The brush footprint as drawn at one center: a single block, a box, rings, or a sphere depending on the tool. */
    private void cursor(WorldDraw draw, BlockPos center, double r, int color) {
        double cx = center.m_123341_() + 0.5, cy = center.m_123342_() + 0.5, cz = center.m_123343_() + 0.5;
        switch (tool) {
            case "place" -> draw.box(new AABB(center), color);
            case "brush_cube" -> draw.box(new AABB(center).m_82400_(r), color);
            case "brush_cylinder" -> {
                int h = (int) parse(options().get("height"), 5);
                // Integer division centres an odd height with the extra block above; height 5
                // starts 2 below.
                double y0 = center.m_123342_() - h / 2, y1 = y0 + h;
                draw.circle(cx, y0, cz, r + 0.5, color);
                draw.circle(cx, y1, cz, r + 0.5, color);
            }
            case "raise", "lower", "flatten", "biome" -> {
                // The full reach ringed on top of the hovered block, with a fainter inner ring at half the radius.
                draw.circle(cx, center.m_123342_() + 1.02, cz, r + 0.5, color);
                draw.circle(cx, center.m_123342_() + 1.02, cz, (r + 0.5) * 0.5, (color & 0x00FFFFFF) | 0x80000000);
            }
            default -> {
                if ("cube".equals(options().get("shape")) && tool.equals("bulldozer")) {
                    draw.box(new AABB(center).m_82400_(r), color);
                } else {
                    draw.sphere(cx, cy, cz, r + 0.5, color);
                }
            }
        }
    }

    /** Click tools: fill marks the start block, shape shows its bounds and voxels, text shows the area the letters take. */
    private void renderClick(WorldDraw draw) {
        if (hover == null) {
            return;
        }
        BlockPos base = tool.equals("fill") && shift() ? hover.pos() : hover.adjacent();
        Map<String, String> o = options();
        switch (tool) {
            case "fill" -> draw.box(new AABB(base).m_82400_(0.02), 0xFF6EC3E6);
            case "shape" -> {
                draw.box(ShapePreview.bounds(o, base), ACTIVE);
                updateShapeMesh(o);
                draw.flush();
                shapeMesh.render(draw.pose, draw.camera, base.m_123341_(), base.m_123342_(), base.m_123343_());
            }
            case "text" -> {
                // Same facing as the request, so the outline is where the letters will stand.
                Direction facing = hover.air() || hover.face() == Direction.DOWN
                        ? BuilderRaycast.facing().m_122424_() : hover.face();
                draw.box(ShapePreview.textBounds(o, base, facing), ACTIVE);
            }
            default -> {
            }
        }
    }

    /**
     * Rebuilds the shape's voxel preview when its options change. The faces are computed off the main thread so a large
     * shape cannot stall a frame; shapes past the volume limit get no mesh.
     */
    private void updateShapeMesh(Map<String, String> o) {
        // The options map's text is the cache key, so any option change rebuilds the mesh.
        String key = o.toString();
        // While a build is running new keys are ignored; a change during it is picked up on a
        // later frame.
        if (key.equals(shapeKey) || shapeBuilding) {
            return;
        }
        shapeKey = key;
        ShapeVoxels.Shape shape = ShapeVoxels.of(o, BlockPos.f_121853_);
        // Shapes over eight million blocks get no mesh, so the worker is never started on them.
        if (shape.volume() > 8000000L) {
            shapeMesh.clear();
            return;
        }
        shapeBuilding = true;
        int generation = ++shapeGeneration;
        Util.m_183991_().execute(() -> {
            int[] faces;
            try {
                // Face output is capped at 300000; a failure clears the mesh instead of surfacing
                // an error.
                faces = ShapeVoxels.faces(shape, 300000);
            } catch (RuntimeException failure) {
                faces = null;
            }
            final int[] result = faces;
            // The result is applied back on the game thread, which owns the mesh and these fields.
            mc.execute(() -> {
                shapeBuilding = false;
                // A newer build made this result stale; only the latest generation uploads.
                if (generation != shapeGeneration) {
                    return;
                }
                if (result == null) {
                    shapeMesh.clear();
                } else {
                    shapeMesh.upload(key, result, 0x58EBC568);
                }
            });
        });
    }

    /** Extrude preview: the connected face blocks, where their faces end up, and the volume the extrusion fills. */
    private void renderExtrude(WorldDraw draw) {
        if (hover == null || hover.air() || mc.f_91073_ == null) {
            return;
        }
        Map<String, String> o = options();
        extrude.update(mc.f_91073_, hover.pos(), hover.face(),
                "solid".equals(o.get("similar")), "true".equals(o.get("diagonal")));
        boolean intrude = ctrl() || alt();
        int color = intrude ? SUBTRACT : ACTIVE;
        if (extrude.blocks.isEmpty()) {
            draw.box(new AABB(hover.pos()).m_82400_(0.01), SUBTRACT);
            return;
        }
        Direction face = extrude.face();
        int amount = (int) Math.max(1, parse(o.get("count"), 1));
        // Intruding shows the caps moved into the surface, extruding moves them out.
        int shift = intrude ? -amount : amount;
        // Each face gets a fill where it is now and a fainter cap where it ends up.
        int fill = (color & 0x00FFFFFF) | 0x46000000;
        int cap = (color & 0x00FFFFFF) | 0x26000000;
        for (int i = 0; i < extrude.blocks.size(); i++) {
            long p = extrude.blocks.getLong(i);
            AABB block = new AABB(BlockPos.m_121983_(p), BlockPos.m_122008_(p), BlockPos.m_122015_(p),
                    BlockPos.m_121983_(p) + 1, BlockPos.m_122008_(p) + 1, BlockPos.m_122015_(p) + 1);
            draw.boxFace(block.m_82400_(0.006), face.m_122411_(), fill, false);
            draw.boxFace(block.m_82386_(face.m_122429_() * shift, face.m_122430_() * shift, face.m_122431_() * shift)
                    .m_82400_(0.006), face.m_122411_(), cap, true);
        }
        AABB region = new AABB(extrude.minX, extrude.minY, extrude.minZ,
                extrude.maxX + 1, extrude.maxY + 1, extrude.maxZ + 1);
        // The region is one layer; the volume is stretched by amount - 1 more, so count 3 covers
        // three layers.
        int k = amount - 1;
        AABB volume = intrude ? region.m_82363_(-face.m_122429_() * k, -face.m_122430_() * k, -face.m_122431_() * k)
                : region.m_82386_(face.m_122429_(), face.m_122430_(), face.m_122431_())
                .m_82363_(face.m_122429_() * k, face.m_122430_() * k, face.m_122431_() * k);
        draw.box(volume, color);
        Vec3 vc = volume.m_82399_();
        draw.label(Component.m_237113_((intrude ? "-" : "+") + amount
                        + "   " + extrude.blocks.size() + (extrude.truncated ? "+" : "")),
                vc.f_82479_, volume.f_82292_ + 0.7, vc.f_82481_, color);
    }

    /** Paint-select: a wire sphere at the hover showing what a drag will add or remove. */
    private void renderPaintSelect(WorldDraw draw) {
        if (hover == null || hover.air()) {
            return;
        }
        double r = parse(options().get("radius"), 4);
        BlockPos c = hover.pos();
        boolean subtract = painting ? paintSubtract : (ctrl() || alt());
        draw.sphere(c.m_123341_() + 0.5, c.m_123342_() + 0.5, c.m_123343_() + 0.5, r + 0.5,
                subtract ? SUBTRACT : SELECTION);
        draw.box(new AABB(c).m_82400_(0.01), subtract ? SUBTRACT : SELECTION);
    }

    /** Symmetry mirror planes: one translucent plane per active axis through the pivot, a four-block grid on it, and the pivot marker. The planes are drawn from both
     * sides so they stay visible as the camera crosses one. */
    private void renderSymmetry(WorldDraw draw) {
        if (symmetryCenter == null || prefs.symmetry == null || "none".equals(prefs.symmetry)) {
            return;
        }
        double cx = symmetryCenter.m_123341_() + 0.5;
        double cz = symmetryCenter.m_123343_() + 0.5;
        // The planes are drawn in a window around the hovered block, falling back to the pivot, so they stay near the work.
        BlockPos around = hover != null && !hover.air() ? hover.pos() : symmetryCenter;
        // The window runs from 10 below to 14 above the focus block, 20 blocks either side
        // horizontally.
        double y0 = around.m_123342_() - 10, y1 = around.m_123342_() + 14;
        double span = 20.0;
        double fx = around.m_123341_() + 0.5;
        double fz = around.m_123343_() + 0.5;
        int fill = 0x2494CFE2;
        int edge = 0xC094CFE2;
        int grid = 0x5894CFE2;
        if (prefs.symmetry.contains("x")) {
            // Each plane is drawn twice with opposite winding so it shows from both sides.
            draw.quad(cx, y0, fz - span, cx, y1, fz - span, cx, y1, fz + span, cx, y0, fz + span, fill, false);
            draw.quad(cx, y0, fz + span, cx, y1, fz + span, cx, y1, fz - span, cx, y0, fz - span, fill, false);
            draw.boxLines(new AABB(cx, y0, fz - span, cx, y1, fz + span), edge, false);
            // Grid lines are snapped to multiples of 4 in world coordinates, so they stay put as
            // the window follows the cursor.
            for (double z = Math.ceil((fz - span) / 4) * 4; z < fz + span; z += 4) {
                draw.line(cx, y0, z, cx, y1, z, grid, false);
            }
            for (double y = Math.ceil(y0 / 4) * 4; y < y1; y += 4) {
                draw.line(cx, y, fz - span, cx, y, fz + span, grid, false);
            }
        }
        if (prefs.symmetry.contains("z")) {
            draw.quad(fx - span, y0, cz, fx + span, y0, cz, fx + span, y1, cz, fx - span, y1, cz, fill, false);
            draw.quad(fx - span, y1, cz, fx + span, y1, cz, fx + span, y0, cz, fx - span, y0, cz, fill, false);
            draw.boxLines(new AABB(fx - span, y0, cz, fx + span, y1, cz), edge, false);
            for (double x = Math.ceil((fx - span) / 4) * 4; x < fx + span; x += 4) {
                draw.line(x, y0, cz, x, y1, cz, grid, false);
            }
            for (double y = Math.ceil(y0 / 4) * 4; y < y1; y += 4) {
                draw.line(fx - span, y, cz, fx + span, y, cz, grid, false);
            }
        }
        draw.box(new AABB(symmetryCenter).m_82400_(0.08), SELECTION);
    }

    /** Path preview: the placed points plus the curve sampled through them. */
    private void renderPath(WorldDraw draw) {
        for (BlockPos point : path) {
            draw.box(new AABB(point).m_82406_(0.2), ACTIVE);
        }
        // Sampled through the same spline the tool uses, so what is previewed is what will be drawn.
        List<Vec3> samples = ShapePreview.spline(path);
        for (int i = 1; i < samples.size(); i++) {
            Vec3 a = samples.get(i - 1);
            Vec3 b = samples.get(i);
            draw.line(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_, 0xFFEBC568, false);
            draw.line(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_, 0x60EBC568, true);
        }
        // The next segment follows the cursor to the point a click would add.
        if (hover != null && !hover.air() && !path.isEmpty()) {
            BlockPos next = hover.adjacent();
            BlockPos last = path.get(path.size() - 1);
            draw.line(last.m_123341_() + 0.5, last.m_123342_() + 0.5, last.m_123343_() + 0.5,
                    next.m_123341_() + 0.5, next.m_123342_() + 0.5, next.m_123343_() + 0.5, 0x80FFFFFF, false);
        }
    }

    /** Ruler: the two pinned ends, the line between them, and the size and distance readout. */
    private void renderRuler(WorldDraw draw) {
        BlockPos a = rulerA;
        // Before the second end is set, the cursor stands in for it so the readout updates live.
        BlockPos b = rulerB != null ? rulerB : (rulerA != null && hover != null && !hover.air() ? hover.pos() : null);
        if (a == null) {
            return;
        }
        draw.box(new AABB(a), ACTIVE);
        if (b == null) {
            return;
        }
        draw.box(new AABB(b), ACTIVE);
        // Solid near, faint through terrain, so the line stays visible when it runs underground.
        draw.line(a.m_123341_() + 0.5, a.m_123342_() + 0.5, a.m_123343_() + 0.5,
                b.m_123341_() + 0.5, b.m_123342_() + 0.5, b.m_123343_() + 0.5, ACTIVE, false);
        draw.line(a.m_123341_() + 0.5, a.m_123342_() + 0.5, a.m_123343_() + 0.5,
                b.m_123341_() + 0.5, b.m_123342_() + 0.5, b.m_123343_() + 0.5, 0x70EBC568, true);
        // Sizes count blocks inclusively; two adjacent blocks measure 2 along that axis.
        int dx = Math.abs(b.m_123341_() - a.m_123341_()) + 1;
        int dy = Math.abs(b.m_123342_() - a.m_123342_()) + 1;
        int dz = Math.abs(b.m_123343_() - a.m_123343_()) + 1;
        // The distance is measured between block positions, not inclusive sizes; ends 3 and 4
        // blocks apart on two axes give 5.0.
        double distance = Math.sqrt(a.m_123331_(b));
        draw.label(Component.m_237113_(dx + " x " + dy + " x " + dz + "  |  "
                        + String.format(Locale.ROOT, "%.1f", distance)),
                (a.m_123341_() + b.m_123341_()) / 2.0 + 0.5, Math.max(a.m_123342_(), b.m_123342_()) + 1.6,
                (a.m_123343_() + b.m_123343_()) / 2.0 + 0.5, ACTIVE);
    }
}
