/*
 * Returns PostChain's private list of PostPass entries, so callers can reach each pass of a loaded
 * chain.
 */
package com.melvora.core.client.mixin;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PostChain.class)
public interface PostChainAccessor {
    @Accessor("passes")
    List<PostPass> championscore$passes();
}
