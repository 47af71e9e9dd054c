/*
 * Reads the private integer source field of a sound Channel.
 */
package com.melvora.core.client.mixin;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Channel.class)
public interface SoundChannelAccessor {
    @Accessor("source")
    int championscore$source();
}
