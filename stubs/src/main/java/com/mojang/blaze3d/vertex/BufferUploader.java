// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.vertex;

/** Uploads and draws finished buffers; a no-op here. */
public class BufferUploader {
    /** drawWithShader */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
