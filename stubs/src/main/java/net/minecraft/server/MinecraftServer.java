// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.server;

public class MinecraftServer {}
