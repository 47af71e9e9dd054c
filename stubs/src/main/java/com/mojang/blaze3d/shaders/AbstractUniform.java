// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.shaders;

/** A shader uniform: keeps the last float set. */
public class AbstractUniform {
    private float value;

    /** set(float) */
    public void m_5985_(float value) {
        this.value = value;
    }
}
