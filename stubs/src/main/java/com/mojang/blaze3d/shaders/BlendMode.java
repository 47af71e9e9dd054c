// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.shaders;

/** A blend mode; applying it is a no-op. */
public class BlendMode {
    public BlendMode() {
    }

    /** apply */
    public void m_85526_() {
    }
}
