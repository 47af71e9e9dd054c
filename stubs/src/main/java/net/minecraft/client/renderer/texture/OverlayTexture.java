// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer.texture;

/** The entity overlay (hurt/white flash) texture. */
public class OverlayTexture {
    /** NO_OVERLAY */
    public static final int f_118083_ = 10 << 16;
}
