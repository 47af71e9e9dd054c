// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blocks a piston would push and the blocks it would destroy. Plain: an extending piston pushes the line of
 * blocks in front of it (up to 12; a replaceable block ends the line and is destroyed; an unbreakable one stops the
 * move); a retracting one pulls the single block two in front of it. No slime or honey.
 */
public class PistonStructureResolver {
    private static final int MAX_PUSH = 12;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction direction, boolean extending) {
        BlockPos start = extending ? pistonPos.m_121945_(direction) : pistonPos.m_5484_(direction, 2);
        if (!extending) {
            BlockState state = level.m_8055_(start);
            if (!state.m_60795_() && !state.m_247087_() && state.m_60800_(level, start) >= 0) toPush.add(start);
            return;
        }
        for (BlockPos pos = start; ; pos = pos.m_121945_(direction)) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) return;
            if (state.m_247087_()) {
                toDestroy.add(pos);
                return;
            }
            if (state.m_60800_(level, pos) < 0 || toPush.size() >= MAX_PUSH) {
                toPush.clear();
                toDestroy.clear();
                return;
            }
            toPush.add(pos);
        }
    }

    public List<BlockPos> m_60436_() {
        return toPush;
    }

    public List<BlockPos> m_60437_() {
        return toDestroy;
    }
}
