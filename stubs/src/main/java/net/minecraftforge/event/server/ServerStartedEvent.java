// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event.server;

public class ServerStartedEvent extends net.minecraftforge.eventbus.api.Event {}
