/*
 * Event reporting a change to a player's access to one cosmetic item, described by an operation
 * string and an optional actor.
 */
package com.melvora.core.api.event;

import java.util.Objects;
import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

/**
 * Player, item and operation are required, and a null actor becomes the empty string.
 */
public final class CosmeticAccessEvent extends Event{private final UUID playerId;private final String itemId;private final String operation;private final String actor;public CosmeticAccessEvent(UUID playerId,String itemId,String operation,String actor){this.playerId=Objects.requireNonNull(playerId);this.itemId=Objects.requireNonNull(itemId);this.operation=Objects.requireNonNull(operation);this.actor=actor==null?"":actor;}
/**
 * granted is true only for the exact strings grant and purchase. Any other operation, including a
 * case variant, counts as not granted.
 */
public UUID playerId(){return playerId;}public String itemId(){return itemId;}public String operation(){return operation;}public String actor(){return actor;}public boolean granted(){return operation.equals("grant")||operation.equals("purchase");}
public UUID getPlayerId(){return playerId;}public String getItemId(){return itemId;}public String getOperation(){return operation;}
}
