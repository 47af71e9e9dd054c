// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.audio;

import com.melvora.core.client.mixin.SoundChannelAccessor;

/** One OpenAL source; implements the project's accessor as the applied mixin would. */
public class Channel implements SoundChannelAccessor {
    private final int source;

    public Channel(int source) {
        this.source = source;
    }

    @Override
    public int championscore$source() {
        return source;
    }
}
