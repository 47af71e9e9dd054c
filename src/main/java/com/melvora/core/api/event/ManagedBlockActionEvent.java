/*
 * A cancelable Forge event, fired when a player places or interacts with a managed core or siege
 * block. Listeners may reassign the siege id, choose whether the item is consumed, and, for
 * interactions only, mark the action as handled.
 */
package com.melvora.core.api.event;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public final class ManagedBlockActionEvent extends Event {
    public enum Kind { CORE, SIEGE }
    public enum Action { PLACE, INTERACT }

    private final ServerPlayer player;
    private final BlockPos position;
    private final Kind kind;
    private final Action action;
    /**
     * Not final, so listeners can attach or replace the siege this action belongs to.
     */
    private UUID siegeId;
    /**
     * Defaults to true; a listener must clear it explicitly to keep the item.
     */
    private boolean consumeItem = true;
    private boolean handled;

    public ManagedBlockActionEvent(ServerPlayer player, BlockPos position, Kind kind, Action action, UUID siegeId) {
        this.player = player;
        // The position is stored as returned by m_7949_ on the argument.
        this.position = position.m_7949_();
        this.kind = kind;
        this.action = action;
        this.siegeId = siegeId;
    }

    public ServerPlayer getPlayer() { return player; }
    public BlockPos getPosition() { return position; }
    public Kind getKind() { return kind; }
    public Action getAction() { return action; }
    public UUID getSiegeId() { return siegeId; }

    public void setSiegeId(UUID value) { siegeId = value; }
    /**
     * UUID.fromString throws IllegalArgumentException on malformed text, and siegeId is then left
     * unchanged.
     */
    public void setSiegeIdString(String value) { siegeId = UUID.fromString(value); }
    public boolean shouldConsumeItem() { return consumeItem; }
    public void setConsumeItem(boolean value) { consumeItem = value; }
    public boolean isHandled() { return handled; }

    /**
     * Only INTERACT actions may be marked handled. Setting true on a PLACE action throws
     * IllegalStateException, while setting false is allowed for either action.
     */
    public void setHandled(boolean value) {
        if (action != Action.INTERACT && value) {
            throw new IllegalStateException("Placement must use the authoritative service");
        }
        handled = value;
    }
}
