// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.audio;

/** One OpenAL source. */
public class Channel {
    private final int source;

    public Channel(int source) {
        this.source = source;
    }
}
