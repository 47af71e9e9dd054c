// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.pipeline;

/** An off-screen framebuffer. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        m_83941_(width, height, clearError);
    }
}
