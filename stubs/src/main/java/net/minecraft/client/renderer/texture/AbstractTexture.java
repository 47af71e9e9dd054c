// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer.texture;

/** A GPU texture; closing releases nothing. */
public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
