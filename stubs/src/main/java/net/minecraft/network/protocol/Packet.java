// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.protocol;

/** A vanilla packet; the stand-in server hands these to the player's connection, which prints them. */
public interface Packet<T> {
}
