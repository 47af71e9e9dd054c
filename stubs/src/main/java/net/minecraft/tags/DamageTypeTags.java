// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    private DamageTypeTags() {}

    private static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE = ResourceKey.m_135788_(new ResourceLocation("damage_type"));

    /** BYPASSES_INVULNERABILITY. */
    public static final TagKey<DamageType> f_268738_ = TagKey.m_203882_(DAMAGE_TYPE, new ResourceLocation("bypasses_invulnerability"));
}
