// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.platform;

/** Shader light setups; no-ops. */
public class Lighting {
    /** setupFor3DItems */
    public static void m_84931_() {
    }
}
