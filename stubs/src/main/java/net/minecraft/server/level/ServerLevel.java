// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.server.level;

public class ServerLevel extends net.minecraft.world.level.Level {}
