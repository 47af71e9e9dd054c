/*
 * Block entity that holds two optional UUIDs, one for the owning siege and one for an installed
 * device. It saves each under its own key only when that id is set. On load it clears any id whose
 * key is missing.
 */
package com.melvora.core.common.blockentity;

import com.melvora.core.common.CoreBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A entity carrega o UUID do cerco dono e, se houver, o do dispositivo
 * instalado.
 */
public final class FuturisticEnergyCoreBlockEntity extends BlockEntity {

    private UUID siegeId;
    private UUID deviceId;

    public FuturisticEnergyCoreBlockEntity(BlockPos pos, BlockState state) {
        super(CoreBlocks.FUTURISTIC_ENERGY_CORE_BE.get(), pos, state);
    }

    @Nullable
    public UUID siegeId() {
        return siegeId;
    }

    @Nullable
    public UUID deviceId() {
        return deviceId;
    }

    /**
     * Both ids are replaced together, so passing null for one clears it; the entity is then
     * flagged as changed so the ids are saved.
     */
    public void setIds(@Nullable UUID siegeId, @Nullable UUID deviceId) {
        this.siegeId = siegeId;
        this.deviceId = deviceId;
        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Each id is written only when non-null, so a device-less core saves just "SiegeId".
        if (this.siegeId != null) {
            tag.m_128362_("SiegeId", this.siegeId);
        }
        if (this.deviceId != null) {
            tag.m_128362_("DeviceId", this.deviceId);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing key yields null, which drops any value held before the load.
        this.siegeId = tag.m_128403_("SiegeId") ? tag.m_128342_("SiegeId") : null;
        this.deviceId = tag.m_128403_("DeviceId") ? tag.m_128342_("DeviceId") : null;
    }
}
