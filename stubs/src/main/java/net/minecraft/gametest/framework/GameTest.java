// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.gametest.framework;

public @interface GameTest {}
