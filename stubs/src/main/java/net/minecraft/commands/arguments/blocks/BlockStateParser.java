// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.commands.arguments.blocks;

public class BlockStateParser {}
