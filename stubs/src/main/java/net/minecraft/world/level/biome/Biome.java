// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.biome;

/** A biome (only named as the element type of the biome registry). */
public class Biome {
}
