// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.client.gui.screens;

public class DeathScreen extends Screen {}
