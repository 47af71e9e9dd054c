package com.melvora.core.client.mesh;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Per-active block-entity animation state for dynamic ChampionsMesh models. */
public final class MeshBlockStates {
    /**
     * Weak keys let states vanish with their block entities, so nothing here needs explicit
     * removal.
     */
    private static final Map<BlockEntity, MeshAnimationState> STATES = new WeakHashMap<>();

    private MeshBlockStates() {}

    /** Returns the animation state of this block entity, creating it on first use. */
    static MeshAnimationState of(BlockEntity blockEntity,
            Consumer<MeshAnimationState> deriver) {
        // The block position hash seeds the state, so one position gives the same seed each time
        // the state is created.
        return STATES.computeIfAbsent(blockEntity,
                be -> new MeshAnimationState(be.m_58899_().hashCode()).deriver(deriver));
    }

    /** Looks up the existing animation state of the block entity at the given position. */
    @Nullable
    public static MeshAnimationState at(@Nullable Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        // Only returns a state already made by of(); never creates one.
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity == null ? null : STATES.get(blockEntity);
    }
}
