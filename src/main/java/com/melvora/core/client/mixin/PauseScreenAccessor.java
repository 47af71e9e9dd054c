/*
 * Reads PauseScreen's private showPauseMenu flag through a Mixin-generated getter on a cast
 * PauseScreen.
 */
package com.melvora.core.client.mixin;

import net.minecraft.client.gui.screens.PauseScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PauseScreen.class)
public interface PauseScreenAccessor {
    @Accessor("showPauseMenu") boolean championscore$showPauseMenu();
}
