// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.dimension;

/** A kind of dimension (overworld, nether, end, or a mod's own). */
public class DimensionType {
}
