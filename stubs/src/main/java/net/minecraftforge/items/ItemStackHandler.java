// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.items;

public class ItemStackHandler {}
