// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.client.gui.screens;

public abstract class Screen implements net.minecraft.client.gui.components.events.GuiEventListener {}
