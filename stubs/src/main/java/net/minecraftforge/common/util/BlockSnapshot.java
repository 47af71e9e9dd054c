// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** The block state at a position, taken before a change so the change can be undone. */
public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replaced;

    private BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState replaced) {
        this.level = level;
        this.pos = pos.m_7949_();
        this.replaced = replaced;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(level, pos, level.m_8055_(pos));
    }

    /** Puts the recorded state back (flags 3 with neighbour updates, else 2). */
    public boolean restore(boolean force, boolean notifyNeighbors) {
        BlockState current = level.m_8055_(pos);
        if (current.m_60734_() != replaced.m_60734_() && !force) return false;
        level.m_7731_(pos, replaced, notifyNeighbors ? 3 : 2);
        return true;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The state now at the position (what the change put there). */
    public BlockState getCurrentBlock() {
        return level.m_8055_(pos);
    }
}
