// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** The client's copy of a level (the launcher creates it for the local player's dimension). */
public class ClientLevel extends Level {
    private final ClientLevelData levelData;

    public ClientLevel(ResourceKey<Level> dimension, ClientLevelData levelData) {
        super(dimension, true);
        this.levelData = levelData;
    }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() {
        return m_45933_(null, new AABB(-3.0E7D, -4096.0D, -3.0E7D, 3.0E7D, 4096.0D, 3.0E7D));
    }

    /** disconnect */
    public void m_7462_() {
    }

    /** getLevelData */
    public ClientLevelData m_6106_() {
        return levelData;
    }

    /** The client's view of the world settings. */
    public static class ClientLevelData {
        private final boolean hardcore;

        public ClientLevelData(boolean hardcore) {
            this.hardcore = hardcore;
        }

        /** isHardcore */
        public boolean m_5466_() {
            return hardcore;
        }
    }
}
