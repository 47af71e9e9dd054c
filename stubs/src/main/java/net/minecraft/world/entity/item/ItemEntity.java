// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {}
