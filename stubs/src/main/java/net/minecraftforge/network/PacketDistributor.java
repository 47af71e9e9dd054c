// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.network;

public class PacketDistributor {}
