/*
 * Releases a carried player from dragon custody when a teleport starts, if DragonCustodyRules
 * allows it. Each of the four ServerPlayer teleport entry points injects at HEAD and forwards to
 * release, so the check runs before the player has moved. The coordinate-only teleport reports the
 * current world as its destination, while the level-taking variants pass their target level.
 */
package com.melvora.core.client.mixin;

import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.dragon.DragonCustodyRules;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraftforge.common.util.ITeleporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class DragonTeleportMixin {
    /**
     * This overload takes no level, so release is told the destination is the same world.
     */
    @Inject(method = "teleportTo(DDD)V", at = @At("HEAD"))
    private void championsOriginCache(double x, double y, double z, CallbackInfo ci) {
        release(null, true);
    }

    @Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V", at = @At("HEAD"))
    private void championsOriginCacheLevel(ServerLevel level, double x, double y, double z, float yaw, float pitch, CallbackInfo ci) {
        release(level, false);
    }

    @Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FF)Z", at = @At("HEAD"))
    private void championsOriginCacheResult(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
                                            float yaw, float pitch, CallbackInfoReturnable<Boolean> ci) {
        release(level, false);
    }

    /**
     * remap = false keeps this Forge-defined method name as written instead of remapping it.
     */
    @Inject(method = "changeDimension(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraftforge/common/util/ITeleporter;)Lnet/minecraft/world/entity/Entity;", at = @At("HEAD"), remap = false)
    private void championsOriginDimension(ServerLevel level, ITeleporter teleporter, CallbackInfoReturnable<Entity> ci) {
        release(level, false);
    }

    /**
     * Does nothing unless the server core is running, has a dragon manager, and that manager
     * reports this player as carrying; otherwise it lets DragonCustodyRules decide and, on true,
     * calls release with false.
     */
    private void release(ServerLevel destination, boolean sameWorld) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        ServerPlayer self = (ServerPlayer) (Object) this;
        if (core == null || core.dragons() == null || !core.dragons().carrying(self)) {
            return;
        }
        // from is the string form of the player's current m_135782_() value; to equals from for a
        // same-world call and is null if a level-taking overload received a null level.
        String from = self.m_9236_().m_46472_().m_135782_().toString();
        String to = sameWorld
                ? from
                : destination == null ? null : destination.m_46472_().m_135782_().toString();
        // The current sameWorldTeleport() setting is read on every call, so the rule sees its
        // value at the moment of the teleport.
        if (DragonCustodyRules.releaseOnTeleport(from, to, DragonCustodyRules.sameWorldTeleport())) {
            core.dragons().release(self, false);
        }
    }
}
