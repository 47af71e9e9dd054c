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

    public enum Mode {
        LINES,
        TRIANGLES,
        QUADS
    }
}
