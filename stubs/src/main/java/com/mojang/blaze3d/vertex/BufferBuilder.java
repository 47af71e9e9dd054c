// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.vertex;

/** Collects vertices between begin and end; the stand-in only counts them (nothing is drawn). */
public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;

    /**
     * The capacity is ignored and nothing is allocated, unlike Minecraft, which reserves a byte
     * buffer of that size.
     */
    public BufferBuilder(int capacity) {
    }

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }

    /** building */
    public boolean m_85732_() {
        return building;
    }

    /** end */
    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }

    /** endOrDiscardIfEmpty */
    public RenderedBuffer m_231168_() {
        RenderedBuffer rendered = m_231175_();
        return rendered.vertices == 0 ? null : rendered;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    /**
     * Does nothing here; in Minecraft it sets a colour for the vertices that follow.
     */
    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
    }

    @Override
    public void m_141991_() {
    }

    /** The finished vertices of one begin/end (only their count is kept). */
    public static final class RenderedBuffer {
        final VertexFormat.Mode mode;
        final VertexFormat format;
        final int vertices;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertices) {
            this.mode = mode;
            this.format = format;
            this.vertices = vertices;
        }

        /** isEmpty */
        public boolean m_231199_() {
            return vertices == 0;
        }

        /** release */
        public void m_231200_() {
        }

        /** drawState */
        public DrawState m_231198_() {
            return new DrawState(format, vertices, mode);
        }
    }

    /** The size of a finished buffer. */
    public record DrawState(VertexFormat format, int vertexCount, VertexFormat.Mode mode) {
        /** vertexBufferSize (bytes; 32 per vertex here) */
        public int m_166813_() {
            // Minecraft multiplies by the format's own vertex size, not a fixed 32.
            return vertexCount * 32;
        }
    }
}
