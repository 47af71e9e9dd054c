// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** The client's copy of a level (the launcher creates it for the local player's dimension). */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() {
        List<Entity> all = m_45933_(null, new AABB(-3.0E7D, -4096.0D, -3.0E7D, 3.0E7D, 4096.0D, 3.0E7D));
        return all;
    }
}
