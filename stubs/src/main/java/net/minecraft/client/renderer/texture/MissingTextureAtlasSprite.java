// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** The missing texture. */
public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING = new ResourceLocation("missingno");
    /** The missing sprite (full UV range). */
    public static final TextureAtlasSprite SPRITE = new TextureAtlasSprite(MISSING, 0.0F, 1.0F, 0.0F, 1.0F);

    private MissingTextureAtlasSprite() {
    }

    /** getLocation */
    public static ResourceLocation m_118071_() {
        return MISSING;
    }
}
