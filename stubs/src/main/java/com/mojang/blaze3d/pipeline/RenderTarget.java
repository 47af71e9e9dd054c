// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.pipeline;

/** A framebuffer: its size only (nothing is drawn). */
public abstract class RenderTarget {
    /** width */
    public int f_83915_;
    /** height */
    public int f_83916_;
    private final boolean useDepth;
    private final float[] clearColor = new float[4];

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    /** resize */
    public void m_83941_(int width, int height, boolean clearError) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    /** destroyBuffers */
    public void m_83930_() {
    }

    /** setClearColor */
    public void m_83931_(float red, float green, float blue, float alpha) {
        clearColor[0] = red;
        clearColor[1] = green;
        clearColor[2] = blue;
        clearColor[3] = alpha;
    }

    /** bindWrite */
    public void m_83947_(boolean setViewport) {
    }

    /** clear */
    public void m_83954_(boolean clearError) {
    }

    /** getColorTextureId */
    public int m_83975_() {
        return 0;
    }
}
