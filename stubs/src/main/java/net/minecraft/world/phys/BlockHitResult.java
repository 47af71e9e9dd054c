// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {}
