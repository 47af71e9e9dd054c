// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.resources;

public class ResourceKey<T> {}
