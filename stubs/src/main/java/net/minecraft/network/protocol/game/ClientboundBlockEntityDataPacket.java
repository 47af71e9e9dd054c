// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    /** create(BlockEntity): the block entity's update tag. */
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity blockEntity) {
        // Unlike Minecraft's packet, this one keeps no block entity type, only the position and
        // the update tag.
        return new ClientboundBlockEntityDataPacket(blockEntity.m_58899_(), blockEntity.m_5995_());
    }

    public String toString() { return "block entity data at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_(); }
}
