// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {}
