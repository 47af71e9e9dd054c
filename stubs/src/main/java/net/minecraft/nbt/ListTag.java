// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.nbt;

public class ListTag extends java.util.AbstractList<Tag> implements Tag {}
