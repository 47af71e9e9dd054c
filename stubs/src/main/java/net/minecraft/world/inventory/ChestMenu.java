// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {}
