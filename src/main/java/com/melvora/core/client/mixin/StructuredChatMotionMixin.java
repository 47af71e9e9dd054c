/*
 * Brackets each ChatComponent render call. The HEAD hook calls m_85836_ on graphics.m_280168_(),
 * then m_252880_ with StructuredChatMotion.offset() and two zeros. The RETURN hook calls m_85849_
 * on it.
 */
package com.melvora.core.client.mixin;

import com.melvora.core.client.chat.StructuredChatMotion;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatComponent.class)
public abstract class StructuredChatMotionMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void championsCore$enter(GuiGraphics graphics, int tick, int mouseX, int mouseY, CallbackInfo ci) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(StructuredChatMotion.offset(), 0.0F, 0.0F);
    }

    /**
     * RETURN fires before each normal return of render. So every completed call makes one m_85849_
     * to match the single m_85836_ from the head.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void championsCore$leave(GuiGraphics graphics, int tick, int mouseX, int mouseY, CallbackInfo ci) {
        graphics.m_280168_().m_85849_();
    }
}
