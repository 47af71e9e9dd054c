/*
 * Reads DeathScreen's private causeOfDeath text through a Mixin-generated getter, reached by
 * casting a DeathScreen to this interface.
 */
package com.melvora.core.client.mixin;

import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DeathScreen.class)
public interface DeathScreenAccessor {
    @Accessor("causeOfDeath") Component championscore$causeOfDeath();
}
