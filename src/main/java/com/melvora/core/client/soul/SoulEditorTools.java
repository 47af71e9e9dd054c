/*
 * Computes picking rays, axis drag parameters, plane hits and grid or angle snapping for the soul
 * editor's placement tools. ray() turns a cursor position into a world direction, which
 * axisParameter() or plane() then intersects with an axis or a surface, and snap() and yaw() round
 * the results.
 */
package com.melvora.core.client.soul;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Geometry helpers for the soul editor's placement tools. */
public final class SoulEditorTools {
    public enum Tool { SELECT, X, Y, Z, TERRAIN, ROTATE }

    /** Builds a perspective ray from gui-scaled cursor coordinates. */
    public static Vec3 ray(float yaw, float pitch, double mouseX, double mouseY,
            int width, int height, double degreesFov) {
        Vec3 forward = Vec3.m_82498_(pitch, yaw);
        Vec3 right = Vec3.m_82498_(0.0f, yaw + 90.0f);
        // The up vector is the cross product of the level right vector and the forward vector, so
        // it tilts with pitch.
        Vec3 up = right.m_82537_(forward).m_82541_();
        double tan = Math.tan(Math.toRadians(degreesFov) / 2.0);
        // Cursor coordinates map to −1…1 across the screen, then scale by tan(fov/2), with aspect
        // ratio applied sideways. A centred cursor gives 0 and 0, so the ray equals forward.
        // Math.max(1, …) avoids division by zero.
        double sideways = (2.0 * mouseX / Math.max(1, width) - 1.0) * tan * width / Math.max(1, height);
        double down = (1.0 - 2.0 * mouseY / Math.max(1, height)) * tan;
        return forward.m_82549_(right.m_82490_(sideways)).m_82549_(up.m_82490_(down)).m_82541_();
    }

    public static Vec3 axis(Tool tool) {
        // Every tool other than X and Y, including SELECT, TERRAIN and ROTATE, gets the Z axis.
        return switch (tool) {
            case X -> new Vec3(1, 0, 0);
            case Y -> new Vec3(0, 1, 0);
            default -> new Vec3(0, 0, 1);
        };
    }

    /** Parameter along the axis of its point nearest to the camera ray, or null when they are parallel. */
    public static Double axisParameter(Vec3 axisOrigin, Vec3 axis, Vec3 rayOrigin, Vec3 rayDirection) {
        Vec3 delta = axisOrigin.m_82546_(rayOrigin);
        // The formula assumes both directions have unit length; then 1 − dot² is zero exactly when
        // the lines are parallel.
        double dot = axis.m_82526_(rayDirection), denominator = 1.0 - dot * dot;
        if (denominator < 1.0e-6) return null;
        return (dot * rayDirection.m_82526_(delta) - axis.m_82526_(delta)) / denominator;
    }

    public static Vec3 plane(Vec3 rayOrigin, Vec3 direction, Vec3 pointOnPlane, Vec3 normal) {
        double denominator = direction.m_82526_(normal);
        if (Math.abs(denominator) < 1.0e-6) return null;
        double t = pointOnPlane.m_82546_(rayOrigin).m_82526_(normal) / denominator;
        // Hits behind the ray origin give null, just as a ray parallel to the plane does.
        return t >= 0.0 ? rayOrigin.m_82549_(direction.m_82490_(t)) : null;
    }

    public static double snap(double value, boolean quarterBlock) {
        // Rounds to the nearest 0.25, e.g. 1.13 → rint(4.52)=5 → 1.25. Ties round to even.
        return quarterBlock ? Math.rint(value * 4.0) / 4.0 : value;
    }

    public static float yaw(double referenceYaw, boolean fifteenDegree) {
        // Rounds to a multiple of 15°, e.g. 37 → rint(2.47)=2 → 30, then passes the result through
        // Mth.m_14177_.
        return Mth.m_14177_((float) (fifteenDegree ? Math.rint(referenceYaw / 15.0) * 15.0
                : referenceYaw));
    }

    private SoulEditorTools() {}
}
