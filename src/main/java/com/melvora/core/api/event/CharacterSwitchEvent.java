/*
 * Two-phase event for moving a player from one character slot to another. Pre comes before the
 * switch and can be cancelled with a reason. Post reports the switch and whether the target
 * character was newly created.
 */
package com.melvora.core.api.event;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

/**
 * setCancelReason both stores the message and cancels Pre, so a listener needs only that one call.
 * cancelReason stays null when the event is cancelled through setCanceled alone. A null reason
 * string in Pre becomes empty, and from and to are unchecked ints.
 */
public abstract class CharacterSwitchEvent extends Event{private final ServerPlayer player;private final int from;private final int to;protected CharacterSwitchEvent(ServerPlayer player,int from,int to){this.player=Objects.requireNonNull(player,"player");this.from=from;this.to=to;}public ServerPlayer player(){return player;}public int from(){return from;}public int to(){return to;}public ServerPlayer getPlayer(){return player;}public int getFrom(){return from;}public int getTo(){return to;}@Cancelable public static final class Pre extends CharacterSwitchEvent{private final String reason;private Component cancelReason;public Pre(ServerPlayer player,int from,int to,String reason){super(player,from,to);this.reason=reason==null?"":reason;}public String reason(){return reason;}public String getReason(){return reason;}public void setCancelReason(Component reason){this.cancelReason=reason;setCanceled(true);}@Nullable public Component cancelReason(){return cancelReason;}@Nullable public Component getCancelReason(){return cancelReason;}}public static final class Post extends CharacterSwitchEvent{private final boolean createdNew;public Post(ServerPlayer player,int from,int to,boolean createdNew){super(player,from,to);this.createdNew=createdNew;}public boolean createdNew(){return createdNew;}public boolean isCreatedNew(){return createdNew;}}}
