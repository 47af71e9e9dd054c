// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer.block.model;

/** One baked face of a model. */
public class BakedQuad {
}
