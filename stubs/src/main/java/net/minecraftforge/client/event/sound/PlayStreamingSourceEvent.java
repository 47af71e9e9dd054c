// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.client.event.sound;

public class PlayStreamingSourceEvent extends net.minecraftforge.eventbus.api.Event {}
