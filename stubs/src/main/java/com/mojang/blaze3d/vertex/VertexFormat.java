// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A vertex layout: its elements in order. */
public class VertexFormat {
    private final List<VertexFormatElement> elements;

    VertexFormat(List<VertexFormatElement> elements) {
        this.elements = List.copyOf(elements);
    }

    /** getElements */
    public List<VertexFormatElement> m_86023_() {
        return elements;
    }

    /** getVertexSize (bytes) */
    public int m_86020_() {
        int size = 0;
        for (VertexFormatElement element : elements) size += element.byteSize();
        return size;
    }

    public enum Mode {
        LINES,
        TRIANGLES,
        QUADS
    }
}
