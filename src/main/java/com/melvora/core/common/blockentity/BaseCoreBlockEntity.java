/*
 * Block entity that stores one optional core UUID for its block, saves and loads it under the
 * "CoreId" key, and widens its render bounds beyond the single block.
 */
package com.melvora.core.common.blockentity;

import com.melvora.core.common.CoreBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * A entity carrega só o UUID do core a que o bloco pertence.
 */
public final class BaseCoreBlockEntity extends BlockEntity {

    private UUID coreId;

    public BaseCoreBlockEntity(BlockPos pos, BlockState state) {
        super(CoreBlocks.BASE_CORE_BE.get(), pos, state);
    }

    @Nullable
    public UUID coreId() {
        return coreId;
    }

    public void setCoreId(@Nullable UUID id) {
        this.coreId = id;
        // Flags the entity as changed so the new id is saved.
        m_6596_();
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Covers a box from one block before to two blocks past the position on X and Z and three
        // blocks up, which is a 3x3x3 region centred horizontally on the block.
        return new AABB(f_58858_.m_123341_() - 1.0,
                f_58858_.m_123342_(),
                f_58858_.m_123343_() - 1.0,
                f_58858_.m_123341_() + 2.0,
                f_58858_.m_123342_() + 3.0,
                f_58858_.m_123343_() + 2.0);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // A null id writes no key, and loading then restores null.
        if (this.coreId != null) {
            tag.m_128362_("CoreId", this.coreId);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // With no "CoreId" key the field is reset to null rather than keeping an earlier value.
        this.coreId = tag.m_128403_("CoreId") ? tag.m_128342_("CoreId") : null;
    }
}
