// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.entity.projectile;

public abstract class Projectile extends net.minecraft.world.entity.Entity {}
