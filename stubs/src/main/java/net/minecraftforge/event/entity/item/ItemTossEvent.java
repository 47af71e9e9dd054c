// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/** A player throws an item out; cancelling gives the item back. */
@Cancelable
public class ItemTossEvent extends EntityEvent {
    private final ItemEntity entityItem;
    private final Player player;

    public ItemTossEvent(ItemEntity entityItem, Player player) {
        super(entityItem);
        this.entityItem = entityItem;
        this.player = player;
    }

    @Override
    public ItemEntity getEntity() {
        return entityItem;
    }

    public Player getPlayer() {
        return player;
    }
}
