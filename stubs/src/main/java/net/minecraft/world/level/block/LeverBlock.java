// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.block;

public class LeverBlock extends Block {}
