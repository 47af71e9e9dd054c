/*
 * Holds the editor's free camera position, yaw and pitch, which change only through turn for mouse
 * deltas and move for per-frame motion. move combines a Motion from the movement keys with the fly
 * speed and frame time. It then lets the caller's constrain function adjust the target and the
 * loaded predicate veto it, so the camera stays put whenever the predicate rejects the adjusted
 * position. Pitch goes through the same -89.9 to 89.9 bounds on construction and in every turn.
 */
package com.melvora.core.builder.client.editor;

import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Free-flying camera pose owned by the editor. */
final class BuilderFreeCamera {
    private Vec3 position;
    private float yaw;
    private float pitch;

    BuilderFreeCamera(Vec3 position, float yaw, float pitch) {
        this.position = position;
        this.yaw = yaw;
        this.pitch = Mth.m_14036_(pitch, -89.9F, 89.9F);
    }

    Vec3 position() {
        return position;
    }

    float yaw() {
        return yaw;
    }

    float pitch() {
        return pitch;
    }

    /**
     * Non-finite deltas are ignored so a bad input cannot put NaN into the pose. Each pixel is
     * scaled by 0.15, so 100 pixels of horizontal motion adds 15 to yaw.
     */
    void turn(double pixelX, double pixelY) {
        if (!Double.isFinite(pixelX) || !Double.isFinite(pixelY)) {
            return;
        }
        this.yaw = Mth.m_14177_((float) (this.yaw + pixelX * 0.15));
        this.pitch = Mth.m_14036_((float) (this.pitch + pixelY * 0.15), -89.9F, 89.9F);
    }

    /**
     * A non-finite speed or frame time leaves the position unchanged, and a negative fly speed
     * counts as zero.
     */
    void move(BuilderMovementKeys.Motion motion, double flySpeed, double frameSeconds,
              UnaryOperator<Vec3> constrain, Predicate<Vec3> loaded) {
        if (!Double.isFinite(flySpeed) || !Double.isFinite(frameSeconds)) {
            return;
        }
        Vec3 look = Vec3.m_82498_(this.pitch, this.yaw);
        Vec3 side = Vec3.m_82498_(0.0F, this.yaw + 90.0F);
        Vec3 direction = look.m_82490_(motion.forward()).m_82549_(side.m_82490_(motion.strafe()))
                .m_82520_(0.0, motion.vertical(), 0.0);
        // Keys held on two or three axes add up to a vector longer than one, and only that case is
        // rescaled, so diagonal input is no faster than a single axis.
        if (direction.m_82556_() > 1.0) {
            direction = direction.m_82541_();
        }
        // Boost triples the step: at flySpeed 0.05 with a frame of 0.05 s or longer, the scale is
        // 0.05 × 3 × 0.05 = 0.0075.
        double speedMultiplier = motion.boost() ? 3.0 : 1.0;
        // Long frames are capped so a stall does not teleport the camera.
        double elapsed = Mth.m_14008_(frameSeconds, 0.0, 0.05);
        Vec3 requested = this.position.m_82549_(direction.m_82490_(
                Math.max(0.0, flySpeed) * speedMultiplier * elapsed));
        // constrain runs before the loaded check, so the check sees the final position. When the
        // check fails, the whole step is dropped rather than shortened.
        Vec3 constrained = constrain.apply(requested);
        if (loaded.test(constrained)) {
            this.position = constrained;
        }
    }
}
