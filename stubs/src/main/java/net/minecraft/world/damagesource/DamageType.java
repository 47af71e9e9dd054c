// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;

/** A kind of damage: its message id and the damage-type tags it is in. */
public record DamageType(String f_268677_, Set<TagKey<DamageType>> tags) {
}
