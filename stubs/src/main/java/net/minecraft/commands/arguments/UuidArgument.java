// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.commands.arguments;

public class UuidArgument {}
