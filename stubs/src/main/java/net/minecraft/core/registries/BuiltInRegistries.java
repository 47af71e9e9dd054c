// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core.registries;

public class BuiltInRegistries {}
