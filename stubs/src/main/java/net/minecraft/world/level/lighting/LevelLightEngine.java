// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.lighting;

/** The stand-in world computes no light; see BlockAndTintGetter's brightness. */
public class LevelLightEngine {
}
