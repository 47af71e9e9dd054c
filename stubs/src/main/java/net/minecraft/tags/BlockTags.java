// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.tags;

public class BlockTags {}
