// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.common;

public class MinecraftForge {}
