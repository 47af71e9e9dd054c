// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network;

public enum ConnectionProtocol {
    HANDSHAKING,
    PLAY,
    STATUS,
    LOGIN;
}
