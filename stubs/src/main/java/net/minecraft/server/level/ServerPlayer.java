// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {}
