/*
 * Offers each MouseHandler.onMove call for the game's own window to
 * SoulEditClient.onRelativeMouse. When that returns true, the vanilla handler is skipped.
 */
package com.melvora.core.client.mixin;

import com.melvora.core.client.soul.SoulEditClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class SoulEditorMouseMixin {
    @Inject(method = "onMove", at = @At("HEAD"), cancellable = true)
    private void championscore$editorRelativeMove(long window, double x, double y, CallbackInfo callback) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The editor path is skipped whenever m_91087_() or m_91268_() yields null. Only a window
        // argument equal to m_91268_().m_85439_() reaches onRelativeMouse.
        if (minecraft != null && minecraft.m_91268_() != null
                && minecraft.m_91268_().m_85439_() == window
                && SoulEditClient.onRelativeMouse(x, y)) {
            callback.cancel();
        }
    }
}
