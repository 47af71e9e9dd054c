/*
 * Statically reads RenderSystem's private shaderLightDirections array.
 */
package com.melvora.core.client.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSystem.class)
public interface RenderSystemAccessor {
    @Accessor("shaderLightDirections")
    static Vector3f[] championsCore$getShaderLightDirections() {
        // Mixin replaces this body when the accessor is applied, so the throw is reached only if
        // the mixin was not applied.
        throw new AssertionError();
    }
}
