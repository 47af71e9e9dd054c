// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private static final EntityType<ExperienceOrb> TYPE = new EntityType<>(ExperienceOrb::new, MobCategory.MISC, EntityDimensions.m_20398_(0.5F, 0.5F), "minecraft:experience_orb");

    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    /** Spawns orbs worth {@code amount} experience at the position (one orb in the stand-in). */
    public static void m_147082_(ServerLevel level, Vec3 pos, int amount) {
        if (amount <= 0) return;
        ExperienceOrb orb = new ExperienceOrb(TYPE, level);
        orb.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        orb.value = amount;
        level.m_7967_(orb);
    }
}
