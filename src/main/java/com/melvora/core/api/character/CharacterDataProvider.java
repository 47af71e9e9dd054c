package com.melvora.core.api.character;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Source of player state that is captured and restored per character slot.
 */
public interface CharacterDataProvider {
    /** Provider identifier. */
    String id();

    /** Captures only the state owned by this provider. */
    CompoundTag capture(ServerPlayer player);

    /** Applies only the provider-owned state. */
    void restore(ServerPlayer player, CompoundTag state);

    /** Removes provider-owned live state when restoring an empty slot. */
    void blank(ServerPlayer player);

    /** Optional reason that blocks the operation, empty by default. */
    default Optional<Component> blockReason(ServerPlayer player) { return Optional.empty(); }

    /** Adds this provider's presentation data for the live player to the summary. */
    default void summarizeLive(ServerPlayer player, CharacterSummary.Builder out) { }

    /** Adds this provider's presentation data read from stored state to the summary. */
    default void summarizeStored(CompoundTag data, CharacterSummary.Builder out) { }
}
