// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.client.model;

public class PlayerModel<T extends net.minecraft.world.entity.LivingEntity> {}
