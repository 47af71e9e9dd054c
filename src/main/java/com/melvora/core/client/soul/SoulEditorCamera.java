/*
 * Holds a free editor camera's position, yaw, pitch, speed and mode, and changes them only from
 * values the caller passes in. mouse turns absolute cursor positions into deltas against the last
 * position it saw. rotate and integrate act only while the mode is FLIGHT and the camera is
 * focused. A mode change, a pose reset or leaving FLIGHT forgets the last cursor position, so the
 * next sample only re-anchors instead of jumping.
 */
package com.melvora.core.client.soul;

import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side camera/mode state machine. It is independent of Minecraft input
 * objects: the caller supplies already-sampled deltas, elapsed seconds, and a
 * loaded-area check; this class only applies the arithmetic.
 */
public final class SoulEditorCamera {
    public static final double DEFAULT_SPEED = 6.0;
    public static final double BOOST = 3.0;
    public static final double MIN_SPEED = 1.0;
    public static final double MAX_SPEED = 24.0;
    private Vec3 position;
    private float yaw;
    private float pitch;

    public enum Mode { FLIGHT, CURSOR }
    private double speed = DEFAULT_SPEED;
    private Mode mode = Mode.FLIGHT;
    private boolean focused = true;
    /**
     * NaN means there is no previous sample, so the next mouse call only records a position.
     */
    private double mouseX = Double.NaN;
    private double mouseY = Double.NaN;

    public SoulEditorCamera(Vec3 position, float yaw, float pitch) {
        this.position = position; this.yaw = Mth.m_14177_(yaw); this.pitch = Mth.m_14036_(pitch, -89, 89);
    }
    public Vec3 position() { return position; }
    public float yaw() { return yaw; }
    public float pitch() { return pitch; }
    public double speed() { return speed; }
    public Mode mode() { return mode; }
    public boolean focused() { return focused; }

    public void mode(Mode value) { mode = value == null ? Mode.CURSOR : value; resetMouse(); }
    /**
     * Losing focus forces CURSOR mode, so regaining focus alone does not resume flight.
     */
    public void focus(boolean value) { focused = value; if (!value) mode(Mode.CURSOR); }
    public void resetMouse() { mouseX = mouseY = Double.NaN; }
    public void pose(Vec3 position, float yaw, float pitch) {
        this.position = position; this.yaw = Mth.m_14177_(yaw); this.pitch = Mth.m_14036_(pitch, -89, 89); resetMouse();
    }

    /** Apply absolute mouse coordinates as a rotation using a cubic sensitivity curve. */
    public void mouse(double absoluteX, double absoluteY, double configuredSensitivity, boolean invertMouse) {
        if (!Double.isFinite(absoluteX) || !Double.isFinite(absoluteY)) return;
        if (mode != Mode.FLIGHT || !focused) { resetMouse(); return; }
        if (Double.isFinite(mouseX) && Double.isFinite(mouseY)) {
            final double sensitivity = Math.max(0.0, Math.min(1.0, configuredSensitivity));
            // At sensitivity 0.5 the factor is 0.5³·8·0.15 = 0.15 degrees per unit of cursor
            // movement; at 0 it is about 0.0096, and at 1 about 0.614.
            final double scale = Math.pow(sensitivity * 0.6 + 0.2, 3.0) * 8.0 * 0.15;
            rotate(absoluteX - mouseX, (absoluteY - mouseY) * (invertMouse ? -1 : 1), scale);
        }
        mouseX = absoluteX; mouseY = absoluteY;
    }

    /** Changes the flight speed, kept within the allowed range. */
    public void speedWheel(double wheelDelta) {
        // For example, speed 20 with a wheel delta of 10 stops at 24.
        speed = SoulEditModel.clamp(speed + wheelDelta, MIN_SPEED, MAX_SPEED);
    }
    public void rotate(double yawDelta, double pitchDelta, double sensitivity) {
        if (mode != Mode.FLIGHT || !focused) return;
        yaw = Mth.m_14177_((float) (yaw + yawDelta * sensitivity));
        pitch = Mth.m_14036_((float) (pitch + pitchDelta * sensitivity), -89, 89);
    }

    /**
     * Advance the camera by a supplied, finite frame delta. A null bounds means a
     * missing anchor: the free camera freezes instead of accepting an unbounded move.
     */
    public Vec3 integrate(double forward, double strafe, double vertical, boolean boost,
            double seconds, SoulEditModel bounds, Predicate<Vec3> loaded) {
        if (bounds == null) return position;
        return integrate(forward, strafe, vertical, boost, seconds, bounds::constrain, loaded);
    }

    public Vec3 integrate(double forward, double strafe, double vertical, boolean boost,
            double seconds, UnaryOperator<Vec3> constrain, Predicate<Vec3> loaded) {
        if (mode != Mode.FLIGHT || !focused || !Double.isFinite(seconds)) return position;
        // Frame time is capped at 0.05 s, so a stalled frame cannot jump the camera, and negative
        // time moves nothing.
        final double dt = Math.min(Math.max(seconds, 0), 0.05);
        // Built from yaw with zero pitch, so forward and strafe stay horizontal and only vertical
        // changes height; right is that direction turned a quarter in the XZ plane.
        final Vec3 direction = Vec3.m_82498_(0, yaw);
        final Vec3 right = new Vec3(-direction.f_82481_, 0, direction.f_82479_);
        Vec3 delta = direction.m_82490_(forward).m_82549_(right.m_82490_(strafe)).m_82520_(0, vertical, 0);
        // Normalizing only above unit length keeps diagonal input from moving faster, while
        // smaller analog inputs stay proportional.
        if (delta.m_82556_() > 1) delta = delta.m_82541_();
        // For example, speed 6 boosted to 18 over a capped 0.05 s frame moves 0.9 blocks before
        // constrain clamps the result.
        final Vec3 candidate = constrain.apply(position.m_82549_(delta.m_82490_(speed * (boost ? BOOST : 1) * dt)));
        // A candidate that fails the loaded check is dropped whole and the camera stays where it
        // was; a null check accepts every move.
        if (loaded == null || loaded.test(candidate)) position = candidate;
        return position;
    }
}
