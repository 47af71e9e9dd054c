// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    /**
     * Only the UUID is kept, not Minecraft's spawn data.
     */
    private final UUID uuid;

    public ClientboundAddEntityPacket(Entity entity) { this.uuid = entity.m_20148_(); }

    public String toString() { return "add entity " + uuid; }
}
