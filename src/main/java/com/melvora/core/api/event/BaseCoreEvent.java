/*
 * Forge bus event that carries what happened to a base core, the snapshot it concerns, the acting
 * player's UUID and a free-text cause.
 */
package com.melvora.core.api.event;

import com.melvora.core.api.model.BaseCoreSnapshot;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

/**
 * The event cannot be cancelled. Its fields are stored as given with no null checks, so actor or
 * cause is null whenever the poster passes null.
 */
public final class BaseCoreEvent extends Event { public enum Type { CREATED, UPGRADE_STARTED, UPGRADE_COMPLETED, STATE_CHANGED, REMOVED } private final Type type; private final BaseCoreSnapshot snapshot; private final UUID actor; private final String cause; public BaseCoreEvent(Type type, BaseCoreSnapshot snapshot, UUID actor, String cause) { this.type=type; this.snapshot=snapshot; this.actor=actor; this.cause=cause; } public Type type() { return type; } public BaseCoreSnapshot snapshot() { return snapshot; } public UUID actor() { return actor; } public String cause() { return cause; } }
