/*
 * Cancelable events for moving items into or out of clan storage, tagged with the access path that
 * applied: member, raid or admin.
 */
package com.melvora.core.api.event;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * A null stack is replaced by ItemStack.f_41583_. Otherwise the stack passes through m_41777_, and
 * stack and getStack call m_41777_ again on each read. getClan maps a null clan to the empty
 * string, but getAccess throws if access is null.
 */
public abstract class ClanStorageEvent extends Event{public enum Access{MEMBER,RAID,ADMIN}private final ServerPlayer player;private final UUID clan;private final ItemStack stack;private final long amount;private final Access access;protected ClanStorageEvent(ServerPlayer player,UUID clan,ItemStack stack,long amount,Access access){this.player=player;this.clan=clan;this.stack=stack==null?ItemStack.f_41583_:stack.m_41777_();this.amount=amount;this.access=access;}public ServerPlayer player(){return player;}public ServerPlayer getPlayer(){return player;}public UUID clan(){return clan;}public String getClan(){return clan==null?"":clan.toString();}public ItemStack stack(){return stack.m_41777_();}public ItemStack getStack(){return stack.m_41777_();}public long amount(){return amount;}public long getAmount(){return amount;}public Access access(){return access;}public String getAccess(){return access.name();}@Cancelable public static final class Deposit extends ClanStorageEvent{public Deposit(ServerPlayer player,UUID clan,ItemStack stack,long amount,Access access){super(player,clan,stack,amount,access);}}
/**
 * Like Deposit, Withdraw takes its access path from the caller, so either may carry MEMBER, RAID
 * or ADMIN.
 */
@Cancelable public static final class Withdraw extends ClanStorageEvent{public Withdraw(ServerPlayer player,UUID clan,ItemStack stack,long amount,Access access){super(player,clan,stack,amount,access);}}
/**
 * Raid always sets access to RAID and adds the siege id, which getSiege shows as an empty string
 * when null.
 */
@Cancelable public static final class Raid extends ClanStorageEvent{private final UUID siege;public Raid(ServerPlayer player,UUID clan,ItemStack stack,long amount,UUID siege){super(player,clan,stack,amount,Access.RAID);this.siege=siege;}public UUID siege(){return siege;}public String getSiege(){return siege==null?"":siege.toString();}}}
