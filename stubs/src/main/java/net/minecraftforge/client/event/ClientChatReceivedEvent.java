// Stand-in for Forge (client), written from this project's calls.
package net.minecraftforge.client.event;

import java.util.UUID;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** A chat line arrived at the client; listeners may change it, cancelling hides it. */
@Cancelable
public class ClientChatReceivedEvent extends Event {
    private Component message;
    private final UUID sender;

    public ClientChatReceivedEvent(Component message, UUID sender) {
        this.message = message;
        this.sender = sender;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public UUID getSender() {
        return sender;
    }

    /** A line a player sent, with the signed message and the chat type bound to the sender's name. */
    public static class Player extends ClientChatReceivedEvent {
        private final ChatType.Bound boundChatType;
        private final PlayerChatMessage playerChatMessage;

        public Player(ChatType.Bound boundChatType, Component message, PlayerChatMessage playerChatMessage, UUID sender) {
            super(message, sender);
            this.boundChatType = boundChatType;
            this.playerChatMessage = playerChatMessage;
        }

        public ChatType.Bound getBoundChatType() {
            return boundChatType;
        }

        public PlayerChatMessage getPlayerChatMessage() {
            return playerChatMessage;
        }
    }
}
