// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** An event about one explosion. */
public class ExplosionEvent extends Event {
    private final Level level;
    public ExplosionEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** An explosion is about to happen; cancelling stops it. */
    @Cancelable
    public static class Start extends ExplosionEvent {
        public Start(Level level) {
            super(level);
        }
    }

    /** The explosion has worked out what it hits; listeners may remove blocks from the list. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;

        public Detonate(Level level, List<BlockPos> affectedBlocks) {
            super(level);
            this.affectedBlocks = affectedBlocks;
        }

        public List<BlockPos> getAffectedBlocks() {
            return affectedBlocks;
        }
    }
}
