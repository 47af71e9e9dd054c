// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {}
