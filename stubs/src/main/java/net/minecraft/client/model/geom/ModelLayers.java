// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.client.model.geom;

public class ModelLayers {}
