// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** A player's chat line (its raw text and the decorated message) reached the server; cancelling sends it to nobody. */
@Cancelable
public class ServerChatEvent extends Event {
    private final Component message;

    public ServerChatEvent(ServerPlayer player, String rawText, Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }
}
