// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen extends AbstractContainerScreen<net.minecraft.world.inventory.InventoryMenu> {}
