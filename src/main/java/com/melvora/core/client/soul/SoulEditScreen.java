/*
 * Runs a client-side editor in which the player flies a separate camera entity to place and tune
 * the route points held in a SoulEditModel, while a ghost Mob shows the selected point. The
 * constructor takes the camera's starting pose from the player and builds the ghost. attachCamera
 * then saves the current view entity and camera type, switches the view to its own camera entity,
 * and cleanup restores them. Each update first passes validateLifecycle, then moves the camera
 * through SoulEditorCamera, drags the selected point to the aim while placing, and poses the ghost
 * again. A save sends the serialized model and keeps the controls locked until serverUpdate sees
 * that sequence acknowledged or ten seconds pass.
 */
package com.melvora.core.client.soul;

import com.melvora.core.api.ui.CoreMenuProtocol;
import com.melvora.core.client.ui.ClientUiSessions;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

public final class SoulEditScreen extends Screen {
    final SoulEditModel model;
    final ClientLevel world;
    final Mob ghost;
    private Entity camera;
    private Entity previousCamera;
    private CameraType previousType;
    private Vec3 cameraPosition;
    private float yaw;
    private float pitch;
    /**
     * Player health when the screen opened; any later value below it ends the session in
     * validateLifecycle.
     */
    private float startingHealth;
    private boolean attached;
    /**
     * Set once by cleanup and never cleared; attachCamera, validateLifecycle and relativeMouse all
     * stop working after it.
     */
    private boolean cleaned;
    private boolean look;
    private boolean mouseCaptured;
    private boolean movingPoint;
    private boolean snap = true;
    private boolean saving;
    private final SoulEditorCamera flightCamera;
    private long lastFrameNanos = System.nanoTime();
    /**
     * NaN means there is no baseline yet, so the next raw mouse sample only primes these fields
     * and does not rotate the camera.
     */
    private double rawMouseX = Double.NaN;
    private double rawMouseY = Double.NaN;
    /**
     * How far ahead of the camera moveToAim aims. The wheel keeps it between 1 and min(64, 2 ×
     * model.radius).
     */
    private double distance = 8.0;
    /**
     * Vertical offset added to a placed point after the ground snap. The wheel keeps it within
     * -32..32.
     */
    private double elevation;
    private long saveAt;
    /**
     * Sequence number returned by the save send. It stays -1 until the first save.
     */
    private long saveSequence = -1L;
    private long lastRenewTick;
    private String status = "";
    private Button modeButton;
    private Button behaviorButton;
    private Button speedButton;
    private Button loopButton;
    private Button snapButton;
    private Button waitButton;
    private Button detectButton;
    private Button pursueButton;
    private Button saveButton;
    private int panelWidth;
    /**
     * Maps each scrollable panel button to its unscrolled y; scrollPanel moves the buttons from
     * these base values.
     */
    private final Map<Button, Integer> panelButtons = new LinkedHashMap<>();
    private int panelScroll;
    private int panelBottom;
    private final Map<String, Integer> sectionLabels = new LinkedHashMap<>();

    /**
     * Starts the camera at a position taken from the player and constrained by the model, facing
     * the player's yaw and pitch, in cursor mode. updateGhost then places the ghost on the
     * selected point.
     */
    SoulEditScreen(SoulEditModel model) {
        super(text("title"));
        this.model = model;
        Minecraft mc = Minecraft.m_91087_();
        world = mc.f_91073_;
        ghost = SoulPresentation.create(world, model.profile, model.name, model.level);
        startingHealth = mc.f_91074_.m_21223_();
        cameraPosition = model.constrain(mc.f_91074_.m_146892_());
        yaw = mc.f_91074_.m_146908_();
        pitch = mc.f_91074_.m_146909_();
        flightCamera = new SoulEditorCamera(cameraPosition, yaw, pitch);
        flightCamera.mode(SoulEditorCamera.Mode.CURSOR);
        updateGhost();
    }

    /**
     * Does nothing if the camera is already attached or cleanup has run. updateCamera positions
     * the new entity before it becomes the view, so the view starts at cameraPosition rather than
     * at the entity's creation spot.
     */
    void attachCamera() {
        Minecraft mc = Minecraft.m_91087_();
        if (attached || cleaned) {
            return;
        }
        camera = EntityType.f_20529_.m_20615_(world);
        if (camera == null) throw new IllegalStateException("Camera unavailable");
        camera.m_20242_(true);
        camera.f_19794_ = true;
        // Both the previous view entity and camera type must be captured before they are replaced,
        // because cleanup restores exactly these values.
        previousCamera = mc.m_91288_();
        previousType = mc.f_91066_.m_92176_();
        attached = true;
        updateCamera();
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        mc.m_91118_(camera);
        KeyMapping.m_90847_();
    }

    @Override
    protected void m_7856_() {
        panelButtons.clear();
        sectionLabels.clear();
        // Width is a third of the screen, held to 170..230. For example, width 480 gives 160,
        // raised to 170; width 900 gives 300, capped to 230.
        panelWidth = Math.min(230, Math.max(170, f_96543_ / 3));
        int x = 12; int y = 52; int w = panelWidth - 24;
        sectionLabels.put("mode_cycle", 38);
        modeButton = control(x, y, w, "", () -> {
            // Cycles through the first three Mode values and resets the selection to point 0,
            // because other modes use only the first point.
            model.mode = SoulEditModel.Mode.values()[(model.mode.ordinal() + 1) % 3];
            model.selected = 0; movingPoint = false; updateGhost();
        });
        // Turning snap on drops the selected point to the ground at once, not just on later moves.
        y += 23; snapButton = control(x, y, w, "", () -> { snap = !snap; if (snap) snapSelected(); });
        y += 23; control(x, y, w, "move", () -> movingPoint = !movingPoint);
        y += 28; sectionLabels.put("mode_patrol", y); y += 14;
        loopButton = control(x, y, w, "", () -> model.pingPong = !model.pingPong);
        y += 23; int half = (w - 4) / 2;
        control(x, y, half, "previous", () -> select(-1));
        control(x + half + 4, y, half, "next", () -> select(1));
        y += 23; control(x, y, half, "add", this::addPoint);
        control(x + half + 4, y, half, "remove", this::removePoint);
        // One press changes the wait by 20 ticks; with shift held it goes back 20. adjustWait
        // holds the result to 0..1200 ticks.
        y += 23; waitButton = control(x, y, w, "", () -> adjustWait(m_96638_() ? -20 : 20));
        y += 28; sectionLabels.put("behavior_cycle", y); y += 14;
        behaviorButton = control(x, y, w, "", () -> model.behavior = SoulEditModel.Behavior.values()[
                (model.behavior.ordinal() + 1) % 3]);
        y += 23; speedButton = control(x, y, w, "", () -> model.movementSpeed = SoulEditModel.clamp(
                model.movementSpeed + (m_96638_() ? -0.1 : 0.1), 0.1, 2.0));
        y += 23; detectButton = control(x, y, w, "", () -> {
            // Detection stays within 0..radius. Pursuit is pushed up to match so it never falls
            // below detection: detection 5 and pursuit 5, after +1, become 6 and 6.
            model.detectionRange = SoulEditModel.clamp(
                    model.detectionRange + (m_96638_() ? -1 : 1), 0, model.radius);
            model.pursuitRange = Math.max(model.pursuitRange, model.detectionRange);
        });
        // Pursuit is bounded below by the current detection range and above by the radius.
        y += 23; pursueButton = control(x, y, w, "", () -> model.pursuitRange = SoulEditModel.clamp(
                model.pursuitRange + (m_96638_() ? -1 : 1), model.detectionRange, model.radius));
        panelBottom = y + 24;
        // Only buttons created so far are recorded, so the bottom bar buttons added next never
        // scroll.
        for (GuiEventListener child : m_6702_()) {
            if (child instanceof Button button) panelButtons.put(button, button.m_252907_());
        }
        control(8, f_96544_ - 28, Math.min(110, f_96543_ - 232), "camera_toggle", this::toggleFlight);
        saveButton = control(Math.max(4, f_96543_ - 220), f_96544_ - 28, 100, "save", this::save);
        control(Math.max(108, f_96543_ - 116), f_96544_ - 28, 106, "cancel", SoulEditClient::cancel);
        // Re-clamps any earlier scroll offset to the new layout and sets each button's visibility.
        scrollPanel(0);
        labels();
    }

    /**
     * While saving, an action runs only for cancel, and labels are refreshed after each action
     * that runs. The last argument reports true for move while placing and for camera_toggle in
     * flight mode.
     */
    private Button control(int x, int y, int w, String label, Runnable action) {
        return m_142416_(BaseEditorUi.button(x, y, w,
                label.isEmpty() ? Component.m_237119_() : text(label), () -> {
            if (!saving || label.equals("cancel")) { action.run(); labels(); }
        }, () -> label.equals("move") && movingPoint
                || label.equals("camera_toggle") && flightCamera.mode() == SoulEditorCamera.Mode.FLIGHT));
    }

    static Component text(String key, Object... args) {
        return Component.m_237110_("screen.championscore.soul_editor." + key, args);
    }

    private void labels() {
        // labels can be called before the buttons exist, for example from serverUpdate, so a null
        // modeButton means there is nothing to relabel.
        if (modeButton == null) return;
        modeButton.m_93666_(text("mode", text("mode." + model.mode.name().toLowerCase(Locale.ROOT))));
        behaviorButton.m_93666_(text("behavior", text("behavior." + model.behavior.name().toLowerCase(Locale.ROOT))));
        speedButton.m_93666_(text("speed", SoulEditModel.clamp(model.movementSpeed, 0.1, 2.0)));
        loopButton.m_93666_(text(model.pingPong ? "pingpong" : "loop"));
        // The loop toggle is active only in patrol mode; the loop below leaves it alone so this
        // rule holds while saving too.
        loopButton.f_93623_ = model.mode == SoulEditModel.Mode.PATROL && !saving;
        snapButton.m_93666_(text(snap ? "snap_on" : "snap_off"));
        // Wait is shown in seconds: 40 ticks display as 2.0.
        waitButton.m_93666_(text("wait", model.points.get(model.selected).waitTicks() / 20.0));
        detectButton.m_93666_(text("detection", (int) model.detectionRange));
        pursueButton.m_93666_(text("pursuit", (int) model.pursuitRange));
        saveButton.f_93623_ = !saving;
        panelButtons.keySet().forEach(button -> {
            if (button != loopButton) button.f_93623_ = !saving;
            // Each tooltip repeats its button's current label.
            button.m_257544_(Tooltip.m_257550_(button.m_6035_()));
        });
    }

    private void select(int direction) {
        if (model.mode != SoulEditModel.Mode.PATROL) return;
        // floorMod wraps in both directions: selected 0 with direction -1 and three points gives
        // 2.
        model.selected = Math.floorMod(model.selected + direction, model.points.size());
        movingPoint = false; elevation = 0; updateGhost();
    }

    /**
     * Appends a copy of the selected point at the end of the list (up to 16 points), selects it
     * and starts placing, so the copy follows the aim.
     */
    private void addPoint() {
        if (model.mode != SoulEditModel.Mode.PATROL || model.points.size() >= 16) return;
        SoulEditModel.Point p = model.points.get(model.selected);
        model.points.add(p); model.selected = model.points.size() - 1; movingPoint = true;
    }

    private void removePoint() {
        // At least one point is always kept. After a removal the selection is clamped: removing
        // index 3 of 4 leaves index 2 selected.
        if (model.mode != SoulEditModel.Mode.PATROL || model.points.size() <= 1) return;
        model.points.remove(model.selected);
        model.selected = Math.min(model.selected, model.points.size() - 1); updateGhost();
    }

    private void adjustWait(int ticks) {
        SoulEditModel.Point p = model.points.get(model.selected);
        // The point is rebuilt with only the wait changed, held to 0..1200 ticks.
        model.points.set(model.selected, new SoulEditModel.Point(p.x(), p.y(), p.z(), p.yaw(),
                Mth.m_14045_(p.waitTicks() + ticks, 0, 1_200), p.flight()));
    }

    @Override
    public void m_86600_() {
        // Nothing moves while a save is pending. An invalid lifecycle has already cancelled the
        // session.
        if (!validateLifecycle() || saving) return;
        if (!f_96541_.m_91302_()) { flightCamera.focus(false); look = false; return; }
        flightCamera.focus(true);
        long now = System.nanoTime();
        // Elapsed time is capped at 0.05 s so a stall cannot throw the camera far. A 0.2 s gap
        // moves it as if 0.05 s had passed; a negative gap counts as 0.
        double frameSeconds = Math.min(0.05, Math.max(0, (now - lastFrameNanos) / 1_000_000_000.0));
        lastFrameNanos = now;
        // Sends a renew message to the server every 200 ticks of the player's tick counter.
        if (f_96541_.f_91074_.f_19797_ - lastRenewTick >= 200) {
            lastRenewTick = f_96541_.f_91074_.f_19797_;
            SoulEditClient.send(CoreMenuProtocol.SOUL_EDIT_RENEW, "");
        }
        // Each axis is -1, 0 or 1; pressing both opposing keys cancels out.
        double forward = (down(GLFW.GLFW_KEY_W) ? 1 : 0) - (down(GLFW.GLFW_KEY_S) ? 1 : 0);
        double strafe = (down(GLFW.GLFW_KEY_D) ? 1 : 0) - (down(GLFW.GLFW_KEY_A) ? 1 : 0);
        double vertical = (down(GLFW.GLFW_KEY_SPACE) ? 1 : 0)
                - (down(GLFW.GLFW_KEY_LEFT_CONTROL) || down(GLFW.GLFW_KEY_RIGHT_CONTROL) ? 1 : 0);
        cameraPosition = flightCamera.integrate(forward, strafe, vertical, m_96638_(),
                frameSeconds, model, this::loaded);
        yaw = flightCamera.yaw(); pitch = flightCamera.pitch();
        if (down(GLFW.GLFW_KEY_Q) || down(GLFW.GLFW_KEY_E)) {
            SoulEditModel.Point p = model.points.get(model.selected);
            // E turns the selected point clockwise and Q counter-clockwise, by 5 degrees per
            // update, or 1 with shift held.
            float rotation = p.yaw() + (down(GLFW.GLFW_KEY_E) ? 1 : -1) * (m_96638_() ? 1 : 5);
            model.setPoint(model.world(p), Mth.m_14177_(rotation)); }
        // The camera pose is applied before moveToAim, and the ghost is posed last so it shows
        // this update's rotation and placement.
        updateCamera();
        if (movingPoint) moveToAim();
        updateGhost();
    }

    private boolean down(int key) {
        // Reads the key state straight from GLFW, so held keys work without any key event reaching
        // this screen.
        return GLFW.glfwGetKey(f_96541_.m_91268_().m_85439_(), key) == GLFW.GLFW_PRESS;
    }

    boolean relativeMouse(double x, double y) {
        // Returns false to leave the mouse sample unhandled when the editor is cleaned up, not in
        // flight mode, or f_96541_.m_91302_() is false.
        if (cleaned || flightCamera.mode() != SoulEditorCamera.Mode.FLIGHT || !f_96541_.m_91302_()) return false;
        if (Double.isNaN(rawMouseX) || Double.isNaN(rawMouseY)) { rawMouseX = x; rawMouseY = y; return true; }
        double dx = x - rawMouseX; double dy = y - rawMouseY; rawMouseX = x; rawMouseY = y;
        // A jump of more than 200 pixels on either axis is dropped, though it still becomes the
        // new baseline.
        if (Math.abs(dx) > 200 || Math.abs(dy) > 200) return true;
        // Rotation is scaled by the game's mouse sensitivity option times 0.15.
        flightCamera.rotate(dx, dy, (double) f_96541_.f_91066_.m_231964_().m_231551_() * 0.15);
        yaw = flightCamera.yaw(); pitch = flightCamera.pitch(); updateCamera(); return true;
    }

    private void toggleFlight() {
        if (flightCamera.mode() == SoulEditorCamera.Mode.FLIGHT) {
            flightCamera.mode(SoulEditorCamera.Mode.CURSOR); look = false; setRelativeCursor(false);
        } else {
            flightCamera.mode(SoulEditorCamera.Mode.FLIGHT);
            // Clearing the baseline means the first sample in flight mode only primes it and
            // cannot cause a jump.
            rawMouseX = Double.NaN; rawMouseY = Double.NaN; setRelativeCursor(true);
        }
        labels();
    }

    private void setRelativeCursor(boolean enabled) {
        // GLFW_CURSOR_DISABLED hides and locks the cursor for flight; GLFW_CURSOR_NORMAL returns
        // it for clicking the panel.
        GLFW.glfwSetInputMode(f_96541_.m_91268_().m_85439_(), GLFW.GLFW_CURSOR,
                enabled ? GLFW.GLFW_CURSOR_DISABLED : GLFW.GLFW_CURSOR_NORMAL);
    }

    /**
     * Returns false once cleanup has run, or after cancelling the session. It also ends a pending
     * save that has lasted too long.
     */
    boolean validateLifecycle() {
        Minecraft mc = Minecraft.m_91087_();
        if (cleaned) return false;
        // Any change of world, health, screen or view ends the editing session.
        if (mc.f_91073_ != world || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || mc.f_91074_.m_21223_() < startingHealth || mc.f_91074_.f_20916_ > 0
                || mc.f_91080_ != this || attached && mc.m_91288_() != camera
                || !loaded(cameraPosition)) { SoulEditClient.cancel(); return false; }
        // 10_000_000_000 ns is ten seconds. After that the controls unlock and a timeout message
        // replaces the saving status.
        if (saving && System.nanoTime() - saveAt > 10_000_000_000L) {
            saving = false; status = text("timeout").getString(); labels(); }
        return true;
    }

    /**
     * Checks whether the block position containing p is loaded in the editor's world.
     */
    private boolean loaded(Vec3 p) { return world.m_46805_(BlockPos.m_274446_(p)); }

    private void updateCamera() {
        if (camera == null) return;
        // The entity's y is cameraPosition's y minus camera.m_20192_(), so cameraPosition stays
        // the point the view is taken from.
        camera.m_7678_(cameraPosition.f_82479_, cameraPosition.f_82480_ - camera.m_20192_(), cameraPosition.f_82481_, yaw, pitch);
        // The old-position and old-rotation fields are set to the new pose, so no previous pose is
        // left in the camera entity.
        camera.f_19854_ = camera.m_20185_(); camera.f_19855_ = camera.m_20186_(); camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_(); camera.f_19791_ = camera.m_20186_(); camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw; camera.f_19860_ = pitch;
    }

    private void moveToAim() {
        Vec3 direction = Vec3.m_82498_(pitch, yaw);
        // This constrained target is used only for the loaded check; it is replaced below.
        Vec3 target = model.constrain(cameraPosition.m_82549_(direction.m_82490_(distance)));
        if (!loaded(target)) { status = text("unloaded").getString(); return; }
        Vec3 safe = cameraPosition;
        // Walks the aim ray in 0.5-block steps, up to 16 samples at distance 8. It stops at the
        // first sample outside the model's area or in an unloaded block; safe keeps the last good
        // one, or the camera position if none was good.
        for (double step = 0.5; step <= distance; step += 0.5) {
            Vec3 p = cameraPosition.m_82549_(direction.m_82490_(step));
            if (!model.contains(p) || !loaded(p)) break;
            safe = p;
        }
        // Ray from the camera to the last good sample, against block colliders and ignoring
        // fluids. A hit lifts the target 0.015 above the surface.
        BlockHitResult hit = world.m_45547_(new ClipContext(cameraPosition, safe,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera));
        if (hit.m_6662_() != HitResult.Type.MISS) target = hit.m_82450_().m_82520_(0, 0.015, 0);
        else target = safe;
        if (snap) target = ground(target);
        if (target == null) { status = text("no_ground").getString(); return; }
        // Elevation is added after snapping, so it offsets from the ground rather than from the
        // raw aim.
        target = target.m_82520_(0, elevation, 0);
        // A rejected spot leaves the point where it was and shows a status. A successful move
        // clears the status.
        if (!validPosition(target)) { status = text("invalid_position").getString(); return; }
        model.setPoint(target, model.points.get(model.selected).yaw());
        status = "";
    }

    /**
     * Casts straight down from up to 3 blocks above the position, capped at model.maxY, to the
     * higher of the world's floor and model.minY. It returns the block hit raised by 0.015, or
     * null when no block is hit. The ghost is the context entity when no camera exists yet.
     */
    private Vec3 ground(Vec3 position) {
        if (!loaded(position)) return null;
        Vec3 start = new Vec3(position.f_82479_, Math.min(model.maxY, position.f_82480_ + 3), position.f_82481_);
        Vec3 end = new Vec3(position.f_82479_, Math.max(world.m_141937_(), model.minY), position.f_82481_);
        BlockHitResult hit = world.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, camera == null ? ghost : camera));
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().m_82520_(0, 0.015, 0) : null;
    }

    private boolean validPosition(Vec3 position) {
        // Half of the ghost's width, used for its footprint.
        double half = ghost.m_20205_() / 2.0f;
        // The point must lie in the model's area and the ghost's top must not pass
        // world.m_151558_().
        if (!model.contains(position) || position.f_82480_ + ghost.m_20206_() > world.m_151558_()) return false;
        // Checks the four corners of the footprint, at ±half on x and z, for loaded chunks.
        for (int x = -1; x <= 1; x += 2) for (int z = -1; z <= 1; z += 2)
            if (!loaded(position.m_82520_(x * half, 0, z * half))) return false;
        AABB box = new AABB(position.f_82479_ - half, position.f_82480_, position.f_82481_ - half,
                position.f_82479_ + half, position.f_82480_ + ghost.m_20206_(), position.f_82481_ + half);
        // The box must pass world.m_6857_().m_61935_ and world.m_45756_ for the ghost, and must
        // make world.m_46855_ false.
        return world.m_6857_().m_61935_(box)
                && world.m_45756_(ghost, box) && !world.m_46855_(box);
    }

    private void snapSelected() {
        SoulEditModel.Point p = model.points.get(model.selected);
        Vec3 target = ground(model.world(p));
        // If there is no ground below or the grounded spot is invalid, the point is left unchanged
        // and no status is shown.
        if (target != null && validPosition(target)) { model.setPoint(target, p.yaw()); elevation = 0; updateGhost(); }
    }

    private void updateGhost() {
        SoulEditModel.Point p = model.points.get(model.selected); Vec3 pos = model.world(p);
        // The ghost uses the point's yaw for its body, head and previous rotations, with pitch 0.
        // Its previous position is also set to the new one, so it appears directly at the point.
        ghost.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, p.yaw(), 0);
        ghost.f_20883_ = p.yaw(); ghost.f_20884_ = p.yaw(); ghost.f_20885_ = p.yaw();
        ghost.f_20886_ = p.yaw(); ghost.f_19859_ = p.yaw(); ghost.f_19854_ = pos.f_82479_; ghost.f_19855_ = pos.f_82480_; ghost.f_19856_ = pos.f_82481_;
    }

    void serverUpdate(JsonObject root) {
        // Background updates are ignored entirely.
        if (root.has("background") && root.get("background").getAsBoolean()) return;
        if (root.has("status") && !root.get("status").isJsonNull()) {
            String response = root.get("status").getAsString();
            if (response.isBlank() || response.equals("SUCCESS")) {
                // A success, or a blank status, unlocks only after the acknowledged sequence
                // reaches the one returned by the save send.
                if (saving && saveSequence >= 0 && ClientUiSessions.acknowledgedSequence() >= saveSequence) {
                    saving = false; labels();
                }
            } else { status = response; if (saving
                    && ClientUiSessions.acknowledgedSequence() >= saveSequence) { saving = false; labels(); } }
        }
    }

    private void save() {
        if (saving) return;
        // A patrol needs at least two points. Other modes check only the first point.
        if (model.mode == SoulEditModel.Mode.PATROL && model.points.size() < 2) {
            status = text("two_points").getString(); return;
        }
        for (SoulEditModel.Point p : model.mode == SoulEditModel.Mode.PATROL ? model.points
                : model.points.subList(0, 1)) {
            if (!validPosition(model.world(p))) { status = text("invalid_route").getString(); return; }
        }
        // Placing stops so the aim cannot change the model while the save is in flight.
        movingPoint = false; saving = true; saveAt = System.nanoTime();
        status = text("saving").getString(); labels();
        saveSequence = SoulEditClient.send("soul_edit_save", model.save().toString());
    }

    @Override public boolean m_7933_(int key, int scan, int mods) {
        // Escape and Tab still work while saving; every other key is swallowed then.
        if (key == GLFW.GLFW_KEY_ESCAPE) { SoulEditClient.cancel(); return true; }
        if (key == GLFW.GLFW_KEY_TAB) { toggleFlight(); return true; }
        if (saving) return true;
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { save(); return true; }
        if (key == GLFW.GLFW_KEY_G) { movingPoint = !movingPoint; return true; }
        // These paths bypass control's wrapper, so they refresh labels themselves.
        if (key == GLFW.GLFW_KEY_INSERT) { addPoint(); labels(); return true; }
        if (key == GLFW.GLFW_KEY_DELETE) { removePoint(); labels(); return true; }
        if (key == GLFW.GLFW_KEY_LEFT_BRACKET) { select(-1); labels(); return true; }
        if (key == GLFW.GLFW_KEY_RIGHT_BRACKET) { select(1); labels(); return true; }
        // Every key counts as handled, so unlisted keys go no further.
        return true;
    }

    @Override public boolean m_6375_(double x, double y, int button) {
        // A left click in the view area (right of the panel, below the top bar and above the
        // bottom bar) toggles placing. Other clicks go to the widgets.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && x > panelWidth + 4 && y >= 32
                && y < f_96544_ - 54) {
            movingPoint = !movingPoint;
            return true;
        }
        return super.m_6375_(x, y, button);
    }

    @Override public boolean m_6348_(double x, double y, int button) {
        return super.m_6348_(x, y, button);
    }

    @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        return super.m_7979_(x, y, button, dx, dy);
    }

    @Override public boolean m_6050_(double x, double y, double delta) {
        if (saving) return true;
        // Over the panel, each wheel notch scrolls 18 pixels; scrolling up gives a positive delta
        // and moves toward the top.
        if (x <= panelWidth) { scrollPanel((int) (-delta * 18)); return true; }
        if (flightCamera.mode() == SoulEditorCamera.Mode.FLIGHT) {
            flightCamera.speedWheel(delta);
            return true;
        }
        // Steps are 0.5 blocks, or 0.1 with shift held.
        double step = m_96638_() ? 0.1 : 0.5;
        if (m_96639_()) {
            // With the m_96639_ modifier held, the wheel changes elevation. If the user is not
            // placing, it also raises or lowers the selected point at once when the new spot is
            // valid.
            elevation = SoulEditModel.clamp(elevation + delta * step, -32, 32);
            if (!movingPoint) { SoulEditModel.Point p = model.points.get(model.selected);
                Vec3 next = model.world(p).m_82520_(0, delta * step, 0);
                if (validPosition(next)) model.setPoint(next, p.yaw()); updateGhost(); }
        } else {
            // Radius 20 limits distance to 40; radius 40 reaches the cap of 64. Changing the
            // distance starts placing.
            distance = SoulEditModel.clamp(distance + delta * step, 1, Math.min(64, model.radius * 2));
            movingPoint = true;
        }
        return true;
    }

    private void scrollPanel(int delta) {
        // Scroll stays within 0 and the panel's overflow. With panelBottom 300 and height 240, the
        // visible bottom is 182, so the maximum scroll is 118. A button is shown only if it fits
        // fully between y 36 and height-58.
        panelScroll = Mth.m_14045_(panelScroll + delta, 0, Math.max(0, panelBottom - (f_96544_ - 58)));
        panelButtons.forEach((button, baseY) -> {
            button.m_253211_(baseY - panelScroll);
            button.f_93624_ = button.m_252907_() >= 36 && button.m_252907_() + 20 <= f_96544_ - 58;
        });
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        BaseEditorUi.panel(graphics, 4, 4, f_96543_ - 8, 26);
        BaseEditorUi.text(graphics, f_96547_, "CHAMPIONS / "
                + text("heading", model.name).getString(), 12, 13, f_96543_ - 24,
                -1774093);
        BaseEditorUi.panel(graphics, 4, 32, panelWidth - 4, f_96544_ - 88);
        sectionLabels.forEach((key, baseY) -> {
            int y = baseY - panelScroll;
            if (y >= 36 && y + 10 <= f_96544_ - 58)
                BaseEditorUi.text(graphics, f_96547_, text(key).getString(), 12, y,
                        panelWidth - 24, -7024670);
        });
        int left = panelWidth + 14;
        int helpWidth = Math.max(40, f_96543_ - left - 10);
        int helpY = 74;
        BaseEditorUi.panel(graphics, left, 34, helpWidth, 30);
        BaseEditorUi.text(graphics, f_96547_, text(flightCamera.mode() == SoulEditorCamera.Mode.FLIGHT
                ? "flight" : "cursor").getString() + " \u00b7 "
                + text("mode." + model.mode.name().toLowerCase(Locale.ROOT)).getString(),
                left + 6, 40, helpWidth - 12, -7024670);
        BaseEditorUi.text(graphics, f_96547_, text("point_value", model.selected + 1,
                model.points.size()).getString(), left + 6, 52, helpWidth - 12, -1774093);
        // Help and point lines are drawn between m_280588_ and m_280618_, over the area right of
        // the panel down to height-58.
        graphics.m_280588_(left, 70, f_96543_ - 8, f_96544_ - 58);
        for (String key : new String[] {"camera_help", "placement_help",
                movingPoint ? "placing_help" : "point_help"}) {
            Component line = text(key);
            graphics.m_280554_(f_96547_, line, left, helpY, helpWidth, -7561812);
            // Each help block moves the next one down by its wrapped line count times the font's
            // line height, plus 4 pixels.
            helpY += f_96547_.m_92923_(line, helpWidth).size() * f_96547_.f_92710_ + 4;
        }
        SoulEditModel.Point p = model.points.get(model.selected);
        graphics.m_280554_(f_96547_, text("point_status", model.selected + 1, model.points.size(),
                String.format(Locale.ROOT, "%.1f, %.1f, %.1f", p.x(), p.y(), p.z()), (int) p.yaw()),
                left, helpY, helpWidth, 7522815);
        graphics.m_280618_();
        // The scrollbar appears only when the panel overflows. At height 240 and panelBottom 300,
        // track is 146 and thumb is 146×146/264 = 80. At full scroll 118, thumbY is 36 + 66 = 102.
        if (panelBottom > f_96544_ - 58) {
            int track = f_96544_ - 94;
            int thumb = Math.max(12, track * track / (panelBottom - 36));
            int thumbY = 36 + (track - thumb) * panelScroll
                    / Math.max(1, panelBottom - (f_96544_ - 58));
            graphics.m_280509_(panelWidth - 3, 36, panelWidth - 2, f_96544_ - 58, -14075319);
            graphics.m_280509_(panelWidth - 3, thumbY, panelWidth - 2, thumbY + thumb, -7024670);
        }
        BaseEditorUi.panel(graphics, 4, f_96544_ - 52, f_96543_ - 8, 48);
        // An empty status falls back to placing help while placing, otherwise to a server
        // validation note.
        String feedback = status.isBlank() ? text(movingPoint ? "placing_help"
                : "server_validation").getString() : status;
        BaseEditorUi.text(graphics, f_96547_, feedback, 12, f_96544_ - 44, f_96543_ - 24,
                -801673);
        // Draws a small cross at the screen centre, marking where moveToAim's ray points.
        graphics.m_280509_(f_96543_ / 2 - 5, f_96544_ / 2, f_96543_ / 2 + 6, f_96544_ / 2 + 1, -860823809);
        graphics.m_280509_(f_96543_ / 2, f_96544_ / 2 - 5, f_96543_ / 2 + 1, f_96544_ / 2 + 6, -860823809);
        // Widgets are drawn after the panels so buttons sit on top of them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Hovering the feedback row shows the full feedback text, wrapped to at most 360 pixels.
        if (mouseY >= f_96544_ - 52 && mouseY < f_96544_ - 30)
            graphics.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237113_(feedback),
                    Math.min(360, f_96543_ - 24)), mouseX, mouseY);
    }

    void cleanup() {
        // Runs at most once. Flight mode and the hidden cursor are turned off first, so the mouse
        // is returned to the user.
        if (cleaned) return; cleaned = true; look = false; movingPoint = false;
        flightCamera.mode(SoulEditorCamera.Mode.CURSOR); setRelativeCursor(false);
        Minecraft mc = Minecraft.m_91087_();
        if (attached) {
            // The saved view is restored only if this editor's camera is still the view. It falls
            // back to the player when the world changed, nothing was saved, or m_213877_ is true
            // for the saved entity.
            if (mc.m_91288_() == camera) mc.m_91118_(mc.f_91073_ == world && previousCamera != null
                    && !previousCamera.m_213877_() ? previousCamera : mc.f_91074_);
            mc.f_91066_.m_92157_(previousType);
        }
        // The ghost and the camera entity are discarded and the camera references are cleared.
        KeyMapping.m_90847_(); ghost.m_146870_(); if (camera != null) camera.m_146870_();
        camera = null; previousCamera = null;
    }

    /**
     * If this screen is removed without cleanup, the session is cancelled first.
     */
    @Override public void m_7861_() { if (!cleaned) SoulEditClient.cancel(); super.m_7861_(); }
    @Override public void m_7379_() { SoulEditClient.cancel(); }
    @Override public boolean m_7043_() { return false; }
}
