/*
 * A Forge event recording an action on a soul: the soul's id, the acting UUID, and two free-form
 * strings for action and operation.
 */
package com.melvora.core.api.event;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

public final class SoulEvent extends Event {
    private final UUID soulId;
    private final UUID actor;
    private final String action;
    private final String operation;

    /**
     * The values are stored unchecked, so listeners must handle any nulls the caller passes.
     */
    public SoulEvent(UUID soulId, UUID actor, String action, String operation) {
        this.soulId = soulId;
        this.actor = actor;
        this.action = action;
        this.operation = operation;
    }

    public UUID soulId() { return soulId; }
    public UUID actor() { return actor; }
    public String action() { return action; }
    public String operation() { return operation; }
}
