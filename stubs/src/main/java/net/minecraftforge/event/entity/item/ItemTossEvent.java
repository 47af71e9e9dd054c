// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event.entity.item;

public class ItemTossEvent extends net.minecraftforge.eventbus.api.Event {}
