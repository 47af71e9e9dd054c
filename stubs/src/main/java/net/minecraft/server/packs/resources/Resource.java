// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.server.packs.resources;

public class Resource {}
