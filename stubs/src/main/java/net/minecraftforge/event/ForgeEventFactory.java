// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

public class ForgeEventFactory {
    /** Posts a placement at the snapshot's position by the entity; true when a listener cancelled it. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot blockSnapshot, Direction direction) {
        return MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(blockSnapshot, entity));
    }
}
