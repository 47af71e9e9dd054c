/*
 * Cancels Minecraft.continueAttack whenever BreachDestroyClientState reports input as blocked,
 * which keeps vanilla mining from running while that state holds.
 */
package com.melvora.core.client.mixin;

import com.melvora.core.client.BreachDestroyClientState;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class BreachDestroyMinecraftMixin {

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void champions$blockVanillaMining(boolean leftClick, CallbackInfo callback) {
        // Cancelling at HEAD returns before any of continueAttack's body runs. When
        // blockingInput() is false, the method proceeds unchanged.
        if (BreachDestroyClientState.blockingInput()) {
            callback.cancel();
        }
    }
}
