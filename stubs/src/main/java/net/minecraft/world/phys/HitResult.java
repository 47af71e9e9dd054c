// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.phys;

public abstract class HitResult {}
