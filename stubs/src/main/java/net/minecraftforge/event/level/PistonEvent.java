// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.eventbus.api.Cancelable;

/** A piston at a position pushes or pulls in a direction. */
public class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final PistonMoveType moveType;

    public PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.m_8055_(pos));
        this.direction = direction;
        this.moveType = moveType;
    }

    /** The blocks the move would push or destroy; null when the level is not a full Level. */
    public PistonStructureResolver getStructureHelper() {
        LevelAccessor level = getLevel();
        if (level instanceof Level full) {
            return new PistonStructureResolver(full, getPos(), direction, moveType.isExtend);
        }
        return null;
    }

    public enum PistonMoveType {
        EXTEND(true), RETRACT(false);

        public final boolean isExtend;

        PistonMoveType(boolean isExtend) {
            this.isExtend = isExtend;
        }
    }

    /** Before the piston moves; cancelling stops it. */
    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
            super(level, pos, direction, moveType);
        }
    }
}
