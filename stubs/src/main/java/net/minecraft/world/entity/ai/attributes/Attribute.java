// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {}
