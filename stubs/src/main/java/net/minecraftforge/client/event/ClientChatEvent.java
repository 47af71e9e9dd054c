// Stand-in for Forge (client), written from this project's calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** The local player is about to send a chat line; cancelling keeps it from being sent. */
@Cancelable
public class ClientChatEvent extends Event {
    private String message;

    public ClientChatEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
