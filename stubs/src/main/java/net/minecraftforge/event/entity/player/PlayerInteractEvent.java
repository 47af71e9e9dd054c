// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent extends net.minecraftforge.eventbus.api.Event {}
