// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** The model layers the code bakes. */
public class ModelLayers {
    /** PLAYER */
    public static final ModelLayerLocation f_171162_ = new ModelLayerLocation(new ResourceLocation("player"), "main");
    /** PLAYER_SLIM */
    public static final ModelLayerLocation f_171166_ = new ModelLayerLocation(new ResourceLocation("player_slim"), "main");
}
