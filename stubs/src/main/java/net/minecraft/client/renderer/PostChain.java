// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.client.renderer;

public class PostChain {}
