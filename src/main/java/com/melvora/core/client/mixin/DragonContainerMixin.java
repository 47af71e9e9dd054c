/*
 * Lets the server's dragon logic veto and observe clicks in any container menu. Before a click
 * runs, menuAllowed checks it, and a refusal cancels the click. After a click finishes normally,
 * menuChanged is told about the menu. Both hooks do nothing when
 * ChampionsCoreServer.getIfRunning() returns null or the player is not a ServerPlayer.
 */
package com.melvora.core.client.mixin;

import com.melvora.core.server.ChampionsCoreServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class DragonContainerMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void dragonBefore(int slot, int button, ClickType type, Player player, CallbackInfo ci) {
        var core = ChampionsCoreServer.getIfRunning();
        if (core != null && player instanceof ServerPlayer serverPlayer
                && !core.dragons().menuAllowed(serverPlayer, (AbstractContainerMenu) (Object) this, slot, button, type)) {
            ci.cancel();
            // With the click body skipped, this still calls m_182423_ on the player's f_36096_ for
            // the refused click.
            serverPlayer.f_36096_.m_182423_();
        }
    }
    /**
     * A click cancelled at HEAD returns before this RETURN hook. So menuChanged only sees clicks
     * that menuAllowed let through.
     */
    @Inject(method = "clicked", at = @At("RETURN"))
    private void dragonAfter(int slot, int button, ClickType type, Player player, CallbackInfo ci) {
        var core = ChampionsCoreServer.getIfRunning();
        if (core != null && player instanceof ServerPlayer serverPlayer) {
            core.dragons().menuChanged(serverPlayer, (AbstractContainerMenu) (Object) this);
        }
    }
}
