// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** An entity is about to teleport to a target position; cancelling stops it. */
@Cancelable
public class EntityTeleportEvent extends EntityEvent {
    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
    }

    /** A living entity eats a chorus fruit. */
    @Cancelable
    public static class ChorusFruit extends EntityTeleportEvent {
        public ChorusFruit(LivingEntity entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
        }

    }

    /** A player's ender pearl lands. */
    @Cancelable
    public static class EnderPearl extends EntityTeleportEvent {
        private final ServerPlayer player;

        public EnderPearl(ServerPlayer entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
            this.player = entity;
        }

        public ServerPlayer getPlayer() {
            return player;
        }
    }
}
