// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.vertex;

/** How translucent vertices are ordered. */
public interface VertexSorting {
}
