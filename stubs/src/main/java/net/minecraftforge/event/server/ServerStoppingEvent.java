// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event.server;

public class ServerStoppingEvent extends net.minecraftforge.eventbus.api.Event {}
