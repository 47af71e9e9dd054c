// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {}
