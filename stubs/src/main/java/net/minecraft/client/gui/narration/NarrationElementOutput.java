// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.gui.narration;

/** Receives narration text; nothing is spoken. */
public interface NarrationElementOutput {
}
