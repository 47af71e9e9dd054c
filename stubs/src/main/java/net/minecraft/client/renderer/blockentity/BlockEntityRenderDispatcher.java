// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer.blockentity;

/** Block entity rendering (nothing is drawn). */
public class BlockEntityRenderDispatcher {
}
