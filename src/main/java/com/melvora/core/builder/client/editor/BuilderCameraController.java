/*
 * Replaces the client's view entity with a freshly spawned gravity-free, no-clip entity that a
 * free-camera pose drives, then puts the previous view entity and perspective back on close. The
 * constructor captures the world, player, prior view entity and perspective before switching to
 * first person. frame and turn update the pose and copy it onto the entity, but only while valid
 * holds. close runs once and discards the entity even if restoring the view fails.
 */
package com.melvora.core.builder.client.editor;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

/**
 * Свободная камера редактора: временно подменяет сущность камеры и восстанавливает прежнюю при закрытии.
 */
final class BuilderCameraController implements AutoCloseable {
    private final Minecraft mc = Minecraft.m_91087_();
    private final ClientLevel world;
    private final Entity player;
    private final Entity previous;
    private final Entity camera;
    private final CameraType perspective;
    private final BuilderFreeCamera pose;
    private final BuilderMovementKeys keys;
    /**
     * lastFrame starts at construction, so the first frame's step is timed from setup.
     */
    private boolean closed; private long lastFrame = System.nanoTime();

    BuilderCameraController() {
        world = mc.f_91073_; player = mc.f_91074_; previous = mc.m_91288_(); perspective = mc.f_91066_.m_92176_();
        pose = new BuilderFreeCamera(mc.f_91063_.m_109153_().m_90583_(), mc.f_91063_.m_109153_().m_90590_(), mc.f_91063_.m_109153_().m_90589_());
        keys = new BuilderMovementKeys(mc.f_91066_);
        camera = EntityType.f_20529_.m_20615_(world);
        // Entity creation can yield null; failing here happens before any client state has been
        // swapped.
        if (camera == null) throw new IllegalStateException("builder_camera_unavailable");
        // The pose is copied onto the entity before it becomes the view, and the player's input is
        // zeroed so held keys stop moving the body.
        camera.m_20242_(true); camera.f_19794_ = true; syncPose(); KeyMapping.m_90847_(); mc.f_91066_.m_92157_(CameraType.FIRST_PERSON); mc.m_91118_(camera); clearBodyInput(mc.f_91074_);
    }

    /**
     * Becomes false once closed, or when other code replaces the world, player or view entity, or
     * the player is removed; every per-frame entry point checks it.
     */
    boolean valid() { return !closed && mc.f_91073_ == world && mc.f_91074_ == player && !player.m_213877_() && mc.f_91074_.m_6084_() && mc.m_91288_() == camera; }
    boolean owns(LocalPlayer candidate) { return candidate == player && valid(); }
    /**
     * Zeroes movement impulses, key flags and velocity so the player's body stands still while the
     * camera flies.
     */
    static void clearBodyInput(LocalPlayer player) { Input input = player.f_108618_; input.f_108566_ = 0.0F; input.f_108567_ = 0.0F; input.f_108571_ = false; input.f_108570_ = false; input.f_108569_ = false; input.f_108568_ = false; input.f_108573_ = false; input.f_108572_ = false; player.f_20902_ = 0.0F; player.f_20901_ = 0.0F; player.f_20900_ = 0.0F; player.m_6862_(false); player.m_20256_(Vec3.f_82478_); }
    void frame(boolean allow, boolean busy, boolean looking) {
        // The timestamp advances before the validity check, so a long invalid stretch never turns
        // into one huge step later.
        long now = System.nanoTime(); double seconds = (now - lastFrame) / 1_000_000_000.0D; lastFrame = now;
        if (!valid()) return;
        BuilderMovementKeys.Motion input = keys.poll(mc.m_91268_().m_85439_(), BuilderMovementKeys.navigationAllowed(allow, looking, net.minecraft.client.gui.screens.Screen.m_96637_()), busy);
        // The speed preference is scaled by 120, so flySpeed 0.5 passes 60; the last argument
        // tests a world condition at the block containing a point.
        pose.move(input, EditorPrefs.get().flySpeed * 120.0F, seconds, this::constrain, point -> world.m_46805_(net.minecraft.core.BlockPos.m_274446_(point)));
        syncPose();
    }
    void turn(double dx, double dy) { if (!valid()) return; pose.turn(dx, dy); syncPose(); }
    /**
     * Keeps the camera 0.01 inside the world border and the level's vertical limits; with a border
     * minimum X of -100, x stays at or above -99.99.
     */
    private Vec3 constrain(Vec3 p) { WorldBorder border = world.m_6857_(); return new Vec3(Mth.m_14008_(p.f_82479_, border.m_61955_() + 0.01D, border.m_61957_() - 0.01D), Mth.m_14008_(p.f_82480_, world.m_141937_() + 0.01D, world.m_151558_() - 0.01D), Mth.m_14008_(p.f_82481_, border.m_61956_() + 0.01D, border.m_61958_() - 0.01D)); }
    private void syncPose() {
        // The entity is lowered by m_20192_() so its viewpoint, not its base, sits at the pose
        // position.
        Vec3 p = pose.position(); camera.m_7678_(p.f_82479_, p.f_82480_ - camera.m_20192_(), p.f_82481_, pose.yaw(), pose.pitch());
        if (camera instanceof LivingEntity live) { live.m_5616_(pose.yaw()); live.m_5618_(pose.yaw()); live.f_20886_ = pose.yaw(); live.f_20884_ = pose.yaw(); }
        // Previous-tick values equal the current ones, so interpolation between ticks does not
        // smear the jump.
        camera.f_19854_ = camera.f_19790_ = camera.m_20185_(); camera.f_19855_ = camera.f_19791_ = camera.m_20186_(); camera.f_19856_ = camera.f_19792_ = camera.m_20189_(); camera.f_19859_ = camera.m_146908_(); camera.f_19860_ = camera.m_146909_();
    }
    /**
     * The old view returns only if it still exists in the current world, otherwise the player;
     * perspective is restored only if still first person, and the finally block still discards the
     * entity if restoring throws.
     */
    @Override public void close() { if (closed) return; closed = true; try { if (mc.m_91288_() == camera) mc.m_91118_(previous != null && !previous.m_213877_() && previous.m_9236_() == mc.f_91073_ ? previous : mc.f_91074_); if (mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON) mc.f_91066_.m_92157_(perspective); } finally { if (mc.f_91074_ == player && mc.f_91073_ == world) clearBodyInput(mc.f_91074_); camera.m_146870_(); KeyMapping.m_90847_(); mc.f_91067_.m_91599_(); } }
}
