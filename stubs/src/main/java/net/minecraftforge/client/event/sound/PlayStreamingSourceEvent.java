// Stand-in for Forge (client), written from this project's calls.
package net.minecraftforge.client.event.sound;

import com.mojang.blaze3d.audio.Channel;

import net.minecraftforge.eventbus.api.Event;

/** A sound started playing on an audio channel. */
public class PlayStreamingSourceEvent extends Event {
    private final Channel channel;

    public PlayStreamingSourceEvent(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }
}
