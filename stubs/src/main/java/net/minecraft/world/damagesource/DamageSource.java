// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public Entity m_7639_() { return causingEntity; }
    public Entity m_7640_() { return directEntity; }
    /**
     * Tag membership is read from the set carried in the DamageType itself, not from loaded tag
     * data as in Minecraft.
     */
    public boolean m_269533_(TagKey<DamageType> tag) { return type.tags().contains(tag); }
}
