// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world;

public interface WorldlyContainer extends Container {}
