// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.client.renderer.entity;

public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity, M> extends EntityRenderer<T> {}
