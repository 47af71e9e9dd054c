// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityDimensions {
    public final float f_20377_;
    public final float f_20378_;

    public EntityDimensions(float width, float height) {
        this.f_20377_ = width;
        this.f_20378_ = height;
    }

    public static EntityDimensions m_20398_(float width, float height) {
        return new EntityDimensions(width, height);
    }

    public AABB m_20384_(double x, double y, double z) {
        double half = f_20377_ / 2.0F;
        return new AABB(x - half, y, z - half, x + half, y + f_20378_, z + half);
    }

    /** The box of this size standing at the given feet position. */
    public AABB m_20393_(Vec3 at) {
        double half = f_20377_ / 2.0F;
        return new AABB(at.f_82479_ - half, at.f_82480_, at.f_82481_ - half, at.f_82479_ + half, at.f_82480_ + f_20378_, at.f_82481_ + half);
    }
}
