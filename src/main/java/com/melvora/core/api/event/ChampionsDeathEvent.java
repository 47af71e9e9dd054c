/*
 * Groups the events of the corpse and ghost death cycle: a corpse being created, accessed, looted
 * or expiring, and a player entering ghost state or reviving. Each nested class exposes its values
 * under both a plain and a get-prefixed accessor, and the get forms of UUIDs return strings. Only
 * CorpseCreate and CorpseExpire are cancelable.
 */
package com.melvora.core.api.event;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * The private constructor means only the classes nested here can extend this type, so the set of
 * death events is closed to these six.
 */
public abstract class ChampionsDeathEvent extends Event{private ChampionsDeathEvent(){}
/**
 * player is required and killer null becomes the empty string. position is passed through m_7949_,
 * so a null position throws NullPointerException at that call. dimension and items are stored as
 * given.
 */
@Cancelable public static final class CorpseCreate extends ChampionsDeathEvent{private final ServerPlayer player;private final String dimension;private final BlockPos position;private final int items;private final String killer;public CorpseCreate(ServerPlayer player,String dimension,BlockPos position,int items,String killer){this.player=Objects.requireNonNull(player);this.dimension=dimension;this.position=position.m_7949_();this.items=items;this.killer=killer==null?"":killer;}public ServerPlayer player(){return player;}public ServerPlayer getPlayer(){return player;}public String dimension(){return dimension;}public String getDimension(){return dimension;}public BlockPos position(){return position;}public BlockPos getPosition(){return position;}public int items(){return items;}public int getItems(){return items;}public String killer(){return killer;}public String getKiller(){return killer;}}
/**
 * This event cannot be cancelled. Instead, allowed is mutable: it starts at the value the poster
 * passed, and setAllowed lets a listener grant or deny access. getCorpse and getOwner call
 * toString, so they throw NullPointerException if the event was built with a null UUID.
 */
public static final class CorpseAccess extends ChampionsDeathEvent{private final ServerPlayer player;private final UUID corpse;private final UUID owner;private boolean allowed;public CorpseAccess(ServerPlayer player,UUID corpse,UUID owner,boolean allowed){this.player=Objects.requireNonNull(player);this.corpse=corpse;this.owner=owner;this.allowed=allowed;}public ServerPlayer player(){return player;}public ServerPlayer getPlayer(){return player;}public UUID corpse(){return corpse;}public String getCorpse(){return corpse.toString();}public UUID owner(){return owner;}public String getOwner(){return owner.toString();}public boolean allowed(){return allowed;}public boolean isAllowed(){return allowed;}public void setAllowed(boolean value){allowed=value;}}
/**
 * This event cannot be cancelled. getCorpse and getOwner also throw on a null UUID, while
 * GhostStart maps a null corpse to the empty string.
 */
public static final class CorpseLooted extends ChampionsDeathEvent{private final ServerPlayer looter;private final UUID corpse;private final UUID owner;private final int amount;public CorpseLooted(ServerPlayer looter,UUID corpse,UUID owner,int amount){this.looter=Objects.requireNonNull(looter);this.corpse=corpse;this.owner=owner;this.amount=amount;}public ServerPlayer looter(){return looter;}public ServerPlayer getLooter(){return looter;}public UUID corpse(){return corpse;}public String getCorpse(){return corpse.toString();}public UUID owner(){return owner;}public String getOwner(){return owner.toString();}public int amount(){return amount;}public int getAmount(){return amount;}}
/**
 * Cancelable and carries no player, only the corpse and owner ids and the items count. Neither id
 * is null-checked in the constructor.
 */
@Cancelable public static final class CorpseExpire extends ChampionsDeathEvent{private final UUID corpse;private final UUID owner;private final int items;public CorpseExpire(UUID corpse,UUID owner,int items){this.corpse=corpse;this.owner=owner;this.items=items;}public UUID corpse(){return corpse;}public String getCorpse(){return corpse.toString();}public UUID owner(){return owner;}public String getOwner(){return owner.toString();}public int items(){return items;}public int getItems(){return items;}}
/**
 * corpse may be null, and getCorpse then returns the empty string instead of throwing.
 */
public static final class GhostStart extends ChampionsDeathEvent{private final ServerPlayer player;private final UUID corpse;public GhostStart(ServerPlayer player,UUID corpse){this.player=Objects.requireNonNull(player);this.corpse=corpse;}public ServerPlayer player(){return player;}public ServerPlayer getPlayer(){return player;}public UUID corpse(){return corpse;}public String getCorpse(){return corpse==null?"":corpse.toString();}}
/**
 * mode is stored unchecked and may be null. hasPenalty is the get-style name for penalty.
 */
public static final class GhostRevive extends ChampionsDeathEvent{private final ServerPlayer player;private final String mode;private final boolean penalty;public GhostRevive(ServerPlayer player,String mode,boolean penalty){this.player=Objects.requireNonNull(player);this.mode=mode;this.penalty=penalty;}public ServerPlayer player(){return player;}public ServerPlayer getPlayer(){return player;}public String mode(){return mode;}public String getMode(){return mode;}public boolean penalty(){return penalty;}public boolean hasPenalty(){return penalty;}}
}
