/*
 * Cancelable Forge event for a player's attempt to destroy a base core during a siege. A listener
 * that cancels it marks the event, and the code that posted it can read the result through
 * isCanceled.
 */
package com.melvora.core.api.event;

import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.SiegeSnapshot;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Every argument is required, and a null throws NullPointerException with the field's name as its
 * message. The position is stored through m_7949_. Each value has a record-style accessor and a
 * get-prefixed one that return the same field, so listeners can use either naming style.
 */
@Cancelable public final class BreachCoreDestroyEvent extends Event { private final ServerPlayer player; private final UUID attemptId; private final BlockPos position; private final BaseCoreSnapshot core; private final SiegeSnapshot siege; public BreachCoreDestroyEvent(ServerPlayer player, UUID attemptId, BlockPos position, BaseCoreSnapshot core, SiegeSnapshot siege) { this.player=Objects.requireNonNull(player,"player"); this.attemptId=Objects.requireNonNull(attemptId,"attemptId"); this.position=Objects.requireNonNull(position,"position").m_7949_(); this.core=Objects.requireNonNull(core,"core"); this.siege=Objects.requireNonNull(siege,"siege"); } public ServerPlayer player(){return player;} public UUID attemptId(){return attemptId;} public BlockPos position(){return position;} public BaseCoreSnapshot core(){return core;} public SiegeSnapshot siege(){return siege;} public ServerPlayer getPlayer(){return player;} public UUID getAttemptId(){return attemptId;} public BlockPos getPosition(){return position;} public BaseCoreSnapshot getCore(){return core;} public SiegeSnapshot getSiege(){return siege;} }
