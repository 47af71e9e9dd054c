// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    private BlockState blockState;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockEntityType<?> m_58903_() {
        return type;
    }

    public Level m_58904_() {
        return f_58857_;
    }

    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    public BlockPos m_58899_() {
        return f_58858_;
    }

    public BlockState m_58900_() {
        return blockState;
    }

    public void m_155250_(BlockState state) {
        this.blockState = state;
    }

    /** Reads the saved fields; Forge's persistent data comes back from "ForgeData". */
    public void m_142466_(CompoundTag tag) {
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData");
    }

    protected void m_183515_(CompoundTag tag) {
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
    }

    /** The stand-in world keeps block entities in memory, so there is no chunk to mark unsaved. */
    public void m_6596_() {
    }

    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    public Packet<ClientGamePacketListener> m_58483_() {
        return null;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public AABB getRenderBoundingBox() {
        return new AABB(f_58858_);
    }
}
