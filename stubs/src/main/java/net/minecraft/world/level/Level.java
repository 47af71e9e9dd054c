// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level;

public abstract class Level implements LevelAccessor {}
