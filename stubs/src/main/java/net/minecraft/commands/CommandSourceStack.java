// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.commands;

public class CommandSourceStack {}
