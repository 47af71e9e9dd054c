// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/** A GPU vertex buffer; the stand-in keeps the uploaded vertex count and draws nothing. */
public class VertexBuffer implements AutoCloseable {
    private int vertices = -1;

    public VertexBuffer(Usage usage) {
    }

    /** bind */
    public void m_85921_() {
    }

    /** unbind */
    public static void m_85931_() {
    }

    /** upload */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        vertices = buffer.vertices;
    }

    /** drawWithShader */
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    /** isInvalid */
    public boolean m_231230_() {
        return vertices < 0;
    }

    @Override
    public void close() {
        vertices = -1;
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }
}
