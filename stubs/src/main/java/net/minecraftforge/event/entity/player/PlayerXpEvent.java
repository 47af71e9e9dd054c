// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

/** Events about a player's experience. */
public class PlayerXpEvent extends PlayerEvent {
    public PlayerXpEvent(Player player) {
        super(player);
    }

    /** The player touches an experience orb; cancelling leaves the orb. */
    @Cancelable
    public static class PickupXp extends PlayerXpEvent {
        public PickupXp(Player player) {
            super(player);
        }

    }
}
