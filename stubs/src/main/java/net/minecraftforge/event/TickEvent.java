// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event;

public class TickEvent extends net.minecraftforge.eventbus.api.Event {}
