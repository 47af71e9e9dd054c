/*
 * A Forge event reporting a siege change. It carries the kind of change, a snapshot of the siege,
 * the acting UUID and a cause label.
 */
package com.melvora.core.api.event;

import com.melvora.core.api.model.SiegeSnapshot;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

public final class SiegeEvent extends Event {
    /**
     * The type tells listeners why the event fired; the snapshot holds the siege data itself.
     */
    public enum Type { DECLARED, DEVICE_CHANGED, STATE_CHANGED }
    private final Type type;
    private final SiegeSnapshot snapshot;
    private final UUID actor;
    private final String cause;

    /**
     * All four values are stored as given, with no null checks or defaults.
     */
    public SiegeEvent(Type type, SiegeSnapshot snapshot, UUID actor, String cause) {
        this.type = type;
        this.snapshot = snapshot;
        this.actor = actor;
        this.cause = cause;
    }

    public Type type() { return type; }
    public SiegeSnapshot snapshot() { return snapshot; }
    public UUID actor() { return actor; }
    public String cause() { return cause; }
}
