// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.model.geom;

/** The baked entity model layers. */
public class EntityModelSet {
    /** bakeLayer */
    public ModelPart m_171103_(ModelLayerLocation layer) {
        return new ModelPart();
    }
}
