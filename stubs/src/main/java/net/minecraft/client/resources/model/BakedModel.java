// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** A baked block model; the stand-in models have no quads. */
public interface BakedModel {
    /** Forge: getQuads */
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType type) {
        return List.of();
    }

    /** Forge: getParticleIcon */
    default TextureAtlasSprite getParticleIcon(ModelData data) {
        return MissingTextureAtlasSprite.SPRITE;
    }

    /** Forge: getRenderTypes (the real type is Forge's ChunkRenderTypeSet, an iterable of render types) */
    default List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return List.of();
    }
}
