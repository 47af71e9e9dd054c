// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
    }

    public Vec3 m_45693_() {
        return to;
    }

    public Vec3 m_45702_() {
        return from;
    }

    Fluid fluid() {
        return fluid;
    }

    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.m_60795_()) return Shapes.m_83040_();
        // Every mode but COLLIDER gets the outline shape; in Minecraft VISUAL gets the visual
        // shape and FALLDAMAGE_RESETTING a full or empty block.
        return block == Block.COLLIDER ? state.m_60734_().m_5939_(state, level, pos, collisionContext)
                : state.m_60734_().m_5940_(state, level, pos, collisionContext);
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }

    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
