// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.fml.common;

public @interface Mod {}
