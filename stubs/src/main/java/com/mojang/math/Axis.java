// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A rotation axis: gives the quaternion for an angle in degrees. */
@FunctionalInterface
public interface Axis {
    Axis f_252529_ = of(new Vector3f(1.0F, 0.0F, 0.0F));
    Axis f_252436_ = of(new Vector3f(0.0F, 1.0F, 0.0F));
    Axis f_252403_ = of(new Vector3f(0.0F, 0.0F, 1.0F));

    /** rotation(radians) */
    Quaternionf m_252961_(float radians);

    /** rotationDegrees */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_(degrees * ((float) Math.PI / 180.0F));
    }

    /** of(axis) */
    static Axis m_253057_(Vector3f axis) {
        return radians -> new Quaternionf().rotationAxis(radians, axis);
    }

    private static Axis of(Vector3f axis) {
        return m_253057_(axis);
    }
}
