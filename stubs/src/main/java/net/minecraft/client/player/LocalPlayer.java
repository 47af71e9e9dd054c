// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.client.player;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {}
