// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.storage;

public class LevelResource {}
