/*
 * Event naming an account and the character slot being deleted, together with the player object
 * when one is supplied.
 */
package com.melvora.core.api.event;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

/**
 * account is required, while player is marked Nullable, so listeners must handle its absence. slot
 * is not range-checked.
 */
public final class CharacterDeleteEvent extends Event{private final UUID account;private final ServerPlayer player;private final int slot;public CharacterDeleteEvent(UUID account,@Nullable ServerPlayer player,int slot){this.account=Objects.requireNonNull(account,"account");this.player=player;this.slot=slot;}public UUID account(){return account;}@Nullable public ServerPlayer player(){return player;}public int slot(){return slot;}public UUID getAccount(){return account;}@Nullable public ServerPlayer getPlayer(){return player;}public int getSlot(){return slot;}}
