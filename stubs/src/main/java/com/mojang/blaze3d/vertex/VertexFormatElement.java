// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.vertex;

/** One element of a vertex layout (position, colour, uv, ...). */
public class VertexFormatElement {
    private final String name;
    private final int byteSize;

    VertexFormatElement(String name, int byteSize) {
        this.name = name;
        this.byteSize = byteSize;
    }

    int byteSize() {
        return byteSize;
    }

    @Override
    public String toString() {
        return name;
    }
}
