// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.block;

public abstract class BaseEntityBlock extends Block implements EntityBlock {}
