// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {}
