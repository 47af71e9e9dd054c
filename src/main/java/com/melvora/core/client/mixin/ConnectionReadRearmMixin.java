/*
 * Hooks the end of Connection.setProtocol so that, after each protocol switch, the connection's
 * channel is handed to ConnectionReadRearm.schedule.
 */
package com.melvora.core.client.mixin;

import com.melvora.core.client.network.ConnectionReadRearm;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public abstract class ConnectionReadRearmMixin {

    /**
     * require = 0 lets the mixin load without error when this injection finds no target.
     */
    @Inject(method = "setProtocol", at = @At("TAIL"), require = 0)
    private void championscore$rearmRead(ConnectionProtocol protocol, CallbackInfo ci) {
        ConnectionReadRearm.schedule(((Connection) (Object) this).channel());
    }
}
