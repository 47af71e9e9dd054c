// Stand-in for Forge (client), written from this project's calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** The client's connection to a server. */
public class ClientPlayerNetworkEvent extends Event {
    /** The local player joined a world. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn() {
        }
    }

    /** The local player left (the client drops what it knew about the server). */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut() {
        }
    }
}
