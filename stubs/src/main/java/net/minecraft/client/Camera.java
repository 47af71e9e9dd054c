// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The main camera: follows the camera entity's eyes (position and rotation). */
public class Camera {
    private Entity entity() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft == null ? null : minecraft.m_91288_();
    }

    /** getPosition */
    public Vec3 m_90583_() {
        Entity e = entity();
        return e == null ? Vec3.f_82478_ : e.m_146892_();
    }

    /** getXRot */
    public float m_90589_() {
        Entity e = entity();
        return e == null ? 0.0F : e.m_146909_();
    }

    /** getYRot */
    public float m_90590_() {
        Entity e = entity();
        return e == null ? 0.0F : e.m_146908_();
    }

    /** rotation */
    public Quaternionf m_253121_() {
        return new Quaternionf().rotationYXZ(-m_90590_() * ((float) Math.PI / 180F), m_90589_() * ((float) Math.PI / 180F), 0.0F);
    }

    /** getUpVector */
    public Vector3f m_253028_() {
        return m_253121_().transform(new Vector3f(0.0F, 1.0F, 0.0F));
    }

    /** getLeftVector */
    public Vector3f m_252775_() {
        return m_253121_().transform(new Vector3f(1.0F, 0.0F, 0.0F));
    }
}
