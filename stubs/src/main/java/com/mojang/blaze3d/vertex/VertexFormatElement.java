// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.vertex;

/** One element of a vertex layout (position, colour, uv, ...). */
public class VertexFormatElement {
    private final String name;

    VertexFormatElement(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
