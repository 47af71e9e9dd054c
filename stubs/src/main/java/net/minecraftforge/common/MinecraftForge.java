// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game bus: runtime events (ticks, players, commands, the world, the client). */
    public static final IEventBus EVENT_BUS = new EventBus("forge");
}
