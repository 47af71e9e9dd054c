/*
 * Reads MultiPlayerGameMode's private destroyProgress and destroyBlockPos, giving other client
 * code the breaking progress value and the position it applies to.
 */
package com.melvora.core.client.mixin;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultiPlayerGameMode.class)
public interface MultiPlayerGameModeAccessor {
    @Accessor("destroyProgress")
    float championscore$destroyProgress();

    @Accessor("destroyBlockPos")
    BlockPos championscore$destroyBlockPos();
}
