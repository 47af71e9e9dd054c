/*
 * Calls GameRenderer's private loadEffect with a resource location, through a Mixin-generated
 * invoker reached by casting the renderer.
 */
package com.melvora.core.client.mixin;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface GameRendererInvoker {
    @Invoker("loadEffect") void championscore$loadEffect(ResourceLocation location);
}
