// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.chat;

public class MutableComponent implements Component {}
