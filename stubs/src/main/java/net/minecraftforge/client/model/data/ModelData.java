// Stand-in for Forge (client), written from this project's calls.
package net.minecraftforge.client.model.data;

/** Extra data a model is rendered with; the project only passes the empty one. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
