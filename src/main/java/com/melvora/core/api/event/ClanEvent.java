/*
 * Forge bus event reporting a clan change of a given type, with the clan snapshot, the acting UUID
 * and a cause string.
 */
package com.melvora.core.api.event;

import com.melvora.core.api.model.ClanSnapshot;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

/**
 * The event cannot be cancelled, and its fields are stored as given without null checks.
 */
public final class ClanEvent extends Event{public enum Type{CREATED,MEMBERSHIP_CHANGED,ROLE_CHANGED,INVITE_CHANGED,DISSOLVED,CUSTOMIZED}private final Type type;private final ClanSnapshot snapshot;private final UUID actor;private final String cause;public ClanEvent(Type type,ClanSnapshot snapshot,UUID actor,String cause){this.type=type;this.snapshot=snapshot;this.actor=actor;this.cause=cause;}public Type type(){return type;}public ClanSnapshot snapshot(){return snapshot;}public UUID actor(){return actor;}public String cause(){return cause;}}
