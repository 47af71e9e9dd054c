// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.client.model.data;

public class ModelData {}
