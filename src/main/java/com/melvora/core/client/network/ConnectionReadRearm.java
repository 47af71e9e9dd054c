package com.melvora.core.client.network;

import io.netty.channel.Channel;

/**
 * After a protocol switch the connection asks its channel for one more read, so a read that was
 * pending across the switch is not left waiting for traffic that never comes.
 */
public final class ConnectionReadRearm {
    private ConnectionReadRearm() {}

    /** Requests a read on the channel's event loop; a closed or missing channel is ignored. */
    public static void schedule(Channel channel) {
        if (channel == null || !channel.isOpen()) return;
        // The read runs on the event loop, after the protocol change has finished on that thread.
        channel.eventLoop().execute(() -> {
            if (channel.isActive()) channel.read();
        });
    }
}
