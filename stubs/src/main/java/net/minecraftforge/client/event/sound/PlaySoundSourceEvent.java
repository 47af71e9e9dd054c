// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.client.event.sound;

public class PlaySoundSourceEvent extends net.minecraftforge.eventbus.api.Event {}
