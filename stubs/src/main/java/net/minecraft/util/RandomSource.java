// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.util;

public interface RandomSource {}
