/*
 * Pushes core state to a player through NetworkHandler. baseline resets the player's state before
 * a sync, delta syncs without a reset, and forget drops the player's state.
 */
package com.melvora.core.server.sync;

import com.melvora.core.network.NetworkHandler;
import com.melvora.core.server.ChampionsCoreServer;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

public final class CoreStateSynchronizer {

    private final ChampionsCoreServer core;

    public CoreStateSynchronizer(ChampionsCoreServer core) {
        this.core = Objects.requireNonNull(core, "core");
    }

    public void baseline(ServerPlayer player) {
        // A null player is ignored here and in delta, but forget passes it through.
        if (player == null) return;
        NetworkHandler.reset(player);
        NetworkHandler.sync(player, core);
    }

    public void delta(ServerPlayer player) {
        if (player != null) NetworkHandler.sync(player, core);
    }

    public void forget(ServerPlayer player) {
        NetworkHandler.forget(player);
    }
}
