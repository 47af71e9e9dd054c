// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    int m_141928_();

    int m_141937_();

    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    default boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    /** Walks the ray block by block and returns the first block (or fluid) whose shape it meets. */
    default BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        BlockPos last = null;
        // Samples about eight points per block instead of Minecraft's exact block-by-block
        // traversal, so a block the ray only grazes at a corner can be skipped.
        int steps = (int) Math.ceil(len * 8.0D) + 1;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.m_82549_(d.m_82490_(i / (double) steps));
            BlockPos pos = BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
            if (pos.equals(last)) continue;
            last = pos;
            BlockState state = m_8055_(pos);
            boolean fluidHit = ctx.fluid() != ClipContext.Fluid.NONE && !m_6425_(pos).m_76178_();
            for (AABB box : ctx.m_45694_(state, this, pos).m_83299_()) {
                Vec3 o = Vec3.m_82528_(pos);
                java.util.Optional<Vec3> hit = box.m_82383_(o).m_82371_(from, to);
                if (hit.isPresent()) return new BlockHitResult(hit.get(), face(box.m_82383_(o), hit.get()), pos, false);
            }
            // Any fluid counts in every mode but NONE, hit at the sample point facing UP;
            // Minecraft clips the fluid shape.
            if (fluidHit) return new BlockHitResult(p, Direction.UP, pos, false);
        }
        Vec3 dir = d.m_82541_();
        Direction face = Math.abs(dir.f_82480_) >= Math.abs(dir.f_82479_) && Math.abs(dir.f_82480_) >= Math.abs(dir.f_82481_)
                ? (dir.f_82480_ > 0 ? Direction.DOWN : Direction.UP)
                : Math.abs(dir.f_82479_) >= Math.abs(dir.f_82481_) ? (dir.f_82479_ > 0 ? Direction.WEST : Direction.EAST)
                : (dir.f_82481_ > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.m_82426_(to, face, BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
    }

    private static Direction face(AABB b, Vec3 p) {
        double e = 1.0E-6D;
        if (Math.abs(p.f_82480_ - b.f_82292_) < e) return Direction.UP;
        if (Math.abs(p.f_82480_ - b.f_82289_) < e) return Direction.DOWN;
        if (Math.abs(p.f_82479_ - b.f_82288_) < e) return Direction.WEST;
        if (Math.abs(p.f_82479_ - b.f_82291_) < e) return Direction.EAST;
        if (Math.abs(p.f_82481_ - b.f_82290_) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }
}
