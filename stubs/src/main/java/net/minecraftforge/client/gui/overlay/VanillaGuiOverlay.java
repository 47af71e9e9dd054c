// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.client.gui.overlay;

public class VanillaGuiOverlay {}
