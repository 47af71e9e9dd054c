// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.locale;

public class Language {}
