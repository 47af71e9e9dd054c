/*
 * Runs a detached camera entity for the soul editor that flies inside a sphere around an origin
 * and between two heights. attach() swaps the view onto a newly created entity, frame() and
 * relativeMouse() then turn keys and mouse deltas into moves of the shared SoulEditorCamera state,
 * and syncPose() copies that state onto the entity. toggle() and cursor() switch between a
 * captured-mouse flight mode and a free cursor. close() switches back to the earlier view entity
 * and perspective and discards the camera entity.
 */
package com.melvora.core.client.soul;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/** Owns the free-flying client camera used by the soul editor. */
public final class SoulEditorCameraController implements AutoCloseable {
    private final Minecraft mc = Minecraft.m_91087_();
    /**
     * Only used by loaded(); a null world makes every point count as unloaded, so focus() does
     * nothing.
     */
    private final ClientLevel world;
    private final Vec3 origin;
    private final double radius, minY, maxY;
    private final SoulEditorCamera state;
    /**
     * camera is non-null only between attach() and close(); previous is the view entity to switch
     * back to.
     */
    private Entity camera, previous;
    private CameraType perspective;
    private boolean closed, suspended;
    /**
     * Zero until attach() runs, which frame() reads as "no elapsed time yet".
     */
    private long lastFrame;

    public SoulEditorCameraController(ClientLevel world, Vec3 origin, double radius,
            double minY, double maxY) {
        this.world = world; this.origin = origin;
        // The allowed sphere is 16 blocks wider than requested, so radius 10 lets the camera reach
        // 26 blocks from origin.
        this.radius = radius + 16.0;
        // Shrinks the height band by 0.01 at each end, so clamped points sit strictly inside the
        // given bounds.
        this.minY = minY + 0.01; this.maxY = maxY - 0.01;
        // With mc.f_91074_ null the camera starts at origin with yaw and pitch zero; otherwise it
        // starts from that entity's values, pushed inside the allowed region.
        Vec3 start = mc.f_91074_ == null ? origin : mc.f_91074_.m_146892_();
        this.state = new SoulEditorCamera(constrain(start),
                mc.f_91074_ == null ? 0.0f : mc.f_91074_.m_146908_(),
                mc.f_91074_ == null ? 0.0f : mc.f_91074_.m_146909_());
        state.mode(SoulEditorCamera.Mode.CURSOR);
    }

    public void attach() {
        // Repeated calls and calls after close() do nothing, so only one camera entity is ever
        // created.
        if (camera != null || closed) return;
        Entity created = EntityType.f_20529_.m_20615_(world);
        if (created == null) throw new IllegalStateException("editor_camera_unavailable");
        // The view entity and perspective are saved before any change, so close() can put them
        // back.
        previous = mc.m_91288_(); perspective = mc.f_91066_.m_92176_(); camera = created;
        camera.m_20242_(true); camera.f_19794_ = true; syncPose();
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON); mc.m_91118_(camera);
        // lastFrame is reset here so the first frame() does not count time spent before attaching.
        KeyMapping.m_90847_(); lastFrame = System.nanoTime();
    }

    public void frame(boolean blocked) {
        long now = System.nanoTime();
        // Elapsed seconds since the last call, e.g. 16,666,667 ns gives dt ≈ 0.0167. The timestamp
        // is updated even when the method returns early, so no idle gap builds up.
        double dt = lastFrame == 0L ? 0.0 : (now - lastFrame) / 1_000_000_000.0;
        lastFrame = now;
        if (closed || camera == null) return;
        suspended = blocked;
        // Flight drops back to cursor mode when mc.m_91302_() is false or the caller blocks input.
        if (!mc.m_91302_() || blocked) cursor();
        state.focus(mc.m_91302_());
        if (!isFlight()) return;
        double back = key(GLFW.GLFW_KEY_S), right = key(GLFW.GLFW_KEY_D);
        // Each key reads as 0 or 1, so opposing keys cancel: W with S gives depth 0. Either
        // Control key lowers, Space raises, and either Shift key sets the boolean passed on as the
        // fourth argument.
        double rise = key(GLFW.GLFW_KEY_SPACE) - Math.max(key(GLFW.GLFW_KEY_LEFT_CONTROL), key(GLFW.GLFW_KEY_RIGHT_CONTROL));
        double depth = key(GLFW.GLFW_KEY_W) - back;
        state.integrate(depth, right - key(GLFW.GLFW_KEY_A), rise, key(GLFW.GLFW_KEY_LEFT_SHIFT)
                + key(GLFW.GLFW_KEY_RIGHT_SHIFT) > 0.0, dt, this::constrain, this::loaded);
        syncPose();
    }

    public boolean relativeMouse(double dx, double dy) {
        if (!isFlight()) return false;
        // The delta is consumed (true) but not applied while unfocused or blocked, and flight mode
        // is left instead.
        if (!mc.m_91302_() || suspended) { cursor(); return true; }
        state.mouse(dx, dy, mc.f_91066_.m_231964_().m_231551_(), mc.f_91066_.m_231820_().m_231551_());
        syncPose();
        return true;
    }

    /** Switches between flight mode with a captured mouse and cursor mode. */
    public void toggle() {
        if (isFlight()) { cursor(); return; }
        if (closed || !mc.m_91302_()) return;
        // Keys are reset on entering flight so that presses made in cursor mode do not carry over
        // into movement.
        state.focus(true); state.mode(SoulEditorCamera.Mode.FLIGHT); KeyMapping.m_90847_();
        GLFW.glfwSetInputMode(mc.m_91268_().m_85439_(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
        // Restarting the clock keeps the first flight frame from taking a large step.
        lastFrame = System.nanoTime();
    }

    public void cursor() {
        if (!isFlight()) return;
        state.mode(SoulEditorCamera.Mode.CURSOR);
        GLFW.glfwSetInputMode(mc.m_91268_().m_85439_(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        // Leaves flight by restoring the normal cursor and resetting keys; it does nothing when
        // already in cursor mode.
        mc.f_91067_.m_91599_(); KeyMapping.m_90847_();
    }

    public boolean isFlight() { return !closed && state.mode() == SoulEditorCamera.Mode.FLIGHT; }
    public double speed() { return state.speed(); }
    /** Adjusts the flight speed by a mouse wheel amount. */
    public void wheel(double rotation) { state.speedWheel(rotation); }
    public Entity cameraEntity() { return camera; }
    public Vec3 eyePosition() { return state.position(); }
    public float yaw() { return state.yaw(); }
    public float pitch() { return state.pitch(); }

    /** Places the camera behind and above the target, looking at its center. */
    public void focus(Vec3 target, double entityHeight) {
        // The aim point is raised by half the entity height, at least 0.5, e.g. height 1.8 aims
        // 0.9 above target.
        Vec3 center = target.m_82520_(0.0, Math.max(0.5, entityHeight * 0.5), 0.0);
        // The view direction at pitch 15° and the current yaw is scaled by a negative length,
        // placing the camera behind the aim point at a distance of max(3, 2×height), e.g. 3.6 for
        // height 1.8.
        Vec3 offset = Vec3.m_82498_(15.0f, state.yaw()).m_82490_(-Math.max(3.0, entityHeight * 2.0));
        Vec3 position = constrain(center.m_82549_(offset));
        // The pose is left unchanged when the clamped spot is in an unloaded block.
        if (!loaded(position)) return;
        Vec3 look = center.m_82546_(position);
        // Yaw and pitch are worked out from the vector to the aim point, so the camera faces it
        // exactly.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        state.pose(position, yaw, pitch);
        syncPose();
    }

    private Vec3 constrain(Vec3 point) {
        // The height is clamped first, then any point farther than radius from origin is pulled
        // back onto the sphere along the same direction. For example, with origin (0,64,0) and
        // radius 26, the point (30,64,40) lies 50 away and moves to (15.6,64,20.8).
        Vec3 kept = new Vec3(point.f_82479_, Mth.m_14008_(point.f_82480_, minY, maxY), point.f_82481_);
        Vec3 offset = kept.m_82546_(origin);
        if (offset.m_82556_() > radius * radius) kept = origin.m_82549_(offset.m_82541_().m_82490_(radius));
        // Pulling onto the sphere can change y, so the height is clamped again.
        return new Vec3(kept.f_82479_, Mth.m_14008_(kept.f_82480_, minY, maxY), kept.f_82481_);
    }

    private boolean loaded(Vec3 point) { return world != null && world.m_46805_(BlockPos.m_274446_(point)); }

    private double key(int code) {
        return GLFW.glfwGetKey(mc.m_91268_().m_85439_(), code) == GLFW.GLFW_PRESS ? 1.0 : 0.0;
    }

    private void syncPose() {
        if (camera == null) return;
        Vec3 p = state.position();
        // State holds the eye point, so the entity is placed lower by camera.m_20192_(); its eye
        // then matches eyePosition().
        camera.m_7678_(p.f_82479_, p.f_82480_ - camera.m_20192_(), p.f_82481_, state.yaw(), state.pitch());
        if (camera instanceof LivingEntity living) {
            living.m_5616_(state.yaw()); living.m_5618_(state.yaw());
            living.f_20886_ = state.yaw(); living.f_20884_ = state.yaw();
        }
        // The current coordinates and rotation are also written into the paired fields, so they
        // all hold the same pose after each sync.
        camera.f_19854_ = camera.f_19790_ = camera.m_20185_();
        camera.f_19855_ = camera.f_19791_ = camera.m_20186_();
        camera.f_19856_ = camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = camera.m_146908_(); camera.f_19860_ = camera.m_146909_();
    }

    @Override
    public void close() {
        if (closed) return;
        // cursor() must run before closed is set, because isFlight() reports false once closed and
        // cursor() would then do nothing.
        cursor(); closed = true;
        try {
            if (camera != null && mc.m_91288_() == camera) {
                // The saved entity is used again only if m_213877_() is false and it is still in
                // mc.f_91073_; otherwise the view goes to mc.f_91074_.
                Entity restore = previous != null && !previous.m_213877_() && previous.m_9236_() == mc.f_91073_
                        ? previous : mc.f_91074_;
                mc.m_91118_(restore);
                if (perspective != null) mc.f_91066_.m_92157_(perspective);
            }
        } finally {
            // The finally block discards the camera and resets input even if switching the view
            // back throws.
            if (camera != null) camera.m_146870_();
            camera = null; KeyMapping.m_90847_(); mc.f_91067_.m_91599_();
        }
    }
}
