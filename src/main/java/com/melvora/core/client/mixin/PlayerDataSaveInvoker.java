/*
 * Invokes PlayerList's private save for one ServerPlayer, so other code can persist a single
 * player's data on demand.
 */
package com.melvora.core.client.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface PlayerDataSaveInvoker {
    @Invoker("save") void championsCore$saveRecipient(ServerPlayer player);
}
