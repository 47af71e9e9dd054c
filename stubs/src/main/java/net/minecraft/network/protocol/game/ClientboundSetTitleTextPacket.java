// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitleTextPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {}
