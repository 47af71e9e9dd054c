// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.entity.npc;

public class Villager extends net.minecraft.world.entity.Mob {}
