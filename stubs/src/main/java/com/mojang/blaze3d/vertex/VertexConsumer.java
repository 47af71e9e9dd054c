// Stand-in for Minecraft, written from this project's calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {}
