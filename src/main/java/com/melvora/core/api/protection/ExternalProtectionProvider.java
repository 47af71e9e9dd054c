/*
 * Lets outside protection logic decide what a player may do at a block position. Only canBreak
 * must be implemented: placing and interacting reuse it, and core removal also needs a string
 * taken from the player to match dimension.
 */
package com.melvora.core.api.protection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface ExternalProtectionProvider {
    boolean canBreak(Player player, BlockPos pos);
    default boolean canRemoveCore(Player player, String dimension, BlockPos pos) { return player.m_9236_().m_46472_().m_135782_().toString().equals(dimension) && canBreak(player, pos); }
    default boolean canPlace(Player player, BlockPos pos) { return canBreak(player, pos); }
    default boolean canInteract(Player player, BlockPos pos) { return canBreak(player, pos); }
}
