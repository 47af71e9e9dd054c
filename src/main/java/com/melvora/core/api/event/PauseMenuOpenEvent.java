/*
 * A Forge event carrying the player whose pause menu is being opened; the player must not be null.
 */
package com.melvora.core.api.event;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public final class PauseMenuOpenEvent extends Event {
    private final ServerPlayer player;

    public PauseMenuOpenEvent(ServerPlayer player) {
        this.player = Objects.requireNonNull(player, "player");
    }

    public ServerPlayer player() { return player; }
    public ServerPlayer getPlayer() { return player; }
}
