// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.block.entity;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements net.minecraft.world.Container {}
