// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core;

public class NonNullList<E> extends java.util.AbstractList<E> {}
