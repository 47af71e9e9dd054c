/*
 * A cancelable Forge event, fired when a player triggers a pause-menu entry. It carries the entry
 * id and an optional value string.
 */
package com.melvora.core.api.event;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public final class PauseMenuActionEvent extends Event {
    private final ServerPlayer player;
    private final String entryId;
    private final String value;

    public PauseMenuActionEvent(ServerPlayer player, String entryId, String value) {
        // The player and entry id are required, and a null fails with NullPointerException naming
        // the field.
        this.player = Objects.requireNonNull(player, "player");
        this.entryId = Objects.requireNonNull(entryId, "entryId");
        // A null value is stored as an empty string, so listeners never need a null check.
        this.value = value == null ? "" : value;
    }

    public ServerPlayer player() { return player; }
    public String entryId() { return entryId; }
    public String value() { return value; }

    /**
     * These getter-style aliases return the same fields as the accessors above.
     */
    public ServerPlayer getPlayer() { return player; }
    public String getEntryId() { return entryId; }
    public String getValue() { return value; }
}
