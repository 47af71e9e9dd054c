// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.resources.ResourceLocation;

/** The beacon renderer: its beam texture. */
public class BeaconRenderer {
    /** BEAM_LOCATION */
    public static final ResourceLocation f_112102_ = new ResourceLocation("textures/entity/beacon_beam.png");
}
