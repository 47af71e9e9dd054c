/*
 * Holds a loaded mesh asset as an immutable value. The constructor turns null parts into empty
 * ones and copies every collection, array and texture. The public accessors return copies, while
 * the package-private accessors expose the stored arrays and map without copying.
 */
package com.melvora.core.client.mesh;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

/** Immutable mesh asset. */
public record ChampionsMeshModel(
        ResourceLocation id,
        List<MeshPrimitive> primitives,
        List<MeshNode> roots,
        float[] min,
        float[] max,
        List<String> animationNames,
        List<String> skinNames,
        Map<ResourceLocation, byte[]> embeddedTextures) {
    public ChampionsMeshModel {
        primitives = primitives == null ? List.of() : List.copyOf(primitives);
        roots = roots == null ? List.of() : List.copyOf(roots);
        // Arrays.copyOf fixes each bound at three entries, dropping extras or padding with zeros;
        // List.copyOf throws on null elements.
        min = min == null ? new float[] {0.0F, 0.0F, 0.0F} : Arrays.copyOf(min, 3);
        max = max == null ? new float[] {0.0F, 0.0F, 0.0F} : Arrays.copyOf(max, 3);
        animationNames = animationNames == null ? List.of() : List.copyOf(animationNames);
        skinNames = skinNames == null ? List.of() : List.copyOf(skinNames);
        embeddedTextures = embeddedTextures == null ? Map.of() : copyTextures(embeddedTextures);
    }

    @Override
    public float[] min() {
        return min.clone();
    }

    @Override
    public float[] max() {
        return max.clone();
    }

    @Override
    public Map<ResourceLocation, byte[]> embeddedTextures() {
        return copyTextures(embeddedTextures);
    }

    /**
     * Returns the stored array itself, so callers in this package must not modify it.
     */
    float[] minInternal() {
        return min;
    }

    float[] maxInternal() {
        return max;
    }

    Map<ResourceLocation, byte[]> embeddedTexturesInternal() {
        return embeddedTextures;
    }

    /**
     * A model with roots but no primitives still counts as empty.
     */
    public boolean empty() {
        return primitives.isEmpty();
    }

    private static Map<ResourceLocation, byte[]> copyTextures(Map<ResourceLocation, byte[]> textures) {
        // A null image becomes an empty array; a null key makes toUnmodifiableMap throw.
        return textures.entrySet().stream().collect(Collectors.toUnmodifiableMap(
                Map.Entry::getKey, entry -> entry.getValue() == null ? new byte[0] : entry.getValue().clone()));
    }

    /** Returns a defensive copy of an embedded GLB texture. */
    public byte[] embeddedTexture(ResourceLocation id) {
        byte[] image = embeddedTextures.get(id);
        return image == null ? null : image.clone();
    }
}
